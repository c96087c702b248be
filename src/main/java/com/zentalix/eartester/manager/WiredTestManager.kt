/*
 * Identifies the WIRED mode and only logs when the 3.5mm mode is activated or deactivated.
 */
package com.zentalix.eartester.manager

import android.util.Log

/**
 * 3.5mm 有线模式：激活/退出时仅记录日志。
 */
class WiredTestManager : TestModeManager {
    override val mode: TestMode = TestMode.WIRED

    override fun onActivate() {
        Log.i("WiredTestManager", "3.5mm 模式激活")
    }

    override fun onDeactivate() {
        Log.i("WiredTestManager", "3.5mm 模式退出")
    }
}
