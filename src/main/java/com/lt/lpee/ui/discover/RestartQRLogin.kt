/*
 * Calls hideQRLogin before showQRLogin, so the QR login is dismissed before it is shown again.
 */
package com.lt.lpee.ui.discover

import com.lt.lpee.MainViewModel

/** Restarts the QR login flow. */
internal class RestartQRLogin(
    private val viewModel: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.hideQRLogin()
        viewModel.showQRLogin()
    }
}
