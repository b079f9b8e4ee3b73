package com.lt.lpee.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lt.lpee.R
import com.lt.lpee.ui.theme.WeChatGreen
import com.lt.lpee.ui.theme.WeChatTextSecondary

// 功能介绍：标题与说明
private val features = listOf(
    R.string.feature_im to R.string.feature_im_desc,
    R.string.feature_group to R.string.feature_group_desc,
    R.string.feature_yaochi to R.string.feature_yaochi_desc,
    R.string.feature_dark_mode to R.string.feature_dark_mode_desc,
    R.string.feature_cache to R.string.feature_cache_desc
)

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Intercepts the system back press while this screen is in composition and routes it to the
    // same onBack the top bar receives.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SettingsTopBar(stringResource(R.string.about_title), onBack)
        // Only this inner column scrolls; the top bar above it stays fixed.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(16.dp))
            // Resolved once and used for both the badge letter and the title.
            val appName = stringResource(R.string.app_name)
            Box(
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)).background(WeChatGreen),
                contentAlignment = Alignment.Center
            ) {
                // The white is fixed rather than taken from the theme, to match the fixed green
                // badge behind it.
                Text(text = appName.take(1), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))
            Text(text = appName, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The version is a literal passed as the format argument of lpee_version.
            Text(text = stringResource(R.string.lpee_version, "1.0.0"), fontSize = 14.sp, color = WeChatTextSecondary)
            Spacer(Modifier.height(16.dp))
            Text(text = stringResource(R.string.app_intro), fontSize = 15.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface).padding(16.dp)
            ) {
                Text(text = stringResource(R.string.features), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Each pair is a title id and a description id from the list at the top, so a new
                // feature needs a pair there with both strings defined. The spacer comes first, so
                // it also separates the first entry from the heading.
                features.forEach { (title, desc) ->
                    Spacer(Modifier.height(12.dp))
                    Text(text = stringResource(title), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(text = stringResource(desc), fontSize = 13.sp, color = WeChatTextSecondary)
                }
            }

            Spacer(Modifier.height(32.dp))
            Text(text = stringResource(R.string.copyright), fontSize = 12.sp, color = WeChatTextSecondary)
            Text(text = stringResource(R.string.all_rights_reserved), fontSize = 12.sp, color = WeChatTextSecondary)
        }
    }
}
