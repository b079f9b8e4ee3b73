/*
 * Fetches the contact list by delegating to the model's apiClient.
 */
package com.lt.lpee

import com.lt.lpee.data.model.Contact

suspend fun loadContactsList(model: MainViewModel): List<Contact> = model.apiClient.getContacts()
