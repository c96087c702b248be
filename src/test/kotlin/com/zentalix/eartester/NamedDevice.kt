/* Test helper: a shadow Bluetooth device with the given address and name. */
package com.zentalix.eartester

import android.bluetooth.BluetoothDevice
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

fun namedDevice(address: String, name: String?): BluetoothDevice =
    ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
