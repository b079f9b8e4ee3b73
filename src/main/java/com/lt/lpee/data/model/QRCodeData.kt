/*
 * Holds a generated QR code, the content to encode, and its expiry time.
 */
package com.lt.lpee.data.model

data class QRCodeData(
    val code: String = "",
    val qrContent: String = "",
    val expiresAt: Long = 0
)
