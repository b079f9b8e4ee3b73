/*
 * Shows the conversations from MainViewModel.conversations, asks the view model to load them when
 * the screen appears, and opens one through selectConversation on tap. Each row shows a letter
 * avatar, the name, a one-line preview of the last message, its time and an unread badge. The list
 * recomposes whenever the conversations flow emits.
 */
package com.lt.lpee.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.MessageType
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

@Composable
fun ChatListScreen(viewModel: MainViewModel) {
    val conversations by viewModel.conversations.collectAsState()

    // Keyed on Unit, so loading runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadConversations() }

    if (conversations.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_chat_records), color = WeChatTextSecondary)
        }
    } else {
        LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
            // Rows are keyed by conversation id, so they keep their identity when the order
            // changes. Ids must be unique, since LazyColumn rejects duplicate keys.
            items(conversations, key = { it.id }) { conv ->
                ConversationItem(conv) { viewModel.selectConversation(conv.id) }
            }
        }
    }
}

@Composable
private fun ConversationItem(conv: Conversation, onClick: () -> Unit) {
    // Image, video and voice messages are shown as their localized type label in brackets. Text
    // and any other type show lastMessage as it is.
    val preview = when (MessageType.fromValue(conv.lastMessageType)) {
        MessageType.IMAGE -> "[" + stringResource(R.string.image) + "]"
        MessageType.VIDEO -> "[" + stringResource(R.string.video) + "]"
        MessageType.VOICE -> "[" + stringResource(R.string.voice) + "]"
        else -> conv.lastMessage
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(WeChatGreen), contentAlignment = Alignment.Center) {
            // The avatar is the first character of the name, so an empty name leaves the circle
            // blank.
            Text(conv.name.take(1), color = Color.White, fontSize = 18.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(conv.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(preview, fontSize = 13.sp, color = WeChatTextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // A time of zero is treated as no time, so the label is left out rather than
            // formatting the start of the epoch.
            if (conv.lastMessageTime != 0L) {
                Text(formatTimeLabel(LocalContext.current, conv.lastMessageTime), fontSize = 12.sp, color = WeChatTextSecondary)
            }
            // The badge shows only for a positive count. Its minimum size makes a single digit a
            // circle, and more digits widen it into a pill, since CircleShape fully rounds the
            // short side.
            if (conv.unreadCount > 0) {
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier.sizeIn(minWidth = 18.dp, minHeight = 18.dp).clip(CircleShape).background(WeChatRed),
                    contentAlignment = Alignment.Center
                ) {
                    Text(conv.unreadCount.toString(), color = Color.White, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp))
                }
            }
        }
    }
}
