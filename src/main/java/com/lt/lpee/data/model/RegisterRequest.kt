/*
 * Sign-up data: the same credentials as login plus the display nickname.
 */
package com.lt.lpee.data.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val nickname: String
)
