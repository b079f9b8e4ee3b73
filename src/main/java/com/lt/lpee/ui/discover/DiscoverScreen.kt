/*
 * Builds the discover tab as a scrolling list of icon rows, split into groups by thick dividers.
 * The first three rows hand navigation to the view model. The remaining rows only show a short
 * Toast with the feature-developing message. DiscoverItem draws one tappable row and GroupGap
 * draws the band between groups; both are private and used only here.
 */
package com.lt.lpee.ui.discover

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.MainViewModel
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatBlue
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatOrange
import com.lt.lpee.ui.theme.WeChatRed
import com.lt.lpee.ui.theme.WeChatTextSecondary

@Composable
fun DiscoverScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // Read here because stringResource cannot be called inside onClick.
    val developingMsg = stringResource(R.string.feature_developing)
    // Built anew on each recomposition and shared by every placeholder row; it captures the
    // context and the message that was already resolved.
    val showDeveloping = { Toast.makeText(context, developingMsg, Toast.LENGTH_SHORT).show() }

    LazyColumn(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Each row is its own lazy item, so each item's composable lambda resolves its own title
        // when that item is composed.
        item { DiscoverItem(Icons.Default.Camera, WeChatOrange, stringResource(R.string.yaochi)) { viewModel.showYaochi() } }
        item { DiscoverItem(Icons.Default.PlayCircleFilled, WeChatOrange, stringResource(R.string.video_channel)) { viewModel.showVideo() } }
        // The gaps are separate items, which gives the groups yaochi and video_channel, scan and
        // shake, nearby, shopping and games, then mini_programs.
        item { GroupGap() }
        item { DiscoverItem(Icons.Default.QrCodeScanner, WeChatBlue, stringResource(R.string.scan)) { viewModel.showQRLogin() } }
        item { DiscoverItem(Icons.Default.Vibration, WeChatBlue, stringResource(R.string.shake), showDeveloping) }
        item { GroupGap() }
        item { DiscoverItem(Icons.Default.NearMe, WeChatBlue, stringResource(R.string.nearby), showDeveloping) }
        item { GroupGap() }
        item { DiscoverItem(Icons.Default.ShoppingCart, WeChatRed, stringResource(R.string.shopping), showDeveloping) }
        item { DiscoverItem(Icons.Default.SportsEsports, WeChatGreen, stringResource(R.string.games), showDeveloping) }
        item { GroupGap() }
        item { DiscoverItem(Icons.Default.Apps, WeChatBlue, stringResource(R.string.mini_programs), showDeveloping) }
    }
}

@Composable
private fun DiscoverItem(icon: ImageVector, tint: Color, title: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the touch area and ripple cover the whole
    // padded row, not only its content.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both icons pass a null contentDescription; the title Text beside them carries the row's
        // meaning for accessibility.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the title all leftover width, which pushes the chevron to the row's
        // end.
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = WeChatTextSecondary)
    }
}

// 分组间隔
@Composable
private fun GroupGap() {
    // A thickness of 8 dp turns the divider into a filled band, with its color taken from the
    // theme's surfaceVariant.
    HorizontalDivider(thickness = 8.dp, color = MaterialTheme.colorScheme.surfaceVariant)
}
