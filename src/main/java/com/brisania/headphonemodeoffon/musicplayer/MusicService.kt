/*
 * A bound service that holds one MusicPlayer and the NotificationHelper built over it. It hands
 * both to clients in the same process through a binder whose only method returns the service
 * itself. The foreground flag is only stored here for callers to set and read. Destroying the
 * service releases the player.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.app.Service
import android.content.Intent
import android.os.Binder

/** Owns the player, so that playback goes on while no screen is bound. */
class MusicService : Service() {
    inner class LocalBinder : Binder() {
        fun service() = this@MusicService
    }

    private val binder = LocalBinder()
    private val musicPlayer = MusicPlayer()
    private val notificationHelper = NotificationHelper(this, musicPlayer)
    private var foregroundStarted = false

    override fun onBind(intent: Intent?) = binder

    fun musicPlayer() = musicPlayer
    fun notificationHelper() = notificationHelper
    fun isForegroundStarted() = foregroundStarted

    fun setForegroundStarted(started: Boolean) {
        foregroundStarted = started
    }

    override fun onDestroy() {
        musicPlayer.release()
        super.onDestroy()
    }
}
