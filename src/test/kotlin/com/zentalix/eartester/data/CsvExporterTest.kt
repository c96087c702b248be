/* Tests of CsvExporter: item columns under their headers, quoting, no file for no records. */
package com.zentalix.eartester.data

import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CsvExporterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun emptyListWritesNoFile() {
        // With no records the export returns null instead of a file.
        assertNull(CsvExporter.export(app, emptyList()))
    }

    @Test fun resultsLandUnderTheirHeadersAndTextIsQuoted() {
        val items = listOf(
            TestItemResult(TestItemType.CONNECTION, TestState.PASS),
            TestItemResult(TestItemType.KEY_PLAY, TestState.FAIL),
            TestItemResult(TestItemType.UNBOND, TestState.SKIP),
            TestItemResult(TestItemType.KEY_VOL_DOWN, TestState.RUNNING),
        )
        val plain = TestRecord("E1", "AA:BB", "M1", 0L, items = items, overallPass = true)
        // This record puts a quote, a comma and a newline into its text fields, and is built
        // without items or overallPass.
        val odd = TestRecord("a\"b,c", "AA:CC", "M\n2", 0L)
        val lines = CsvExporter.export(app, listOf(plain, odd))!!.readText().split("\n")
        val header = lines[0].split(",")
        // Pairing header names with cells by a plain comma split works only because plain's row
        // has no quoted commas.
        val row = header.zip(lines[1].split(",")).toMap()
        assertEquals(17, header.size)
        assertEquals(header.size, lines[1].split(",").size)
        assertEquals("PASS", row["蓝牙连接"])
        assertEquals("FAIL", row["播放暂停"])
        assertEquals("SKIP", row["解除配对"])
        // A RUNNING item exports as an empty cell, and this record's start-time column is also
        // empty.
        assertEquals("", row["音量减"])
        assertEquals("", row["开始时间"])
        assertEquals("PASS", row["总判定"])
        // The quote is doubled and the field wrapped in quotes, so a"b,c becomes "a""b,c".
        assertEquals("\"a\"\"b,c\",AA:CC,\"M", lines[2])
        // With no items, every item column is empty, and the record built without overallPass ends
        // with FAIL in the verdict column.
        assertEquals("2\",,,,,,,,,,,,,,FAIL", lines[3])
    }
}
