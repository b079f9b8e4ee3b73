/*
 * Passes the username and password to the model's apiClient login and returns its AuthResponse.
 */
package com.lt.lpee

import com.lt.lpee.data.model.AuthResponse

suspend fun loginResponse(model: MainViewModel, username: String, password: String): AuthResponse = model.apiClient.login(username, password)
