/*
 * Turns a headset's buttons into the key names TestFlowManager matches and hands them to onKey.
 * Media buttons arrive through a MediaSession that register activates (and as ACTION_MEDIA_BUTTON
 * broadcasts); volume keys show as music-stream volume changes, compared with the volume stored
 * by syncVolume. A second play/pause press within DOUBLE_TAP_MS goes to the double-tap callback
 * while that is enabled and the mic is off; a second press of the same previous/next key goes to
 * DoubleTapBridge's listener while its predicate holds. All callbacks run on the main thread.
 */
package com.zentalix.eartester.core.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.content.ContextCompat

/**
 * 耳机物理按键监听：媒体键 → "播放/暂停"/"上一曲"/"下一曲"，音乐音量升降 → "音量加"/"音量减"。
 */
@Suppress("DEPRECATION")
class KeyPressObserver(
    private val context: Context,
    private val onKey: (String) -> Unit
) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var session: MediaSession? = null
    private var receiverOn = false
    private var onDoubleTap: (() -> Unit)? = null

    private var micRunning = false
    private var volumeEnabled = true
    private var volumeSyncUntil = 0L
    private var playDoubleTap = false
    private var navDoubleTap: () -> Boolean = { false }
    private var downTimeDedup = false

    /** 上次同步/观察到的音乐音量，-1 表示尚未同步。 */
    private var lastVolume = -1
    private var lastKey = ""
    private var lastKeyAt = 0L
    private var lastDownTime = -1L
    /** 上一次可双击的按键及其时刻（播放/暂停或上一曲/下一曲）。 */
    private var lastTapKey = ""
    private var lastTapAt = -DOUBLE_TAP_MS

    companion object {
        private const val TAG = "EarTesterKeys"
        private const val PLAY = "播放/暂停"
        /** 系统音量变化广播及其流类型附加字段（隐藏常量）。 */
        private const val VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
        private const val EXTRA_STREAM = "android.media.EXTRA_VOLUME_STREAM_TYPE"
        /** 同一键在此时间内重复到达视为同一次按下（按下时间去重关闭时）。 */
        private const val DEDUP_MS = 300L
        private const val DOUBLE_TAP_MS = 500L

        private fun keyName(code: Int): String? = when (code) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> PLAY
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "上一曲"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "下一曲"
            else -> null
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_MEDIA_BUTTON) onMediaButton(intent)
            else if (intent.getIntExtra(EXTRA_STREAM, AudioManager.STREAM_MUSIC) == AudioManager.STREAM_MUSIC) onVolumeChanged()
        }
    }

    private val callback = object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            onMediaButton(mediaButtonIntent)
            return true
        }
    }

    /**
     * 注册（可重复调用）：同步当前音量，并重新激活媒体会话，
     * 让它在蓝牙/有线设备变化后仍是媒体键的接收方。
     */
    fun register() {
        if (!receiverOn) {
            val filter = IntentFilter(VOLUME_CHANGED).apply { addAction(Intent.ACTION_MEDIA_BUTTON) }
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverOn = true
        }
        syncVolume()
        val s = session ?: MediaSession(context, TAG).also {
            it.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            it.setCallback(callback, Handler(Looper.getMainLooper()))
            session = it
        }
        s.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build()
        )
        s.isActive = true
    }

    fun unregister() {
        if (receiverOn) {
            try { context.unregisterReceiver(receiver) } catch (_: Exception) { }
            receiverOn = false
        }
        session?.release()
        session = null
    }

    fun setOnDoubleTap(cb: () -> Unit) { onDoubleTap = cb }

    /** 测麦中播放/暂停键不等双击，单击即上报（用于退出测麦）。 */
    fun setMicRunning(running: Boolean) { micRunning = running }

    /** 关闭时音量变化只记下新音量，不作为按键上报。 */
    fun setVolumeEnabled(enabled: Boolean) { volumeEnabled = enabled }

    /** 截至该时刻（毫秒，System.currentTimeMillis）前的音量变化视为系统同步，不作为按键上报。 */
    fun setVolumeSyncUntil(untilMs: Long) { volumeSyncUntil = untilMs }

    /** 把记下的音量对齐到当前音乐音量。 */
    fun syncVolume() { lastVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC) }

    fun setPlayDoubleTapEnabled(enabled: Boolean) { playDoubleTap = enabled }

    /** 条件成立时（蓝牙全模式）双击上一曲/下一曲经 DoubleTapBridge 发出测麦信号；此时按按下时间去重，快速双击不被吞掉。 */
    fun setNavDoubleTap(enabled: () -> Boolean) { navDoubleTap = enabled }

    /** 开启时按 KeyEvent 的按下时间去重（同一次按下经两条路到达），否则按时间窗去重。 */
    fun setUseDownTimeDedup(enabled: Boolean) { downTimeDedup = enabled }

    private fun onMediaButton(intent: Intent) {
        val ev = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        if (ev.action != KeyEvent.ACTION_DOWN || ev.repeatCount > 0) return
        val name = keyName(ev.keyCode) ?: return
        val now = SystemClock.uptimeMillis()
        val nav = name != PLAY && navDoubleTap()
        if (if (downTimeDedup || nav) ev.downTime == lastDownTime else name == lastKey && now - lastKeyAt < DEDUP_MS) return
        lastDownTime = ev.downTime
        lastKey = name
        lastKeyAt = now
        if (!micRunning && if (name == PLAY) playDoubleTap else nav) {
            if (name == lastTapKey && now - lastTapAt < DOUBLE_TAP_MS) {
                lastTapAt = -DOUBLE_TAP_MS
                if (name == PLAY) onDoubleTap?.invoke() else DoubleTapBridge.listener?.invoke()
                return
            }
            lastTapKey = name
            lastTapAt = now
        }
        onKey(name)
    }

    private fun onVolumeChanged() {
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val prev = lastVolume
        lastVolume = cur
        if (!volumeEnabled || System.currentTimeMillis() < volumeSyncUntil || prev < 0 || cur == prev) return
        onKey(if (cur > prev) "音量加" else "音量减")
    }
}
