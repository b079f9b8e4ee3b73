package com.lt.lpee.data.model

/**
 * Every field has a default, so Gson and LocalStorage.getSavedUser can build it field by field.
 */
data class User(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val createdAt: Long = 0
)
