/*
 * Callback holding the picker's visibility state; invoking it sets that state to false.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState

/** 测试音选择器：关闭 */
internal class WiredPageCloseTonePicker(private val showTonePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTonePicker.value = false
    }
}
