/*
 * Immutable record of one video entry: URLs, author, title, counters, and like and follow flags
 * defaulting to false.
 */
package com.lt.lpee.ui.video

data class VideoItem(
    val id: String,
    val coverUrl: String,
    val videoUrl: String,
    val authorName: String,
    val authorAvatar: String,
    val title: String,
    val likeCount: Int,
    val commentCount: Int,
    val shareCount: Int,
    val isLiked: Boolean = false,
    val isFollowed: Boolean = false
)
