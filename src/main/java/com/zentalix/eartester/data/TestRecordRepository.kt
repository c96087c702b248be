/*
 * Keeps every test record in one JSON file and rewrites the whole list on each save. add loads the
 * full list, appends the record and saves it all, so each call scales with the size of the
 * history; count also reads and parses the whole file.
 */
package com.zentalix.eartester.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zentalix.eartester.core.engine.TestRecord
import java.io.File

/**
 * 简易 JSON 文件仓库：用 Gson 把 [TestRecord] 列表存到 filesDir。
 */
class TestRecordRepository(private val context: Context) {

    private val file = File(context.filesDir, "test_records.json")
    private val gson = Gson()

    fun loadAll(): MutableList<TestRecord> {
        if (!file.exists()) return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<TestRecord>>() {}.type
            // Gson returns null for an empty file, which is handled here, and parse errors also
            // give an empty list instead of throwing. An unreadable file is first moved aside, so
            // the next save starts a new file instead of overwriting the earlier records.
            gson.fromJson(file.readText(), type) ?: mutableListOf()
        } catch (_: Exception) {
            file.renameTo(File(context.filesDir, "test_records.${System.currentTimeMillis()}.bad.json"))
            mutableListOf()
        }
    }

    fun add(record: TestRecord) {
        val all = loadAll()
        all.add(record)
        saveAll(all)
    }

    fun clear() {
        file.delete()
    }

    fun count() = loadAll().size

    private fun saveAll(records: List<TestRecord>) {
        file.writeText(gson.toJson(records))
    }
}
