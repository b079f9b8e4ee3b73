/*
 * Renders one form that switches between login and registration through the isRegister flag;
 * register mode adds a nickname field. On submit, a local blank check runs first, then the view
 * model's error is cleared, and only then is login or register called. Server messages come from
 * the view model's error flow and show under the fields. A local empty-field flag takes priority
 * over that message. Switching modes resets both the flag and the error but keeps what was typed.
 */
package com.lt.lpee.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

/** Login and register on one screen; the server's message or the empty-field check shows below the fields. */
@Composable
fun LoginScreen(viewModel: MainViewModel) {
    val error by viewModel.error.collectAsState()
    // All form state is local and remembered, so it survives recomposition but is lost when the
    // screen leaves composition.
    var isRegister by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Set only on submit; typing does not clear it, so the fill-all-fields message stays until the
    // next submit or a mode switch.
    var emptyField by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(if (isRegister) R.string.register else R.string.login_title), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.lt_secure_im), color = WeChatTextSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text(stringResource(R.string.username_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // The trailing icon flips showPassword, which swaps the visual transformation and also the
        // icon together with its content description.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.password_label)) },
            placeholder = { Text(stringResource(R.string.password_hint)) },
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    Icon(
                        if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = stringResource(if (showPassword) R.string.hide_password else R.string.show_password)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        )
        // The nickname keeps its value while the field is hidden, so switching back to register
        // mode restores it.
        if (isRegister) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text(stringResource(R.string.nickname_label)) },
                placeholder = { Text(stringResource(R.string.nickname_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // For example, after a submit with a blank username, the local message shows even if the
        // view model still holds an error. Otherwise the view model's error is shown, and nothing
        // appears when it is empty.
        val message = if (emptyField) stringResource(R.string.fill_all_fields) else error
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(message, color = WeChatRed, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
        // The blank check uses isBlank, so a field holding only spaces counts as empty, and the
        // nickname is required only in register mode. The username and nickname are trimmed before
        // sending, while the password is sent exactly as typed.
        Button(
            onClick = {
                emptyField = username.isBlank() || password.isBlank() || (isRegister && nickname.isBlank())
                viewModel.clearError()
                if (!emptyField) {
                    if (isRegister) viewModel.register(username.trim(), password, nickname.trim())
                    else viewModel.login(username.trim(), password)
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = WeChatGreen),
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            Text(stringResource(if (isRegister) R.string.register_btn else R.string.login_btn), fontSize = 16.sp)
        }
        // Switching modes also clears stale errors, so a login failure does not appear on the
        // register form.
        TextButton(onClick = {
            isRegister = !isRegister
            emptyField = false
            viewModel.clearError()
        }) {
            Text(
                stringResource(if (isRegister) R.string.has_account_login else R.string.no_account_register),
                color = MaterialTheme.colorScheme.secondary
            )
        }
    }
}
