package com.brisania.headphonemodeoffon.musicplayer

/** What MusicPlayer tells the screen: playback position, state changes and a song's end. */
abstract class PlaybackListenerBase {
    abstract fun onPositionChanged(progress: Int)
    abstract fun onStateChanged(state: Int)
    abstract fun onFinished()
}
