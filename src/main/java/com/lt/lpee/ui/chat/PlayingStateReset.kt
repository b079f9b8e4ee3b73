/*
 * Zero-argument callback that clears a shared Compose playing flag by setting it to false.
 */
package com.lt.lpee.ui.chat

import androidx.compose.runtime.MutableState

class PlayingStateReset(
    private val isPlaying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isPlaying.value = false
    }
}
