/*
 * Handles a finished recording: it stores the file, clears the recording flag, and then, if there
 * is a file, uploads it as AMR audio with a sender that posts a voice message.
 */
package com.lt.lpee.ui.chat

import androidx.compose.runtime.MutableState
import com.lt.lpee.MainViewModel
import java.io.File

class RecordingCompleteHandler(
    private val recordingFile: MutableState<File?>,
    private val viewModel: MainViewModel,
    private val isRecording: MutableState<Boolean>,
    private val conversationId: String
) : (File?, Int) -> Unit {
    override fun invoke(file: File?, duration: Int) {
        recordingFile.value = file
        isRecording.value = false
        // A null file skips the upload, but both states above are still updated.
        file?.let { audioFile ->
            viewModel.uploadFile(
                audioFile,
                "audio/amr",
                RecordingFileSender(
                    viewModel,
                    conversationId,
                    audioFile,
                    duration
                )
            )
        }
    }
}
