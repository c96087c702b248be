/*
 * Drives the earphone test screen for Bluetooth, 3.5 mm wired and USB modes, keeping the shared UI
 * state, the mode registry, the key observer and the cross-process DoubleTapBridge in step. Each
 * mode setter writes the UI state first, then registers the mode, tells the bridge and
 * reconfigures the key observer, and only then starts or stops the test tone. Mic toggling is
 * routed by mode to a per-mode loopback. Every mode shares the lastMicStartAt and lastMicStopAt
 * debounce timestamps. Late-initialised members such as keyObserver and beepPlayer are checked
 * with isInitialized, so these calls skip them until they are set up.
 */
package com.zentalix.eartester.ui.viewmodel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zentalix.eartester.core.audio.DoubleTapBridge
import com.zentalix.eartester.manager.ModeRegistry
import com.zentalix.eartester.manager.TestMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TestViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Holds the single running pull-back loop so that a new call can cancel it; null until the
     * first call.
     */
    private var pullBackJob: Job? = null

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
        settings.setWiredLineType(type)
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
        if (sco.isRunning()) {
            // 测麦中：退出。去抖防止刚开启就被关掉。
            if (System.currentTimeMillis() - lastMicStartAt < micStartGuardMs) return
            lastMicStopAt = System.currentTimeMillis()
            Log.i("EarTesterVM", "测麦：退出（sco.stop）")
            sco.stop()
        } else {
            // 去抖：刚停测麦不久的按键不重进。
            if (System.currentTimeMillis() - lastMicStopAt < micStopGuardMs) return
            Log.i("EarTesterVM", "测麦：进入（sco.start）")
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
                    usbConnected = true, connectedName = usbMonitor.connectedDeviceName()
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

}
