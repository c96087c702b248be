/*
 * Checks that RssiReader.read opens a GATT connection to the device and returns the RSSI that
 * connection reports. The shadow interceptor sets -63 on the new GATT object and then reports a
 * successful connect, so the returned -63 can only come through that connection.
 */
package com.zentalix.eartester.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RssiReaderTest {
    @Test
    fun readsRssiOfConnectedDevice() {
        val d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // 耳机接受 GATT 连接并报告 -63
        shadowOf(d).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).setRssi(-63)
            shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
        assertEquals(-63, RssiReader.read(d))
    }
}
