package com.music.streaming.customview

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls onLoadMore whenever the list's last item is in view, so the screen asks for the next page.
 */
abstract class AppScrollListener : RecyclerView.OnScrollListener() {

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        if (layoutManager.itemCount > 0 && layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
            onLoadMore()
        }
    }
}
