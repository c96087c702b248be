package com.zentalix.eartester.core.engine

/** 单项测试结果 */
data class TestItemResult(
    val type: TestItemType,
    val state: TestState,
    val detail: String = ""
)
