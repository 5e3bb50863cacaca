// Stand-in for the StartApp ad SDK: no ad service is reached. It keeps the app id it is given.
package com.startapp.sdk.adsbase

import android.content.Context

object StartAppSDK {
    var appId: String? = null
        private set

    fun init(context: Context, appId: String, returnAdsEnabled: Boolean) {
        this.appId = appId
    }
}
