/*
 * Toggles one contact's user id in a shared selection set on each click, keeping the same set
 * rules as the checkbox action.
 */
package com.lt.lpee.ui.contact

import androidx.compose.runtime.MutableState
import com.lt.lpee.data.model.Contact

internal class ContactClickAction(
    private val contact: Contact,
    private val selectedMemberIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned so the state change is observed.
        val ids = selectedMemberIds.value
        // If ids is {a, b} and the contact is b, the result is {a}; clicking again yields {a, b}.
        selectedMemberIds.value = if (contact.userId in ids) ids - contact.userId else ids + contact.userId
    }
}
