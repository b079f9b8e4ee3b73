/*
 * Draws the Me tab: a profile header from the view model's current user, then album, favorites and
 * files rows that only show a Toast. A settings row asks the view model to open settings.
 * ShowToast is a small function object holding a context and a resolved string, so it can be
 * passed wherever a plain click lambda is expected. The account security screen also uses it.
 */
package com.lt.lpee.ui.me

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatTextSecondary

/** Shows a short Toast; used by entries whose feature is not built yet. */
internal class ShowToast(
    private val context: Context,
    private val text: String,
) : () -> Unit {
    /**
     * The Toast uses the context captured at construction, so callers build instances with the
     * current LocalContext.
     */
    override fun invoke() {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun MeScreen(viewModel: MainViewModel) {
    // user is nullable; every read below falls back to an empty string, so a null user draws a
    // blank header.
    val user by viewModel.currentUser.collectAsState()
    val context = LocalContext.current
    // Not remembered: a new instance is built on each recomposition with freshly resolved text.
    val developing = ShowToast(context, stringResource(R.string.feature_developing))

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
    ) {
        // 个人信息
        Row(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 20.dp, vertical = 28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(64.dp).clip(CircleShape).background(WeChatGreen),
                contentAlignment = Alignment.Center
            ) {
                // take(1) uses the nickname's first character as the avatar letter; an empty or
                // missing nickname leaves the avatar blank.
                Text(
                    text = user?.nickname?.take(1) ?: "",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 26.sp, fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(text = user?.nickname ?: "", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // The label resource and the id are joined with a colon here in code, not inside
                // the string resource.
                Text(
                    text = "${stringResource(R.string.user_id)}: ${user?.id ?: ""}",
                    color = WeChatTextSecondary,
                    fontSize = 14.sp
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // The three placeholder rows share one ShowToast instance.
        MeItem(Icons.Default.PhotoLibrary, stringResource(R.string.album), developing)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        MeItem(Icons.Default.Star, stringResource(R.string.favorites), developing)
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        MeItem(Icons.Default.Folder, stringResource(R.string.files), developing)

        Spacer(Modifier.height(8.dp))
        MeItem(Icons.Default.Settings, stringResource(R.string.settings)) { viewModel.showSettings() }
    }
}

@Composable
private fun MeItem(icon: ImageVector, title: String, onClick: () -> Unit) {
    // The background comes before clickable and padding, so the surface color fills the whole row
    // and the touch target includes the padding.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = WeChatGreen)
        Spacer(Modifier.width(16.dp))
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = WeChatTextSecondary)
    }
}
