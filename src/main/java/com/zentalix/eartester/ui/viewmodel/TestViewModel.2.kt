/*
 * Ties Bluetooth, USB-C, 3.5mm and audio-loopback components to one UI state flow for headset
 * testing. start() builds each component once and registers callbacks that rewrite _uiState and
 * test records. It then disconnects connected headsets, reloads settings, prompts for Bluetooth
 * and checks the license. startWorking() needs start() to have run: it sets the working flag,
 * starts scanning, and runs either single-connect or mount-loop flow by settings.connectMode.
 * savedVoiceCallVolume and lastMicStopAt are shared between the loopback-stop and
 * Bluetooth-disconnect paths.
 */
package com.zentalix.eartester.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.core.usb.UsbAudioMonitor
import com.zentalix.eartester.core.wired.WiredAudioMonitor
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The lateinit components below exist only after start() has run, so start() must be called before
 * any method that touches them.
 */
class TestViewModel(private val app: Application) : AndroidViewModel(app) {

    // ── 依赖 ──────────────────────────────────────────────────────────
    @SuppressLint("StaticFieldLeak")
    lateinit var controller: BluetoothController

    // ── 内部组件 ──────────────────────────────────────────────────────
    private val settings = SettingsRepository(app)
    /**
     * Every callback replaces the whole value through copy(), reading the current value first, so
     * each update keeps fields set elsewhere.
     */
    val _uiState = MutableStateFlow(UiState())
    val queue = DeviceQueueManager(app)
    /**
     * Given viewModelScope, so its coroutines end when the view model is cleared.
     */
    val mountPool = MountPoolManager(app, viewModelScope)

    private lateinit var batteryReader: BatteryReader
    private lateinit var scanner: DeviceScanner
    private lateinit var sco: ScoLoopback
    lateinit var keyObserver: KeyPressObserver
    private lateinit var beepPlayer: BeepPlayer
    private lateinit var usbMonitor: UsbAudioMonitor
    private lateinit var wiredMonitor: WiredAudioMonitor
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    /**
     * -1 means no volume is saved; both restore paths check >= 0 and reset to -1, so one save is
     * restored at most once.
     */
    private var savedVoiceCallVolume = -1
    /**
     * Epoch milliseconds of the last loopback stop, written on a normal stop and on a Bluetooth
     * drop during loopback.
     */
    private var lastMicStopAt = 0L
    private var autoTestEnabled = false
    private var engineStarted = false

    // ── 初始化 ────────────────────────────────────────────────────────
    fun start() {
        // Makes start() idempotent; a second call would otherwise register every receiver and
        // listener again.
        if (isInitialized()) return

        // 设备流程管理器
        val scanner = DeviceScanner(app, queue, viewModelScope)
        // Scanner errors surface only as toasts.
        scanner.onError = { toast(it) }
        // New devices mount automatically only while working in connectMode 0; other modes just
        // refresh the rows.
        scanner.onDiscovered = {
            syncQueueRows()
            if (_uiState.value.working && settings.connectMode == 0) {
                tryMountNext()
            }
        }
        // With the filter off every RSSI passes; with threshold -70, -65 is accepted and -80 is
        // rejected.
        scanner.acceptRssi = {
            !settings.rssiFilterEnabled || it >= settings.rssiFilterThreshold
        }
        // The local val is also captured by the controller's onDeviceFound lambda below.
        this.scanner = scanner
        // Updates the pool before syncing rows, so the rows show the new level; only the device
        // under test also gets its BATTERY record and header value.
        batteryReader = BatteryReader(app, viewModelScope) { device, level ->
            mountPool.onBatteryLevel(device.address, level)
            syncQueueRows()
            mountPool.get(device.address)?.setBattery("$level%")
            // The header prefers the pool's stored value and falls back to the raw "level%"
            // string.
            if (device.address == _uiState.value.currentAddress) {
                updateCurrentRecord(TestItemType.BATTERY, TestState.PASS, "$level%")
                _uiState.value = _uiState.value.copy(
                    currentBattery = mountPool.batteryOf(device.address) ?: "$level%"
                )
            }
        }
        batteryReader.register()
        // 物理按键监听 → 双击麦克风开关
        keyObserver = KeyPressObserver(app) { _ -> }.apply {
            setOnDoubleTap { toggleMic() }
        }
        keyObserver.register()
        // 双击信号 → 麦克风开关
        DoubleTapBridge.setListener { toggleMic() }

        // 提示音 & 麦克风回环
        beepPlayer = BeepPlayer(app)
        // Called with the loopback's new running state; mirrors it into UI state, the bridge and
        // the key observer.
        sco = ScoLoopback(app, viewModelScope) { running ->
            _uiState.value = _uiState.value.copy(micRunning = running)
            // 同步麦克风状态
            DoubleTapBridge.setMicRunning(running)
            if (::keyObserver.isInitialized) keyObserver.setMicRunning(running)
            // 禁用 KeyPressObserver 音量信号，回环停止后再异步处理
            if (::keyObserver.isInitialized) {
                // Volume-key signals go off on every change and come back, in a later coroutine,
                // only after a stop, so they stay off while loopback runs.
                keyObserver.setVolumeEnabled(false)
                if (!running) viewModelScope.launch {
                    keyObserver.setVolumeEnabled(true)
                }
            }
            // Any stop of the loopback is recorded as a MIC pass.
            if (!running) {  // 回环停止 = 麦克风测试通过
                lastMicStopAt = System.currentTimeMillis()
                updateCurrentRecord(TestItemType.MIC, TestState.PASS, "回环正常")
                // 恢复通话音量到测试前水平
                if (savedVoiceCallVolume >= 0) {
                    try {
                        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVoiceCallVolume, 0)
                    } catch (_: Exception) {}
                    savedVoiceCallVolume = -1
                }
                // 麦克风测试通过后恢复音乐播放
                if (_uiState.value.currentName != "--")
                    // Music resumes only when a device is shown; "--" means none.
                    getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
            }
        }
        // Registered after its callback is set, as with every component here.
        sco.register()

