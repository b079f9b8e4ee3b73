/*
 * Defines a fixed palette of ARGB colors and maps it into Material 3 light and dark color schemes.
 * LpeeTheme picks one scheme from a boolean that defaults to the system dark-mode setting and
 * wraps the given content in MaterialTheme, so composables inside read these colors through
 * MaterialTheme.colorScheme. The palette values are public, so screens can also use them directly.
 */
package com.lt.lpee.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 微信风格色彩
val WeChatGreen = Color(0xFF07C160)
val WeChatGreenDark = Color(0xFF06AD56)
val WeChatBg = Color(0xFFEDEDED)
val WeChatChatBg = Color(0xFFF5F5F5)
val WeChatTextPrimary = Color(0xFF191919)
val WeChatTextSecondary = Color(0xFF999999)
val WeChatDivider = Color(0xFFE5E5E5)
val WeChatRed = Color(0xFFFA5151)
val WeChatBlue = Color(0xFF576B95)
val WeChatOrange = Color(0xFFFF9500)
val WeChatLightGray = Color(0xFFF0F0F0)

// 暗色模式
val WeChatDarkBg = Color(0xFF111111)
val WeChatDarkSurface = Color(0xFF1E1E1E)
val WeChatDarkSurfaceVariant = Color(0xFF2A2A2A)
val WeChatDarkTextPrimary = Color(0xFFE5E5E5)
val WeChatDarkTextSecondary = Color(0xFF999999)
val WeChatDarkDivider = Color(0xFF333333)
val WeChatDarkChatBg = Color(0xFF181818)

/**
 * Light scheme with a green primary and white text on it, a gray app background and white
 * surfaces; roles not listed keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = WeChatGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F8E8),
    onPrimaryContainer = WeChatGreenDark,
    secondary = WeChatBlue,
    onSecondary = Color.White,
    background = WeChatBg,
    onBackground = WeChatTextPrimary,
    surface = Color.White,
    onSurface = WeChatTextPrimary,
    surfaceVariant = WeChatChatBg,
    onSurfaceVariant = WeChatTextSecondary,
    error = WeChatRed,
    onError = Color.White,
    outline = WeChatDivider,
)

/**
 * Dark scheme keeps the same green primary but uses near-black backgrounds, a lighter blue
 * secondary, and black text on secondary and error.
 */
private val DarkColorScheme = darkColorScheme(
    primary = WeChatGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1A3A1A),
    onPrimaryContainer = WeChatGreen,
    secondary = Color(0xFF8AB4F8),
    onSecondary = Color.Black,
    background = WeChatDarkBg,
    onBackground = WeChatDarkTextPrimary,
    surface = WeChatDarkSurface,
    onSurface = WeChatDarkTextPrimary,
    surfaceVariant = WeChatDarkSurfaceVariant,
    onSurfaceVariant = WeChatDarkTextSecondary,
    error = Color(0xFFCF6679),
    onError = Color.Black,
    outline = WeChatDarkDivider,
)

@Composable
fun LpeeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both schemes are built once at file level, so switching modes only swaps references and
    // nothing is rebuilt on recomposition.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(colorScheme = colorScheme, content = content)
}
