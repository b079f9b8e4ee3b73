/*
 * Wraps a status check reply; data defaults to null, so callers must null-check it.
 */
package com.lt.lpee.data.model

data class QRStatusResponse(
    val success: Boolean = false,
    val data: QRStatusData? = null,
    val message: String = ""
)
