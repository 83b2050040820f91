package com.music.streaming.extentions

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

/**
 * Passing false for attachToRoot gives layout params from the parent without adding the view, as
 * adapters require.
 */
fun ViewGroup.inflateExt(layoutId: Int): View {
    return LayoutInflater.from(context).inflate(layoutId, this, false)
}

// Shows the toast only when called on the main thread; returns null otherwise
fun Activity.toast(content: String): Unit? {
    // Toast must be shown from the main looper; on other threads nothing is shown.
    return if (Looper.myLooper() == Looper.getMainLooper()) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show()
    } else {
        null
    }
}
