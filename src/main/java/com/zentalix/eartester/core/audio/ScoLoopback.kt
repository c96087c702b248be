/*
 * Bluetooth mic loopback: start routes voice audio to the headset over SCO (communication mode,
 * setCommunicationDevice on Android 12+, startBluetoothSco before) and copies the headset mic to
 * its earpiece in a coroutine of the given scope; stop ends the copy and gives the route back.
 * Every change of the running state goes to onRunningChanged on the calling thread. register
 * watches the SCO link, so a link that drops during the loopback stops it.
 */
package com.zentalix.eartester.core.audio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.zentalix.eartester.core.usb.openPcm
import com.zentalix.eartester.core.usb.pumpPcm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 蓝牙测麦回环：耳机麦克风 → SCO → 耳机听筒。 */
@Suppress("DEPRECATION")
class ScoLoopback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onRunningChanged: (Boolean) -> Unit
) {
    private val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var running = false
    private var job: Job? = null
    private var registered = false

    val isRunning: Boolean get() = running

    companion object {
        private const val TAG = "EarTesterSco"
    }

    private val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
            val prev = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1)
            if (running && state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && prev == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.i(TAG, "SCO 链路断开，停止回环")
                stop()
            }
        }
    }

    fun register() {
        if (registered) return
        ContextCompat.registerReceiver(
            context, scoReceiver, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        registered = true
    }

    /**
     * 对 [device]（为空时取 [headset] 已连接的第一台）开 SCO 并开始回环；
     * 找不到 SCO 设备或录音打不开时不开始，也不回调。
     */
    fun start(headset: BluetoothHeadset?, device: BluetoothDevice?) {
        if (running) return
        val address = try {
            (device ?: headset?.connectedDevices?.firstOrNull())?.address
        } catch (_: SecurityException) { device?.address }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val sco = am.availableCommunicationDevices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && (address == null || it.address == address)
            }
            if (sco == null || !am.setCommunicationDevice(sco)) {
                Log.w(TAG, "没有可用的 SCO 设备：$address")
                releaseRoute()
                return
            }
        } else {
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
        }
        val pcm = openPcm(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            AudioAttributes.USAGE_VOICE_COMMUNICATION, null, null
        )
        if (pcm == null) {
            releaseRoute()
            return
        }
        running = true
        job = scope.launch(Dispatchers.IO) { pumpPcm(pcm.first, pcm.second) { isActive && running } }
        onRunningChanged(true)
    }

    /** 停止回环并交还音频路由（通话模式、SCO）。 */
    fun stop() = stopLoopback()

    /** 蓝牙断开时由调用方调用：同 [stop]，设备已不在时交还路由也无妨。 */
    fun stopLoopback() {
        if (!running) return
        running = false
        job?.cancel()
        job = null
        releaseRoute()
        onRunningChanged(false)
    }

    fun release() {
        stop()
        if (registered) {
            try { context.unregisterReceiver(scoReceiver) } catch (_: Exception) { }
            registered = false
        }
    }

    private fun releaseRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        else {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
        }
        am.mode = AudioManager.MODE_NORMAL
    }
}
