package com.music.streaming

import android.support.design.widget.BottomSheetBehavior
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.network.ApiServices
import com.music.streaming.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun settingsBack() {
        System.clearProperty("apiserver.is_maintain")
        System.clearProperty("apiserver.is_ads")
    }

    private fun MainActivity.drawerLock() =
        findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(Gravity.START)

    private fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        AppHost.waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun likes(name: String) = ApiServices.getApiClient().search(name, 1).execute().body()!!.data.data[0].like_count

    @Test
    fun startShowsSplashThenContentAndStoresConfig() {
        AppHost.start()
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLock())
        AppHost.waitFor { MediaControllerCompat.getMediaController(activity) != null }
        AppHost.idle(6)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLock())
        assertEquals(1, PreferenceUtils.getInstance(activity).isShowAds)
        assertEquals(3, PreferenceUtils.getInstance(activity).countAdsRate)
    }

    @Test
    fun maintenanceShowsNoticeAndKeepsDrawerLocked() {
        System.setProperty("apiserver.is_maintain", "1")
        val activity = AppHost.launchMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvMaintain).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLock())
    }

    @Test
    fun tabsListPageByPageUntilAnEmptyPage() {
        val activity = AppHost.launchMain()
        val tabs = activity.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayoutHome)
        assertEquals(listOf("All", "Featured", "Favorites"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = AppHost.list(activity)
        AppHost.waitFor { list.adapter?.itemCount == 10 }
        list.row(9)
        AppHost.waitFor { list.adapter!!.itemCount == 20 }
        list.row(19)
        AppHost.waitFor { list.adapter!!.itemCount == 24 }
        // Page 4 is empty: loading stops there, and scrolling asks for nothing more.
        list.row(23)
        AppHost.idle(1)
        AppHost.waitFor { !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing }
        list.row(23)
        AppHost.idle(1)
        assertEquals(24, list.adapter!!.itemCount)
        activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerHome).currentItem = 1
        AppHost.idle(1)
        val featured = AppHost.list(activity)
        AppHost.waitFor { featured.adapter?.itemCount == 10 }
        assertEquals("Rock Classics", featured.row(0).findViewById<TextView>(R.id.tvNameItem).text.toString())
    }

    @Test
    fun tappingAChannelLikesAndPlaysItAndTheControlsDriveTheService() {
        val activity = AppHost.launchMain()
        val list = AppHost.list(activity)
        AppHost.waitFor { list.adapter?.itemCount == 10 }
        val before = likes("Morning News")
        AppHost.knowStream("http://127.0.0.1:8086/streams/3")
        list.row(2).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PLAYING }
        AppHost.waitFor { likes("Morning News") == before + 1 }
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.playerBottom))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("Morning News", activity.findViewById<TextView>(R.id.tvNameBottom).text.toString())
        assertEquals("News", activity.findViewById<TextView>(R.id.tvNameArtist).text.toString())
        assertEquals(R.drawable.ic_pause, icon(activity.findViewById(R.id.btnPlay)))
        assertTrue(list.row(2).findViewById<View>(R.id.btnFavoriteItem).visibility == View.VISIBLE)

        activity.findViewById<View>(R.id.btnPlay).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PAUSED }
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.btnPlayBottom)))
        activity.findViewById<View>(R.id.btnPlayBottom).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PLAYING }

        sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        AppHost.waitFor { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        activity.findViewById<View>(R.id.relPlayerBottom).performClick()
        AppHost.waitFor { sheet.state == BottomSheetBehavior.STATE_EXPANDED }

        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_STOPPED }
        AppHost.idle(1)
        assertEquals(View.GONE, list.row(2).findViewById<View>(R.id.btnFavoriteItem).visibility)
        assertEquals(null, PreferenceUtils.getInstance(activity).musicPlaying)
    }

    @Test
    fun aStreamErrorShowsTheOfflineToastAndNoConnectionStopsATap() {
        val activity = AppHost.launchMain()
        val list = AppHost.list(activity)
        AppHost.waitFor { list.adapter?.itemCount == 10 }
        list.row(0).performClick()
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Sorry, this radio is offline for now. Check back later!" }

        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        list.row(1).performClick()
        assertEquals(activity.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast())
    }
}
