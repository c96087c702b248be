/*
 * Classic Bluetooth discovery for the test queue. start() begins discovery and, while scanning,
 * starts it again each time the adapter's inquiry ends. The controller hands every found device
 * to onClassicDeviceFound, which applies the audio-class filter (strict: audio/video only;
 * otherwise uncategorized too) and acceptRssi, records the RSSI and last-seen time, feeds
 * DeviceQueueManager.onDeviceDiscovered and calls onDiscovered.
 */
package com.zentalix.eartester.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.zentalix.eartester.core.engine.ScannedDevice
import com.zentalix.eartester.core.queue.DeviceQueueManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 经典蓝牙扫描：过滤（音频类 + 信号）后送入待测队列。 */
@SuppressLint("MissingPermission")
class DeviceScanner(
    private val context: Context,
    private val queue: DeviceQueueManager,
    private val scope: CoroutineScope,
) {
    var onError: (String) -> Unit = {}
    var onDiscovered: () -> Unit = {}
    /** 信号门限：返回 false 的 RSSI 不进队列。 */
    var acceptRssi: (Int) -> Boolean = { true }
    /** true：只收音频类（AUDIO_VIDEO）；false：未分类设备也收，明确非音频仍过滤。 */
    var strictFilter = true
    var isScanning = false
        private set

    private val found = ConcurrentHashMap<String, ScannedDevice>()
    private val seenAt = ConcurrentHashMap<String, Long>()
    private var job: Job? = null

    /** 扫到且通过过滤的设备（每个地址最近一次的信号）。 */
    val discovered: List<ScannedDevice> get() = found.values.toList()

    private val adapter: BluetoothAdapter? get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun start() {
        if (isScanning) return
        val a = adapter
        if (a == null || !a.isEnabled) { onError("蓝牙未开启，无法扫描"); return }
        isScanning = try { a.isDiscovering || a.startDiscovery() } catch (_: SecurityException) { false }
        if (!isScanning) { onError("启动扫描失败，请检查蓝牙扫描权限"); return }
        // 经典扫描一轮约 12 秒即结束：扫描期间结束了就再开一轮
        job = scope.launch {
            while (isActive) {
                delay(RESCAN_CHECK_MS)
                try { if (!a.isDiscovering) a.startDiscovery() } catch (_: Exception) {}
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        isScanning = false
        try { adapter?.cancelDiscovery() } catch (_: Exception) {}
    }

    /** 立即重开一轮扫描（加快对消失设备的确认）。 */
    fun restartDiscovery() {
        if (!isScanning) return
        val a = adapter ?: return
        try { a.cancelDiscovery(); a.startDiscovery() } catch (_: Exception) {}
    }

    fun lastSeen(address: String): Long? = seenAt[address]

    fun clearDiscovered() { found.clear(); seenAt.clear() }

    fun onClassicDeviceFound(device: BluetoothDevice, rssi: Short) {
        if (!isAudioCandidate(device) || !acceptRssi(rssi.toInt())) return
        val addr = device.address
        found[addr] = ScannedDevice(device, device.name ?: addr, rssi.toInt(), addr)
        seenAt[addr] = System.currentTimeMillis()
        queue.onDeviceDiscovered(device)
        onDiscovered()
    }

    private fun isAudioCandidate(device: BluetoothDevice): Boolean {
        val major = try { device.bluetoothClass?.majorDeviceClass } catch (_: Exception) { null }
            ?: BluetoothClass.Device.Major.UNCATEGORIZED
        return major == BluetoothClass.Device.Major.AUDIO_VIDEO ||
            (!strictFilter && major == BluetoothClass.Device.Major.UNCATEGORIZED)
    }

    companion object {
        private const val RESCAN_CHECK_MS = 3000L
    }
}
