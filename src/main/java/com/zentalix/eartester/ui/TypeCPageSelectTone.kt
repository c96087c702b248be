/*
 * Callback bound to one tone index: invoking it stores that index in the view model, then hides
 * the picker.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState
import com.zentalix.eartester.ui.viewmodel.TestViewModel

internal class TypeCPageSelectTone(
    private val vm: TestViewModel,
    private val index: Int,
    private val showTonePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.setTestToneIndex(index)
        showTonePicker.value = false
    }
}
