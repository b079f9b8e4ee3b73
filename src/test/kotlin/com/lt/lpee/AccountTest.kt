/*
 * Drives the app under Robolectric against the TestServer rule to check account flows:
 * registering, logging in and out, refusing blank input, and how cached chats and contacts behave
 * on logout and on a restart with a saved token. Most tests launch MainActivity, find nodes by the
 * text of string resources and wait for expected text to appear or vanish. Other tests call
 * ApiClient, LocalStorage and the top-level helpers with a MainViewModel directly. One test points
 * ApiClient at a MockWebServer to check that failing HTTP answers become empty, null or false
 * results.
 */
package com.lt.lpee

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.api.ApiClient
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.AuthResponse
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.Message
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AccountTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain starts the server rule before the compose rule and tears it down after it, so no
     * UI step runs without the server.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun s(id: Int) = app.getString(id)

    /**
     * Polls for up to ten seconds until "some node shows text" equals shown. With shown false it
     * waits for the text to disappear.
     */
    private fun waitForText(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * close uses this to shut the activity after each test; it stays null when a test never
     * launches one, and then close does nothing.
     */
    private var opened: ActivityScenario<*>? = null

    private fun launch() { opened = ActivityScenario.launch(MainActivity::class.java) }

    @After
    fun close() {
        opened?.close()
    }

    private fun type(label: Int, text: String) = compose.onNodeWithText(s(label)).performTextInput(text)

    private fun fill(user: String, password: String) {
        type(R.string.username_label, user)
        type(R.string.password_label, password)
    }

    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()

    /**
     * Unlike click, this matches only nodes that have a click action; onNode fails when more than
     * one node matches.
     */
    private fun button(id: Int) = compose.onNode(hasText(s(id)) and hasClickAction()).performClick()

    /**
     * Goes through Me and Settings and scrolls the logout entry into view before tapping it. It
     * returns only once the login button shows, so the next typing lands in the login form.
     */
    private fun logout() {
        click(R.string.me)
        click(R.string.settings)
        compose.onNodeWithText(s(R.string.logout)).performScrollTo().performClick()
        waitForText(s(R.string.login_btn))
    }

    /**
     * Joins everything LocalStorage holds for one user id into one list: conversations, then
     * contacts, then the messages of conversation "c". An empty list means nothing is cached for
     * that user.
     */
    private fun cached(id: String) = LocalStorage(app).run { getCachedConversations(id) + getCachedContacts(id) + getCachedMessages(id, "c") }

    /** Signed-in alice with friend Bob and a chat with him on the server. */
    private fun aliceWithChat() = server.user("alice", signIn = true).also {
        // The ApiClient takes alice's token from LocalStorage, so the conversation with bob and
        // the friendship are both made as alice.
        val bob = server.user("bob", "Bob")
        ApiClient(app).run {
            setToken(LocalStorage(app).getToken())
            createConversation(bob.id)
            addFriend(bob.id)
        }
    }

    @Test
    fun registerLogoutAndLogInAgain() {
        // Registers from the login screen and reaches the empty chat list, logs out, then logs in
        // with the same credentials and reaches the chat list again.
        launch()
        click(R.string.no_account_register)
        fill("alice", "secret1")
        type(R.string.nickname_label, "Alice")
        button(R.string.register_btn)
        waitForText(s(R.string.no_chat_records))
        logout()
        fill("alice", "secret1")
        button(R.string.login_btn)
        waitForText(s(R.string.no_chat_records))
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // bob exists, so only the password is wrong; the text expected is the server's own
        // message, shown unchanged.
        server.user("bob")
        launch()
        fill("bob", "wrong")
        button(R.string.login_btn)
        waitForText("用户名或密码错误")
    }

    @Test
    fun emptyFieldIsRefusedAndNotSent() {
        launch()
        click(R.string.no_account_register)
        // A password of a single space counts as blank, so the form answers with fill_all_fields.
        fill("carol", " ")
        type(R.string.nickname_label, "Carol")
        button(R.string.register_btn)
        waitForText(s(R.string.fill_all_fields))
        // Had the blank password gone out, carol would exist and this would fail.
        type(R.string.password_label, "secret1")
        button(R.string.register_btn)
        waitForText(s(R.string.no_chat_records))
    }

    @Test
    fun logoutClearsCachedChatsAndContacts() {
        val me = aliceWithChat()
        launch()
        // waitForIdle lets pending work run on the main looper. The wait ends when alice has one
        // cached conversation and one cached contact, which makes 2, since conversation "c" has no
        // messages.
        compose.waitUntil(10_000) { compose.waitForIdle(); cached(me.id).size == 2 }
        logout()
        // After logout nothing at all may remain under alice's id.
        assertEquals(emptyList<Any>(), cached(me.id))
    }

    @Test
    fun savedTokenShowsCachedChatsAtOnceThenServers() {
        val me = aliceWithChat()
        // A stale conversation saved before launch; only the cache can make it appear.
        LocalStorage(app).saveConversations(me.id, listOf(Conversation(id = "old", name = "Cached chat")))
        // Server unreachable at start: what shows is the cache.
        System.setProperty("lpee.base.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/app/api")
        // The base URL set above uses a port that ServerSocket(0) found free and then closed, so
        // launch requests fail and the list can only come from the cache.
        launch()
        waitForText("Cached chat")
        // Once the app points at the test server again, leaving Chat and coming back reloads the
        // list. Bob's conversation from the server then replaces the cached one.
        server.server.pointAppHere()
        click(R.string.contacts)
        click(R.string.chat)
        waitForText("Bob")
        waitForText("Cached chat", shown = false)
    }

    @Test
    fun topLevelHelpersReturnServersAnswer() = runBlocking {
        aliceWithChat()
        val m = MainViewModel(app)
        assertEquals("Carol", registerResponse(m, "carol", "pw", "Carol").user?.nickname)
        assertEquals("carol", loginResponse(m, "carol", "pw").user?.username)
        val conv = loadConversationsList(m).single()
        assertEquals("Bob", conv.name)
        assertEquals(listOf("Bob"), loadContactsList(m).map { it.nickname })
        assertEquals(listOf("Bob"), searchUsersResult(m, "bo").map { it.nickname })
        // Sending goes over the socket, so it waits for isConnected first. It then polls every 20
        // ms until loadMessagesList returns the message, all within ten seconds.
        withTimeout(10_000) {
            m.isConnected.first { it }
            m.sendTextMessage(conv.id, "hi")
            while (loadMessagesList(m, conv.id).isEmpty()) delay(20)
        }
        assertEquals("hi", loadMessagesList(m, conv.id).single().content)
        assertTrue(createMomentSuccess(m, "hello", emptyList()))
        assertEquals(listOf("hello"), loadMomentsList(m).map { it.content })
        assertTrue(generateQrCodeResponse(m).data!!.code.isNotEmpty())
        // a holds 3 bytes and d/b holds 2, so a result of 5 shows cacheDirSize also counts files
        // in subfolders.
        val dir = File(app.cacheDir, "t")
        File(dir, "d").mkdirs()
        File(dir, "a").writeText("abc")
        File(dir, "d/b").writeText("de")
        assertEquals(5L, cacheDirSize(m, dir))
    }

    @Test
    fun apiClientErrorPaths() {
        // Each answer is queued just before the call that consumes it, so the calls get their
        // answers in order.
        val web = MockWebServer()
        fun answer(code: Int, body: String = "{}") = web.enqueue(MockResponse().setResponseCode(code).setBody(body))
        System.setProperty("lpee.base.url", web.url("/api").toString())
        val api = ApiClient(app)
        val file = File.createTempFile("upl", ".txt")
        // A 401 on login becomes a failed AuthResponse with message "HTTP 401".
        answer(401)
        assertEquals(AuthResponse(false, message = "HTTP 401"), api.login("a", "b"))
        // Each list call gets a 500 whose body does carry data, and it must still return an empty
        // list, so the status alone decides.
        val lists = listOf<() -> List<Any>>(api::getConversations, api::getContacts, { api.getMessages("c") }, { api.searchUsers("k") })
        for (call in lists) {
            answer(500, """{"data":[{}]}""")
            assertEquals(emptyList<Any>(), call())
        }
        // Then a 200 with an empty object and no data field must also give an empty list, and this
        // time getMoments is included.
        for (call in lists + api::getMoments) {
            answer(200)
            assertEquals(emptyList<Any>(), call())
        }
        // uploadFile returns null both for a 500 that carries data and for a 200 without it.
        answer(500, """{"data":"u"}""")
        assertEquals(null, api.uploadFile(file, "text/plain"))
        answer(200)
        assertEquals(null, api.uploadFile(file, "text/plain"))
        // The boolean calls get a 500 whose body claims success and isFriend true, and each must
        // still report false.
        for (call in listOf({ api.register("a", "b", "c").success }, { api.changePassword("a", "b").success }, { api.addFriend("u").success }, { api.checkFriend("u") })) {
            answer(500, """{"success":true,"data":{"isFriend":true}}""")
            assertFalse(call())
        }
        // Every answer, the failed ones too, gave its connection back, so all went over the first.
        assertEquals((0 until web.requestCount).toList(), List(web.requestCount) { web.takeRequest().sequenceNumber })
        web.shutdown()
    }

    @Test
    fun localStorageCachesPerUserAndKeepsNewest200Messages() {
        val st = LocalStorage(app)
        // u1 is a prefix of u11, so clearing u1 must leave u11's data untouched.
        for (u in listOf("u1", "u11")) st.run {
            saveConversations(u, listOf(Conversation(id = "c")))
            saveContacts(u, listOf(Contact(u)))
            saveMessages(u, "c", listOf(Message(id = "m")))
        }
        st.clearUserData("u1")
        assertEquals(emptyList<Any>(), cached("u1"))
        assertEquals(listOf(Conversation(id = "c"), Contact("u11"), Message(id = "m")), cached("u11"))
        // 150 messages are saved and 100 more appended, which gives ids 1 to 250.
        st.saveMessages("u1", "t", (1..150).map { Message(id = "$it") })
        (151..250).forEach { st.appendMessage("u1", "t", Message(id = "$it")) }
        // A second 250 replaces the first one in place and carries content "a".
        st.appendMessage("u1", "t", Message(id = "250", content = "a"))
        // Saving again merges by id: 100 takes content "s" in its current position and 251 is
        // added. That makes 251 ids, of which the newest 200, 52 to 251, remain.
        st.saveMessages("u1", "t", listOf(Message(id = "100", content = "s"), Message(id = "251")))
        val kept = st.getCachedMessages("u1", "t")
        assertEquals((52..251).map { "$it" }, kept.map { it.id })
        assertEquals(listOf("s", "a"), kept.map { it.content }.filter { it.isNotEmpty() })
    }
}