        // USB Type-C 监听
        usbMonitor = UsbAudioMonitor(
            app,
            onAttached = { devName ->
                _uiState.value = _uiState.value.copy(usbConnected = true, usbDeviceName = devName)
                if (::keyObserver.isInitialized) keyObserver.register()
                if (_uiState.value.usbMode) {
                    toast("已插入 Type-C 耳机：$devName")
                    startUsbTest()
                }
            },
            onDetached = {
                if (_uiState.value.usbConnected) {
                    _uiState.value = _uiState.value.copy(usbConnected = false, usbDeviceName = "")
                    if (_uiState.value.usbMode) stopUsbTest()
                }
            }
        )
        usbMonitor.register()

        // 3.5mm 耳机监听
        wiredMonitor = WiredAudioMonitor(
            app,
            onConnected = {
                _uiState.value = _uiState.value.copy(wiredConnected = true)
                if (::keyObserver.isInitialized) keyObserver.register()
                if (_uiState.value.wiredMode) {
                    toast("已插入 3.5mm 耳机")
                    startWiredTest()
                }
            },
            onDisconnected = {
                if (_uiState.value.wiredConnected) {
                    _uiState.value = _uiState.value.copy(wiredConnected = false)
                    if (_uiState.value.wiredMode) stopWiredTest()
                }
            }
        )
        wiredMonitor.register()

        // 动态注册 ACTION_AUDIO_BECOMING_NOISY
        try {
            // Registered as not exported; any failure is swallowed so start-up continues.
            ContextCompat.registerReceiver(
                app, noisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (_: Exception) {}

        // 蓝牙控制层
        controller = BluetoothController(
            context          = app,
            onConnected      = { d ->
                maybeStartMicOnBtConnect(d)
                // 蓝牙连上后重新注册按键监听
                if (::keyObserver.isInitialized) keyObserver.register()
            },
            onProfileConn    = { d ->
                maybeStartMicOnBtConnect(d)
                if (::keyObserver.isInitialized) keyObserver.register()
            },
            onDeviceFound    = { d, rssi ->
                scanner.onClassicDeviceFound(d, rssi)
                collectRssiSample(d.address, rssi.toInt())
            },
            onDisconnected   = { _ ->
                // 回环运行中蓝牙断开 = 断开测试通过
                if (_uiState.value.micRunning) {
                    // A drop during loopback tears down audio in order (loopback, call, volume
                    // sync, headset proxies), restores the saved volume, then records MIC and
                    // DISCONNECTED passes.
                    lastMicStopAt = System.currentTimeMillis()
                    sco.stopLoopback()
                    stopScoTelecomCall()
                    stopBtScoVolumeSync()
                    BluetoothController.instance?.closeHeadsetProxiesPublic()
                    if (savedVoiceCallVolume >= 0) {
                        try {
                            (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVoiceCallVolume, 0)
                        } catch (_: Exception) {}
                        savedVoiceCallVolume = -1
                    }
                    updateCurrentRecord(TestItemType.MIC, TestState.PASS, "回环正常")
                    updateCurrentRecord(TestItemType.DISCONNECTED, TestState.PASS, "断开正常")
                }
                if (_uiState.value.usbConnected && !_uiState.value.usbMode) keyObserver.register()
                if (_uiState.value.wiredConnected && !_uiState.value.wiredMode) keyObserver.register()
            },
            onPairRequest    = { d ->
                controller.autoConfirmPairing(d)
            },
            onBondChanged    = { _, _ -> }
        )
        // Registered before disconnectAll() so its callbacks can see the resulting disconnects.
        controller.register()

        // 启动前断开所有蓝牙耳机
        controller.disconnectAll()

        // Runs after all callbacks exist; the scanner filter and mount flow read settings live.
        refreshSettings()

        // 自动开启蓝牙（如未开启）
        if (!controller.isBtEnabled()) {
            toast("请先开启蓝牙，再开始测试")
            // Requests Bluetooth on after the toast; start-up continues either way.
            controller.enableBt()
        }

        checkLicense()
        // Set last, only after every component is registered.
        engineStarted = true
    }


    fun toggleWorking() {
        // Single entry for a start/stop button, chosen by the current working flag.
        if (_uiState.value.working) stopWorking() else startWorking()
    }

    fun startWorking() {
        // Guard stops a second start from launching scans and loops twice.
        if (_uiState.value.working) return
        _uiState.value = _uiState.value.copy(working = true)
        autoTestEnabled = true

        // 注册按键监听（进入自动测试模式）
        if (::keyObserver.isInitialized) keyObserver.register()
        // Lets the bridge know a test session is active.
        DoubleTapBridge.setTestingActive(true)

        // 启动扫描
        startScan()

        // 根据连接模式启动对应流程
        if (settings.connectMode == 1) {
            // 自动单连测试
            startIdleConnect()
        } else {
            // 自动挂载耳机
            startMountLoop()
        }

        // 启动设备消失检测
        startGoneDetection()

        // Message follows connectMode: 1 means single-connect, any other value means mount loop,
        // matching the branch above.
        toast(
            if (settings.connectMode == 1)
                "已开始工作：自动单连测试"
            else
                "已开始工作：自动挂载耳机"
        )
    }

}
