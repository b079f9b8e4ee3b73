/*
 * Wraps the server's REST endpoints for sign-in, conversations, messages, contacts, uploads,
 * moments and QR codes in blocking methods that return model objects. Each call joins a path onto
 * ApiConfig.BASE_URL and builds the request through buildRequest, which adds the bearer token and
 * a JSON content type. It then runs the request synchronously on one shared OkHttpClient and
 * parses the body with Gson into ApiResponse-shaped types. The token field is the only state
 * shared between calls, so setToken must be called before any request that needs authorization.
 * Most methods turn a non-2xx status into an empty list, null, false or a failed response, while
 * I/O errors from execute() and malformed JSON from Gson reach the caller.
 */
package com.lt.lpee.data.api

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lt.lpee.data.model.ApiResponse
import com.lt.lpee.data.model.AuthResponse
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.ConversationType
import com.lt.lpee.data.model.LoginRequest
import com.lt.lpee.data.model.Message
import com.lt.lpee.data.model.Moment
import com.lt.lpee.data.model.QRCreateResponse
import com.lt.lpee.data.model.QRStatusResponse
import com.lt.lpee.data.model.RegisterRequest
import com.lt.lpee.data.model.User
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The application context is used only to find the cache directory. Each instance creates its own
 * OkHttpClient, with its own connection pool and cache over that directory.
 */
class ApiClient(private val appContext: Application) {
    /**
     * One Gson instance serializes request maps and data classes and parses every response body.
     */
    private val gson = Gson()
    /**
     * Media type for every JSON body this class sends, including the "{}" placeholder bodies.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // HTTP 日志拦截器
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS  // 只记录请求头，不记录请求体
        // Redaction keeps the bearer token's value out of the header log that the HEADERS level
        // would otherwise write.
        redactHeader("Authorization")
    }

    // HTTP 缓存（10MB）
    private val responseCache = Cache(
        appContext.cacheDir.resolve("okhttp_cache"),
        10L * 1024 * 1024  // 10 MB
    )

    /**
     * Timeouts come from ApiConfig in seconds. Because the logging interceptor and the cache are
     * attached here, every method in this class goes through both, and OkHttp stores only
     * cacheable GET responses in responseCache.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(ApiConfig.CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(ApiConfig.READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(ApiConfig.WRITE_TIMEOUT, TimeUnit.SECONDS)
        .addInterceptor(loggingInterceptor)
        .cache(responseCache)
        .build()

    /**
     * An empty value means unauthenticated, because buildRequest and uploadFile add the
     * Authorization header only when this is non-empty. The token is held in memory only.
     */
    private var token: String = ""

    /**
     * Takes effect for requests built after this call. Passing "" stops the header from being
     * sent.
     */
    fun setToken(t: String) { token = t }

    /**
     * This is plain concatenation, so path must supply any separator that BASE_URL lacks. Query
     * strings in path pass through unchanged.
     */
    private fun buildUrl(path: String): String = ApiConfig.BASE_URL + path

    /**
     * Builds the request for every JSON endpoint. POST and PUT with a null body send "{}" because
     * OkHttp requires a body for those methods. DELETE sends no body, and any other method name,
     * lowercase ones included, falls back to GET.
     */
    private fun buildRequest(url: String, body: RequestBody? = null, method: String = "GET"): Request {
        val builder = Request.Builder().url(url)
        if (token.isNotEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        // Added to every request, GET included. uploadFile builds its own request so that this
        // header is not set on a multipart body.
        builder.addHeader("Content-Type", "application/json")
        return when (method) {
            "POST" -> builder.post(body ?: "{}".toRequestBody(jsonMediaType)).build()
            "PUT" -> builder.put(body ?: "{}".toRequestBody(jsonMediaType)).build()
            "DELETE" -> builder.delete().build()
            else -> builder.get().build()
        }
    }

    // --- Auth ---
    fun login(username: String, password: String): AuthResponse {
        // Gson serializes LoginRequest, so the JSON field names follow its property names.
        val body = gson.toJson(LoginRequest(username, password)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.LOGIN), body, "POST")
        val response = client.newCall(request).execute()
        // A non-2xx status is turned into a failed AuthResponse whose message holds the code, e.g.
        // "HTTP 401". The body is not read, only closed so that the connection goes back to the pool.
        if (!response.isSuccessful) { response.close(); return AuthResponse(false, message = "HTTP ${response.code}") }
        // A missing body is parsed as "{}", which yields an AuthResponse whose fields Gson leaves
        // unset rather than an exception.
        val bodyStr = response.body?.string() ?: "{}"
        return gson.fromJson(bodyStr, AuthResponse::class.java)
    }

