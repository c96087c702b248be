/*
 * Holds the UI state for an earphone tester and connects the Bluetooth, wired and USB test
 * managers with a device queue, audio routing and record storage. All UI state lives in one
 * MutableStateFlow that is exposed read-only. The noisy-audio receiver and the test-flow
 * dependency object both read and rewrite that state. TestFlowManager is built lazily from a Deps
 * object whose getters read uiState and settings on every call, so it always sees current values.
 * The controller, key observer and beep player are lateinit and must be assigned before the flow
 * calls into them.
 */
package com.zentalix.eartester.ui.viewmodel

import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.EarTesterApp
import com.zentalix.eartester.R
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.bluetooth.RssiReader
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.MusicPlayer
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.engine.Verdict
import com.zentalix.eartester.core.license.LicenseManager
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.core.usb.UsbAudioMonitor
import com.zentalix.eartester.core.usb.UsbMicLoopback
import com.zentalix.eartester.core.wired.WiredAudioMonitor
import com.zentalix.eartester.data.CsvExporter
import com.zentalix.eartester.data.TestRecordRepository
import com.zentalix.eartester.manager.AudioRouter
import com.zentalix.eartester.manager.BluetoothTestManager
import com.zentalix.eartester.manager.ModeRegistry
import com.zentalix.eartester.manager.MountPoolManager
import com.zentalix.eartester.manager.TestFlowManager
import com.zentalix.eartester.manager.TestMode
import com.zentalix.eartester.manager.UsbTestManager
import com.zentalix.eartester.manager.WiredTestManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

