/*
 * Decides what a test-key press does and routes every effect through the Deps callbacks, holding
 * no state of its own. Media keys are always counted first. In Bluetooth mode with a non-empty
 * mount pool, play/pause confirms the device, and previous/next switch to the active or fallback
 * mounted device. After that, a running mic takes any of the five keys as a toggle, and play/pause
 * toggles the mic in test modes 1 and 2. Anything left over is recorded as a passed key test.
 */
package com.zentalix.eartester.manager

import android.bluetooth.BluetoothDevice
import android.util.Log
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestState

/**
 * 测试流程调度：把测试按键按当前所处流程分流 ——
 * 挂载池确认/切台 → 麦克风切换 → 普通测试按键。
 *
 * 副作用（toast/flashKey/updateRecord/playFeedbackBeep/toggleMic/切台）一律经 [Deps] 回调，
 * 本类不持有任何蓝牙/UI 状态。
 */
class TestFlowManager(private val deps: Deps) {

    /**
     * 调用方暴露给本类的"读状态 + 写副作用"适配接口。
     */
    interface Deps {
        // ===== 读条件 =====
        val micRunning: Boolean
        val usbMode: Boolean
        val wiredMode: Boolean
        val testMode: Int
        val currentAddress: String
        fun mountPoolNotEmpty(): Boolean
        fun mountPoolContains(address: String): Boolean
        fun mountPoolFallbackConnected(): BluetoothDevice?
        fun activeA2dpDevice(): BluetoothDevice?
        // ===== 写副作用 =====
        fun toast(msg: String)
        fun flashKey(keyName: String)
        fun updateRecord(type: TestItemType, state: TestState, detail: String)
        fun playFeedbackBeep()
        fun onMediaKeyPressed()                          // 媒体键统计
        fun handlePlayConfirm(active: BluetoothDevice?, current: String)
        fun selectMountedDevice(address: String)
        fun toggleMic()
    }

    /**
     * 测试按键统一入口：挂载池确认/切台 → 麦克风切换 → 普通测试按键。
     */
    fun onKeyPressed(keyName: String) {
        // 媒体键统计
        when (keyName) {
            "播放/暂停" -> deps.onMediaKeyPressed()
            "上一曲" -> deps.onMediaKeyPressed()
            "下一曲" -> deps.onMediaKeyPressed()
        }
        // 挂载池（仅蓝牙模式）：播放键确认设备；上一曲/下一曲用于切台。
        val isMediaKey = keyName == "播放/暂停" || keyName == "上一曲" || keyName == "下一曲"
        // The pool branch applies only when neither the USB flag nor the wired flag is set and the
        // pool holds at least one device.
        if (isMediaKey && !deps.usbMode && !deps.wiredMode && deps.mountPoolNotEmpty()) {
            val active = deps.activeA2dpDevice()
            val currentAddress = deps.currentAddress
            // In the pool branch, play/pause is always consumed by the confirm callback and never
            // reaches the later steps.
            if (keyName == "播放/暂停") {
                deps.handlePlayConfirm(active, currentAddress)
                return
            }
            // The switch happens only when the active A2DP device is mounted and differs from the
            // selected one; if it is already selected, the key falls through to normal handling.
            if (active != null && deps.mountPoolContains(active.address) && active.address != currentAddress) {
                val name = active.name ?: active.address
                Log.i(TAG, "挂载池按键切台 → $name")
                deps.selectMountedDevice(active.address)
                return
            }
            // "--" means no device is selected; if there is also no fallback device, the press
            // ends here unrecorded.
            if (active == null && currentAddress == "--") {
                // 无活动设备且未选台：回落到池内已连接设备
                val fallback = deps.mountPoolFallbackConnected() ?: return
                Log.i(TAG, "挂载池上下曲切台（兜底）→ ${fallback.name ?: fallback.address}")
                deps.selectMountedDevice(fallback.address)
                return
            }
        }
        // 麦克风运行中：任一测试按键都切换麦克风
        if (deps.micRunning) {
            // While the mic runs, the volume keys toggle it too, so none of the five keys is
            // recorded as a test.
            when (keyName) {
                "播放/暂停", "上一曲", "下一曲", "音量减", "音量加" -> {
                    deps.toggleMic()
                    return
                }
            }
        }
        // 有线模式 1/2（非 USB/3.5mm 标志）：播放键切换麦克风
        if (keyName == "播放/暂停") {
            val mode = deps.testMode
            // Test mode 1 or 2 with both the USB and wired flags clear sends play/pause to the
            // mic, e.g. testMode 2 toggles it, while testMode 3 records KEY_PLAY.
            if (mode in 1..2 && !deps.usbMode && !deps.wiredMode) {
                deps.toggleMic()
                return
            }
        }
        // 普通测试按键
        deps.playFeedbackBeep()
        val item = when (keyName) {
            "播放/暂停" -> TestItemType.KEY_PLAY
            "上一曲" -> TestItemType.KEY_PREV
            "下一曲" -> TestItemType.KEY_NEXT
            "音量减" -> TestItemType.KEY_VOL_DOWN
            "音量加" -> TestItemType.KEY_VOL_UP
            else -> return
        }
        deps.flashKey(keyName)
        deps.updateRecord(item, TestState.PASS, detail = keyName)
        deps.toast("收到按键：$keyName ✓")
    }

    companion object {
        /** 日志标签。*/
        private const val TAG = "TestFlow"
    }
}
