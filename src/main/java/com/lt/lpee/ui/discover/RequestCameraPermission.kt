/*
 * Launches the system camera-permission request through a launcher the caller registered, and the
 * granted or denied Boolean goes to that launcher's callback.
 */
package com.lt.lpee.ui.discover

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

/** Requests [Manifest.permission.CAMERA] via Activity Result API. */
internal class RequestCameraPermission(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
