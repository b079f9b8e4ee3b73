/*
 * Maps message kinds to integer codes and back.
 */
package com.lt.lpee.data.model

enum class MessageType(val value: Int) {
    TEXT(0),
    IMAGE(1),
    VIDEO(2),
    VOICE(3),
    SYSTEM(4);

    companion object {
        fun fromValue(value: Int): MessageType {
            // Unknown codes such as 7 fall back to TEXT instead of failing.
            return entries.find { it.value == value } ?: TEXT
        }
    }
}
