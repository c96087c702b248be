/*
 * Keeps one MutableStateFlow of UiState for a Bluetooth device testing screen, seeded from
 * SettingsRepository and rewritten with copy() after every action. Most setters follow one order:
 * write the setting, relock the DeviceQueueManager when the lock changes, copy the value into the
 * state, resync the queue rows, then show a toast. Working-time loops are held as nullable Job
 * fields so stopWorking and onCleared can cancel them by reference. Many collaborators are
 * lateinit, so teardown checks isInitialized before releasing them. A license loop in
 * viewModelScope refreshes the license fields every six hours.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.license.LicenseManager
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.core.usb.UsbAudioMonitor
import com.zentalix.eartester.core.usb.UsbMicLoopback
import com.zentalix.eartester.core.wired.WiredAudioMonitor
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TestViewModel(application: Application) : AndroidViewModel(application) {

    private val app: Application = application
    /**
     * This must be declared before _uiState, because the first UiState reads lockedModel and
     * musicUri from it and property initialisers run in declaration order.
     */
    private val settings = SettingsRepository(application)
    private val _uiState = MutableStateFlow(
        UiState(lockedModel = settings.lockedModel, musicUri = settings.musicUri)
    )
    private val queue = DeviceQueueManager(settings)
    private val mountPool = MountPoolManager()
    private lateinit var controller: BluetoothController
    private lateinit var scanner: DeviceScanner

    /**
     * Holds string keys and is cleared together with mountPool when work stops, so no entry
     * carries over into the next working session.
     */
    private val mounting: MutableSet<String> = mutableSetOf()

    private lateinit var usbMonitor: UsbAudioMonitor
    private val usbMicLoopback = UsbMicLoopback(application)

    // 耳机拔出（音频变为外放）时停止音乐
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the becoming-noisy action stops playback; any other intent or a null intent is
            // ignored.
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                musicPlayer.stop()
            }
        }
    }

    private lateinit var wiredMonitor: WiredAudioMonitor
    private val wiredMicLoopback = UsbMicLoopback(application)

    /**
     * Cancelling a null or already finished job does nothing, so teardown can cancel every field
     * without knowing which loops ran.
     */
    private var connectWaitJob: Job? = null
    private var bondedPollJob: Job? = null
    private var mountJob: Job? = null
    private var goneCheckJob: Job? = null
    private var idleConnectJob: Job? = null

    private lateinit var beepPlayer: BeepPlayer
    private lateinit var keyObserver: KeyPressObserver
    private lateinit var sco: ScoLoopback
    private lateinit var batteryReader: BatteryReader
    private var batteryCaptureJob: Job? = null
    private var rssiJob: Job? = null
    private var autoTestEnabled = false

    fun stopWorking() {
        // Returns at once when not working, so repeated calls do nothing and the toast appears
        // only once per stop.
        if (!_uiState.value.working) return

        _uiState.value = _uiState.value.copy(working = false)
        // The shared bridge flag and autoTestEnabled are switched off together with working before
        // any loop is cancelled.
        DoubleTapBridge.testingActive = false
        autoTestEnabled = false
        scanner.stop()
        idleConnectJob?.cancel()
        goneCheckJob?.cancel()
        bondedPollJob?.cancel()
        mountJob?.cancel()
        batteryCaptureJob?.cancel()
        rssiJob?.cancel()
        musicPlayer.stop()
        if (::sco.isInitialized) sco.stop()
        mountPool.clear()
        mounting.clear()
        // Bonds are dropped after the mount pool and mounting set are emptied. Then the discovered
        // list, queue and current device are cleared, and the shown device fields reset to "--".
        controller.disconnectAll()
        scanner.clearDiscovered()
        queue.clear()
        queue.clearCurrent()
        _uiState.value = _uiState.value.copy(
            testing = false,
            currentModel = "--", currentSerial = "--", battery = "--", batterySinceMs = null
        )
        // This runs after the queue is emptied so the rows show the empty queue.
        syncQueueRows()
        toast("已关闭工作：停止搜索与自动连接")
    }

    /** 冷启动：校验一次，之后每 6 小时静默复检。 */
    private fun checkLicense() {
        viewModelScope.launch {
            while (true) {
                // Each pass copies blocked, notice and deadline into the state, replacing the
                // previous result.
                val r = LicenseManager.check(app)
                Log.i("EarTesterVM", "license 检查完成: blocked=${r.blocked} deadline=${r.deadline}")
                _uiState.value = _uiState.value.copy(
                    licenseBlocked = r.blocked,
                    licenseNotice = r.notice,
                    licenseDeadline = r.deadline
                )
                // 6 × 60 × 60 × 1000 = 21,600,000 ms. The loop has no exit of its own and ends
                // when viewModelScope is cancelled on clear.
                delay(6 * 60 * 60 * 1000L) // 6 小时
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // 反初始化所有本 ViewModel 注册的资源
        if (::keyObserver.isInitialized) keyObserver.unregister()
        if (::beepPlayer.isInitialized) beepPlayer.release()
        DoubleTapBridge.listener = null
        musicPlayer.stop()
        if (::sco.isInitialized) sco.release()
        if (::batteryReader.isInitialized) {
            batteryReader.release()
            batteryReader.unregister()
        }
        rssiJob?.cancel()
        connectWaitJob?.cancel()
        bondedPollJob?.cancel()
        mountJob?.cancel()
        goneCheckJob?.cancel()
        idleConnectJob?.cancel()
        if (::controller.isInitialized) controller.unregister()
        if (::scanner.isInitialized) scanner.stop()
        if (::usbMonitor.isInitialized) usbMonitor.unregister()
        usbMicLoopback.stop()
        if (::wiredMonitor.isInitialized) wiredMonitor.unregister()
        wiredMicLoopback.stop()
        // unregisterReceiver throws when the receiver is not registered; catching it lets teardown
        // finish.
        try { app.unregisterReceiver(noisyReceiver) } catch (_: Exception) {}
    }

    // ---------- UI 状态刷新 ----------

    private fun refreshSettings() {
        // The strict filter is pushed into the scanner before the state is mirrored. btEnabled is
        // read from the controller, so the controller must already be set.
        scanner.strictFilter = settings.strictFilter
        _uiState.value = _uiState.value.copy(
            modelLockEnabled = settings.modelLockEnabled,
            lockedModel = settings.lockedModel,
            autoUnbond = settings.autoUnbond,
            musicUri = settings.musicUri,
            btEnabled = controller.isBtEnabled,
            autoConnect = settings.autoConnect,
            testMode = settings.testMode,
            connectMode = settings.connectMode,
            strictFilter = settings.strictFilter,
            rssiFilter = settings.rssiFilterEnabled,
            rssiThreshold = settings.rssiFilterThreshold,
            toneIndex = settings.testToneIndex,
            wiredType = settings.wiredLineType
        )
    }

    // ---------- 型号锁定 ----------

    fun setLockedModel(model: String) {
        // The trimmed name is stored and shown in the state, but the toast prints the raw
        // argument.
        settings.lockedModel = model.trim()
        // The queue is relocked before syncQueueRows so the rows are filtered by the new lock.
        queue.relock()
        _uiState.value = _uiState.value.copy(lockedModel = settings.lockedModel)
        syncQueueRows()
        toast("型号已锁定：$model")
    }

    /** 弹出型号锁定确认框；确认后开启锁定并锁定该型号。 */
    fun requestLockModel(name: String) {
        _uiState.value = _uiState.value.copy(lockModelPrompt = name)
    }

    /** 用户在确认框点「确认」。 */
    fun confirmLockModel() {
        // With no pending prompt nothing changes, so a stray confirm is harmless.
        val name = _uiState.value.lockModelPrompt ?: return
        settings.modelLockEnabled = true
        settings.lockedModel = name.trim()
        queue.relock()
        _uiState.value = _uiState.value.copy(
            modelLockEnabled = true,
            lockedModel = settings.lockedModel,
            lockModelPrompt = null
        )
        syncQueueRows()
        // After the lock changes, a current device that no longer matches it is unbonded at once
        // instead of being kept.
        queue.current?.let { d: BluetoothDevice ->
            if (!queue.matchesLockFor(d)) {
                toast("当前设备非锁定型号，正在断开…")
                controller.removeBond(d)
            }
        }
        toast("型号已锁定：$name")
    }

    fun dismissLockModelPrompt() {
        _uiState.value = _uiState.value.copy(lockModelPrompt = null)
    }

    fun setLockEnabled(enabled: Boolean) {
        settings.modelLockEnabled = enabled
        queue.relock()
        _uiState.value = _uiState.value.copy(modelLockEnabled = enabled)
        syncQueueRows()
        toast(if (enabled) "型号锁定已开启" else "型号锁定已关闭，全部设备恢复显示")
    }

    // ---------- 配对 / 连接 ----------

    fun setAutoUnbond(enabled: Boolean) {
        settings.autoUnbond = enabled
        toast(if (enabled) "自动解除配对已开启" else "自动解除配对已关闭")
    }

    fun setAutoConnect(enabled: Boolean) {
        settings.autoConnect = enabled
        _uiState.value = _uiState.value.copy(autoConnect = enabled)
        toast(if (enabled) "已切换：自动连接（测完自动连下一台）" else "已切换：手动连接（点选耳机才连接）")
    }

    fun setTestMode(mode: Int) {
        settings.testMode = mode
        _uiState.value = _uiState.value.copy(testMode = mode)
        toast(
            when (mode) {
                0 -> "已切换：全模式（6 键 · 双击上/下曲进测麦）"
                1 -> "已切换：五按键模式（5 键 · 单击播放/暂停进测麦）"
                else -> "已切换：三按键模式（3 键 · 单击测咪进测麦）"
            }
        )
    }

    fun setConnectMode(mode: Int) {
        settings.connectMode = mode
        _uiState.value = _uiState.value.copy(connectMode = mode)
        // 工作中：按新模式重启连接循环
        if (_uiState.value.working) {
            // Both loops are cancelled first so only one runs. Mode 1 starts the idle connect
            // loop, and any other value, for example 0, starts the mount loop. When not working,
            // only the setting and state change.
            mountJob?.cancel()
            idleConnectJob?.cancel()
            if (mode == 1) startIdleConnect() else startMountLoop()
        }
        toast(if (mode == 1) "已切换：自动单连（测试区空自动连下一台）" else "已切换：一拖4连（挂载池待命按键切台）")
    }

}
