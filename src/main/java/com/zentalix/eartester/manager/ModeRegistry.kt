/*
 * Holds the single current TestMode, starting at IDLE, and tells listeners about each change with
 * the old and new mode. The helper properties all derive from currentMode.
 */
package com.zentalix.eartester.manager

import android.util.Log

/**
 * 模式注册
 * 所有模式切换统一走此入口
 */
object ModeRegistry {

    @Volatile
    var currentMode: TestMode = TestMode.IDLE
        private set

    private val listeners = mutableListOf<(TestMode, TestMode) -> Unit>() // (oldMode, newMode)

    /** 各模式的管理器：切换时旧模式 onDeactivate、新模式 onActivate。 */
    private val managers = mutableMapOf<TestMode, TestModeManager>()

    fun register(manager: TestModeManager) { managers[manager.mode] = manager }

    fun switchTo(mode: TestMode) {
        // Switching to the mode already set is a no-op, and no listener is called.
        if (currentMode == mode) return
        val old = currentMode
        currentMode = mode
        managers[old]?.onDeactivate()
        managers[mode]?.onActivate()
        // Listeners run on the caller's thread before the log line, over a copy so they can remove
        // themselves.
        listeners.toList().forEach { it(old, mode) }
        Log.i("ModeRegistry", "模式切换: $old → $mode")
    }

    fun addListener(l: (TestMode, TestMode) -> Unit) {
        // A listener that is already present by equality is not added twice.
        if (l !in listeners) listeners.add(l)
    }

    fun removeListener(l: (TestMode, TestMode) -> Unit) {
        listeners.remove(l)
    }

    // ── 模式判定 — 单点真理 ──────────────────

    val isBluetooth get() = currentMode == TestMode.BLUETOOTH
    val isWired get() = currentMode == TestMode.WIRED
    val isUsb get() = currentMode == TestMode.USB
    val isWiredOrUsb get() = isWired || isUsb
    val isIdle get() = currentMode == TestMode.IDLE
}
