/*
 * Renders the current user's nickname and username through the account_label string resource as
 * secondary-colored 14sp text. Reading from a State makes Compose redraw the label when the user
 * changes.
 */
package com.lt.lpee.ui.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.R
import com.lt.lpee.data.model.User
import com.lt.lpee.ui.theme.WeChatTextSecondary

internal class AccountLabelText(
    private val currentUser: State<User?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = stringResource(
                R.string.account_label,
                currentUser.value?.nickname ?: "",
                currentUser.value?.username ?: "",
            ),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = WeChatTextSecondary,
            fontSize = 14.sp,
        )
    }
}
