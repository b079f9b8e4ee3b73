/*
 * Sends the username, password and nickname to the model's apiClient register call and returns its
 * AuthResponse.
 */
package com.lt.lpee

import com.lt.lpee.data.model.AuthResponse

suspend fun registerResponse(
    model: MainViewModel,
    username: String,
    password: String,
    nickname: String
): AuthResponse = model.apiClient.register(username, password, nickname)
