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
package com.zentalix.eartester.ui.viewmodel

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.lifecycle.AndroidViewModel
import com.zentalix.eartester.bluetooth.BluetoothController
import com.zentalix.eartester.core.audio.BeepPlayer
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.core.audio.KeyPressObserver
import com.zentalix.eartester.core.engine.TestItemResult
import com.zentalix.eartester.core.engine.TestItemType
import com.zentalix.eartester.core.engine.TestRecord
import com.zentalix.eartester.core.engine.TestState
import com.zentalix.eartester.core.settings.SettingsRepository
import com.zentalix.eartester.core.usb.UsbAudioMonitor
import com.zentalix.eartester.core.usb.UsbMicLoopback
import com.zentalix.eartester.data.CsvExporter
import com.zentalix.eartester.data.TestRecordRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Extends AndroidViewModel so it can reach the Application context for system services, the
 * package name and startActivity without holding an Activity.
 */
class TestViewModel(app: Application) : AndroidViewModel(app) {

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

    // —— UI 状态快照 ——
    data class UiState(
        val scanning: Boolean,
        val btEnabled: Boolean,
        val lockEnabled: Boolean,
        val lockedModel: String,
        val autoUnbond: Boolean,
        val musicUri: String,
        val currentName: String,
        val currentAddress: String,
        val battery: String,
        val rssi: String,
        val micRunning: Boolean,
        val keyLit: Set<String>,
        val queueDevices: List<QueueRow>,        // 队列设备行（含忽略/当前/已挂载标签）
        val currentRecord: TestRecord?,          // 当前正在测试的设备实时项目进度
        val testCount: Int,                      // 已测试台数
        val toast: String,
        val autoConnect: Boolean,
        val rssiFilterEnabled: Boolean,
        val rssiFilterThreshold: Int,
        val testToneIndex: Int,
        val lockModelPrompt: String?,            // 锁定等待确认弹窗（null 表示关闭）
        val licenseBlocked: Boolean,             // 授权校验失败 → 全局拦截遮罩
        val licenseNotice: String,               // 授权提示文字
        val licenseDeadline: String,             // 试用期限展示
        val working: Boolean,
        val testMode: Int,                       // 测试模式
        val connectMode: Int,                    // 连接模式
        val strictFilter: Boolean,               // 严格过滤昵称
        val usbMode: Boolean,                    // USB 耳机模式是否开启
        val usbConnected: Boolean,               // 是否检测到 type-c 声卡
        val usbDeviceName: String,               // 声卡设备名称（无则空串）
        val wiredMode: Boolean,                  // 插线耳机模式是否开启
        val wiredConnected: Boolean,             // 是否检测到插线耳机
        val wiredLineType: Int                   // 线路类型
    )

    private val app = app

    private val settings = SettingsRepository(app)
    private val records = TestRecordRepository(app)
    /**
     * Accessing this before assignment throws UninitializedPropertyAccessException, and unpairAll
     * uses it with no isInitialized check.
     */
    internal lateinit var controller: BluetoothController

    /** 硬件按键监听 */
    internal lateinit var keyObserver: KeyPressObserver

    /** 提示音播放器 */
    private lateinit var beepPlayer: BeepPlayer

    /** Type-C 耳机（USB DAC）状态监听 */
    private lateinit var usbMonitor: UsbAudioMonitor

    /**
     * Kept in step with uiState.currentRecord, and updateCurrentRecord does nothing while this is
     * null.
     */
    private var currentRecord: TestRecord? = null  // 当前正在测试的设备实时项目进度
    /**
     * Initial snapshot: USB and wired modes on, RSSI threshold -80, test and connect mode 1, and
     * no record or toast.
     */
    internal val _uiState = MutableStateFlow(UiState(
        scanning = false, btEnabled = true, lockEnabled = false, lockedModel = "",
        autoUnbond = true, currentName = "--", currentAddress = "",
        musicUri = "", battery = "--", rssi = "--", micRunning = false,
        keyLit = emptySet(), queueDevices = emptyList(),
        currentRecord = null, testCount = 0, toast = "", autoConnect = false,
        rssiFilterEnabled = false, rssiFilterThreshold = -80, testToneIndex = 0,
        lockModelPrompt = null, licenseBlocked = false, licenseNotice = "", licenseDeadline = "",
        working = false, testMode = 1, connectMode = 1, strictFilter = false,
        usbMode = true, usbConnected = false, usbDeviceName = "",
        wiredMode = true, wiredConnected = false, wiredLineType = 5
    ))


    // USB 麦克风回环（测咪）

    private val usbMicLoopback = UsbMicLoopback()

    // 记录测咪开关时间，用于防抖

    private var lastMicStartAt: Long = 0
    private var lastMicStopAt: Long = 0



    /**
     * One window used in both directions. Example: a start at 10000 ms means a press at 11500
     * (1500 < 2000) is ignored, while a press at 12100 stops the mic.
     */
    private val micStartGuardMs: Long = 2000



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
        settings.setMusicUri(uri?.toString() ?: "")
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

    companion object

}
