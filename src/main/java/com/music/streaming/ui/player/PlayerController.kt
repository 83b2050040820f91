/*
 * Runs the player panel of the streaming screen. It binds the detail view and the bottom bar,
 * sends play, pause and channel requests to the activity's media controller, and shows the play
 * state in both sets of buttons. startPlayer is the entry point: it stores the channel in data,
 * fills in titles and favourite icons, may show a progress dialog driven by MyBuffer, and asks the
 * media session to play the channel's url. Volume changes go to AudioManager's music stream,
 * mostly through the volume slider's listener. A Timer, started and stopped through onResume and
 * onPause, toggles the ad banner while ads are enabled.
 */
package com.music.streaming.ui.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.widget.AppCompatSeekBar
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.music.streaming.MainActivity
import com.music.streaming.R
import com.music.streaming.alarm.AlarmSettingFragment
import com.music.streaming.extentions.toast
import com.music.streaming.fragments.FragmentTransactionHelper
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.service.client.MediaBrowserHelper
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils
import com.music.streaming.utils.Utils

import java.util.Timer
import java.util.TimerTask

/**
 * Keeps the detail and bottom-bar controls in step: every play, pause and favourite change sets
 * the icons in both places. It also serves as touch, completion and buffering listener for the
 * seek bar and the MediaPlayer.
 */
