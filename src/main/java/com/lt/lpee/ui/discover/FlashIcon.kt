/*
 * Shows a flash-on or flash-off icon with a matching content description, chosen from the shared
 * flashEnabled state. It only reads that state, and FlashToggle is what flips it.
 */
package com.lt.lpee.ui.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lt.lpee.R

internal class FlashIcon(
    private val flashEnabled: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (flashEnabled.value) Icons.Default.FlashOn else Icons.Default.FlashOff,
            contentDescription = stringResource(if (flashEnabled.value) R.string.flash_on else R.string.flash_off),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
