/*
 * Checks the Me tab and the settings screens of MainActivity against a test server with Bob signed
 * in, plus a few pure rules from the view model and the settings code. open() closes any earlier
 * scenario, launches the activity afresh and taps through a path of string resources. close() runs
 * between launches and after each test, dropping statics that would tie a later view model to an
 * earlier Application. Each setting is checked on screen, in LocalStorage, and again through a new
 * activity or view model to prove it was saved.
 */
package com.lt.lpee

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.R.string.*
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.User
import com.lt.lpee.ui.settings.passwordChangeError
import java.io.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var me: User
    private lateinit var sc: ActivityScenario<MainActivity>

    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Waits up to 10 seconds for each text in turn; several nodes may share a text.
     */
    private fun see(vararg t: String) = t.forEach {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * Scrolls to the node before clicking unless scroll is false. That is needed for nodes with no
     * scrollable ancestor, where performScrollTo fails.
     */
    private fun tap(id: Int, scroll: Boolean = true) =
        compose.onNode(hasText(s(id)) and hasClickAction()).run { if (scroll) performScrollTo() else this }.performClick()
    /**
     * Idles the main looper inside the wait, so a toast posted from a coroutine is shown before
     * its text is compared.
     */
    private fun toast(id: Int) = compose.waitUntil(10_000) { idle(); ShadowToast.getTextOfLatestToast() == s(id) }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun vm(): MainViewModel {
        lateinit var v: MainViewModel
        // onActivity runs on the main thread and returns only after it has run, so v is set before
        // it is read.
        sc.onActivity { v = ViewModelProvider(it)[MainViewModel::class.java] }
        return v
    }

    @After
    fun close() {
        // close() is also called by open() before each launch, hence the check. The activity is
        // closed and the main looper drained before statics are dropped.
        if (::sc.isInitialized) sc.close()
        idle()
        dropStaleApplication()
    }

    /** Starts the app with Bob signed in, opens Me, then [path]. */
    private fun open(vararg path: Int) {
        // Bob is registered and signed in only on a test's first open; a later open relaunches
        // with the session already saved.
        if (!::me.isInitialized) me = server.user("bob", "Bob", signIn = true)
        close()
        sc = ActivityScenario.launch(MainActivity::class.java)
        see(s(R.string.me))
        // The Me tab is tapped without scrolling, then each entry of path in turn with scrolling.
        tap(R.string.me, false)
        path.forEach { tap(it) }
    }

    @Test
    fun meTabShowsUserAndEntries() {
        open()
        see("Bob", "${s(user_id)}: ${me.id}")
        tap(album)
        toast(feature_developing)
        tap(settings)
        see(s(dark_mode))
    }

    @Test
    fun settingsAreAppliedAndKept() {
        open(settings)
        val st = LocalStorage(app)
        val switches = compose.onAllNodes(isToggleable())
        // Switches in on-screen order: 0 is dark mode, and 1 to 3 are notification, sound and
        // vibration, which start on and are turned off by one click each.
        switches[0].performClick()
        assertTrue(vm().isDarkMode.value && st.getDarkMode())
        (1..3).forEach { switches[it].performClick() }
        assertFalse(st.getNotificationEnabled() || st.getSoundEnabled() || st.getVibrationEnabled())

        // Reads the font scale of the density used to lay out the dark-mode label, which is the
        // scale the app applied.
        val scale = {
            val r = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText(s(dark_mode)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(r) }
            r[0].layoutInput.density.fontScale
        }
        val before = scale()
        tap(font_size)
        see(s(font_small), s(font_large))
        tap(font_extra_large, false)
        // before is the base scale times FONT_SCALES[1], the starting size. Dividing that out and
        // multiplying by FONT_SCALES[3] gives the expected extra-large scale.
        MainActivity.FONT_SCALES.run { assertEquals(before / this[1] * this[3], scale(), 1e-3f) }
        assertEquals(3, st.getFontSize())
        see(s(simplified_chinese))

        app.cacheDir.listFiles()!!.forEach { it.deleteRecursively() }
        // 3072 bytes in an emptied cache must be labelled 3 KB.
        File(app.cacheDir, "c").writeBytes(ByteArray(3072))
        // Every Dispatchers.IO thread waits at the gate: the size stays unknown until it opens.
        val gate = CountDownLatch(1)
        // Dispatchers.IO allows max(64, cores) threads by default, so this many blocked coroutines
        // hold all of them. The 30-second timeout frees the threads even if the gate is never
        // opened.
        repeat(maxOf(64, Runtime.getRuntime().availableProcessors())) { GlobalScope.launch(Dispatchers.IO) { gate.await(30, SECONDS) } }
        tap(storage)
        see(s(calculating))
        gate.countDown()
        see(s(cache_size, "3 KB"))
        tap(clear_cache, false)
        toast(cache_cleared)
        see(s(cache_size, "0 KB"))
        // Clearing must empty the cache directory itself, not only the label.
        assertEquals(0, app.cacheDir.list()!!.size)

        // A fresh launch must restore dark mode from storage.
        open()
        assertTrue(vm().isDarkMode.value)
    }

    @Test
    fun changePasswordInAccountSecurity() {
        open(settings, account_security)
        see(me.username, me.id)
        assertEquals(2, compose.onAllNodesWithText(s(not_bound)).fetchSemanticsNodes().size)
        tap(change_password)
        val ok = { tap(confirm, false) }
        // Confirming with every field empty must show fill_all_fields.
        ok()
        see(s(fill_all_fields))
        val old = compose.onNodeWithText(s(old_password))
        old.performTextInput("wrong1")
        listOf(new_password, confirm_new_password).forEach { compose.onNodeWithText(s(it)).performTextInput("newpw1") }
        ok()
        // A wrong old password is rejected, and the rejection text is shown inside change_failed.
        see(s(change_failed, "原密码错误"))
        old.performTextClearance()
        old.performTextInput("secret1")
        ok()
        toast(password_changed)
        // Logging in with the new password must succeed, while loginToken must throw for the old
        // one.
        server.server.loginToken("bob", "newpw1")
        assertThrows(IllegalArgumentException::class.java) { server.server.loginToken("bob", "secret1") }
    }

    @Test
    fun aboutShowsAppInfo() {
        open(settings, about)
        see(s(lpee_version, "1.0.0"), *listOf(
            app_name, app_intro, features, feature_im, feature_im_desc, feature_group, feature_group_desc, feature_yaochi,
            feature_yaochi_desc, feature_dark_mode, feature_dark_mode_desc, feature_cache, feature_cache_desc, copyright,
            all_rights_reserved
        ).map { s(it) }.toTypedArray())
    }

    @Test
    fun passwordChecksInOrder() {
        // Every case also breaks later rules, which proves the order. The empty first field wins
        // over a short, mismatched pair. 12345 (five characters) is reported as too short before
        // its mismatch with 5. A mismatch wins over the new value equalling the old. Only 123456
        // given twice passes, with null.
        val (e, a) = ::passwordChangeError to "abcdef"
        assertEquals(
            listOf(fill_all_fields, password_min_length, password_not_match, password_same_as_old, null),
            listOf(e("", "1", "2"), e(a, "12345", "5"), e(a, a, "abc"), e(a, a, a), e(a, "123456", "123456"))
        )
    }

    @Test
    fun cacheSizeLabels() {
        val vm = MainViewModel(app)
        val dir = app.cacheDir.apply { listFiles()!!.forEach { it.deleteRecursively() } }
        // Adds a file of the given length without writing data, asks the view model for the cache
        // size, and waits for the callback while idling the main looper. Files are not removed
        // between calls, so sizes add up.
        fun label(name: String, length: Long): String? {
            File(dir, name).apply { parentFile!!.mkdirs() }.let { RandomAccessFile(it, "rw").use { f -> f.setLength(length) } }
            var r: String? = null
            vm.getCacheSize { r = it }
            compose.waitUntil(10_000) { idle(); r != null }
            return r
        }
        assertEquals("1023 KB", label("a", 1023L * 1024))
        // 1023 KB plus 1024 bytes in a subdirectory makes 1024 KB, shown as 1 MB, so nested files
        // count too.
        assertEquals("1 MB", label("d/b", 1024))
        // Then 2L shl 30 = 2,147,483,648 bytes are added to the 1 MB already there, about 2.0005
        // GB, which is labelled 2 GB.
        assertEquals("2 GB", label("c", 2L shl 30))
    }

    @Test
    fun settingsKeptForNewViewModel() {
        // One view model changes every setting. A second one, built afterwards, must read them
        // back from storage: dark mode on, the three toggles off and font size 0.
        MainViewModel(app).run { toggleDarkMode(); toggleNotificationEnabled(); toggleSoundEnabled(); toggleVibrationEnabled(); setFontSize(0) }
        MainViewModel(app).run {
            assertEquals(listOf(true, false, false, false, 0), listOf(isDarkMode, notificationEnabled, soundEnabled, vibrationEnabled, fontSize).map { it.value })
        }
    }
}
