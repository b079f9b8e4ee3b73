/*
 * Launches MainActivity with no saved session and expects the login screen's title, login button
 * and register link.
 */
package com.lt.lpee

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>().also { dropStaleApplication() }

    @Test
    fun noSavedTokenShowsLoginScreen() {
        val activity = rule.activity
        rule.onNodeWithText(activity.getString(R.string.login_title)).assertExists()
        rule.onNodeWithText(activity.getString(R.string.login_btn)).assertExists()
        rule.onNodeWithText(activity.getString(R.string.no_account_register)).assertExists()
    }
}
