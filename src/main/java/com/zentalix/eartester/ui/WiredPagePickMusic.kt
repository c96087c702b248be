/*
 * Hides the picker before delegating, so the picker is already closed when onPickMusic runs.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState

/** 测试音选择器：关闭后交给 onPickMusic 处理 */
internal class WiredPagePickMusic(
    private val onPickMusic: () -> Unit,
    private val showTonePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTonePicker.value = false
        onPickMusic()
    }
}
