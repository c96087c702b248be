/*
 * Turns a run's item results into one verdict; SKIP, PENDING and RUNNING items still count as
 * passing.
 */
package com.zentalix.eartester.core.engine

object Verdict {
    /** 总判定：无 FAIL 即 PASS；空项列表判 FAIL（无任何测试 = 异常） */
    fun overallPass(items: List<TestItemResult>): Boolean {
        if (items.isEmpty()) return false
        return items.none { it.state == TestState.FAIL }
    }
}
