/* Tests of EventBus (delivery by exact event class, unsubscribe) and ModeRegistry (change listeners). */
package com.zentalix.eartester.manager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventBusAndModeRegistryTest {
    @Test fun busDeliversByClassUntilUnsubscribed() {
        val got = mutableListOf<String>()
        // The handler is held in a val so unsubscribe receives the same reference that was
        // subscribed.
        val h: (Events.KeyPressed) -> Unit = { got += it.keyName }
        EventBus.subscribe(Events.KeyPressed::class.java, h)
        EventBus.post(Events.KeyPressed("上一曲"))
        // Delivery goes by exact event class, so a WiredPlugged with the same text never reaches
        // the KeyPressed handler.
        EventBus.post(Events.WiredPlugged("上一曲"))
        EventBus.unsubscribe(Events.KeyPressed::class.java, h)
        EventBus.post(Events.KeyPressed("下一曲"))
        assertEquals(listOf("上一曲"), got)
    }

    @Test fun registryTellsListenersOfRealChangesOnly() {
        // ModeRegistry is a shared object, so the test starts from IDLE to make the first switch a
        // real change.
        ModeRegistry.switchTo(TestMode.IDLE)
        val seen = mutableListOf<Pair<TestMode, TestMode>>()
        val l: (TestMode, TestMode) -> Unit = { o, n -> seen += o to n }
        ModeRegistry.addListener(l)
        // Adding the same listener twice, and switching twice to USB, must still give exactly one
        // notification.
        ModeRegistry.addListener(l)
        ModeRegistry.switchTo(TestMode.USB)
        ModeRegistry.switchTo(TestMode.USB)
        assertTrue(ModeRegistry.isWiredOrUsb)
        ModeRegistry.removeListener(l)
        // After removal the switch back to IDLE is not seen.
        ModeRegistry.switchTo(TestMode.IDLE)
        assertEquals(listOf(TestMode.IDLE to TestMode.USB), seen)
    }
}