    /**
     * Follows the same flow as login but with RegisterRequest. A non-2xx status becomes
     * AuthResponse(false, "HTTP <code>") and the body is not parsed.
     */
    fun register(username: String, password: String, nickname: String): AuthResponse {
        val body = gson.toJson(RegisterRequest(username, password, nickname)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.REGISTER), body, "POST")
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return AuthResponse(false, message = "HTTP ${response.code}") }
        val bodyStr = response.body?.string() ?: "{}"
        return gson.fromJson(bodyStr, AuthResponse::class.java)
    }

    /**
     * The TypeToken keeps the generic type, so data comes back as an untyped Gson value such as a
     * map, list, string, number or boolean.
     */
    fun changePassword(oldPassword: String, newPassword: String): ApiResponse<Any> {
        val body = gson.toJson(mapOf("oldPassword" to oldPassword, "newPassword" to newPassword)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.CHANGE_PASSWORD), body, "POST")
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return ApiResponse(false, message = "HTTP ${response.code}") }
        val bodyStr = response.body?.string() ?: "{}"
        return gson.fromJson(bodyStr, object: TypeToken<ApiResponse<Any>>(){}.type)
    }

    // --- Conversations ---
    fun getConversations(): List<Conversation> {
        // A non-2xx status and an absent data field both give an empty list, so callers cannot
        // tell an error from having no conversations.
        val request = buildRequest(buildUrl(ApiConfig.CONVERSATIONS))
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return emptyList() }
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<List<Conversation>>>(body, object: TypeToken<ApiResponse<List<Conversation>>>(){}.type)
        return resp.data ?: emptyList()
    }

    /**
     * Unlike the list calls, this reads and parses the body before checking the status. It returns
     * null unless the status is 2xx and data holds a string "id", and the Conversation it returns
     * carries only that id.
     */
    fun createConversation(userId: String): Conversation? {
        val body = gson.toJson(mapOf("userId" to userId, "type" to ConversationType.SINGLE.value)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.CONVERSATIONS), body, "POST")
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Map<String, Any>>>(bodyStr, object: TypeToken<ApiResponse<Map<String, Any>>>(){}.type)
        // Gson reads untyped JSON numbers as Double, so this cast succeeds only when id arrives as
        // a JSON string.
        val convId = resp.data?.get("id") as String?
        return if (response.isSuccessful && convId != null) Conversation(id = convId) else null
    }

    /**
     * Uses the same endpoint as createConversation, but with the GROUP type, a name and the member
     * ids as a JSON array. The result again holds only the new id.
     */
    fun createGroupConversation(name: String, memberIds: List<String>): Conversation? {
        val body = gson.toJson(mapOf("type" to ConversationType.GROUP.value, "name" to name, "memberIds" to memberIds)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.CONVERSATIONS), body, "POST")
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Map<String, Any>>>(bodyStr, object: TypeToken<ApiResponse<Map<String, Any>>>(){}.type)
        val convId = resp.data?.get("id") as String?
        return if (response.isSuccessful && convId != null) Conversation(id = convId) else null
    }

    // --- Messages ---
    fun getMessages(conversationId: String, page: Int = 1, pageSize: Int = 50): List<Message> {
        // Paging goes in the query string. For example, page 2 with the default size gives
        // MESSAGES/<id>?page=2&pageSize=50.
        val url = buildUrl("${ApiConfig.MESSAGES}/$conversationId?page=$page&pageSize=$pageSize")
        val request = buildRequest(url)
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return emptyList() }
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<List<Message>>>(body, object: TypeToken<ApiResponse<List<Message>>>(){}.type)
        return resp.data ?: emptyList()
    }

    // --- Contacts ---
    fun getContacts(): List<Contact> {
        val request = buildRequest(buildUrl(ApiConfig.CONTACTS))
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return emptyList() }
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<List<Contact>>>(body, object: TypeToken<ApiResponse<List<Contact>>>(){}.type)
        return resp.data ?: emptyList()
    }

    fun searchUsers(keyword: String): List<User> {
        // URLEncoder uses form encoding, so "a b c" is sent as "a+b+c" and non-ASCII text becomes
        // UTF-8 percent escapes.
        val request = buildRequest(buildUrl("${ApiConfig.CONTACTS}/search?keyword=" + URLEncoder.encode(keyword, "UTF-8")))
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return emptyList() }
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<List<User>>>(body, object: TypeToken<ApiResponse<List<User>>>(){}.type)
        return resp.data ?: emptyList()
    }

    /**
     * On a 2xx status the server's own ApiResponse is returned, so the caller still has to check
     * its success flag.
     */
    fun addFriend(userId: String): ApiResponse<Any> {
        val body = gson.toJson(mapOf("userId" to userId)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl("${ApiConfig.CONTACTS}/add"), body, "POST")
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return ApiResponse(false, message = "HTTP ${response.code}") }
        val bodyStr = response.body?.string() ?: "{}"
        return gson.fromJson(bodyStr, object: TypeToken<ApiResponse<Any>>(){}.type)
    }

    /**
     * With data {"isFriend":true} this returns true. A missing key, null data or a non-2xx status
     * all return false.
     */
    fun checkFriend(userId: String): Boolean {
        val request = buildRequest(buildUrl("${ApiConfig.CONTACTS}/check/$userId"))
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return false }
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Map<String, Any>>>(body, object: TypeToken<ApiResponse<Map<String, Any>>>(){}.type)
        return resp.data?.get("isFriend") as Boolean? ?: false
    }

    // --- Upload ---
    fun uploadFile(file: File, mimeType: String): String? {
        // asRequestBody streams the file from disk while the request is written instead of loading
        // it here.
        val requestBody = file.asRequestBody(mimeType.toMediaType())
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, requestBody)
            .build()
        // Built by hand instead of through buildRequest so that the fixed JSON Content-Type is not
        // set. The multipart body supplies its own type with the boundary, and the token header
        // uses the same empty check.
        val requestBuilder = Request.Builder()
            .url(buildUrl(ApiConfig.UPLOAD))
        if (token.isNotEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        val request = requestBuilder.post(multipartBody).build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        // The body is parsed before the status is checked. On a 2xx status the string in data is
        // returned, which may itself be null, and any other status gives null.
        val resp = gson.fromJson<ApiResponse<String>>(body, object: TypeToken<ApiResponse<String>>(){}.type)
        return if (response.isSuccessful) resp.data else null
    }

    // --- Moments ---
    fun getMoments(): List<Moment> {
        // No status check here, so a non-2xx body that still parses yields its data or an empty
        // list.
        val request = buildRequest(buildUrl(ApiConfig.MOMENTS))
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<List<Moment>>>(body, object: TypeToken<ApiResponse<List<Moment>>>(){}.type)
        return resp.data ?: emptyList()
    }

    /**
     * Succeeds only when the status is 2xx and the body's success flag is true.
     */
    fun createMoment(content: String, images: List<String>): Boolean {
        val body = gson.toJson(mapOf("content" to content, "images" to images)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.MOMENTS), body, "POST")
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Any>>(bodyStr, object: TypeToken<ApiResponse<Any>>(){}.type)
        return response.isSuccessful && resp.success
    }

    fun toggleLike(momentId: String): Boolean {
        // The moment id travels in the path, and the body is an empty JSON object.
        val request = buildRequest(buildUrl("${ApiConfig.MOMENTS}/$momentId/like"), "{}".toRequestBody(jsonMediaType), "POST")
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Any>>(body, object: TypeToken<ApiResponse<Any>>(){}.type)
        return response.isSuccessful && resp.success
    }

    /**
     * Has the same success rule as createMoment: a 2xx status and success true in the body.
     */
    fun addComment(momentId: String, content: String): Boolean {
        val body = gson.toJson(mapOf("content" to content)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl("${ApiConfig.MOMENTS}/$momentId/comment"), body, "POST")
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: "{}"
        val resp = gson.fromJson<ApiResponse<Any>>(bodyStr, object: TypeToken<ApiResponse<Any>>(){}.type)
        return response.isSuccessful && resp.success
    }

    // --- QR Code ---
    fun createQRCode(): QRCreateResponse {
        // The status is not checked, and whatever JSON comes back becomes the QRCreateResponse.
        val request = buildRequest(buildUrl(ApiConfig.QR_CREATE), "{}".toRequestBody(jsonMediaType), "POST")
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        return gson.fromJson(body, QRCreateResponse::class.java)
    }

    /**
     * Returns the parsed body whatever the status, so the outcome depends on the fields the server
     * filled in.
     */
    fun confirmQRCode(code: String): ApiResponse<Any> {
        val body = gson.toJson(mapOf("code" to code)).toRequestBody(jsonMediaType)
        val request = buildRequest(buildUrl(ApiConfig.QR_CONFIRM), body, "POST")
        val response = client.newCall(request).execute()
        val bodyStr = response.body?.string() ?: "{}"
        return gson.fromJson(bodyStr, object: TypeToken<ApiResponse<Any>>(){}.type)
    }

    fun checkQRStatus(code: String): QRStatusResponse {
        // Like the other QR calls, this does not check the status, so callers judge the result
        // from the QRStatusResponse fields alone.
        val request = buildRequest(buildUrl("${ApiConfig.QR_STATUS}?code=$code"))
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        return gson.fromJson(body, QRStatusResponse::class.java)
    }
}
