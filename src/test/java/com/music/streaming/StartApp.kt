package com.music.streaming

import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.TabLayout
import android.view.View
import com.music.streaming.ui.channels.ChannelAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric, its host here (see README.md): the API server from stubs/ on a
 * local port, MainActivity launched past the splash, and what the screen then shows printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launchMain()
        println("API server: " + System.getProperty("api.base.url"))
        if (activity.findViewById<View>(R.id.tvMaintain).visibility == View.VISIBLE) {
            println("Maintenance notice: " + activity.getString(R.string.maintain))
            return
        }
        val list = AppHost.list(activity)
        AppHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayoutHome)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            tabs.getTabAt(it)!!.text.toString() + if (tabs.selectedTabPosition == it) " (shown)" else ""
        })
        (list.adapter as ChannelAdapter).listChannels!!.forEach { println("  " + it.nom + " - " + it.categories) }
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.playerBottom))
        println("Player: " + if (sheet.state == BottomSheetBehavior.STATE_HIDDEN) "hidden, nothing playing" else "shown")
    }
}
