/*
 * Renders the settings page as a scrolling list whose switches and font label read MainViewModel's
 * state flows and whose taps call back into the view model. Local state here only drives two
 * dialogs. The font dialog writes the chosen index through setFontSize and then closes. The
 * storage dialog asks the view model for the cache size each time it opens, and again after every
 * clear attempt. SettingsTopBar and SettingsItem are internal, so other files in the module can
 * use the same header and row; SwitchItem is private to this page.
 */
package com.lt.lpee.ui.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

// 字体大小 0..3 对应的文字
private val fontSizeLabels = listOf(R.string.font_small, R.string.font_standard, R.string.font_large, R.string.font_extra_large)

@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    // Each collectAsState subscribes to a view model flow. A toggle call changes what is drawn
    // only once the flow emits the new value, and that emission recomposes this function.
    val isDarkMode by viewModel.isDarkMode.collectAsState()
    val notificationEnabled by viewModel.notificationEnabled.collectAsState()
    val soundEnabled by viewModel.soundEnabled.collectAsState()
    val vibrationEnabled by viewModel.vibrationEnabled.collectAsState()
    // fontSize is an index into fontSizeLabels. The same value marks the selected radio button in
    // the font dialog.
    val fontSize by viewModel.fontSize.collectAsState()
    // Dialog visibility is plain remembered state, so both dialogs reset to closed whenever this
    // screen leaves composition.
    var showFontDialog by remember { mutableStateOf(false) }
    var showStorageDialog by remember { mutableStateOf(false) }
    // null 表示正在计算
    var cacheSize by remember { mutableStateOf<String?>(null) }
    // The context is captured during composition because the Toast in the clear-cache callback
    // runs outside composition, where LocalContext cannot be read.
    val context = LocalContext.current

    // Routes the system back gesture to the same onBack that the top bar arrow calls.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SettingsTopBar(stringResource(R.string.settings_title), onBack)
        // Only this inner Column scrolls; the top bar stays fixed because it sits outside it.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(8.dp))
            SwitchItem(stringResource(R.string.dark_mode), isDarkMode) { viewModel.toggleDarkMode() }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SwitchItem(stringResource(R.string.receive_notifications), notificationEnabled) { viewModel.toggleNotificationEnabled() }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SwitchItem(stringResource(R.string.sound), soundEnabled) { viewModel.toggleSoundEnabled() }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SwitchItem(stringResource(R.string.vibration), vibrationEnabled) { viewModel.toggleVibrationEnabled() }

            Spacer(Modifier.height(8.dp))
            // getOrElse keeps an out-of-range index from throwing. For example, fontSize 2 shows
            // font_large, while 4 or -1 falls back to font_standard.
            SettingsItem(
                stringResource(R.string.font_size),
                stringResource(fontSizeLabels.getOrElse(fontSize) { R.string.font_standard })
            ) { showFontDialog = true }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SettingsItem(stringResource(R.string.language), stringResource(R.string.simplified_chinese)) {}
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            // With no value passed, the right-hand text is empty and only the arrow shows; the
            // size itself is computed inside the dialog.
            SettingsItem(stringResource(R.string.storage)) { showStorageDialog = true }

            Spacer(Modifier.height(8.dp))
            SettingsItem(stringResource(R.string.account_security)) { viewModel.showAccountSecurity() }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SettingsItem(stringResource(R.string.about)) { viewModel.showAbout() }

            Spacer(Modifier.height(24.dp))
            // Logout is only forwarded to the view model; nothing in this screen reacts to it
            // afterwards.
            Button(
                onClick = { viewModel.logout() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = WeChatRed, contentColor = Color.White)
            ) {
                Text(stringResource(R.string.logout), fontSize = 16.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The font dialog's only button is cancel, placed in the confirm slot; picking a size closes
    // the dialog too.
    if (showFontDialog) {
        AlertDialog(
            onDismissRequest = { showFontDialog = false },
            confirmButton = {
                TextButton(onClick = { showFontDialog = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.font_size_dialog_title)) },
            text = {
                Column {
                    // The list index itself is what gets stored, so reordering fontSizeLabels
                    // would change the meaning of every saved value.
                    fontSizeLabels.forEachIndexed { index, label ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Both the row and its radio button select, so a tap on the label
                                // text also picks the size.
                                viewModel.setFontSize(index)
                                showFontDialog = false
                            }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A button is selected when the stored index equals this row. An
                            // out-of-range fontSize leaves every button unselected, even though
                            // the summary row shows font_standard.
                            RadioButton(
                                selected = fontSize == index,
                                onClick = {
                                    viewModel.setFontSize(index)
                                    showFontDialog = false
                                }
                            )
                            Text(stringResource(label), fontSize = 16.sp)
                        }
                    }
                }
            }
        )
    }

    // The effect below is keyed on Unit but sits inside this if. It is disposed when the dialog
    // closes and starts again on the next open.
    if (showStorageDialog) {
        // 每次打开对话框都重新计算
        LaunchedEffect(Unit) {
            // Resetting to null first makes the dialog show the calculating label until the
            // callback delivers a new size.
            cacheSize = null
            viewModel.getCacheSize { cacheSize = it }
        }
        // Both messages are resolved here because stringResource is composable and cannot be
        // called from inside the clearCache callback.
        val clearedMsg = stringResource(R.string.cache_cleared)
        // Any callback message other than the exact success string picks this text.
        val failedMsg = stringResource(R.string.clear_failed)
        // Clear cache sits in the confirm slot and does not close the dialog, so the refreshed
        // size appears in place; only the close button or a dismiss hides it.
        AlertDialog(
            onDismissRequest = { showStorageDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearCache { msg ->
                        // clearCache 成功时返回 "缓存已清理"
                        Toast.makeText(context, if (msg == "缓存已清理") clearedMsg else failedMsg, Toast.LENGTH_SHORT).show()
                        // After every clear result, success or not, the size is reset and fetched
                        // again, so the dialog shows the cache as it is now.
                        cacheSize = null
                        viewModel.getCacheSize { cacheSize = it }
                    }
                }) { Text(stringResource(R.string.clear_cache), color = WeChatRed) }
            },
            dismissButton = {
                TextButton(onClick = { showStorageDialog = false }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.storage_dialog_title)) },
            text = {
                Text(cacheSize?.let { stringResource(R.string.cache_size, it) } ?: stringResource(R.string.calculating))
            }
        )
    }
}

/** Top bar with a back arrow, shared by the settings pages. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBar(title: String, onBack: () -> Unit) {
    // Uses TopAppBar's default window insets, unlike the video and moments screens, which pass
    // zero insets.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The description comes from resources, so screen readers announce the arrow as
                // back.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        }
    )
}

/** A clickable row with a title, an optional value on the right and an arrow. */
@Composable
internal fun SettingsItem(title: String, value: String = "", onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target, not just the
    // text.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the leftover width, which pushes the value and arrow to the right edge.
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        // An empty value, which is the default, hides the secondary text; the arrow is always
        // drawn.
        if (value.isNotEmpty()) {
            Text(text = value, fontSize = 14.sp, color = WeChatTextSecondary)
        }
        // The arrow is decorative, so it has no content description.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = WeChatTextSecondary)
    }
}

/**
 * A row with a title and a switch that holds no state of its own. It shows checked as passed in,
 * and any change, on or off, just calls onToggle; the new value has to come back from the caller.
 */
@Composable
private fun SwitchItem(title: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes the free width so the switch sits at the right edge.
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = { onToggle() },
            colors = SwitchDefaults.colors(checkedTrackColor = WeChatGreen)
        )
    }
}
