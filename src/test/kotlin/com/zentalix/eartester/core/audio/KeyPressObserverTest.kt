/*
 * Feeds media-button broadcasts and music-volume changes to a KeyPressObserver and checks the key
 * names it reports and its two double-tap paths. press sends one ACTION_DOWN KeyEvent with a
 * caller-chosen down time, then idles the main looper so the receiver runs before any assertion.
 * Reported names collect in keys. Double taps are counted either through setOnDoubleTap or through
 * the DoubleTapBridge listener, which the third test clears at its end.
 */
package com.zentalix.eartester.core.audio

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyPressObserverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val keys = mutableListOf<String>()
    private val observer = KeyPressObserver(app) { keys += it }

    private fun press(code: Int, downTime: Long = 0) {
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
            Intent.EXTRA_KEY_EVENT, KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, code, 0)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun mediaButtonAndVolumeChangeGiveKeyNames() {
        val am = app.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        observer.register()
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // Dropping the music volume from 7 to 6 is expected to be reported as the volume-down
        // name, right after the next-track name.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("下一曲", "音量减"), keys)
        observer.unregister()
    }

    @Test fun samePressIsDroppedAndSecondPlayPressIsDoubleTap() {
        var taps = 0
        observer.setOnDoubleTap { taps++ }
        observer.setPlayDoubleTapEnabled(true)
        // With down-time dedup on, the second press at down time 1 is dropped as the same press.
        // The press at down time 2 gives no second name and counts as one double tap.
        observer.setUseDownTimeDedup(true)
        observer.register()
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2)
        assertEquals(listOf("播放/暂停"), keys)
        assertEquals(1, taps)
        observer.unregister()
    }

    @Test fun sameTrackKeyTwiceSignalsTheBridgeWhileTheMicIsOff() {
        var taps = 0
        DoubleTapBridge.setListener { taps++ }
        // Track-key double taps go to DoubleTapBridge, not to the setOnDoubleTap callback.
        observer.setNavDoubleTap { true }
        observer.register()
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1)
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 2)
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 2)
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 3)
        // Previous at 1, then next at 2, 2 and 3, signal the bridge once.
        assertEquals(1, taps)
        observer.setMicRunning(true)
        // Once the mic is marked running, two more next presses add no bridge signal. Across all
        // six presses only four names are reported.
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 4)
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 5)
        assertEquals(listOf("上一曲", "下一曲", "下一曲", "下一曲"), keys)
        assertEquals(1, taps)
        // Clears the bridge listener so this test's counter is not reached by later tests.
        DoubleTapBridge.setListener(null)
        observer.unregister()
    }
}
