/*
 * Summarizes one conversation for listing, with a preview of its latest message, an unread count
 * and member ids.
 */
package com.lt.lpee.data.model

/**
 * type and lastMessageType hold the enums' integer values rather than the enums themselves.
 */
data class Conversation(
    val id: String = "",
    val type: Int = ConversationType.SINGLE.value,
    val name: String = "",
    val avatar: String = "",
    val lastMessage: String = "",
    val lastMessageTime: Long = 0,
    val lastMessageType: Int = MessageType.TEXT.value,
    val unreadCount: Int = 0,
    val members: List<String> = emptyList()
)
