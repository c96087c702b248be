/*
 * Polls bond state every 500 ms, up to 10 times (about 5 s), and confirms pairing while bonding.
 * Once bonded, it launches a main-thread coroutine to connect and poll for connection before
 * testing, then returns. If bonding never finishes, the device moves to the queue's tail, the
 * current slot is cleared and the rows are refreshed.
 */
package com.zentalix.eartester.ui.viewmodel

import android.bluetooth.BluetoothDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/** 轮询绑定状态，绑定后连接并开始测试 */
private suspend fun TestViewModel.pollBondAndConnect(device: BluetoothDevice) {
    repeat(10) {
        delay(500)
        if (!coroutineContext.isActive) return
        when (device.bondState) {
            BluetoothDevice.BOND_BONDING -> {
                controller.autoConfirmPairing(device)
            }
            BluetoothDevice.BOND_BONDED -> {
                // 进入连接并开始测试
                CoroutineScope(coroutineContext).launch(Dispatchers.Main) {
                    toast("配对成功，正在连接…")
                    controller.connectHeadsetOnly(device)
                    // 轮询连接状态并在连接后启动测试
                    pollConnectAndTest(device)
                }
                return
            }
            else -> {
                // continue
            }
        }
    }
    // 失败：无法配对，移出当前，换下一台（追加到尾部）
    CoroutineScope(coroutineContext).launch(Dispatchers.Main) {
        // The device is requeued rather than dropped, so it is tried again after the others.
        queue.moveToTail(device)
        queue.clearCurrent()
        syncQueueRows()
        toast("配对超时，已换下一台：${device.name ?: device.address}")
    }
}
