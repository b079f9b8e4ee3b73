/*
 * Fetches the moments list by delegating to the model's apiClient.
 */
package com.lt.lpee

import com.lt.lpee.data.model.Moment

suspend fun loadMomentsList(model: MainViewModel): List<Moment> = model.apiClient.getMoments()
