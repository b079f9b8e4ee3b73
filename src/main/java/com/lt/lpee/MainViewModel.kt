/*
 * Holds the state of a chat app's screens as StateFlows and drives it from a REST client, a
 * WebSocket client and per-user local storage. On construction it restores saved settings and,
 * when a token is stored, the session: cached lists, the socket connection and a refresh. Loaders
 * show the cached copy first, then fetch on Dispatchers.IO and replace the flow and cache. A reply
 * is dropped if the current user has changed in the meantime. Messages from the socket pass
 * through handleNewMessage, which merges them into the open conversation. QR login creates a code
 * and polls its status every two seconds until it is confirmed, expires or the popup closes.
 */
package com.lt.lpee

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lt.lpee.data.api.ApiClient
import com.lt.lpee.data.api.WebSocketClient
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.Message
import com.lt.lpee.data.model.MessageType
import com.lt.lpee.data.model.Moment
import com.lt.lpee.data.model.QRCodeData
import com.lt.lpee.data.model.User
import com.lt.lpee.service.ChatService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This client carries the token set in init, login and register, so authenticated calls made
     * after those steps go out with it.
     */
    internal val apiClient = ApiClient(application)
    private val localStorage = LocalStorage(application)
    /**
     * Both callbacks read properties when they fire, not when they are created. connect() is
     * called from init and later, after every property declared above init has been set, so init
     * must stay below these declarations.
     */
    private val wsClient = WebSocketClient(
        onMessage = { msg -> handleNewMessage(msg) },
        onConnectionChange = { connected -> _isConnected.value = connected }
    )

    /**
     * Each state below is a private MutableStateFlow exposed through a read-only StateFlow, so
     * only this class writes it.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected

    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations

    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    val currentMessages: StateFlow<List<Message>> = _currentMessages

    /**
     * An empty id means no conversation is selected, and selectConversation does not load messages
     * for it.
     */
    private val _currentConversationId = MutableStateFlow("")
    val currentConversationId: StateFlow<String> = _currentConversationId

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts

    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    val searchResults: StateFlow<List<User>> = _searchResults

    /**
     * An empty string means no error to show; clearError puts it back to that.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing

    private val _isDarkMode = MutableStateFlow(false)
    val isDarkMode: StateFlow<Boolean> = _isDarkMode

    private val _notificationEnabled = MutableStateFlow(true)
    val notificationEnabled: StateFlow<Boolean> = _notificationEnabled

    private val _soundEnabled = MutableStateFlow(true)
    val soundEnabled: StateFlow<Boolean> = _soundEnabled

    private val _vibrationEnabled = MutableStateFlow(true)
    val vibrationEnabled: StateFlow<Boolean> = _vibrationEnabled

    /**
     * This is only the default until init loads the saved size.
     */
    private val _fontSize = MutableStateFlow(1)
    val fontSize: StateFlow<Int> = _fontSize

    private val _showVideo = MutableStateFlow(false)
    val showVideo: StateFlow<Boolean> = _showVideo

    private val _showSettings = MutableStateFlow(false)
    val showSettings: StateFlow<Boolean> = _showSettings

    /**
     * A counter rather than a flag, so two overlapping uploads each add one and subtract one
     * without clearing each other's state.
     */
    private val _yaochiUploadingCount = MutableStateFlow(0)
    /**
     * Derived from the counter through MappedFlow and shared eagerly in viewModelScope, starting
     * at false before the first value arrives.
     */
    val yaochiUploading: StateFlow<Boolean> = MappedFlow(_yaochiUploadingCount)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _moments = MutableStateFlow<List<Moment>>(emptyList())
    val moments: StateFlow<List<Moment>> = _moments

    private val _showYaochi = MutableStateFlow(false)
    val showYaochi: StateFlow<Boolean> = _showYaochi

    private val _showQRLogin = MutableStateFlow(false)
    val showQRLogin: StateFlow<Boolean> = _showQRLogin

    private val _qrCodeData = MutableStateFlow<QRCodeData?>(null)
    val qrCodeData: StateFlow<QRCodeData?> = _qrCodeData

    /**
     * Takes "", "pending", "error", "confirmed", "confirmed_by_other" or "expired", set by the QR
     * methods at the end of the class.
     */
    private val _qrStatus = MutableStateFlow("")
    val qrStatus: StateFlow<String> = _qrStatus

    private val _qrError = MutableStateFlow("")
    val qrError: StateFlow<String> = _qrError

    private val _showAccountSecurity = MutableStateFlow(false)
    val showAccountSecurity: StateFlow<Boolean> = _showAccountSecurity

    private val _showAbout = MutableStateFlow(false)
    val showAbout: StateFlow<Boolean> = _showAbout

    /**
     * Each job field keeps the last launched job so that starting a new one can cancel the one
     * before.
     */
    private var qrPollingJob: Job? = null
    private var conversationsJob: Job? = null

    /**
     * Settings load first, whatever the login state. The session is restored only when a token is
     * stored, and the token goes to both clients before connect() and refreshAll().
     */
    init {
        _isDarkMode.value = localStorage.getDarkMode()
        _notificationEnabled.value = localStorage.getNotificationEnabled()
        _soundEnabled.value = localStorage.getSoundEnabled()
        _vibrationEnabled.value = localStorage.getVibrationEnabled()
        _fontSize.value = localStorage.getFontSize()

        val token = localStorage.getToken()
        if (token.isNotEmpty()) {
            apiClient.setToken(token)
            wsClient.token = token
            _isLoggedIn.value = true
            val user = localStorage.getSavedUser()
            _currentUser.value = user
            // Showing the cached lists before refreshAll() means the screens have data while the
            // network fetches run.
            restoreCachedData(user.id)
            wsClient.connect()
            refreshAll()
        }
    }

    fun showVideo() { _showVideo.value = true }
    fun hideVideo() { _showVideo.value = false }

    /**
     * The cache is keyed by user id, so one user's lists are never shown to another.
     */
    private fun restoreCachedData(userId: String) {
        _conversations.value = localStorage.getCachedConversations(userId)
        _contacts.value = localStorage.getCachedContacts(userId)
    }

    /**
     * Runs both loaders, each of which shows its cache and launches its own fetch.
     */
    private fun refreshAll() {
        viewModelScope.launch {
            _isRefreshing.value = true
            loadConversations()
            loadContacts()
            _isRefreshing.value = false
        }
    }

    /**
     * On success the order matters: the token and user are saved to storage first, then handed to
     * both clients, then the flows are set. The service, the socket connection and the refresh
     * start only after _currentUser is set, because the loaders return early without a user.
     */
    fun login(username: String, password: String) {
        viewModelScope.launch {
            try {
                // The request runs on Dispatchers.IO, and the rest of the coroutine goes on in
                // viewModelScope.
                val resp = withContext(Dispatchers.IO) { apiClient.login(username, password) }
                // Both the success flag and a non-empty token are required. Otherwise the server's
                // message is shown, or a fixed text if that message is empty.
                if (resp.success && resp.token.isNotEmpty()) {
                    localStorage.saveToken(resp.token)
                    resp.user?.let {
                        localStorage.saveUser(it)
                        localStorage.saveUserId(it.id)
                        localStorage.saveNickname(it.nickname)
                    }
                    apiClient.setToken(resp.token)
                    wsClient.token = resp.token
                    _currentUser.value = resp.user
                    _isLoggedIn.value = true
                    restoreCachedData(resp.user?.id ?: "")
                    startChatService(resp.token)
                    wsClient.connect()
                    refreshAll()
                } else {
                    _error.value = resp.message.ifEmpty { "登录失败" }
                }
            } catch (e: Exception) {
                _error.value = "网络错误: ${e.message}"
            }
        }
    }

    private fun startChatService(token: String) {
        ChatService.start(getApplication(), token)
    }

    private fun stopChatService() {
        ChatService.stop(getApplication())
    }

    /**
     * Saves and applies the token the same way as login, then starts the service and the socket.
     * The lists fill when loadConversations or loadContacts is called.
     */
    fun register(username: String, password: String, nickname: String) {
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { apiClient.register(username, password, nickname) }
                if (resp.success && resp.token.isNotEmpty()) {
                    localStorage.saveToken(resp.token)
                    resp.user?.let {
                        localStorage.saveUser(it)
                        localStorage.saveUserId(it.id)
                        localStorage.saveNickname(it.nickname)
                    }
                    apiClient.setToken(resp.token)
                    wsClient.token = resp.token
                    _currentUser.value = resp.user
                    _isLoggedIn.value = true
                    startChatService(resp.token)
                    wsClient.connect()
                } else {
                    _error.value = resp.message.ifEmpty { "注册失败" }
                }
            } catch (e: Exception) {
                _error.value = "网络错误: ${e.message}"
            }
        }
    }

    fun logout() {
        // The socket is closed before the user is cleared. A message that still arrives afterwards
        // hits the null-user return in handleNewMessage.
        wsClient.disconnect()
        stopChatService()
        // The id is read before _currentUser is set to null below, because that id selects which
        // cached data to clear.
        val userId = _currentUser.value?.id ?: ""
        if (userId.isNotEmpty()) {
            localStorage.clearUserData(userId)
        }
        localStorage.clearToken()
        localStorage.clearUserId()
        _isLoggedIn.value = false
        _currentUser.value = null
        _conversations.value = emptyList()
        _currentMessages.value = emptyList()
        _contacts.value = emptyList()
        _showSettings.value = false
    }

    /**
     * Reads the stored token, not a value held in memory.
     */
    fun getToken(): String = localStorage.getToken()

    fun clearError() { _error.value = "" }

    // ==================== Conversations ====================

    fun loadConversations() {
        val userId = _currentUser.value?.id ?: return
        // The cached list is shown first and then replaced by the server list. On a network
        // failure the cached list stays. With no current user nothing happens. A newer fetch
        // cancels the one before, so an older reply can't replace a newer list.
        _conversations.value = localStorage.getCachedConversations(userId)
        conversationsJob?.cancel()
        conversationsJob = viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { apiClient.getConversations() }
                // A reply that lands after a logout belongs to that user and is dropped.
                if (_currentUser.value?.id != userId) return@launch
                _conversations.value = list
                // The cache is written only after the user check above, so it holds the same list
                // as the flow.
                localStorage.saveConversations(userId, list)
            } catch (e: Exception) {
                // use cached data
            }
        }
    }

    fun selectConversation(conversationId: String) {
        _currentConversationId.value = conversationId
        // Selecting an empty id only clears the selection and leaves _currentMessages as it was.
        if (conversationId.isNotEmpty()) loadMessages(conversationId)
    }

    /**
     * A null result does nothing. On success, loadConversations and selectConversation each launch
     * their own work, so the conversation may open before the refreshed list arrives.
     */
    fun createConversation(userId: String) {
        viewModelScope.launch {
            try {
                val conv = withContext(Dispatchers.IO) { apiClient.createConversation(userId) }
                if (conv != null) {
                    loadConversations()
                    selectConversation(conv.id)
                }
            } catch (e: Exception) {
                _error.value = "创建会话失败: ${e.message}"
            }
        }
    }

    /**
     * Follows the same flow as createConversation, with a group name and a member list.
     */
    fun createGroupConversation(name: String, memberIds: List<String>) {
        viewModelScope.launch {
            try {
                val conv = withContext(Dispatchers.IO) { apiClient.createGroupConversation(name, memberIds) }
                if (conv != null) {
                    loadConversations()
                    selectConversation(conv.id)
                }
            } catch (e: Exception) {
                _error.value = "创建群聊失败: ${e.message}"
            }
        }
    }

    // ==================== Messages ====================

    fun loadMessages(conversationId: String) {
        // Unlike loadConversations, this keeps no job to cancel, so older replies are filtered by
        // the checks below. For example, if A is opened and then B, a late reply for A only
        // rewrites A's cache.
        val userId = _currentUser.value?.id ?: return
        _currentMessages.value = localStorage.getCachedMessages(userId, conversationId)
        viewModelScope.launch {
            try {
                val msgList = withContext(Dispatchers.IO) { apiClient.getMessages(conversationId) }
                if (_currentUser.value?.id != userId) return@launch
                // A reply for a conversation that is no longer open only refreshes its cache.
                if (conversationId == _currentConversationId.value) _currentMessages.value = msgList
                localStorage.overwriteMessages(userId, conversationId, msgList)
            } catch (e: Exception) {
                // use cached
            }
        }
    }

    /**
     * Optimistic send: the message appears right away with status 0 and a temporary id made from
     * the current time. handleNewMessage later pairs it with the server's echo by id, or else as
     * the first pending message from this user in the same conversation.
     */
    fun sendTextMessage(conversationId: String, content: String) {
        val userId = _currentUser.value?.id ?: ""
        val msgId = System.currentTimeMillis().toString()
        val msg = Message(
            id = msgId,
            conversationId = conversationId,
            senderId = userId,
            senderName = _currentUser.value?.nickname ?: "",
            type = MessageType.TEXT.value,
            content = content,
            timestamp = System.currentTimeMillis(),
            status = 0 // 0:发送中
        )
        // Builds a new list rather than changing the old one, so the StateFlow sees a different
        // value and emits it.
        _currentMessages.value = _currentMessages.value + msg
        localStorage.appendMessage(userId, conversationId, msg)
        wsClient.sendMessage(msg)
    }

    /**
     * Sends a file the same optimistic way. The content is the lowercased MessageType name in
     * brackets, then the file name; an entry named X with "a.png" gives "[x] a.png".
     */
    fun sendFileMessage(conversationId: String, fileUrl: String, fileName: String, type: Int, duration: Int = 0) {
        val userId = _currentUser.value?.id ?: ""
        val msg = Message(
            id = System.currentTimeMillis().toString(),
            conversationId = conversationId,
            senderId = userId,
            senderName = _currentUser.value?.nickname ?: "",
            type = type,
            content = "[${MessageType.fromValue(type).name.lowercase()}] $fileName",
            fileUrl = fileUrl,
            fileName = fileName,
            duration = duration,
            timestamp = System.currentTimeMillis(),
            status = 0
        )
        _currentMessages.value = _currentMessages.value + msg
        localStorage.appendMessage(userId, conversationId, msg)
        wsClient.sendMessage(msg)
    }

    /**
     * Called from the socket callback and ignored when no user is logged in.
     */
    private fun handleNewMessage(msg: Message) {
        val userId = _currentUser.value?.id ?: return

        // 判断是状态更新还是新消息
        // 状态更新：id非空，且 senderId 和 conversationId 都为空字符串
        // 新消息：senderId 或 conversationId 至少有一个非空
        val isStatusUpdate = msg.id.isNotEmpty() && msg.senderId.isEmpty() && msg.conversationId.isEmpty()

        if (isStatusUpdate) {
            // 这是状态更新，更新已有消息的状态
            val messages = _currentMessages.value.toMutableList()
            val idx = messages.indexOfFirst { it.id == msg.id }
            // A status for a message that is not in the open conversation's list is dropped, and
            // the cache is not touched.
            if (idx >= 0) {
                messages[idx] = messages[idx].copy(status = msg.status)
                _currentMessages.value = messages
                localStorage.appendMessage(userId, messages[idx].conversationId, messages[idx])
            }
            return
        }

        // 以下是新消息逻辑
        localStorage.appendMessage(userId, msg.conversationId, msg)
        // A message for another conversation is only cached here, and the list reload below then
        // shows it.
        if (msg.conversationId == _currentConversationId.value) {
            val messages = _currentMessages.value.toMutableList()
            if (msg.senderId == userId) {
                // 自己发的消息：查找是否已存在相同 id 的消息
                val existingIdx = messages.indexOfFirst { it.id == msg.id }
                if (existingIdx >= 0) {
                    // 已存在，只更新状态
                    messages[existingIdx] = messages[existingIdx].copy(
                        status = msg.status,
                        timestamp = msg.timestamp
                    )
                } else {
                    // 不存在相同 id，尝试找临时消息（发送中）来轮替
                    val tempIdx = messages.indexOfFirst {
                        // The first pending own message in this conversation takes the server id,
                        // status and timestamp, and keeps its local content. With pending T1 and
                        // T2, an echo with id S1 turns T1 into S1.
                        it.status == 0 && it.senderId == userId && it.conversationId == msg.conversationId
                    }
                    if (tempIdx >= 0) {
                        // 替换临时消息为真实消息
                        messages[tempIdx] = messages[tempIdx].copy(
                            id = msg.id,
                            status = msg.status,
                            timestamp = msg.timestamp
                        )
                    } else {
                        // 没有临时消息，直接添加
                        messages.add(msg)
                    }
                }
            } else {
                // 别人发的消息，按 id 去重添加
                val existingIdx = messages.indexOfFirst { it.id == msg.id }
                if (existingIdx >= 0) {
                    // A repeated id from another sender replaces the whole stored message, so
                    // later edits to its fields show.
                    messages[existingIdx] = msg
                } else {
                    messages.add(msg)
                }
            }
            _currentMessages.value = messages
            // The cache still holds the sending copy under its temporary id, so it takes the list as shown.
            localStorage.overwriteMessages(userId, msg.conversationId, messages)
        }
        // Runs for every new message, whatever its conversation. Each call cancels the previous
        // fetch, so during a burst only the last fetch can update the list.
        loadConversations() // Update conversation list with latest message
    }

    // ==================== Contacts ====================

    fun loadContacts() {
        // Cache first, then server. The user check guards against a reply landing after logout,
        // since no job is kept for cancelling.
        val userId = _currentUser.value?.id ?: return
        _contacts.value = localStorage.getCachedContacts(userId)
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { apiClient.getContacts() }
                if (_currentUser.value?.id != userId) return@launch
                _contacts.value = list
                localStorage.saveContacts(userId, list)
            } catch (_: Exception) {}
        }
    }

    /**
     * On failure the previous results stay in place. No cache is used for search.
     */
    fun searchUsers(keyword: String) {
        viewModelScope.launch {
            try {
                _searchResults.value = withContext(Dispatchers.IO) { apiClient.searchUsers(keyword) }
            } catch (_: Exception) {}
        }
    }

    fun addFriend(userId: String, onResult: (success: Boolean, message: String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { apiClient.addFriend(userId) }
                if (resp.success) {
                    // loadContacts only launches its fetch, so onResult runs before the new
                    // contact list has arrived.
                    loadContacts()
                    onResult(true, resp.message)
                } else {
                    onResult(false, resp.message)
                }
            } catch (e: Exception) {
                onResult(false, "网络错误: ${e.message}")
            }
        }
    }

    /** 检查是否为好友 */
    fun checkFriend(userId: String, onResult: (Boolean) -> Unit) {
        // A failed check is reported to the caller as not a friend.
        viewModelScope.launch {
            try {
                val isFriend = withContext(Dispatchers.IO) { apiClient.checkFriend(userId) }
                onResult(isFriend)
            } catch (_: Exception) {
                onResult(false)
            }
        }
    }

    // ==================== File Upload ====================

    fun uploadFile(file: File, mimeType: String, onSuccess: (String) -> Unit) {
        // A null URL calls nothing and sets no error, unlike uploadYaochiImage.
        viewModelScope.launch {
            val url = withContext(Dispatchers.IO) { apiClient.uploadFile(file, mimeType) }
            if (url != null) onSuccess(url)
        }
    }

    fun uploadYaochiImage(file: File, mimeType: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so the increment here and the decrement
            // in finally run on one thread. The finally block undoes the increment on success, on
            // failure and on cancellation.
            _yaochiUploadingCount.value++
            try {
                val url = withContext(Dispatchers.IO) { apiClient.uploadFile(file, mimeType) }
                // A null URL is also reported as a failed upload.
                if (url != null) onSuccess(url) else _error.value = "图片上传失败"
            } catch (e: Exception) {
                _error.value = "图片上传失败: ${e.message}"
            } finally {
                _yaochiUploadingCount.value--
            }
        }
    }

    // ==================== Moments ====================

    fun showYaochi() { _showYaochi.value = true; loadMoments() }
    fun hideYaochi() { _showYaochi.value = false }

    fun loadMoments() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { apiClient.getMoments() }
                // The list is replaced as a whole. On failure the old list stays and an error is
                // shown.
                _moments.value = list
            } catch (e: Exception) {
                _error.value = "加载瑶池失败: ${e.message}"
            }
        }
    }

    fun createMoment(content: String, images: List<String>) {
        viewModelScope.launch {
            try {
                // The request reports success as a Boolean. False is shown as an error with no
                // message, and true reloads the list.
                val success = withContext(Dispatchers.IO) { apiClient.createMoment(content, images) }
                if (success) {
                    loadMoments()
                } else {
                    _error.value = "发帖失败"
                }
            } catch (e: Exception) {
                _error.value = "发帖失败: ${e.message}"
            }
        }
    }

    fun toggleLike(momentId: String) {
        viewModelScope.launch {
            try {
                // The reply is ignored, and the whole list is fetched again to show the new like
                // state.
                withContext(Dispatchers.IO) { apiClient.toggleLike(momentId) }
                loadMoments()
            } catch (e: Exception) {
                _error.value = "操作失败: ${e.message}"
            }
        }
    }

    fun addComment(momentId: String, content: String) {
        viewModelScope.launch {
            try {
                // As with likes, the list is reloaded instead of adding the comment locally.
                withContext(Dispatchers.IO) { apiClient.addComment(momentId, content) }
                loadMoments()
            } catch (e: Exception) {
                _error.value = "评论失败: ${e.message}"
            }
        }
    }

    // ==================== Settings ====================

    fun showSettings() { _showSettings.value = true }
    fun hideSettings() { _showSettings.value = false }

    fun toggleDarkMode() {
        // Each toggle flips the flow, then saves the new value, so it survives a restart through
        // init.
        _isDarkMode.value = !_isDarkMode.value
        localStorage.saveDarkMode(_isDarkMode.value)
    }

    fun toggleNotificationEnabled() {
        _notificationEnabled.value = !_notificationEnabled.value
        localStorage.saveNotificationEnabled(_notificationEnabled.value)
    }

    fun toggleSoundEnabled() {
        _soundEnabled.value = !_soundEnabled.value
        localStorage.saveSoundEnabled(_soundEnabled.value)
    }

    fun toggleVibrationEnabled() {
        _vibrationEnabled.value = !_vibrationEnabled.value
        localStorage.saveVibrationEnabled(_vibrationEnabled.value)
    }

    fun setFontSize(size: Int) {
        // The size is stored as given, without checking its range.
        _fontSize.value = size
        localStorage.saveFontSize(size)
    }

    fun getCacheSize(onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val cacheDir = getApplication<Application>().cacheDir
                val size = withContext(Dispatchers.IO) {
                    calculateDirSize(cacheDir)
                }
                // Integer division truncates: 500,000 bytes gives "488 KB", 1,572,864 gives "1
                // MB", and anything under 1024 bytes gives "0 KB". The largest constant, 1024³ =
                // 1,073,741,824, still fits in an Int, and size is a Long.
                val sizeStr = when {
                    size < 1024 * 1024 -> "${size / 1024} KB"
                    size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
                    else -> "${size / (1024 * 1024 * 1024)} GB"
                }
                onResult(sizeStr)
            } catch (e: Exception) {
                onResult("0 KB")
            }
        }
    }

    fun clearCache(onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val cacheDir = getApplication<Application>().cacheDir
                withContext(Dispatchers.IO) {
                    // Deletes the children of cacheDir but keeps the directory. Failed deletions
                    // are not reported, so the success message is sent anyway.
                    cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                }
                onResult("缓存已清理")
            } catch (e: Exception) {
                onResult("清理失败")
            }
        }
    }

    /**
     * Sums file lengths recursively. A directory whose listing returns null, such as an unreadable
     * one, adds 0.
     */
    internal fun calculateDirSize(dir: File): Long {
        var size = 0L
        dir.listFiles()?.forEach { file ->
            size += if (file.isDirectory) calculateDirSize(file) else file.length()
        }
        return size
    }

    // ==================== Account Security ====================

    fun showAccountSecurity() { _showAccountSecurity.value = true }
    fun hideAccountSecurity() { _showAccountSecurity.value = false }

    fun changePassword(oldPassword: String, newPassword: String, onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { apiClient.changePassword(oldPassword, newPassword) }
                onResult(result.success, result.message)
            } catch (e: Exception) {
                onResult(false, "网络错误: ${e.message}")
            }
        }
    }

    fun showAbout() { _showAbout.value = true }
    fun hideAbout() { _showAbout.value = false }

    // ==================== QR Login ====================

    fun showQRLogin() {
        // Old QR data and errors are cleared before the new request, so the popup never shows a
        // previous code.
        _showQRLogin.value = true
        _qrStatus.value = ""
        _qrError.value = ""
        _qrCodeData.value = null
        generateQRCode()
    }

    fun hideQRLogin() {
        // Polling is not cancelled here. The loop ends itself after its next poll once this flag
        // is false, or stopQRPolling cancels it at once.
        _showQRLogin.value = false
        _qrCodeData.value = null
        _qrStatus.value = ""
        _qrError.value = ""
    }

    /**
     * Only a successful reply that has data sets "pending" and starts polling for that code.
     */
    private fun generateQRCode() {
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { apiClient.createQRCode() }
                if (resp.success && resp.data != null) {
                    _qrCodeData.value = resp.data
                    _qrStatus.value = "pending"
                    startQRPolling(resp.data.code)
                } else {
                    _qrStatus.value = "error"
                    _qrError.value = resp.message.ifEmpty { "生成二维码失败" }
                }
            } catch (e: Exception) {
                _qrStatus.value = "error"
                _qrError.value = "网络错误: ${e.message}"
            }
        }
    }

    /**
     * Confirms a code from this device. Success sets "confirmed" but does not stop a polling loop
     * that is still running.
     */
    fun confirmQRLogin(code: String) {
        viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { apiClient.confirmQRCode(code) }
                if (resp.success) {
                    _qrStatus.value = "confirmed"
                    _qrError.value = ""
                } else {
                    _qrStatus.value = "error"
                    _qrError.value = resp.message.ifEmpty { "确认失败" }
                }
            } catch (e: Exception) {
                _qrStatus.value = "error"
                _qrError.value = "网络错误: ${e.message}"
            }
        }
    }

    /**
     * Cancelling the previous job first means only one loop polls at a time. 150 polls with a
     * 2-second wait each make about 5 minutes.
     */
    private fun startQRPolling(code: String) {
        qrPollingJob?.cancel()
        qrPollingJob = viewModelScope.launch {
            val maxPolls = 150 // 5 minutes at 2-second intervals
            var pollCount = 0
            while (pollCount < maxPolls) {
                // The wait comes before each check, so the first status request goes out two
                // seconds after the code is shown.
                delay(2000)
                pollCount++
                try {
                    val statusResp = withContext(Dispatchers.IO) { apiClient.checkQRStatus(code) }
                    if (statusResp.success && statusResp.data != null) {
                        // Any status other than these two, or a failed request, keeps polling.
                        // Every pass still counts toward the limit.
                        when (statusResp.data.status) {
                            "confirmed" -> {
                                // A "confirmed" status seen by polling is reported as confirmed
                                // elsewhere, as distinct from the "confirmed" set by
                                // confirmQRLogin.
                                _qrStatus.value = "confirmed_by_other"
                                _qrError.value = "此二维码已被其他设备扫描确认"
                                return@launch
                            }
                            "expired" -> {
                                _qrStatus.value = "expired"
                                _qrError.value = "二维码已过期"
                                return@launch
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Polling error - continue
                }
                // Check if QR login popup is still showing
                if (!_showQRLogin.value) return@launch
            }
            // Polling timed out
            if (_qrStatus.value == "pending") {
                _qrStatus.value = "expired"
                _qrError.value = "二维码已过期"
            }
        }
    }

    fun stopQRPolling() {
        // Clearing the field lets the next startQRPolling start without a job to cancel.
        qrPollingJob?.cancel()
        qrPollingJob = null
    }
}
