/*
 * Runs one earphone test at a time. A switch request is checked against the mount pool, the
 * running test is closed out and saved, and a new test record is opened for the chosen device.
 * These methods share the current record, the observable UI state and several background jobs:
 * RSSI polling, the keyed jobs, the delayed volume check and the A2DP wait. stopCurrentTest must
 * run before startTestForDevice so the old record is saved and its jobs are cancelled before the
 * new device takes over.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.engine.Verdict
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.data.TestRecordRepository
import com.zentalix.eartester.manager.AudioRouter
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 测试流程总指挥（UI 状态 + 业务编排）。
 */
class TestViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = SettingsRepository(application)
    val queue = DeviceQueueManager()
    private val records = TestRecordRepository(application)
    private val audioRouter = AudioRouter(application, settings)
    lateinit var controller: BluetoothController

    /** 按键观察器，未注入时音量设置不带观察器。 */
    lateinit var keyObserver: KeyPressObserver

    private lateinit var sco: ScoLoopback
    private lateinit var batteryReader: BatteryReader
    private val mountPool = MountPoolManager(viewModelScope)

    /**
     * Record being filled in; null means no test is running, and then stopCurrentTest saves
     * nothing.
     */
    private var currentRecord: TestRecord? = null
    /**
     * Epoch milliseconds of the latest switch request, written even when the request is then
     * rejected.
     */
    private var lastSwitchAt = 0L
    private var rssiJob: Job? = null
    /**
     * Jobs keyed by string that every stop cancels and clears together.
     */
    private val litJobs = mutableMapOf<String, Job>()

    /**
     * Each update replaces the whole state via copy, so fields not named keep their previous
     * values.
     */
    private val _uiState = MutableStateFlow(UiState())

    /**
     * 切台入口：中断当前测试，转而测试挂载池中已连接的指定设备。
     */
    fun selectMountedDevice(address: String) {
        lastSwitchAt = System.currentTimeMillis()
        // Checks run in order: in the pool, connected, not already current. The first failure
        // returns before the running test is touched.
        val st = mountPool.get(address) ?: run { toast("设备不在挂载池"); return }
        if (!st.connected) { toast("${st.device.name ?: st.device.address} 未连接，请先回连"); return }
        // Reselecting the device already under test does nothing, so its record is not cut short.
        if (_uiState.value.currentAddress == address) return

        Log.i("EarTesterVM", "切台 → ${st.device.name ?: st.device.address}")
        switchToMountedDevice(st.device, musicHandled = false)
    }

    /** 停止当前测试后开始测试指定设备；musicHandled 为 true 时不停止音乐。 */
    private fun switchToMountedDevice(device: BluetoothDevice, musicHandled: Boolean) {
        lastSwitchAt = System.currentTimeMillis()
        // Music is stopped only when the caller has not already handed playback to the new device.
        stopCurrentTest(stopMusic = !musicHandled)
        startTestForDevice(device, musicHandled = musicHandled)
        syncQueueRows()
    }

    /**
     * 结束当前测试：未完成项置为 SKIP 并保存记录，清空当前设备状态。
     * @param stopMusic false 时不停止音乐播放
     */
    private fun stopCurrentTest(stopMusic: Boolean = true) {
        // Items still RUNNING or PENDING become SKIP and finished items keep their state. For
        // example, [CONNECTION PASS, MUSIC RUNNING] is saved as [CONNECTION PASS, MUSIC SKIP], and
        // the verdict is recomputed from that list.
        currentRecord?.let { rec ->
            val finished = rec.items.map { item ->
                if (item.state == TestState.RUNNING || item.state == TestState.PENDING)
                    item.copy(state = TestState.SKIP, detail = "切台未测") else item
            }.toMutableList()
            val interrupted = rec.copy(
                items = finished, verdict = Verdict.overallPass(finished),
                endTime = System.currentTimeMillis()
            )
            records.add(interrupted)
            currentRecord = null
            // The count is read after the add, so the record just saved is included.
            _uiState.value = _uiState.value.copy(
                todayTotal = records.count(),
            )
        }
        if (stopMusic) getMusicPlayer().stop()
        // sco is lateinit, and the isInitialized check avoids an access exception when no loopback
        // was ever created.
        if (::sco.isInitialized && sco.isRunning) sco.stop()
        rssiJob?.cancel()
        litJobs.values.forEach { it.cancel() }
        litJobs.clear()
        // The UI is reset to "--" placeholders even when there was no record to save.
        _uiState.value = _uiState.value.copy(
            currentName = "--", currentAddress = "--",
            battery = "--", rssi = "--",
            litAddresses = emptySet(),
            currentRecord = null,
        )
        syncQueueRows()
    }

    /**
     * 开始测试指定设备：新建测试记录、刷新界面状态，并在开启自动播放时播放测试音乐。
     * musicHandled 为 true 时音乐已在播放，只切换首选输出设备。
     */
    private fun startTestForDevice(device: BluetoothDevice, musicHandled: Boolean = false) {
        // A start proceeds only when the UI is idle ("--") or already shows this device's name.
        if (_uiState.value.currentName != "--" && _uiState.value.currentName != device.name) return
        queue.markCurrent(device)

        // batteryReader and controller are lateinit and must be assigned before any test starts.
        currentRecord = TestRecord(
            deviceName = device.name ?: device.address, deviceAddress = device.address,
            model = queue.extractModel(device), startTime = System.currentTimeMillis(),
            items = mutableListOf(TestItemResult(TestItemType.CONNECTION, TestState.PASS, "已连接")),
        )
        updateCurrentRecord(TestItemType.CONNECTION, TestState.PASS, "已连接")

        _uiState.value = _uiState.value.copy(
            currentName = device.name ?: device.address,
            currentAddress = device.address,
            currentRecord = currentRecord,
            battery = mountPool.batteryOf(device.address) ?: mountPool.get(device.address)?.battery ?: "--",
            rssi = avgRssi(device.address).let { if (it == "--") mountPool.get(device.address)?.rssi ?: "--" else it },
        )
        syncQueueRows()
        batteryReader.read(device, controller.headset)
        ensureBatteryCaptured(device)
        startRssiPolling(device)

        ensureTestVolume()
        // Volume is applied now and again one second later if the device is still connected.
        viewModelScope.launch {
            delay(1000)
            if (!isActive) return@launch
            if (controller.isDeviceConnected(device)) ensureTestVolume()
        }

        // 自动播放开启时播放测试音乐；等待 A2DP 连上（最多约 3 秒）再开始播放。
        if (settings.autoMusic) {
            if (musicHandled) {
                getMusicPlayer().setPreferredDevice(device)
                updateCurrentRecord(TestItemType.MUSIC, TestState.RUNNING, "播放中")
            } else {
            viewModelScope.launch {
                controller.connectA2dp(device)
                // Waits up to 30 × 100 ms = 3 s, breaking early once A2DP connects and aborting if
                // the selected address changes or the mic starts.
                val maxSteps = 30
                for (i in 0 until maxSteps) {
                    delay(100)
                    if (!isActive || _uiState.value.currentAddress != device.address) return@launch
                    if (_uiState.value.micRunning) return@launch
                    if (controller.isA2dpConnected(device)) break
                }
                // These are checked again because the loop may end by timeout, and autoMusic may
                // have been turned off during the wait.
                if (!isActive || _uiState.value.currentAddress != device.address || _uiState.value.micRunning || !settings.autoMusic) return@launch
                val music = getMusicPlayer()
                music.play(currentTestMusicUri(), device)
                updateCurrentRecord(TestItemType.MUSIC, TestState.RUNNING, "播放中")
                }
            }
        }
    }

    // ---- 内部工具 ----
    private fun currentTestingDevice(): BluetoothDevice? {
        // Returns null while wired or USB audio is connected; otherwise returns the pool device
        // for the current address, or null if it is not in the pool.
        return if (_uiState.value.wiredConnected || _uiState.value.usbConnected) null
        else mountPool.get(_uiState.value.currentAddress)?.device
    }

    private fun ensureTestVolume() {
        // The key observer is passed only once it has been injected.
        audioRouter.ensureTestVolume(if (::keyObserver.isInitialized) keyObserver else null)
    }
}
