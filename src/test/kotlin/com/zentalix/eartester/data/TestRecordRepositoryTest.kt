/* Tests of TestRecordRepository: records survive a save and reload; a corrupt file reads as empty
 * and is kept aside. */
package com.zentalix.eartester.data

import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TestRecordRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = TestRecordRepository(app)
    private val rec = TestRecord(
        "E1", "AA:BB", "M1", 1000L, 2000L,
        listOf(TestItemResult(TestItemType.MIC, TestState.FAIL, "无回音")), false
    )

    @Test fun recordsRoundTrip() {
        repo.add(rec)
        repo.add(rec.copy(address = "AA:CC", overallPass = true))
        // A new repository on the same app reads records back in the order added, so add writes
        // them to storage rather than only holding them in memory.
        assertEquals(listOf(rec, rec.copy(address = "AA:CC", overallPass = true)), TestRecordRepository(app).loadAll())
        repo.clear()
        // clear leaves zero records.
        assertEquals(0, repo.count())
    }

    @Test fun corruptFileReadsAsEmptyAndIsKeptAsideOnAdd() {
        // Writes truncated JSON under the repository's file name.
        File(app.filesDir, "test_records.json").writeText("[{\"address\":\"AA:BB\"")
        // Unparseable content counts as zero records instead of throwing.
        assertEquals(0, repo.count())
        repo.add(rec)
        // After an add, only the new record loads; nothing from the unreadable content is merged
        // in.
        assertEquals(listOf(rec), repo.loadAll())
        // 读不出的旧文件原样留存，没有被新记录覆盖
        assertEquals(listOf("[{\"address\":\"AA:BB\""), app.filesDir.listFiles()!!.filter { it.name.endsWith(".bad.json") }.map { it.readText() })
    }
}
