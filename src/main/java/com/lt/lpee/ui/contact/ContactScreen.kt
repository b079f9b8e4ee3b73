/*
 * Renders the contacts tab: a search field on top, and below it either user search results or the
 * contact list with a create-group entry. Contacts load once through the view model when the
 * screen first composes, and both lists come from view model flows collected as state. Each search
 * row runs its own friendship check and offers chat or add-friend to match. A dialog keeps a set
 * of selected contact ids in state and hands it, with a name built from their nicknames, to
 * createGroupConversation.
 */
package com.lt.lpee.ui.contact

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.User
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatTextSecondary

@Composable
fun ContactScreen(viewModel: MainViewModel) {
    // The State holder is kept, not just its value, so it can be passed to ContactListBuilder for
    // the dialog's list.
    val contactsState = viewModel.contacts.collectAsState()
    val contacts by contactsState
    val searchResults by viewModel.searchResults.collectAsState()
    var searchQuery by remember { mutableStateOf("") }
    var showSearch by remember { mutableStateOf(false) }
    var showGroupDialog by remember { mutableStateOf(false) }
    // Also held as a State holder so it can be passed along; selectedMemberIds reads and writes
    // through it, so both share one value.
    val selectedState = remember { mutableStateOf(setOf<String>()) }
    var selectedMemberIds by selectedState
    val context = LocalContext.current

    // Keyed on Unit, so contacts load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadContacts() }

    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // 搜索框
        item {
            // Any non-empty text turns on search mode, but a search only starts from two
            // characters on. For example, typing "a" sets showSearch and sends nothing, while "ab"
            // calls searchUsers("ab").
            OutlinedTextField(
                value = searchQuery,
                onValueChange = {
                    searchQuery = it
                    showSearch = it.isNotEmpty()
                    if (it.length >= 2) viewModel.searchUsers(it)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true
            )
        }
        // 搜索结果
        if (showSearch && searchQuery.length >= 2) {
            // This branch needs at least two characters, so a one-character query still shows the
            // normal contact list.
            item {
                Text(
                    text = stringResource(R.string.search_results),
                    color = WeChatTextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // Each result renders as SearchUserItem, which checks friendship for that user by
            // itself.
            items(searchResults) { user ->
                SearchUserItem(user, viewModel, context)
            }
            // When the latest results are empty, a not-found line appears under the header.
            if (searchResults.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.user_not_found),
                        color = WeChatTextSecondary,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        } else {
            // 群聊入口
            item {
                // Tapping opens the group dialog. Every way out of the dialog empties
                // selectedMemberIds, so it opens with nothing selected.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showGroupDialog = true }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = stringResource(R.string.create_group), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
            }
            item {
                // The count is the full contact list size, so three contacts give the label
                // followed by (3).
                Text(
                    text = "${stringResource(R.string.contacts)} (${contacts.size})",
                    color = WeChatTextSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            // Tapping a contact asks the view model to open a conversation with its userId.
            items(contacts) { contact ->
                ContactItem(contact) { viewModel.createConversation(contact.userId) }
            }
            if (contacts.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.no_contacts),
                        color = WeChatTextSecondary,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }

    // 创建群聊对话框
    if (showGroupDialog) {
        // Dismiss, cancel and confirm all close the dialog and clear the selection. Confirm stays
        // disabled below two selected ids. The group name joins the selected contacts' nicknames
        // with "、" in contact-list order. For example, picking Bob then Ann from a list ordered
        // Ann, Bob gives "Ann、Bob". Ids not found among the contacts add no name but are still
        // passed as members.
        AlertDialog(
            onDismissRequest = { showGroupDialog = false; selectedMemberIds = emptySet() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createGroupConversation(
                            contacts.filter { it.userId in selectedMemberIds }.joinToString("、") { it.nickname },
                            selectedMemberIds.toList()
                        )
                        showGroupDialog = false
                        selectedMemberIds = emptySet()
                    },
                    enabled = selectedMemberIds.size >= 2
                ) { Text("${stringResource(R.string.create)} (${selectedMemberIds.size})") }
            },
            dismissButton = { TextButton(onClick = { showGroupDialog = false; selectedMemberIds = emptySet() }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.create_group)) },
            text = {
                if (contacts.isEmpty()) {
                    // Shown in place of a picker when there are no contacts to choose from.
                    Text(stringResource(R.string.no_contacts_to_group))
                } else {
                    // ContactListBuilder receives the two State holders themselves rather than
                    // their current values.
                    LazyColumn(content = ContactListBuilder(contactsState, selectedState))
                }
            }
        )
    }
}

@Composable
private fun ContactItem(contact: Contact, onClick: () -> Unit) {
    // The whole row is the tap target and runs onClick.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(50.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center
        ) {
            // take(1) gives an empty string for an empty nickname instead of throwing.
            Text(
                text = contact.nickname.take(1),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = contact.nickname,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Only the exact status "online" shows the online label in green; any other value
            // shows offline in grey.
            Text(
                text = if (contact.status == "online") stringResource(R.string.online) else stringResource(R.string.offline),
                color = if (contact.status == "online") WeChatGreen else WeChatTextSecondary,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun SearchUserItem(user: User, viewModel: MainViewModel, context: Context) {
    // null means the friendship check has not answered yet; it becomes true or false once it does.
    var isFriend by remember { mutableStateOf<Boolean?>(null) }
    var isAdding by remember { mutableStateOf(false) }

    // 检查是否已是好友
    LaunchedEffect(user.id) {
        // Reruns when user.id changes; the callback stores the answer in isFriend.
        viewModel.checkFriend(user.id) { isFriend = it }
    }

    Row(
        modifier = Modifier.fillMaxWidth().clickable {
            // The row opens a chat only for a confirmed friend. While the check is pending or the
            // user is not a friend, tapping does nothing.
            if (isFriend == true) viewModel.createConversation(user.id)
        }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(50.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center
        ) {
            Text(text = user.nickname.take(1), color = MaterialTheme.colorScheme.onPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = user.nickname, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(text = "ID: ${user.username}", color = WeChatTextSecondary, fontSize = 13.sp)
        }

        Spacer(modifier = Modifier.width(8.dp))

        // 状态：加载中 / 已是好友 / 未加好友
        when (isFriend) {
            // No button is shown while the check is pending.
            null -> { /* 加载中 */ }
            true -> {
                // A known friend gets a start-chat button that opens the conversation directly.
                TextButton(onClick = { viewModel.createConversation(user.id) }) { Text(stringResource(R.string.start_chat)) }
            }
            else -> {
                // stringResource is composable, so the text is read here during composition and
                // captured for the click callback.
                val friendAddedMsg = stringResource(R.string.friend_added)
                Button(
                    onClick = {
                        if (!isAdding) {
                            // Set before the request so a second tap does nothing, and the button
                            // is disabled while a request is pending.
                            isAdding = true
                            // The callback clears isAdding whether or not the request succeeded.
                            // Only success switches the row to the friend state and shows a toast.
                            // After a failure the add button is enabled again, and the callback's
                            // second argument is ignored.
                            viewModel.addFriend(user.id) { success, _ ->
                                isAdding = false
                                if (success) {
                                    isFriend = true
                                    Toast.makeText(context, friendAddedMsg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                    enabled = !isAdding,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    // While a request is pending the label shows the adding text instead of
                    // add-friend.
                    Text(
                        text = if (isAdding) stringResource(R.string.adding) else stringResource(R.string.add_friend),
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
