/*
 * Supplies the chat input bar with its tiles, icons and click handlers. Each handler is a small
 * function class that closes over MutableState holders owned by the caller. The voice handlers
 * share mediaRecorder, recordingFile, isRecording and recordHandler: VoiceMenuClick starts a
 * recording and schedules an automatic stop, and StopRecording ends it, measures its length in
 * seconds and passes the file on. The text handlers read and clear inputText, and the picker
 * handlers launch a content picker and close the more panel.
 */
package com.lt.lpee.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatTextSecondary
import java.io.File

/** Start time of the running recording. Only one recording runs at a time. */
private var recordStartTime = 0L

@Composable
internal fun MoreActionItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The whole tile, icon box and label, is the click target. The icon has no content description
    // because the label below says what it does.
    Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null)
        }
        Spacer(Modifier.height(4.dp))
        Text(label, fontSize = 12.sp, color = WeChatTextSecondary)
    }
}

/** Opens the picker for the given mime type and closes the panel. */
internal class PickerMenuClick(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val mime: String,
    private val showMoreMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        launcher.launch(mime)
        showMoreMenu.value = false
    }
}

internal fun imageMenuClick(imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>, showMoreMenu: MutableState<Boolean>): () -> Unit =
    PickerMenuClick(imagePickerLauncher, "image/*", showMoreMenu)

internal fun videoMenuClick(videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>, showMoreMenu: MutableState<Boolean>): () -> Unit =
    PickerMenuClick(videoPickerLauncher, "video/*", showMoreMenu)

/** Stops the running recording and hands the file (null when the recorder failed) to the sender. */
internal class StopRecording(
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val recordHandler: Handler,
    private val isRecording: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val conversationId: String
) : () -> Unit {
    override fun invoke() {
        // Removing pending callbacks cancels the 60 second auto-stop, so a manual stop is not
        // followed by a second one.
        recordHandler.removeCallbacksAndMessages(null)
        // A null recorder means there is nothing to stop, which makes a second call do nothing.
        val recorder = mediaRecorder.value ?: return
        // Cleared before stopping so that ChatScreen's dispose step, or a later call, finds no
        // recorder left to stop.
        mediaRecorder.value = null
        // stop() throws when no audio was captured (e.g. stopped at once)
        val ok = try { recorder.stop(); true } catch (e: RuntimeException) { false }
        recorder.release()
        // Counted in whole seconds, rounded down: a recording that ran 7,800 ms is passed on as 7.
        val duration = ((System.currentTimeMillis() - recordStartTime) / 1000).toInt()
        // When stop failed, the file argument is null. isRecording is passed on here rather than
        // cleared in this method.
        StartRecordingCallback(RecordingCompleteHandler(recordingFile, viewModel, isRecording, conversationId))(
            if (ok) recordingFile.value else null, duration
        )
    }
}

/** Asks for the microphone permission, or starts / stops a recording. */
internal class VoiceMenuClick(
    private val context: Context,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val recordingFile: MutableState<File?>,
    private val recordHandler: Handler,
    private val recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val conversationId: String,
    private val showMoreMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without the permission, the tap only starts the request. The user has to tap again after
        // granting, because the permission result only shows a message on refusal.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Built on every tap from the same state holders, so the instance posted for the auto-stop
        // acts on the recorder started by this tap.
        val stop = StopRecording(mediaRecorder, recordingFile, recordHandler, isRecording, viewModel, conversationId)
        // A tap while recording acts as stop and also closes the more panel.
        if (isRecording.value) {
            stop()
            showMoreMenu.value = false
            return
        }
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.amr")
        @Suppress("DEPRECATION")
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            // On any failure the recorder is released and nothing is stored in the shared holders.
            recorder.release()
            isRecording.value = false
            return
        }
        // State is stored only after start succeeded. recordStartTime is set here so StopRecording
        // can measure the length.
        mediaRecorder.value = recorder
        recordingFile.value = file
        recordStartTime = System.currentTimeMillis()
        isRecording.value = true
        // 最长 60 秒，自动停止
        recordHandler.postDelayed({ stop() }, 60_000L)
    }
}

internal fun voiceMenuClick(
    context: Context,
    mediaRecorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recordHandler: Handler,
    recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecording: MutableState<Boolean>,
    viewModel: MainViewModel,
    conversationId: String,
    showMoreMenu: MutableState<Boolean>
): () -> Unit = VoiceMenuClick(
    context, mediaRecorder, recordingFile, recordHandler, recordPermissionLauncher,
    isRecording, viewModel, conversationId, showMoreMenu
)

internal class MoreMenuToggle(private val showMoreMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Each tap of the more button flips the panel between open and closed.
        showMoreMenu.value = !showMoreMenu.value
    }
}

internal fun moreMenuClick(showMoreMenu: MutableState<Boolean>): () -> Unit = MoreMenuToggle(showMoreMenu)

@Composable
internal fun moreButtonIcon() {
    Icon(Icons.Default.AddCircleOutline, contentDescription = stringResource(R.string.more), tint = WeChatTextSecondary)
}

internal class InputChange(private val inputText: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        inputText.value = text
    }
}

internal fun inputChangeHandler(inputText: MutableState<String>): (String) -> Unit = InputChange(inputText)

@Composable
internal fun inputPlaceholder() {
    Text(stringResource(R.string.input_hint))
}

/** Sends the trimmed text and clears the field; blank text is not sent. */
internal class SendText(
    private val viewModel: MainViewModel,
    private val conversationId: String,
    private val inputText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The text is trimmed before the check, so "  hi " is sent as "hi". Whitespace-only input
        // is not sent and stays in the field.
        val text = inputText.value.trim()
        if (text.isEmpty()) return
        viewModel.sendTextMessage(conversationId, text)
        // The field is cleared only after the text has been handed to the view model.
        inputText.value = ""
    }
}

internal fun sendKeyboardAction(viewModel: MainViewModel, conversationId: String, inputText: MutableState<String>): KeyboardActionScope.() -> Unit {
    // One SendText serves the returned lambda, so the keyboard's send action behaves exactly like
    // the send button.
    val send = SendText(viewModel, conversationId, inputText)
    return { send() }
}

internal fun sendClick(viewModel: MainViewModel, conversationId: String, inputText: MutableState<String>): () -> Unit =
    SendText(viewModel, conversationId, inputText)

@Composable
internal fun sendButtonIcon() {
    Icon(Icons.Default.Send, contentDescription = stringResource(R.string.send), tint = WeChatGreen)
}
