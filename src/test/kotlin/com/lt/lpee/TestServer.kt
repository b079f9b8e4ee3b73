package com.lt.lpee

import androidx.test.core.app.ApplicationProvider
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.User
import com.lt.lpee.stub.StubChatServer
import org.junit.rules.ExternalResource

/** Starts the chat server stand-in for one test and points the app at it. */
class TestServer(qrLifetimeMillis: Long = 5 * 60_000L) : ExternalResource() {
    val server = StubChatServer(qrLifetimeMillis)

    override fun before() {
        server.start().pointAppHere()
    }

    override fun after() = server.shutdown()

    /** Registers a user on the server and, when [signIn], saves its token as a login would, so the app starts logged in. */
    fun user(username: String, nickname: String = username, password: String = "secret1", signIn: Boolean = false): User {
        val user = User(id = server.register(username, password, nickname), username = username, nickname = nickname)
        if (signIn) {
            val storage = LocalStorage(ApplicationProvider.getApplicationContext())
            storage.saveToken(server.loginToken(username, password))
            storage.saveUser(user)
        }
        return user
    }
}
