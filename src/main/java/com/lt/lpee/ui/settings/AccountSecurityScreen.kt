/*
 * Shows the account security page: read-only account rows, a change-password entry that opens a
 * dialog, and three rows that only show a Toast. The dialog checks its input with
 * passwordChangeError, then calls the view model's changePassword and waits for a callback
 * carrying a success flag and a message. The page-level showPasswordDialog flag decides whether
 * the dialog is in composition. InfoRow and the dialog are private to this screen.
 */
package com.lt.lpee.ui.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.me.ShowToast
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

/**
 * Checks the change-password form in order and returns the string id of the first problem, or
 * null when the input can be sent.
 */
internal fun passwordChangeError(oldPassword: String, newPassword: String, confirmPassword: String): Int? = when {
    // The check uses isEmpty, not isBlank, so a field holding only spaces passes it.
    oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty() -> R.string.fill_all_fields
    // Length counts characters, so 'abc12' has five and fails here even when the confirmation
    // matches.
    newPassword.length < 6 -> R.string.password_min_length
    // Order matters: with new 'abcdef' and confirm 'abcdeg', this check fires before the
    // same-as-old check is reached.
    confirmPassword != newPassword -> R.string.password_not_match
    // For example, old, new and confirm all set to 'abcdef' pass the earlier checks and stop here.
    // Null comes back only for a matching new password of six or more characters that differs from
    // the old one.
    newPassword == oldPassword -> R.string.password_same_as_old
    else -> null
}

@Composable
fun AccountSecurityScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val user by viewModel.currentUser.collectAsState()
    val context = LocalContext.current
    // Built on each recomposition and shared by the three placeholder rows.
    val developing = ShowToast(context, stringResource(R.string.feature_developing))
    var showPasswordDialog by remember { mutableStateOf(false) }

    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SettingsTopBar(stringResource(R.string.account_security_title), onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 账号信息
            Text(
                text = stringResource(R.string.account_info),
                color = WeChatTextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // A null user shows empty values; the rows are not hidden.
            InfoRow(stringResource(R.string.username), user?.username ?: "")
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            InfoRow(stringResource(R.string.user_id), user?.id ?: "")
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            // The phone and email rows always show the not-bound text; they read nothing from the
            // user.
            InfoRow(stringResource(R.string.bind_phone), stringResource(R.string.not_bound))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            InfoRow(stringResource(R.string.bind_email), stringResource(R.string.not_bound))

            Spacer(Modifier.height(8.dp))
            SettingsItem(stringResource(R.string.change_password)) { showPasswordDialog = true }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SettingsItem(stringResource(R.string.device_management), onClick = developing)
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SettingsItem(stringResource(R.string.login_devices), onClick = developing)
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            SettingsItem(stringResource(R.string.security_settings), onClick = developing)
        }
    }

    // Placed outside the page column; the dialog shows in its own window, so its place in the tree
    // does not change the page layout.
    if (showPasswordDialog) {
        // This lambda is the dialog's only way to close itself, and it is used for outside taps,
        // Cancel and a successful change.
        ChangePasswordDialog(viewModel) { showPasswordDialog = false }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) pushes the value to the right edge.
        Text(text = label, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 14.sp, color = WeChatTextSecondary)
    }
}

@Composable
private fun ChangePasswordDialog(viewModel: MainViewModel, onDismiss: () -> Unit) {
    // 对话框关闭后状态随之丢弃，重新打开时为空
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // Captured so the click handler and the view model callback can resolve strings and show a
    // Toast outside composition.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val error = passwordChangeError(oldPassword, newPassword, confirmPassword)
                    if (error != null) {
                        // context.getString is used because the click handler is not composable,
                        // so stringResource cannot be called there.
                        errorText = context.getString(error)
                    } else {
                        errorText = ""
                        // Disables the confirm button until the callback arrives, so repeated taps
                        // cannot send one change twice.
                        isSubmitting = true
                        // The callback resets isSubmitting for both outcomes. After a failure the
                        // fields keep their text, so the user can retry.
                        viewModel.changePassword(oldPassword, newPassword) { success, message ->
                            isSubmitting = false
                            if (success) {
                                Toast.makeText(context, context.getString(R.string.password_changed), Toast.LENGTH_SHORT).show()
                                onDismiss()
                            } else {
                                // The view model's message is the format argument of
                                // change_failed.
                                errorText = context.getString(R.string.change_failed, message)
                            }
                        }
                    }
                },
                enabled = !isSubmitting
            ) {
                // The label switches to the modifying text while the request is in flight.
                Text(stringResource(if (isSubmitting) R.string.modifying else R.string.confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.change_password_title)) },
        text = {
            Column {
                OutlinedTextField(
                    value = oldPassword,
                    onValueChange = { oldPassword = it },
                    label = { Text(stringResource(R.string.old_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = it },
                    label = { Text(stringResource(R.string.new_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = { Text(stringResource(R.string.confirm_new_password)) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (errorText.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = errorText, color = WeChatRed, fontSize = 13.sp)
                }
            }
        }
    )
}
