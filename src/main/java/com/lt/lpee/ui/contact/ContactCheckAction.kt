/*
 * Adds a contact's user id to a shared selection set when the checkbox value is true and removes
 * it when false, assigning a new set each time.
 */
package com.lt.lpee.ui.contact

import androidx.compose.runtime.MutableState
import com.lt.lpee.data.model.Contact

internal class ContactCheckAction(
    private val contact: Contact,
    private val selectedMemberIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding an id that is already present, or removing one that is absent, leaves the set
        // equal.
        selectedMemberIds.value =
            if (checked) selectedMemberIds.value + contact.userId else selectedMemberIds.value - contact.userId
    }
}
