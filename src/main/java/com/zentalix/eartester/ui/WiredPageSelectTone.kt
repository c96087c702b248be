/*
 * Callback capturing the view model, a fixed tone index and the picker state; every invocation
 * repeats the same two writes.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState
import com.zentalix.eartester.ui.viewmodel.TestViewModel

/** 测试音选择器：选中指定测试音并关闭 */
internal class WiredPageSelectTone(
    private val vm: TestViewModel,
    private val index: Int,
    private val showTonePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.setTestToneIndex(index)
        showTonePicker.value = false
    }
}
