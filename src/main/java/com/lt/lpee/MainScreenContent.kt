/*
 * Renders the app's root screen from the state flows of MainViewModel. MainScreen collects the
 * visibility flags, moments, current conversation id and conversation list into Compose State,
 * works out whether a chat is open and what it is called, and hides the bottom navigation bar
 * whenever a chat or any overlay is active. The selected tab index is remembered in MainScreen and
 * passed on as a MutableIntState: the bar writes it and MainScreenContent reads it. Closing a
 * screen goes back through a view model hide or select call, which flips the flag that MainScreen
 * observes and restores the tabs.
 */
package com.lt.lpee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.lt.lpee.data.model.Moment
import com.lt.lpee.ui.chat.ChatListScreen
import com.lt.lpee.ui.chat.ChatScreen
import com.lt.lpee.ui.contact.ContactScreen
import com.lt.lpee.ui.discover.DiscoverScreen
import com.lt.lpee.ui.discover.QRLoginScreen
import com.lt.lpee.ui.me.MeScreen
import com.lt.lpee.ui.settings.AboutScreen
import com.lt.lpee.ui.settings.AccountSecurityScreen
import com.lt.lpee.ui.settings.SettingsScreen
import com.lt.lpee.ui.video.VideoScreen
import com.lt.lpee.ui.yaochi.YaochiScreen

/**
 * The order of this list fixes tab indices 0 to 3, which must match the when branches in
 * MainScreenContent; each pair is a string resource id and an icon.
 */
private val tabs = listOf(
    R.string.chat to Icons.Default.Chat,
    R.string.contacts to Icons.Default.Contacts,
    R.string.discover to Icons.Default.Explore,
    R.string.me to Icons.Default.Person
)

/** The main screen: the four tabs, with the bottom bar hidden while a chat or an overlay screen is open. */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // Each collectAsState here makes MainScreen recompose whenever its flow emits, so overlay and
    // the bottom bar are re-evaluated on every flag change.
    val showVideo = viewModel.showVideo.collectAsState()
    val showQRLogin = viewModel.showQRLogin.collectAsState()
    val showAccountSecurity = viewModel.showAccountSecurity.collectAsState()
    val showAbout = viewModel.showAbout.collectAsState()
    val showSettings = viewModel.showSettings.collectAsState()
    val showYaochi = viewModel.showYaochi.collectAsState()
    val moments = viewModel.moments.collectAsState()
    val currentConversationId = viewModel.currentConversationId.collectAsState()
    val conversations = viewModel.conversations.collectAsState()
    // The selected index survives recomposition and starts on tab 0, the chat list.
    val selectedTab = remember { mutableIntStateOf(0) }
    // An empty conversation id means no chat is open; the chat screen's back handler depends on
    // this by selecting "".
    val inChat = currentConversationId.value.isNotEmpty()
    // If the id matches no conversation, the name falls back to an empty string, but the chat
    // screen is still shown.
    val currentConvName = conversations.value.find { it.id == currentConversationId.value }?.name ?: ""
    // If any one of these is true, overlay is true; for example, showAbout alone being true
    // removes the bottom bar.
    val overlay = inChat || showVideo.value || showQRLogin.value || showAccountSecurity.value ||
        showAbout.value || showSettings.value || showYaochi.value
    Scaffold(
        bottomBar = {
            if (!overlay) {
                NavigationBar {
                    tabs.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(stringResource(label)) }
                        )
                    }
                }
            }
        }
    ) { paddingValues ->
        MainScreenContent(
            viewModel, inChat, currentConvName, showVideo, showQRLogin, showAccountSecurity, showAbout,
            showSettings, showYaochi, moments, currentConversationId, selectedTab, paddingValues
        )
    }
}

// Overlay screens take precedence in this order; otherwise the chat or the selected tab is shown.
@Composable
private fun MainScreenContent(
    viewModel: MainViewModel,
    inChat: Boolean,
    currentConvName: String,
    showVideo: State<Boolean>,
    showQRLogin: State<Boolean>,
    showAccountSecurity: State<Boolean>,
    showAbout: State<Boolean>,
    showSettings: State<Boolean>,
    showYaochi: State<Boolean>,
    moments: State<List<Moment>>,
    currentConversationId: State<String>,
    selectedTab: MutableIntState,
    paddingValues: PaddingValues
) {
    // The Scaffold's padding keeps content clear of the bottom bar, and it shrinks when overlay
    // hides the bar.
    Box(Modifier.padding(paddingValues)) {
        // When several flags are true at once, only the first in this chain is shown; with
        // showAbout and showSettings both true, AboutScreen appears, and hiding it reveals
        // SettingsScreen.
        if (showVideo.value) {
            VideoScreen(viewModel, onBack = { viewModel.hideVideo() })
        } else if (showQRLogin.value) {
            QRLoginScreen(viewModel, onBack = { viewModel.hideQRLogin() })
        } else if (showAccountSecurity.value) {
            AccountSecurityScreen(viewModel, onBack = { viewModel.hideAccountSecurity() })
        } else if (showAbout.value) {
            AboutScreen(onBack = { viewModel.hideAbout() })
        } else if (showSettings.value) {
            SettingsScreen(viewModel, onBack = { viewModel.hideSettings() })
        } else if (showYaochi.value) {
            YaochiScreen(
                viewModel,
                moments = moments.value,
                onLike = viewModel::toggleLike,
                onAddComment = viewModel::addComment,
                onPostMoment = viewModel::createMoment,
                onBack = viewModel::hideYaochi
            )
        } else if (inChat) {
            // Back clears the conversation id, which makes inChat false and brings back the tab
            // content and the bottom bar.
            ChatScreen(viewModel, conversationId = currentConversationId.value, convName = currentConvName, onBack = { viewModel.selectConversation("") })
        } else {
            // An index outside 0 to 3 renders nothing, but only the tabs indices ever set
            // selectedTab.
            when (selectedTab.intValue) {
                0 -> ChatListScreen(viewModel)
                1 -> ContactScreen(viewModel)
                2 -> DiscoverScreen(viewModel)
                3 -> MeScreen(viewModel)
            }
        }
    }
}
