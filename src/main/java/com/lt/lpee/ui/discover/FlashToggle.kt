/*
 * Each call inverts the shared flashEnabled state, so FlashIcon redraws.
 */
package com.lt.lpee.ui.discover

import androidx.compose.runtime.MutableState

internal class FlashToggle(
    private val flashEnabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        flashEnabled.value = !flashEnabled.value
    }
}
