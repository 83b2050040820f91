/*
 * Searches channels by typed text and pages the results into a RecyclerView. Submitting from the
 * keyboard or pulling to refresh resets page to PAGE_START, clears the adapter and calls search,
 * while scrolling near the end advances page. page and allowLoadMore are shared with BaseFragment
 * and read by every path; allowLoadMore is cleared before each request and set again only when a
 * page returns rows, so one page cannot trigger two loads. Tapping a result posts it on EventBus
 * and leaves the screen.
 */
package com.music.streaming.ui.search

import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.music.streaming.BaseFragment
import com.music.streaming.R
import com.music.streaming.customview.AppScrollListener
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.models.ChannelsResponse
import com.music.streaming.network.ApiServices
import com.music.streaming.ui.channels.ChannelAdapter
import com.music.streaming.utils.Constants
import com.music.streaming.utils.Utils

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var contentSearch = ""
    private var channelAdapter: ChannelAdapter? = null
    private var searchRequest: Call<ChannelsResponse>? = null

    override fun initView(view: View) {
        // Setup uses the fragment's own view rather than the view parameter.
        this.view!!.findViewById<RecyclerView>(R.id.rvSearch).layoutManager = LinearLayoutManager(activity)
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).setOnRefreshListener(this)
        Utils.showKeyboard(activity)
    }

    override fun initData() {
        view!!.findViewById<EditText>(R.id.edSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button hides only for empty text; a null sequence leaves it visible.
                view!!.findViewById<ImageView>(R.id.btnClear).visibility = if (s != null && s.length == 0) View.GONE else View.VISIBLE
            }

        })
        view!!.findViewById<ImageView>(R.id.btnClear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Resetting contentSearch too means a later pull-to-refresh stops at the empty
                // check instead of repeating the old query.
                contentSearch = ""
                view!!.findViewById<EditText>(R.id.edSearch).setText("")
            }

        })
        view!!.findViewById<EditText>(R.id.edSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                Utils.hideKeyboard(activity)
                // The spinner is shown before search runs; if the trimmed text is empty, search
                // turns it off again.
                view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing = true
                page = Constants.PAGE_START
                // Trimming makes spaces-only input count as empty.
                val content = view!!.findViewById<EditText>(R.id.edSearch).text.toString().trim()
                // Results are cleared on every submit, so page 1 of the same text replaces the rows
                // already shown.
                contentSearch = content
                channelAdapter?.clearData()

                search()
                return true
            }
        })

        view!!.findViewById<RecyclerView>(R.id.rvSearch).addOnScrollListener(object : AppScrollListener() {
            override fun onLoadMore() {
                // While a request is in flight, or after a page came back empty or unreadable,
                // scrolling loads nothing more.
                if (allowLoadMore) {
                    ++page
                    search()
                }
            }

        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_search
    }

    override fun onRefresh() {
        // Refresh repeats the last submitted text, not whatever is now in the edit field.
        page = Constants.PAGE_START
        channelAdapter?.clearData()
        search()
    }

    private fun search() {
        // A pending page of an earlier query is dropped, so its answer is not added to this one.
        searchRequest?.cancel()
        // contentSearch is never null, so this is an empty check.
        if (contentSearch.isNullOrEmpty()) {
            if (view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing = false
            }
            return
        }
        allowLoadMore = false
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing = true
        // The current page is sent as is, starting at PAGE_START after submit or refresh.
        searchRequest = ApiServices.getApiClient().search(contentSearch, page)
        searchRequest!!.enqueue(object : Callback<ChannelsResponse> {
            override fun onFailure(call: Call<ChannelsResponse>?, t: Throwable?) {
                // A cancelled call leaves the spinner to the search that replaced it.
                if (call?.isCanceled != true) disableRefresh()
            }

            override fun onResponse(call: Call<ChannelsResponse>?, response: Response<ChannelsResponse>?) {
                Log.d("load", "success " + response?.body()?.data?.data?.size)
                // The white background is set on every response, including one without a body.
                view!!.findViewById<RecyclerView>(R.id.rvSearch).setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                disableRefresh()
                // A missing body or list ends here with the spinner off and allowLoadMore still
                // false, so no more pages load until the next submit or refresh.
                val data = response?.body()?.data?.data ?: return
                if (data.size > 0) {
                    allowLoadMore = true
                }
                // The adapter is made once from the first page that arrives; after that, each new
                // page, including the first page after clearData, is appended.
                if (channelAdapter == null) {
                    channelAdapter = ChannelAdapter({ data: ChannelsEntity -> callBackClickItem(data) }, null, data)
                    view!!.findViewById<RecyclerView>(R.id.rvSearch).adapter = channelAdapter
                } else {
                    channelAdapter?.appendData(data)
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // An answer that comes after the screen is gone has no view to show it in.
        searchRequest?.cancel()
    }

    /**
     * Called on failure and on every response to stop the pull-to-refresh spinner.
     */
    fun disableRefresh() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing = false
    }

    fun callBackClickItem(data: ChannelsEntity) {
        // The chosen channel is posted to the default EventBus for any subscriber, then
        // BaseFragment's goBack closes this screen.
        EventBus.getDefault().post(data)
        goBack()
    }
}
