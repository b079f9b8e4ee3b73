/*
 * Searches users by keyword through the model's apiClient and returns the matching User list.
 */
package com.lt.lpee

import com.lt.lpee.data.model.User

suspend fun searchUsersResult(model: MainViewModel, keyword: String): List<User> = model.apiClient.searchUsers(keyword)
