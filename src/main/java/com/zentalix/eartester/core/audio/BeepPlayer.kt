/*
 * Short feedback beep (R.raw.beep) for key presses and mic on/off, played through a SoundPool
 * that loads the sound once at construction; release frees it.
 */
package com.zentalix.eartester.core.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.zentalix.eartester.R

/** 提示音：按键反馈、测麦开关时各响一声。 */
class BeepPlayer(context: Context) {
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        )
        .build()
    private val beepId = pool.load(context, R.raw.beep, 1)

    fun play() {
        pool.play(beepId, 1f, 1f, 1, 0, 1f)
    }

    fun release() = pool.release()
}
