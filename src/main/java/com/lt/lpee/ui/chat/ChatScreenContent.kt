/*
 * Draws the chat input area from state owned by the caller. On top is an optional row of image,
 * video and voice actions, shown only while showMoreMenu is true. Below it is the input row: a
 * more button, a text field of up to three lines, and a send button. Every click handler comes
 * from a helper factory that is given the same MutableState objects this class reads. A write
 * through any of them therefore recomposes the parts that read that state. invoke must be called
 * from inside a composition.
 */
package com.lt.lpee.ui.chat

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import java.io.File

/**
 * Holds only references; all mutable state, launchers, the recorder holder and the handler belong
 * to the caller. The voice action gets the recorder, the recording file, the handler, the
 * permission launcher, isRecording and showMoreMenu, so its handler can work on the same recording
 * state as the rest of the screen.
 */
internal class ChatScreenContent(private val showMoreMenu: MutableState<Boolean>, private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>, private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>, private val context: Context, private val mediaRecorder: MutableState<MediaRecorder?>, private val recordingFile: MutableState<File?>, private val recordHandler: Handler, private val recordPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, private val isRecording: MutableState<Boolean>, private val viewModel: MainViewModel, private val conversationId: String, private val inputText:MutableState<String>) {
    /**
     * Being an operator lets the caller write content() inside a composable. Reading
     * showMoreMenu.value and inputText.value here subscribes this scope, so a change to either
     * recomposes it. The more-button and onValueChange lambdas are wrapped in remember with no
     * keys, so they are built once and keep the state objects captured on first composition. The
     * menu and send handlers are rebuilt on every recomposition.
     */
    @Composable
    operator fun invoke() {
        // With top-start arrangement, the action panel appears above the input row. Opening it
        // grows the column rather than overlaying the field.
        Column(verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start) {

            // 功能按钮面板
            if (showMoreMenu.value) {
                // This row is only composed while showMoreMenu.value is true. When it is false,
                // the three items and their click factories are skipped entirely. SpaceEvenly puts
                // equal gaps before, between and after the three items.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // 图片按钮
                    MoreActionItem(
                        icon = Icons.Default.Image,
                        label = stringResource(R.string.image),
                        onClick = imageMenuClick(imagePickerLauncher,showMoreMenu)
                    )

                    // 视频按钮
                    MoreActionItem(
                        icon = Icons.Default.Videocam,
                        label = stringResource(R.string.video),
                        onClick = videoMenuClick(videoPickerLauncher,showMoreMenu)
                    )

                    // 语音按钮
                    MoreActionItem(
                        icon = Icons.Default.Mic,
                        label = stringResource(R.string.voice),
                        onClick = voiceMenuClick(
                            context = context,
                            mediaRecorder = mediaRecorder,
                            recordingFile = recordingFile,
                            recordHandler = recordHandler,
                            recordPermissionLauncher = recordPermissionLauncher,
                            isRecording = isRecording,
                            viewModel = viewModel,
                            conversationId = conversationId,
                            showMoreMenu = showMoreMenu
                        )
                    )
                }
            }
            // 输入栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 更多按钮
                IconButton(onClick = remember{moreMenuClick(showMoreMenu)}) {
                    moreButtonIcon()
                }

                // 输入框
                OutlinedTextField(
                    value = inputText.value,
                    onValueChange = remember{inputChangeHandler(inputText)},
                    modifier = Modifier.weight(1f),
                    placeholder = { inputPlaceholder() },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = sendKeyboardAction(viewModel, conversationId, inputText)
                    ),
                    singleLine = false,
                    maxLines = 3,
                    minLines = 1,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
                    )
                )

                // The text field has weight 1f, so it takes all the width left after the two icon
                // buttons and this 4dp gap. It grows from one line to three, then scrolls.
                // ImeAction.Send shows a send key whose onSend handler is built from the same
                // viewModel, conversationId and inputText as the button below.
                Spacer(modifier = Modifier.width(4.dp))

                // 发送按钮
                IconButton(onClick = sendClick(viewModel, conversationId, inputText)) {
                    // The button and the keyboard Send key each get their own handler instance,
                    // built from identical arguments. Both paths therefore act on the same
                    // inputText state for the same conversation.
                    sendButtonIcon()
                }
            }
        }
    }

}
