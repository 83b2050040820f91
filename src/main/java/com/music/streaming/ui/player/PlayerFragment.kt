/*
 * Plays a stream inside a bottom sheet dialog. setupDialog inflates the layout, hooks the sheet
 * callback and creates a MediaPlayer that reports buffering and completion back to this fragment.
 * Touches on the seek bar become seek positions while playing, buffering percent is drawn as
 * secondary progress, and completion resets the play button icon. mediaPlayer is lateinit, so
 * setupDialog must run before any touch or player callback reaches the fragment.
 */
package com.music.streaming.ui.player

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Handler
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import com.music.streaming.R
import com.music.streaming.customview.MediaSeekBar

class PlayerFragment : BottomSheetDialogFragment(), View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {
    private var mediaFileLengthInMilliseconds: Int = 0 // song duration in milliseconds
    private val handler = Handler()

    private lateinit var mediaPlayer: MediaPlayer


    /**
     * Dragging the sheet fully down to hidden dismisses the fragment; slide and other state
     * changes are only logged.
     */
    private val mBottomSheetBehaviorCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            Log.d("bottom", "sheet " + newState)
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            Log.d("slide", "slide $slideOffset")
            Log.d("sheet", "sheet " + bottomSheet.height)
        }
    }

    override fun setupDialog(dialog: Dialog?, style: Int) {
        val contentView = View.inflate(context, R.layout.player_fragment, null)
        dialog?.setContentView(contentView)

        // The inflated view's parent is the sheet container that setContentView placed in a
        // CoordinatorLayout, and its layout params hold the BottomSheetBehavior the callback is
        // attached to.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback)
        }
        // Progress runs 0 to 99, and onTouch reads it as a percent of the song duration.
        contentView.findViewById<MediaSeekBar>(R.id.seekBarPlay).max = 99
        contentView.findViewById<MediaSeekBar>(R.id.seekBarPlay).setOnTouchListener(this)

        mediaPlayer = MediaPlayer()
        mediaPlayer.setOnBufferingUpdateListener(this)
        mediaPlayer.setOnCompletionListener(this)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is made with each dialog in setupDialog, so it is released with the dialog.
        mediaPlayer.release()
    }

    /**
     * Returning false lets the SeekBar still handle the touch itself; a seek is issued on each
     * touch event, but only while the player is playing.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == R.id.seekBarPlay) {
            if (mediaPlayer.isPlaying) {
                val sb = v as SeekBar
                mediaFileLengthInMilliseconds = mediaPlayer.duration
                // Integer division happens before the multiply: a 215000 ms song at progress 40
                // gives 2150 * 40 = 86000 ms.
                val playPositionInMillisecconds = mediaFileLengthInMilliseconds / 100 * sb.progress
                mediaPlayer.seekTo(playPositionInMillisecconds)
            }
        }
        return false
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Needs the fragment view to still exist when playback ends.
        view!!.findViewById<ImageView>(R.id.btnPlay).setImageResource(R.drawable.ic_play)

    }


    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        // The buffering percent goes straight into secondary progress on the same scale as the 0
        // to 99 bar.
        view!!.findViewById<MediaSeekBar>(R.id.seekBarPlay).secondaryProgress = percent
    }

    // Update the progress
    private fun primarySeekBarProgressUpdater() {
        view!!.findViewById<MediaSeekBar>(R.id.seekBarPlay).progress = (mediaPlayer.currentPosition.toFloat() / mediaFileLengthInMilliseconds * 100).toInt()
        if (mediaPlayer.isPlaying) {
            handler.postDelayed({ primarySeekBarProgressUpdater() }, 1000)
        }
    }
}
