// Stand-in for the StartApp ad SDK: shows no ad, and counts the ads it is asked to show.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppAd {
    var adsRequested = 0

    fun showAd(context: Context) {
        adsRequested++
    }
}
