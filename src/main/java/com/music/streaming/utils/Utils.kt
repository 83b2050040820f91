/*
 * Stateless helpers, each taking the Context or Activity it needs. The store, share and rate
 * helpers build their URLs from STORE_URL. The developer page uses the developer id from
 * Constants, and the details pages use the running package name. createShortcut serialises the
 * channel with Gson under key_data, the key and JSON form that BackgroundAudioService also reads.
 */
package com.music.streaming.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.content.pm.ShortcutInfoCompat
import android.support.v4.content.pm.ShortcutManagerCompat
import android.support.v4.graphics.drawable.IconCompat
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.google.gson.Gson
import com.music.streaming.R
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.ui.splash.SplashActivity
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * Helpers shared by the screens: connection state, images, keyboard, play time, the home-screen
 * shortcut and the drawer's store, share and feedback intents.
 */
object Utils {
    private const val STORE_URL = "https://play.google.com/store/apps/"

    fun hasConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False both when there is no active network and when the active one is not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun loadImage(url: String?, imageView: ImageView) {
        // An empty URL becomes null, because Picasso rejects an empty path but accepts null as no
        // image.
        Picasso.with(imageView.context).load(url?.takeIf { it.isNotEmpty() }).into(imageView)
    }

    fun showKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This toggles, so a keyboard that is already showing gets hidden.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    fun hideKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's token, so it works whichever view has focus.
        manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

    // Minutes and seconds, for example 65000 ms gives "01:05".
    fun getTime(milliseconds: Long): String {
        // Minutes do not wrap at 60, so 3600000 ms gives "60:00".
        return String.format(Locale.US, "%02d:%02d", milliseconds / 60000, milliseconds / 1000 % 60)
    }

    // The shortcut opens SplashActivity, which hands the channel's JSON on to MainActivity.
    fun createShortcut(activity: Activity, data: ChannelsEntity?) {
        // A null channel pins nothing.
        data ?: return
        val intent = Intent(activity, SplashActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(Constants.KEY_DATA, Gson().toJson(data))
        // The channel URL is the shortcut id, so pinning the same channel again reuses that id.
        val shortcut = ShortcutInfoCompat.Builder(activity, data.url)
            .setShortLabel(data.nom)
            .setIcon(IconCompat.createWithResource(activity, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()
        // No result callback is passed, so whether the launcher accepts the pin is not observed.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
    }

    fun openMoreApp(activity: Activity) {
        // Developer page: STORE_URL followed by developer?id= and the id from Constants.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + "developer?id=" + Constants.ID_DEVELOPER)))
    }

    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, STORE_URL + "details?id=" + activity.packageName)
        // Wrapped in a chooser, so the user picks the target app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }

    fun rateApp(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + "details?id=" + activity.packageName)))
    }

    fun feedbackRadio(activity: Activity) {
        // SENDTO with a mailto URI limits the choice to mail apps. The subject joins the request
        // label and the app name with " - ".
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.FEEDBACK_EMAIL))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.request) + " - " + activity.getString(R.string.app_name))
        activity.startActivity(intent)
    }
}
