/*
 * Draws a back-arrow button whose click runs StopPollingAndBack, which stops the view model's QR
 * polling and then calls the caller's onBack.
 */
package com.lt.lpee.ui.discover

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lt.lpee.MainViewModel
import com.lt.lpee.R

internal class BackNavigationIcon(
    private val viewModel: MainViewModel,
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A fresh StopPollingAndBack is created on each recomposition, and it stops polling before
        // onBack runs.
        IconButton(onClick = StopPollingAndBack(viewModel, onBack)) {
            Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    }
}
