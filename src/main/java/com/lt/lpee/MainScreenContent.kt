package com.lt.lpee

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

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
    // Padding is applied once here, so every branch below gets the same insets.
    Box(Modifier.padding(paddingValues)) {
        // The first true flag wins, so if showVideo and showSettings are both true, only
        // VideoScreen is shown and settings appear once video is hidden.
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
            // Reading moments.value here recomposes this content whenever the moment list changes.
            YaochiScreen(
                viewModel,
                moments = moments.value,
                onLike = viewModel::likeMoment,
                onAddComment = viewModel::addMomentComment,
                onPostMoment = viewModel::postMoment,
                onBack = viewModel::leaveYaochi
            )
        } else if (inChat) {
            // inChat is checked after every overlay, so an open overlay hides the chat without
            // leaving it.
            ChatScreen(viewModel, conversationId = currentConversationId.value, convName = currentConvName, onBack = { viewModel.leaveChat() })
        } else {
            // Only values 0 to 3 show a tab; any other selectedTab value leaves the Box empty,
            // because this when has no else branch.
            when (selectedTab.intValue) {
                0 -> ChatListScreen(viewModel)
                1 -> ContactScreen(viewModel)
                2 -> DiscoverScreen(viewModel)
                3 -> MeScreen(viewModel)
            }
        }
    }
}