class PlayerController(val view: View, private val activity: Activity) : View.OnTouchListener, OnCompletionListener,
        OnBufferingUpdateListener {

    /**
     * Each lookup ends in !!, so building a controller on a view that lacks any of these ids
     * throws NullPointerException straight away.
     */
    private val btnAlarm = view.findViewById<ImageView>(R.id.btnAlarm)!!
    private val tvName = view.findViewById<TextView>(R.id.tvName)!!
    private val tvNameMusic = view.findViewById<TextView>(R.id.tvNameMusic)!!
    private val tvNameArtist = view.findViewById<TextView>(R.id.tvNameArtist)!!
    private val tvTimeStart = view.findViewById<TextView>(R.id.tvTimeStart)!!
    private val btnPlay = view.findViewById<ImageView>(R.id.btnPlay)!!
    private val btnFavoriteDetail = view.findViewById<ImageView>(R.id.btnFavoriteDetail)!!
    private val seekBarPlay = view.findViewById<AppCompatSeekBar>(R.id.seekBarPlay)!!
    private val btnShortcut = view.findViewById<ImageView>(R.id.btnShortcut)!!
    private val seekBarVolume = view.findViewById<SeekBar>(R.id.seekBarVolume)!!
    private val btnVolumeMute = view.findViewById<ImageView>(R.id.btnVolumeMute)!!
    private val btnVolumeUp = view.findViewById<ImageView>(R.id.btnVolumeUp)!!

    private val btnPlayBottom = view.findViewById<ImageView>(R.id.btnPlayBottom)!!
    private val imageAvatarBottom = view.findViewById<ImageView>(R.id.imgAvatarBottom)!!
    private val tvNameBottom = view.findViewById<TextView>(R.id.tvNameBottom)!!
    private val tvNameAuthorBottom = view.findViewById<TextView>(R.id.tvNameAuthorBottom)!!
    private val btnFavoriteBottom = view.findViewById<ImageView>(R.id.btnFavoriteBottom)!!
    private val llViewDetail = view.findViewById<LinearLayout>(R.id.llViewDetail)!!

    private val adViewDetail = view.findViewById<AdView>(R.id.adViewDetail)!!
    private var mMediaPlayer: MediaPlayer? = null
    private var mMediaBrowserHelper: MediaBrowserHelper? = null
    /**
     * One dialog is created per controller and reused by showLoading, stopLoading and stopExecute,
     * which only change its message, cancelability and visibility.
     */
    private val progressDialog = ProgressDialog(activity)
    /**
     * onResume reads this to decide whether to restart the ad timer.
     */
    var isExpandPlayer = false
    private var timer: Timer? = null
    private lateinit var audioManager: AudioManager
    /**
     * The value 15 lasts only until initVolumeManager replaces it with the device's maximum for
     * the music stream.
     */
    private var streamMaxVolume = 15
    private var urlMusic: String? = null
    var data: ChannelsEntity? = null
    private val handler = Handler()
    /**
     * Holds the last slider progress, written by the slider listener. upVolume and downVolume step
     * it by one. For example, at 7 upVolume sets the slider to 8, and the listener then sets the
     * stream to 8.
     */
    private var valueVolume: Int = 0
    private var mediaFileLengthInMilliseconds: Int = 0
    private var updateSongTime: Runnable? = null
    private var execute: AsyncTask<Void, Int, Int>? = null
    /**
     * Shared between the main thread and MyBuffer's background loop, which checks it before each
     * step.
     */
    private var cancelExecute: Boolean = false
    private var startExecute: Boolean = false

    /**
     * initVolumeManager must run before any volume method, because audioManager is lateinit and
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    init {
        progressDialog.setMessage("Loading...")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setCancelable(false)
        progressDialog.max = 100
        initPlayerControl()
        initVolumeManager()
        initAds()
    }

    /**
     * Restarts the ad timer only while the player is expanded. startTimer ignores the call if a
     * timer already exists or ads are hidden.
     */
    fun onResume() {
        if (isExpandPlayer)
            startTimer()
    }

    fun onPause() {
        stopTimer()
    }

    private fun initPlayerControl() {
        seekBarPlay.setOnTouchListener(null)
        btnPlayBottom.setOnClickListener {
            togglePlayPause()
        }
        btnPlay.setOnClickListener {
            togglePlayPause()
        }

        btnAlarm.setOnClickListener {
            alarmSetting()
        }

        btnShortcut.setOnClickListener {
            addShortcut()
        }

        btnFavoriteDetail.setOnClickListener {
            // The cast requires the host to be MainActivity. With no channel set, the toggle is
            // skipped and changeStateFav also does nothing.
            data?.let { (activity as MainActivity).databaseHelper.favoriteMusic(it) }
            changeStateFav()
        }

        btnFavoriteBottom.setOnClickListener {
            data?.let { (activity as MainActivity).databaseHelper.favoriteMusic(it) }
            changeStateFav()
        }
    }

    private fun initVolumeManager() {
        btnVolumeMute.setOnClickListener {
            muteVolume()
        }

        btnVolumeUp.setOnClickListener {
            unMuteVolume()
        }

        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        seekBarVolume.max = streamMaxVolume
        seekBarVolume.progress = streamVolumeCurrent
        // Every progress change, including ones set in code by muteVolume, unMuteVolume, upVolume
        // and downVolume, ends here and is applied to the stream.
        seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Flag 0 sets the volume without showing the system volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                valueVolume = progress
                if (progress == 0) {
                    // At this point the slider is already at 0, so setting it to 0 again does not
                    // re-enter this listener.
                    muteVolume()
                } else if (progress == streamMaxVolume) {
                    // Only the icons change at the top: the slider keeps the full volume.
                    btnVolumeMute.setImageResource(R.drawable.ic_volume_mute)
                    btnVolumeUp.setImageResource(R.drawable.ic_volume_up_enable)
                } else {
                    btnVolumeMute.setImageResource(R.drawable.ic_volume_mute)
                    btnVolumeUp.setImageResource(R.drawable.ic_volume_up_enable)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

    /**
     * The prepared callback calls togglePlayPause, which chooses play or pause from
     * MainActivity.mCurrentState, not from this player. The error listener returns false, so
     * MediaPlayer then calls onCompletion.
     */
    private fun initMediaPlayer() {
        mMediaPlayer = MediaPlayer()
        mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mMediaPlayer!!.setOnPreparedListener {
            togglePlayPause()
        }
        mMediaPlayer!!.setOnBufferingUpdateListener(this)
        mMediaPlayer!!.setOnCompletionListener(this)
        mMediaPlayer!!.setOnErrorListener { _, what, _ ->
            activity.toast("error $what")
            progressDialog.dismiss()
            false
        }
    }

    private fun initAds() {
        // With ads shown, the banner loads now and startTimer later toggles its visibility.
        // Otherwise it is removed from the layout.
        if (PreferenceUtils.getInstance(activity).isShowAds != Constants.HIDE_ADS) {
            val adRequest = AdRequest.Builder().build()
            adViewDetail.loadAd(adRequest)
        } else
            adViewDetail.visibility = View.GONE
    }

    /**
     * Reads the favourite flag from the database, sets the same icon on both buttons, then tells
     * the activity to refresh its channel favourites. Does nothing while data is null.
     */
    fun changeStateFav() {
        data?.let {
            val icon: Int = if ((activity as MainActivity).databaseHelper.checkFavoriteMusic(it)) {
                R.drawable.ic_fav
            } else {
                R.drawable.ic_un_fav
            }
            btnFavoriteBottom.setImageResource(icon)
            btnFavoriteDetail.setImageResource(icon)
            (activity as MainActivity).updateChannelFav()
        }
    }

    /**
     * Order matters: the channel and its url are stored first, so the favourite, alarm and
     * shortcut handlers act on the new channel. The Bundle carries the whole channel as JSON under
     * KEY_DATA with each play request. The loading dialog appears only while the app is visible.
     */
    fun startPlayer(data: ChannelsEntity?) {
        this.data = data
        urlMusic = data?.url
        val extra = Bundle()
        extra.putString(Constants.KEY_DATA, Gson().toJson(data))
        changeStateFav()
        btnPlayBottom.setOnClickListener {
            togglePlayPause()
        }
        btnPlay.setOnClickListener {
            togglePlayPause()
        }
        data?.let { setupInfoMusic(it) }
        if ((activity as MainActivity).isVisibleApplication) showLoading()

        // This needs a MediaControllerCompat attached to the activity; without one,
        // getMediaController returns null and this line throws.
        MediaControllerCompat.getMediaController(activity).transportControls
                .playFromMediaId(data?.url, extra)

        // Switches both buttons to the pause icon before the session reports any state change.
        playMusic()
        mMediaBrowserHelper?.transportControls?.playFromMediaId(urlMusic,extra)
        MediaControllerCompat.getMediaController(activity).transportControls.play()

        startTimer()
    }

    private fun setupInfoMusic(data: ChannelsEntity) {
        Utils.loadImage(data.avatar, imageAvatarBottom)
        tvNameBottom.text = data.nom
        tvNameAuthorBottom.text = data.categories
        tvName.text = data.nom
        // A TextView with marquee ellipsizing scrolls only while it is selected, so long titles
        // need this flag.
        tvNameMusic.isSelected = true
        tvNameMusic.text = data.nom
        tvNameArtist.text = data.categories
        changeStateFav()

    }

    /**
     * Icons change first, then the command goes to the session, so the buttons react even before
     * mCurrentState updates.
     */
    private fun togglePlayPause() {
        if ((activity as MainActivity).mCurrentState == PlaybackStateCompat.STATE_PLAYING) {
            pauseMusic()
            MediaControllerCompat.getMediaController(activity).transportControls.pause()
        } else {
            playMusic()
            MediaControllerCompat.getMediaController(activity).transportControls.play()
        }
    }

    fun playMusic() {
        btnPlay.setImageResource(R.drawable.ic_pause)
        btnPlayBottom.setImageResource(R.drawable.ic_pause)
    }

    /**
     * Unlike playMusic, this also pauses through mMediaBrowserHelper when that helper is set.
     */
    fun pauseMusic() {
        mMediaBrowserHelper?.transportControls?.pause()
        btnPlay.setImageResource(R.drawable.ic_play)
        btnPlayBottom.setImageResource(R.drawable.ic_play)
    }

    fun stopMusic() {
        // Clearing data makes the favourite buttons do nothing until startPlayer sets a channel
        // again.
        data = null
        btnPlay.setImageResource(R.drawable.ic_play)
        btnPlayBottom.setImageResource(R.drawable.ic_play)
        stopLoading()
        stopTimer()
    }


    /**
     * Each call starts a new MyBuffer, and execute keeps only the latest task.
     */
    private fun showLoading() {
        progressDialog.setMessage("Loading...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        execute = MyBuffer().execute()
    }

    /**
     * SystemClock.sleep ignores interrupts, so the background loop really ends through
     * cancelExecute at its next step. A cancelled task skips onPostExecute, so stopExecute does
     * not run.
     */
    fun stopLoading() {
        if (progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        if (startExecute) {
            cancelExecute = true
            execute?.cancel(true)
        }
    }

    /**
     * Runs when MyBuffer finishes normally. The dialog stays open, showing Done, until the user
     * dismisses it or stopLoading closes it.
     */
    private fun stopExecute() {
        progressDialog.setMessage("Done")
        progressDialog.setCancelable(true)
        startExecute = false
        if (startExecute) {
            cancelExecute = true
            execute?.cancel(true)
        }
    }

    /**
     * The first run happens at once (delay 0), then every DEFAULT_TIME_SCHEDULE_ADS ms on the
     * Timer's own thread.
     */
    private fun startTimer() {
        if (timer == null && PreferenceUtils.getInstance(activity).isShowAds != Constants.HIDE_ADS) {
            timer = Timer()
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    scheduleFunction()
                }
            }, 0L, Constants.DEFAULT_TIME_SCHEDULE_ADS)
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer builds a
     * new one.
     */
    private fun stopTimer() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * The Timer thread cannot touch views, so the work is posted to the UI thread. Visibility
     * flips each tick. When it becomes VISIBLE, scaleX shrinks from 1 to 0, and the end listener
     * then grows it back from 0 to 1. When it becomes GONE, no animation runs.
     */
    private fun scheduleFunction() {
        activity.runOnUiThread {
            adViewDetail.visibility = when (adViewDetail.visibility) {
                View.VISIBLE -> View.GONE
                else -> View.VISIBLE
            }

            val fadOut = ObjectAnimator.ofFloat(adViewDetail, "scaleX", 1f, 0f)
            val fadIn = ObjectAnimator.ofFloat(adViewDetail, "scaleX", 0f, 1f)
            fadOut.interpolator = DecelerateInterpolator()
            fadIn.interpolator = AccelerateDecelerateInterpolator()
            fadOut.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    fadIn.start()
                }
            })
            if (adViewDetail.visibility == View.VISIBLE)
                fadOut.start()
        }
    }

    private fun unMuteVolume() {
        // Integer math: with a maximum of 15, 15 * 3 / 4 = 45 / 4 = 11.
        seekBarVolume.progress = streamMaxVolume * 3 / 4
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume * 3 / 4, 0)
        btnVolumeMute.setImageResource(R.drawable.ic_volume_mute)
        btnVolumeUp.setImageResource(R.drawable.ic_volume_up_enable)
    }

    private fun muteVolume() {
        seekBarVolume.progress = 0
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        btnVolumeMute.setImageResource(R.drawable.ic_volume_mute_enable)
        btnVolumeUp.setImageResource(R.drawable.ic_volume_up)
    }

    /**
     * Only moves the slider. The slider's listener sets the stream volume, the icons and
     * valueVolume.
     */
    fun upVolume() {
        valueVolume += 1
        if (valueVolume < 0) valueVolume = 0
        seekBarVolume.progress = valueVolume
    }

    fun downVolume() {
        valueVolume -= 1
        if (valueVolume < 0) valueVolume = 0
        seekBarVolume.progress = valueVolume
    }

    /**
     * The pending progress updater is removed before release, so it does not run against a
     * released player.
     */
    fun destroy() {
        handler.removeCallbacks(updateSongTime)
        if (mMediaPlayer?.isPlaying == true) {
            mMediaPlayer?.stop()
        }
        mMediaPlayer?.release()
    }

    /**
     * Converts slider percent to milliseconds, dividing first: a length of 245000 and progress 40
     * give 245000 / 100 * 40 = 98000. Returning false leaves the touch to the seek bar's own
     * handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == R.id.seekBarPlay) {
            if (mMediaPlayer?.isPlaying!!) {
                val sb = v as SeekBar
                val playPositionInMilliseconds = mediaFileLengthInMilliseconds / 100 * sb.progress
                mMediaPlayer?.seekTo(playPositionInMilliseconds)
            }
        }
        return false
    }

    /**
     * After reset the player is idle and needs a new data source and prepare before it can play
     * again.
     */
    override fun onCompletion(mp: MediaPlayer) {
        btnPlay.setImageResource(R.drawable.ic_play)
        mMediaPlayer?.stop()
        mMediaPlayer?.reset()
    }

    /**
     * percent is 0–100, the same scale primarySeekBarProgressUpdater uses for progress, so the
     * buffered part lines up with the played part.
     */
    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        seekBarPlay.secondaryProgress = percent
        Log.d("buffer", "buffer2 $percent")
    }

    /**
     * Computes the percent in float: position 30000 of length 120000 gives 30000 / 120000 * 100 =
     * 25. It re-posts itself every second while the player is playing and stops once it is not.
     * Exceptions are only logged.
     */
    private fun primarySeekBarProgressUpdater() {
        try {
            val progress = mMediaPlayer?.currentPosition?.toFloat()
            tvTimeStart.text = Utils.getTime(mMediaPlayer!!.currentPosition.toLong())
            Log.d("buffer", "buffer3 $progress")
            progress?.let {
                seekBarPlay.progress = (it / mediaFileLengthInMilliseconds * 100).toInt()
            }
        } catch (e: Exception) {
            Log.e("error", "error $e.message")
        }
        if (mMediaPlayer?.isPlaying!!) {
            updateSongTime = Runnable { this@PlayerController.primarySeekBarProgressUpdater() }
            handler.postDelayed(updateSongTime, 1000)
        }
    }

    /**
     * Passes the channel name and the channel as JSON to the alarm screen. Both come from the
     * current data, which may be null.
     */
    private fun alarmSetting() {
        val transaction = (activity as MainActivity).transactionHelper
        val mNameChannel = data?.nom
        val mDataChannel = Gson().toJson(data)
        transaction.addFragment(AlarmSettingFragment.newInstance(mNameChannel, mDataChannel), true, FragmentTransactionHelper.StyleAnimation.SLIDE_FROM_BOTTOM)
    }

    private fun addShortcut() {
        Utils.createShortcut(activity, data)
    }

    /**
     * Shows timed progress, not real buffering: 100 steps of 80 ms fill the bar in about 8
     * seconds. As an inner class it holds the controller and its views for as long as it runs.
     */
    @SuppressLint("StaticFieldLeak")
    inner class MyBuffer : AsyncTask<Void, Int, Int>() {

        /**
         * Runs on the main thread before the loop. Resetting cancelExecute keeps an earlier
         * cancellation from stopping this run.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            startExecute = true
            cancelExecute = false
        }

        /**
         * Returns the number of steps completed: 100 if never cancelled, fewer if cancelExecute
         * stopped the loop.
         */
        override fun doInBackground(vararg params: Void?): Int {
            var number = 0
            for (i in 0..99) {
                if (cancelExecute) break
                number++
                publishProgress(number)
                SystemClock.sleep(80)
            }
            return number
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            // values[0] is the step count, 1 to 100, which matches the dialog's max of 100.
            progressDialog.progress = (values[0])!!
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            stopExecute()
        }
    }
}
