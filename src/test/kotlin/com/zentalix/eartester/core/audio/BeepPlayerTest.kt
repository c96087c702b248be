/*
 * Checks that BeepPlayer.play plays the raw beep resource through its SoundPool. The test reads
 * the private pool field by reflection so the SoundPool shadow can confirm which resource was
 * played, then releases the player.
 */
package com.zentalix.eartester.core.audio

import android.media.SoundPool
import androidx.test.core.app.ApplicationProvider
import com.zentalix.eartester.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BeepPlayerTest {
    @Test fun playsRawBeep() {
        val beep = BeepPlayer(ApplicationProvider.getApplicationContext())
        beep.play()
        assertTrue(shadowOf(ReflectionHelpers.getField<SoundPool>(beep, "pool")).wasResourcePlayed(R.raw.beep))
        beep.release()
    }
}
