package com.lt.lpee.ui.discover

import com.lt.lpee.MainViewModel

/** Stops QR polling when leaving the login screen. */
internal class StopPollingAndBack(
    private val viewModel: MainViewModel,
    private val onBack: () -> Unit,
) : () -> Unit {
    /**
     * Stops polling first, then navigates back through the callback.
     */
    override fun invoke() {
        viewModel.stopQRPolling()
        onBack()
    }
}
