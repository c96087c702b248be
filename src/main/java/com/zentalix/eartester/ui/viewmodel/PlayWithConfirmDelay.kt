/*
 * Waits 900 ms, then unlights the 播放/暂停 key in UI state.
 */
package com.zentalix.eartester.ui.viewmodel

import kotlinx.coroutines.delay

private suspend fun TestViewModel.playWithConfirmDelay() {
    delay(900)
    _uiState.value = _uiState.value.copy(
        keyLit = _uiState.value.keyLit - "播放/暂停"
    )
}
