/*
 * Test-music player: plays the given Uri (one of the R.raw test tones or a picked file) in a loop
 * on a MediaPlayer, routed to the given Bluetooth headset's A2DP output when one is given and
 * present, else to the system's current output. Each play replaces the previous playback.
 */
package com.zentalix.eartester.core.audio

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log
import com.zentalix.eartester.R

/**
 * 测试音乐播放器：循环播放，优先输出到指定蓝牙耳机（A2DP）。
 * Uri 为空（自定义音乐未选）时播放默认测试音 R.raw.test_tone。
 */
class MusicPlayer(private val context: Context) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var player: MediaPlayer? = null
    private var preferred: BluetoothDevice? = null

    companion object {
        private const val TAG = "EarTesterMusic"
    }

    fun play(uri: Uri?, preferredDevice: BluetoothDevice?) {
        stop()
        preferred = preferredDevice
        val src = uri ?: Uri.parse("android.resource://${context.packageName}/${R.raw.test_tone}")
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            mp.setDataSource(context, src)
            mp.isLooping = true
            mp.prepare()
            route(mp)
            mp.start()
        } catch (e: Exception) {
            Log.w(TAG, "播放失败：$src", e)
            stop()
        }
    }

    fun stop() {
        val mp = player ?: return
        player = null
        try { mp.stop() } catch (_: IllegalStateException) { }
        mp.release()
    }

    fun isPlaying(): Boolean =
        try { player?.isPlaying == true } catch (_: IllegalStateException) { false }

    /** 改变输出目标；正在播放时立即改道。 */
    fun setPreferredDevice(device: BluetoothDevice?) {
        preferred = device
        player?.let { route(it) }
    }

    /** 指定耳机的 A2DP 输出端在场时设为首选输出，否则交还系统默认路由。 */
    private fun route(mp: MediaPlayer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val address = preferred?.address
        val out = if (address == null) null else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && it.address == address }
        mp.setPreferredDevice(out)
    }
}
