package com.zentalix.eartester.manager

/**
 * 测试模式枚举。
 */
enum class TestMode {
    /** 未选模式。*/
    IDLE,

    /** 蓝牙耳机测试。*/
    BLUETOOTH,

    /** 3.5mm 有线测试。*/
    WIRED,

    /** Type-C / USB 音频测试。*/
    USB
}
