/*
 * Shows a dialog offering another app. Its positive button opens that app's store listing through
 * a market: URI, and if no activity handles that scheme, it opens the web page of the same listing
 * instead. The dialog is built again on every show call, and the cancelable flag decides whether
 * back or an outside tap dismisses it.
 */
package com.brisania.headphonemodeoffon

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

/** Offers the new music player app, which opens at its store page. */
class NewAppDialog(private val activity: Activity, private val cancelable: Boolean) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.new_app_title)
            .setMessage(R.string.new_app_message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.get_it) { _, _ -> openStore() }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun openStore() {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$APP")))
        }
    }

    companion object {
        private const val APP = "com.brisania.musicplayer"
    }
}
