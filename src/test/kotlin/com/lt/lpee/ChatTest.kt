/*
 * Checks chatting end to end: alice uses MainActivity while bob acts through his own ApiClient and
 * WebSocketClient against the TestServer rule. users creates both accounts and, if asked, their
 * conversation. launch opens the activity, takes its MainViewModel and waits for the socket before
 * opening Bob's chat. Tests drive the compose UI, watch vm.currentMessages and compare against
 * what bob fetches from the server. Media tests feed results through Robolectric shadows, and the
 * service test calls ChatService's handler by reflection to try each setting.
 */
package com.lt.lpee

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.api.ApiClient
import com.lt.lpee.data.api.WebSocketClient
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.*
import com.lt.lpee.service.ChatService
import java.io.File
import java.net.URL
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * users and launch fill these in. JUnit makes a fresh instance for each test, so nothing
     * carries over between tests.
     */
    private var aliceId = ""
    private lateinit var bob: ApiClient
    private lateinit var bobWs: WebSocketClient
    private var conv = ""
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: MainViewModel

    private fun s(id: Int) = app.getString(id)
    // waitForIdle runs the main looper, where coroutines resume
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); c() }
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    /**
     * n lets a test wait for a second read or sent mark, not only the first.
     */
    private fun waitFor(text: String, n: Int = 1) = until { count(hasText(text)) >= n }
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun tapIcon(id: Int) = compose.onNodeWithContentDescription(s(id)).performClick()
    /**
     * type defaults to 0; the image case passes MessageType.IMAGE.value.
     */
    private fun bobSays(text: String, type: Int = 0) = bobWs.sendMessage(Message(conversationId = conv, type = type, content = text))

    /** Alice is signed in, Bob has a socket open; with [chat] their conversation exists. */
    private fun users(chat: Boolean = true) {
        aliceId = server.user("alice", "Alice", signIn = true).id
        server.user("bob", "Bob")
        // Bob's token comes straight from the server's login, not through the app.
        val token = server.server.loginToken("bob", "secret1")
        bob = ApiClient(app).apply { setToken(token) }
        // Bob's socket ignores whatever it receives and is only used to send.
        bobWs = WebSocketClient({}, {}).apply { this.token = token; connect() }
        // Bob creates the conversation, so alice learns of it from the server; the !! fails setup
        // if creation returns null.
        if (chat) conv = bob.createConversation(aliceId)!!.id
    }

    private fun launch(openChat: Boolean = true) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // ViewModelProvider on the activity yields the same MainViewModel the screen uses, so the
        // test sees its state.
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // Sending needs the socket, so every launch waits for isConnected first.
        until { vm.isConnected.value }
        if (openChat) {
            waitFor("Bob")
            tap("Bob")
        }
    }

    /** Waits for the echo of Alice's message of [type]; returns it as the server has it. */
    private fun echoed(type: MessageType): Message {
        // Waits until a message of this type has a status above 0. It then checks that this
        // message equals the last one bob fetches in every field except status, and returns the
        // server's copy.
        until { vm.currentMessages.value.any { it.type == type.value && it.status > 0 } }
        val mine = vm.currentMessages.value.first { it.type == type.value }
        return bob.getMessages(conv).last().also { assertEquals(mine.copy(status = 0), it.copy(status = 0)) }
    }

    @Test
    fun chatListShowsConversationsAndOpensChat() {
        users(chat = false)
        launch(openChat = false)
        waitFor(s(R.string.no_chat_records))
        conv = bob.createConversation(aliceId)!!.id
        bobSays("hi")
        bobSays("[image] a.jpg", MessageType.IMAGE.value)
        // In the list, an image shows as its label in square brackets rather than its content
        // text.
        val preview = "[" + s(R.string.image) + "]"
        waitFor(preview)
        // Bob, the unread count 2 and just_now each appear exactly once in the row.
        listOf("Bob", "2", s(R.string.just_now)).forEach { assertEquals(1, count(hasText(it))) }
        tap("Bob")
        waitFor("hi")
        // After the chat has been opened and left, the unread count 2 must disappear from the row.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor(preview)
        until { count(hasText("2")) == 0 }
    }

    @Test
    fun chatSendsTextReceivesLiveAndShowsReadStatus() {
        users()
        launch()
        waitFor(s(R.string.no_messages))
        // hasSetTextAction finds the message field, and the same node is reused below.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("hello")
        tapIcon(R.string.send)
        waitFor("hello")
        // input_hint appearing again shows the field was cleared after sending.
        waitFor(s(R.string.input_hint))
        waitFor(s(R.string.sent))
        // Whitespace alone is not sent, so there is still one message.
        field.performTextInput("  ")
        tapIcon(R.string.send)
        assertEquals(1, vm.currentMessages.value.size)
        field.performTextReplacement("again")
        // The IME action also sends, which brings a second sent mark.
        field.performImeAction()
        waitFor(s(R.string.sent), 2)
        bobSays("yo")
        waitFor("yo")
        // Bob fetching the conversation is what turns both of alice's messages to read.
        bob.getMessages(conv)
        waitFor(s(R.string.read), 2)
    }

    @Test
    @Config(shadows = [Recorder::class])
    fun morePanelSendsImageAndVoice() {
        users()
        launch()
        val picked = File(app.filesDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        tapIcon(R.string.more)
        tap(s(R.string.image))
        // The picker's result comes back through the activity's shadow as RESULT_OK with the
        // file's uri.
        scenario.onActivity {
            shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        }
        val image = echoed(MessageType.IMAGE)
        assertTrue(URL(image.fileUrl).readBytes().contentEquals(picked.readBytes()))

        tapIcon(R.string.more)
        tap(s(R.string.voice))
        // Denying the record permission must only show need_record_permission; after it is
        // granted, the same tap starts recording.
        scenario.onActivity { a ->
            shadowOf(a).lastRequestedPermission.run { a.onRequestPermissionsResult(requestCode, requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        }
        until { ShadowToast.getTextOfLatestToast() == s(R.string.need_record_permission) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(s(R.string.voice))
        waitFor(s(R.string.voice) + "…")
        // Five seconds of recording
        Class.forName("com.lt.lpee.ui.chat.ChatInputHelpersKt").getDeclaredField("recordStartTime")
            .apply { isAccessible = true }.run { setLong(null, getLong(null) - 5000) }
        // The second tap stops the recording and sends it; recordStartTime was moved back 5000 ms,
        // so the duration is at least 5.
        tap(s(R.string.voice))
        val voice = echoed(MessageType.VOICE)
        assertTrue(voice.duration >= 5)
        assertTrue(URL(voice.fileUrl).readBytes().contentEquals(RECORDED))
    }

    /** Robolectric's MediaRecorder writes no file; this one leaves [RECORDED]. */
    @Implements(MediaRecorder::class)
    class Recorder : ShadowMediaRecorder() {
        /**
         * Calls super.stop first, then writes RECORDED to outputPath so that there is a file to
         * upload.
         */
        @Implementation
        override fun stop() = super.stop().also { File(outputPath).writeBytes(RECORDED) }
    }

    @Test
    fun serviceNotifiesAndVibratesAsSettingsSay() {
        users()
        // Sound and vibration are off before the service starts.
        val settings = LocalStorage(app).apply { saveSoundEnabled(false); saveVibrationEnabled(false) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The service gets alice's token through the "token" extra.
        val service = Robolectric.buildService(ChatService::class.java, Intent().putExtra("token", server.server.loginToken("alice", "secret1")))
            .create().startCommand(0, 1).get()
        bob.addFriend(aliceId)
        // Bob seeing alice online shows that the service's socket is connected before he sends.
        until { bob.getContacts().single().status == "online" }
        bobSays("one")
        until { notifications.size() == 1 }
        assertEquals("Bob", shadowOf(notifications.allNotifications[0]).contentTitle)
        // Vibration is off, so the first notification brings 0 ms of vibration.
        assertEquals(0L, vibrator.milliseconds)
        // The rest goes straight to the handler: nothing to wait for
        val handler = ChatService::class.java.getDeclaredMethod("onNewMessage", Message::class.java).apply { isAccessible = true }
        // Each call hands the handler a message in conv from the given sender, with the text as
        // its content.
        fun from(sender: String, text: String) = handler.invoke(service, Message(text, conv, sender, content = text))
        // With notifications off, a message adds no notification even though vibration is on.
        settings.saveNotificationEnabled(false)
        settings.saveVibrationEnabled(true)
        from("b", "two")
        assertEquals(1, notifications.size())
        settings.saveNotificationEnabled(true)
        // Neither alice's own message nor one with an empty sender is notified.
        from(aliceId, "mine")
        from("", "status")
        assertEquals(1, notifications.size())
        // With both settings on, a message from another sender adds a second notification with its
        // text and 200 ms of vibration.
        from("b", "three")
        assertEquals("three", shadowOf(notifications.allNotifications[1]).contentText)
        assertEquals(200L, vibrator.milliseconds)
    }

}

/**
 * The Recorder shadow writes these two bytes, and the voice test compares the upload with them.
 */
private val RECORDED = byteArrayOf(4, 5)
