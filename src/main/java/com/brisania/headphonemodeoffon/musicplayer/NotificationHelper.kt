/*
 * Builds the notification for whatever song the player holds at call time, with that song's title,
 * and keeps the last builder so callers can read it back.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.brisania.headphonemodeoffon.R

/** The notification of the playing song. */
class NotificationHelper(private val context: Context, private val musicPlayer: MusicPlayer) {
    private var notificationBuilder: NotificationCompat.Builder? = null

    fun notificationManager() =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun notificationBuilder() = notificationBuilder

    fun createNotification(): Notification {
        // Channels exist only from Android O. This runs on every call, but creating a channel with
        // an id that already exists makes no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager().createNotificationChannel(
                NotificationChannel(CHANNEL, "Music", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.play_button)
            .setContentTitle(musicPlayer.currentSong()?.title())
        // Stays null until the first createNotification, so notificationBuilder() returns null
        // before then.
        notificationBuilder = builder
        return builder.build()
    }

    companion object {
        private const val CHANNEL = "music"
    }
}
