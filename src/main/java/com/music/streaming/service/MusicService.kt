/*
 * Serves the favourites table from the ORMLite database as playable items. Each item's media id is
 * the channel URL, its title the name and its subtitle the categories. A client feeds items back
 * through addQueueItem into an in-memory queue that is mirrored on the session. prepare then
 * copies the head of that queue into session metadata. No player exists here: playback state only
 * moves from NONE to PAUSED, always at position 0.
 */
package com.music.streaming.service

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.music.streaming.database.DatabaseHelper

/**
 * Offers the favourite channels as the root's children. Clients queue them on the session and
 * prepare it, which loads the first queued item's metadata and leaves the session paused on it.
 */
class MusicService : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Lives as long as the service. Items are never removed, so queue ids count up from 0 in
     * insertion order.
     */
    private val queue = ArrayList<MediaSessionCompat.QueueItem>()

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "MusicService")
        // Without this flag, a controller's addQueueItem would not reach onAddQueueItem.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
        mediaSession.setCallback(sessionCallback)
        // Starts at NONE, so controllers see a state before any prepare.
        mediaSession.setPlaybackState(stateOf(PlaybackStateCompat.STATE_NONE))
        sessionToken = mediaSession.sessionToken
    }

    override fun onDestroy() {
        mediaSession.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Root hints are dropped, and onLoadChildren answers the same list for any parentId.
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        val databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper::class.java)
        // Read from the database on every subscription. An empty table sends an empty list.
        val favorites = databaseHelper.getMusicFavoriteTables().queryForAll()
        result.sendResult(favorites.map {
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(it.url)
                .setTitle(it.nom)
                .setSubtitle(it.categories)
                .build()
            // Flagged only as playable, so clients cannot browse into an item.
            MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        })
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onAddQueueItem(description: MediaDescriptionCompat) {
            // The queue id is the size before adding: the first item gets 0, the second 1.
            queue.add(MediaSessionCompat.QueueItem(description, queue.size.toLong()))
            // The whole queue is republished each time, so controllers always see all of it.
            mediaSession.setQueue(queue)
        }

        override fun onPrepare() {
            // With an empty queue, prepare does nothing and the state stays as it was.
            val description = queue.firstOrNull()?.description ?: return
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, description.title?.toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, description.subtitle?.toString())
                    .build()
            )
            // PAUSED at position 0 marks the item as loaded but not playing.
            mediaSession.setPlaybackState(stateOf(PlaybackStateCompat.STATE_PAUSED))
        }
    }

    private fun stateOf(state: Int): PlaybackStateCompat {
        return PlaybackStateCompat.Builder().setState(state, 0L, 1f).build()
    }

    companion object {
        private const val ROOT_ID = "root"
    }
}
