/*
 * Mounts one Bluetooth device. A bonded device is connected directly, and an unbonded one starts
 * bonding. It then polls up to 24 times at 500 ms (about 12 s) until the device connects, and adds
 * it to mountPool on the main thread. On timeout or an exception, its address is removed from
 * mounting.
 */
package com.zentalix.eartester.ui.viewmodel

import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/** 单个设备的挂载流程：配对（若未）→ 等待连接 → 进入连接池 */
private suspend fun TestViewModel.mountOne(device: BluetoothDevice) {
    try {
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            controller.connectHeadsetOnly(device)
        } else {
            try { device.createBond() } catch (_: Exception) {}
        }

        // 等待连接
        repeat(24) {
            delay(500)
            if (!coroutineContext.isActive) return
            if (controller.isDeviceConnected(device)) {
                // Skips adding when the address is already pooled, which avoids duplicate entries.
                if (!mountPool.contains(device.address)) {
                    withContext(Dispatchers.Main) {
                        val success = mountPool.add(device, System.currentTimeMillis(), null, null)
                        if (success) {
                            syncQueueRows()
                            Log.i("EarTesterVM", "挂载完成: ${device.name ?: device.address}")
                        }
                    }
                }
                mounting.remove(device.address)
                return
            }
            // While still bonding, it retries automatic pairing confirmation each round.
            if (device.bondState == BluetoothDevice.BOND_BONDING) {
                controller.autoConfirmPairing(device)
            }
        }

        mounting.remove(device.address)
    } catch (e: Exception) {
        mounting.remove(device.address)
    }
}
