/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: no ad network is called. A
 * banner shows the word "Ad" once loaded; an interstitial loads at once and shows as a plain
 * full-screen dialog that reports onAdClosed when it is closed.
 */
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(adRequest: AdRequest) {
        text = "Ad"
    }
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    fun isLoaded() = loaded

    fun loadAd(adRequest: AdRequest) {
        loaded = true
        adListener?.onAdLoaded()
    }

    fun show() {
        loaded = false
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(context).apply { text = "Ad" })
        dialog.setOnDismissListener { adListener?.onAdClosed() }
        dialog.show()
    }
}
