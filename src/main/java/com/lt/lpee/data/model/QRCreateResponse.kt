/*
 * Wraps a QR creation reply; by default success is false and data is null.
 */
package com.lt.lpee.data.model

data class QRCreateResponse(
    val success: Boolean = false,
    val data: QRCodeData? = null,
    val message: String = ""
)
