/*
 * Sends moment text and image strings through the model's apiClient and returns its Boolean
 * result.
 */
package com.lt.lpee

suspend fun createMomentSuccess(model: MainViewModel, content: String, images: List<String>): Boolean = model.apiClient.createMoment(content, images)
