/*
 * Wraps one lazily created MediaPlayer that plays the current song picked from a queue of songs
 * and non-song entries, and reports state, completion and position to one listener. setCurrentSong
 * must precede initMediaPlayer, because preparing reads the current song's path. A main-thread
 * handler posts the position every 500 ms between onActivityResume and onActivityPause. release
 * stops that task and drops the player; a later initMediaPlayer builds a new one.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

/** Plays the current song of a queue of songs and ad markers, and reports to a listener. */
class MusicPlayer {
    private var player: MediaPlayer? = null
    private var listener: PlaybackListenerBase? = null
    private var song: Song? = null
    private var queue: List<Any> = ArrayList()
    private var ready = false
    private var state = PLAYING
    private var screenShown = true
    private val handler = Handler(Looper.getMainLooper())
    private val positionUpdate = object : Runnable {
        override fun run() {
            listener?.onPositionChanged(playerPosition())
            handler.postDelayed(this, 500)
        }
    }

    fun setPlaybackListener(listener: PlaybackListenerBase) {
        this.listener = listener
    }

    fun setCurrentSong(song: Song, queue: List<Any>) {
        this.song = song
        this.queue = queue
    }

    /** Prepares the current song; once ready, the listener hears the new state. */
    fun initMediaPlayer() {
        ready = false
        // The callbacks are attached only when the player is first built, so a reused player keeps
        // them. reset then puts it back in the idle state that setDataSource requires.
        val mediaPlayer = player ?: MediaPlayer().also {
            player = it
            it.setOnPreparedListener {
                ready = true
                state = PLAYING
                listener?.onStateChanged(state)
                if (screenShown) onActivityResume()
            }
            it.setOnCompletionListener {
                state = PAUSED
                listener?.onFinished()
            }
        }
        mediaPlayer.reset()
        mediaPlayer.setDataSource(song!!.path())
        mediaPlayer.prepareAsync()
    }

    fun isReady() = ready
    fun isPlaying() = player?.isPlaying == true
    fun getState() = state
    fun mediaPlayer() = player
    fun currentSong() = song
    fun playerPosition() = player?.currentPosition ?: 0

    fun seekTo(position: Int) {
        player?.seekTo(position)
    }

    fun resumeOrPause() {
        if (player!!.isPlaying) player!!.pause() else player!!.start()
        // The state is read back from the player after the call, not inferred from the branch
        // taken.
        state = if (player!!.isPlaying) PLAYING else PAUSED
        listener?.onStateChanged(state)
    }

    /** Plays the next song of the queue, from its start again when wrap is set. */
    fun skipNext(wrap: Boolean) = skip(1, wrap)

    fun skipPrevious() = skip(-1, false)

    /**
     * Walks at most queue.size steps to the next Song, stepping over other entries. Example: queue
     * [S0, Ad, S1] with current S1 and wrap on gives index 3, which wraps to 0, so S0 plays.
     * Without wrap, index 3 leaves the range, getOrNull gives null, and the current song stays. An
     * empty queue runs no step, so the modulo never divides by zero, and the method returns
     * unchanged.
     */
    private fun skip(by: Int, wrap: Boolean) {
        var index = queue.indexOf(song!!)
        for (step in queue.indices) {
            index += by
            if (wrap) index = (index + queue.size) % queue.size
            if (index !in queue.indices || queue[index] is Song) break
        }
        song = queue.getOrNull(index) as? Song ?: return
        initMediaPlayer()
    }

    fun onActivityResume() {
        screenShown = true
        handler.removeCallbacks(positionUpdate)
        handler.post(positionUpdate)
    }

    fun onActivityPause() {
        screenShown = false
        handler.removeCallbacks(positionUpdate)
    }

    fun release() {
        handler.removeCallbacks(positionUpdate)
        player?.release()
        player = null
    }

    companion object {
        const val PLAYING = 0
        const val PAUSED = 1
    }
}
