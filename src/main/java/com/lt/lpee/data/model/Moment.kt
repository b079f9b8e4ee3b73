package com.lt.lpee.data.model

/**
 * 朋友圈动态数据类
 */
data class Moment(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val userAvatar: String = "",
    val content: String = "",
    val images: List<String> = emptyList(),
    val timestamp: Long = 0L,
    val likes: List<String> = emptyList(),
    val comments: List<MomentComment> = emptyList()
)
