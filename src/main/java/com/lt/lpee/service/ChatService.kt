/*
 * Runs as a started service that the companion's start and stop control from outside. start passes
 * the login token in the intent, and onStartCommand opens the socket only when that token differs
 * from the one in use. Each incoming frame goes through onNewMessage, which drops frames that need
 * no alert before building the notification. The service returns no binder, so callers can only
 * start and stop it.
 */
package com.lt.lpee.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.lt.lpee.R
import com.lt.lpee.data.api.WebSocketClient
import com.lt.lpee.data.db.LocalStorage
import com.lt.lpee.data.model.Message

/**
 * Keeps its own WebSocket open while the user is logged in and posts a notification for each new
 * message from another user. The notification, sound and vibration settings are read per message,
 * so a change in settings applies at once. The channel itself is silent: sound and vibration are
 * played here as the settings say.
 */
class ChatService : Service() {

    private lateinit var localStorage: LocalStorage
    /**
     * Connection changes are ignored here. Messages arrive on OkHttp's thread, so onNewMessage
     * also runs there.
     */
    private val wsClient = WebSocketClient(onMessage = { msg -> onNewMessage(msg) }, onConnectionChange = {})

    override fun onCreate() {
        super.onCreate()
        localStorage = LocalStorage(this)
        // High importance lets the notification pop up on screen. Creating a channel whose id
        // already exists keeps that channel's earlier sound and vibration settings.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notifications), NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null)
            enableVibration(false)
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may restart the service with a null intent, so the saved
        // token is used in that case.
        val token = intent?.getStringExtra(EXTRA_TOKEN) ?: localStorage.getToken()
        // Repeated starts with the same token keep the open socket, and an empty token never
        // connects.
        if (token.isNotEmpty() && token != wsClient.token) {
            wsClient.token = token
            wsClient.connect()
        }
        return START_STICKY
    }

    private fun onNewMessage(msg: Message) {
        // Status updates carry no sender; one's own messages come back as echoes.
        if (msg.senderId.isEmpty() || msg.senderId == localStorage.getUserId()) return
        if (!localStorage.getNotificationEnabled()) return
        // The notification id comes from the message id, so a second frame with the same id
        // replaces the earlier notification instead of adding one.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(msg.senderName)
            .setContentText(msg.content)
            .setAutoCancel(true)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(msg.id.hashCode(), notification)
        if (localStorage.getSoundEnabled()) {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
        }
        if (localStorage.getVibrationEnabled()) {
            getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    override fun onDestroy() {
        wsClient.disconnect()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "lpee_messages"
        private const val EXTRA_TOKEN = "token"
        private const val VIBRATION_MILLIS = 200L

        fun start(context: Context, token: String) {
            context.startService(Intent(context, ChatService::class.java).putExtra(EXTRA_TOKEN, token))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ChatService::class.java))
        }
    }
}