@SuppressLint("MissingPermission")
class TestViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be EarTesterApp; any other Application type throws
     * ClassCastException when the view model is constructed.
     */
    private val settings: SettingsRepository = (app as EarTesterApp).settings

    private val bluetoothManager = BluetoothTestManager()
    private val wiredManager = WiredTestManager()
    private val usbManager = UsbTestManager()

    // 模式切换时由 ModeRegistry 调各模式管理器的 onActivate/onDeactivate
    init { listOf(bluetoothManager, wiredManager, usbManager).forEach(ModeRegistry::register) }

    /**
     * Lambdas are passed instead of values, so the queue reads the model-lock settings at call
     * time and later settings changes take effect without rebuilding it.
     */
    private val queue = DeviceQueueManager(
        { settings.modelLockEnabled },
        { settings.lockedModel }
    )

    private val audioRouter = AudioRouter(app)
    private val records = TestRecordRepository(app)

    private fun getMusicPlayer(): MusicPlayer = audioRouter.musicPlayer

    /**
     * Reading a lateinit before assignment throws UninitializedPropertyAccessException. The
     * receiver and playFeedbackBeep guard with isInitialized, but activeA2dpDevice in the Deps
     * object reads controller directly.
     */
    private lateinit var controller: BluetoothController
    private lateinit var keyObserver: KeyPressObserver
    private lateinit var beepPlayer: BeepPlayer
    private lateinit var sco: ScoLoopback
    private lateinit var batteryReader: BatteryReader

    private lateinit var scanner: DeviceScanner
    private var bondedPollJob: Job? = null
    private var goneCheckJob: Job? = null
    private var idleConnectJob: Job? = null
    private var connectWaitJob: Job? = null
    private var batteryCaptureJob: Job? = null
    private var rssiJob: Job? = null

    private var autoTestEnabled = false
    private var engineStarted = false
    private var lastSwitchAt = 0L

    private var lastMicStartAt = 0L
    private var lastMicStopAt = 0L
    private val micStartGuardMs = 500L
    private val micStopGuardMs = 2000L

    private val goneTimeoutMs = 14_000L

    private var currentRecord: TestRecord? = null
    private lateinit var usbMonitor: UsbAudioMonitor
    private lateinit var wiredMonitor: WiredAudioMonitor
    private val usbMicLoopback = UsbMicLoopback()
    private var savedVoiceCallVolume: Int = -1

    /**
     * Wired mode has its own loopback instance, so stopping the wired path leaves the USB loopback
     * untouched, and the reverse.
     */
    private val wiredMicLoopback = UsbMicLoopback()

    /**
     * Android broadcasts ACTION_AUDIO_BECOMING_NOISY when the audio output route is lost, such as
     * when a headset is unplugged.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
            // Music stops in every mode; the mode checks below only decide which loopback and
            // flags to reset.
            getMusicPlayer().stop()
            // Each check re-reads the current state. If both wiredMode and usbMode are set, both
            // blocks run.
            if (_uiState.value.wiredMode) {
                wiredMicLoopback.stop()
                // The key observer's micRunning flag is cleared together with uiState so that both
                // agree the mic is off.
                if (::keyObserver.isInitialized) keyObserver.setMicRunning(false)
                _uiState.value = _uiState.value.copy(micRunning = false)
            }
            if (_uiState.value.usbMode) {
                usbMicLoopback.stop()
                if (::keyObserver.isInitialized) keyObserver.setMicRunning(false)
                _uiState.value = _uiState.value.copy(micRunning = false)
            }
        }
    }

    private val litJobs = mutableMapOf<String, Job>()
    private val mountPool = MountPoolManager()
    private val mounting = mutableSetOf<String>()

    /**
     * This is the single writable source of UI state; outside code only sees the read-only
     * uiState.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var lastKeyAt: Long = 0L

    private var mountJob: Job? = null

    /**
     * Holds the single running pull-back loop so that a new call can cancel it; null until the
     * first call.
     */
    private var pullBackJob: Job? = null

    private val handledBonded = mutableSetOf<String>()

    /**
     * Property initializers run in declaration order, and testFlowDeps is declared below. Lazy
     * delays construction until first use, after testFlowDeps has been assigned.
     */
    private val testFlow: TestFlowManager by lazy { TestFlowManager(testFlowDeps) }
    /**
     * Every getter reads _uiState or settings when it is called, so the flow manager never holds
     * stale copies.
     */
    private val testFlowDeps = object : TestFlowManager.Deps {
        override val currentAddress: String get() = _uiState.value.currentAddress
        override val micRunning: Boolean get() = _uiState.value.micRunning
        override val usbMode: Boolean get() = _uiState.value.usbMode
        override val wiredMode: Boolean get() = _uiState.value.wiredMode
        override val testMode: Int get() = settings.testMode
        override fun activeA2dpDevice() = controller.activeA2dpDevice
        override fun mountPoolNotEmpty() = !mountPool.isEmpty()
        override fun mountPoolContains(address: String) = mountPool.contains(address)
        // Picks the last connected entry in pool order, or null when no mounted device is
        // connected.
        override fun mountPoolFallbackConnected() =
            mountPool.all().lastOrNull { it.connected }?.device
        override fun onMediaKeyPressed() { lastKeyAt = System.currentTimeMillis() }
        override fun handlePlayConfirm(active: BluetoothDevice?, cur: String) =
            handlePlayWithConfirm(active, cur)
        override fun toggleMic() = this@TestViewModel.toggleMic()
        override fun selectMountedDevice(address: String) = this@TestViewModel.selectMountedDevice(address)
        override fun updateRecord(type: TestItemType, state: TestState, detail: String) =
            updateCurrentRecord(type, state, detail)
        override fun flashKey(keyName: String) = flashKeyLit(keyName)
        override fun toast(msg: String) = this@TestViewModel.toast(msg)
        override fun playFeedbackBeep() { if (::beepPlayer.isInitialized) beepPlayer.play() }
    }

    /**
     * For example, -72 is stored, while -100 and -110 are dropped before reaching the pool.
     */
    private fun collectRssiSample(address: String, rssi: Int) {
        // Readings at or below -100 dBm are not recorded.
        if (rssi <= -100) return
        mountPool.recordRssi(address, rssi)
    }

    private fun rssiOf(address: String): String = mountPool.rssiOf(address)


    // —— 队列中的一行（一个设备）——
    data class QueueRow(
        val device: BluetoothDevice,
        val name: String,
        val rssi: Int,
        val isIgnored: Boolean,
        val isCurrent: Boolean,
        val isMounted: Boolean = false,
        val battery: String = "--"  // 电量（如 "86%"）
    )


    /**
     * Every field has a default, so UiState() is the starting state and later states come from
     * copy(). Display text starts as "--", RSSI filtering starts off with a threshold of -70, and
     * lockModelPrompt is null.
     */
    data class UiState(
        val scanning: Boolean = false,
        val btEnabled: Boolean = false,
        val lockEnabled: Boolean = true,
        val lockedModel: String = "",
        val autoUnbond: Boolean = true,
        val musicUri: String = "",
        val currentName: String = "--",
        val currentAddress: String = "--",
        val battery: String = "--",
        val rssi: String = "--",
        val micRunning: Boolean = false,
        val keyLit: Set<String> = emptySet(),
        val queueDevices: List<QueueRow> = emptyList(),
        val currentRecord: TestRecord? = null,
        val testCount: Int = 0,
        val toast: String = "",
        val autoConnect: Boolean = true,
        val rssiFilterEnabled: Boolean = false,
        val rssiFilterThreshold: Int = -70,
        val testToneIndex: Int = 0,
        val lockModelPrompt: String? = null,
        val licenseBlocked: Boolean = false,
        val licenseNotice: String = "",
        val licenseDeadline: String = "",
        val working: Boolean = false,
        val testMode: Int = 2,
        val connectMode: Int = 1,
        val strictFilter: Boolean = true,
        val usbMode: Boolean = false,
        val usbConnected: Boolean = false,
        val usbDeviceName: String = "",
        val wiredMode: Boolean = false,
        val wiredConnected: Boolean = false,
        val wiredLineType: Int = 0,
    )

    /**
     * Reports only whether the controller has been assigned; keyObserver and beepPlayer are not
     * checked.
     */
    fun isInitialized(): Boolean = ::controller.isInitialized

    /*
     * Ties Bluetooth, USB-C, 3.5mm and audio-loopback components to one UI state flow for headset
     * testing. start() builds each component once and registers callbacks that rewrite _uiState and
     * test records. It then disconnects connected headsets, reloads settings, prompts for Bluetooth
     * and checks the license. startWorking() needs start() to have run: it sets the working flag,
     * starts scanning, and runs either single-connect or mount-loop flow by settings.connectMode.
     * savedVoiceCallVolume and lastMicStopAt are shared between the loopback-stop and
     * Bluetooth-disconnect paths.
     */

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
            level ?: return@BatteryReader
            mountPool.onBatteryLevel(device.address, level)
            syncQueueRows()
            mountPool.get(device.address)?.battery = "$level%"
            // The header prefers the pool's stored value and falls back to the raw "level%"
            // string.
            if (device.address == _uiState.value.currentAddress) {
                updateCurrentRecord(TestItemType.BATTERY, TestState.PASS, "$level%")
                _uiState.value = _uiState.value.copy(
                    battery = mountPool.batteryOf(device.address) ?: "$level%"
                )
            }
        }
        batteryReader.register()
        // 物理按键监听 → 双击麦克风开关
        keyObserver = KeyPressObserver(app) { onKeyPressed(it) }.apply {
            setOnDoubleTap { toggleMic() }
            setNavDoubleTap { _uiState.value.let { it.testMode == 0 && !it.usbMode && !it.wiredMode } }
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
                onDeviceConnected(d)
            },
            onProfileConn    = { d ->
                maybeStartMicOnBtConnect(d)
                if (::keyObserver.isInitialized) keyObserver.register()
            },
            onDeviceFound    = { d, rssi ->
                scanner.onClassicDeviceFound(d, rssi)
                collectRssiSample(d.address, rssi.toInt())
            },
            onDisconnected   = { d ->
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
                onDeviceDisconnected(d)
            },
            onPairRequest    = { d ->
                controller.autoConfirmPairing(d)
            },
            onBondChanged    = { d, state -> if (state == BluetoothDevice.BOND_BONDED) onDeviceBonded(d) },
            onA2dpPlaying    = { d, playing -> onA2dpPlaying(d, playing) }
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
            startBondedPolling()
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


    /*
     * Keeps one MutableStateFlow of UiState for a Bluetooth device testing screen, seeded from
     * SettingsRepository and rewritten with copy() after every action. Most setters follow one order:
     * write the setting, relock the DeviceQueueManager when the lock changes, copy the value into the
     * state, resync the queue rows, then show a toast. Working-time loops are held as nullable Job
     * fields so stopWorking and onCleared can cancel them by reference. Many collaborators are
     * lateinit, so teardown checks isInitialized before releasing them. A license loop in
     * viewModelScope refreshes the license fields every six hours.
     */

    fun stopWorking() {
        // Returns at once when not working, so repeated calls do nothing and the toast appears
        // only once per stop.
        if (!_uiState.value.working) return

        _uiState.value = _uiState.value.copy(working = false)
        // The shared bridge flag and autoTestEnabled are switched off together with working before
        // any loop is cancelled.
        DoubleTapBridge.setTestingActive(false)
        autoTestEnabled = false
        scanner.stop()
        idleConnectJob?.cancel()
        goneCheckJob?.cancel()
        bondedPollJob?.cancel()
        mountJob?.cancel()
        batteryCaptureJob?.cancel()
        rssiJob?.cancel()
        getMusicPlayer().stop()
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
            battery = "--", scanning = false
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
                Log.i(TAG, "license 检查完成: blocked=${r.blocked} deadline=${r.deadline}")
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
        DoubleTapBridge.setListener(null)
        getMusicPlayer().stop()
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
            lockEnabled = settings.modelLockEnabled,
            lockedModel = settings.lockedModel,
            autoUnbond = settings.autoUnbond,
            musicUri = settings.musicUri,
            btEnabled = controller.isBtEnabled(),
            autoConnect = settings.autoConnect,
            testMode = settings.testMode,
            connectMode = settings.connectMode,
            strictFilter = settings.strictFilter,
            rssiFilterEnabled = settings.rssiFilterEnabled,
            rssiFilterThreshold = settings.rssiFilterThreshold,
            testToneIndex = settings.testToneIndex,
            wiredLineType = settings.wiredLineType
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
            lockEnabled = true,
            lockedModel = settings.lockedModel,
            lockModelPrompt = null
        )
        syncQueueRows()
        // After the lock changes, a current device that no longer matches it is unbonded at once
        // instead of being kept.
        queue.current?.let { d ->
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
        _uiState.value = _uiState.value.copy(lockEnabled = enabled)
        syncQueueRows()
        toast(if (enabled) "型号锁定已开启" else "型号锁定已关闭，全部设备恢复显示")
    }

    // ---------- 配对 / 连接 ----------

    fun setAutoUnbond(enabled: Boolean) {
        settings.autoUnbond = enabled
        _uiState.value = _uiState.value.copy(autoUnbond = enabled)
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
            // The loops are cancelled first so only the new mode's loops run. Mode 1 starts the
            // idle connect loop and the bonded poll, and any other value, for example 0, starts the
            // mount loop. When not working, only the setting and state change.
            mountJob?.cancel()
            idleConnectJob?.cancel()
            bondedPollJob?.cancel()
            if (mode == 1) { startIdleConnect(); startBondedPolling() } else startMountLoop()
        }
        toast(if (mode == 1) "已切换：自动单连（测试区空自动连下一台）" else "已切换：一拖4连（挂载池待命按键切台）")
    }


    /*
     * Coordinates earphone testing by driving Bluetooth scanning, a queue of devices waiting to be
     * tested, a pool of connected ("mounted") devices and test-tone playback, and mirrors every change
     * into the _uiState flow. Each setter writes to SettingsRepository first and then copies the new
     * value into UiState, so the stored value and the UI value stay in step. The lateinit components
     * must be assigned before the scan, filter and connection methods run. Connection events go
     * through onDeviceConnected into mountPool, and syncQueueRows then rebuilds the queue rows from
     * mountPool and the pending queue.
     */

    /** 严格过滤开关 */
    fun setStrictFilter(enabled: Boolean) {
        settings.strictFilter = enabled
        // The scanner gets the new rule right away, so devices found from now on are filtered by
        // it without restarting the scan.
        scanner.strictFilter = enabled
        _uiState.value = _uiState.value.copy(strictFilter = enabled)
        toast(if (enabled) "已切换：严格过滤（仅显示音频类设备）" else "已切换：未分类设备也显示（明确非音频仍过滤）")
    }

    /** 信号过滤开关 */
    fun setRssiFilterEnabled(enabled: Boolean) {
        settings.rssiFilterEnabled = enabled
        _uiState.value = _uiState.value.copy(rssiFilterEnabled = enabled)
        // The threshold shown in the message is read back from settings, not from UiState.
        toast(if (enabled) "信号过滤已开启：只搜索 ${settings.rssiFilterThreshold} dBm 以上的设备" else "信号过滤已关闭：全部设备进入搜索队列")
    }

    /** 信号过滤阈值，上报给 UI 显示 */
    fun setRssiFilterThreshold(v: Int) {
        settings.rssiFilterThreshold = v
        _uiState.value = _uiState.value.copy(rssiFilterThreshold = v)
    }

    /** 测试音调位置（0..6 为内置音调，7 为自定义音乐） */
    fun setTestToneIndex(index: Int) {
        settings.testToneIndex = index
        _uiState.value = _uiState.value.copy(testToneIndex = index)
        // 若当前处于挂载待机（连接中但未开始检测）且音乐在播，则立即切换为新音调
        val standby = !_uiState.value.micRunning && (_uiState.value.currentName != "--" || _uiState.value.usbConnected || _uiState.value.wiredConnected)
        // Standby means the mic loop is off and either a device name is shown or a USB or wired
        // headset is connected. For example, micRunning false, currentName "--" and no headset
        // plugged in is not standby, so the new tone is only stored.
        if (standby && getMusicPlayer().isPlaying()) {
            getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
            toast("已切换测试音乐")
        }
    }

    fun nextTestTone() {
        // Wraps inside 0..6, so 6 becomes 0 and the custom-music index 7 becomes 1; this path
        // never picks custom music.
        val next = (settings.testToneIndex + 1) % 7
        settings.testToneIndex = next
        _uiState.value = _uiState.value.copy(testToneIndex = next)
        
        // Unlike setTestToneIndex, this restarts playback in standby even if nothing was playing,
        // and it stops the player first.
        if (!_uiState.value.micRunning && (_uiState.value.currentName != "--" || _uiState.value.usbConnected)) {
            getMusicPlayer().stop()
            getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
        }
        toast("已切换测试音乐：${toneShortName(next)}")
    }

    private fun toneShortName(i: Int) = when (i) { 0 -> "① 轻松欢快"; 1 -> "② 低频节奏"; 2 -> "③ 全频旋律"; 3 -> "④ 中频人声"; 4 -> "⑤ 声道交替"; 5 -> "⑥ 电子舞曲"; else -> "⑦ 轻快流行" }

    /**
     * Maps the stored index to a raw-resource URI; 0 and any index not listed fall through to
     * test_tone.
     */
    private fun currentTestMusicUri(): Uri? = when (settings.testToneIndex) {
        1 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone2}")
        2 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone3}")
        3 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone4}")
        4 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone5}")
        5 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone6}")
        6 -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone7}")
        // A null or blank stored string gives a null Uri, which is passed on to the player as is.
        7 -> settings.musicUri.let { if (it.isNullOrBlank()) null else Uri.parse(it) }
        else -> Uri.parse("android.resource://${app.packageName}/${R.raw.test_tone}")
    }

    // ───────── 扫描（可随时点） ─────────

    fun startScan() {
        // Bluetooth is switched on first if it is off. The scanning flag below is taken from
        // scanner.isScanning, so a start that did not take effect shows as not scanning.
        if (!controller.isBtEnabled()) controller.enableBt()
        scanner.start()
        _uiState.value = _uiState.value.copy(scanning = scanner.isScanning)
        toast("开始扫描附近耳机…")
    }

    fun stopScan() {
        scanner.stop()
        _uiState.value = _uiState.value.copy(scanning = false)
        toast("已暂停扫描")
    }

    /** 前后台切换：进后台暂停扫描/音乐/麦克风回环/RSSI 轮询/按键监听，回前台恢复（仅工作态）。 */
    fun pauseForBackground() {
        if (!engineStarted) return
        // The isInitialized checks let this run even when a component was never set up.
        if (this::scanner.isInitialized) scanner.stop()
        // The loopback stops first, because its stop callback starts the music again.
        if (this::sco.isInitialized) sco.stop()
        getMusicPlayer().stop()
        rssiJob?.cancel()
        if (this::keyObserver.isInitialized) keyObserver.unregister()
        _uiState.value = _uiState.value.copy(scanning = false)
    }

    fun resumeFromBackground() {
        if (!engineStarted) return
        // Pausing needs only engineStarted, but resuming also needs the working state, so a paused
        // idle engine stays paused.
        if (!_uiState.value.working) return
        startScan()
        // RSSI polling and automatic music resume only when the queue has a current device.
        val cur = queue.current
        if (cur != null) {
            startRssiPolling(cur)
            if (settings.autoMusic) {
                getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
            }
        }
        if (this::keyObserver.isInitialized) keyObserver.register()
    }

    fun toggleScan() = if (_uiState.value.scanning) stopScan() else startScan()

    // ───────── 队列与连接 ─────────

    /**
     * 把挂载池（已连接的）和纯待检测队列合并为队列行。
     * - 挂载池：已连接设备，显示各自 RSSI/电量
     * - 纯待检测队列：尚未连接，显示缓存或扫描到的 RSSI
     * 焦点行跟随当前观测地址 currentAddress。
     */
    fun syncQueueRows() {
        // Rows are rebuilt from scratch each time: mount-pool rows come first, then pending
        // devices that are not in the pool.
        val items = mutableListOf<QueueRow>()
        // Only mount-pool rows can be marked active, by matching this address; pending rows are
        // always inactive.
        val focusAddr = _uiState.value.currentAddress

        // 1. 挂载池（已连接）
        mountPool.all().forEach { s ->
            items += QueueRow(
                device = s.device,
                name = s.device.name ?: s.device.address,
                rssi = rssiOf(s.device.address).toIntOrNull() ?: -128,
                isIgnored = false,
                isCurrent = s.device.address == focusAddr,
                isMounted = true,
                battery = (mountPool.batteryOf(s.device.address) ?: s.battery ?: "--")
            )
        }

        // 2. 纯待检测队列（不在挂载池，尚未连接）
        queue.pendingSnapshot().forEach { d ->
            if (!mountPool.contains(d.address)) {
                // RSSI comes first from the cached sample (for example "-62" gives -62, and an
                // unparsable value gives -128), then from the scanner's discovered list, and
                // otherwise falls back to -128.
                val cachedRssi = rssiOf(d.address)
                val rssi = if (cachedRssi != "--") {
                    cachedRssi.toIntOrNull() ?: -128
                } else if (::scanner.isInitialized) {
                    scanner.discovered.firstOrNull { it.address == d.address }?.rssi ?: -128
                } else -128
                items += QueueRow(
                    device = d,
                    name = d.name ?: d.address,
                    rssi = rssi,
                    isIgnored = false,
                    isCurrent = false,
                    isMounted = false,
                    battery = mountPool.batteryOf(d.address) ?: "--"
                )
            }
        }

        // 3. 型号不匹配（ignored）：灰显，不参与连接
        synchronized(queue) { queue.ignored.toList() }.forEach { sd ->
            items += QueueRow(sd.device, sd.name, sd.rssi, isIgnored = true, isCurrent = false)
        }

        _uiState.value = _uiState.value.copy(queueDevices = items)
    }

    /**
     * Connection events are ignored while autoTestEnabled is false. In connect mode 1 the device
     * goes straight to startTestForDevice; otherwise it is mounted into the pool.
     */
    private fun onDeviceConnected(device: BluetoothDevice) {
        if (!autoTestEnabled) {
            Log.i(TAG, "已关闭工作：忽略自动连接事件 ${device.address}")
            return
        }
        if (settings.connectMode == 1) {
            // 连接即测试模式
            startTestForDevice(device)
            return
        }

        // ── 常规挂载路径（queue） ──
        // 立即读电量
        if (::batteryReader.isInitialized) batteryReader.read(device, controller.headset)
        // 挂载前确保电量已捕获
        ensureBatteryCaptured(device)

        // While a wired or USB headset is connected, the volume-sync window, the pull-back and the
        // silence protection below are all skipped.
        val cableConnected = _uiState.value.wiredConnected || _uiState.value.usbConnected

        // 无线连接时给按键监听设置 10 秒音量同步窗口；有线模式跳过
        if (::keyObserver.isInitialized && !cableConnected) {
            // Gives keyObserver a 10,000 ms volume-sync window after a wireless connection.
            audioRouter.setVolumeSyncWindow(keyObserver, 10_000L)
        }

        // 当前观测设备不是新连接设备时，把它拉回为活动设备
        val activeAddr = _uiState.value.currentAddress
        val currentMounted = mountPool.get(activeAddr)?.device
        // Pulls focus back only when a different mounted device is the one being observed.
        if (currentMounted != null && currentMounted.address != device.address && !cableConnected) {
            pullBackActive(currentMounted)
        }

        // 静音保护：仅在观测地址仍为 guardAddress 时生效
        if (!cableConnected && _uiState.value.currentAddress != "--" && _uiState.value.currentAddress != device.address) {
            // The address is captured now, and the predicate re-reads state on every check, so
            // protection stops once focus moves to another device or is cleared to "--".
            val guardAddress = _uiState.value.currentAddress
            audioRouter.runSilenceProtection(
                viewModelScope,
                if (::keyObserver.isInitialized) keyObserver else null
            ) { _uiState.value.currentAddress == guardAddress && _uiState.value.currentAddress != "--" }
        }

        // 接入挂载池
        val st = mountPool.get(device.address)
        // On reconnect the existing pool entry is updated in place; cached RSSI and battery
        // overwrite it only when they are present.
        if (st != null) {
            st.connected = true
            st.connectedAt = System.currentTimeMillis()
            // 重连时用缓存 RSSI 覆写
            rssiOf(device.address).let { if (it != "--") st.rssi = it }
            // 重连时用缓存电量覆写
            mountPool.batteryOf(device.address)?.let { st.battery = it }
            syncQueueRows()
            Log.i(TAG, "挂载设备连接: ${device.name ?: device.address}")
        } else {
            val added = mountPool.add(
                device,
                connectedAt = System.currentTimeMillis(),
                battery = mountPool.batteryOf(device.address),
                rssi = rssiOf(device.address)
            )
            // Rows are refreshed only when add reports true; otherwise the UI is left unchanged.
            if (added) {
                syncQueueRows()
                Log.i(TAG, "新设备连接，加入挂载池: ${device.name ?: device.address}")
            }
        }
    }


    /*
     * Runs one earphone test at a time. A switch request is checked against the mount pool, the
     * running test is closed out and saved, and a new test record is opened for the chosen device.
     * These methods share the current record, the observable UI state and several background jobs:
     * RSSI polling, the keyed jobs, the delayed volume check and the A2DP wait. stopCurrentTest must
     * run before startTestForDevice so the old record is saved and its jobs are cancelled before the
     * new device takes over.
     */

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

        Log.i(TAG, "切台 → ${st.device.name ?: st.device.address}")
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
                items = finished, overallPass = Verdict.overallPass(finished),
                endTime = System.currentTimeMillis()
            )
            records.add(interrupted)
            currentRecord = null
            // The count is read after the add, so the record just saved is included.
            _uiState.value = _uiState.value.copy(
                testCount = records.count(),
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
            keyLit = emptySet(),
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
            deviceName = device.name ?: device.address, address = device.address,
            model = queue.extractModel(device), startTime = System.currentTimeMillis(),
            items = mutableListOf(TestItemResult(TestItemType.CONNECTION, TestState.PASS, "已连接")),
        )
        updateCurrentRecord(TestItemType.CONNECTION, TestState.PASS, "已连接")

        _uiState.value = _uiState.value.copy(
            currentName = device.name ?: device.address,
            currentAddress = device.address,
            currentRecord = currentRecord,
            battery = mountPool.batteryOf(device.address) ?: mountPool.get(device.address)?.battery ?: "--",
            rssi = rssiOf(device.address).let { if (it == "--") mountPool.get(device.address)?.rssi ?: "--" else it },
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
                getMusicPlayer().play(currentTestMusicUri(), device)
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

    /*
     * Connects queued Bluetooth earphones one at a time, waits for them to come up, captures their
     * battery level, and settles the open test record when the device under test drops. The idle loop
     * calls connectNext when the queue has no current device. connectNext marks the next device
     * current, then connects it if bonded or starts bonding if not, and hands it to
     * pollBondAndConnect. The poll marks the device done and may advance the queue, while the bonding
     * callback connects newly bonded devices. Each background loop lives in one Job field, so starting
     * it again cancels the earlier run.
     */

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
                if (::batteryReader.isInitialized) batteryReader.read(device, controller.headset)
                Log.i(TAG, "电量补抓（第 ${it + 1} 次）: ${device.name ?: device.address}")
            }
        }
    }

    /** 设备断连回调：从挂载池移除，开启自动解除配对时清配对；若是测试区当前设备，结算当前记录并清空测试区。*/
    private fun onDeviceDisconnected(device: BluetoothDevice) {
        // Bond removal (when auto-unbond is on) and mount pool removal apply to every disconnecting
        // device, not just the one in the test area.
        if (settings.autoUnbond) controller.removeBond(device)
        mountPool.remove(device.address)
        syncQueueRows()
        Log.i(TAG, "挂载设备断开，移出挂载池并清配对: ${device.name ?: device.address}")
        if (_uiState.value.currentAddress == device.address) {
            // 测试区当前设备掉线：未测项记为跳过并结算，测试区清空
            val rec = currentRecord
            if (rec != null) {
                // For example, items RUNNING, PASS, PENDING become SKIP, PASS, SKIP with the note.
                // The overall verdict is then recomputed from this new list.
                val items = rec.items.map {
                    if (it.state == TestState.RUNNING || it.state == TestState.PENDING) it.copy(state = TestState.SKIP, detail = "断开未测")
                    else it
                }.toMutableList()
                val finalRec = rec.copy(endTime = System.currentTimeMillis(), items = items, overallPass = Verdict.overallPass(items))
                records.add(finalRec)
                currentRecord = null
                // The count is read back from the repository after the add, not incremented
                // locally.
                _uiState.value = _uiState.value.copy(testCount = records.count())
                toast("${rec.deviceName} 完成：" + (if (finalRec.overallPass) "PASS" else "FAIL"))
            }
            queue.onDeviceGone(device.address)
            getMusicPlayer().stop()
            if (sco.isRunning) sco.stop()
            rssiJob?.cancel()
            litJobs.values.forEach { it.cancel() }
            litJobs.clear()
            // The readings go back to "--" placeholders, and clearing currentName and
            // currentAddress empties the test area.
            _uiState.value = _uiState.value.copy(
                rssi = "--",
                keyLit = emptySet(),
                currentName = "--",
                currentAddress = "--"
            )
            // Only mode 1 clears the queue's current device. That lets startIdleConnect's current
            // == null check pick the next one. In other modes the current stays set, so automatic
            // connecting waits.
            if (settings.connectMode == 1) {
                queue.clearCurrent()
                Log.i(TAG, "测试设备断开，测试区清空（自动单连：准备自动连下一台）")
            } else {
                Log.i(TAG, "测试设备断开，测试区清空（等工人按键切台）")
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
                    if (_uiState.value.connectMode != 1 || _uiState.value.currentAddress == "--") advanceOrClear()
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

    /*
     * Runs the device-testing screen's background loops in viewModelScope: a connect-wait poll, a
     * bonded-device poll, a once-a-second mount tick and a gone-device check. The loops share the
     * queue, mountPool, the mounting set and handledBonded. The first three hand device callbacks to
     * the main dispatcher. The mount tick hands work to runMount on the IO dispatcher. Each start
     * method cancels its own earlier job first, so calling it again replaces that loop rather than
     * running a second copy.
     */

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
                    // checked again on every 3-second pass. One already connected needs no connect
                    // and is left to step 2, which opens its test.
                    if (queue.matchesLockFor(device) && !controller.isDeviceConnected(device)) {
                        handledBonded.add(addr)
                        onDeviceBonded(device)
                    }
                }

                // 2) 当前无设备 → 查找已连接的已配对设备
                if (_uiState.value.currentName == "--") {
                    val allBonded = try { controller.getBondedDevices() } catch (_: Exception) { emptySet() }
                    // Takes the first bonded device that has not been handled, is reported
                    // connected and has a non-blank name.
                    val connected = allBonded.firstOrNull { it.address !in handledBonded && controller.isDeviceConnected(it) && !it.name.isNullOrBlank() }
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
        // 池子已满（含挂载中的）→ 不接新设备
        if (mountPool.size() + mounting.size >= mountPool.mountMax) return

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

        viewModelScope.launch(Dispatchers.IO) {
            runMount(device)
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
                val protected = queue.current?.address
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

    /*
     * Coordinates a Bluetooth earphone test. One UI state flow is updated by RSSI polling, key-light
     * timers, play-key handling and A2DP playback events, each by copying the current value and
     * replacing it. The test flow manager is built lazily, so controller and beepPlayer must be
     * assigned before the first key press reaches it. Play-key and A2DP events then decide among
     * switching the tested device within the mount pool, pulling audio back to the current device, or
     * recording a key pass. They read lastKeyAt and lastSwitchAt as debounce windows.
     */

    /**
     * Any previous poll is cancelled first, so only one loop ever writes RSSI for the current
     * device.
     */
    private fun startRssiPolling(device: BluetoothDevice) {
        rssiJob?.cancel()
        rssiJob = viewModelScope.launch(Dispatchers.IO) {
            var fail = 0
            while (true) {
                val mounted = rssiOf(device.address)
                // A mount-pool sample wins whenever one exists. The string "--" marks that none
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
                        // 仅记录到轮次，由 rssiOf 显示
                        mountPool.recordRssi(device.address, r)
                        _uiState.value = _uiState.value.copy(rssi = rssiOf(device.address))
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


    fun onKeyPressed(keyName: String) { testFlow.onKeyPressed(keyName) }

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
            Log.i(TAG, "播放键切台（兜底）→ ${fallback.device.name ?: fallback.device.address}")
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
                Log.i(TAG, "播放键延迟确认切台 → ${confirmed.name ?: confirmed.address}")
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
                    Log.i(TAG, "系统抢音乐（${device.name ?: device.address}）→ 拉回测试设备")
                    pullBackActive(current)
                }
            }
            return
        }

        if (_uiState.value.wiredConnected || _uiState.value.usbConnected) return

        // No switch within 3 s of the previous one.
        if (System.currentTimeMillis() - lastSwitchAt < 3000) return
        Log.i(TAG, "A2DP 播放状态确认切台 → ${device.name ?: device.address}（连接${connAge/1000}s）")
        switchToMountedDevice(device, musicHandled = true)
    }


    /*
     * Drives the earphone test screen for Bluetooth, 3.5 mm wired and USB modes, keeping the shared UI
     * state, the mode registry, the key observer and the cross-process DoubleTapBridge in step. Each
     * mode setter writes the UI state first, then registers the mode, tells the bridge and
     * reconfigures the key observer, and only then starts or stops the test tone. Mic toggling is
     * routed by mode to a per-mode loopback. Every mode shares the lastMicStartAt and lastMicStopAt
     * debounce timestamps. Late-initialised members such as keyObserver and beepPlayer are checked
     * with isInitialized, so these calls skip them until they are set up.
     */

    /**
     * 在 IO 上反复把被测耳机设为 active A2DP：每轮强连一次、间隔 300ms，最多 50 轮。
     * 协程被取消或当前地址已不是被测耳机时提前结束；再次调用会先取消上一轮。
     */
    private fun pullBackActive(testingDevice: BluetoothDevice) {
        pullBackJob?.cancel()
        pullBackJob = viewModelScope.launch(Dispatchers.IO) {
            for (i in 0 until 50) {
                if (!isActive) return@launch
                // Stops as soon as the UI has moved to another address, so the loop stops forcing
                // audio back to a headset the user has switched away from.
                if (_uiState.value.currentAddress != testingDevice.address) return@launch
                controller.setActiveA2dpDevice(testingDevice)
                // With 50 rounds at 300 ms each, the loop gives up after about 15 seconds.
                delay(300)
            }
        }
    }

    /**
     * 给 UI 模拟按键用：直接把指定键名送进按键总入口 [onKeyPressed]，与真实按键走同一路径。
     */
    fun simulateKey(keyName: String) {
        onKeyPressed(keyName)
    }

    /**
     * 有线形态开关：切换测试模式登记、按键监听与 DoubleTapBridge 状态；
     * 开启时若耳机已插着就直接开测，关闭时停测。
     */
    fun setWiredMode(mode: Boolean) {
        // The early return makes a repeated call with the same value a no-op, so the test is not
        // restarted and register is not called twice.
        if (_uiState.value.wiredMode == mode) return
        _uiState.value = _uiState.value.copy(wiredMode = mode)
        // Turning wired off falls back to Bluetooth only when USB mode is not on, so an active USB
        // registration is left in place.
        if (mode) ModeRegistry.switchTo(TestMode.WIRED)
        else if (!_uiState.value.usbMode) ModeRegistry.switchTo(TestMode.BLUETOOTH)
        // 跨进程告知当前是否处于测试形态。
        DoubleTapBridge.setTestingActive(mode)
        // 按键监听仅在已初始化时调整：双击播放、按下时间去重随形态开关；开启时复位测麦状态。
        if (this::keyObserver.isInitialized) {
            keyObserver.setPlayDoubleTapEnabled(mode)
            keyObserver.setUseDownTimeDedup(mode)
            if (mode) keyObserver.setMicRunning(false)
        }
        if (mode) {
            if (this::keyObserver.isInitialized) keyObserver.register()
            // 仅在「耳机已插着」才开测。
            if (wiredMonitor.hasConnectedDevice()) {
                // wiredConnected is set before starting because toggleWiredMic refuses to run
                // without it.
                _uiState.value = _uiState.value.copy(wiredConnected = true)
                startWiredTest()
            }
        } else {
            // Stopping also tears down any mic loopback and clears micRunning in the key observer,
            // the bridge and the UI, so all three agree.
            stopWiredTest()
        }
    }

    /** 切换有线线控类型并保存，Toast 提示切换结果（0=单键线控，其余=三键线控）。 */
    fun setWiredLineType(type: Int) {
        settings.wiredLineType = type
        _uiState.value = _uiState.value.copy(wiredLineType = type)
        toast(if (type == 0) "已切换：单键线控" else "已切换：三键线控")
    }

    private fun startWiredTest() {
        // The player is stopped first, so the tone restarts with the current music URI and device
        // after the volume is set.
        getMusicPlayer().stop()
        ensureTestVolume()
        getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
    }

    private fun stopWiredTest() {
        getMusicPlayer().stop()
        wiredMicLoopback.stop()
        if (this::keyObserver.isInitialized) keyObserver.setMicRunning(false)
        DoubleTapBridge.setMicRunning(false)
        _uiState.value = _uiState.value.copy(micRunning = false)
    }

    /** 有线测麦：提示音后经 wiredMicLoopback 开/关耳机麦克风回环，关闭后恢复测试音。 */
    private fun toggleWiredMic() {
        if (!_uiState.value.wiredConnected) { toast("请先插入 3.5mm 耳机"); return }
        if (wiredMicLoopback.isRunning()) {
            // 去抖：刚开启不久的重复按键不处理。
            if (System.currentTimeMillis() - lastMicStartAt < micStartGuardMs) return
            if (this::beepPlayer.isInitialized) beepPlayer.play()
            // The stop time recorded here is what the entry guard below checks against.
            lastMicStopAt = System.currentTimeMillis()
            wiredMicLoopback.stop()
            if (this::keyObserver.isInitialized) keyObserver.setMicRunning(false)
            DoubleTapBridge.setMicRunning(false)
            _uiState.value = _uiState.value.copy(micRunning = false)
            // 测麦退出后，耳机仍插着就恢复播放测试音。
            if (_uiState.value.wiredConnected) getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
            return
        }
        // Re-entry is ignored until micStartGuardMs has passed since the last stop. lastMicStopAt
        // is shared with the Bluetooth path, so a recent stop in either mode counts.
        if (System.currentTimeMillis() - lastMicStopAt < micStartGuardMs) return
        if (this::beepPlayer.isInitialized) beepPlayer.play()
        // 进测麦前先停测试音。
        getMusicPlayer().stop()
        val inputDev = wiredMonitor.findInputDevice()
        val outputDev = wiredMonitor.findOutputDevice()
        // Both a headset microphone and an output are required. If either is missing, the tone
        // stays stopped and no mic state changes.
        if (inputDev == null || outputDev == null) { toast("未找到耳机麦克风/输出设备（需带麦耳机）"); return }
        if (wiredMicLoopback.start(inputDev, outputDev)) {
            // The start time is recorded only on success, so a failed start does not block the
            // next press.
            lastMicStartAt = System.currentTimeMillis()
            if (this::keyObserver.isInitialized) keyObserver.setMicRunning(true)
            DoubleTapBridge.setMicRunning(true)
            _uiState.value = _uiState.value.copy(micRunning = true)
            toast("测咪已开启，请说话听回音")
        } else {
            toast("测咪启动失败，请检查耳机")
        }
    }

    /**
     * 测麦开关：USB / 有线形态分别转给各自的回环；蓝牙形态经 ScoLoopback 开/关，
     * 开启时先停测试音并把通话音量拉满。
     */
    fun toggleMic() {
        if (_uiState.value.usbMode) {
            toggleUsbMic()
            return
        }
        if (_uiState.value.wiredMode) {
            toggleWiredMic()
            return
        }
        // A current name of "--" is treated as no connected headset.
        if (_uiState.value.currentName == "--") {
            toast("请先连接耳机")
            return
        }

        // 开/关两侧都先响提示音。
        if (this::beepPlayer.isInitialized) beepPlayer.play()
        if (sco.isRunning) {
            // 测麦中：退出。去抖防止刚开启就被关掉。
            if (System.currentTimeMillis() - lastMicStartAt < micStartGuardMs) return
            lastMicStopAt = System.currentTimeMillis()
            Log.i(TAG, "测麦：退出（sco.stop）")
            sco.stop()
        } else {
            // 去抖：刚停测麦不久的按键不重进。
            if (System.currentTimeMillis() - lastMicStopAt < micStopGuardMs) return
            Log.i(TAG, "测麦：进入（sco.start）")
            getMusicPlayer().stop()
            lastMicStartAt = System.currentTimeMillis()
            // 记下原通话音量后拉满，失败时忽略。
            try {
                val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The original level is kept in savedVoiceCallVolume. Passing flags 0 to
                // setStreamVolume changes the volume without showing the system volume UI.
                savedVoiceCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0)
            } catch (e: Exception) {
            }
            // 测麦目标：优先当前 active A2DP 设备，否则取挂载池中当前地址对应的设备。
            val micTarget: BluetoothDevice? = controller.activeA2dpDevice ?: mountPool.get(_uiState.value.currentAddress)?.device
            // ScoLoopback receives the controller's headset profile and a target that can be null
            // when neither the active device nor the mount pool yields one.
            sco.start(controller.headset, micTarget)
            toast("测咪已开启，请说话听回音")
        }
    }

    /**
     * USB 形态开关：切换测试模式登记、按键监听与 DoubleTapBridge 状态；
     * 开启时若 USB 音频设备已接入就直接开测，关闭时停测。
     */
    fun setUsbMode(mode: Boolean) {
        if (_uiState.value.usbMode == mode) return
        _uiState.value = _uiState.value.copy(usbMode = mode)
        // Turning USB off falls back to Bluetooth only when wired mode is not on.
        if (mode) ModeRegistry.switchTo(TestMode.USB)
        else if (!_uiState.value.wiredMode) ModeRegistry.switchTo(TestMode.BLUETOOTH)
        // 跨进程告知当前是否处于测试形态。
        DoubleTapBridge.setTestingActive(mode)
        // 按键监听仅在已初始化时调整：双击播放、按下时间去重随形态开关；开启时复位测麦状态。
        if (this::keyObserver.isInitialized) {
            keyObserver.setPlayDoubleTapEnabled(mode)
            keyObserver.setUseDownTimeDedup(mode)
            if (mode) keyObserver.setMicRunning(false)
        }
        if (mode) {
            if (this::keyObserver.isInitialized) keyObserver.register()
            // 仅在 USB 音频设备已接入时才开测。
            if (usbMonitor.hasConnectedDevice()) {
                // The device name is captured together with usbConnected, so the UI shows which
                // USB device is under test.
                _uiState.value = _uiState.value.copy(
                    usbConnected = true, usbDeviceName = usbMonitor.connectedDeviceName()
                )
                startUsbTest()
            }
        } else {
            // Stopping resets the USB loopback and the mic flags in the key observer, the bridge
            // and the UI.
            stopUsbTest()
        }
    }

    private fun startUsbTest() {
        getMusicPlayer().stop()
        ensureTestVolume()
        getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())
    }

    private fun stopUsbTest() {
        getMusicPlayer().stop()
        usbMicLoopback.stop()
        if (this::keyObserver.isInitialized) keyObserver.setMicRunning(false)
        DoubleTapBridge.setMicRunning(false)
        // usbConnected is left unchanged here; re-enabling USB mode queries usbMonitor again
        // before starting.
        _uiState.value = _uiState.value.copy(micRunning = false
        )
    }


    /*
     * Holds one MutableStateFlow of UiState snapshots that the screen observes, and every action here
     * reads the current snapshot and writes back a copy with changed fields, so toasts, mic state,
     * record progress and test count all reach the UI through _uiState. Settings and records are built
     * from the Application at construction, while controller, keyObserver, beepPlayer and usbMonitor
     * are lateinit and must be assigned before the methods that use them run. The USB mic toggle
     * switches between music playback and a microphone loopback, with a time guard against rapid
     * repeats, and the other methods open accessibility settings, export or clear records, unpair
     * devices and change the test music.
     */

    /**
     * Which way to switch is decided by usbMicLoopback.isRunning(), not by uiState.micRunning, so
     * the real loopback state wins if the two differ.
     */
    private fun toggleUsbMic() {

        val st = _uiState.value

        // With no Type-C sound card, only a toast is shown and no state changes.
        if (!st.usbConnected) {

            toast("请先插入 Type-C 耳机")

            return

        }

        val isOn = usbMicLoopback.isRunning()

        if (isOn) {

            // 开启中 → 关闭：距上次开启太近直接忽略

            if (System.currentTimeMillis() - lastMicStartAt < micStartGuardMs) return

            if (::beepPlayer.isInitialized) beepPlayer.play()

            // Each accepted stop arms the start-side guard.
            lastMicStopAt = System.currentTimeMillis()

            usbMicLoopback.stop()

            // Key observer, DoubleTapBridge and UI are all told the same state, so key handlers
            // and the screen agree.
            if (::keyObserver.isInitialized) keyObserver.setMicRunning(false)

            DoubleTapBridge.setMicRunning(false)

            _uiState.value = _uiState.value.copy(micRunning = false)

            // Reads a fresh snapshot, so music resumes only if the card is still present at this
            // point.
            if (_uiState.value.usbConnected) {

                getMusicPlayer().play(currentTestMusicUri(), currentTestingDevice())

            }

        } else {

            // 关闭中 → 开启：距上次关闭太近直接返回，防止误开

            if (System.currentTimeMillis() - lastMicStopAt < micStartGuardMs) return

            if (::beepPlayer.isInitialized) beepPlayer.play()

            // Music is stopped before the devices are looked up, and it is not restarted if they
            // are missing or the start fails.
            getMusicPlayer().stop()

            // usbMonitor has no isInitialized check here and must already be assigned.
            val input = usbMonitor.findInputDevice()

            val output = usbMonitor.findOutputDevice()

            if (input == null || output == null) { toast("未找到 USB 麦克风/输出设备"); return }

            val ok = usbMicLoopback.start(input, output)

            if (ok) {

                // Only a successful start arms the stop-side guard, so a failed start does not
                // block an immediate retry.
                lastMicStartAt = System.currentTimeMillis()

                if (::keyObserver.isInitialized) keyObserver.setMicRunning(true)

                DoubleTapBridge.setMicRunning(true)

                _uiState.value = _uiState.value.copy(micRunning = true)

                toast("测咪已开启，请说话听回音")

            } else toast("测咪启动失败，请检查耳机")

        }

    }

    /** 更新当前记录中某个测试项的状态（已有则替换，否则追加） */
    private fun updateCurrentRecord(type: TestItemType, state: TestState, detail: String) {
        val rec = currentRecord ?: return
        val list = rec.items.toMutableList()
        val idx = list.indexOfFirst { it.type == type }
        // Replacing in place keeps item order. Example: [A, B] updated with B gives [A, B'], and
        // then with C gives [A, B', C].
        if (idx >= 0) list[idx] = TestItemResult(type, state, detail)
        else list.add(TestItemResult(type, state, detail))
        // The copied record is stored first and then published, so the field and the UI hold the
        // same object.
        currentRecord = rec.copy(items = list)
        _uiState.value = _uiState.value.copy(currentRecord = currentRecord)
    }

    /**
     * Matches both the package and the fully qualified service class name, and any exception
     * counts as not enabled.
     */
    fun isA11yEnabled(): Boolean = try {
        val am = app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { it.resolveInfo.serviceInfo.packageName == app.packageName && it.resolveInfo.serviceInfo.name == "com.zentalix.eartester.accessibility.AutoPairService" }
    } catch (e: Exception) { false }

    fun openA11ySettings() {
        // 先尝试直接进 AutoPairService 详情页，失败回退无障碍设置总页
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
            // Application context rather than an Activity.
            val i = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").apply {
                putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(app.packageName, "com.zentalix.eartester.accessibility.AutoPairService"))
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            app.startActivity(i)
        } catch (e: Exception) {
            // Falls back to the general accessibility page, and if that also fails it only asks
            // the user to enable the service by hand.
            try {
                val i = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                app.startActivity(i)
            } catch (e2: Exception) { toast("无法打开无障碍设置，请到 设置→无障碍 手动开启") }
        }
    }

    /**
     * Returns the exported file or null, and the toast reports either its absolute path or that
     * there are no records.
     */
    fun exportCsv(): File? {
        val list = records.loadAll()
        val f = CsvExporter.export(app, list)
        toast(if (f != null) "已导出：${f.absolutePath}" else "暂无记录可导出")
        return f
    }

    /** 清空所有历史测试记录 */
    fun clearAllRecords() {
        records.clear()
        // Only the count is reset here, and currentRecord is left as it is.
        _uiState.value = _uiState.value.copy(testCount = 0)
        toast("已清空测试记录")
    }

    /** 解除所有设备配对 */
    fun unpairAll() {
        controller.unpairAll()
        toast("已清空所有配对记录")
    }

    fun changeMusic(uri: Uri?) {
        // A null Uri is stored as an empty string.
        settings.musicUri = uri?.toString() ?: ""
        _uiState.value = _uiState.value.copy(musicUri = settings.musicUri)
        // 选中的文件即测试音乐（索引 7），待机在播时立即切换
        if (uri != null) setTestToneIndex(7)
        toast("测试音乐已更换")
    }

    /**
     * StateFlow drops a value equal to the current one, so the same message twice in a row emits
     * once unless clearToast has reset it to "" in between.
     */
    fun toast(msg: String) {
        _uiState.value = _uiState.value.copy(toast = msg)
    }

    fun clearToast() {
        _uiState.value = _uiState.value.copy(toast = "")
    }

    /*
     * Mounts one Bluetooth device. A bonded device is connected directly, and an unbonded one starts
     * bonding. It then polls up to 24 times at 500 ms (about 12 s) until the device connects, and adds
     * it to mountPool on the main thread. On timeout or an exception, its address is removed from
     * mounting.
     */

    /** 单个设备的挂载流程：配对（若未）→ 等待连接 → 进入连接池 */
    private suspend fun runMount(device: BluetoothDevice) {
        try {
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                controller.connectHeadsetOnly(device)
            } else {
                try { device.createBond() } catch (_: Exception) {}
            }

            // 等待连接
            repeat(24) {
                delay(500)
                if (!coroutineContext.isActive) return
                if (controller.isDeviceConnected(device)) {
                    // Skips adding when the address is already pooled, which avoids duplicate entries.
                    if (!mountPool.contains(device.address)) {
                        withContext(Dispatchers.Main) {
                            val success = mountPool.add(device, System.currentTimeMillis(), null, null)
                            if (success) {
                                syncQueueRows()
                                Log.i(TAG, "挂载完成: ${device.name ?: device.address}")
                            }
                        }
                    }
                    mounting.remove(device.address)
                    return
                }
                // While still bonding, it retries automatic pairing confirmation each round.
                if (device.bondState == BluetoothDevice.BOND_BONDING) {
                    controller.autoConfirmPairing(device)
                }
            }

            mounting.remove(device.address)
        } catch (e: Exception) {
            mounting.remove(device.address)
        }
    }

    /*
     * Polls bond state every 500 ms, up to 10 times (about 5 s), and confirms pairing while bonding.
     * Once bonded, it launches a main-thread coroutine to connect and poll for connection before
     * testing, then returns. If bonding never finishes, the device moves to the queue's tail, the
     * current slot is cleared and the rows are refreshed.
     */

    /** 轮询绑定状态，绑定后连接并开始测试（pollBondAndConnect 等满仍未连上的已配对设备走这里重连） */
    private suspend fun reconnBondedDevice(device: BluetoothDevice) {
        repeat(10) {
            delay(500)
            if (!coroutineContext.isActive) return
            when (device.bondState) {
                BluetoothDevice.BOND_BONDING -> {
                    controller.autoConfirmPairing(device)
                }
                BluetoothDevice.BOND_BONDED -> {
                    // 进入连接并开始测试
                    CoroutineScope(coroutineContext).launch(Dispatchers.Main) {
                        toast("配对成功，正在连接…")
                        controller.connectHeadsetOnly(device)
                        // 轮询连接状态并在连接后启动测试
                        pollConnectAndTest(device)
                    }
                    return
                }
                else -> {
                    // continue
                }
            }
        }
        // 失败：无法配对，移出当前，换下一台（追加到尾部）
        CoroutineScope(coroutineContext).launch(Dispatchers.Main) {
            // The device is requeued rather than dropped, so it is tried again after the others.
            queue.moveToTail(device)
            queue.clearCurrent()
            syncQueueRows()
            toast("配对超时，已换下一台：${device.name ?: device.address}")
        }
    }

    /*
     * Starts testing a connected device by delegating directly to startTestForDevice.
     */

    /** pollConnectAndTest 轮询到已连上：开始测试。 */
    private fun onConnected(device: BluetoothDevice) {
        startTestForDevice(device)
    }

    /** pollConnectAndTest 5 秒内没连上：移到队尾、清当前，空闲循环会连下一台。 */
    private fun onConnectTimeout(device: BluetoothDevice) {
        queue.moveToTail(device)
        queue.clearCurrent()
        syncQueueRows()
        toast("连接超时，已换下一台：${device.name ?: device.address}")
    }

    /** startBondedPolling 找到已连接的已配对设备（测试区空）：转到测试面板开始测试。 */
    private fun onBondedFound(device: BluetoothDevice) {
        startTestForDevice(device)
    }

    /** 当前设备已连上并移出队列：还有待连设备就连下一台，否则清当前并刷新列表。 */
    private fun advanceOrClear() {
        if (queue.pendingCount > 0) connectNext() else { queue.clearCurrent(); syncQueueRows() }
    }

    /**
     * 蓝牙测麦已按下（本次测试内 lastMicStartAt 晚于 lastMicStopAt）但回环没起来（耳机通话链路
     * 尚未就绪）：被测耳机的蓝牙连接/profile 连上时再拉起一次 SCO 回环。
     */
    private fun maybeStartMicOnBtConnect(device: BluetoothDevice) {
        val st = _uiState.value
        if (st.usbMode || st.wiredMode || sco.isRunning || device.address != st.currentAddress) return
        val rec = currentRecord ?: return
        if (lastMicStartAt <= lastMicStopAt || lastMicStartAt < rec.startTime) return
        sco.start(controller.headset, device)
    }

    /** 蓝牙测麦时 SCO 通话链路收尾：关 SCO，音频模式回 NORMAL（蓝牙测麦中断开时调用）。 */
    private fun stopScoTelecomCall() {
        try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.stopBluetoothSco()
            am.isBluetoothScoOn = false
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }

    /** 结束按键监听的音量同步窗口（蓝牙测麦中断开时调用）。 */
    private fun stopBtScoVolumeSync() {
        if (::keyObserver.isInitialized) keyObserver.setVolumeSyncUntil(0L)
    }

    companion object {
        private const val TAG = "EarTesterVM"
        const val MOUNT_SCAN_INTERVAL_MS = 3000L
        const val MOUNT_TICK_INTERVAL_MS = 1000L
        /** 关机检测的轮询间隔 */
        const val GONE_CHECK_INTERVAL_MS = 2500L
    }
}
