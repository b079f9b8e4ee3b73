/*
 * Credentials sent to log in: user name and password.
 */
package com.lt.lpee.data.model

data class LoginRequest(
    val username: String,
    val password: String
)
