// Stand-in for the app's analytics logger over Firebase Analytics, which is not served here:
// events go to the Android log.
package com.brisania.headphonemodeoffon.firebase

import android.content.Context
import android.util.Log

class FirebaseLogger(context: Context) {
    fun logEvent(event: String, screen: String) {
        Log.i("FirebaseLogger", "$event: $screen")
    }
}
