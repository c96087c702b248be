/*
 * Identifies the USB mode and only logs when the Type-C mode is activated or deactivated.
 */
package com.zentalix.eartester.manager

import android.util.Log

/**
 * Type-C / USB 音频模式：激活/退出时仅记录日志。
 */
class UsbTestManager : TestModeManager {
    override val mode: TestMode = TestMode.USB

    override fun onActivate() {
        Log.i("UsbTestManager", "Type-C 模式激活")
    }

    override fun onDeactivate() {
        Log.i("UsbTestManager", "Type-C 模式退出")
    }
}
