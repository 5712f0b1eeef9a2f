// Stand-in for AdMob (com.google.android.gms.ads): no ad service can be had here, so it serves no ad.
// The app's calls run; nothing shows.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    val isLoaded = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
