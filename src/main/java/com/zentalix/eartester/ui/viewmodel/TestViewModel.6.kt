/*
 * Connects queued Bluetooth earphones one at a time, waits for them to come up, captures their
 * battery level, and settles the open test record when the device under test drops. The idle loop
 * calls connectNext when the queue has no current device. connectNext marks the next device
 * current, then connects it if bonded or starts bonding if not, and hands it to
 * pollBondAndConnect. The poll marks the device done and may advance the queue, while the bonding
 * callback connects newly bonded devices. Each background loop lives in one Job field, so starting
 * it again cancels the earlier run.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.engine.Verdict
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.data.TestRecordRepository
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TestViewModel(application: Application) : AndroidViewModel(application) {

    private val settings: SettingsRepository
    private lateinit var controller: BluetoothController
    private lateinit var sco: ScoLoopback
    private val records: TestRecordRepository
    private val queue: DeviceQueueManager                            // 设备队列（见 core.queue）

    private val _uiState: MutableStateFlow<UiState>
    private var currentRecord: TestRecord? = null

    private var connectWaitJob: Job? = null                          // 轮询等待设备连上
    /**
     * Cancelled when the device under test disconnects.
     */
    private var rssiJob: Job? = null
    /**
     * Jobs keyed by string. On disconnect of the device under test, all of them are cancelled and
     * the map is emptied.
     */
    private val litJobs: MutableMap<String, Job>
    private var idleConnectJob: Job? = null                          // 空闲时后台自动连接
    private var batteryCaptureJob: Job? = null                       // 电量后台补抓
    private lateinit var batteryReader: BatteryReader                // 读耳机电量用
    private val mountPool: MountPoolManager                          // 挂载池（见 manager.MountPoolManager）
    private val mounting: Set<String>                                // 正在挂载的设备
    /**
     * Only ever added to here, by connectDevice and onDeviceBonded.
     */
    private val handledBonded: MutableSet<String>                    // 已处理过配对的设备地址

    /** 后台补抓已连设备的电量：每 3s 抓一次，共抓 10 次，拿到电量或设备断开就停；在 IO 线程读，不阻塞 UI。*/
    private fun ensureBatteryCaptured(device: BluetoothDevice) {
        // Keeps a single capture loop. Calling this for a second device stops the first device's
        // loop.
        batteryCaptureJob?.cancel()
        batteryCaptureJob = viewModelScope.launch(Dispatchers.IO) {
            repeat(10) {
                delay(3000)
                // The first read comes 3s after launch. Each pass stops at the first of:
                // cancelled, battery already known to the mount pool, or device not connected. The
                // worst case is 10 × 3s = 30s.
                if (!isActive) return@launch
                if (mountPool.batteryOf(device.address) != null) return@launch
                if (!controller.isDeviceConnected(device)) return@launch   // 设备早已断开，不必继续补抓
                // If batteryReader is not yet initialized, the pass only logs, and the loop keeps
                // going until its 10 tries run out.
                if (::batteryReader.isInitialized) batteryReader.read(device, controller.getHeadset())
                Log.i("EarTesterVM", "电量补抓（第 ${it + 1} 次）: ${device.name ?: device.address}")
            }
        }
    }

    /** 设备断连回调：从挂载池移除并清配对；若是测试区当前设备，结算当前记录并清空测试区。*/
    private fun onDeviceDisconnected(device: BluetoothDevice) {
        // Bond removal and mount pool removal apply to every disconnecting device, not just the
        // one in the test area.
        controller.removeBond(device)
        mountPool.remove(device.address)
        syncQueueRows()
        Log.i("EarTesterVM", "挂载设备断开，移出挂载池并清配对: ${device.name ?: device.address}")
        if (_uiState.value.currentAddress == device.address) {
            // 测试区当前设备掉线：未测项记为跳过并结算，测试区清空
            val rec = currentRecord
            if (rec != null) {
                // For example, items RUNNING, PASS, PENDING become SKIP, PASS, SKIP with the note.
                // The overall verdict is then recomputed from this new list.
                val items = rec.items.map {
                    if (it.state == TestState.RUNNING || it.state == TestState.PENDING) it.copy(state = TestState.SKIP, note = "断开未测")
                    else it
                }.toMutableList()
                val finalRec = rec.copy(endTime = System.currentTimeMillis(), items = items, overallPass = Verdict.overallPass(items))
                records.add(finalRec)
                currentRecord = null
                // The count is read back from the repository after the add, not incremented
                // locally.
                _uiState.value = _uiState.value.copy(recordCount = records.count())
                toast("${rec.deviceName} 完成：" + (if (finalRec.overallPass) "PASS" else "FAIL"))
            }
            queue.onDeviceGone(device.address)
            getMusicPlayer().stop()
            if (sco.isRunning) sco.stop()
            rssiJob?.cancel()
            litJobs.values.forEach { it.cancel() }
            litJobs.clear()
            // The readings go back to "--" placeholders, and clearing currentAddress empties the
            // test area.
            _uiState.value = _uiState.value.copy(
                rssi = "--", motion = "--", key = "--", height = "--",
                litKeys = emptySet(),
                currentAddress = null
            )
            // Only mode 1 clears the queue's current device. That lets startIdleConnect's current
            // == null check pick the next one. In other modes the current stays set, so automatic
            // connecting waits.
            if (settings.connectMode == 1) {
                queue.clearCurrent()
                Log.i("EarTesterVM", "测试设备断开，测试区清空（自动单连：准备自动连下一台）")
            } else {
                Log.i("EarTesterVM", "测试设备断开，测试区清空（等工人按键切台）")
            }
            syncQueueRows()
        }
    }

    /** 后台循环：每 2s 检查一次，开启自动连、队列当前为空且有待连设备时连下一台。*/
    private fun startIdleConnect() {
        idleConnectJob?.cancel()
        idleConnectJob = viewModelScope.launch {
            while (isActive) {
                delay(2000)
                // All three must hold. With autoConnect on, no current device and 2 pending, it
                // connects. With a current device still set, it does nothing.
                if (settings.autoConnect && queue.current == null && queue.pendingCount > 0) {
                    connectNext()
                }
            }
        }
    }

    /** 连下一台：取队列首台 → 置为当前 → 已配对就按连接模式连接，未配对就发起配对；之后轮询等待连接。
     *  未开启自动连或队列为空时 clearCurrent()。*/
    private fun connectNext() {
        // With autoConnect off, the current device is dropped rather than left pointing at a
        // device.
        if (!settings.autoConnect) { queue.clearCurrent(); syncQueueRows(); return }
        val d = queue.peekNext()
        if (d == null) {
            // 队列空：清掉当前并刷新列表
            queue.clearCurrent(); syncQueueRows(); return
        }
        // Marked current before connecting, so the idle loop's current == null check fails and it
        // will not start a second connectNext meanwhile.
        queue.markCurrent(d)
        syncQueueRows()
        // A createBond exception is ignored. The poll still runs, and an unbonded device that
        // never connects moves on to the next one after 180s.
        if (d.bondState == BluetoothDevice.BOND_BONDED) {
            // 已配对：按连接模式分流
            if (settings.connectMode == 1) controller.connect(d)
            else controller.connectHeadsetOnly(d)
        } else {
            // 未配对：发起配对
            try { d.createBond() } catch (_: Exception) {}
        }
        // 无论已配对还是刚发起配对，都轮询等待连接
        pollBondAndConnect(d)
    }

    /** 手动连一只耳机：记入 handledBonded，按配对状态分流：
     *  已配对 → 只连耳机 profile；未配对 → 发起配对。*/
    fun connectDevice(device: BluetoothDevice) {
        // 先校验型号
        if (!queue.matchesLockFor(device)) {
            toast("型号不匹配（${device.name ?: device.address}），已忽略")
            return
        }
        handledBonded.add(device.address)
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            toast("正在连接 ${device.name ?: device.address}…")
            controller.connectHeadsetOnly(device)
        } else {
            toast("正在配对 ${device.name ?: device.address}…")
            try { device.createBond() } catch (e: Exception) { toast("配对发起失败：${e.message}") }
        }
    }

    /** 按 MAC 地址手动添加一只耳机：经 BluetoothAdapter.getRemoteDevice 构造设备，再走 connectDevice。*/
    fun connectByMac(mac: String) {
        val address = mac.trim()
        if (address.isEmpty()) { toast("请输入蓝牙地址（如 00:11:22:33:44:55）"); return }
        // getRemoteDevice throws on a malformed address. That, like a null adapter, ends up as
        // null here.
        val device = try { controller.getAdapter()?.getRemoteDevice(address) } catch (_: Exception) { null }
        if (device == null) { toast("蓝牙地址无效，请检查格式"); return }
        connectDevice(device)
    }

    /** 在 IO 线程轮询等待设备连上；先取消上一次轮询。*/
    private fun pollBondAndConnect(device: BluetoothDevice) {
        connectWaitJob?.cancel()
        connectWaitJob = viewModelScope.launch(Dispatchers.IO) {
            var connected = false
            // The state is checked before each delay, so a device that is already connected is
            // handled on the first pass without waiting.
            repeat(60) {                                 // 最多 60 × 3000ms = 180s
                if (!isActive) return@launch
                val bonded = device.bondState == BluetoothDevice.BOND_BONDED
                val headsetOk = controller.isDeviceConnected(device)
                // An unbonded device needs only the headset connection; for a bonded one the audio
                // stream must be connected too.
                val streamOk = !bonded || controller.isAudioStreamConnected(device)
                if (headsetOk && streamOk) {
                    // A device that connected without a bond goes through connectDevice. Its model
                    // check there can reject it with a toast.
                    if (!bonded) connectDevice(device)
                    queue.markDone(device); connected = true
                    // Advances when in queue mode or when no test is running. Otherwise the queue
                    // is left as it is.
                    if (_uiState.value.queueMode || !_uiState.value.testRunning) advanceOrClear()
                    return@launch
                }
                delay(3000)
            }
            // After all 60 tries, a bonded device goes to reconnBondedDevice. An unbonded one is
            // abandoned and the next queued device is tried.
            if (!connected) {
                val bonded = device.bondState == BluetoothDevice.BOND_BONDED
                if (bonded) {
                    reconnBondedDevice(device)
                } else {
                    connectWaitJob = null; connectNext()
                }
            }
        }
    }

    /** 配对完成回调：型号匹配、未在挂载池且未在挂载中时，按连接模式发起连接。*/
    private fun onDeviceBonded(device: BluetoothDevice) {
        if (!queue.matchesLockFor(device)) return
        handledBonded.add(device.address)
        // Devices already in the mount pool or being mounted are skipped, so a repeated bond event
        // does not start a second connect.
        if (!mountPool.contains(device.address) && !mounting.contains(device.address)) {
            if (settings.connectMode == 1) controller.connect(device)
            else controller.connectHeadsetOnly(device)
        }
    }
}
