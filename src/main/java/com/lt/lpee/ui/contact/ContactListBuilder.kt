/*
 * Renders a selectable contact list inside a LazyColumn: invoke emits one row per contact with a
 * checkbox, a lettered avatar circle and the nickname. Row clicks and checkbox changes go to
 * action objects that share the selectedMemberIds state, and that set alone decides which boxes
 * are ticked.
 */
package com.lt.lpee.ui.contact

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lt.lpee.data.model.Contact

/**
 * Implements the LazyListScope function type, so an instance can be passed directly as LazyColumn
 * content.
 */
internal class ContactListBuilder(
    private val contacts: State<List<Contact>>,
    private val selectedMemberIds: MutableState<Set<String>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once per invoke so all rows come from one list; items get no key, so rows are
        // matched by position.
        val contactList = contacts.value
        // Each row's actions are remembered with the contact as key, so they are reused across
        // recompositions and rebuilt only when that contact changes.
        lazyColumn.items(
            items = contactList
        ) { contact ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(contact) { ContactClickAction(contact, selectedMemberIds) })
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Ticked exactly when the contact's userId is in the shared set; reading that
                // state here refreshes the box whenever the set is replaced.
                Checkbox(
                    checked = selectedMemberIds.value.contains(contact.userId),
                    onCheckedChange = remember(contact) { ContactCheckAction(contact, selectedMemberIds) }
                )
                Spacer(modifier = Modifier.width(8.dp))

                // Avatar: first character of the nickname in a filled circle
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    // take(1) yields at most one character, which keeps the 40dp avatar to a
                    // single letter.
                    Text(
                        text = contact.nickname.take(1),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(modifier = Modifier.width(10.dp))

                Text(text = contact.nickname, fontSize = 15.sp)
            }
        }
    }
}
