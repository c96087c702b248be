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

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.lifecycle.AndroidViewModel
import com.zentalix.eartester.EarTesterApp
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.MusicPlayer
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.core.usb.UsbAudioMonitor
import com.zentalix.eartester.core.usb.UsbMicLoopback
import com.zentalix.eartester.core.wired.WiredAudioMonitor
import com.zentalix.eartester.data.TestRecordRepository
import com.zentalix.eartester.manager.AudioRouter
import com.zentalix.eartester.manager.BluetoothTestManager
import com.zentalix.eartester.manager.MountPoolManager
import com.zentalix.eartester.manager.TestFlowManager
import com.zentalix.eartester.manager.UsbTestManager
import com.zentalix.eartester.manager.WiredTestManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TestViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * The cast requires the Application to be EarTesterApp; any other Application type throws
     * ClassCastException when the view model is constructed.
     */
    private val settings: SettingsRepository = (app as EarTesterApp).settings

    private val bluetoothManager = BluetoothTestManager()
    private val wiredManager = WiredTestManager()
    private val usbManager = UsbTestManager()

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
    private var sco: ScoLoopback? = null
    private var batteryReader: BatteryReader? = null

    private var scanner: DeviceScanner? = null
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
    private var usbMonitor: UsbAudioMonitor? = null
    private var wiredMonitor: WiredAudioMonitor? = null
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
                _uiState.value = _uiState.value.copy(wiredMusicPlaying = false)
                wiredMicLoopback.stop()
                // The key observer's micRunning flag is cleared together with uiState so that both
                // agree the mic is off.
                if (::keyObserver.isInitialized) keyObserver.micRunning = false
                _uiState.value = _uiState.value.copy(micRunning = false)
            }
            if (_uiState.value.usbMode) {
                _uiState.value = _uiState.value.copy(usbMusicPlaying = false)
                usbMicLoopback.stop()
                if (::keyObserver.isInitialized) keyObserver.micRunning = false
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
        override val currentAddress: String? get() = _uiState.value.currentAddress
        override val micRunning: Boolean get() = _uiState.value.micRunning
        override val usbMode: Boolean get() = _uiState.value.usbMode
        override val wiredMode: Boolean get() = _uiState.value.wiredMode
        override val testMode: Int get() = settings.testMode
        override fun activeA2dpDevice() = controller.getActiveA2dpDevice()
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

    private fun avgRssi(address: String): String = mountPool.avgRssi(address)

    /**
     * Reports only whether the controller has been assigned; keyObserver and beepPlayer are not
     * checked.
     */
    fun isInitialized(): Boolean = ::controller.isInitialized

    companion object {
        private const val TAG = "EarTesterVM"
    }
}
