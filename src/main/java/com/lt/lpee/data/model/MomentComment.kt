package com.lt.lpee.data.model

/**
 * 朋友圈评论数据类
 */
data class MomentComment(
    val userId: String = "",
    val userName: String = "",
    val content: String = "",
    val timestamp: Long = 0L
)
