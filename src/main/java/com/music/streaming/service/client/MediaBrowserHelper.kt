/*
 * Keeps a list of controller callbacks that outlives connections. Callbacks added before
 * connecting are attached when the controller is built, and later ones attach at once. onStop
 * detaches all of them and drops the browser and the controller. onStart connects only when no
 * browser exists. Subclasses hook in through onConnected and onChildrenLoaded.
 */
package com.music.streaming.service.client

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.session.MediaControllerCompat

/**
 * Connects to a media browser service between onStart and onStop. On connection it builds the
 * controller, registers the kept callbacks on it, calls onConnected and subscribes to the root, so
 * onChildrenLoaded receives the service's items.
 */
open class MediaBrowserHelper(
    private val context: Context,
    private val serviceClass: Class<out MediaBrowserServiceCompat>
) {
    /**
     * Kept across onStop, so the next connection registers the same callbacks again.
     */
    private val callbacks = ArrayList<MediaControllerCompat.Callback>()
    private var mediaBrowser: MediaBrowserCompat? = null
    private var mediaController: MediaControllerCompat? = null

    /**
     * Null before the connection completes and after onStop.
     */
    val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // Returns early if onStop has already cleared the browser.
            val browser = mediaBrowser ?: return
            val controller = MediaControllerCompat(context, browser.sessionToken)
            // Registered before onConnected, so anything the subclass triggers there already
            // reaches the callbacks.
            callbacks.forEach { controller.registerCallback(it) }
            mediaController = controller
            onConnected(controller)
            // Subscribing after onConnected lets the subclass set up before any children arrive.
            browser.subscribe(browser.root, subscriptionCallback)
        }
    }

    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            this@MediaBrowserHelper.onChildrenLoaded(parentId, children)
        }
    }

    fun onStart() {
        // Repeated onStart calls without an onStop in between connect only once.
        if (mediaBrowser == null) {
            mediaBrowser = MediaBrowserCompat(context, ComponentName(context, serviceClass), connectionCallback, null)
            mediaBrowser?.connect()
        }
    }

    fun onStop() {
        // Each callback is unregistered before the controller is dropped, so the old controller
        // stops calling them.
        mediaController?.let { controller -> callbacks.forEach { controller.unregisterCallback(it) } }
        mediaController = null
        mediaBrowser?.disconnect()
        mediaBrowser = null
    }

    fun registerCallback(callback: MediaControllerCompat.Callback) {
        callbacks.add(callback)
        // Before connection, the callback only joins the list and is attached in onConnected.
        mediaController?.registerCallback(callback)
    }

    protected fun getMediaController(): MediaControllerCompat {
        // Throws when not connected. Call it only from onConnected onward and before onStop.
        return mediaController!!
    }

    protected open fun onConnected(mediaController: MediaControllerCompat) {
    }

    protected open fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
    }
}
