/*
 * Checks that UsbMicLoopback copies microphone data to an output track until stopped. The shadow
 * record source fills every read with the byte 7. The track listener opens the latch once written
 * data starts with 7, so the latch can only open after recorded bytes reach the track. The await
 * gives up after 5 seconds, failing the test instead of hanging.
 */
package com.zentalix.eartester.core.usb

import android.media.AudioDeviceInfo
import com.zentalix.eartester.core.audio.audioDevice
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class UsbMicLoopbackTest {
    @Test fun copiesMicToOutputUntilStopped() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                b.fill(7, off, off + size)
                return size
            }
        })
        val heard = CountDownLatch(1)
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> if (data.isNotEmpty() && data[0] == 7.toByte()) heard.countDown() }
        val loop = UsbMicLoopback()
        assertTrue(loop.start(audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, false),
            audioDevice(AudioDeviceInfo.TYPE_USB_HEADSET, true)))
        assertTrue(heard.await(5, TimeUnit.SECONDS))
        loop.stop()
        // After stop the loopback must no longer report itself running.
        assertFalse(loop.isRunning())
    }
}
