/*
 * Checks AudioRouter's volume handling against a KeyPressObserver that would otherwise report
 * music-volume changes as key names. changeVolume sets the stream volume, sends the volume-changed
 * broadcast and idles the looper so the observer sees the change at once. The tests expect two
 * kinds of change to produce no key name: a volume the router set itself, and a change inside a
 * sync window. Silence protection is expected to raise a low volume and leave a higher one alone.
 */
package com.zentalix.eartester.manager

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zentalix.eartester.core.audio.KeyPressObserver
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioRouterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val am = app.getSystemService(AudioManager::class.java)!!
    private val router = AudioRouter(app)
    private val keys = mutableListOf<String>()
    private val observer = KeyPressObserver(app) { keys += it }

    private fun volume() = am.getStreamVolume(AudioManager.STREAM_MUSIC)

    /** Sets the music volume as the system would and lets the observer see the change. */
    private fun changeVolume(v: Int) {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun testVolumeIsNinetyFivePercentAndNoKey() {
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        observer.register()
        // With max 15, 95% is 14.25, which the router is expected to set as 14.
        router.ensureTestVolume(observer)
        // Re-broadcasting the volume the router set must not be read as a key press.
        changeVolume(volume())
        assertEquals(14, volume())   // max 15
        assertEquals(emptyList<String>(), keys)
    }

    @Test fun volumeChangeInSyncWindowIsNoKey() {
        observer.register()
        // Opens a 10-second window, so the change to 3 made right after falls inside it.
        router.setVolumeSyncWindow(observer, 10_000L)
        changeVolume(3)
        assertEquals(emptyList<String>(), keys)
    }

    @Test fun silenceProtectionRaisesOnlyVolumeBelowThirtyPercent() {
        val scope = TestScope()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // TestScope runs on virtual time, so advanceTimeBy steps the protection loop without real
        // waiting.
        router.runSilenceProtection(scope, null) { true }
        scope.advanceTimeBy(501)
        // Within 501 virtual ms a volume of 3 is raised to 12.
        assertEquals(12, volume())
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0)
        scope.advanceTimeBy(500)
        // A volume of 4 set afterwards is left unchanged through the next 500 ms.
        assertEquals(4, volume())
        scope.cancel()
    }
}
