/*
 * Drives the discover tab of MainActivity under Robolectric against local test servers. start()
 * registers Alice, saves her session, launches the activity and opens the tab. Each test then
 * works the UI through Compose semantics, while a second client made by bob() acts on the same
 * server as another user. The QR tests write a PNG of a login code and name it in the
 * lpee.camera.image property, which ProcessCameraProvider reads and feeds to the app's analyzer as
 * frames. Waits poll the semantics tree for up to ten seconds, so network replies are awaited
 * rather than assumed.
 */
package com.lt.lpee

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lt.lpee.data.api.ApiClient
import com.lt.lpee.ui.discover.QRCodeAnalyzer
import com.lt.lpee.ui.discover.StopPollingAndBack
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    /**
     * Second server whose QR codes expire after one millisecond; only the expiry branch of
     * qrPollingStopsOnBackAndEndsOnServerStatus switches the app to it.
     */
    private val short = TestServer(qrLifetimeMillis = 1)
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    /**
     * Rules start from the outside in: short, then server, and each points the app at itself, so
     * server is the one in use by default. Compose is innermost, so its activity ends before
     * either server shuts down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(short).around(server).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var act: Activity
    private lateinit var vm: MainViewModel
    private fun s(id: Int) = app.getString(id)
    /**
     * True when at least one node matches; unlike an assertion it never fails, so it can be
     * polled.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds and throws on timeout, giving network replies and recompositions
     * time to land.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(10_000) { has(m) }
    /**
     * Requiring a click action keeps a title or label with the same text from matching.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun tap(text: String) = button(text).performClick()
    private fun back() = compose.onNodeWithContentDescription(s(R.string.back)).performClick()
    /**
     * Registers name with the default password secret1 and logs in with that same password; the
     * User returned by user() is not needed.
     */
    private fun token(t: TestServer, name: String) = t.user(name).let { t.server.loginToken(name, "secret1") }
    /**
     * A separate API client signed in as Bob on the main server, used to act as another person
     * while the app stays signed in as Alice.
     */
    private fun bob() = ApiClient(app).apply { setToken(token(server, "Bob")) }

    /** Launches the app signed in as Alice, on the discover tab. */
    private fun start(): ActivityScenario<MainActivity> {
        // signIn saves Alice's token and user before launch, so the activity opens with a session.
        server.user("alice", "Alice", signIn = true)
        return ActivityScenario.launch(MainActivity::class.java).onActivity {
            act = it
            // Kept in vm so tests can read the view model's state flows directly.
            vm = ViewModelProvider(it)[MainViewModel::class.java]
        }.also { compose.onNodeWithText(s(R.string.discover)).performClick() }
    }

    @Test
    fun discoverEntriesOpenScreensOrToast() {
        start()
        // Each entry must show a node that only its screen has, then back() returns before the
        // next tap.
        tap(s(R.string.yaochi)); waitFor(hasContentDescription(s(R.string.post))); back()
        tap(s(R.string.video_channel)); waitFor(hasContentDescription(s(R.string.play))); back()
        tap(s(R.string.scan)); waitFor(hasText(s(R.string.scan_title))); back()
        // Shake opens no screen; Robolectric records the toast, whose text must be the
        // feature-in-development string.
        tap(s(R.string.shake))
        assertEquals(s(R.string.feature_developing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun yaochiFeedLikeCommentPostAndPreview() {
        // Bob posts before Alice launches, so the moment is already there on the first feed load.
        bob().createMoment("Hi from Bob", emptyList())
        start()
        tap(s(R.string.yaochi))
        waitFor(hasText("Hi from Bob")); compose.onNodeWithText("Bob").assertExists()
        val like = s(R.string.like)
        // The like button's label carries the count: one tap must turn 0 into 1, and a second tap
        // must turn it back to 0.
        tap("$like 0"); waitFor(hasText("$like 1")); tap("$like 1"); waitFor(hasText("$like 0"))
        val field = compose.onNode(hasSetTextAction())
        // A blank comment is sent first; the count check below shows that it added nothing.
        field.performTextInput(" "); tap(s(R.string.comment_send))
        field.performTextInput("Nice"); tap(s(R.string.comment_send))
        waitFor(hasText("Nice"))
        // Exactly one comment line prefixed with Alice's name means only Nice was posted.
        compose.onAllNodesWithText("Alice: ").fetchSemanticsNodes().let { assertEquals(1, it.size) }

        compose.onNodeWithContentDescription(s(R.string.post)).performClick()
        compose.onNodeWithText(s(R.string.write_something)).performTextInput("My post")
        tap(s(R.string.add_image))
        // Robolectric records the picker launch instead of running it, so the test answers it
        // itself.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Three arbitrary bytes are enough, because the test checks where the upload ends up, not
        // the image.
        val file = File(app.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Returns a file URI as if the user had picked that file.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Publish is tapped only once it is enabled, since a click on a disabled node does
        // nothing.
        waitFor(hasText(s(R.string.publish)) and isEnabled())
        tap(s(R.string.publish))
        waitFor(hasText("My post"))
        // The moment at index 0 must hold exactly one image, served under the test server's
        // /files/ path.
        assertTrue(vm.moments.value[0].images.single().startsWith(server.server.baseUrl + "/files/"))
        // The image may lie below the visible area, so it is scrolled to before the tap that opens
        // the preview.
        compose.onNodeWithContentDescription(s(R.string.image)).performScrollTo().performClick()
        waitFor(hasText(s(R.string.close)))
        compose.onNodeWithText(s(R.string.close)).performClick()
        // Waits for the close button to vanish, so the preview is really dismissed before back().
        compose.waitUntil(10_000) { !has(hasText(s(R.string.close))) }
        // Seeing the scan entry again means back reached the discover tab.
        back(); waitFor(hasText(s(R.string.scan)))
    }

    @Test
    fun videoChannelLikeFollowPlay() {
        start()
        tap(s(R.string.video_channel))
        // All of these texts must be shown before any tap.
        listOf("清晨的云海，一起看日出", "山间小记", "86", "42").forEach { waitFor(hasText(it)) }
        // Tapping the node labelled 1280 must change it to 1281, and a second tap must bring it
        // back to 1280.
        tap("1280"); waitFor(hasText("1281")); tap("1281"); waitFor(hasText("1280"))
        val followed = s(R.string.friend_added)
        // Taps the first add-friend button; its label must become friend_added, and tapping that
        // label must make it disappear again.
        compose.onAllNodes(hasText(s(R.string.add_friend)) and hasClickAction())[0].performClick()
        waitFor(hasText(followed)); tap(followed)
        compose.waitUntil(10_000) { !has(hasText(followed)) }
        compose.onAllNodes(hasContentDescription(s(R.string.play)))[0].performClick()
        val play = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        assertEquals("https://media.lpee.example/videos/v1/video.mp4", play.dataString)
        back(); waitFor(hasText(s(R.string.scan)))
    }

    @Test
    fun qrLoginScanConfirmAndRescan() {
        val web = bob()
        // Bob's client creates a login code on the server, and Alice's app has to scan and confirm
        // it.
        val code = web.createQRCode().data!!.code
        val png = File(app.cacheDir, "qr.png")
        val bits = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(240, 240, BufferedImage.TYPE_BYTE_GRAY)
        // Module pixels are painted 0 (black) and all others -1 (every bit set, white).
        for (x in 0 until 240) for (y in 0 until 240) img.setRGB(x, y, if (bits[x, y]) 0 else -1)
        ImageIO.write(img, "png", png)
        // ProcessCameraProvider checks this property before every frame and, while an analysis use
        // case is bound, hands the decoded image to it every 200 ms.
        System.setProperty("lpee.camera.image", png.path)
        try {
            // use closes the scenario, which ends the activity and its camera binding before
            // finally clears the property.
            start().use {
                tap(s(R.string.scan))
                val pending = hasText(s(R.string.auto_scan))
                waitFor(pending)
                // The scan screen first shows the auto-scan text together with Alice's own code
                // content from qrCodeData; first is kept so a new code can be told apart after
                // rescan.
                val first = vm.qrCodeData.value!!.qrContent
                compose.onNodeWithText(first).assertExists()
                // Robolectric starts with CAMERA not granted, so the permission text appears
                // first.
                waitFor(hasText(s(R.string.need_camera_permission)))
                shadowOf(app).grantPermissions(CAMERA) // as the system dialog would
                tap(s(R.string.grant_permission))
                // Once the camera is bound, the fed frames are decoded and the scanned code itself
                // is shown.
                waitFor(hasText(code))
                button(s(R.string.confirm)).performScrollTo().performClick()
                waitFor(hasText(s(R.string.login_confirmed)))
                // Bob's client must see the server report the code as confirmed.
                assertEquals("confirmed", web.checkQRStatus(code).data!!.status)
                button(s(R.string.rescan)).performScrollTo().performClick()
                // Rescan must bring back the pending view with a newly issued code, not the first
                // one.
                compose.waitUntil(10_000) { has(pending) && vm.qrCodeData.value!!.qrContent != first }
                compose.onNodeWithText(vm.qrCodeData.value!!.qrContent).assertExists()
                back(); waitFor(hasText(s(R.string.scan)))
            }
        } finally {
            System.clearProperty("lpee.camera.image")
        }
    }

    @Test
    fun qrPollingStopsOnBackAndEndsOnServerStatus() {
        // Built directly, without an activity, and signed in as a newly registered alice on the
        // main server.
        val vm = MainViewModel(app).apply { apiClient.setToken(token(server, "alice")) }
        val looper = shadowOf(Looper.getMainLooper())
        // Waits up to 10 real seconds until qrStatus equals status. Each round moves the paused
        // main looper forward by step seconds, which runs any poll that has come due, then sleeps
        // 20 ms so background network calls can finish. With step 0, only tasks that are already
        // due run.
        fun await(status: String, step: Long = 0) {
            val end = System.currentTimeMillis() + 10_000
            while (vm.qrStatus.value != status) {
                assertTrue("no $status", System.currentTimeMillis() < end)
                looper.idleFor(Duration.ofSeconds(step)); Thread.sleep(20)
            }
        }
        vm.showQRLogin(); await("pending")
        // Builds the back handler and invokes it at once.
        StopPollingAndBack(vm, vm::hideQRLogin)()
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime) // no poll left
        // The handler also ran hideQRLogin, which closed the QR view.
        assertFalse(vm.showQRLogin.value)

        vm.showQRLogin(); await("pending")
        // Bob confirms the very code that Alice's view model shows, so her next poll must report
        // confirmed_by_other and set an error text.
        bob().confirmQRCode(vm.qrCodeData.value!!.code)
        await("confirmed_by_other", 2)
        assertTrue(vm.qrError.value.isNotEmpty())

        // Switches the app to the server whose codes expire after 1 ms and signs in there as
        // carol, so the next code is already expired when it is polled.
        short.server.pointAppHere()
        vm.apiClient.setToken(token(short, "carol"))
        vm.showQRLogin(); await("expired", 2)
    }

    @Test
    fun analyzerIgnoresFrameWithoutCode() {
        var found = false
        var closed = false
        // An all-zero 64x64 luminance frame holds no QR code, so the callback must not fire. The
        // image must still be closed, since ImageAnalysis hands over no further frame until the
        // previous one is closed.
        QRCodeAnalyzer { found = true }.analyze(object : ImageProxy {
            override val width = 64
            override val height = 64
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.allocate(64 * 64)
                override val rowStride = 64
                override val pixelStride = 1
            })
            override fun close() { closed = true }
        })
        assertFalse(found)
        assertTrue(closed)
    }
}
