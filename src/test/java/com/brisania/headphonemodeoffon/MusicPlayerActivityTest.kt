/*
 * Drives MusicPlayerActivity end to end under Robolectric through the Launcher helpers. Each test
 * writes WAV files into a temporary folder and launches the screen over them with storage granted.
 * It then clicks views, advances or idles the main looper, and checks the screen, the shared
 * MusicService and its player, toasts, dialogs and started intents. Rows are scrolled into place
 * and laid out before they are read, because the list only binds rows it has laid out.
 */
package com.brisania.headphonemodeoffon

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.brisania.headphonemodeoffon.Launcher.Companion.answer
import com.brisania.headphonemodeoffon.Launcher.Companion.launch
import com.brisania.headphonemodeoffon.Launcher.Companion.service
import com.brisania.headphonemodeoffon.Launcher.Companion.show
import com.brisania.headphonemodeoffon.musicplayer.MusicPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

@RunWith(RobolectricTestRunner::class)
class MusicPlayerActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * A getter rather than a stored value, so each access reads the application of the test that
     * is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A folder of n WAV songs, "Song 0" to "Song n-1", of 2, 3, 4... seconds. */
    private fun songs(n: Int): File {
        val folder = tmp.newFolder()
        for (i in 0 until n) {
            val frames = 8000L * (i + 2)
            // Each frame is one unsigned 8-bit mono sample at 8000 Hz, so 8000 * (i + 2) bytes
            // give i + 2 seconds. Song 1 therefore lasts 3000 ms, the seek bar maximum checked
            // below.
            val sound = AudioInputStream(ByteArray(frames.toInt()).inputStream(), AudioFormat(8000f, 8, 1, false, false), frames)
            AudioSystem.write(sound, AudioFileFormat.Type.WAVE, File(folder, "Song $i.wav"))
        }
        return folder
    }

    private fun nativeAds(on: Boolean) =
        app.getSharedPreferences("native_ad", Context.MODE_PRIVATE).edit().putBoolean("native_ad", on).commit()

    private fun row(activity: MusicPlayerActivity, i: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Without scrolling and a layout pass, findViewHolderForAdapterPosition returns null for a
        // row the list has not bound.
        list.scrollToPosition(i)
        show(activity)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun rows(activity: MusicPlayerActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until list.adapter!!.itemCount).map { (row(activity, it) as TextView).text.toString() }
    }

    private fun play(activity: MusicPlayerActivity, i: Int) {
        row(activity, i).performClick()
        show(activity)
    }

    private fun click(activity: MusicPlayerActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        show(activity)
    }

    private fun icon(activity: MusicPlayerActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.buttonPlayPause).drawable).createdFromResId

    private fun title(activity: MusicPlayerActivity) = activity.findViewById<TextView>(R.id.songTitle).text.toString()

    /**
     * Moves the main looper's clock forward and runs every task that falls due, including the 500
     * ms position updates.
     */
    private fun elapse(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun opensWithTheLibraryListed() {
        val activity = launch(songs(3)).get()
        assertEquals(listOf("Song 0", "Song 1", "Song 2"), rows(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.list_load_progressbar).visibility)
    }

    @Test
    fun storageDeniedOrCancelledClosesTheScreen() {
        // -1 is PERMISSION_DENIED, and an empty result array is what the platform passes when the
        // request is cancelled. Both cases must close the screen.
        for (grants in listOf(intArrayOf(-1), intArrayOf())) {
            val activity = Launcher.start(songs(1)).get()
            assertEquals(1122, shadowOf(activity).lastRequestedPermission.requestCode)
            answer(activity, grants)
            assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun tapPlaysTheSongAndPlaybackMovesTheSeekBar() {
        val activity = launch(songs(2)).get()
        play(activity, 1)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        assertTrue(service.musicPlayer().isPlaying())
        assertEquals("Song 1", title(activity))
        assertEquals(3000, seekBar.max)
        assertEquals(R.mipmap.pause_button, icon(activity))
        assertTrue(activity.findViewById<ImageView>(R.id.imageViewControl).drawable != null)
        // One second of looper time runs the position task at least once, so the bar has moved to
        // at least 500 ms.
        elapse(1000)
        assertTrue(seekBar.progress >= 500)
    }

    @Test
    fun playPauseTogglesAndNeedsAReadySong() {
        val activity = launch(songs(2)).get()
        // With no song prepared yet, play/pause must only show a toast, and next must leave the
        // player without a song.
        click(activity, R.id.buttonPlayPause)
        assertEquals("Something went wrong Please restart the app", ShadowToast.getTextOfLatestToast())
        click(activity, R.id.buttonNext)
        assertNull(service.musicPlayer().currentSong())
        play(activity, 0)
        click(activity, R.id.buttonPlayPause)
        assertFalse(service.musicPlayer().isPlaying())
        assertEquals(R.mipmap.play_button, icon(activity))
        click(activity, R.id.buttonPlayPause)
        assertTrue(service.musicPlayer().isPlaying())
        assertEquals(R.mipmap.pause_button, icon(activity))
    }

    @Test
    fun nextAndPreviousSkipAdRows() {
        nativeAds(true)
        val activity = launch(songs(5)).get()
        play(activity, 3)
        // The first next steps from Song 3 to Song 4 over any ad row between them. From Song 3
        // again, two nexts reach Song 4 and then wrap to Song 0.
        click(activity, R.id.buttonNext)
        assertEquals("Song 4", title(activity))
        click(activity, R.id.buttonPrevious)
        assertEquals("Song 3", title(activity))
        click(activity, R.id.buttonNext)
        click(activity, R.id.buttonNext)
        assertEquals("Song 0", title(activity))
    }

    @Test
    fun seekBarDragSeeksOnReleaseAndPlaybackDoesNotMoveIt() {
        val activity = launch(songs(2)).get()
        play(activity, 1)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        // While the thumb is held, a user change to 2000 must survive a second of position
        // updates. Only the release seeks the player, whose position then reads 2000.
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 2000
        listener.onProgressChanged(seekBar, 2000, true)
        elapse(1000)
        assertEquals(2000, seekBar.progress)
        listener.onStopTrackingTouch(seekBar)
        show(activity)
        assertEquals(2000, service.musicPlayer().playerPosition())
    }

    @Test
    fun longPressSelectsAndDeleteRemovesTheSongs() {
        val folder = songs(3)
        val activity = launch(folder).get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // A long press selects Song 0, and a tap deselects it, since a tap toggles while anything
        // is selected. The toolbar is still shown afterwards. A long press on Song 1 and a tap on
        // Song 2 then leave two songs selected, with the action mode title showing the count and
        // the toolbar hidden.
        row(activity, 0).performLongClick()
        row(activity, 0).performClick()
        assertEquals(View.VISIBLE, toolbar.visibility)
        row(activity, 1).performLongClick()
        row(activity, 2).performClick()
        show(activity)
        assertEquals("Delete 2 Songs", activity.window.decorView.findViewById<TextView>(
            androidx.appcompat.R.id.action_bar_title).text.toString())
        assertEquals(View.GONE, toolbar.visibility)
        // Deleting removes the rows and the files on disk, and brings the toolbar back.
        click(activity, R.id.action_delete)
        assertEquals("Deleted 2 Songs", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Song 0"), rows(activity))
        assertEquals(listOf("Song 0.wav"), folder.list()!!.toList())
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun nextAfterDeletingEverySongKeepsTheCurrentSong() {
        val activity = launch(songs(1)).get()
        play(activity, 0)
        // Deletes the only song while it plays, so the queue holds no song. Next must then keep
        // the current title.
        row(activity, 0).performLongClick()
        click(activity, R.id.action_delete)
        click(activity, R.id.buttonNext)
        assertEquals("Song 0", title(activity))
    }

    @Test
    fun equalizerOpensTheEffectPanelForThePlayersSession() {
        val activity = launch(songs(1)).get()
        play(activity, 0)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_equalizer, 0)
        // The first request is recorded with the player's real session id. After
        // checkActivities(true), Robolectric throws ActivityNotFoundException for intents that
        // nothing resolves, so the second request must end in the toast.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, intent.action)
        assertEquals(service.musicPlayer().mediaPlayer()!!.audioSessionId,
            intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1))
        shadowOf(app).checkActivities(true)
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_equalizer, 0)
        assertEquals("No equalizer found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedRouteIsApplied() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Each expected triple is speakerphone, wired headset and Bluetooth SCO, in that order.
        // Every route must also set communication mode and full music volume.
        for ((route, flags) in listOf("earphone" to listOf(false, true, false),
            "bluetooth" to listOf(false, false, true), "speaker bluetooth" to listOf(true, false, false))) {
            app.getSharedPreferences("EarphoneApp", 0).edit().putString("active", route).commit()
            Launcher.start(songs(1))
            assertEquals(flags, listOf(audio.isSpeakerphoneOn, audio.isWiredHeadsetOn, audio.isBluetoothScoOn))
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }

    @Test
    fun nativeAdRowsAreAddedOnlyWithTheFlag() {
        nativeAds(true)
        // With the flag on, ten songs must give ad rows at indices 4 and 11, and three songs one
        // ad row at index 3. With the flag off, no ad row appears. The NativeAd preference must
        // follow the flag each time.
        var ads = rows(launch(songs(10)).get()).withIndex().filter { it.value == "Ad" }.map { it.index }
        assertEquals(listOf(4, 11), ads)
        assertTrue(app.getSharedPreferences("NativeAd", 0).getBoolean("NativeAd", false))
        ads = rows(launch(songs(3)).get()).withIndex().filter { it.value == "Ad" }.map { it.index }
        assertEquals(listOf(3), ads)
        nativeAds(false)
        assertFalse("Ad" in rows(launch(songs(3)).get()))
        assertFalse(app.getSharedPreferences("NativeAd", 0).getBoolean("NativeAd", true))
    }

    @Test
    fun backTurnsAdsOffAndCloses() {
        val activity = launch(songs(1)).get()
        click(activity, R.id.back_button)
        // The back button must set the ads inactive and finish the screen.
        assertFalse(activity.ads.isActive())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadOpensTheStorePageOrTheWebPage() {
        val activity = launch(songs(1)).get()
        click(activity, R.id.download)
        // First the market: URI is started. Then, with unresolved intents throwing and only the
        // https listing resolvable, the dialog must fall back to the web page.
        assertEquals("market://details?id=com.brisania.musicplayer", shadowOf(activity).nextStartedActivity.dataString)
        val web = Uri.parse("https://play.google.com/store/apps/details?id=com.brisania.musicplayer")
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo())
        click(activity, R.id.download)
        assertEquals(web, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun comingBackResyncsAndDemotesTheService() {
        val controller = launch(songs(2))
        val activity = controller.get()
        play(activity, 1)
        // Puts the service in the foreground and clears the seek bar and title while the screen is
        // paused. Resuming must restore both from the player and clear the foreground flag.
        // Notification 101 must stay posted.
        service.startForeground(101, service.notificationHelper().createNotification())
        service.setForegroundStarted(true)
        controller.pause()
        elapse(1000)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.progress = 0
        activity.findViewById<TextView>(R.id.songTitle).text = ""
        controller.resume()
        elapse(300)
        assertEquals("Song 1", title(activity))
        assertTrue(seekBar.progress >= 1000)
        assertFalse(service.isForegroundStarted())
        assertTrue(shadowOf(service.notificationHelper().notificationManager()).getNotification(101) != null)
    }

    @Test
    fun serviceIsStartedAndKeepsPlayingAfterUnbind() {
        val controller = launch(songs(1))
        play(controller.get(), 0)
        controller.pause()
        // Pausing unbinds the one connection, yet the service was also started and not only bound,
        // so playback goes on.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(service.javaClass.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(service.musicPlayer().isPlaying())
    }

    @Test
    fun dialogBroadcastShowsTheNewAppDialog() {
        val activity = launch(songs(1)).get()
        // A local broadcast with this action must make the screen show the new-app dialog.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("NEW_APP_DIALOG_SHOW_BROADCAST"))
        show(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
