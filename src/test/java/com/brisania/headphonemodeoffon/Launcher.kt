package com.brisania.headphonemodeoffon

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brisania.headphonemodeoffon.media.MediaStoreStub
import com.brisania.headphonemodeoffon.musicplayer.MusicPlayerActivity
import com.brisania.headphonemodeoffon.musicplayer.MusicService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream

/**
 * The host's part, as a device does it: the media library over a folder, the service bound as the
 * system binds it, the launcher activity started and storage allowed at its prompt.
 * Start: mvn test -Dtest=Launcher -Dsongs=FOLDER (prints the rows, writes target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val activity = launch(File(System.getProperty("songs"))).get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until list.childCount) println((list.getChildAt(i) as TextView).text)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val WIDTH = 480
        const val HEIGHT = 800
        lateinit var service: MusicService

        /** Starts the launcher activity over the folder's songs; it stops at the storage prompt. */
        fun start(folder: File): ActivityController<MusicPlayerActivity> {
            MediaStoreStub.folder = folder
            Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
            for (file in folder.listFiles()!!) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path),
                ShadowMediaPlayer.MediaInfo(MediaStoreStub.duration(file), 0))
            val app = RuntimeEnvironment.getApplication()
            service = Robolectric.buildService(MusicService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicService::class.java), service.onBind(null))
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<MusicPlayerActivity>
            return Robolectric.buildActivity(launcher, intent).setup()
        }

        /** start, with storage allowed at the prompt if it asks; returns once the list shows. */
        fun launch(folder: File): ActivityController<MusicPlayerActivity> {
            val controller = start(folder)
            val activity = controller.get()
            shadowOf(activity).lastRequestedPermission?.let { answer(activity, IntArray(it.requestedPermissions.size)) }
            for (i in 0..200) {
                show(activity)
                if (activity.findViewById<ProgressBar>(R.id.list_load_progressbar).visibility != View.VISIBLE) break
                Thread.sleep(10)
            }
            return controller
        }

        /** The user's answer at the storage prompt. */
        fun answer(activity: MusicPlayerActivity, grants: IntArray) {
            val request = shadowOf(activity).lastRequestedPermission
            if (grants.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
        }

        /** Runs what is queued on the main thread and lays the screen out, as a device's frame does. */
        fun show(activity: MusicPlayerActivity) {
            shadowOf(Looper.getMainLooper()).idle()
            val decor = activity.window.decorView
            decor.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY))
            decor.layout(0, 0, WIDTH, HEIGHT)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
