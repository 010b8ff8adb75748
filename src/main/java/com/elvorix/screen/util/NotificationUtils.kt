/*
 * Sets up a silent, low-importance notification channel and builds the ongoing notification for a
 * foreground service. buildForegroundNotification creates the channel itself before building, so
 * callers need no separate setup step and can call it as often as they like.
 */
package com.elvorix.screen.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.elvorix.screen.R

object NotificationUtils {
    const val CHANNEL_ID = "screen_qr_channel"
    private const val CHANNEL_NAME = "QR Scanner"
    private const val CHANNEL_DESCRIPTION = "Foreground service for screen QR scanning"

    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = CHANNEL_DESCRIPTION
            // Badge, lights and vibration are all turned off, so the channel never draws attention
            // beyond its icon.
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        // Creating a channel whose ID already exists does not reset its settings, so repeated
        // calls leave an existing channel as it is.
        manager.createNotificationChannel(channel)
    }

    fun buildForegroundNotification(context: Context): Notification {
        createChannel(context)
        // Ongoing keeps the notification from being swiped away while the service runs.
        // Only-alert-once keeps a rebuilt notification from alerting again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Screen QR Scanner")
            .setContentText("اسکنر آماده است")
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
