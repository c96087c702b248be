/* Tests of TestFlowManager.onKeyPressed: mount-pool branch, mic toggle, key recorded as a pass. */
package com.zentalix.eartester.manager

import android.bluetooth.BluetoothDevice
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.namedDevice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner lets these tests build and pass real BluetoothDevice objects on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class TestFlowManagerTest {
    /**
     * Fake Deps: the mode fields are set per scenario, and each side-effecting callback except
     * toast appends a short tag to calls. A test can then assert both which callbacks ran and in
     * what order.
     */
    private class Deps : TestFlowManager.Deps {
        override var micRunning = false
        override var usbMode = false
        override var wiredMode = false
        override var testMode = 0
        override var currentAddress = "--"
        /**
         * pool backs all three mount-pool queries, and the fallback is simply its first entry, so
         * list order decides which device a fallback selects.
         */
        var pool = emptyList<BluetoothDevice>()
        var active: BluetoothDevice? = null
        val calls = mutableListOf<String>()
        override fun mountPoolNotEmpty() = pool.isNotEmpty()
        override fun mountPoolContains(address: String) = pool.any { it.address == address }
        override fun mountPoolFallbackConnected() = pool.firstOrNull()
        override fun activeA2dpDevice() = active
        override fun toast(msg: String) {}
        override fun flashKey(keyName: String) { calls += "flash" }
        override fun updateRecord(type: TestItemType, state: TestState, detail: String) { calls += "$type $state $detail" }
        override fun playFeedbackBeep() { calls += "beep" }
        override fun onMediaKeyPressed() { calls += "media" }
        override fun handlePlayConfirm(active: BluetoothDevice?, current: String) { calls += "confirm $current" }
        override fun selectMountedDevice(address: String) { calls += "select $address" }
        override fun toggleMic() { calls += "mic" }
    }

    /**
     * JUnit makes a new instance per test method, so every test gets its own Deps and
     * TestFlowManager and no state carries over.
     */
    private val d = Deps()
    private val flow = TestFlowManager(d)
    private val a = namedDevice("00:00:00:00:00:0A", "A")
    private val b = namedDevice("00:00:00:00:00:0B", "B")

    /**
     * Clearing calls first means the returned list holds only what this single key press
     * triggered.
     */
    private fun press(key: String): List<String> { d.calls.clear(); flow.onKeyPressed(key); return d.calls.toList() }

    @Test fun poolBranchConfirmsSwitchesAndFallsBack() {
        // With a under test and b as the active A2DP device, play/pause confirms the current
        // address, while previous switches to the active device b.
        d.pool = listOf(a, b); d.active = b; d.currentAddress = a.address
        assertEquals(listOf("media", "confirm ${a.address}"), press("播放/暂停"))
        assertEquals(listOf("media", "select ${b.address}"), press("上一曲"))
        // With no active device and no current selection, the switch falls back to the pool's
        // first device, a.
        d.active = null; d.currentAddress = "--"
        assertEquals(listOf("media", "select ${a.address}"), press("下一曲"))
        // wiredMode bypasses the pool branch even though the pool is still non-empty, so the key
        // ends up recorded as a KEY_NEXT pass.
        d.wiredMode = true
        assertEquals("KEY_NEXT PASS 下一曲", press("下一曲").last())
    }

    @Test fun micTogglesOnAnyKeyWhileRunningAndOnPlayInModesOneAndTwo() {
        // While the mic is running, any key, here volume up, yields only the mic toggle, with no
        // beep, flash or record.
        d.micRunning = true
        assertEquals(listOf("mic"), press("音量加"))
        // With the mic off and testMode 2, play/pause runs the media handler first and then
        // toggles the mic.
        d.micRunning = false; d.testMode = 2
        assertEquals(listOf("media", "mic"), press("播放/暂停"))
        // testMode 3 is outside the toggling modes, so the same key is recorded as a pass instead.
        d.testMode = 3
        assertEquals("KEY_PLAY PASS 播放/暂停", press("播放/暂停").last())
    }

    @Test fun keyIsRecordedAsPass() {
        // A known key beeps, flashes and then records a pass whose detail is the key name, in
        // exactly that order.
        assertEquals(listOf("beep", "flash", "KEY_VOL_DOWN PASS 音量减"), press("音量减"))
        // An unrecognised key name still beeps, but produces no flash and no record.
        assertEquals(listOf("beep"), press("其他"))
    }
}
