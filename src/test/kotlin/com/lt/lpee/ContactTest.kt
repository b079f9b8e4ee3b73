/*
 * Tests the Contacts tab: the friend list with online status, search and adding friends, opening
 * single chats, and creating a group from ticked contacts. launch signs alice in, makes each given
 * nickname a user and her friend through an ApiClient holding her token, then opens the tab. The
 * helpers wait up to ten seconds for a node before acting, because lists arrive from the server.
 * The last test skips the server and calls ContactClickAction, ContactCheckAction and
 * ContactListBuilder directly.
 */
package com.lt.lpee

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.api.ApiClient
import com.lt.lpee.data.model.Contact
import com.lt.lpee.ui.contact.*
import okhttp3.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var api: ApiClient

    private fun s(id: Int) = app.getString(id)
    /**
     * The header text: the contacts label followed by the count in brackets, as in " (2)" for
     * count(2).
     */
    private fun count(n: Int) = "${s(R.string.contacts)} ($n)"
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(vararg t: String) = t.forEach { waitFor(hasText(it)) }
    /**
     * Waits for the node before clicking, since it may still be loading.
     */
    private fun click(m: SemanticsMatcher) = waitFor(m).also { compose.onNode(m).performClick() }
    private fun tab(id: Int) = click(hasText(s(id)) and hasClickAction())
    /**
     * The username is the nickname in lower case, so Bob becomes bob; alice adds each one as a
     * friend, and the ids are returned.
     */
    private fun friends(vararg nicks: String) = nicks.map { n -> server.user(n.lowercase(), n).id.also { api.addFriend(it) } }
    private fun token(user: String) = server.server.loginToken(user, "secret1")
    /**
     * Replaces the whole query rather than appending to it.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Signs alice in with [nicks] as friends and opens the Contacts tab. */
    private fun launch(vararg nicks: String): ActivityScenario<MainActivity> {
        server.user("alice", "Alice", signIn = true)
        api = ApiClient(app).apply { setToken(token("alice")) }
        friends(*nicks)
        return ActivityScenario.launch(MainActivity::class.java).also { tab(R.string.contacts) }
    }

    @Test
    fun contactsTabShowsServerListWithStatus() {
        launch()
        waitText(count(0), s(R.string.no_contacts))
        // With no friends, the group dialog shows no_contacts_to_group and its create button, at
        // count 0, stays disabled.
        click(hasText(s(R.string.create_group)) and hasClickAction())
        waitText(s(R.string.no_contacts_to_group))
        compose.onNodeWithText("${s(R.string.create)} (0)").assertIsNotEnabled()
        click(hasText(s(R.string.cancel)))
        friends("Bob", "Carol")
        // A raw OkHttp socket with bob's token makes bob online on the server; no one listens to
        // it.
        OkHttpClient().newWebSocket(Request.Builder().url(server.server.wsUrl + "?token=" + token("bob")).build(), object : WebSocketListener() {})
        // Waits until the server reports someone online. Switching tabs then reloads the list with
        // its status.
        compose.waitUntil(10_000) { api.getContacts().any { it.status == "online" } }
        tab(R.string.chat)
        tab(R.string.contacts)
        waitText(count(2))
        waitFor(hasText("Bob") and hasText(s(R.string.online)))
        waitFor(hasText("Carol") and hasText(s(R.string.offline)))
    }

    @Test
    fun searchShowsUsersAndAddsFriend() {
        launch("Bob")
        server.user("bobby", "Bobby")
        waitText(count(1))
        // A one-letter query shows no search_results header, while the two-letter query below does
        // bring up results.
        search("b")
        compose.onNodeWithText(s(R.string.search_results)).assertDoesNotExist()
        search("bo")
        // Matches a button with that label inside a row showing both the nickname and "ID: " plus
        // the lower-case username, which tells Bob's row from Bobby's.
        fun button(id: Int, nick: String) = hasText(s(id)) and hasAnyAncestor(hasText(nick) and hasText("ID: ${nick.lowercase()}"))
        waitFor(button(R.string.start_chat, "Bob"))
        // Adding Bobby turns his button into start_chat and shows the friend_added toast.
        click(button(R.string.add_friend, "Bobby"))
        waitFor(button(R.string.start_chat, "Bobby"))
        assertEquals(s(R.string.friend_added), ShadowToast.getTextOfLatestToast())
        search("zz")
        waitText(s(R.string.user_not_found))
        // Clearing the query brings the list back, now with two friends.
        search("")
        waitText(count(2))
    }

    @Test
    fun tapOnContactOrStartChatOpensSingleChat() {
        launch("Bob", "Carol")
        // Tapping a contact's row opens a single chat titled with that nickname.
        click(hasText("Carol") and hasClickAction())
        waitText(s(R.string.no_messages), "Carol")
        compose.onNodeWithContentDescription(s(R.string.back)).performClick()
        search("bo")
        click(hasText(s(R.string.start_chat)))
        waitText(s(R.string.no_messages), "Bob")
    }

    @Test
    fun createGroupFromTickedContacts() {
        val scenario = launch("Bob", "Carol", "Dave")
        waitText(count(3))
        val group = hasText(s(R.string.create_group)) and hasClickAction()
        fun create(n: Int) = compose.onNodeWithText("${s(R.string.create)} ($n)")
        // Matches only rows inside the dialog, so the contact list behind it is not hit.
        fun tick(nick: String) = click(hasText(nick) and hasClickAction() and hasAnyAncestor(isDialog()))
        click(group)
        tick("Bob")
        // A single tick is not enough, so create stays disabled until a second contact is ticked.
        create(1).assertIsNotEnabled()
        tick("Carol")
        create(2).assertIsEnabled()
        // Cancel drops the ticks, so the reopened dialog counts 0.
        click(hasText(s(R.string.cancel)))
        click(group)
        create(0).assertIsNotEnabled()
        tick("Bob")
        tick("Carol")
        create(2).performClick()
        // The group's title joins the members' nicknames with "、".
        waitText(s(R.string.no_messages), "Bob、Carol")
        // These are taken as the ticked Bob and Carol; the group must hold them plus alice.
        val members = api.getContacts().take(2).map { it.userId }
        scenario.onActivity {
            val vm = ViewModelProvider(it)[MainViewModel::class.java]
            val conv = vm.conversations.value.single()
            assertEquals(1, conv.type)
            assertEquals(members.toSet() + vm.currentUser.value!!.id, conv.members.toSet())
        }
    }

    @Test
    fun selectionIsKeptByUserIdWhenListReorders() {
        val (bob, carol) = listOf(Contact("u1", "Bob"), Contact("u2", "Carol"))
        val ids = mutableStateOf(setOf<String>())
        // Clicking toggles Bob and checking true adds Carol. The second click and the false check
        // remove them again, and the set always holds user ids.
        ContactClickAction(bob, ids)()
        ContactCheckAction(carol, ids)(true)
        assertEquals(setOf("u1", "u2"), ids.value)
        ContactClickAction(bob, ids)()
        ContactCheckAction(carol, ids)(false)
        assertEquals(emptySet<String>(), ids.value)
        val list = mutableStateOf(listOf(bob, carol))
        // setContent replaces the activity's screen with just the list built from list and ids.
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { LazyColumn(content = ContactListBuilder(list, ids)) } }
        click(hasText("Carol"))
        // Dave is added at the front and Bob moved to the end; the ticks must follow user ids, not
        // positions.
        list.value = listOf(Contact("u3", "Dave"), carol, bob)
        fun box(nick: String) = compose.onNode(isToggleable() and hasAnyAncestor(hasText(nick)))
        box("Carol").assertIsOn()
        box("Bob").assertIsOff()
        box("Dave").assertIsOff()
    }
}
