/*
 * Given a URL, sends a voice message with its duration to one fixed conversation.
 */
package com.lt.lpee.ui.chat

import com.lt.lpee.MainViewModel
import com.lt.lpee.data.model.MessageType
import java.io.File

class RecordingFileSender(
    private val viewModel: MainViewModel,
    private val conversationId: String,
    private val file: File,
    private val duration: Int
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Unlike the image and video senders, this call also passes the recording duration.
        viewModel.sendFileMessage(
            conversationId,
            url,
            file.name,
            MessageType.VOICE.value,
            duration
        )
    }
}
