/*
 * Checks that MusicPlayer plays a looping tone routed to the A2DP output whose address matches the
 * headset, and that stop releases the player. The shadow media info gives a 250 ms source with no
 * preparation delay. The create listener captures the MediaPlayer that MusicPlayer builds. Two
 * A2DP outputs with different addresses mean only the address match can select a2dp.
 */
package com.zentalix.eartester.core.audio

import android.app.Application
import android.bluetooth.BluetoothManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MusicPlayerTest {
    @Test fun toneLoopsOnPreferredHeadsetAndStops() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(250, 0) }
        var mp: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> mp = p }
        val a2dp = audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true, "00:11:22:33:44:55")
        shadowOf(app.getSystemService(AudioManager::class.java)!!).setOutputDevices(listOf(
            audioDevice(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, true, "66:77:88:99:AA:BB"), a2dp))
        val headset = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")

        val music = MusicPlayer(app)
        music.play(null, headset)
        assertTrue(music.isPlaying() && mp!!.isLooping)
        assertSame(a2dp, mp!!.preferredDevice)
        music.stop()
        assertFalse(music.isPlaying())
        // Stopping is expected to release the player, which leaves its shadow in the END state.
        assertSame(ShadowMediaPlayer.State.END, shadowOf(mp).state)
    }
}
