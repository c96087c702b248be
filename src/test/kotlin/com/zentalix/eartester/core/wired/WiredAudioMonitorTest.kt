/* Tests of WiredAudioMonitor: plug callbacks for wired types only, and the device lookups. */
package com.zentalix.eartester.core.wired

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Runs WiredAudioMonitor against the shadow AudioManager and records its plug-in and plug-out
 * callbacks as "in" and "out" in events.
 */
@RunWith(RobolectricTestRunner::class)
class WiredAudioMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    private val events = mutableListOf<String>()
    private val mon = WiredAudioMonitor(app, { events += "in" }, { events += "out" })
    // 构建器不设端口角色：按需补 sink/source
    private fun dev(type: Int, role: Int = AudioPort.ROLE_SINK) =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build()
            .also { ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mRole", role) }

    /**
     * Only the monitor registered here receives device callbacks; the lookup test never registers.
     */
    @Test fun onlyWiredDevicesFireCallbacks() {
        mon.register()
        val phones = dev(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        // The true flag makes the shadow notify device callbacks. The USB headset added first must
        // fire nothing; only the wired headphones fire "in" when added and "out" when removed.
        am.addOutputDevice(dev(AudioDeviceInfo.TYPE_USB_HEADSET), true)
        am.addOutputDevice(phones, true)
        am.removeOutputDevice(phones, true)
        // Device callbacks are delivered on the main looper, so it is idled before events is read.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("in", "out"), events)
    }

    @Test fun lookupsFindWiredOutputAndHeadsetMicOnly() {
        assertFalse(mon.hasConnectedDevice())
        val phones = dev(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        // Here false adds devices without notifying anyone. The lookups still find them, so they
        // read the current device list rather than depending on callbacks.
        am.addOutputDevice(phones, false)
        am.addInputDevice(dev(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioPort.ROLE_SOURCE), false)
        assertTrue(mon.hasConnectedDevice())
        assertEquals(phones, mon.findOutputDevice())
        // A built-in mic does not count as a wired input, so findInputDevice stays null until a
        // wired headset source is added.
        assertNull(mon.findInputDevice())
        val mic = dev(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioPort.ROLE_SOURCE)
        am.addInputDevice(mic, false)
        assertEquals(mic, mon.findInputDevice())
    }
}
