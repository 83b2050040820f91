/*
 * Shows one tab's channel list from the API, page by page, for the tab type passed in through
 * newInstance. getData requests the current page, and its callback either builds the
 * ChannelAdapter on the first response or appends to it, then marks the saved playing channel.
 * Scrolling advances the page counter, while pull-to-refresh resets it and clears the rows. The
 * page and allowLoadMore counters keep one page request in flight at a time. Clicking a row saves
 * it as the playing channel in preferences as JSON, posts it on EventBus and sends a like-count
 * request. EventBus registration lasts from onStart to onStop, so EventClearPosition events reach
 * the adapter only while the fragment is started.
 */
package com.music.streaming.ui.channels

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.google.gson.Gson
import com.music.streaming.BaseFragment
import com.music.streaming.MainActivity
import com.music.streaming.R
import com.music.streaming.customview.AppScrollListener
import com.music.streaming.event.EventClearPosition
import com.music.streaming.extentions.toast
import com.music.streaming.models.Action
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.models.ChannelsResponse
import com.music.streaming.models.DummyChannelEntity
import com.music.streaming.models.LikeCountRequest
import com.music.streaming.models.LikeCountResponse
import com.music.streaming.network.ApiServices
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChannelFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Tab type, one of the TYPE_CHANNEL_* constants; it is sent to getChannels and compared
     * against the saved playing channel's tab.
     */
    private var TYPE_CHANNEL: Int = TYPE_CHANNEL_ALL
    var dataListChannel: ArrayList<ChannelsEntity>? = null
    /**
     * Last clicked channel, saved to preferences and restored in onCreate; when it is null,
     * checkIsPlaying marks nothing.
     */
    private var musicPlaying: DummyChannelEntity? = null

    var channelAdapter: ChannelAdapter? = null
    private lateinit var channelsRequest: Call<ChannelsResponse>
    private lateinit var preferenceUtils: PreferenceUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt yields 0 for an absent key, which equals TYPE_CHANNEL_ALL, so a fragment
            // built without arguments lists all channels.
            TYPE_CHANNEL = it.getInt(Constants.KEY_TYPE_CHANNEL)
        }
        preferenceUtils = PreferenceUtils.getInstance(activity)
        musicPlaying =
            Gson().fromJson(preferenceUtils.musicPlaying, DummyChannelEntity::class.java)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again each time the fragment restarts, and EventBus throws if the same
        // subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling the pending page request makes Retrofit call onFailure, which turns the
        // spinner off and undoes the page step.
        channelsRequest.cancel()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        const val TYPE_CHANNEL_ALL = 0
        const val TYPE_CHANNEL_FEATURED = 1
        const val TYPE_CHANNEL_FAVORITES = 2

        /**
         * The tab goes into the arguments bundle, which the framework restores when it recreates
         * the fragment; onCreate reads it back.
         */
        fun newInstance(tab: Int) =
            ChannelFragment().apply {
                arguments = Bundle().apply {
                    putInt(
                        Constants.KEY_TYPE_CHANNEL,
                        tab
                    )
                }
            }
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_recycler
    }

    /**
     * Sets up pull-to-refresh and a vertical list; the adapter is attached later, by the first
     * successful response.
     */
    override fun initView(view: View) {
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(this)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * Loads the first page and adds infinite scroll; onLoadMore raises page before fetching, so
     * from PAGE_START one scroll requests PAGE_START + 1, and allowLoadMore blocks a second
     * request until the first answers.
     */
    override fun initData() {
        getData()
        view!!.findViewById<RecyclerView>(R.id.recyclerView)
            .addOnScrollListener(object : AppScrollListener() {
                override fun onLoadMore() {
                    if (allowLoadMore) {
                        page++
                        getData()
                    }
                }
            })
    }

    override fun onRefresh() {
        // The adapter is kept, so the refreshed first page goes through appendData onto the
        // cleared list.
        page = Constants.PAGE_START
        channelAdapter?.clearData()
        getData()
    }

    @Subscribe
    fun event(positionPlaying: EventClearPosition) {
        channelAdapter?.clearPositionPlaying()
    }

    private fun getData() {
        // Closed until a response with rows arrives, so rapid scrolling cannot start duplicate
        // page requests.
        allowLoadMore = false
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = true
        // Replaced on every fetch so that onPause cancels the latest request.
        channelsRequest = ApiServices
            .getApiClient()
            .getChannels(TYPE_CHANNEL, page)
        channelsRequest
            .enqueue(object : Callback<ChannelsResponse> {
                override fun onFailure(call: Call<ChannelsResponse>?, t: Throwable?) {
                    // Ends the spinner and reopens paging at the page that failed; the view is
                    // gone when onPause cancelled the call on the way out.
                    view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
                    // For example, if page 3 fails, page drops to 2 and the next onLoadMore asks
                    // for page 3 again; PAGE_START itself is never decremented.
                    if (page > Constants.PAGE_START) page--
                    allowLoadMore = true
                }

                override fun onResponse(
                    call: Call<ChannelsResponse>?,
                    response: Response<ChannelsResponse>?
                ) {
                    if (view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing) {
                        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing =
                            false
                    }

                    // Holds only the latest page, not the whole list; checkIsPlaying therefore
                    // scans just the new rows.
                    // A missing body stops here after the spinner is turned off, leaving
                    // allowLoadMore false, so paging stops until a refresh.
                    dataListChannel = response?.body()?.data?.data ?: return
                    // An empty page leaves allowLoadMore false, so scrolling stops asking once the
                    // server runs out of rows.
                    if (dataListChannel?.size!! > 0) {
                        allowLoadMore = true
                    }
                    // The first response creates the adapter with no favorite callback and
                    // attaches it; every later page or refresh is appended to the same adapter.
                    if (channelAdapter == null) {
                        dataListChannel!!.forEach { chanelEntry ->
                            chanelEntry.isPlaying = false
                        }
                        channelAdapter = ChannelAdapter(
                            ::callBackClickItem,
                            null,

                            dataListChannel
                        )
                        view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
                            adapter = channelAdapter
                        }

                    } else {
                        channelAdapter?.appendData(dataListChannel)
                    }
                    // Runs after the first page's marks are cleared and before the rows are bound,
                    // so the saved channel is marked on whichever page holds it.
                    checkIsPlaying()
                }
            })
    }

    private fun callBackClickItem(data: ChannelsEntity) {
        // Stores url and tab so checkIsPlaying can mark this channel again after a reload or
        // restart; it is saved as JSON and read back in onCreate.
        musicPlaying = DummyChannelEntity(data.id, data.url, TYPE_CHANNEL)
        preferenceUtils.musicPlaying = Gson().toJson(musicPlaying)

        // Posts the clicked entity itself on EventBus for other subscribers.
        EventBus.getDefault().post(data)
        // Sends ACTION_LIKE for the clicked channel; both callbacks are empty, so the result is
        // ignored.
        ApiServices.getApiClient().likeCount(data.id.toString(), LikeCountRequest(Action.ACTION_LIKE))
            .enqueue(object : Callback<LikeCountResponse> {
                override fun onFailure(call: Call<LikeCountResponse>?, t: Throwable?) {
                }

                override fun onResponse(
                    call: Call<LikeCountResponse>?,
                    response: Response<LikeCountResponse>?
                ) {
                }
            })
    }

    private fun callBackClickFavorite(position: Int, data: ChannelsEntity) {
        val state = (activity as MainActivity).databaseHelper.favoriteMusic(data)
        data.isFav = !state
        channelAdapter?.updateData(position, data)
        activity.toast("position $position - Favorite: ${data.nom} $state")
    }

    // Marks the first entry matching the saved playing channel of this tab
    fun checkIsPlaying() {
        dataListChannel?.let { data ->
            musicPlaying?.let { dummyEntry ->
                data.forEachIndexed { index, channelsEntity ->
                    if (channelsEntity.url == dummyEntry.url && TYPE_CHANNEL == dummyEntry.tabChannel) {
                        channelsEntity.isPlaying = true
                        // Returns from checkIsPlaying itself, not only the loop, so at most one
                        // row per page is marked even if several share the url.
                        return
                    }
                }
            }
        }
    }

}
