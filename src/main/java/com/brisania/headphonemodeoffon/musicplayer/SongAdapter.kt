/*
 * Binds a mixed list in which Song items become title rows and every other item becomes an ad row
 * with its own background. Selection mode lasts while the selected list is non-empty. A long press
 * on an unselected song enters it, taps then toggle songs instead of playing them, and the first
 * selected song asks the OnDelete callback to start its action mode. The owner sets the listeners
 * and clears them with release.
 */
package com.brisania.headphonemodeoffon.musicplayer

import android.content.Context
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brisania.headphonemodeoffon.R

/** Rows of songs and of ad markers; a long press starts selecting songs for deletion. */
class SongAdapter(private val context: Context) : RecyclerView.Adapter<SongAdapter.Holder>() {
    interface SongListener {
        fun onSongClick(song: Song)
    }

    interface SelectedSongListener {
        fun onSelectionChanged(selectedSongs: List<Song>)
    }

    /** The delete action mode's callback, which the adapter starts on the first selection. */
    interface OnDelete : ActionMode.Callback {
        fun startDeleteMode(view: View): ActionMode? = view.startActionMode(this)
    }

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    /**
     * Holds the caller's list object itself, so removeSong also removes the song from the list
     * passed to setSongs.
     */
    private var songs: MutableList<Any> = ArrayList()
    private val selected = ArrayList<Song>()
    private var songListener: SongListener? = null
    private var selectedSongListener: SelectedSongListener? = null
    private var onDelete: OnDelete? = null

    fun setSongs(songs: MutableList<Any>) {
        this.songs = songs
        notifyDataSetChanged()
    }

    fun setSongListener(listener: SongListener) {
        songListener = listener
    }

    fun setSelectedSongListener(listener: SelectedSongListener) {
        selectedSongListener = listener
    }

    fun setOnDeleteListener(listener: OnDelete) {
        onDelete = listener
    }

    /**
     * Returns a copy, so a listener that keeps the result cannot change the selection through it.
     */
    fun selectedSongs(): List<Song> = ArrayList(selected)

    fun removeSong(song: Song) {
        val index = songs.indexOf(song)
        // A song that is not in the list is ignored, so a second removal of the same song does
        // nothing.
        if (index < 0) return
        songs.removeAt(index)
        selected.remove(song)
        notifyItemRemoved(index)
    }

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    fun release() {
        songListener = null
        selectedSongListener = null
        onDelete = null
    }

    private fun toggle(song: Song, view: View) {
        // The check runs before the change, so the action mode starts only when the selection goes
        // from empty to one song.
        if (selected.isEmpty()) onDelete?.startDeleteMode(view)
        // remove returns false when the song was not selected, so this one line adds or removes.
        if (!selected.remove(song)) selected.add(song)
        notifyItemChanged(songs.indexOf(song))
        selectedSongListener?.onSelectionChanged(selectedSongs())
    }

    override fun getItemCount() = songs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.song_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val song = songs[position] as? Song
        holder.title.text = song?.title() ?: context.getString(R.string.ad_row)
        holder.title.setBackgroundColor(when {
            song == null -> AD_COLOR
            song in selected -> SELECTED_COLOR
            else -> 0
        })
        holder.title.setOnClickListener {
            if (song != null) {
                // While anything is selected, taps extend or shrink the selection instead of
                // playing. Taps on ad rows do nothing.
                if (selected.isEmpty()) songListener?.onSongClick(song) else toggle(song, it)
            }
        }
        holder.title.setOnLongClickListener {
            if (song != null && song !in selected) toggle(song, it)
            // Returns false for ad rows, so their long press is left unhandled.
            song != null
        }
    }

    companion object {
        private const val AD_COLOR = 0xFF33691E.toInt()
        private const val SELECTED_COLOR = 0xFF3949AB.toInt()
    }
}
