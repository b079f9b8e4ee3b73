// A stand-in for Lpee's chat server, which can't be had here. It serves the REST API under
// /app/api and the WebSocket at /app/ws on 127.0.0.1 of this machine, keeping every account,
// token, conversation, message, file, moment and QR code in memory for the life of the process.
package com.lt.lpee.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lt.lpee.data.model.ApiResponse
import com.lt.lpee.data.model.AuthResponse
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.Message
import com.lt.lpee.data.model.Moment
import com.lt.lpee.data.model.MomentComment
import com.lt.lpee.data.model.QRCodeData
import com.lt.lpee.data.model.QRCreateResponse
import com.lt.lpee.data.model.QRStatusData
import com.lt.lpee.data.model.QRStatusResponse
import com.lt.lpee.data.model.QRUserInfo
import com.lt.lpee.data.model.User
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubChatServer(private val qrLifetimeMillis: Long = 5 * 60_000L) {
    private class Account(val user: User, var password: String, val friends: MutableSet<String> = linkedSetOf())
    private class Conv(val id: String, val type: Int, val name: String, val members: List<String>, var activity: Long) {
        val messages = mutableListOf<Message>()
        val readBy = HashMap<String, MutableSet<String>>() // message id -> ids of members who fetched it
    }
    private class StoredFile(val bytes: ByteArray, val contentType: String)
    private class Qr(val expiresAt: Long, var confirmedBy: String? = null)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any() // guards every field below
    private var seq = 0L
    private val accounts = LinkedHashMap<String, Account>() // by user id
    private val tokens = HashMap<String, String>()          // token -> user id
    private val convs = LinkedHashMap<String, Conv>()
    private val files = HashMap<String, StoredFile>()
    private val moments = mutableListOf<Moment>()            // oldest first
    private val qrs = HashMap<String, Qr>()
    private val sockets = HashMap<String, MutableSet<WebSocket>>() // user id -> open sockets

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them, so
                // drop them to keep a long-running server's memory flat.
                while (takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return try {
                    route(request)
                } catch (e: Exception) {
                    json(ApiResponse<Any>(false, message = "服务器错误: ${e.message}"), 500)
                }
            }
        }
    }

    fun start(): StubChatServer = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/app/api"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}/app/ws"

    fun pointAppHere() {
        System.setProperty("lpee.base.url", baseUrl)
        System.setProperty("lpee.ws.url", wsUrl)
    }

    /** Stops serving; shutting MockWebServer down also closes every open WebSocket connection. */
    fun shutdown() {
        server.shutdown()
        synchronized(lock) { sockets.clear() }
    }

    /** Creates a user exactly as POST /auth/register does and returns its id. */
    fun register(username: String, password: String, nickname: String): String =
        createUser(username, password, nickname).let { it.first?.id ?: throw IllegalArgumentException(it.second) }

    /** Logs in exactly as POST /auth/login does and returns the new session token. */
    fun loginToken(username: String, password: String): String =
        login(username, password)?.first ?: throw IllegalArgumentException("用户名或密码错误")

    // ---------------------------------------------------------------- state operations

    private fun nextId(prefix: String) = "$prefix${++seq}" // call with lock held

    private fun createUser(username: String, password: String, nickname: String): Pair<User?, String> = synchronized(lock) {
        if (username.isEmpty() || password.isEmpty() || nickname.isEmpty()) return null to "用户名、密码和昵称不能为空"
        if (accounts.values.any { it.user.username == username }) return null to "用户名已存在"
        val user = User(nextId("u"), username, nickname, "", System.currentTimeMillis())
        accounts[user.id] = Account(user, password)
        user to ""
    }

    private fun newToken(userId: String): String = synchronized(lock) {
        UUID.randomUUID().toString().also { tokens[it] = userId }
    }

    private fun login(username: String, password: String): Pair<String, User>? = synchronized(lock) {
        val account = accounts.values.firstOrNull { it.user.username == username && it.password == password }
            ?: return null
        newToken(account.user.id) to account.user
    }

    private fun send(userId: String, msg: Message) {
        val text = gson.toJson(msg)
        synchronized(lock) { sockets[userId]?.toList() ?: emptyList() }.forEach { it.send(text) }
    }

    // ---------------------------------------------------------------- HTTP routing

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return MockResponse().setResponseCode(400)
        val seg = url.pathSegments
        if (seg == listOf("app", "ws")) return upgrade(url.queryParameter("token"))
        if (seg.size < 3 || seg[0] != "app" || seg[1] != "api") return MockResponse().setResponseCode(404)
        val p = seg.drop(2)
        val path = p.joinToString("/")
        val method = req.method ?: "GET"
        val b = if (path == "upload") JsonObject() else parseObject(req.body.clone().readUtf8())

        if (method == "GET" && p.size == 3 && p[0] == "files") return download(p[1])
        if (method == "POST" && path == "auth/register") {
            val (user, error) = createUser(b.str("username"), b.str("password"), b.str("nickname"))
            return if (user == null) json(AuthResponse(false, message = error))
            else json(AuthResponse(true, newToken(user.id), user, "注册成功"))
        }
        if (method == "POST" && path == "auth/login") {
            val (token, user) = login(b.str("username"), b.str("password"))
                ?: return json(AuthResponse(false, message = "用户名或密码错误"))
            return json(AuthResponse(true, token, user, "登录成功"))
        }

        val auth = req.getHeader("Authorization") ?: ""
        val me = synchronized(lock) { if (auth.startsWith("Bearer ")) tokens[auth.removePrefix("Bearer ")] else null }
            ?: return MockResponse().setResponseCode(401)

        return when {
            method == "POST" && path == "auth/change-password" -> changePassword(me, b.str("oldPassword"), b.str("newPassword"))
            method == "POST" && path == "conversations" -> createConversation(me, b)
            method == "GET" && path == "conversations" -> listConversations(me)
            method == "GET" && p.size == 2 && p[0] == "messages" -> messages(
                me, p[1],
                url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                url.queryParameter("pageSize")?.toIntOrNull()?.coerceAtLeast(1) ?: 50,
            )
            method == "GET" && path == "contacts" -> contacts(me)
            method == "GET" && path == "contacts/search" -> search(me, url.queryParameter("keyword") ?: "")
            method == "POST" && path == "contacts/add" -> addFriend(me, b.str("userId"))
            method == "GET" && p.size == 3 && p[0] == "contacts" && p[1] == "check" ->
                ok(mapOf("isFriend" to synchronized(lock) { p[2] in accounts.getValue(me).friends }))
            method == "POST" && path == "upload" -> upload(req)
            method == "GET" && path == "moments" -> ok(synchronized(lock) { moments.asReversed().toList() })
            method == "POST" && path == "moments" -> createMoment(me, b)
            method == "POST" && p.size == 3 && p[0] == "moments" && p[2] == "like" -> updateMoment(p[1]) { m ->
                m.copy(likes = if (me in m.likes) m.likes - me else m.likes + me)
            }
            method == "POST" && p.size == 3 && p[0] == "moments" && p[2] == "comment" -> updateMoment(p[1]) { m ->
                val comment = MomentComment(me, accounts.getValue(me).user.nickname, b.str("content"), System.currentTimeMillis())
                m.copy(comments = m.comments + comment)
            }
            method == "POST" && path == "qr/create" -> createQr()
            method == "POST" && path == "qr/confirm" -> confirmQr(me, b.str("code"))
            method == "GET" && path == "qr/status" -> qrStatus(url.queryParameter("code") ?: "")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun parseObject(text: String): JsonObject =
        runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.strings(key: String): List<String> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString } ?: emptyList()

    private fun json(body: Any, code: Int = 200): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setHeader("Cache-Control", "no-store")
        .setBody(gson.toJson(body))

    private fun ok(data: Any? = null, message: String = "") = json(ApiResponse(true, data, message))
    private fun fail(message: String) = json(ApiResponse<Any>(false, message = message))

    // ---------------------------------------------------------------- endpoints

    private fun changePassword(me: String, old: String, new: String): MockResponse = synchronized(lock) {
        val account = accounts.getValue(me)
        when {
            account.password != old -> fail("原密码错误")
            new.isEmpty() -> fail("新密码不能为空")
            else -> { account.password = new; ok(message = "密码修改成功") }
        }
    }

    private fun createConversation(me: String, b: JsonObject): MockResponse = synchronized(lock) {
        val conv = if (b.get("type")?.takeIf { it.isJsonPrimitive }?.asInt == 1) {
            val ids = b.strings("memberIds")
            if (ids.any { it !in accounts }) return fail("用户不存在")
            Conv(nextId("c"), 1, b.str("name"), (listOf(me) + ids).distinct(), ++seq).also { convs[it.id] = it }
        } else {
            val other = b.str("userId")
            if (other !in accounts) return fail("用户不存在")
            val members = listOf(me, other).distinct()
            convs.values.firstOrNull { it.type == 0 && it.members.toSet() == members.toSet() }
                ?: Conv(nextId("c"), 0, "", members, ++seq).also { convs[it.id] = it }
        }
        ok(mapOf("id" to conv.id))
    }

    private fun listConversations(me: String): MockResponse = synchronized(lock) {
        ok(convs.values.filter { me in it.members }.sortedByDescending { it.activity }.map { c ->
            val last = c.messages.lastOrNull()
            val name = if (c.type == 1) c.name
            else accounts[c.members.firstOrNull { it != me } ?: me]?.user?.nickname ?: ""
            Conversation(
                id = c.id, type = c.type, name = name, avatar = "",
                lastMessage = last?.content ?: "",
                lastMessageTime = last?.timestamp ?: 0,
                lastMessageType = last?.type ?: 0,
                unreadCount = c.messages.count { it.senderId != me && me !in (c.readBy[it.id] ?: emptySet()) },
                members = c.members,
            )
        })
    }

    private fun messages(me: String, convId: String, page: Int, pageSize: Int): MockResponse {
        val newlyRead = mutableListOf<Pair<String, String>>() // sender id to message id
        val result = synchronized(lock) {
            val c = convs[convId]?.takeIf { me in it.members } ?: return fail("会话不存在")
            c.messages.forEachIndexed { i, m ->
                if (m.senderId != me && c.readBy.getOrPut(m.id) { mutableSetOf() }.add(me)) {
                    c.messages[i] = m.copy(status = 2)
                    newlyRead += m.senderId to m.id
                }
            }
            val end = (c.messages.size - (page - 1).toLong() * pageSize).coerceAtLeast(0).toInt()
            c.messages.subList((end - pageSize).coerceAtLeast(0), end).toList()
        }
        newlyRead.forEach { (sender, id) -> send(sender, Message(id = id, status = 2)) }
        return ok(result)
    }

    private fun contacts(me: String): MockResponse = synchronized(lock) {
        ok(accounts.getValue(me).friends.mapNotNull { accounts[it]?.user }.map { u ->
            Contact(u.id, u.nickname, u.avatar, if (sockets[u.id].isNullOrEmpty()) "offline" else "online")
        })
    }

    private fun search(me: String, keyword: String): MockResponse = synchronized(lock) {
        ok(accounts.values.map { it.user }.filter {
            it.id != me && (it.username.contains(keyword, ignoreCase = true) || it.nickname.contains(keyword, ignoreCase = true))
        })
    }

    private fun addFriend(me: String, other: String): MockResponse = synchronized(lock) {
        val them = accounts[other] ?: return fail("用户不存在")
        if (other == me) return fail("不能添加自己为好友")
        accounts.getValue(me).friends += other
        them.friends += me
        ok(message = "已添加好友")
    }

    private fun upload(req: RecordedRequest): MockResponse {
        val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return fail("无效的上传请求")
        MultipartReader(req.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (!Regex("\\bname=\"file\"").containsMatchIn(disposition)) continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.ifEmpty { null } ?: "file"
                val stored = StoredFile(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                val id = synchronized(lock) { nextId("f").also { files[it] = stored } }
                return ok(baseUrl.toHttpUrl().newBuilder()
                    .addPathSegment("files").addPathSegment(id).addPathSegment(fileName).build().toString())
            }
        }
        return fail("未找到上传文件")
    }

    private fun download(id: String): MockResponse {
        val file = synchronized(lock) { files[id] } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", file.contentType).setBody(Buffer().write(file.bytes))
    }

    private fun createMoment(me: String, b: JsonObject): MockResponse = synchronized(lock) {
        val user = accounts.getValue(me).user
        moments += Moment(nextId("p"), me, user.nickname, user.avatar, b.str("content"), b.strings("images"), System.currentTimeMillis())
        ok()
    }

    private fun updateMoment(id: String, change: (Moment) -> Moment): MockResponse = synchronized(lock) {
        val i = moments.indexOfFirst { it.id == id }
        if (i < 0) return fail("动态不存在")
        moments[i] = change(moments[i])
        ok()
    }

    private fun createQr(): MockResponse = synchronized(lock) {
        val code = UUID.randomUUID().toString().replace("-", "")
        val qr = Qr(System.currentTimeMillis() + qrLifetimeMillis).also { qrs[code] = it }
        // The QR image holds the code itself: the app confirms the text it scans as the code.
        json(QRCreateResponse(true, QRCodeData(code, code, qr.expiresAt)))
    }

    private fun confirmQr(me: String, code: String): MockResponse = synchronized(lock) {
        val qr = qrs[code] ?: return fail("二维码无效")
        when {
            System.currentTimeMillis() >= qr.expiresAt -> fail("二维码已过期")
            qr.confirmedBy != null -> fail("二维码已被确认")
            else -> { qr.confirmedBy = me; ok(message = "确认成功") }
        }
    }

    private fun qrStatus(code: String): MockResponse = synchronized(lock) {
        val qr = qrs[code] ?: return json(QRStatusResponse(false, message = "二维码无效"))
        val confirmer = qr.confirmedBy?.let { accounts[it]?.user }
        val data = when {
            confirmer != null -> QRStatusData("confirmed", QRUserInfo(confirmer.id, confirmer.nickname, confirmer.avatar))
            System.currentTimeMillis() >= qr.expiresAt -> QRStatusData("expired")
            else -> QRStatusData("pending")
        }
        json(QRStatusResponse(true, data))
    }

    // ---------------------------------------------------------------- WebSocket

    private fun upgrade(token: String?): MockResponse {
        val userId = synchronized(lock) { token?.let { tokens[it] } } ?: return MockResponse().setResponseCode(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { sockets.getOrPut(userId) { linkedSetOf() } += webSocket }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = receive(userId, text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                drop(userId, webSocket)
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(userId, webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(userId, webSocket)
        })
    }

    private fun drop(userId: String, webSocket: WebSocket) = synchronized(lock) {
        sockets[userId]?.let { it -= webSocket; if (it.isEmpty()) sockets -= userId }
        Unit
    }

    /** A frame from a client: a Message whose id is the client's temporary id. */
    private fun receive(userId: String, text: String) {
        val incoming = runCatching { gson.fromJson(text, Message::class.java) }.getOrNull() ?: return
        val (stored, members) = synchronized(lock) {
            val c = convs[incoming.conversationId]?.takeIf { userId in it.members } ?: return
            val user = accounts.getValue(userId).user
            val m = incoming.copy(
                id = nextId("m"), senderId = user.id, senderName = user.nickname, senderAvatar = user.avatar,
                timestamp = System.currentTimeMillis(), status = 1,
            )
            c.messages += m
            c.activity = ++seq
            m to c.members.toList()
        }
        members.forEach { send(it, stored) }
    }
}
