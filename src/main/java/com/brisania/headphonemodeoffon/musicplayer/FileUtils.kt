package com.brisania.headphonemodeoffon.musicplayer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import java.io.File

object FileUtils {
    /** The song's embedded picture, or null when it has none. */
    fun albumArt(path: String, context: Context): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.embeddedPicture
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }

    /** Deletes the file and its row of the media library. */
    fun deleteFile(context: Context, file: File) {
        file.delete()
        context.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.DATA + "=?", arrayOf(file.path))
    }
}
