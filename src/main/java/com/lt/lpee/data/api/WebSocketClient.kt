/*
 * Wraps one OkHttp WebSocket to the chat server. connect opens it with the current token, incoming
 * text frames are parsed into Message objects and handed to onMessage, and open, close and failure
 * are reported through onConnectionChange. token must be set before connect, and at most one
 * socket is held at a time.
 */
package com.lt.lpee.data.api

import com.google.gson.Gson
import com.lt.lpee.data.model.Message
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Messages travel as Message JSON both ways. The token goes in the token query parameter of
 * ApiConfig.WS_URL. Callbacks run on OkHttp's thread.
 */
class WebSocketClient(
    private val onMessage: (Message) -> Unit,
    private val onConnectionChange: (Boolean) -> Unit
) {
    private val gson = Gson()
    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    var token: String = ""

    fun connect() {
        // Closing the previous socket first keeps a second connect from leaving two sockets open
        // that would both deliver messages.
        disconnect()
        val request = Request.Builder()
            .url(ApiConfig.WS_URL + "?token=" + URLEncoder.encode(token, "UTF-8"))
            .build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onConnectionChange(true)

            override fun onMessage(webSocket: WebSocket, text: String) {
                onMessage(gson.fromJson(text, Message::class.java))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onConnectionChange(false)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onConnectionChange(false)
        })
    }

    fun disconnect() {
        // 1000 is the normal-closure code of the WebSocket protocol. From here on sendMessage
        // returns false until connect runs again.
        webSocket?.close(1000, null)
        webSocket = null
    }

    /** Returns false when there is no open socket or the message could not be queued. */
    fun sendMessage(message: Message): Boolean = webSocket?.send(gson.toJson(message)) ?: false
}
