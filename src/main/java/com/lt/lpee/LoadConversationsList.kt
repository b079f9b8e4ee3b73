/*
 * Fetches the conversation list by delegating to the model's apiClient.
 */
package com.lt.lpee

import com.lt.lpee.data.model.Conversation

suspend fun loadConversationsList(model: MainViewModel): List<Conversation> = model.apiClient.getConversations()
