/*
 * Draws one conversation: a top bar with a back button and the name, the message list from
 * MainViewModel.currentMessages, a recording indicator and the input bar from ChatScreenContent.
 * ChatScreen owns the state holders the input helpers share: the input text, the more-panel flag,
 * and the recorder, file, flag and handler of a voice recording. It cleans up the recorder when it
 * leaves composition. Picked images and videos go through PickedFileUploader, which copies them
 * into the cache before upload, and voice messages play through VoicePlayClick with one player per
 * message row.
 */
package com.lt.lpee.ui.chat

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.data.model.Message
import com.lt.lpee.data.model.MessageType
import com.lt.lpee.ui.theme.WeChatTextSecondary
import java.io.File

@Composable
fun ChatScreen(viewModel: MainViewModel, conversationId: String, convName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val messages by viewModel.currentMessages.collectAsState()
    val currentUser by viewModel.currentUser.collectAsState()
    val listState = rememberLazyListState()
    // These holders are remembered for the life of the screen and passed by reference, so changes
    // the helpers make to them recompose this screen.
    val showMoreMenu = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val isRecording = remember { mutableStateOf(false) }
    val mediaRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    // This handler runs on the main looper and times the 60 second auto-stop of a recording; the
    // dispose step clears it.
    val recordHandler = remember { Handler(Looper.getMainLooper()) }
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(), PickedFileUploader(context, viewModel, conversationId, false)
    )
    val videoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(), PickedFileUploader(context, viewModel, conversationId, true)
    )
    // Only a refusal gets a response, a short message. After a grant, the user taps the voice
    // action again to record.
    val recordPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, context.getString(R.string.need_record_permission), Toast.LENGTH_SHORT).show()
    }

    // The system back gesture leaves the chat the same way as the arrow in the top bar.
    BackHandler(onBack = onBack)

    // Keyed on the count, so the list scrolls to the newest message when one is added or removed,
    // but not when an existing message changes.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    // 离开页面时停止录音
    DisposableEffect(Unit) {
        onDispose {
            // Clears the pending auto-stop so it cannot run after the screen is gone. stop throws
            // when nothing was captured; that exception is ignored, and the recorder is released
            // either way. The recording is dropped here, not sent.
            recordHandler.removeCallbacksAndMessages(null)
            mediaRecorder.value?.let { recorder ->
                try { recorder.stop() } catch (e: RuntimeException) { }
                recorder.release()
            }
            mediaRecorder.value = null
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
            }
            Text(convName, fontSize = 18.sp)
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (messages.isEmpty()) {
                Text(stringResource(R.string.no_messages), Modifier.align(Alignment.Center), color = WeChatTextSecondary)
            } else {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    // A message counts as one's own when its sender is the current user; while no
                    // user is loaded, no message counts as one's own.
                    items(messages) { msg -> MessageItem(msg, msg.senderId == currentUser?.id) }
                }
            }
        }

        if (isRecording.value) {
            Text(
                stringResource(R.string.voice) + "…",
                Modifier.fillMaxWidth().padding(4.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        // ChatScreenContent is given every shared holder, and what it returns is invoked at once
        // here.
        ChatScreenContent(
            showMoreMenu, imagePickerLauncher, videoPickerLauncher, context, mediaRecorder, recordingFile,
            recordHandler, recordPermissionLauncher, isRecording, viewModel, conversationId, inputText
        )()
    }
}

/**
 * Copies picked content into a new file in the cache dir, named with its type's extension; returns
 * the file and its mime type, or null when the content can't be read.
 */
internal fun copyPickedToCache(context: Context, uri: Uri, prefix: String, fallbackMime: String, fallbackExt: String): Pair<File, String>? {
    val mime = context.contentResolver.getType(uri) ?: fallbackMime
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: fallbackExt
    val file = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}.$ext")
    // use closes both streams. The elvis return runs only when openInputStream gives null, since
    // the copy itself yields a byte count.
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return null
    return file to mime
}

