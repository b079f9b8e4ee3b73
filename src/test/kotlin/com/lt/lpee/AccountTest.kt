package com.lt.lpee

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.Conversation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun s(id: Int) = ApplicationProvider.getApplicationContext<android.app.Application>().getString(id)

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registerLogoutAndLogInAgain() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(s(R.string.no_account_register)).performClick()
        compose.onNodeWithText(s(R.string.username_label)).performTextInput("alice")
        compose.onNodeWithText(s(R.string.password_label)).performTextInput("secret1")
        compose.onNodeWithText(s(R.string.nickname_label)).performTextInput("Alice")
        compose.onNode(hasText(s(R.string.register_btn)) and hasClickAction()).performClick()
        waitForText(s(R.string.no_chat_records))
        compose.onNodeWithText(s(R.string.me)).performClick()
        compose.onNodeWithText(s(R.string.settings)).performClick()
        compose.onNodeWithText(s(R.string.logout)).performScrollTo().performClick()
        waitForText(s(R.string.login_btn))
        compose.onNodeWithText(s(R.string.username_label)).performTextInput("alice")
        compose.onNodeWithText(s(R.string.password_label)).performTextInput("secret1")
        compose.onNode(hasText(s(R.string.login_btn)) and hasClickAction()).performClick()
        waitForText(s(R.string.no_chat_records))
    }
}
