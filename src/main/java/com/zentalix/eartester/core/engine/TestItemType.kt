/*
 * Enumerates the checks one earphone test run can cover, each with a fixed Chinese display label.
 */
package com.zentalix.eartester.core.engine

/** 测试项类型 */
enum class TestItemType(val displayName: String) {
    CONNECTION("蓝牙连接"),
    MUSIC("自动播放音乐"),
    MIC("测咪（对讲回音）"),
    KEY_PREV("上一曲"),
    KEY_NEXT("下一曲"),
    KEY_PLAY("播放/暂停"),
    KEY_VOL_UP("音量加"),
    KEY_VOL_DOWN("音量减"),
    BATTERY("电量上报"),
    RSSI("RSSI 信号"),
    UNBOND("解除配对"),
    DISCONNECTED("断开测试")
}
