/*
 * Tests of LicenseManager.check with the config server unreachable: the built-in deadline decides,
 * judged against today's real date as the code does.
 */
package com.zentalix.eartester.core.license

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    @Test fun unreachableServerFallsBackToBuiltInDeadline() {
        val r = runBlocking { LicenseManager.check(RuntimeEnvironment.getApplication()) }
        val deadlineMs = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-12-31")!!.time
        assertFalse(r.serverReachable)
        assertEquals("2026-12-31", r.deadline)
        assertEquals(System.currentTimeMillis() > deadlineMs, r.blocked)
    }
}
