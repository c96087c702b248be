/*
 * Reads the current signal strength of a connected headset. Android gives no RSSI for a classic
 * connection, so read() opens a short GATT connection, asks for the remote RSSI and waits up to
 * READ_TIMEOUT_MS for the answer; it returns null when none comes. Called off the main thread.
 */
package com.zentalix.eartester.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** 已连接耳机的实时 RSSI（GATT readRemoteRssi），读不到返回 null。 */
@SuppressLint("MissingPermission")
object RssiReader {
    private const val READ_TIMEOUT_MS = 1500L

    fun read(device: BluetoothDevice): Int? {
        val done = CountDownLatch(1)
        var value: Int? = null
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.readRemoteRssi()) done.countDown()
                } else done.countDown()
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) value = rssi
                done.countDown()
            }
        }
        // connectGatt 不使用 context，故传 null
        val gatt = try { device.connectGatt(null, false, callback) } catch (_: Exception) { null } ?: return null
        try {
            done.await(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } finally {
            try { gatt.disconnect(); gatt.close() } catch (_: Exception) {}
        }
        return value
    }
}
