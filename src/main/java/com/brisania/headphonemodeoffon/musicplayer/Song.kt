package com.brisania.headphonemodeoffon.musicplayer

/** A song of the device's music library; its duration is in milliseconds. */
class Song(private val title: String, private val path: String, private val duration: Int) {
    fun title() = title
    fun path() = path
    fun duration() = duration
}
