/*
 * Hosts the whole Compose UI in one activity: it asks for the notification permission, then draws
 * either the login screen or the main screen depending on MainViewModel.isLoggedIn. Theme, font
 * size and login state are collected from the view model's flows, so a change in any of them
 * recomposes the tree from the top down.
 */
package com.lt.lpee

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.lt.lpee.ui.login.LoginScreen
import com.lt.lpee.ui.theme.LpeeTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to the activity, so the same MainViewModel instance survives rotation and is handed
     * to both screens.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ChatService posts notifications, which need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent {
            val isDarkMode by viewModel.isDarkMode.collectAsState()
            val fontSize by viewModel.fontSize.collectAsState()
            val isLoggedIn by viewModel.isLoggedIn.collectAsState()
            LpeeTheme(darkTheme = isDarkMode) {
                // The font size setting (0 small .. 3 extra large) scales all text of the app.
                val density = LocalDensity.current
                // getOrElse falls back to normal size for an index outside 0..3. For example,
                // fontSize 2 gives 1.15, so with a system fontScale of 1.0 text is drawn 1.15
                // times larger. dp sizes do not change because density.density is kept.
                val scale = FONT_SCALES.getOrElse(fontSize) { 1f }
                CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * scale)) {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        if (isLoggedIn) MainScreen(viewModel) else LoginScreen(viewModel)
                    }
                }
            }
        }
    }

    companion object {
        val FONT_SCALES = listOf(0.85f, 1f, 1.15f, 1.3f)
    }
}
