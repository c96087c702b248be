/*
 * Wraps a MusicPlayer for playback and sets the system music-stream volume for testing. Playback
 * calls pass straight to musicPlayer. The volume methods fetch AudioManager on every call, and
 * after each change they ask the KeyPressObserver to sync so its stored volume matches.
 * runSilenceProtection starts a coroutine in the caller's scope that polls the volume and raises
 * it when it falls low.
 */
package com.zentalix.eartester.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.MusicPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 统一音频路由层
 * 封装 MusicPlayer, 管理音量和测试模式音量策略
 */
class AudioRouter(private val context: Context) {

    val musicPlayer = MusicPlayer(context)
    private val tag = "AudioRouter"

    fun play(sourceUri: Uri?, preferredDevice: BluetoothDevice? = null) {
        musicPlayer.play(sourceUri, preferredDevice)
    }

    fun stop() = musicPlayer.stop()

    val isPlaying get() = musicPlayer.isPlaying()

    fun setPreferredDevice(device: BluetoothDevice?) {
        musicPlayer.setPreferredDevice(device)
    }

    /**
     * 测试模式音量策略: volume = max * 0.95
     */
    fun ensureTestVolume(keyObserver: KeyPressObserver?) {
        // Any exception is swallowed, so the volume may stay unchanged and the observer is not
        // synced.
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // With max 15: 15 * 0.95 = 14.25, which truncates to 14.
            val target = (max * 0.95).toInt().coerceIn(0, max)
            // Flags 0 means the system volume panel is not shown.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            keyObserver?.syncVolume()
        } catch (_: Exception) {}
    }

    /**
     * 设置 KeyObserver 的音量同步窗口
     */
    fun setVolumeSyncWindow(keyObserver: KeyPressObserver, ms: Long) {
        // The window end is an absolute wall-clock time in milliseconds.
        keyObserver.setVolumeSyncUntil(System.currentTimeMillis() + ms)
        keyObserver.syncVolume()
    }

    /**
     * 系统同步静音保护: 每 500ms 检测一次, 共 20 次, 音量低于 30% 时恢复到 80%
     */
    fun runSilenceProtection(scope: CoroutineScope,
                             keyObserver: KeyPressObserver?,
                             shouldRun: () -> Boolean) {
        scope.launch {
            // The first check comes 500 ms after launch, and there are 20 checks 500 ms apart, so
            // about 10 s in all.
            delay(500)
            repeat(20) {
                // Stops early if the scope is cancelled or shouldRun turns false.
                if (!scope.isActive || !shouldRun()) return@launch
                try {
                    val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    // With max 15, the threshold is (15 * 0.3).toInt() = 4. A current volume of 3
                    // is raised to (15 * 0.8).toInt() = 12. The max > 0 check skips streams that
                    // report no range.
                    if (max > 0 && cur < (max * 0.3).toInt()) {
                        Log.i(tag, "系统同步静音（音量 $cur/$max）→ 恢复 80%")
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, (max * 0.8).toInt(), 0)
                        keyObserver?.syncVolume()
                    }
                } catch (_: Exception) {}
                // There is no wait after the last check.
                if (it + 1 < 20) delay(500)
            }
        }
    }
}
