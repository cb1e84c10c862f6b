// Stand-in for the device's MediaStore audio provider, which Robolectric lacks: the audio files of
// one folder, titled by file name, with the duration read from each file's WAV header.
package com.brisania.headphonemodeoffon.media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.RandomAccessFile

class MediaStoreStub : ContentProvider() {
    private val deleted = HashSet<String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection)
        folder.listFiles()!!.filter { it.isFile && it.path !in deleted }.sorted().forEach { file ->
            cursor.addRow(projection!!.map {
                when (it) {
                    Media.TITLE -> file.nameWithoutExtension
                    Media.DATA -> file.path
                    Media.DURATION -> duration(file)
                    else -> null
                }
            })
        }
        return cursor
    }

    /** Deletes the row whose path is the one argument of a `_data=?` selection. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (selection == Media.DATA + "=?" && File(selectionArgs!![0]).parentFile == folder &&
            deleted.add(selectionArgs[0])) 1 else 0

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        var folder = File(".")

        /** Milliseconds of sound: data bytes over the byte rate at offset 28 of the header. */
        fun duration(file: File): Int = RandomAccessFile(file, "r").use {
            it.seek(28)
            val byteRate = Integer.reverseBytes(it.readInt())
            ((file.length() - 44) * 1000 / byteRate).toInt()
        }
    }
}
