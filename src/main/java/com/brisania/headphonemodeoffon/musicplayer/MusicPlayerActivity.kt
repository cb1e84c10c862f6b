/*
 * Hosts the music player screen: it binds to MusicService, lists songs from SongViewModel in a
 * RecyclerView, and drives play, pause, skip and seek through the service's MusicPlayer. Song data
 * arrives through the view-model observer in loadSongs, is optionally interleaved with "NativeAd"
 * placeholder entries, and is then handed to SongAdapter by updateRunnable. Playback changes come
 * back through the inner PlaybackListener, which moves the seek bar and calls updatePlayer to
 * refresh the title, artwork and icon and to move the service in or out of the foreground. The
 * service binding is made in onCreate and onResume and released in onPause, so musicPlayer stays
 * null until onServiceConnected has run.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brisania.headphonemodeoffon.NewAppDialog
import com.brisania.headphonemodeoffon.R
import com.brisania.headphonemodeoffon.ads.AdsManager
import com.brisania.headphonemodeoffon.firebase.FirebaseLogger

import java.io.File

/**
 * Serves as its own click handler, action-mode callback for multi-select delete, and listener for
 * song taps, selection changes and deletes coming from SongAdapter.
 */
class MusicPlayerActivity : AppCompatActivity(), View.OnClickListener,
    ActionMode.Callback, SongAdapter.SongListener, SongAdapter.SelectedSongListener, SongAdapter.OnDelete {
    /**
     * RecyclerView scroll state saved in onPause and reapplied in setupViews and onResume.
     */
    private var listState: Parcelable? = null
    private var recyclerView: RecyclerView? = null
    private var songViewModel: SongViewModel? = null
    private var firebaseLogger: FirebaseLogger? = null
    private var nativeAds = false
    private lateinit var layout: RelativeLayout

    private var progressBar: ProgressBar? = null
    private var buttonBack: ImageView? = null
    private var downloadButton: ImageView? = null
    private var seekBar: SeekBar? = null
    private var buttonPlayPause: ImageView? = null
    private var buttonNext: ImageButton? = null
    private var buttonPrevious: ImageButton? = null
    private var songTitle: TextView? = null

    private var musicService: MusicService? = null
    /**
     * Set to true in bindMusicService and to false in unbindMusicService, so an already released
     * binding is not unbound twice.
     */
    private var serviceBound: Boolean? = null
    private var musicPlayer: MusicPlayer? = null
    /**
     * True while the user drags the seek bar, so that PlaybackListener does not move the thumb
     * under their finger.
     */
    private var isSeeking = false
    private var playbackListener: PlaybackListener? = null
    private var notificationHelper: NotificationHelper? = null
    private var toolbar: Toolbar? = null
    private var imageViewControl: ImageView? = null

    lateinit var ads: AdsManager


    private var audioManager: AudioManager? = null
    private var actionMode: ActionMode? = null
    private var songAdapter: SongAdapter? = null
    /**
     * Preference file and the values expected in its "active" entry; setupAudio routes audio by
     * checking which of these words the stored string contains.
     */
    private val NAME = "EarphoneApp"
    private val SPEAKER = "speaker"
    private val EARPHONE = "earphone"
    private val BLUETOOTH = "bluetooth"
    private val ACTIVE = "active"
    /**
     * Holds Song objects mixed with the nativeAdText string; the adapter receives this mixed list
     * as it is.
     */
    private var songs: MutableList<Any> = ArrayList()
    /**
     * Ad spacing: the first placeholder goes at index position, and each later one goes step songs
     * after the previous placeholder.
     */
    private var step = 6
    private var position = 4
    private val nativeAdText = "NativeAd"

    /**
     * Filled in the init block below by SDK level; only the first entry is checked in
     * checkPermissions, but the whole array is requested.
     */
    private var permissions: Array<String>

    init {
        // Initialize the permissions array based on the Android version
        permissions =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_MEDIA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION)

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION)

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION)

                else -> arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE)
            }
    }

    /**
     * Keeps the screen on while this screen is visible, starts the service binding, builds the UI,
     * and chooses the ad setup. The "native_ad" preference picks the mode, and the choice is
     * written under nativeAdText. Native mode on a supported SDK with ads allowed loads only a
     * banner and stores true. Every other case loads a banner plus an interstitial and stores
     * false. Any exception in this setup is reported to Crashlytics rather than ending the
     * activity.
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.music_player_activity)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        firebaseLogger = FirebaseLogger(this)
        if (firebaseLogger != null) {
            firebaseLogger!!.logEvent(TAG, "MusicPlayerActivity")
        }
        try {
            bindMusicService()
            layout = findViewById(R.id.BannerView)
            ads = AdsManager()

            nativeAds = this.getSharedPreferences("native_ad", MODE_PRIVATE)
                .getBoolean("native_ad", false)
            setupActivity()

            if (Build.VERSION.SDK_INT >= ads.apiCheck && ads.isAdAllowed(this)) {
                if (nativeAds){
                    AdsManager.loadBanner(this,layout)
                    val settings = this.getSharedPreferences(nativeAdText, MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = settings.edit()
                    editor.putBoolean(nativeAdText, true)
                    editor.apply()
                }else {
                    AdsManager.loadBanner(this,layout)
                    AdsManager.loadInterstitial(this)
                    val settings = this.getSharedPreferences(nativeAdText, MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = settings.edit()
                    editor.putBoolean(nativeAdText, false)
                    editor.apply()
                }
            } else {
                AdsManager.loadBanner(this,layout)
                AdsManager.loadInterstitial(this)
                val settings = this.getSharedPreferences(nativeAdText, MODE_PRIVATE)
                val editor: SharedPreferences.Editor = settings.edit()
                editor.putBoolean(nativeAdText, false)
                editor.apply()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

    }

    /**
     * Publishes the current songs list to the adapter and hides the loading spinner. The item
     * cache is sized to the list length so that every row, ads included, can stay cached. It is
     * called directly with run(), not posted, so it runs on the caller's thread.
     */
    private val updateRunnable = Runnable {
        recyclerView?.setItemViewCacheSize(songs.size)
        songAdapter?.setSongs(songs)
        progressBar!!.visibility = ProgressBar.INVISIBLE
    }


    /**
     * On connection, takes MusicPlayer and NotificationHelper from the service's LocalBinder. It
     * attaches a PlaybackListener only if this activity instance has none yet. If a song is
     * already playing, it redraws the controls through restorePlayer.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MusicService.LocalBinder
            musicService = binder.service()
            musicPlayer = musicService!!.musicPlayer()
            notificationHelper = musicService!!.notificationHelper()

            if (playbackListener == null) {
                playbackListener = PlaybackListener()
                musicPlayer!!.setPlaybackListener(playbackListener!!)
            }
            if (musicPlayer != null) {
                if (musicPlayer!!.isPlaying()) {
                    restorePlayer()
                }
            }
        }

        // Only the service reference is cleared; musicPlayer and notificationHelper keep the
        // objects fetched at connect time.
        override fun onServiceDisconnected(className: ComponentName) {
            musicService = null
        }
    }

    /**
     * Enables the seek bar on first use, then gives the player both the chosen song and the whole
     * list, ad placeholders included. The list is passed so that skipNext and skipPrevious have a
     * queue to walk. Failures are only printed.
     */
    private fun playSong(selectedSong: Song, songList: List<Any>) {
        if (!seekBar!!.isEnabled) {
            seekBar!!.isEnabled = true
        }
        try {
            musicPlayer!!.setCurrentSong(selectedSong, songList)
            musicPlayer!!.initMediaPlayer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Refreshes the UI for a player that is already running, for example after rebinding.
     * updatePlayer(true, false) sets title, art, progress and icon without restarting playback. If
     * anything throws, the user sees a toast asking for a restart.
     */
    private fun restorePlayer() {
        try {
            seekBar!!.isEnabled = musicPlayer!!.isReady()
            if (musicPlayer != null) {
                if (musicPlayer!!.isReady()) {
                    musicPlayer!!.onActivityResume()
                    updatePlayer(true, false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext,
                "Restart App : Something went wrong restoring player status",
                Toast.LENGTH_SHORT).show()
            if (e is NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Play or pause works only once the player reports ready; before that the user gets a toast
     * instead.
     */
    private fun togglePlayPause() {
        if (!isPlayerReady) {
            Toast.makeText(applicationContext,
                "Something went wrong Please restart the app",
                Toast.LENGTH_SHORT).show()
        } else {
            musicPlayer!!.resumeOrPause()
        }
    }

    /**
     * Looks up every view and wires the click listeners and the adapter callbacks to this
     * activity. It must run before setupSeekBar and checkPermissions, which use seekBar and
     * songAdapter. A saved scroll state is applied here in case songs are already present.
     */
    private fun setupViews() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        buttonBack = findViewById(R.id.back_button)
        downloadButton = findViewById(R.id.download)
        imageViewControl = findViewById(R.id.imageViewControl)
        buttonPlayPause = findViewById(R.id.buttonPlayPause)
        buttonNext = findViewById(R.id.buttonNext)
        buttonPrevious = findViewById(R.id.buttonPrevious)
        seekBar = findViewById(R.id.seekBar)
        songTitle = findViewById(R.id.songTitle)
        recyclerView = findViewById(R.id.recyclerView)
        buttonBack!!.setOnClickListener(this)
        downloadButton!!.setOnClickListener(this)
        buttonPlayPause!!.setOnClickListener(this)
        buttonNext!!.setOnClickListener(this)
        buttonPrevious!!.setOnClickListener(this)
        songAdapter = SongAdapter(this)
        songAdapter?.setSongListener(this)
        songAdapter?.setSelectedSongListener(this)
        songAdapter?.setOnDeleteListener(this)
        recyclerView?.adapter = songAdapter
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.setItemViewCacheSize(30)
        recyclerView?.isDrawingCacheEnabled = true
        recyclerView?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        recyclerView?.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS

        if (listState != null) {
            recyclerView!!.layoutManager!!.onRestoreInstanceState(listState)
        }

        progressBar = findViewById(R.id.list_load_progressbar)

    }

    private fun playNext() {
        if (isPlayerReady) {
            musicPlayer!!.skipNext(true)
        }
    }

    private fun playPrevious() {
        if (isPlayerReady) {
            musicPlayer!!.skipPrevious()
        }
    }

    /**
     * Sets the audio route from the stored "active" string. For example, "earphone" selects the
     * wired headset and "bluetooth" selects Bluetooth SCO. Any value that contains "speaker", or
     * an empty value, falls through to the loudspeaker. After routing, the audio mode is set to
     * communication and music volume is raised to its maximum, with flags 0 so no volume UI
     * appears.
     */
    private fun setupAudio() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val sharedPreferences = getSharedPreferences(NAME, MODE_PRIVATE)
        val status = sharedPreferences.getString(ACTIVE, "")
        if (!status!!.contains(SPEAKER) && status.contains(EARPHONE)) {
            audioManager!!.isSpeakerphoneOn = false
            audioManager!!.isWiredHeadsetOn = true
            audioManager!!.isBluetoothScoOn = false
        } else if (!status.contains(SPEAKER) && status.contains(BLUETOOTH)) {
            audioManager!!.isSpeakerphoneOn = false
            audioManager!!.isWiredHeadsetOn = false
            audioManager!!.isBluetoothScoOn = true
        } else {
            audioManager!!.isSpeakerphoneOn = true
            audioManager!!.isWiredHeadsetOn = false
            audioManager!!.isBluetoothScoOn = false
        }
        audioManager!!.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC,
            audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
            0)
    }

    /**
     * False whenever the service has not connected yet, so the control methods can gate on it
     * instead of testing for null.
     */
    private val isPlayerReady: Boolean
        get() = musicPlayer != null && musicPlayer!!.isReady()

    /**
     * resetProgress starts the MediaPlayer. After 200 ms, on Android R and lower, it also promotes
     * the service to the foreground with notification id 101. updatePlayIcon syncs the seek bar
     * and the icon. After 200 ms, if the service was foregrounded, it leaves the foreground but
     * keeps the notification, then reposts the same id 101 so the existing notification is updated
     * in place.
     */
    private fun updatePlayer(updatePlayIcon: Boolean, resetProgress: Boolean) {
        if (resetProgress) {
            musicPlayer!!.mediaPlayer()?.start()

            Handler().postDelayed({ // This will be executed after a delay of 0.2 seconds (200 milliseconds)
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    musicService!!.startForeground(
                        101,
                        notificationHelper!!.createNotification()
                    )
                    musicService!!.setForegroundStarted(true)
                }
            }, 200)
        }

        val toPlay: Song? = musicPlayer!!.currentSong()
        songTitle?.text = toPlay?.title()
        // The seek bar range is the song duration, which is the same unit that playerPosition and
        // seekTo work in.
        seekBar?.max = toPlay?.duration()!!


        // Loads album art from the song's file path. placeholder shows while loading, error shows
        // on failure, and fallback shows when the art lookup returns null.
        Glide.with(applicationContext)
            .load(FileUtils.albumArt(toPlay!!.path()!!, applicationContext))
            .placeholder(R.mipmap.music_icon_pink)
            .error(R.mipmap.music_icon_yellow)
            .centerCrop()
            .dontAnimate()
            .fallback(R.mipmap.music_icon_green)
            .into(imageViewControl!!)



        if (updatePlayIcon) {
            seekBar!!.progress = musicPlayer!!.playerPosition()
            updatePlayIcon()

            Handler().postDelayed({

                // This will be executed after a delay of 0.2 seconds (200 milliseconds)
                if (musicService!!.isForegroundStarted()) {
                    musicService!!.stopForeground(false)
                    musicService!!.notificationHelper()!!.notificationManager()
                        .notify(101, musicService!!.notificationHelper()!!.notificationBuilder()!!.build())
                    musicService!!.setForegroundStarted(false)
                }
            }, 200)
        }
    }

    /**
     * Posting to the button queues the image change on the UI thread instead of setting it
     * immediately.
     */
    private fun updatePlayIcon() {
        // Any state other than PAUSED shows the pause button.
        val resourceId =
            if (musicPlayer!!.getState() != MusicPlayer.PAUSED) R.mipmap.pause_button else R.mipmap.play_button
        buttonPlayPause!!.post { buttonPlayPause!!.setImageResource(resourceId) }
    }

    /**
     * Drops the keep-screen-on flag and the service binding while the screen is hidden. The list
     * scroll position is saved only when an ad is currently shown. A ready player is told the
     * activity paused.
     */
    override fun onPause() {
        ads.onPause()
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        unbindMusicService()
        if (ads.isAdShown()) {
            if (recyclerView != null) {
                listState = recyclerView!!.layoutManager!!.onSaveInstanceState()
            }
        }

        musicPlayer?.let {
            if (it.isReady()) it.onActivityPause()
        }
    }

    /**
     * Mirrors onPause: rebinds the service and restores the scroll position. If musicPlayer is
     * still held from an earlier connection and is playing, the controls are redrawn now rather
     * than waiting for onServiceConnected.
     */
    override fun onResume() {
        ads.onResume()
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bindMusicService()

        if (listState != null) recyclerView!!.layoutManager!!.onRestoreInstanceState(listState)
        musicPlayer?.let { if (it.isPlaying()) restorePlayer() }
    }

    /**
     * If read-storage access is already granted, songs load at once. Otherwise the full
     * permissions array is requested under code 1122, and onRequestPermissionsResult continues the
     * flow.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this@MusicPlayerActivity,
                permissions[0]) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this@MusicPlayerActivity, permissions, 1122)
        } else {
            loadSongs()
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE and also calls startService, so the service keeps running after
     * the binding is released in onPause. An IllegalStateException is turned into a local
     * broadcast, which broadcastReceiver answers by showing NewAppDialog.
     */
    private fun bindMusicService() {
        try {
            bindService(Intent(this, MusicService::class.java),
                serviceConnection,
                BIND_AUTO_CREATE)
            serviceBound = true
            startService(Intent(this, MusicService::class.java))
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            val dialog = Intent("NEW_APP_DIALOG_SHOW_BROADCAST")
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(dialog)
        }
    }

    /**
     * The double-bang fails if this runs before bindMusicService has ever set the flag.
     */
    private fun unbindMusicService() {
        if (serviceBound!!) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Each list emitted by the view model is appended to songs rather than replacing it. The
     * result is then interleaved with ad placeholders, or published directly when native ads are
     * off, not allowed or unsupported by the SDK.
     */
    private fun loadSongs() {
        songViewModel = ViewModelProvider(this)[SongViewModel::class.java]
        songViewModel!!.songs().observe(this) { list: List<Song> ->
            songs.addAll(list)
            if (Build.VERSION.SDK_INT >= ads.apiCheck && ads.isAdAllowed(this@MusicPlayerActivity) &&
                nativeAds) {
                addNativeAds()
            } else {
                updateRunnable.run()
            }
        }
    }

    /**
     * While the user drags, only the last user-set value is recorded, and isSeeking suppresses
     * player position updates. The actual seek is made once, when the finger lifts.
     */
    private fun setupSeekBar() {
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var updatedProgress = 0
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    updatedProgress = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                musicPlayer!!.seekTo(updatedProgress)
            }
        })
    }

    /**
     * Order matters here. Views exist before the seek bar listener is set, and the adapter exists
     * before checkPermissions can load songs into it. The receiver is registered here and
     * unregistered in onDestroy.
     */
    fun setupActivity() {
        ads.setActive(true)
        ads.refresh()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(broadcastReceiver, IntentFilter("NEW_APP_DIALOG_SHOW_BROADCAST"))

        setupViews()
        setupSeekBar()
        checkPermissions()
        setupAudio()
    }


    /**
     * Inserts nativeAdText entries in place. Example with 10 songs: the first goes at index 4, the
     * next at 4 + 7 = 11 (six songs later, at the end), and then 18 exceeds the size, so nothing
     * more is added. With 3 songs, position is clamped to 3 and the single ad is appended. The
     * loop range is fixed by the size before any insertion, and position keeps its value in the
     * field for later calls.
     */
    private fun addNativeAds() {
        if (songs.size <= position) {
            position = songs.size
        }
        for (i in 0..songs.size) {
            if (position <= songs.size) {
                songs.add(position, nativeAdText)
            }
            position += step + 1
        }
        updateRunnable.run()
    }

    /**
     * Download tries the store app's market URI first and falls back to the web URL in a browser
     * if no activity handles it.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> {
                onBackPressed()
            }

            R.id.download -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.brisania.musicplayer")))
                } catch (e: ActivityNotFoundException) {
                    e.stackTrace
                    startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.brisania.musicplayer")))
                }
            }

            R.id.buttonPlayPause -> {
                togglePlayPause()
            }

            R.id.buttonNext -> {
                playNext()
            }

            R.id.buttonPrevious -> {
                playPrevious()
            }

        }
    }

    /**
     * The contextual delete bar replaces the toolbar, which is hidden until onDestroyActionMode
     * shows it again.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.action_mode_menu, menu!!)
        actionMode = mode
        if (toolbar != null) toolbar!!.visibility = View.GONE
        return true // return true if menu is to be displayed
    }

    /**
     * Returning false tells the framework the menu needs no changes after creation.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    /**
     * For each selected song, deletes its file through FileUtils and removes it from the adapter.
     * It then toasts the count, closes the action mode and clears the selection. Any other menu
     * item is reported as unhandled.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_delete -> {
                val selectedSongs = songAdapter?.selectedSongs()
                if (selectedSongs != null) {
                    for (song in selectedSongs) {
                        val file = File(song.path())
                        FileUtils.deleteFile(this, file)
                        songAdapter?.removeSong(song)
                    }
                }
                Toast.makeText(this, "Deleted " + selectedSongs?.size + " Songs", Toast.LENGTH_SHORT)
                    .show()
                mode?.finish()
                songAdapter?.clearSelection()
                return true
            }
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        songAdapter?.clearSelection()
        toolbar!!.visibility = View.VISIBLE
        actionMode = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity_menu, menu)
        return true
    }

    /**
     * The equalizer receives the current MediaPlayer, which is null until the service has
     * connected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_equalizer) {
            EqualizerHelper.openEqualizer(this, musicPlayer?.mediaPlayer())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSongClick(song: Song) {
        playSong(song, songs)
    }

    /**
     * An empty selection ends the action mode, which also restores the toolbar. Otherwise the bar
     * title shows how many songs are marked.
     */
    override fun onSelectionChanged(selectedSongs: List<Song>) {
        if (selectedSongs.isEmpty()) {
            if (actionMode != null) {
                actionMode!!.finish()
            }
            songAdapter?.clearSelection()
            return
        }
        actionMode?.title = "Delete " + selectedSongs.size + " Songs"
    }

    /**
     * Releases ad, image-cache and adapter resources. It also unregisters the receiver registered
     * in setupActivity.
     */
    override fun onDestroy() {
        ads.onDestroy()
        Glide.get(baseContext).clearMemory()
        Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        ads.setActive(false)
        ads.refresh()
        songAdapter?.release()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        songViewModel = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        ads.setActive(false)
        super.onBackPressed()
    }

    /**
     * Songs load only when request 1122 returns with its first entry granted. Any other result
     * shows "Permission Denied" and closes the screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1122 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("Permission", grantResults.toString() + permissions)
            loadSongs()
        } else {
            Log.d("Permission", grantResults.toString())
            Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Receives callbacks from MusicPlayer and maps them onto this activity's views.
     */
    inner class PlaybackListener : PlaybackListenerBase() {
        override fun onPositionChanged(progress: Int) {
            if (!isSeeking) {
                seekBar!!.progress = progress
            }
        }

        /**
         * Any state other than PAUSED counts as playing. It triggers updatePlayer(false, true),
         * which starts the MediaPlayer and, on older SDKs, the foreground notification.
         */
        override fun onStateChanged(state: Int) {
            updatePlayIcon()
            if (musicPlayer!!.getState() != MusicPlayer.PAUSED) {
                updatePlayer(false, true)
            }
        }

        override fun onFinished() {}
    }

    /**
     * Shows NewAppDialog when bindMusicService reports that the service could not be started.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "NEW_APP_DIALOG_SHOW_BROADCAST") {
                NewAppDialog(this@MusicPlayerActivity, true).show()
            }
        }
    }

    companion object {
        /**
         * Event name passed to FirebaseLogger in onCreate.
         */
        private const val TAG = "MusicPlayerActivity"
    }
}
