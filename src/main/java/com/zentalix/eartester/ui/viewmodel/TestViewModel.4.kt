/*
 * Coordinates earphone testing by driving Bluetooth scanning, a queue of devices waiting to be
 * tested, a pool of connected ("mounted") devices and test-tone playback, and mirrors every change
 * into the _uiState flow. Each setter writes to SettingsRepository first and then copies the new
 * value into UiState, so the stored value and the UI value stay in step. The lateinit components
 * must be assigned before the scan, filter and connection methods run. Connection events go
 * through onDeviceConnected into mountPool, and syncQueueRows then rebuilds the queue rows from
 * mountPool and the pending queue.
 */
package com.zentalix.eartester.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.bluetooth.BatteryReader
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.bluetooth.DeviceScanner
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.audio.ScoLoopback
import com.zentalix.eartester.core.queue.DeviceQueueManager
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.manager.AudioRouter
import com.zentalix.eartester.manager.MountPoolManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Lint's MissingPermission check is suppressed for the whole class, so the Bluetooth calls below
 * are not flagged.
 */
@SuppressLint("MissingPermission")
class TestViewModel(app: Application) : AndroidViewModel(app) {

    private val app = app
    private val settings = SettingsRepository(app)
    /** 是否处于工作(自动检测开启)状态 */
    private var autoTestEnabled = false
    /**
     * Gates pauseForBackground and resumeFromBackground; both return at once while this is false.
     */
    private var engineStarted = false
    /**
     * Used directly by startScan and onDeviceConnected, so calling them before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: BluetoothController
    private lateinit var scanner: DeviceScanner
    private val audioRouter = AudioRouter(app)
    /** 系统音量键监听 */
    private lateinit var keyObserver: KeyPressObserver
    /**
     * 挂载池：已连接设备各自独立挂载。
     */
    private val mountPool = MountPoolManager(readRssi = { it.rssi })
    /**
     * The queue gets a lambda rather than the controller itself, so the lateinit field is read
     * only when the queue calls it, not while this class is being constructed.
     */
    private val queue = DeviceQueueManager(controller = { controller }, mountPool = mountPool)
    private lateinit var batteryReader: BatteryReader
    /**
     * Holds the polling coroutine started by startRssiPolling, so pauseForBackground can cancel
     * it.
     */
    private var rssiJob: Job? = null
    private lateinit var sco: ScoLoopback

    /**
     * Every update replaces the value with a copy, so collectors see a new immutable snapshot each
     * time.
     */
    private val _uiState = MutableStateFlow(UiState())

    /** 严格过滤开关 */
    fun setStrictFilter(enabled: Boolean) {
        settings.setStrictFilter(enabled)
        // The scanner gets the new rule right away, so devices found from now on are filtered by
        // it without restarting the scan.
        scanner.setStrictFilter(enabled)
        _uiState.value = _uiState.value.copy(strictFilter = enabled)
        toast(if (enabled) "已切换：严格过滤（仅显示音频类设备）" else "已切换：未分类设备也显示（明确非音频仍过滤）")
    }

    /** 信号过滤开关 */
    fun setRssiFilterEnabled(enabled: Boolean) {
        settings.setRssiFilterEnabled(enabled)
        _uiState.value = _uiState.value.copy(rssiFilterEnabled = enabled)
        // The threshold shown in the message is read back from settings, not from UiState.
        toast(if (enabled) "信号过滤已开启：只搜索 ${settings.getRssiFilterThreshold()} dBm 以上的设备" else "信号过滤已关闭：全部设备进入搜索队列")
    }

    /** 信号过滤阈值，上报给 UI 显示 */
    fun setRssiFilterThreshold(v: Int) {
        settings.setRssiFilterThreshold(v)
        _uiState.value = _uiState.value.copy(rssiFilterThreshold = v)
    }

    /** 测试音调位置（0..6 为内置音调，7 为自定义音乐） */
    fun setTestToneIndex(index: Int) {
        settings.setTestToneIndex(index)
        _uiState.value = _uiState.value.copy(testToneIndex = index)
        // 若当前处于挂载待机（连接中但未开始检测）且音乐在播，则立即切换为新音调
        val standby = !_uiState.value.micRunning && (_uiState.value.currentName != "--" || _uiState.value.usbConnected)
        // Standby means the mic loop is off and either a device name is shown or USB is connected.
        // For example, micRunning false, currentName "--" and usbConnected false is not standby,
        // so the new tone is only stored.
        if (standby && musicPlayer.isPlaying) {
            musicPlayer.play(currentTestMusicUri(), currentTestingDevice())
            toast("已切换测试音乐")
        }
    }

    fun nextTestTone() {
        // Wraps inside 0..6, so 6 becomes 0 and the custom-music index 7 becomes 1; this path
        // never picks custom music.
        val next = (settings.getTestToneIndex() + 1) % 7
        settings.setTestToneIndex(next)
        _uiState.value = _uiState.value.copy(testToneIndex = next)
        
        // Unlike setTestToneIndex, this restarts playback in standby even if nothing was playing,
        // and it stops the player first.
        if (!_uiState.value.micRunning && (_uiState.value.currentName != "--" || _uiState.value.usbConnected)) {
            musicPlayer.stop()
            musicPlayer.play(currentTestMusicUri(), currentTestingDevice())
        }
        toast("已切换测试音乐：${toneShortName(next)}")
    }

