/* Tests of MountPoolManager: cap of four, refresh of a mounted device, first battery report, first RSSI sample. */
package com.zentalix.eartester.manager

import com.zentalix.eartester.namedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MountPoolManagerTest {
    private val pool = MountPoolManager()
    /**
     * Five devices, addresses ending 01 to 05, named E1 to E5.
     */
    private val devs = (1..5).map { namedDevice("00:00:00:00:00:0$it", "E$it") }

    @Test fun capOfFourRejectsAFifthButRefreshesMembers() {
        devs.take(4).forEach { assertTrue(pool.add(it, 1L, null, null)) }
        // The fifth device is refused once four are mounted, and is not stored.
        assertFalse(pool.add(devs[4], 1L, null, null))
        assertEquals(4, pool.size())
        assertFalse(pool.contains(devs[4].address))
        // Re-adding a member returns false yet refreshes its entry, here connectedAt 1 becomes 9.
        assertFalse(pool.add(devs[0], 9L, "70%", "-40"))
        assertEquals(9L, pool.get(devs[0].address)!!.connectedAt)
    }

    @Test fun refreshKeepsRssiOnPlaceholderAndBatteryOnNull() {
        val addr = devs[0].address
        pool.add(devs[0], 1L, "50%", "-60")
        pool.get(addr)!!.connected = false
        // The re-add marks the entry connected again. The "--" placeholder RSSI keeps -60, and the
        // null battery keeps 50%.
        assertFalse(pool.add(devs[0], 2L, null, "--"))
        val st = pool.get(addr)!!
        assertTrue(st.connected)
        assertEquals("50%", st.battery)
        assertEquals("-60", st.rssi)
    }

    @Test fun firstBatteryReportWinsAndOutlivesRemove() {
        val addr = devs[0].address
        pool.add(devs[0], 1L, null, null)
        pool.onBatteryLevel(addr, 80)
        // The second report of 60 is ignored; the first, 80, stays as "80%".
        pool.onBatteryLevel(addr, 60)
        assertEquals("80%", pool.get(addr)!!.battery)
        pool.remove(addr)
        // The battery reading survives remove and is dropped only by clear.
        assertEquals("80%", pool.batteryOf(addr))
        pool.clear()
        assertNull(pool.batteryOf(addr))
    }

    @Test fun firstRssiSampleIsKept() {
        // An address with no sample gives "--".
        assertEquals("--", pool.rssiOf("x"))
        pool.recordRssi("x", -55)
        pool.recordRssi("x", -70)
        // The later sample of -70 is ignored, so the first one, -55, is what rssiOf returns.
        assertEquals("-55", pool.rssiOf("x"))
    }
}
