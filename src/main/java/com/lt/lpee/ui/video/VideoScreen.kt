/*
 * Shows a feed of videos read from a bundled JSON asset into remembered state, each drawn as a
 * card with a cover, author, follow button and counters. Likes and follows live only in that local
 * state. The toggle classes replace the whole list with a copy in which just the matching item
 * changes, and that replacement recomposes the feed. Playing hands the video URL to another app
 * through an ACTION_VIEW intent. Because the list is held in remember, leaving the screen discards
 * those edits, and the next visit parses the asset again.
 */
package com.lt.lpee.ui.video

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.Gson
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

/**
 * Flips isLiked of the video with this id and moves likeCount by one in the same direction.
 */
internal class VideoLikeToggle(
    private val videos: MutableState<List<VideoItem>>,
    private val id: String,
) : () -> Unit {
    /**
     * The old isLiked drives both the flip and the count step. For example, liked false with
     * likeCount 10 becomes liked true with 11, and pressing again gives false with 10.
     */
    override fun invoke() {
        // Assigning a new list, rather than mutating items, is what notifies Compose; items whose
        // id differs are kept as the same objects.
        videos.value = videos.value.map {
            if (it.id == id) it.copy(isLiked = !it.isLiked, likeCount = it.likeCount + if (it.isLiked) -1 else 1) else it
        }
    }
}

/**
 * Flips isFollowed of the video with this id by replacing the list, as VideoLikeToggle does; the
 * counts are left untouched.
 */
internal class VideoFollowToggle(
    private val videos: MutableState<List<VideoItem>>,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        videos.value = videos.value.map { if (it.id == id) it.copy(isFollowed = !it.isFollowed) else it }
    }
}

/**
 * Hands the video to the platform's player; without one a toast is shown.
 */
internal class PlayVideo(
    private val context: Context,
    private val videoUrl: String,
) : () -> Unit {
    override fun invoke() {
        // startActivity throws ActivityNotFoundException when no installed app handles a video
        // MIME type for this URI; only that exception is caught.
        try {
            // setData alone would clear the type and setType alone would clear the data, so
            // setDataAndType is used to keep both when resolving a player.
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(videoUrl), "video/*"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
        }
    }
}

// 视频列表来自随应用打包的 assets/videos.json
private fun loadVideos(context: Context): List<VideoItem> =
    context.assets.open("videos.json").bufferedReader().use { reader ->
        Gson().fromJson(reader, Array<VideoItem>::class.java).toList()
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // loadVideos runs only in remember's initializer, so the asset is parsed once each time the
    // screen enters composition. From then on the state holds every like and follow edit.
    val videos = remember { mutableStateOf(loadVideos(context)) }

    // Intercepts system back while this screen is composed and calls onBack, the same action as
    // the arrow.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The caller already pads for the system bars, so the top bar adds no insets of its own.
        TopAppBar(
            title = { Text(stringResource(R.string.video_channel)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0)
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keying by id lets each card keep its identity when a toggle replaces the list.
            // LazyColumn requires unique keys, so the ids in videos.json must be distinct.
            items(videos.value, key = { it.id }) { video ->
                VideoCard(
                    video = video,
                    onPlay = PlayVideo(context, video.videoUrl),
                    onLike = VideoLikeToggle(videos, video.id),
                    onFollow = VideoFollowToggle(videos, video.id)
                )
            }
        }
    }
}

/**
 * Draws one video as a stateless card. Every change goes through the three callbacks, and what is
 * shown follows the video value passed in.
 */
@Composable
private fun VideoCard(video: VideoItem, onPlay: () -> Unit, onLike: () -> Unit, onFollow: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(MaterialTheme.colorScheme.surface)
    ) {
        // The 16:9 black box reserves the cover's space, and it stays black while the cover loads
        // or if no image arrives.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Crop fills the box without bars and cuts off whatever part of the cover falls
            // outside 16:9.
            AsyncImage(
                model = video.coverUrl,
                contentDescription = video.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            // The button is drawn after the image, so it sits on top and is centered by the box.
            // Only this button starts playback; the rest of the cover does not respond to taps.
            IconButton(onClick = onPlay, modifier = Modifier.size(64.dp)) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = stringResource(R.string.play),
                    tint = Color.White,
                    modifier = Modifier.size(56.dp)
                )
            }
        }
        Text(
            text = video.title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping comes before the background, so the primary color shows as a circle behind
            // the avatar until it loads.
            AsyncImage(
                model = video.authorAvatar,
                contentDescription = video.authorName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The name takes the spare width, which pushes the follow button to the right.
            Text(text = video.authorName, color = WeChatTextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // 没有“关注”字符串，借用加好友的文案
            OutlinedButton(
                onClick = onFollow,
                modifier = Modifier.height(32.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
            ) {
                // Label and color both follow isFollowed. Tapping a followed button unfollows
                // through the same toggle.
                Text(
                    text = stringResource(if (video.isFollowed) R.string.friend_added else R.string.add_friend),
                    color = if (video.isFollowed) WeChatTextSecondary else WeChatGreen,
                    fontSize = 12.sp
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // Only the like counter is clickable; the comment and share counters just display
            // numbers from the item.
            CountItem(
                icon = if (video.isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                tint = if (video.isLiked) WeChatRed else WeChatTextSecondary,
                count = video.likeCount,
                contentDescription = stringResource(R.string.like),
                modifier = Modifier.clickable(onClick = onLike)
            )
            CountItem(Icons.Default.ChatBubbleOutline, WeChatTextSecondary, video.commentCount, stringResource(R.string.comment))
            // A null description leaves the share icon unannounced by screen readers.
            CountItem(Icons.Default.Share, WeChatTextSecondary, video.shareCount, null)
        }
    }
}

@Composable
private fun CountItem(icon: ImageVector, tint: Color, count: Int, contentDescription: String?, modifier: Modifier = Modifier) {
    // The caller's modifier comes before padding, so the like counter's clickable area includes
    // the 4dp padding.
    Row(modifier = modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(4.dp))
        // The count takes the icon's tint, so a liked count turns red along with the heart.
        Text(text = count.toString(), color = tint, fontSize = 13.sp)
    }
}
