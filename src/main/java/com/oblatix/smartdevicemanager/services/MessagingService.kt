/*
 * Receives Firebase Cloud Messaging pushes and turns those carrying both a notification title and
 * a body into a local system notification. onMessageReceived logs the sender, logs that any data
 * payload is present without acting on it, and passes the title and body to sendNotification.
 * sendNotification builds a notification that opens MainActivity when tapped. On Android 8.0 and
 * later it creates the channel before each post.
 */
package com.oblatix.smartdevicemanager.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.oblatix.smartdevicemanager.MainActivity
import com.oblatix.smartdevicemanager.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {

    companion object
    {
        private const val TAG = "FirebaseMsgService"
        private const val channelId = "none"
    }

    override fun onNewToken(token: String)
    {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        Log.d(TAG, "From: ${remoteMessage.from}")
        if (remoteMessage.data.isNotEmpty())
        {
            Log.d(TAG, "FCM sent with data. Data is not currently handled")
        }

        // Messages without a notification part go no further; this branch requires a title, and
        // sendNotification checks the body.
        remoteMessage.notification?.let {
            if(it.title != null) {
                sendNotification(it.title!!, it.body)
            } else {
                Log.d(TAG, "FCM sent without a body")
            }
        }
    }

    private fun sendNotification(messageTitle: String, messageBody: String?)
    {
        if(messageBody != null) {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // FLAG_IMMUTABLE keeps whoever receives the PendingIntent from changing the wrapped
            // intent.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)

            notificationBuilder.setContentTitle(messageTitle)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Creating a channel whose id already exists leaves it in place, so doing this for
                // every message is harmless.
                val channel = NotificationChannel(channelId, "Push Message", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }

            // Every post uses the constant id 0, so a new message replaces the one already shown
            // instead of stacking beside it.
            notificationManager.notify(0, notificationBuilder.build())
        } else {
            Log.d(TAG, "FCM sent without a body")
        }
    }
}
