/*
 * Describes one chat message, with file fields for attachments and type and status stored as
 * integers.
 */
package com.lt.lpee.data.model

/**
 * type holds a MessageType value; fileSize, duration and timestamp default to zero.
 */
data class Message(
    val id: String = "",
    val conversationId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatar: String = "",
    val type: Int = MessageType.TEXT.value,
    val content: String = "",
    val fileUrl: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val duration: Int = 0,
    val timestamp: Long = 0,
    val status: Int = 0
)
