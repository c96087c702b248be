/*
 * Reports a Bluetooth headset's battery percentage to the onBattery callback from three sources.
 * The first is a system broadcast receiver toggled by register and unregister. The second and
 * third are an on-demand read that tries a reflective BluetoothHeadset call and otherwise opens a
 * short GATT connection. The job and gatt fields tie the pending GATT read to release, which
 * cancels and closes it.
 */
package com.zentalix.eartester.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 电池读取方式：
 *  - A: 广播接收 ACTION_BATTERY_LEVEL_CHANGED
 *  - B: 反射 BluetoothHeadset.getBatteryLevel
 *  - C: 直连 GATT 读标准 Battery Service 0x180F
 */
@Suppress("InlinedApi", "DEPRECATION")
@SuppressLint("MissingPermission")
class BatteryReader(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onBattery: (device: BluetoothDevice, percent: Int?) -> Unit
) {
    /**
     * Pending GATT read coroutine; each read call cancels the previous one, which closes its
     * connection, before starting another.
     */
    private var job: Job? = null

    /**
     * Connection opened by the latest GATT read, shared with release so either can close it.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * Exported registration is tried first; if that throws, a non-exported registration is tried,
     * and if both fail the receiver silently stays unregistered.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    fun register() {
        try {
            val filter = IntentFilter(ACTION_BATTERY_LEVEL_CHANGED)
            ContextCompat.registerReceiver(context, batteryReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (_: Exception) {
            try {
                ContextCompat.registerReceiver(
                    context,
                    batteryReceiver,
                    IntentFilter(ACTION_BATTERY_LEVEL_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Exceptions are swallowed, so calling this without a prior successful register has no effect.
     */
    fun unregister() {
        try {
            context.unregisterReceiver(batteryReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * 主动读取指定耳机的电量。
     * @param headset BluetoothHeadset 代理（可为 null，此时跳过反射）
     */
    fun read(device: BluetoothDevice, headset: BluetoothHeadset?) {
        // 策略 B：反射获取电量
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            headset != null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) {
            // Only taken on API 33+ with a headset proxy and BLUETOOTH_CONNECT granted; a null
            // result, such as an out-of-range level, falls through to GATT.
            val viaRef = batteryViaReflection(headset, device)
            if (viaRef != null) {
                // 反射成功时直接回调，不进入 GATT
                onBattery(device, viaRef)
                return
            }
        }

        // 策略 C：直连 GATT 读标准 Battery Service
        job?.cancel()
        // After a 300 ms pause, connects, leaves a 4000 ms window for the callback chain to
        // deliver a level, then disconnects and closes. onBattery is never called if no level
        // arrives in time.
        job = scope.launch(Dispatchers.IO) {
            delay(300)
            // Stops only when the permission is missing on API 31+; below that the runtime check
            // is ignored.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) return@launch
            // The connection is kept in a local, so a read cancelled by the next read or by release
            // still closes its own connection and not the one that replaced it.
            var opened: BluetoothGatt? = null
            try {
                opened = device.connectGatt(context, false, gattCallback)
                gatt = opened
                delay(4000)
            } catch (e: Exception) {
                if (e !is CancellationException) return@launch
            }
            try {
                opened?.disconnect()
                opened?.close()
                if (gatt === opened) gatt = null
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Calls the getBatteryLevel method by name and accepts only 0..100. A non-Int result, a
     * missing method or a value like -1 all yield null.
     */
    @Suppress("removal")
    private fun batteryViaReflection(headset: BluetoothHeadset, device: BluetoothDevice): Int? {
        return try {
            val m = BluetoothHeadset::class.java.getMethod("getBatteryLevel", BluetoothDevice::class.java)
            m.isAccessible = true
            val v = m.invoke(headset, device) as? Int
            if (v in 0..100) v else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cancels any pending read and closes its connection, tolerating a connection that is already
     * closed or was never opened.
     */
    fun release() {
        job?.cancel()
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) {
        }
        gatt = null
    }

    /**
     * A missing level extra defaults to -1 and is dropped by the range check; a broadcast without
     * a device is logged with "?" but not reported.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action != ACTION_BATTERY_LEVEL_CHANGED) return
            val level = intent.getIntExtra(EXTRA_BATTERY_LEVEL, -1)
            if (level !in 0..100) return
            val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            Log.i(TAG, "收到电量广播: ${dev?.name ?: "?"} = $level%")
            if (dev != null) onBattery(dev, level)
        }
    }

    /**
     * The callbacks chain as connected, then service discovery, then characteristic read, then
     * onBattery. A missing service or characteristic ends the chain silently until the read
     * coroutine closes the connection.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val svc: BluetoothGattService = gatt.getService(UUID.fromString(BATTERY_SERVICE)) ?: return
            val chr = svc.getCharacteristic(UUID.fromString(BATTERY_LEVEL)) ?: return
            gatt.readCharacteristic(chr)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            if (characteristic.uuid.toString() != BATTERY_LEVEL) return
            val raw = characteristic.value ?: return
            // Only the first byte is used, converted as a signed Kotlin Byte, so 0x50 reports 80;
            // an empty value reports nothing.
            val level = raw.firstOrNull()?.toInt() ?: return
            onBattery(gatt.device, level)
        }
    }

    companion object {
        private const val TAG = "EarTesterBattery"
        private const val ACTION_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED"
        private const val EXTRA_BATTERY_LEVEL = "android.bluetooth.device.extra.BATTERY_LEVEL"
        private const val BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb"
        private const val BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb"
    }
}
