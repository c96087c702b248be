/*
 * Bluetooth test-mode hook. Activating and deactivating it only writes a log line.
 */
package com.zentalix.eartester.manager

import android.util.Log

class BluetoothTestManager : TestModeManager {
    override val mode: TestMode = TestMode.BLUETOOTH
    override fun onActivate() {
        Log.i("BluetoothTestManager", "蓝牙模式激活")
    }
    override fun onDeactivate() {
        Log.i("BluetoothTestManager", "蓝牙模式退出")
    }
}
