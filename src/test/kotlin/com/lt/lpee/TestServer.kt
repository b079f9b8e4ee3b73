/*
 * Ties a chat server to one test's lifetime as a JUnit rule. before() clears statics left by
 * earlier tests, starts the server and points the app at it; after() shuts it down and clears the
 * statics again. user() registers accounts and, on request, writes a session into LocalStorage so
 * the app starts signed in. dropStaleApplication() is shared with tests that launch the activity
 * without a server.
 */
package com.lt.lpee

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.User
import com.lt.lpee.stub.StubChatServer
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource

/** Starts the chat server stand-in for one test and points the app at it. */
class TestServer(qrLifetimeMillis: Long = 5 * 60_000L) : ExternalResource() {
    /**
     * Exposed so tests can log in, register and repoint the app directly.
     */
    val server = StubChatServer(qrLifetimeMillis)

    override fun before() {
        dropStaleApplication()
        server.start().pointAppHere()
    }

    override fun after() {
        server.shutdown()
        dropStaleApplication()
    }

    /** Registers a user on the server and, when [signIn], saves its token as a login would, so the app starts logged in. */
    fun user(username: String, nickname: String = username, password: String = "secret1", signIn: Boolean = false): User {
        // The id comes from the server's registration, and the nickname defaults to the username.
        val user = User(id = server.register(username, password, nickname), username = username, nickname = nickname)
        if (signIn) {
            val storage = LocalStorage(ApplicationProvider.getApplicationContext())
            storage.saveToken(server.loginToken(username, password))
            storage.saveUser(user)
        }
        return user
    }
}

/**
 * Statics outlive a Robolectric test: the view model factory and Coil keep the first test's
 * Application (Robolectric makes one per test), so a later MainViewModel would read an earlier
 * test's data; and a Compose main-thread dispatch dropped at a test's end stalls every later update.
 */
fun dropStaleApplication() {
    // Clears the factory's cached singleton, so the next AndroidViewModel is built with the
    // current test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Coil.reset()
    // AndroidUiDispatcher.Main is one instance for the whole process, so its state carries over
    // from test to test.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    (dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher) as Runnable).run()
}
