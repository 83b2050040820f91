/*
 * Each playFromMediaId tears down the previous player, publishes metadata from the JSON extras and
 * starts an asynchronous prepare. Play and pause requests that arrive before preparation are
 * remembered in playWhenReady, and the prepared listener acts on them. isPrepared gates every
 * start and pause, and releasePlayer resets both flags. The isPreparedPref preference mirrors
 * readiness in PreferenceUtils. Stop, the error listener and a failed setDataSource all end in the
 * same release-and-stop path.
 */
package com.music.streaming.service

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.content.Intent
import com.google.gson.Gson
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils

/**
 * Streams the chosen channel with MediaPlayer behind a media session. playFromMediaId takes the
 * stream URL and the channel as JSON under key_data; the session's playback state follows the
 * player, and action_prepared or action_error is broadcast locally when the stream is ready or
 * fails.
 */
class BackgroundAudioService : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only between the prepared callback and the next release.
     */
    private var isPrepared = false
    /**
     * Holds the last play or pause request, so the prepared listener knows whether to start.
     */
    private var playWhenReady = false

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "BackgroundAudioService")
        mediaSession.setCallback(sessionCallback)
        // Publishing the token lets MediaBrowserCompat clients build a controller on this session.
        sessionToken = mediaSession.sessionToken
    }

    override fun onDestroy() {
        releasePlayer()
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Any client gets the same root, whatever its package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot(ROOT_ID, rootHints)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // The root has no children. Playback is driven only through the session callback.
        result.sendResult(emptyList())
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // Released first, so switching streams never leaves two players alive and both flags
            // start from false.
            releasePlayer()
            PreferenceUtils.getInstance(this@BackgroundAudioService).isPreparedPref = false
            // A missing key_data string gives a null channel, and title and artist are then put as
            // null.
            val channel = Gson().fromJson(extras?.getString(Constants.KEY_DATA), ChannelsEntity::class.java)
            mediaSession.setMetadata(
                MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, channel?.nom)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, channel?.categories)
                    .build()
            )
            mediaSession.isActive = true
            // Set before prepareAsync, so the prepared listener starts playback unless a pause
            // arrives in between.
            playWhenReady = true
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setOnPreparedListener {
                isPrepared = true
                PreferenceUtils.getInstance(this@BackgroundAudioService).isPreparedPref = true
                sendLocalBroadcast(Constants.ACTION_PREPARED)
                // onPlay checks isPrepared again, now true, and publishes STATE_PLAYING.
                if (playWhenReady) onPlay()
            }
            player.setOnErrorListener { _, _, _ ->
                sendLocalBroadcast(Constants.ACTION_ERROR)
                onStop()
                // Returning true marks the error as handled, so MediaPlayer does not go on to its
                // completion listener.
                true
            }
            // setDataSource throws at once for a bad source. That path sends the same action_error
            // as a failure during preparation.
            try {
                player.setDataSource(mediaId)
                player.prepareAsync()
            } catch (e: Exception) {
                sendLocalBroadcast(Constants.ACTION_ERROR)
                onStop()
            }
        }

        override fun onPlay() {
            playWhenReady = true
            // Before preparation only the request is recorded, and no state is published.
            if (isPrepared) {
                mediaPlayer?.start()
                setState(PlaybackStateCompat.STATE_PLAYING)
            }
        }

        override fun onPause() {
            playWhenReady = false
            if (isPrepared && mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
            }
            // PAUSED is published even when nothing was playing, for example after a pause during
            // preparation.
            setState(PlaybackStateCompat.STATE_PAUSED)
        }

        override fun onStop() {
            // The player is released before the state is published, so the stopped state reports
            // position 0.
            releasePlayer()
            mediaSession.isActive = false
            setState(PlaybackStateCompat.STATE_STOPPED)
        }
    }

    /**
     * The position comes from the live player, or is 0 when there is none. The speed is always 1.
     */
    private fun setState(state: Int) {
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP)
                .setState(state, mediaPlayer?.currentPosition?.toLong() ?: 0L, 1f)
                .build()
        )
    }

    private fun releasePlayer() {
        playWhenReady = false
        isPrepared = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun sendLocalBroadcast(action: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action))
    }

    companion object {
        private const val ROOT_ID = "root"
    }
}
