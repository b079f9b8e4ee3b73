/*
 * Carries a login or sign-up outcome: success flag, token, optional user and message.
 */
package com.lt.lpee.data.model

data class AuthResponse(
    val success: Boolean,
    val token: String = "",
    val user: User? = null,
    val message: String = ""
)
