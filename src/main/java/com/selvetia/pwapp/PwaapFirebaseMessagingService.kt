/*
 * Turns each incoming Firebase push message into a high-priority notification. The message's "url"
 * data entry goes on an Intent for MainActivity, which is wrapped in a PendingIntent that fires
 * when the notification is tapped. The notificationId and clientId data entries are passed to
 * DataTransferObject before the notification is posted, and each message overwrites the previous
 * values.
 */
package com.selvetia.pwapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PwaapFirebaseMessagingService : FirebaseMessagingService() {
    private val CHANNEL_ID = "notification"
    private val CHANNEL_HUMAN_READABLE_TITLE = "PWAPP"
    /**
     * Every message is posted under this one ID, so a new notification replaces the previous one
     * instead of stacking.
     */
    private val NOTIFICATION_ID = 123
    private val NOTIFICATION_ID_KEY = "notificationId"
    private val CLIENT_ID_KEY = "clientId"


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        println("Message data payload: " + remoteMessage.data)
        showNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        println("Refresh token received")
    }


    private fun showNotification(remoteMessage: RemoteMessage) {
        val url = remoteMessage.data["url"]
        val intent = Intent(this, MainActivity::class.java).apply {
            // A missing or blank url adds no extra, so MainActivity then receives no "url" extra.
            if (!url.isNullOrBlank()) {
                putExtra("url", url)
            }
        }

        // From Android 12 (S) a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT
        // puts the newest url extra into an existing PendingIntent with request code 0.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            pendingIntentFlags
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(remoteMessage.notification?.title)
            .setContentText(remoteMessage.notification?.body)
            // Set the intent that will fire when the user taps the notification.
            .setContentIntent(pendingIntent)
            // automatically removes the notification when the user taps it.
            .setAutoCancel(true)
            .setFullScreenIntent(pendingIntent, true)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_HUMAN_READABLE_TITLE, importance)
        // Running this for every message is harmless because an existing channel ID keeps its
        // current importance.
        notificationManager.createNotificationChannel(channel)
        builder.setChannelId(CHANNEL_ID)
        builder.setAutoCancel(true)
        DataTransferObject.setNotificationBody(
            NotificationBody(
                notificationId = remoteMessage.data[NOTIFICATION_ID_KEY],
                clientId = remoteMessage.data[CLIENT_ID_KEY]
            )
        )
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
