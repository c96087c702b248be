/*
 * Process-wide holder of the mic-toggle listener and of the mic/testing flags that the view model
 * sets; each setter just stores its value.
 */
package com.zentalix.eartester.core.audio

/** 双击信号桥：保存麦克风开关回调与"测麦中/测试形态"两个标志。 */
object DoubleTapBridge {
    @Volatile var listener: (() -> Unit)? = null
        private set
    @Volatile var micRunning = false
        private set
    @Volatile var testingActive = false
        private set

    fun setListener(l: (() -> Unit)?) { listener = l }

    fun setMicRunning(running: Boolean) { micRunning = running }

    fun setTestingActive(active: Boolean) { testingActive = active }
}
