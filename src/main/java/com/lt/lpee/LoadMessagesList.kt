/*
 * Fetches the messages for one conversation id through the model's apiClient.
 */
package com.lt.lpee

import com.lt.lpee.data.model.Message

suspend fun loadMessagesList(model: MainViewModel, conversationId: String): List<Message> = model.apiClient.getMessages(conversationId)
