/*
 * Defines the app's notification channels and registers them with the system. Each constant
 * carries the channel id, the user-visible name and description, and the importance, and overrides
 * configureNotificationChannel to add its own setting. getChannel builds a NotificationChannel
 * from those values and then applies that hook. createNotificationChannels creates a channel for
 * every constant and returns early below Android 8.0, where channels do not exist.
 */
package trek.lib.core.notifications

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * TargetApi only silences lint about the NotificationChannel calls, so callers must still check
 * the SDK level, as createNotificationChannels does.
 */
@TargetApi(Build.VERSION_CODES.O)
enum class TreKingNotificationChannel(val displayName: String, val displayDescription: String, val id: String, val importance: Int) {
    /**
     * Alert is the only high-importance channel, so its notifications can make sound and show as
     * heads-up, and it also turns on the notification light.
     */
    Alert(
        displayName = "Alerts",
        displayDescription = "These are notifications that are triggered by \"Alerts\" in the app. " +
                "These types of notifications alert you when a time-sensitive action has occurred " +
                "(vehicle arrival, approaching destination stop, etc.)",
        id = "notification-channel-alert",
        importance = NotificationManager.IMPORTANCE_HIGH) {
        override fun configureNotificationChannel(notificationChannel: NotificationChannel) {
            notificationChannel.enableLights(true)
        }
    },
    /**
     * WATCH and WIDGET both switch off launcher badges for their notifications.
     */
    WATCH(
        displayName = "Watch",
        displayDescription = "These are the notifications for the \"Watch\" feature. These notifications " +
                "keep you appraised of the ongoing state of your current commute (when are the next " +
                "arrivals for the tracked route, etc.)",
        id = "notification-channel-watch",
        importance = NotificationManager.IMPORTANCE_DEFAULT) {
        override fun configureNotificationChannel(notificationChannel: NotificationChannel) {
            notificationChannel.setShowBadge(false)
        }
    },
    /**
     * Low importance posts the widget's notification without sound.
     */
    WIDGET(
        displayName = "Widget",
        displayDescription = "These are the notifications for the home screen widget feature. " +
                "These are required to ensure the widget can work in the background without " +
                "being killed by the Android system.",
        id = "notification-channel-widget",
        importance = NotificationManager.IMPORTANCE_LOW) {
        override fun configureNotificationChannel(notificationChannel: NotificationChannel) {
            notificationChannel.setShowBadge(false)
        }
    };

    fun getChannel(): NotificationChannel {
        // The system identifies channels by id, so changing an id creates a separate channel
        // instead of updating the old one.
        val channel = NotificationChannel(id, displayName, importance)
        channel.description = displayDescription
        // Called before the channel is registered, because once the channel exists the app can no
        // longer change settings such as lights or badges.
        configureNotificationChannel(channel)
        return channel
    }

    abstract fun configureNotificationChannel(notificationChannel: NotificationChannel)
}

/**
 * Creates every channel of [TreKingNotificationChannel]; channels exist only from API 26.
 */
fun createNotificationChannels(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists only updates its name and description, so this can
    // safely run on every start.
    TreKingNotificationChannel.values().forEach { manager.createNotificationChannel(it.getChannel()) }
}
