/*
 * Watches for Type-C (USB) headsets through AudioManager, the USB twin of WiredAudioMonitor:
 * register attaches one AudioDeviceCallback on the main looper, onAttached gets the product name
 * of the added USB device and onDetached fires when one is removed. The lookups query the current
 * devices on each call.
 */
package com.zentalix.eartester.core.usb

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Type-C 耳机监听器。
 *
 * - 类型 [AudioDeviceInfo.TYPE_USB_HEADSET] / [AudioDeviceInfo.TYPE_USB_DEVICE] 视为 Type-C 耳机。
 * - 输出端用 [AudioDeviceInfo.isSink] 判断，输入端用 [AudioDeviceInfo.isSource] 判断。
 * - 插拔事件通过 [register]/[unregister] 注册/注销，回调在主线程执行。
 */
class UsbAudioMonitor(
    private val context: Context,
    private val onAttached: (String) -> Unit,
    private val onDetached: () -> Unit
) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    companion object {
        private const val TAG = "EarTesterUsb"

        private fun isUsbType(t: Int) =
            t == AudioDeviceInfo.TYPE_USB_HEADSET ||
            t == AudioDeviceInfo.TYPE_USB_DEVICE
    }

    private val callback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // 一批设备（输入端+输出端）只回调一次，名称取第一个 USB 设备的产品名。
            val usb = addedDevices.firstOrNull { isUsbType(it.type) } ?: return
            Log.i(TAG, "Type-C 耳机插入：${usb.productName}")
            onAttached(usb.productName.toString())
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { isUsbType(it.type) }) {
                Log.i(TAG, "Type-C 耳机拔出")
                onDetached()
            }
        }
    }

    /** 当前是否已连接 Type-C 耳机（带 sink 或 source） */
    fun hasConnectedDevice(): Boolean =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .any { isUsbType(it.type) }

    /** 已连接 Type-C 耳机的产品名，未连接时为空串 */
    fun connectedDeviceName(): String =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .firstOrNull { isUsbType(it.type) }?.productName?.toString() ?: ""

    /** 找到 Type-C 输出端设备 */
    fun findOutputDevice(): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .firstOrNull { isUsbType(it.type) && it.isSink }

    /** 找到 Type-C 麦克风输入端设备 */
    fun findInputDevice(): AudioDeviceInfo? =
        am.getDevices(AudioManager.GET_DEVICES_ALL)
            .firstOrNull { isUsbType(it.type) && it.isSource }

    fun register() {
        try {
            am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        } catch (_: Exception) { /* 忽略 */ }
    }

    fun unregister() {
        try {
            am.unregisterAudioDeviceCallback(callback)
        } catch (_: Exception) { }
    }
}
