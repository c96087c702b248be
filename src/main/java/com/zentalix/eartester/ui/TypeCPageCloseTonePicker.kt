/*
 * Callback that hides the tone picker by setting the shared state to false.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState

internal class TypeCPageCloseTonePicker(private val showTonePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTonePicker.value = false
    }
}
