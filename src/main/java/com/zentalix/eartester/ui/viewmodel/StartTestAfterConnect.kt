/*
 * Starts testing a connected device by delegating directly to startTestForDevice.
 */
package com.zentalix.eartester.ui.viewmodel

import android.bluetooth.BluetoothDevice

private fun TestViewModel.startTestAfterConnect(device: BluetoothDevice) {
    startTestForDevice(device)
}