/** Copies the picked content into the cache dir, uploads it and sends it as an image or video message. */
private class PickedFileUploader(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val conversationId: String,
    private val isVideo: Boolean
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null uri means the picker was closed without a choice.
        if (uri == null) return
        // The prefix and fallbacks depend on the kind: videos default to mp4, images to jpg. An
        // unreadable uri ends here with no upload.
        val (file, mime) = if (isVideo) copyPickedToCache(context, uri, "video", "video/*", "mp4") ?: return
        else copyPickedToCache(context, uri, "image", "image/*", "jpg") ?: return
        // The sender passed to uploadFile is chosen by kind and is also given the cached file.
        viewModel.uploadFile(
            file, mime,
            if (isVideo) VideoPickerFileSender(viewModel, conversationId, file) else ImagePickerFileSender(viewModel, conversationId, file)
        )
    }
}

@Composable
private fun MessageItem(msg: Message, isMine: Boolean) {
    val type = MessageType.fromValue(msg.type)
    // System messages are drawn as small centered text with no bubble, sender or status, and the
    // function returns early.
    if (type == MessageType.SYSTEM) {
        Text(
            msg.content,
            Modifier.fillMaxWidth().padding(8.dp),
            color = WeChatTextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        return
    }
    val context = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        if (!isMine) Text(msg.senderName, fontSize = 12.sp, color = WeChatTextSecondary)
        Box(
            Modifier.clip(RoundedCornerShape(8.dp))
                .background(if (isMine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                .padding(10.dp)
        ) {
            when (type) {
                MessageType.IMAGE -> AsyncImage(
                    model = msg.fileUrl,
                    contentDescription = stringResource(R.string.image),
                    modifier = Modifier.size(160.dp)
                )
                MessageType.VIDEO -> Row(
                    Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(msg.fileUrl), "video/*")) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.PlayCircle, contentDescription = null, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.play))
                }
                MessageType.VOICE -> VoiceContent(msg)
                else -> Text(msg.content)
            }
        }
        if (isMine) {
            // Status appears only under one's own messages: 0 shows an ellipsis, 1 and 2 show
            // their labels, and any other value shows nothing.
            val status = when (msg.status) {
                0 -> "…"
                1 -> stringResource(R.string.sent)
                2 -> stringResource(R.string.read)
                else -> ""
            }
            if (status.isNotEmpty()) Text(status, fontSize = 11.sp, color = WeChatTextSecondary)
        }
    }
}

/** Plays or stops a voice message; a tap while playing stops it. */
private class VoicePlayClick(
    private val player: MutableState<MediaPlayer?>,
    private val isPlaying: MutableState<Boolean>,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        // Any earlier player of this row is released first, both when stopping and before starting
        // again.
        player.value?.release()
        player.value = null
        // A tap while playing only stops playback, so taps alternate between play and stop.
        if (isPlaying.value) {
            isPlaying.value = false
            return
        }
        val mp = MediaPlayer()
        try {
            mp.setDataSource(url)
            // prepareAsync returns at once, so playback starts in the prepared callback. On
            // completion, the flag is handed to PlayingStateReset.
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { PlayingStateReset(isPlaying)() }
            mp.prepareAsync()
        } catch (e: Exception) {
            // A data source that cannot be set releases the player and leaves the row in its
            // stopped state.
            mp.release()
            return
        }
        // The player is stored only when setup succeeded. isPlaying is set before audio actually
        // begins, while preparation is still running.
        player.value = mp
        isPlaying.value = true
    }
}

@Composable
private fun VoiceContent(msg: Message) {
    val isPlaying = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // 离开页面时释放播放器
    DisposableEffect(Unit) {
        // A lazy row is also disposed when it scrolls out of view, so that too releases its
        // player.
        onDispose {
            player.value?.release()
            player.value = null
        }
    }
    Row(
        Modifier.clickable(onClick = VoicePlayClick(player, isPlaying, msg.fileUrl)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (isPlaying.value) Icons.Default.Stop else Icons.Default.PlayArrow,
            contentDescription = stringResource(R.string.play)
        )
        Spacer(Modifier.width(4.dp))
        // Shows the duration in seconds followed by a double quote, so 7 shows as 7".
        Text("${msg.duration}\"")
    }
}
