/*
 * Watches for 3.5mm wired headsets and headphones through AudioManager and reports plug and unplug
 * events to the two lambdas given at construction. register attaches a single AudioDeviceCallback
 * on the main looper, so onConnected and onDisconnected run on the main thread. unregister
 * detaches that same callback instance, so both calls belong on the same monitor. The lookup
 * methods query every current device on each call, so their answers reflect the state at call
 * time.
 */
package com.zentalix.eartester.core.wired

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 3.5mm 有线耳机监听器。
 *
 * - 类型 [AudioDeviceInfo.TYPE_WIRED_HEADSET] = 带麦版，
 *   [AudioDeviceInfo.TYPE_WIRED_HEADPHONES] = 纯耳机。
 * - 输出端用 [AudioDeviceInfo.isSink] 判断，
 *   输入端用 [AudioDeviceInfo.isSource] 判断。
 * - 插拔事件通过 [register]/[unregister] 注册/注销，回调在主线程执行。
 */
class WiredAudioMonitor(
    private val context: Context,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit
) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    companion object {
        private const val TAG = "EarTesterWired"

        /**
         * Both wired types count here, so a headset with a mic and plain headphones trigger the
         * same callbacks and presence checks.
         */
        private fun isWiredType(t: Int) =
            t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            t == AudioDeviceInfo.TYPE_WIRED_HEADSET
    }

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // A batch of added devices fires onConnected at most once, however many wired entries
            // it holds, and not at all if none are wired; e.g. a batch with two wired entries
            // gives one call.
            if (addedDevices.any { isWiredType(it.type) }) {
                Log.i(TAG, "3.5mm 有线耳机插入")
                onConnected()
            }
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { isWiredType(it.type) }) {
                Log.i(TAG, "3.5mm 有线耳机拔出")
                onDisconnected()
            }
        }
    }

    /** 当前是否已连接 3.5mm 耳机（带 sink 或 source） */
    fun hasConnectedDevice(): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .any { isWiredType(it.type) }

    /** 找到有线输出端设备 */
    fun findOutputDevice(): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .firstOrNull { isWiredType(it.type) && it.isSink }

    /** 找到麦版输入端设备 */
    fun findInputDevice(): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET && it.isSource }

    fun register() {
        try {
            // A new main-looper Handler is created on each call. Any exception from registering is
            // swallowed, so a failure leaves the callbacks silent without notice.
            am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        } catch (_: Exception) { /* 忽略 */ }
    }

    /**
     * This passes the same callback object that register used. Exceptions are swallowed, so
     * calling it without a prior register does not throw.
     */
    fun unregister() {
        try {
            am.unregisterAudioDeviceCallback(callback)
        } catch (_: Exception) { }
    }
}
