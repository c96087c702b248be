/*
 * Turns test records into one CSV file with a fixed header and one row per record, returning the
 * file, or null when the list is empty. Each row maps item results by item type name into fixed
 * columns, so a type missing from a record leaves its cell empty. Free-text fields pass through
 * csv for quoting, and times are written only when positive.
 */
package com.zentalix.eartester.data

import android.content.Context
import android.os.Environment
import com.zentalix.eartester.core.engine.TestRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CsvExporter {

    fun export(context: Context, records: List<TestRecord>): File? {
        if (records.isEmpty()) return null
        // If getExternalFilesDir returns null because external storage is unavailable, the file
        // goes to an exports folder in internal storage instead.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "exports")
        dir.mkdirs()
        // The name has second precision, so two exports in the same second share a file name and
        // writeText keeps only the later one.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(dir, "test_records_$ts.csv")

        val sb = StringBuilder()
        sb.append("设备名,地址,型号,开始时间,结束时间,")
        sb.append("蓝牙连接,音乐,测咪,")
        sb.append("上一曲,下一曲,播放暂停,")
        sb.append("音量加,音量减,")
        sb.append("电量,RSSI,解除配对,")
        sb.append("总判定\n")

        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        fun resultOf(m: Map<String, String>, k: String): String =
            when (m[k]) { "PASS" -> "PASS"; "FAIL" -> "FAIL"; "SKIP" -> "SKIP"; else -> "" }

        for (r in records) {
            val st = if (r.startTime > 0) fmt.format(Date(r.startTime)) else ""
            val et = if (r.endTime > 0) fmt.format(Date(r.endTime)) else ""
            val m = r.items.associate { it.type.name to it.state.name }
            sb.append("${csv(r.deviceName)},${csv(r.address)},${csv(r.model)},$st,$et,")
            sb.append("${resultOf(m, "CONNECTION")},${resultOf(m, "MUSIC")},${resultOf(m, "MIC")},")
            sb.append("${resultOf(m, "KEY_PREV")},${resultOf(m, "KEY_NEXT")},${resultOf(m, "KEY_PLAY")},")
            sb.append("${resultOf(m, "KEY_VOL_UP")},${resultOf(m, "KEY_VOL_DOWN")},")
            sb.append("${resultOf(m, "BATTERY")},${resultOf(m, "RSSI")},${resultOf(m, "UNBOND")},")
            sb.append("${if (r.overallPass) "PASS" else "FAIL"}\n")
        }
        out.writeText(sb.toString())
        return out
    }

    /**
     * Embedded quotes are doubled first, then the value is wrapped in quotes if it has a comma,
     * quote or newline; e.g. a"b becomes "a""b".
     */
    private fun csv(s: String) = s.replace("\"", "\"\"").let {
        if (it.contains(",") || it.contains("\"") || it.contains("\n")) "\"$it\"" else it
    }
}