    private fun toneShortName(i: Int) = when (i) { 0 -> "① 轻松欢快"; 1 -> "② 低频节奏"; 2 -> "③ 全频旋律"; 3 -> "④ 中频人声"; 4 -> "⑤ 声道交替"; 5 -> "⑥ 电子舞曲"; else -> "⑦ 轻快流行" }

    /**
     * Maps the stored index to a raw-resource URI; 0 and any index not listed fall through to
     * test_tone.
     */
    private fun currentTestMusicUri(): Uri? = when (settings.getTestToneIndex()) {
        1 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone2}")
        2 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone3}")
        3 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone4}")
        4 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone5}")
        5 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone6}")
        6 -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone7}")
        // A null or blank stored string gives a null Uri, which is passed on to the player as is.
        7 -> settings.getMusicUri().let { if (it.isNullOrBlank()) null else Uri.parse(it) }
        else -> Uri.parse("android.resource://${app.packageName}/${com.zentalix.eartester.R.raw.test_tone}")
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
        musicPlayer.stop()
        if (this::sco.isInitialized) sco.stop()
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
        val cur = queue.getCurrent()
        if (cur != null) {
            startRssiPolling(cur)
            if (settings.getAutoMusic()) {
                musicPlayer.play(currentTestMusicUri(), currentTestingDevice())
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
                rssi = avgRssi(s.device.address).toIntOrNull() ?: -128,
                connected = false,
                active = s.device.address == focusAddr,
                micRunning = true,
                battery = (mountPool.batteryOf(s.device.address) ?: s.battery ?: "--")
            )
        }

        // 2. 纯待检测队列（不在挂载池，尚未连接）
        queue.pendingSnapshot().forEach { d ->
            if (!mountPool.contains(d.address)) {
                // RSSI comes first from the cached average (for example "-62" gives -62, and an
                // unparsable value gives -128), then from the scanner's discovered list, and
                // otherwise falls back to -128.
                val cachedRssi = avgRssi(d.address)
                val rssi = if (cachedRssi != "--") {
                    cachedRssi.toIntOrNull() ?: -128
                } else if (::scanner.isInitialized) {
                    scanner.discovered.firstOrNull { it.address == d.address }?.rssi ?: -128
                } else -128
                items += QueueRow(
                    device = d,
                    name = d.name ?: d.address,
                    rssi = rssi,
                    connected = false,
                    active = false,
                    micRunning = false,
                    battery = mountPool.batteryOf(d.address) ?: "--"
                )
            }
        }

        _uiState.value = _uiState.value.copy(queue = items)
    }

    /**
     * Connection events are ignored while autoTestEnabled is false. In connect mode 1 the device
     * goes straight to startTestForDevice; otherwise it is mounted into the pool.
     */
    private fun onDeviceConnected(device: BluetoothDevice) {
        if (!autoTestEnabled) {
            Log.i("EarTesterVM", "已关闭工作：忽略自动连接事件 ${device.address}")
            return
        }
        if (settings.getConnectMode() == 1) {
            // 连接即测试模式
            startTestForDevice(device)
            return
        }

        // ── 常规挂载路径（queue） ──
        // 立即读电量
        if (::batteryReader.isInitialized) batteryReader.read(device, controller.headset)
        // 挂载前确保电量已捕获
        ensureBatteryCaptured(device)

        // In wired or USB mode the volume-sync window, the pull-back and the silence protection
        // below are all skipped.
        val wiredMode = _uiState.value.wiredConnected || _uiState.value.usbConnected

        // 无线连接时给按键监听设置 10 秒音量同步窗口；有线模式跳过
        if (::keyObserver.isInitialized && !wiredMode) {
            // Gives keyObserver a 10,000 ms volume-sync window after a wireless connection.
            audioRouter.setVolumeSyncWindow(keyObserver, 10_000L)
        }

        // 当前观测设备不是新连接设备时，把它拉回为活动设备
        val activeAddr = _uiState.value.currentAddress
        val currentMounted = mountPool.get(activeAddr)?.device
        // Pulls focus back only when a different mounted device is the one being observed.
        if (currentMounted != null && currentMounted.address != device.address && !wiredMode) {
            pullBackActive(currentMounted)
        }

        // 静音保护：仅在观测地址仍为 guardAddress 时生效
        if (!wiredMode && _uiState.value.currentAddress != "--" && _uiState.value.currentAddress != device.address) {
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
            avgRssi(device.address).let { if (it != "--") st.rssi = it }
            // 重连时用缓存电量覆写
            mountPool.batteryOf(device.address)?.let { st.battery = it }
            syncQueueRows()
            Log.i("EarTesterVM", "挂载设备连接: ${device.name ?: device.address}")
        } else {
            val added = mountPool.add(
                device,
                connectedAt = System.currentTimeMillis(),
                battery = mountPool.batteryOf(device.address),
                rssi = avgRssi(device.address)
            )
            // Rows are refreshed only when add reports true; otherwise the UI is left unchanged.
            if (added) {
                syncQueueRows()
                Log.i("EarTesterVM", "新设备连接，加入挂载池: ${device.name ?: device.address}")
            }
        }
    }

}
