/*
 * Asks the system to show an audio-effect control panel for the player's audio session, labelled
 * with this package as music content. A toast replaces the panel when no installed activity
 * answers the intent. With no player, the session extra falls back to 0.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.MediaPlayer
import android.media.audiofx.AudioEffect
import android.widget.Toast
import com.brisania.headphonemodeoffon.R

object EqualizerHelper {
    /** Opens the system's audio-effect panel for the player's audio session. */
    fun openEqualizer(activity: Activity, mediaPlayer: MediaPlayer?) {
        val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
            .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mediaPlayer?.audioSessionId ?: 0)
            .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.packageName)
            .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
        try {
            activity.startActivityForResult(intent, 0)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_equalizer, Toast.LENGTH_SHORT).show()
        }
    }
}
