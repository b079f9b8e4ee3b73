/*
 * Holds the server addresses, the relative paths of the auth, contact, conversation, message, QR,
 * upload and moments endpoints, and three timeout values in a single object.
 */
package com.lt.lpee.data.api

object ApiConfig {
    // The lpee.base.url and lpee.ws.url system properties point the app at another server, such as
    // the stand-in in stubs/ on this machine; without them the URLs named here are used.
    val BASE_URL: String get() = System.getProperty("lpee.base.url") ?: "http://messenger.example/app/api"
    val WS_URL: String get() = System.getProperty("lpee.ws.url") ?: "ws://messenger.example/app/ws"

    const val LOGIN = "/auth/login"
    const val REGISTER = "/auth/register"
    const val CHANGE_PASSWORD = "/auth/change-password"
    const val CONTACTS = "/contacts"
    const val CONVERSATIONS = "/conversations"
    const val MESSAGES = "/messages"
    const val QR_CREATE = "/qr/create"
    const val QR_STATUS = "/qr/status"
    const val QR_CONFIRM = "/qr/confirm"
    const val QR_EXCHANGE = "/qr/exchange"
    const val UPLOAD = "/upload"

    const val MOMENTS = "/moments"

    const val CONNECT_TIMEOUT = 15L
    const val READ_TIMEOUT = 30L
    const val WRITE_TIMEOUT = 30L
}
