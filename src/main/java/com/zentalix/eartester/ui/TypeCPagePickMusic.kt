/*
 * Callback that hides the tone picker first, then runs the supplied music-pick action.
 */
package com.zentalix.eartester.ui

import androidx.compose.runtime.MutableState

internal class TypeCPagePickMusic(private val onPickMusic: () -> Unit, private val showTonePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTonePicker.value = false
        onPickMusic()
    }
}
