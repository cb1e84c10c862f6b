// Stand-in for the app's ad service, which is not rebuilt here: it shows no ad. Ads are allowed,
// as for a user who has not paid to remove them.
package com.brisania.headphonemodeoffon.ads

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.RelativeLayout

class AdsManager {
    val apiCheck = Build.VERSION_CODES.LOLLIPOP
    private var active = false

    fun isAdAllowed(context: Context) = true
    fun isAdShown() = false
    fun isActive() = active
    fun setActive(active: Boolean) {
        this.active = active
    }

    fun refresh() {}
    fun onPause() {}
    fun onResume() {}
    fun onDestroy() {}

    companion object {
        fun loadBanner(activity: Activity, layout: RelativeLayout) {}
        fun loadInterstitial(activity: Activity) {}
    }
}
