package com.zentalix.eartester.manager

/**
 * 事件定义
 */
object Events {

    /** 蓝牙设备连接成功 */
    data class DeviceConnected(val address: String)

    /** 蓝牙设备断开连接 */
    data class DeviceDisconnected(val address: String)

    /** 有线耳机插入 */
    data class WiredPlugged(val name: String)

    /** USB 音频设备插入 */
    data class UsbPlugged(val name: String)

    /** 测试音乐播放状态变化 */
    data class PlayingChanged(val address: String, val playing: Boolean)

    /** 耳机按键检测 */
    data class KeyPressed(val keyName: String)
}
