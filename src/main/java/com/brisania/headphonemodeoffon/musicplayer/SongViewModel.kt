/*
 * Reads the title, file path and duration of every external audio row once, on a background thread
 * started when the view model is created. It posts the list to LiveData for observers on the main
 * thread.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.concurrent.thread

/** The songs of the device's music library, read from MediaStore off the main thread. */
class SongViewModel(application: Application) : AndroidViewModel(application) {
    private val songs = MutableLiveData<List<Song>>()

    init {
        thread { songs.postValue(loadSongs()) }
    }

    fun songs(): LiveData<List<Song>> = songs

    private fun loadSongs(): List<Song> {
        val list = ArrayList<Song>()
        val projection = arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION)
        // A null cursor leaves the list empty, and use closes the cursor even if reading throws.
        // Columns are read by their place in the projection: 0 title, 1 path, 2 duration.
        getApplication<Application>().contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, null)?.use {
            while (it.moveToNext()) list.add(Song(it.getString(0), it.getString(1), it.getInt(2)))
        }
        return list
    }
}
