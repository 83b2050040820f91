/*
 * Supplies the channel screen's three pager tabs: all and featured channels as ChannelFragment,
 * and favorites as FavoriteFragment. Tab titles come from string resources resolved once at
 * construction. The page count is taken from the titles array, so its order must match the
 * positions handled in getItem.
 */
package com.music.streaming.ui.channels

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.music.streaming.R

class ViewPagerChannelAdapter(private val ctx: Context, fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Titles are in tab order 0, 1, 2, matching getItem; getCount and getPageTitle both index this
     * array.
     */
    private val TITLE_MAIN = arrayOf(
        getNameChanel(R.string.channel_all),
        getNameChanel(R.string.channel_featured),
        getNameChanel(R.string.channel_favorites)
    )

    /**
     * The pager calls this only when a page needs a fragment, and each call returns a new
     * instance.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ChannelFragment.newInstance(ChannelFragment.TYPE_CHANNEL_ALL)
            1 -> ChannelFragment.newInstance(ChannelFragment.TYPE_CHANNEL_FEATURED)
            2 -> FavoriteFragment()
            else -> ChannelFragment()
        }
    }

    override fun getCount(): Int {
        return TITLE_MAIN.size
    }

    override fun getPageTitle(position: Int): String {
        return TITLE_MAIN[position]
    }

    private fun getNameChanel(res: Int): String {
        return ctx.resources.getString(res)
    }
}
