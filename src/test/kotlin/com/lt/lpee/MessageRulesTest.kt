/*
 * Exercises MainViewModel's message rules without any UI. handleNewMessageBranches calls the
 * private handleNewMessage through reflection on state set by hand.
 * lateRepliesDoNotReplaceTheListShown serves the API from a MockWebServer with scripted delays.
 * timeLabelThresholds checks formatTimeLabel on both sides of each bucket's bound. Private state
 * flows are reached by field name, so renaming those fields breaks these tests.
 */
package com.lt.lpee

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.*
import com.lt.lpee.ui.chat.formatTimeLabel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageRulesTest {
    @get:Rule
    val server = TestServer()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Reads a private MutableStateFlow of the view model by field name, so a test can set state
     * that normally comes from login or navigation. The cast is unchecked, so the type argument
     * must match the field.
     */
    private fun <T> MainViewModel.state(name: String) =
        MainViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as MutableStateFlow<T>

    @Test
    fun handleNewMessageBranches() {
        val vm = MainViewModel(app)
        fun <T> state(name: String) = vm.state<T>(name)
        // Signed in as user a, with conversation c open.
        state<User?>("_currentUser").value = User(id = "a")
        state<String>("_currentConversationId").value = "c"
        val handle = MainViewModel::class.java.getDeclaredMethod("handleNewMessage", Message::class.java).apply { isAccessible = true }
        fun receive(vararg m: Message) = m.forEach { handle.invoke(vm, it) }

        vm.sendTextMessage("c", "one")
        vm.sendTextMessage("c", "two")
        // Both local sends start with status 0. An incoming message from a itself with status 1 is
        // matched to the oldest pending send, which keeps its text one and takes status 1, while
        // two stays at 0.
        receive(Message("m1", "c", "a", status = 1))
        assertEquals(listOf("one/1", "two/0"), vm.currentMessages.value.map { "${it.content}/${it.status}" })
        // Expected results: the second m1 only sets the timestamp to 6; m2 claims the still
        // pending two; the status-only m1 raises the status to 2 without touching that timestamp;
        // unknown matches nothing and is dropped; the second b1 replaces the first, so hi! appears
        // once; x1 belongs to conversation d and stays out of the shown list.
        receive(
            Message("m1", "c", "a", timestamp = 6, status = 1),
            Message("m2", "c", "a", timestamp = 7, status = 1),
            Message("m1", status = 2),
            Message("unknown", status = 2),
            Message("b1", "c", "b", content = "hi"),
            Message("b1", "c", "b", content = "hi!"),
            Message("x1", "d", "b", content = "elsewhere"),
        )
        assertEquals(
            listOf("m1/one/2/6", "m2/two/1/7", "b1/hi!/0/0"),
            vm.currentMessages.value.map { "${it.id}/${it.content}/${it.status}/${it.timestamp}" }
        )
        // Every message is also cached per user and conversation: c's cache equals the shown list,
        // and d's cache holds only x1.
        val cache = LocalStorage(app)
        assertEquals(vm.currentMessages.value, cache.getCachedMessages("a", "c"))
        assertEquals(listOf("x1"), cache.getCachedMessages("a", "d").map { it.id })
    }

    @Test
    fun lateRepliesDoNotReplaceTheListShown() {
        val web = MockWebServer()
        val conversationFetches = AtomicInteger()
        // Answers every request with a one-item list whose id is the last path segment plus -1.
        // Conversation-list fetches are named old for the first fetch and new for later ones. The
        // reply for a is delayed 500 ms, the reply for old 300 ms, and all others come at once.
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val last = request.requestUrl!!.pathSegments.last()
                // The first conversation list is answered late, and older than the second.
                val id = if (last != "conversations") last else if (conversationFetches.getAndIncrement() == 0) "old" else "new"
                return MockResponse().setBody("""{"success":true,"data":[{"id":"$id-1"}]}""")
                    .setHeadersDelay(mapOf("a" to 500L, "old" to 300L)[id] ?: 0L, TimeUnit.MILLISECONDS)
            }
        }
        // Points the API at the mock server before the view model is built.
        System.setProperty("lpee.base.url", web.url("/api").toString())
        val vm = MainViewModel(app)
        vm.state<User?>("_currentUser").value = User(id = "u")
        vm.loadConversations()
        // Waits until the first conversation fetch has reached the server, so old is certain to be
        // the delayed reply.
        while (conversationFetches.get() == 0) Thread.sleep(10)
        // Requests go out in this order: old list, a's messages (500 ms), new list (immediate),
        // b's messages (immediate). The old list and a's messages therefore land after the newer
        // results.
        vm.selectConversation("a")
        vm.loadConversations()
        vm.selectConversation("b")
        val cache = LocalStorage(app)
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper so posted updates apply, until both conversations are cached and a
        // list is shown, or until 10 seconds pass.
        while ((listOf("a", "b").any { cache.getCachedMessages("u", it).isEmpty() } || vm.conversations.value.isEmpty()) &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // a's late reply is still cached, but neither it nor the old list replaces what is shown.
        assertEquals(listOf("a-1"), cache.getCachedMessages("u", "a").map { it.id })
        assertEquals(listOf("b-1"), vm.currentMessages.value.map { it.id })
        assertEquals(listOf("new-1"), vm.conversations.value.map { it.id })
        web.shutdown()
    }

    @Test
    fun timeLabelThresholds() {
        val now = 1_000_000_000_000L
        // Formats a string resource with integer arguments.
        fun s(id: Int, vararg n: Int) = app.getString(id, *n.toTypedArray())
        // Each pair is an age in milliseconds and its expected label. Under 60,000 is just now.
        // Minutes are whole minutes, so 3,599,999 ms (59.99 min) gives 59, and hours work the same
        // way up to 86,399,999 ms (23.99 h). From 86,400,000 to 172,799,999 the label is
        // yesterday, and from 172,800,000 on a date is shown.
        listOf(
            59_999L to s(R.string.just_now), 60_000L to s(R.string.minutes_ago, 1),
            3_599_999L to s(R.string.minutes_ago, 59), 3_600_000L to s(R.string.hours_ago, 1),
            86_399_999L to s(R.string.hours_ago, 23), 86_400_000L to s(R.string.yesterday),
            172_799_999L to s(R.string.yesterday),
        ).forEach { (ago, label) -> assertEquals(label, formatTimeLabel(app, now - ago, now)) }
        // 2001-09-07 01:46 UTC, either date in the local zone
        assertTrue(formatTimeLabel(app, now - 172_800_000L, now).matches(Regex("2001-09-0[67]")))
    }
}
