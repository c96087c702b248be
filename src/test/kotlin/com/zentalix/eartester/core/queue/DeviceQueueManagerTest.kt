/* Tests of DeviceQueueManager: lock filter, one registration per address, relock, reordering, gone. */
package com.zentalix.eartester.core.queue

import com.zentalix.eartester.namedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceQueueManagerTest {
    /**
     * Read through lambdas on each call, so changing `lockOn` or `model` mid-test changes the
     * filter for later calls.
     */
    private var lockOn = true
    private var model = "AirX"
    private val q = DeviceQueueManager({ lockOn }, { model })
    /**
     * With lock on and model "AirX", the tests expect this name to count as a match, though case
     * and the " pro" suffix differ.
     */
    private val a = namedDevice("00:00:00:00:00:0A", "airx pro")
    private val b = namedDevice("00:00:00:00:00:0B", "Other")
    /**
     * A null name never matches under lock, so `c` lands in ignored.
     */
    private val c = namedDevice("00:00:00:00:00:0C", null)

    private fun ignoredAddrs() = q.ignored.map { it.address }

    @Test fun lockFilterQueuesMatchesAndIgnoresTheRest() {
        assertTrue(q.onDeviceDiscovered(a))
        assertFalse(q.onDeviceDiscovered(b))
        assertFalse(q.onDeviceDiscovered(c))
        assertEquals(listOf(a), q.pendingSnapshot())
        assertEquals(listOf(b.address, c.address), ignoredAddrs())
        // After `clear()`, already-seen addresses can register again; with lock off every device
        // is queued.
        q.clear(); lockOn = false
        listOf(a, b, c).forEach { assertTrue(q.onDeviceDiscovered(it)) }
    }

    @Test fun anAddressRegistersOnce() {
        assertTrue(q.onDeviceDiscovered(a))
        assertFalse(q.onDeviceDiscovered(a))
        // A repeated address is dropped before filtering, so `b` appears once in ignored, not
        // twice.
        q.onDeviceDiscovered(b); q.onDeviceDiscovered(b)
        assertEquals(1, q.pendingCount)
        assertEquals(1, q.ignored.size)
    }

    @Test fun relockReclassifiesButKeepsTheCurrentDevice() {
        val d = namedDevice("00:00:00:00:00:0D", "AirX 2")
        listOf(a, b, d).forEach { q.onDeviceDiscovered(it) }
        // Marking `a` current keeps it pending when the relock below would otherwise not match it.
        q.markCurrent(a)
        model = "other"
        // With model "other", "Other" now matches and moves up to pending, while "AirX 2" leaves
        // both lists.
        q.relock()
        assertEquals(listOf(a, b), q.pendingSnapshot())
        assertTrue(q.ignored.isEmpty())
        // 被移出的设备可再登记一次，此时进 ignored；已放回的不重复入队
        assertFalse(q.onDeviceDiscovered(d))
        assertFalse(q.onDeviceDiscovered(b))
        assertEquals(listOf(a, b), q.pendingSnapshot())
        assertEquals(listOf(d.address), ignoredAddrs())
    }

    @Test fun prioritizeAndMoveToTailReorder() {
        lockOn = false
        listOf(a, b, c).forEach { q.onDeviceDiscovered(it) }
        q.prioritize(c)
        assertEquals(listOf(c, a, b), q.pendingSnapshot())
        q.moveToTail(c)
        assertEquals(listOf(a, b, c), q.pendingSnapshot())
        // `onCurrentFinished` returns the head (`a`) and removes it from pending.
        assertEquals(a, q.onCurrentFinished())
        assertEquals(listOf(b, c), q.pendingSnapshot())
    }

    @Test fun goneDropsTheDeviceAndAllowsRegistrationAgain() {
        q.onDeviceDiscovered(a); q.onDeviceDiscovered(b)
        q.onDeviceGone(a.address); q.onDeviceGone(b.address)
        assertEquals(0, q.pendingCount)
        assertTrue(q.ignored.isEmpty())
        assertTrue(q.onDeviceDiscovered(a))
    }
}
