package com.zentalix.eartester.core.engine

import android.bluetooth.BluetoothDevice

/** 扫描到的设备 */
data class ScannedDevice(
    val device: BluetoothDevice,
    val name: String,
    val rssi: Int,
    val address: String
)
