/*
 * Holds a contact's user id, nickname, avatar and status, all defaulting to empty.
 */
package com.lt.lpee.data.model

data class Contact(
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val status: String = ""
)
