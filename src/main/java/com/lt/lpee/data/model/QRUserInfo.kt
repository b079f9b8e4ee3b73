/*
 * Carries the user identity attached to a QR status; every field defaults to an empty string.
 */
package com.lt.lpee.data.model

data class QRUserInfo(
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = ""
)
