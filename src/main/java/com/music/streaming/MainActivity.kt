/*
 * Runs the main radio screen: a tabbed channel pager, a navigation drawer, a bottom-sheet player,
 * and banner and interstitial ads. Playback lives in media browser services. The activity connects
 * to BackgroundAudioService through MediaBrowserCompat, installs the resulting
 * MediaControllerCompat, and mirrors its playback states into PlayerController and the bottom
 * sheet. Channel picks arrive as ChannelsEntity objects, either posted on EventBus or carried as
 * JSON in an intent extra, and all of them pass through event(). onStart registers EventBus and
 * the local broadcast receiver and onStop removes them, while each onResume reruns the remote
 * config check that decides whether the splash screen gives way to content or to the maintenance
 * notice.
 */
package com.music.streaming

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.NavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View

import com.crashlytics.android.Crashlytics
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.music.streaming.event.EventClearPosition
import com.music.streaming.extentions.toast
import com.music.streaming.fragments.FragmentTransactionHelper
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.models.ConfigResponse
import com.music.streaming.network.ApiServices
import com.music.streaming.service.BackgroundAudioService
import com.music.streaming.service.MusicService
import com.music.streaming.service.client.MediaBrowserHelper
import com.music.streaming.ui.channels.ChannelFragment
import com.music.streaming.ui.channels.FavoriteFragment
import com.music.streaming.ui.channels.ViewPagerChannelAdapter
import com.music.streaming.ui.player.PlayerController
import com.music.streaming.ui.search.SearchFragment
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils
import com.music.streaming.utils.Utils

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * The same receiver instance is used by registerBroadcast and unRegisterBroadcast, so
     * unregistering matches the earlier registration.
     */
    private var myReceiveLoading: MyReceiveLoading = MyReceiveLoading()
    private var mMediaBrowserHelper: MediaBrowserHelper? = null
    /**
     * Holds the last PlaybackStateCompat state code reported to mMediaControllerCompatCallback.
     */
    var mCurrentState = 0
    private var STATE_PAUSED = 0
    private val STATE_PLAYING = 1
    /**
     * Set false when a new channel is started and overwritten by both controller callbacks from
     * the reported playback state.
     */
    private var mIsPlaying: Boolean = false
    private var mMediaBrowserCompat: MediaBrowserCompat? = null
    private var mMediaControllerCompat: MediaControllerCompat? = null
    /**
     * True from onResume until onStop.
     */
    var isVisibleApplication =
        false

    private lateinit var easyRatingDialog: EasyRatingDialog
    private lateinit var mPlayerController: PlayerController
    private lateinit var viewPagerChannelAdapter: ViewPagerChannelAdapter
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Zero means normal operation and any other value means maintenance. It stays 0 until a config
     * response arrives, so a slow response leaves the splash behaving as if there were no
     * maintenance.
     */
    private var isMaintain = 0
    /**
     * Stays null when ads are disabled in onCreate. Otherwise renewInterstitial replaces it after
     * every close or failed show attempt.
     */
    private var interstitialAd: InterstitialAd? = null
    private val handler = Handler()
    /**
     * Assigned in checkConfig, which onResume calls, so it is always set before onPause removes
     * it.
     */
    private lateinit var runnable: Runnable
    /**
     * Set in onPause and never reset, so every resume after the first pause forwards to
     * PlayerController.onResume.
     */
    private var isPauseLifecycle =false

    /**
     * The order matters: initView creates the pager adapter, and initData creates
     * mPlayerController before initMediaBrowser starts the asynchronous connection whose callbacks
     * use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        easyRatingDialog = EasyRatingDialog(this)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        initView()
        initPlayerBottom()
        initData()
        initMediaBrowser()
        initAds()

    }

    override fun onStart() {
        super.onStart()
        easyRatingDialog.onStart()
        mMediaBrowserHelper?.onStart()
        // EventBus throws if the same subscriber registers twice, so the guard covers a restart
        // where onStop did not run first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        registerBroadcast()
        // Locks the drawer while any fragment is on the back stack, so it cannot be swiped open
        // over a pushed screen.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            } else {
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        }
    }

    /**
     * Each resume posts a new splash runnable and refetches the config.
     */
    override fun onResume() {
        super.onResume()
        checkConfig()
        easyRatingDialog.showIfNeeded()
        isVisibleApplication = true
        // The prepared broadcast may have been sent while the receiver was unregistered (between
        // onStop and onStart), so the stored prepared flag is checked here to stop the loading
        // indicator anyway.
        if (PreferenceUtils.getInstance(this).isPreparedPref) {
            mPlayerController.stopLoading()
        }
        if (isPauseLifecycle){
            mPlayerController.onResume()
        }


    }

    override fun onPause() {
        super.onPause()
        isPauseLifecycle = true
        mPlayerController.onPause()
        // Stops the pending splash or maintenance update from running while paused. The next
        // onResume posts a fresh one.
        handler.removeCallbacks(runnable)
    }

    override fun onStop() {
        super.onStop()
        isVisibleApplication = false
        seekBarPlay.disconnectController()
        mMediaBrowserHelper?.onStop()
        EventBus.getDefault().unregister(this)
        unRegisterBroadcast()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The controller was attached to this activity in the connection callback's onConnected;
        // there is none when the activity closes before the connection is made.
        val mediaController = MediaControllerCompat.getMediaController(this)
        val state = mediaController?.playbackState
        if (state != null && state.state == PlaybackStateCompat.STATE_PLAYING) {
            mPlayerController.pauseMusic()
        }
        mMediaControllerCompat?.unregisterCallback(mMediaControllerCompatCallback)
        mMediaBrowserCompat?.disconnect()
    }

    override fun onBackPressed() {
        // Back handling goes by priority: close the drawer, then pop a fragment, then collapse the
        // expanded player, and only then send the task to the background instead of finishing the
        // activity.
        when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            transactionHelper.getBackStackEntryCount() > 0 -> transactionHelper.goBack()
            mBottomSheetBehavior.state== BottomSheetBehavior.STATE_EXPANDED -> {
                mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            else -> moveTaskToBack(true)
        }


    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Returning false marks the key as unhandled after PlayerController adjusts the
            // volume, so the default volume handling still runs.
            KeyEvent.KEYCODE_VOLUME_UP -> {
                mPlayerController.upVolume()
                return false
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                mPlayerController.downVolume()
                return false
            }
            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes for every item, and returning true marks the item as the selected one.
        drawer_layout.closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.nav_apps -> Utils.openMoreApp(this)
            R.id.nav_share -> Utils.shareApp(this)
            R.id.nav_rate -> Utils.rateApp(this)
            R.id.nav_request -> Utils.feedbackRadio(this)

        }


        return true
    }

    /**
     * Receives ChannelsEntity posts from EventBus and is also called directly by getDataFromAlarm.
     * It expands the player sheet if it is collapsed or hidden, may show an interstitial, restarts
     * playback only for a different channel, and clears the highlighted position in the other
     * channel list.
     */
    @Subscribe
    fun event(data: ChannelsEntity?) {
        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED || mBottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN) {
            relPlayerBottom.visibility = View.GONE
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val pref = PreferenceUtils.getInstance(this)
        // The ads rate count and the show-ads flag are both written by checkConfig from the remote
        // config.
        val count = pref.countAdsRate

        lazyLoad {
            // An interstitial is attempted only when the stored count equals 1 and ads are
            // enabled.
            if (count != null && count == 1) {

                if (pref.isShowAds != Constants.HIDE_ADS) {
                    showInterstitial()
                }
            }
        }

        val isSameData = data?.equals(mPlayerController.data)
        // Only restart the player when a different channel is selected
        if (mPlayerController.data == null || !isSameData!!) {
            mIsPlaying = false
            lazyLoad {
                mPlayerController.startPlayer(data)
            }

        }

        // Picks the page to notify. If the current page is 0 or 2 it targets page 1, and if it is
        // 1 it targets page 0. When that page holds a ChannelFragment, it receives
        // EventClearPosition.
        viewPagerChannelAdapter.instantiateItem(
            viewPagerHome,
            if (viewPagerHome.currentItem == 0 || viewPagerHome.currentItem == 2) 1 else 0
        ).apply {
            if (this is ChannelFragment) {
                event(EventClearPosition())
            }
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A reused activity gets new extras here, so a channel passed through the intent starts
        // without recreating the screen.
        getDataFromAlarm(intent)
    }

    /**
     * Shows the splash for five seconds while the config loads. When the runnable fires, it reads
     * whatever isMaintain holds at that moment. For example, a response with is_maintain "1" that
     * arrives after two seconds shows tvMaintain at five seconds. If the response arrives after
     * six seconds, the splash has already hidden using the default 0.
     */
    private fun checkConfig() {
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // Both branches hide the splash or show the notice and set the drawer lock to match,
        // unlocked for content and locked for maintenance.
        runnable = Runnable {
            if (isMaintain == Constants.NOT_MAINTAIN) {
                findViewById<View>(R.id.splashScreen).visibility = View.GONE
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            } else {
                tvMaintain.visibility = View.VISIBLE
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            }
        }
        handler.postDelayed(runnable, Constants.DELAY_SPLASH)
        ApiServices.getApiClient().getConfig().enqueue(object : Callback<ConfigResponse> {
            override fun onResponse(call: Call<ConfigResponse>?, response: Response<ConfigResponse>?) {
                // An answer without a body changes nothing, as a failure does.
                val data = response?.body()?.data ?: return

                val pref = PreferenceUtils.getInstance(this@MainActivity)
                // ads_rate and is_ads come as strings and are stored as Ints. event() reads them
                // on each selection, but initAds reads the show-ads flag only during onCreate.
                pref.countAdsRate = data?.ads_rate?.toInt()
                pref.isShowAds = data?.is_ads?.toInt()!!
                isMaintain = data.is_maintain.toInt()

            }

            override fun onFailure(call: Call<ConfigResponse>?, t: Throwable?) {

            }
        })

    }




    /**
     * Returns the frame that holds app fragments to the base class.
     */
    override fun getPlaceHolderId(): Int {
        return R.id.frm_holder_app

    }

    private fun initView() {
        nav_view.setNavigationItemSelectedListener(this)
        btnBack.setOnClickListener {
            onBackPressed()
        }
        // The adapter must exist before initData's page listener and event() call instantiateItem
        // on it.
        viewPagerChannelAdapter = ViewPagerChannelAdapter(this, supportFragmentManager)
        viewPagerHome.adapter = viewPagerChannelAdapter
        tabLayoutHome.setupWithViewPager(viewPagerHome)
    }

    private fun initData() {
        mPlayerController = PlayerController(window.decorView.rootView, this)
        // Switching to the favorites page makes it reload its data, so favorites changed elsewhere
        // show up.
        viewPagerHome.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewPagerChannelAdapter.instantiateItem(viewPagerHome, position).apply {
                    if (this is FavoriteFragment) {
                        this.getData()
                    }
                }
            }
        })
    }

    private fun initPlayerBottom() {
        // The sheet starts hidden and hideable, and collapses to the player_bottom_height
        // dimension. The compact bar relPlayerBottom is shown only while the sheet is collapsed.
        mBottomSheetBehavior = BottomSheetBehavior.from<View>(playerBottom)
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        mBottomSheetBehavior.setPeekHeight(resources.getDimension(R.dimen.player_bottom_height).toInt())
        mBottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val visibilityPlayerBottom: Int
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                        mPlayerController.isExpandPlayer = true
                        visibilityPlayerBottom = View.GONE
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                        mPlayerController.isExpandPlayer = false
                        visibilityPlayerBottom = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                        mPlayerController.isExpandPlayer = true
                        visibilityPlayerBottom = View.GONE
                    }
                    // Hiding the sheet pauses and stops playback through the activity's controller
                    // and posts EventClearPosition so the channel lists drop their highlighted
                    // item.
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        val mediaController = MediaControllerCompat.getMediaController(this@MainActivity)
                        mediaController?.transportControls?.pause()
                        mediaController?.transportControls?.stop()
                        EventBus.getDefault().post(EventClearPosition())
                        mPlayerController.isExpandPlayer = false
                        visibilityPlayerBottom = View.GONE

                    }
                    else -> {
                        // Settling and other transitional states keep the bar's current
                        // visibility.
                        visibilityPlayerBottom = relPlayerBottom.visibility
                    }
                }
                relPlayerBottom.visibility = visibilityPlayerBottom
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

        })
    }

    private fun initMediaBrowser() {
        // Opens two service connections. MediaBrowserConnection binds MusicService and feeds
        // seekBarPlay, while mMediaBrowserCompat binds BackgroundAudioService with the intent
        // extras as root hints. Its connection callback installs the activity's media controller.
        mMediaBrowserHelper = MediaBrowserConnection(this)
        mMediaBrowserHelper?.registerCallback(MediaBrowserListener())
        mMediaBrowserCompat = MediaBrowserCompat(
            this,
            ComponentName(this, BackgroundAudioService::class.java),
            mMediaBrowserCompatConnectionCallback,
            intent.extras
        )

        // The connection is asynchronous, so the controller exists only after
        // mMediaBrowserCompatConnectionCallback.onConnected runs.
        mMediaBrowserCompat?.connect()

    }


    private fun initAds() {
        // When ads are disabled, the banner is hidden and no interstitial is created, so
        // showInterstitial finds it null.
        if (PreferenceUtils.getInstance(this).isShowAds == Constants.HIDE_ADS) {
            adView.visibility = View.GONE
            return
        }
        MobileAds.initialize(this, getString(R.string.app_id_ads))
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        interstitialAd = newInterstitialAd()
        loadInterstitial()


    }


    /**
     * Reads the channel JSON from the "key_data" extra. When the extra is missing, Gson returns
     * null for the null input and nothing starts.
     */
    private fun getDataFromAlarm(intent: Intent?) {
        val data = intent?.getStringExtra(Constants.KEY_DATA)
        val channel = Gson().fromJson(data, ChannelsEntity::class.java)
        if (channel != null) {
            event(channel)
        }

    }

    /**
     * Click handler bound from the layout. It opens the drawer only if it is closed.
     */
    fun btnMenu(view: View) {
        if (!drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Adding the search fragment onto the back stack also locks the drawer through the back stack
     * listener set up in onStart.
     */
    fun btnSearch(view: View) {
        transactionHelper.addFragment(
            SearchFragment(),
            true, FragmentTransactionHelper.StyleAnimation.SLIDE_NONE
        )
    }

    /**
     * Expands the player only from the collapsed bar and hides the bar, mirroring the expanded
     * branch of the sheet callback.
     */
    fun btnPlayerBottom(view: View) {

        if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            relPlayerBottom.visibility = View.GONE
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

    }

    /**
     * Refreshes the visible page only when it is the favorites list.
     */
    fun updateChannelFav() {
        viewPagerChannelAdapter.instantiateItem(viewPagerHome, viewPagerHome.currentItem).apply {
            if (this is FavoriteFragment) {
                this.getData()
            }
        }
    }

    fun changeStateFav() {
        mPlayerController.changeStateFav()
    }

    private val mMediaBrowserCompatConnectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()


            // Sets the controller on the activity so that
            // MediaControllerCompat.getMediaController(this) in onDestroy and in the sheet
            // callback can find it.
            try {
                mMediaControllerCompat = MediaControllerCompat(
                    this@MainActivity, mMediaBrowserCompat?.sessionToken!!
                )
                mMediaControllerCompat?.registerCallback(mMediaControllerCompatCallback)
                MediaControllerCompat.setMediaController(this@MainActivity, mMediaControllerCompat)
            } catch (e: RemoteException) {
                // A RemoteException returns before the intent is read, so a channel passed in the
                // launching intent is not started.
                return
            }

            // The launching intent's channel is handled only now, once a controller exists to
            // carry playback.
            getDataFromAlarm(intent)

        }
    }

    private val mMediaControllerCompatCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            if (state == null) {
                return
            }
            // Only the playing, paused and stopped states change the UI. Other states are recorded
            // here and otherwise ignored.
            mCurrentState = state.state
            when (mCurrentState) {
                PlaybackStateCompat.STATE_PLAYING -> {
                    mIsPlaying = true
                    mPlayerController.playMusic()
                }
                PlaybackStateCompat.STATE_PAUSED -> {
                    mIsPlaying = false
                    mPlayerController.pauseMusic()
                }
                PlaybackStateCompat.STATE_STOPPED -> {
                    mIsPlaying = false
                    mPlayerController.stopMusic()
                    // Hiding the sheet also triggers the sheet callback's hidden branch, which
                    // posts EventClearPosition.
                    mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    // Clears the stored playing item once playback stops.
                    PreferenceUtils.getInstance(this@MainActivity).musicPlaying = null
                }
            }

        }

    }


    internal inner class MediaBrowserConnection(context: Context) : MediaBrowserHelper(
        context,
        MusicService::class.java
    ) {

        override fun onConnected(mediaController: MediaControllerCompat) {
            seekBarPlay.setMediaController(mediaController)
        }

        /**
         * Queues every child item on the controller, then calls prepare so the service can get
         * ready before play is pressed.
         */
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)

            val mediaController = getMediaController()

            // Queue up all media items.
            for (mediaItem in children) {
                mediaController.addQueueItem(mediaItem.description)
            }

            // Call prepare now so pressing play just works.
            mediaController.transportControls.prepare()
        }
    }

    /**
     * Registered on MediaBrowserConnection. It only keeps mIsPlaying in step with the MusicService
     * session, and metadata changes are ignored.
     */
    inner class MediaBrowserListener : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            mIsPlaying = playbackState != null && playbackState.state == PlaybackStateCompat.STATE_PLAYING
        }

        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
            if (mediaMetadata == null) {
                return
            }
        }
    }


    /**
     * Listens for the local "action_prepared" and "action_error" broadcasts. Both stop the loading
     * indicator, and an error also shows a toast saying the station is offline.
     */
    inner class MyReceiveLoading : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                intent?.action == Constants.ACTION_PREPARED -> {
                    mPlayerController.stopLoading()

                }
                intent?.action == Constants.ACTION_ERROR -> {
                    mPlayerController.stopLoading()
                    toast("Sorry, this radio is offline for now. Check back later!")
                }
            }

        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app reach the receiver. It
     * is registered in onStart and removed in onStop.
     */
    private fun registerBroadcast() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.ACTION_PREPARED)
        intentFilter.addAction(Constants.ACTION_ERROR)
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiveLoading, intentFilter)
    }

    private fun unRegisterBroadcast() = LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiveLoading)


    /**
     * Builds an interstitial whose close handler swaps in a new ad, since a shown interstitial
     * cannot be shown again. Load success and failure are ignored.
     */
    private fun newInterstitialAd(): InterstitialAd {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdClosed() {
                renewInterstitial()

            }
        }
        return interstitialAd
    }

    /**
     * The ad is shown only if it has finished loading.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready, otherwise reload it.
        if (interstitialAd != null && interstitialAd!!.isLoaded()) {
            interstitialAd?.show()
        } else {

            renewInterstitial()
        }
    }

    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder()
            .build()
        interstitialAd?.loadAd(adRequest)


    }

    /**
     * Also runs after every close through the ad listener, so one loaded interstitial is normally
     * ready for the next qualifying channel selection.
     */
    private fun renewInterstitial() {
        // Replace the ad with a fresh one and start loading it.
        interstitialAd = newInterstitialAd()
        loadInterstitial()
    }

}
