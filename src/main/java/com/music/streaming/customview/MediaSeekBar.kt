/*
 * Keeps the bar's range and position in step with a MediaControllerCompat. Metadata changes reset
 * max and then replay the controller's current playback state. Each playback state restarts a
 * linear animation from the reported position toward max. The controller and the running animator
 * are the shared state. setMediaController registers the callback before pulling the current
 * metadata, and disconnectController undoes both the registration and the animation.
 */
package com.music.streaming.customview

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.view.animation.LinearInterpolator

/**
 * A seek bar that follows a media session: its max is the duration in the session's metadata and
 * its progress the playback position, moving on while the session plays.
 */
class MediaSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.support.v7.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    private var mediaController: MediaControllerCompat? = null
    private var animator: ValueAnimator? = null

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // The duration is in milliseconds, cut to Int. Null metadata or a missing duration
            // gives max 0, and a max of 0 keeps the animation below from starting.
            max = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)?.toInt() ?: 0
            // Replaying the current state rebuilds the animation against the new max.
            onPlaybackStateChanged(mediaController?.playbackState)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Cancelled before every new state, so two animators never write progress at the same
            // time.
            animator?.cancel()
            animator = null
            val position = state?.position?.toInt() ?: 0
            progress = position
            // Animates only while playing and only with room left. A paused session, or a position
            // already at max, leaves progress where it was set.
            if (state?.state == PlaybackStateCompat.STATE_PLAYING && max > position) {
                animator = ValueAnimator.ofInt(position, max).apply {
                    // Real time for the remaining span at the reported speed. For example, max
                    // 200000, position 50000 and speed 2.0 give 75000 ms.
                    duration = ((max - position) / state.playbackSpeed).toLong()
                    interpolator = LinearInterpolator()
                    addUpdateListener { progress = it.animatedValue as Int }
                    start()
                }
            }
        }
    }

    fun setMediaController(mediaController: MediaControllerCompat) {
        mediaController.registerCallback(controllerCallback)
        this.mediaController = mediaController
        // The callback fires only on later changes, so the current metadata is pulled once by
        // hand.
        controllerCallback.onMetadataChanged(mediaController.metadata)
    }

    fun disconnectController() {
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        animator?.cancel()
        animator = null
    }
}
