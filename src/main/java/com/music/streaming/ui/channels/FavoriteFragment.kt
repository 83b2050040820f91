/*
 * Shows the favorite channels stored in the activity's database instead of fetching them from the
 * network. getData reads every stored row at once, then either builds the ChannelAdapter or
 * replaces its contents. It runs on resume, on pull-to-refresh, when the tab becomes visible once
 * initView has run, and after a favorite is toggled. Toggling goes through MainActivity's
 * databaseHelper and changeStateFav and then reloads, so an unfavorited row disappears from the
 * list. Row clicks post the entity on EventBus.
 */
package com.music.streaming.ui.channels

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.music.streaming.BaseFragment
import com.music.streaming.MainActivity
import com.music.streaming.R
import com.music.streaming.models.ChannelsEntity

import org.greenrobot.eventbus.EventBus

class FavoriteFragment : BaseFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.layout_recycler
    }

    private var channelAdapter: ChannelAdapter? = null
    private var isViewCreated = false

    // Reloads the favorites each time the tab is reported visible
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only reloads after initView, since getData needs the view; the pager may report the
        // tab before it exists.
        if (isVisibleToUser && isViewCreated) {
            getData()
        }
    }

    /**
     * Left empty because loading happens in onResume and on visibility changes.
     */
    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so favorites changed while the fragment was paused appear.
        getData()
    }

    override fun initView(view: View) {
        isViewCreated = true
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
        }
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                getData()
            }
    }

    fun getData() {
        // The database query below returns directly, so the spinner is turned off at once instead
        // of waiting for a callback.
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        val dbChannel = (activity as MainActivity).databaseHelper.getMusicFavoriteTables().queryForAll()
        if (channelAdapter == null) {
            channelAdapter = ChannelAdapter(
                ::callBackClickItem,
                ::callBackClickFavorite,
                dbChannel as ArrayList<ChannelsEntity>
            )
            view!!.findViewById<RecyclerView>(R.id.recyclerView).apply {
                adapter = channelAdapter
            }
        } else {
            // Clearing before appending replaces every row, so the list matches the database
            // exactly.
            channelAdapter?.clearData()
            channelAdapter?.appendData(dbChannel)
        }
    }

    private fun callBackClickItem(data: ChannelsEntity) {
        EventBus.getDefault().post(data)
    }

    private fun callBackClickFavorite(position: Int, data: ChannelsEntity) {
        (activity as MainActivity).databaseHelper.favoriteMusic(data)
        (activity as MainActivity).changeStateFav()
        // Reloads after the toggle so the removed or added favorite is reflected at once.
        getData()
    }

}
