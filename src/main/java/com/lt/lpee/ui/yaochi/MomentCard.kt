/*
 * Draws a single moment as a card that is stateless except for its comment draft. Everything shown
 * comes from the Moment value and the current user id, and every action is passed up through
 * callbacks. The like state is derived by looking the user id up in moment.likes, so the heart and
 * the count change only when the caller supplies an updated Moment. The comment box keeps its own
 * remembered text and hands trimmed, non-empty input to onAddComment.
 */
package com.lt.lpee.ui.yaochi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lt.lpee.R
import com.lt.lpee.data.model.Moment
import com.lt.lpee.ui.chat.formatTimeLabel
import com.lt.lpee.ui.theme.WeChatBlue
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

/**
 * 瑶池动态卡片：头像、昵称、正文、图片、时间、点赞、评论列表和评论输入框。
 */
@Composable
fun MomentCard(
    moment: Moment,
    onToggleLike: () -> Unit,
    onAddComment: (String) -> Unit,
    onDetailClick: (String) -> Unit,
    currentUserId: String?,
) {
    // The draft belongs to this card's composition, so it is lost whenever the card leaves
    // composition.
    var commentText by remember { mutableStateOf("") }
    // A null user id means nothing counts as liked, even when likes is non-empty.
    val liked = currentUserId != null && currentUserId in moment.likes

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // take(1) gives the first character as a letter avatar; an empty userName leaves
                // the circle blank.
                Text(
                    text = moment.userName.take(1),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(text = moment.userName, color = WeChatBlue, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }

        // Empty content skips the text block, so a moment with only images has no blank gap.
        if (moment.content.isNotEmpty()) {
            Text(text = moment.content, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
        }

        // 图片按每行三张排列
        moment.images.chunked(3).forEach { rowImages ->
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // chunked(3) yields rows of at most three. For example, seven images give rows of
                // 3, 3 and 1, and the short row stays left-aligned. Each thumbnail passes its own
                // url to onDetailClick.
                rowImages.forEach { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = stringResource(R.string.image),
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onDetailClick(url) }
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The time label takes the free width, which pushes the like button to the right edge.
            Text(
                text = formatTimeLabel(LocalContext.current, moment.timestamp),
                color = WeChatTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f)
            )
            // The button only calls onToggleLike; liked and the count are recomputed from the next
            // Moment value.
            TextButton(onClick = onToggleLike) {
                Icon(
                    imageVector = if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    tint = if (liked) WeChatRed else WeChatTextSecondary,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // The number is the size of likes, so three user ids in likes show the like text
                // followed by 3.
                Text(
                    text = "${stringResource(R.string.like)} ${moment.likes.size}",
                    color = if (liked) WeChatRed else WeChatTextSecondary,
                    fontSize = 13.sp
                )
            }
        }

        // The comment panel is drawn only when comments exist, so a moment without comments shows
        // no empty grey box.
        if (moment.comments.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(8.dp)
            ) {
                // Comments appear in list order as a blue name followed by the text.
                moment.comments.forEach { comment ->
                    Row(modifier = Modifier.padding(vertical = 2.dp)) {
                        Text(text = "${comment.userName}: ", color = WeChatBlue, fontSize = 14.sp)
                        Text(text = comment.content, fontSize = 14.sp)
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field takes the spare width so the send button stays visible at the right.
            OutlinedTextField(
                value = commentText,
                onValueChange = { commentText = it },
                placeholder = { Text(stringResource(R.string.write_comment), fontSize = 14.sp) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Input is trimmed before the check. Text made only of spaces sends nothing and stays
            // in the box; otherwise the trimmed text is sent and the box is cleared.
            TextButton(onClick = {
                val text = commentText.trim()
                if (text.isNotEmpty()) {
                    onAddComment(text)
                    commentText = ""
                }
            }) {
                Text(stringResource(R.string.comment_send))
            }
        }
        // The divider closes each card so stacked cards are visually separated.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(top = 8.dp))
    }
}
