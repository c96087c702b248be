/*
 * Checks that ScoLoopback routes communication to the SCO device of the chosen headset and
 * switches to in-communication mode. It also checks that both are undone on stop, or when the SCO
 * link drops. startOnHeadset lists two SCO devices with different addresses so only the address
 * match selects sco, registers the loop so it can receive SCO state broadcasts, and starts it. The
 * state callback appends each running change to states, and each test releases the loop at the
 * end.
 */
package com.zentalix.eartester.core.audio

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScoLoopbackTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val sco = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, "00:11:22:33:44:55")
    private val states = mutableListOf<Boolean>()
    /**
     * Each running state the loop reports is appended, so [true, false] reads as one start
     * followed by one stop.
     */
    private val loop = ScoLoopback(app, CoroutineScope(Job())) { states += it }

    private fun startOnHeadset() {
        shadowOf(am).setAvailableCommunicationDevices(listOf(
            audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, "66:77:88:99:AA:BB"), sco))
        loop.register()
        loop.start(null, app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55"))
        assertSame(sco, am.communicationDevice)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    }

    @Test fun startsOnHeadsetScoAndStops() {
        startOnHeadset()
        loop.stop()
        assertEquals(listOf(true, false), states)
        // Stopping clears the communication device and returns the mode to normal.
        assertNull(am.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        loop.release()
    }

    @Test fun droppedScoLinkStopsLoopback() {
        startOnHeadset()
        // Reports SCO going from connected to disconnected. After the main looper runs the
        // receiver, the loop is expected to treat this as a dropped link and stop without a stop
        // call.
        app.sendBroadcast(Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
            .putExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(loop.isRunning)
        // Exactly one false follows the true, so the dropped link stops the loop once.
        assertEquals(listOf(true, false), states)
        loop.release()
    }
}
