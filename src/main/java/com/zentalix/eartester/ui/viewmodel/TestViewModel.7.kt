/*
 * Runs the device-testing screen's background loops in viewModelScope: a connect-wait poll, a
 * bonded-device poll, a once-a-second mount tick and a gone-device check. The loops share the
 * queue, mountPool, the mounting set and handledBonded. The first three hand device callbacks to
 * the main dispatcher. The mount tick hands work to runMount on the IO dispatcher. Each start
 * method cancels its own earlier job first, so calling it again replaces that loop rather than
 * running a second copy.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TestViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "EarTesterVM"
        const val MOUNT_SCAN_INTERVAL_MS = 3000L
        const val MOUNT_TICK_INTERVAL_MS = 1000L
        /** 关机检测的轮询间隔 */
        const val GONE_CHECK_INTERVAL_MS = 2500L
    }

    lateinit var controller: BluetoothController
    private lateinit var scanner: DeviceScanner
    val queue: DeviceQueueManager
    val mountPool: MountPoolManager

    private var mountJob: Job? = null
    private var connectWaitJob: Job? = null
    private var bondedPollJob: Job? = null

    private var autoTestEnabled = false
    private val goneTimeoutMs: Long
    private var goneCheckJob: Job? = null

    /** 防重入：正在挂载中的设备地址 */
    val mounting = mutableSetOf<String>()
    private val _uiState = MutableStateFlow(UiState())
    /** 已处理过的已配对设备地址 */
    private val handledBonded = mutableSetOf<String>()

    /**
     * 轮询连接状态：最多 5 秒（10 x 0.5s），0.5 秒一次。
     * 连上了 → onConnected；没连上 → onConnectTimeout。
     */
    internal fun pollConnectAndTest(device: BluetoothDevice) {
        // Cancelling first means only the latest device's wait can report a result.
        connectWaitJob?.cancel()
        connectWaitJob = viewModelScope.launch(Dispatchers.IO) {
            val max = 10
            val intervalMs = 500L
            var connected = false
            for (i in 0 until max) {
                delay(intervalMs)
                if (!isActive) return@launch
                if (controller.isDeviceConnected(device)) {
                    connected = true
                    break
                }
            }
            // The result is reported on Main. If the device shows as connected on the third check,
            // onConnected runs after about 1.5 s. If it never connects, onConnectTimeout runs
            // after about 5 s.
            launch(Dispatchers.Main) {
                if (connected) onConnected(device)
                else onConnectTimeout(device)
            }
        }
    }

    /**
     * 定期扫描已配对设备：
     * 1. 已配对、名称非空且匹配锁码 → onDeviceBonded
     * 2. 当前无设备，有已配对且已连接 → 转移到设备测试面板
     */
    private fun startBondedPolling() {
        bondedPollJob?.cancel()
        bondedPollJob = viewModelScope.launch {
            while (isActive) {
                delay(MOUNT_SCAN_INTERVAL_MS)

                // 1) 已配对、名称非空且匹配锁码 → 通知已配对
                val bonded = try { controller.getBondedDevices() } catch (_: Exception) { emptySet() }
                for (device in bonded) {
                    val addr = device.address
                    if (addr in handledBonded) continue
                    val name = device.name
                    if (name.isNullOrBlank()) continue
                    // An address is recorded only on a lock match, so non-matching devices are
                    // checked again on every 3-second pass.
                    if (queue.matchesLockFor(device)) {
                        handledBonded.add(addr)
                        onDeviceBonded(device)
                    }
                }

                // 2) 当前无设备 → 查找已连接的已配对设备
                if (_uiState.value.currentName == "--") {
                    val allBonded = try { controller.getBondedDevices() } catch (_: Exception) { emptySet() }
                    // Takes the first bonded device that has not been handled, is reported
                    // connected and has a non-blank name.
                    val connected = allBonded.firstOrNull { !it.address.let { a -> a in handledBonded } && controller.isDeviceConnected(it) && !it.name.isNullOrBlank() }
                    if (connected != null) {
                        val addr = connected.address
                        handledBonded.add(addr)
                        launch(Dispatchers.Main) { onBondedFound(connected) }
                    }
                }
            }
        }
    }

    /** 挂载补位：定时尝试挂载下一台设备 */
    private fun startMountLoop() {
        mountJob?.cancel()
        mountJob = viewModelScope.launch {
            while (isActive) {
                delay(MOUNT_TICK_INTERVAL_MS)
                tryMountNext()
            }
        }
    }

    private fun tryMountNext() {
        // While auto-test is off, each tick returns at once and nothing is mounted.
        if (!autoTestEnabled) return
        // 池子已满 → 不接新设备
        if (mountPool.size() >= mountPool.mountMax) return

        // 从待测试队列中取一台
        val next = queue.pendingSnapshot().firstOrNull { device ->
            !mountPool.contains(device.address) && device.address !in mounting
        }
        if (next != null) {
            mountOne(next)
        } else {
            // 队列中无可挂载设备 → 尝试已配对设备
            val bonded = controller.getBondedDevices().firstOrNull { device ->
                !mountPool.contains(device.address) && device.address !in mounting
            }
            if (bonded != null) {
                mountOne(bonded)
            }
        }
    }

    private fun mountOne(device: BluetoothDevice) {
        if (device.address in mounting) return
        mounting.add(device.address)

        // The view model is passed to runMount as an explicit reference.
        val vm = this
        viewModelScope.launch(Dispatchers.IO) {
            runMount(device, vm)
        }
    }

    /** 待测试设备超过 goneTimeoutMs 没上报且未连接 → 视为「中途被关机」，移出队列 */
    private fun startGoneDetection() {
        goneCheckJob?.cancel()
        goneCheckJob = viewModelScope.launch {
            // 连续两次检查都超时才移除
            val missCount = mutableSetOf<String>()
            while (isActive) {
                delay(GONE_CHECK_INTERVAL_MS)
                val now = System.currentTimeMillis()
                // The current device is never removed by this check.
                val protected = queue.getCurrent()?.address
                for (device in queue.pendingSnapshot()) {
                    val addr = device.address
                    if (addr == protected) continue
                    // Devices the scanner has never seen are skipped rather than treated as gone.
                    val lastSeen = scanner.lastSeen(addr) ?: continue
                    // Removal needs two checks in a row past goneTimeoutMs, about 2.5 s apart. The
                    // first check only marks the address and restarts discovery. The second check
                    // removes the device from the queue.
                    if (now - lastSeen > goneTimeoutMs) {
                        // 已连接不删除
                        if (controller.isDeviceConnected(device)) {
                            // A connected device clears its miss, so a later timeout starts the
                            // two-check count again.
                            missCount.remove(addr)
                            continue
                        }
                        if (addr in missCount) {
                            val name = device.name ?: addr
                            Log.i(TAG, "确认关机消失，移出队列: $name")
                            queue.onDeviceGone(addr)
                            missCount.remove(addr)
                            // Rows are re-synced right after removal so the list drops the device
                            // before the toast appears.
                            syncQueueRows()
                            toast("设备已关闭，移出队列：${device.name ?: addr}")
                        } else {
                            missCount.add(addr)
                            // 立即重启扫描，加速丢失确认
                            scanner.restartDiscovery()
                        }
                    } else {
                        // A recent sighting clears any earlier miss.
                        missCount.remove(addr)
                    }
                }
            }
        }
    }
}
