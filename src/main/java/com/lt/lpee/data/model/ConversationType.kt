/*
 * Maps the two conversation kinds to the integers stored in models.
 */
package com.lt.lpee.data.model

enum class ConversationType(val value: Int) {
    SINGLE(0),
    GROUP(1);

    companion object {
        /**
         * An integer that matches no entry falls back to SINGLE instead of failing.
         */
        fun fromValue(value: Int) = entries.find { it.value == value } ?: SINGLE
    }
}
