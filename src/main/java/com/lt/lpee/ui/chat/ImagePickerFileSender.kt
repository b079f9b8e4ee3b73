/*
 * Function object that, given a URL, sends an image message to one fixed conversation.
 */
package com.lt.lpee.ui.chat

import com.lt.lpee.MainViewModel
import com.lt.lpee.data.model.MessageType
import java.io.File

class ImagePickerFileSender(
    private val viewModel: MainViewModel,
    private val conversationId: String,
    private val file: File
) : (String) -> Unit {
    override fun invoke(url: String) {
        // Only the URL varies between calls; the file name always comes from the held file.
        viewModel.sendFileMessage(
            conversationId,
            url,
            file.name,
            MessageType.IMAGE.value
        )
    }
}
