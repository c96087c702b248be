/* Tests of Verdict.overallPass: no FAIL passes, any FAIL or no items fails. */
package com.zentalix.eartester.core.engine

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VerdictTest {
    private fun items(vararg s: TestState) = s.map { TestItemResult(TestItemType.MIC, it) }

    @Test fun failOrEmptyFailsOtherwisePass() {
        assertFalse(Verdict.overallPass(emptyList()))
        assertTrue(Verdict.overallPass(items(TestState.PASS, TestState.SKIP, TestState.PENDING)))
        assertFalse(Verdict.overallPass(items(TestState.PASS, TestState.FAIL)))
    }
}
