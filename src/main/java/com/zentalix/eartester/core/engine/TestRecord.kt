package com.zentalix.eartester.core.engine

/** 整次测试汇总记录 */
data class TestRecord(
    val deviceName: String,
    val address: String,
    val model: String,
    val startTime: Long,
    val endTime: Long = 0L,
    val items: List<TestItemResult> = mutableListOf(),
    val overallPass: Boolean = false
)
