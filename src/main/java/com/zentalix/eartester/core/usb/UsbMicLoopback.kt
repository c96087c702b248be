/*
 * Mic loopback between two given audio devices: start opens an AudioRecord on the input device
 * and an AudioTrack on the output device and copies the recorded PCM to the output on its own
 * thread until stop. Used for the Type-C and the 3.5mm mic tests; openPcm/pumpPcm are shared with
 * the Bluetooth ScoLoopback.
 */
package com.zentalix.eartester.core.usb

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log

/**
 * 有线/Type-C 麦克风回环：耳机麦克风 → 耳机听筒，录音源用 MIC（不做回声消除，回音才听得见）。
 */
class UsbMicLoopback {
    @Volatile private var running = false
    private var thread: Thread? = null

    fun isRunning(): Boolean = running

    /** 开始回环；录音端或放音端打不开（如无录音权限）时返回 false。 */
    fun start(input: AudioDeviceInfo, output: AudioDeviceInfo): Boolean {
        if (running) return true
        val (rec, track) = openPcm(MediaRecorder.AudioSource.MIC, AudioAttributes.USAGE_MEDIA, input, output)
            ?: return false
        running = true
        thread = Thread({
            pumpPcm(rec, track) { running }
            running = false
        }, "UsbMicLoopback").apply { start() }
        return true
    }

    /** 停止回环并等回环线程释放录音/放音端。 */
    fun stop() {
        running = false
        thread?.join(1000)
        thread = null
    }
}

private const val TAG = "EarTesterLoop"
private const val RATE = 16000

/**
 * 打开单声道 16 bit 的录音端与放音端并开始录/放，各自优先走给定设备；
 * 任一端失败时释放两端并返回 null。
 */
internal fun openPcm(
    source: Int, usage: Int, input: AudioDeviceInfo?, output: AudioDeviceInfo?
): Pair<AudioRecord, AudioTrack>? {
    val enc = AudioFormat.ENCODING_PCM_16BIT
    var rec: AudioRecord? = null
    var track: AudioTrack? = null
    try {
        rec = AudioRecord(source, RATE, AudioFormat.CHANNEL_IN_MONO, enc,
            AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, enc) * 2)
        track = AudioTrack(
            AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            AudioFormat.Builder().setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(enc).build(),
            AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, enc) * 2,
            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        if (input != null) rec.setPreferredDevice(input)
        if (output != null) track.setPreferredDevice(output)
        rec.startRecording()
        track.play()
        if (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) return rec to track
        Log.w(TAG, "录音未开始")
    } catch (e: Exception) {
        // 无 RECORD_AUDIO 权限时是 SecurityException，参数/状态不对时是 IllegalArgument/State。
        Log.w(TAG, "回环打开失败", e)
    }
    rec?.release()
    track?.release()
    return null
}

/** 录到的 PCM 原样写进放音端，直到 [keepGoing] 为假或读出错；结束时释放两端。 */
internal fun pumpPcm(rec: AudioRecord, track: AudioTrack, keepGoing: () -> Boolean) {
    val buf = ByteArray(1024)
    try {
        while (keepGoing()) {
            val n = rec.read(buf, 0, buf.size)
            if (n < 0) break
            if (n > 0) track.write(buf, 0, n)
        }
    } catch (e: IllegalStateException) {
        Log.w(TAG, "回环中断", e)
    } finally {
        rec.release()
        track.release()
    }
}
