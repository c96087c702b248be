/*
 * Coordinates a Bluetooth earphone test. One UI state flow is updated by RSSI polling, key-light
 * timers, play-key handling and A2DP playback events, each by copying the current value and
 * replacing it. The test flow manager is built lazily, so controller and beepPlayer must be
 * assigned before the first key press reaches it. Play-key and A2DP events then decide among
 * switching the tested device within the mount pool, pulling audio back to the current device, or
 * recording a key pass. They read lastKeyAt and lastSwitchAt as debounce windows.
 */
package com.zentalix.eartester.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.bluetooth.RssiReader
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.manager.MountPoolManager
import com.zentalix.eartester.manager.TestFlowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class TestViewModel(app: Application) : AndroidViewModel(app) {

    private val settings: SettingsRepository = SettingsRepository(app)

    lateinit var controller: BluetoothController
    private lateinit var scanner: DeviceScanner
    private lateinit var beepPlayer: BeepPlayer

    private var autoTestEnabled = false
    private var lastKeyAt = 0L
    private var lastSwitchAt = 0L

    /**
     * Building this captures controller and beepPlayer. If either lateinit field is still
     * unassigned on the first getTestFlow() call, that call throws. Timeline events from the
     * manager are forwarded to recordTimelineEvent.
     */
    private val testFlow = kotlin.lazy {
        TestFlowManager(controller, settings, beepPlayer, viewModelScope) { recordTimelineEvent(it) }
    }
    private fun getTestFlow(): TestFlowManager = testFlow.value

    val mountPool: MountPoolManager = MountPoolManager()
    /**
     * Holds one timer job per key name, so a repeated press cancels the pending turn-off and
     * restarts the 900 ms light instead of letting the older timer blank it early.
     */
    private val litJobs: MutableMap<String, Job> = mutableMapOf()

    /** 周期读取当前测试设备的 RSSI 并写回对应槽位 */
    private var rssiJob: Job? = null
    /**
     * Any previous poll is cancelled first, so only one loop ever writes RSSI for the current
     * device.
     */
    private fun startRssiPolling(device: BluetoothDevice) {
        rssiJob?.cancel()
        rssiJob = viewModelScope.launch(Dispatchers.IO) {
            var fail = 0
            while (true) {
                val mounted = avgRssi(device.address)
                // A mount-pool average wins whenever one exists. The string "--" marks that none
                // is available yet.
                if (mounted != "--") {
                    _uiState.value = _uiState.value.copy(rssi = mounted); fail = 0
                } else {
                    // Falls back to a direct read, then to the scanner's last result. Each value
                    // is accepted only within -120..0. For example, a read of 5 is dropped and a
                    // scan value of -60 is recorded.
                    val r = RssiReader.read(device)
                        ?.takeIf { it in -120..0 }
                        ?: scanner.discovered.firstOrNull { it.address == device.address }
                            ?.rssi?.takeIf { it in -120..0 }
                    if (r != null) {
                        // 仅记录到轮次，由 avgRssi 显示平滑值
                        mountPool.recordRssi(device.address, r)
                        _uiState.value = _uiState.value.copy(rssi = avgRssi(device.address))
                    } else {
                        // The loop ends on the 16th counted failure. Apart from that, only
                        // cancelling rssiJob stops it.
                        fail++
                        // 读取失败超过 15 次 → 停止轮询
                        if (fail > 15) break
                    }
                }
                // The 2 s delay paces reads and is also the point where cancellation takes effect.
                delay(2000)
            }
        }
    }

    private val _uiState = MutableStateFlow(UiState())

    fun onKeyPressed(keyName: String) { getTestFlow().onKeyPressed(keyName) }

    /**
     * 按键亮灯：亮起约 0.9 秒后自动熄灭（每键一个定时任务，亮灭互不干扰）。
     */
    private fun flashKeyLit(keyName: String) {
        _uiState.value = _uiState.value.copy(
            keyLit = _uiState.value.keyLit + keyName,
        )
        litJobs[keyName]?.cancel()
        litJobs[keyName] = viewModelScope.launch {
            delay(900)
            _uiState.value = _uiState.value.copy(keyLit = _uiState.value.keyLit - keyName)
        }
    }

    /** 播放/暂停键：短延迟后二次确认 A2DP 活动设备，需要时切台，否则记为按键 PASS。 */
    private fun handlePlayWithConfirm(active: BluetoothDevice?, cur: String) {
        // With no active device and no current one, the last connected pool entry is selected. If
        // no entry is connected, nothing happens.
        if (active == null && cur == "--") {
            val fallback = mountPool.all().lastOrNull { it.connected } ?: return
            Log.i("EarTesterVM", "播放键切台（兜底）→ ${fallback.device.name ?: fallback.device.address}")
            selectMountedDevice(fallback.device.address)
            return
        }
        viewModelScope.launch {
            // Waits 800 ms for the A2DP active device to settle, then reads it again. The isActive
            // check stops work if the scope was cancelled meanwhile.
            delay(800)
            if (!isActive) return@launch
            val confirmed = controller.activeA2dpDevice
            // A switch happens only when the confirmed device is mounted and differs from the one
            // under test.
            if (confirmed != null
                && mountPool.contains(confirmed.address)
                && confirmed.address != _uiState.value.currentAddress
            ) {
                Log.i("EarTesterVM", "播放键延迟确认切台 → ${confirmed.name ?: confirmed.address}")
                selectMountedDevice(confirmed.address)
                return@launch
            }
            // 防抖：刚切台 2s 内的播放信号属 A2DP 过渡，忽略。
            if (System.currentTimeMillis() - lastSwitchAt < 2000) return@launch
            // 麦克风测试进行中或测试模式为 1、2 时，播放键用于切换麦克风
            if (_uiState.value.micRunning) { toggleMic(); return@launch }
            // In test modes 1 and 2 the key toggles the mic and is not recorded as a key pass.
            if (settings.testMode in 1..2) { toggleMic(); return@launch }
            // beepPlayer is lateinit, so the beep is skipped if it was never assigned.
            if (::beepPlayer.isInitialized) beepPlayer.play()
            _uiState.value = _uiState.value.copy(
                keyLit = _uiState.value.keyLit + "播放/暂停",
            )
            updateCurrentRecord(TestItemType.KEY_PLAY, TestState.PASS, "播放/暂停")
            // 播放键亮灯也用独立 Job 计时
            litJobs["播放/暂停"]?.cancel()
            litJobs["播放/暂停"] = viewModelScope.launch {
                delay(900)
                _uiState.value = _uiState.value.copy(keyLit = _uiState.value.keyLit - "播放/暂停")
            }
            toast("收到按键：播放/暂停 ✓")
        }
    }

    fun onA2dpPlaying(device: BluetoothDevice, playing: Boolean) {
        // Only start-of-playback events from a mounted device other than the current one are
        // handled, and only while auto test is on.
        if (!playing) return
        if (!autoTestEnabled) return
        if (!mountPool.contains(device.address)) return
        if (device.address == _uiState.value.currentAddress) return

        val st = mountPool.get(device.address) ?: return
        val connAge = System.currentTimeMillis() - st.connectedAt

        // 刚连上 10s 内且 5s 内没有按键：视为系统抢音乐 → 拉回当前测试设备。
        if (connAge < 10_000 && System.currentTimeMillis() - lastKeyAt > 5_000) {
            if (!_uiState.value.wiredConnected && !_uiState.value.usbConnected) {
                val current = mountPool.get(_uiState.value.currentAddress)?.device
                if (current != null) {
                    Log.i("EarTesterVM", "系统抢音乐（${device.name ?: device.address}）→ 拉回测试设备")
                    pullBackActive(current)
                }
            }
            return
        }

        if (_uiState.value.wiredConnected || _uiState.value.usbConnected) return

        // No switch within 3 s of the previous one.
        if (System.currentTimeMillis() - lastSwitchAt < 3000) return
        Log.i("EarTesterVM", "A2DP 播放状态确认切台 → ${device.name ?: device.address}（连接${connAge/1000}s）")
        switchToMountedDevice(device, musicHandled = true)
    }

}
