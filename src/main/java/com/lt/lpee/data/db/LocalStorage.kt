/*
 * Persists the signed-in user's token and profile fields, per-user caches of contacts,
 * conversations and messages, and display and alert settings in one private SharedPreferences
 * file, storing lists as Gson JSON strings. Cache keys carry the user id, so clearUserData can
 * drop one user's entries by key name while the token and settings stay. Message caches are
 * rewritten whole on every change: the JSON array for a conversation is read, merged by message
 * id, trimmed to the newest entries and written back. Every write uses apply, so reads see new
 * values at once while the disk write happens later.
 */
package com.lt.lpee.data.db

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lt.lpee.data.model.Contact
import com.lt.lpee.data.model.Conversation
import com.lt.lpee.data.model.Message
import com.lt.lpee.data.model.User

class LocalStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lpee_data", Context.MODE_PRIVATE)
    private val gson: Gson = Gson()

    // --- Token ---
    fun saveToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    fun getToken(): String = prefs.getString("token", "") ?: ""

    fun clearToken() {
        prefs.edit().remove("token").apply()
    }

    /**
     * Removes only the id, so username, nickname, avatar and createdAt stay stored.
     */
    fun clearUserId() {
        prefs.edit().remove("userId").apply()
    }

    // --- 用户信息缓存 ---
    fun saveUser(user: User) {
        // All five fields go through one editor and are applied together; the id shares the
        // "userId" key with saveUserId, so whichever call runs last wins.
        prefs.edit()
            .putString("userId", user.id)
            .putString("username", user.username)
            .putString("nickname", user.nickname)
            .putString("avatar", user.avatar)
            .putLong("createdAt", user.createdAt)
            .apply()
    }

    /**
     * Never returns null: missing fields come back as empty strings and createdAt as 0, even if
     * saveUser was never called.
     */
    fun getSavedUser(): User {
        return User(
            id = prefs.getString("userId", "") ?: "",
            username = prefs.getString("username", "") ?: "",
            nickname = prefs.getString("nickname", "") ?: "",
            avatar = prefs.getString("avatar", "") ?: "",
            createdAt = prefs.getLong("createdAt", 0)
        )
    }

    fun saveUserId(userId: String) {
        prefs.edit().putString("userId", userId).apply()
    }

    fun getUserId(): String = prefs.getString("userId", "") ?: ""

    fun saveNickname(nickname: String) {
        prefs.edit().putString("nickname", nickname).apply()
    }

    fun getNickname(): String = prefs.getString("nickname", "") ?: ""

    // --- 联系人缓存（按用户隔离） ---
    fun saveContacts(userId: String, contacts: List<Contact>) {
        val json = gson.toJson(contacts)
        prefs.edit().putString("contacts_$userId", json).apply()
    }

    /**
     * The "[]" default makes a missing cache parse to an empty list; the TypeToken supplies the
     * element type that List<Contact> loses to erasure.
     */
    fun getCachedContacts(userId: String): List<Contact> {
        val json = prefs.getString("contacts_$userId", "[]") ?: "[]"
        val type = object : TypeToken<List<Contact>>() {}.type
        return gson.fromJson(json, type)
    }

    // --- 会话缓存（按用户隔离） ---
    fun saveConversations(userId: String, conversations: List<Conversation>) {
        val json = gson.toJson(conversations)
        prefs.edit().putString("conversations_$userId", json).apply()
    }

    fun getCachedConversations(userId: String): List<Conversation> {
        val json = prefs.getString("conversations_$userId", "[]") ?: "[]"
        val type = object : TypeToken<List<Conversation>>() {}.type
        return gson.fromJson(json, type)
    }

    // --- 消息缓存（按用户隔离 + 上限裁剪） ---
    private fun messagesKey(userId: String, conversationId: String) = "messages_${userId}_$conversationId"

    /**
     * Merges by id: a cached message with the same id is replaced in its position, and new ones
     * are appended in the given order. For example, cached [a, b] plus incoming [b2, c] gives [a,
     * b2, c]. Trimming then keeps the tail, so 195 cached plus 10 new gives 205 entries and the
     * first 5 are dropped.
     */
    fun saveMessages(userId: String, conversationId: String, messages: List<Message>) {
        val existing = getCachedMessages(userId, conversationId).toMutableList()
        for (msg in messages) {
            // A repeated id within the incoming list replaces the copy added earlier in the same
            // loop.
            val idx = existing.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                existing[idx] = msg
            } else {
                existing.add(msg)
            }
        }
        // 上限裁剪
        val trimmed = if (existing.size > MAX_MESSAGES_PER_CONVERSATION) {
            existing.takeLast(MAX_MESSAGES_PER_CONVERSATION)
        } else existing
        val json = gson.toJson(trimmed)
        prefs.edit().putString(messagesKey(userId, conversationId), json).apply()
    }

    /**
     * Discards whatever was cached for the conversation and keeps only the last 200 of the given
     * messages.
     */
    fun overwriteMessages(userId: String, conversationId: String, messages: List<Message>) {
        val trimmed = if (messages.size > MAX_MESSAGES_PER_CONVERSATION) {
            messages.takeLast(MAX_MESSAGES_PER_CONVERSATION)
        } else messages
        val json = gson.toJson(trimmed)
        prefs.edit().putString(messagesKey(userId, conversationId), json).apply()
    }

    /**
     * Same merge and trim as saveMessages for a single message, so resending an id updates it in
     * place instead of duplicating it.
     */
    fun appendMessage(userId: String, conversationId: String, message: Message) {
        val existing = getCachedMessages(userId, conversationId).toMutableList()
        val idx = existing.indexOfFirst { it.id == message.id }
        if (idx >= 0) {
            existing[idx] = message
        } else {
            existing.add(message)
        }
        val trimmed = if (existing.size > MAX_MESSAGES_PER_CONVERSATION) {
            existing.takeLast(MAX_MESSAGES_PER_CONVERSATION)
        } else existing
        val json = gson.toJson(trimmed)
        prefs.edit().putString(messagesKey(userId, conversationId), json).apply()
    }

    fun getCachedMessages(userId: String, conversationId: String): List<Message> {
        val json = prefs.getString(messagesKey(userId, conversationId), "[]") ?: "[]"
        val type = object : TypeToken<List<Message>>() {}.type
        return gson.fromJson(json, type)
    }

    // --- 设置 ---
    fun saveDarkMode(enabled: Boolean) {
        prefs.edit().putBoolean("dark_mode", enabled).apply()
    }

    /**
     * Dark mode defaults to off, while notifications, sound and vibration below default to on.
     */
    fun getDarkMode(): Boolean = prefs.getBoolean("dark_mode", false)

    fun saveNotificationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("notification_enabled", enabled).apply()
    }

    fun getNotificationEnabled(): Boolean = prefs.getBoolean("notification_enabled", true)

    fun saveSoundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("sound_enabled", enabled).apply()
    }

    fun getSoundEnabled(): Boolean = prefs.getBoolean("sound_enabled", true)

    fun saveVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("vibration_enabled", enabled).apply()
    }

    fun getVibrationEnabled(): Boolean = prefs.getBoolean("vibration_enabled", true)

    fun saveFontSize(size: Int) {
        prefs.edit().putInt("font_size", size).apply()
    }

    fun getFontSize(): Int = prefs.getInt("font_size", 1)

    // --- 清除 ---
    fun clearAll() {
        // Removes everything, including the token, settings and every user's caches.
        prefs.edit().clear().apply()
    }

    /** 清除指定用户的联系人/会话/消息缓存，不影响 token 和其他用户数据 */
    fun clearUserData(userId: String) {
        // With an empty id nothing is removed.
        if (userId.isEmpty()) return
        val editor = prefs.edit()
        val prefixContacts = "contacts_$userId"
        val prefixConversations = "conversations_$userId"
        // The trailing underscore keeps user "1" from matching keys of user "12", such as
        // "messages_12_c".
        val prefixMessages = "messages_${userId}_"
        // Removals are collected on one editor and applied together after the loop over the stored
        // keys.
        for (key in prefs.all.keys) {
            if (key == prefixContacts ||
                key == prefixConversations ||
                key.startsWith(prefixMessages)
            ) {
                editor.remove(key)
            }
        }
        editor.apply()
    }

    companion object {
        /**
         * Upper limit on messages kept per conversation; saveMessages, overwriteMessages and
         * appendMessage all trim to it.
         */
        private const val MAX_MESSAGES_PER_CONVERSATION = 200
    }
}
