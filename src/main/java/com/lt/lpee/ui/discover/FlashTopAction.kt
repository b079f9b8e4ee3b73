/*
 * Places a flash IconButton in a RowScope, with FlashToggle as its click handler and FlashIcon as
 * its content, both over one state.
 */
package com.lt.lpee.ui.discover

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FlashTopAction(
    private val flashEnabled: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Without keys, remember keeps the first toggle, bound to the first state passed.
        IconButton(
            onClick = remember { FlashToggle(flashEnabled) },
            content = { FlashIcon(flashEnabled)() },
        )
    }
}
