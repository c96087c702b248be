/*
 * Checks that UsbAudioMonitor calls its attach callback with the product name when a USB headset
 * output is added, and its detach callback when that output is removed. A wired headset added
 * alongside must produce no event. audioDevice sets the name that findOutputDevice and
 * connectedDeviceName report. The looper is idled after each change so the audio-device callbacks
 * run before the events list is read.
 */
package com.zentalix.eartester.core.usb

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zentalix.eartester.core.audio.audioDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbAudioMonitorTest {
    @Test fun usbHeadsetPlugFiresAttachWithNameAndDetach() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val am = shadowOf(app.getSystemService(AudioManager::class.java)!!)
        val events = mutableListOf<String>()
        val monitor = UsbAudioMonitor(app, { events += "attach:$it" }, { events += "detach" })
        monitor.register()
        val usb = audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, true, name = "USB-C Buds")
        am.addOutputDevice(audioDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET, true), true)
        am.addOutputDevice(usb, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Of the two outputs present, the lookup must return the USB headset, not the wired one.
        assertSame(usb, monitor.findOutputDevice())
        assertEquals("USB-C Buds", monitor.connectedDeviceName())
        am.removeOutputDevice(usb, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("attach:USB-C Buds", "detach"), events)
        monitor.unregister()
    }
}
