/*
 * Wraps a payload of any type with a success flag and message.
 */
package com.lt.lpee.data.model

data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val message: String = ""
)
