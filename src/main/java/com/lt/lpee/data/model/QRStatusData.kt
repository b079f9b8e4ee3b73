/*
 * Pairs a QR code's status string with user info, which stays null unless supplied.
 */
package com.lt.lpee.data.model

data class QRStatusData(
    val status: String = "",
    val userInfo: QRUserInfo? = null
)
