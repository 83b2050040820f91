/*
 * Drives MainActivity end to end under Robolectric, against the local API server that AppHost
 * starts and with both media browser services bound in-process. The tests cover the splash and
 * stored config, paging of the channel lists, playback through the session and its broadcasts,
 * favourites, volume, drawer intents, the pinned shortcut, back handling and the player sheet.
 * Each test begins with AppHost.start or launchMain, which reset the shared singletons, so the
 * tests do not depend on their order. Waits poll the main looper through AppHost.waitFor instead
 * of sleeping for a fixed time, because network answers arrive on other threads.
 */
package com.music.streaming

import android.support.design.widget.BottomSheetBehavior
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.TextView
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
        // Cleared after every test, so a server switch set by one test never reaches the next
        // test's answers.
        System.clearProperty("apiserver.is_maintain")
        System.clearProperty("apiserver.is_ads")
    }

    /**
     * The left drawer's lock mode, which the tests use to tell whether the content has opened.
     */
    private fun MainActivity.drawerLock() =
        findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(Gravity.START)

    private fun icon(view: View) = AppHost.icon(view)

    private fun RecyclerView.row(position: Int) = AppHost.row(this, position)

    /**
     * Reads the like count straight from the search endpoint, first page and first hit. The name
     * must match a channel, or index 0 does not exist.
     */
    private fun likes(name: String) = ApiServices.getApiClient().search(name, 1).execute().body()!!.data.data[0].like_count

    @Test
    fun startShowsSplashThenContentAndStoresConfig() {
        AppHost.start()
        // Closed before its media browser connects, the screen has no controller to pause.
        org.robolectric.Robolectric.buildActivity(MainActivity::class.java).create().start().resume().pause().stop().destroy()
        // setup runs create, start and resume, so the splash is still showing right after it.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLock())
        AppHost.waitFor { MediaControllerCompat.getMediaController(activity) != null }
        // Six seconds of looper time after connecting lets the splash give way, the same wait
        // launchMain uses.
        AppHost.idle(6)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLock())
        // These must equal what the stub server's config answer holds. They are stored once the
        // config arrives.
        assertEquals(1, PreferenceUtils.getInstance(activity).isShowAds)
        assertEquals(3, PreferenceUtils.getInstance(activity).countAdsRate)
    }

    @Test
    fun errorAnswersAndAnUnreachableServerLeaveTheSplashToPassAndTheListsEmpty() {
        // Binding port 0 and closing it at once yields a free port with no listener, so
        // connections are refused.
        val unreachable = java.net.ServerSocket(0).use { it.localPort }
        // The first server answers with errors, because nothing serves that path. The second
        // cannot be reached at all.
        for (server in listOf("http://127.0.0.1:${AppHost.port}/api/none/", "http://127.0.0.1:$unreachable/api/")) {
            AppHost.start()
            // Set after start, because start resets the server back to the default.
            AppHost.serverAt(server)
            val activity = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
            AppHost.waitFor { MediaControllerCompat.getMediaController(activity) != null }
            AppHost.idle(6)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.splashScreen).visibility)
            AppHost.waitFor { !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing }
            // A null adapter means no list was ever set, which is different from an empty one.
            assertEquals(null, AppHost.list(activity).adapter)
        }
    }

    @Test
    fun maintenanceShowsNoticeAndKeepsDrawerLocked() {
        // Set before launch, so the first config answer already carries it.
        System.setProperty("apiserver.is_maintain", "1")
        val activity = AppHost.launchMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvMaintain).visibility)
        // The notice is shown with the splash still up.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreen).visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLock())
    }

    @Test
    fun tabsListPageByPageUntilAnEmptyPage() {
        val activity = AppHost.launchMain()
        val tabs = activity.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayoutHome)
        assertEquals(listOf("All", "Featured", "Favorites"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = AppHost.list(activity)
        // The first page holds 10 rows.
        AppHost.waitFor { list.adapter?.itemCount == 10 }
        // Bringing the last row into view asks for the next page.
        list.row(9)
        AppHost.waitFor { list.adapter!!.itemCount == 20 }
        list.row(19)
        // The third page holds only 4 rows, giving 24.
        AppHost.waitFor { list.adapter!!.itemCount == 24 }
        // Page 4 is empty: loading stops there, and scrolling asks for nothing more.
        list.row(23)
        AppHost.idle(1)
        AppHost.waitFor { !activity.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing }
        // A second scroll to the end must not add rows.
        list.row(23)
        AppHost.idle(1)
        assertEquals(24, list.adapter!!.itemCount)
        // Pulling to refresh starts again from the first page, and a row tapped then plays.
        AppHost.play(activity, 19, list)
        val pager = activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerHome)
        (pager.adapter!!.instantiateItem(pager, 0) as com.music.streaming.ui.channels.ChannelFragment).onRefresh()
        // Back to a single page of 10 rows.
        AppHost.waitFor { list.adapter!!.itemCount == 10 }
        AppHost.play(activity, 0, list)
        AppHost.waitFor { activity.findViewById<TextView>(R.id.tvNameBottom).text.toString() == "Jazz Lounge" }
        // The second tab's list. The idle lets the new fragment build its view.
        pager.currentItem = 1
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
        // Read before the tap, so a like sent by the tap shows as exactly one more.
        val before = likes("Morning News")
        // This must be row 2's stream URL. Without it the shadow player fails, as an offline
        // stream does.
        AppHost.knowStream("http://127.0.0.1:8086/streams/3")
        list.row(2).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PLAYING }
        AppHost.waitFor { likes("Morning News") == before + 1 }
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.playerBottom))
        // Starting playback opens the player sheet fully.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("Morning News", activity.findViewById<TextView>(R.id.tvNameBottom).text.toString())
        assertEquals("News", activity.findViewById<TextView>(R.id.tvNameArtist).text.toString())
        // The avatar arrives from the API server: its 64-pixel placeholder.
        val avatar = activity.findViewById<android.widget.ImageView>(R.id.imgAvatarBottom)
        AppHost.waitFor { (avatar.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width == 64 }
        // The pause icon shows while playing.
        assertEquals(R.drawable.ic_pause, icon(activity.findViewById(R.id.btnPlay)))
        // action_prepared stopped the loading dialog.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        // The playing row shows its marker.
        assertTrue(list.row(2).findViewById<View>(R.id.btnFavoriteItem).visibility == View.VISIBLE)

        // The same button pauses.
        activity.findViewById<View>(R.id.btnPlay).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PAUSED }
        // The bottom bar's play button follows the same state.
        assertEquals(R.drawable.ic_play, icon(activity.findViewById(R.id.btnPlayBottom)))
        activity.findViewById<View>(R.id.btnPlayBottom).performClick()
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PLAYING }

        sheet.state = BottomSheetBehavior.STATE_COLLAPSED
        AppHost.waitFor { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        // Tapping the collapsed bar opens the sheet again.
        activity.findViewById<View>(R.id.relPlayerBottom).performClick()
        AppHost.waitFor { sheet.state == BottomSheetBehavior.STATE_EXPANDED }

        // Hiding the sheet stops playback and clears the stored musicPlaying.
        sheet.state = BottomSheetBehavior.STATE_HIDDEN
        AppHost.waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_STOPPED }
        // One more second lets the list redraw before the row is read.
        AppHost.idle(1)
        assertEquals(View.GONE, list.row(2).findViewById<View>(R.id.btnFavoriteItem).visibility)
        assertEquals(null, PreferenceUtils.getInstance(activity).musicPlaying)
    }

    @Test
    fun aStreamErrorShowsTheOfflineToastAndNoConnectionStopsATap() {
        val activity = AppHost.launchMain()
        val list = AppHost.list(activity)
        AppHost.waitFor { list.adapter?.itemCount == 10 }
        // No stream is known at this URL, so the player fails as an offline station does.
        list.row(0).performClick()
        // The toast follows action_error from the service.
        AppHost.waitFor { ShadowToast.getTextOfLatestToast() == "Sorry, this radio is offline for now. Check back later!" }

        val connectivity = activity.getSystemService(android.net.ConnectivityManager::class.java)
        // With no active network, Utils.hasConnected returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        list.row(1).performClick()
        // Read at once without waiting, so the check blocks the tap before anything asynchronous
        // starts.
        assertEquals(activity.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast())
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private fun icon(view: View) = AppHost.icon(view)

    @Test
    fun lastPlayedChannelIsMarkedInItsTab() {
        AppHost.start()
        // Stored before launch, so the list finds it as the last played channel.
        PreferenceUtils.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).musicPlaying =
            com.google.gson.Gson().toJson(com.music.streaming.models.DummyChannelEntity(4, "http://127.0.0.1:8086/streams/4", 0))
        val activity = AppHost.launchMain()
        val list = AppHost.list(activity)
        AppHost.waitFor { list.findViewHolderForAdapterPosition(3) != null }
        // In the first page, position 3 is the channel stored above, and only that row is marked.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.btnFavoriteItem).visibility)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.btnFavoriteItem).visibility)
    }

    @Test
    fun heartsToggleFavouritesAndTheFavoritesTabFollows() {
        val activity = AppHost.launchMain()
        // With no channel started, a heart saves nothing.
        activity.findViewById<View>(R.id.btnFavoriteBottom).performClick()
        assertEquals(0L, activity.databaseHelper.getMusicFavoriteTables().countOf())
        AppHost.play(activity, 3)
        // The detail heart saves the playing channel.
        activity.findViewById<View>(R.id.btnFavoriteDetail).performClick()
        // The bottom heart follows the same state.
        assertEquals(R.drawable.ic_fav, icon(activity.findViewById(R.id.btnFavoriteBottom)))
        // The saved channel keeps the server's id, so another channel tapped next still plays.
        assertEquals(listOf(4 to "Top Hits"), activity.databaseHelper.getMusicFavoriteTables().queryForAll().map { it.id to it.nom })

        // Index 2 is the Favorites tab.
        activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerHome).currentItem = 2
        AppHost.idle(1)
        val favorites = AppHost.list(activity)
        AppHost.waitFor { favorites.findViewHolderForAdapterPosition(0) != null }
        val row = favorites.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(R.drawable.ic_fav, icon(row.findViewById(R.id.btnFavoriteItem)))
        // Un-hearting removes the row at once and resets the detail heart.
        row.findViewById<View>(R.id.btnFavoriteItem).performClick()
        AppHost.idle(1)
        assertEquals(0, favorites.adapter!!.itemCount)
        assertEquals(R.drawable.ic_un_fav, icon(activity.findViewById(R.id.btnFavoriteDetail)))
        activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPagerHome).currentItem = 0
        AppHost.idle(1)
        // After the removal, another channel still plays.
        AppHost.play(activity, 0)
        AppHost.waitFor { activity.findViewById<TextView>(R.id.tvNameBottom).text.toString() == "Jazz Lounge" }
    }

    @Test
    fun volumeBarButtonsAndKeysSetTheMusicVolume() {
        val activity = AppHost.launchMain()
        val audio = activity.getSystemService(android.media.AudioManager::class.java)
        val max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
        val bar = activity.findViewById<android.widget.SeekBar>(R.id.seekBarVolume)
        fun volume() = audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
        // Setting progress writes the music stream volume directly.
        bar.progress = 5
        assertEquals(5, volume())
        bar.progress = max
        assertEquals(max, bar.progress)
        assertEquals(max, volume())
        // Mute sets the volume to 0 and switches the icon.
        activity.findViewById<View>(R.id.btnVolumeMute).performClick()
        assertEquals(0, volume())
        assertEquals(R.drawable.ic_volume_mute_enable, icon(activity.findViewById(R.id.btnVolumeMute)))
        activity.findViewById<View>(R.id.btnVolumeUp).performClick()
        // Volume up from mute goes to three quarters of max, using integer division. For a max of
        // 15 that is 11.
        assertEquals(max * 3 / 4, volume())
        // The activity raises the volume by one step and still returns false.
        assertFalse(activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(max * 3 / 4 + 1, volume())
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(max * 3 / 4, volume())
    }

    @Test
    fun drawerItemsStartTheirIntents() {
        val activity = AppHost.launchMain()
        val menu = activity.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu
        fun pick(id: Int): android.content.Intent {
            menu.performIdentifierAction(id, 0)
            // Takes the intent started by that menu item off the shadow's queue.
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Developer", pick(R.id.nav_apps).dataString)
        // Share goes through a chooser, and the real intent is its EXTRA_INTENT.
        val share = pick(R.id.nav_share).getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=com.music.streaming", share.getStringExtra(android.content.Intent.EXTRA_TEXT))
        assertEquals("https://play.google.com/store/apps/details?id=com.music.streaming", pick(R.id.nav_rate).dataString)
        assertEquals("mailto:feedback@mail.example", pick(R.id.nav_request).dataString)
    }

    @Test
    fun shortcutOpensTheChannelThroughTheEntryScreen() {
        val activity = AppHost.launchMain()
        AppHost.play(activity, 1)
        activity.findViewById<View>(R.id.btnShortcut).performClick()
        // single() fails unless exactly one shortcut was pinned.
        val shortcut = activity.getSystemService(android.content.pm.ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Rock Classics", shortcut.shortLabel)
        // The shortcut's intent carries the channel JSON into the entry screen.
        val splash = org.robolectric.Robolectric.buildActivity(com.music.streaming.ui.splash.SplashActivity::class.java, shortcut.intent).setup().get()
        AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val opened = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // launchMain runs start again, then opens the main screen with the forwarded intent.
        val main = AppHost.launchMain(opened)
        // The forwarded channel plays without any tap.
        AppHost.waitFor { main.mCurrentState == PlaybackStateCompat.STATE_PLAYING }
        assertEquals("Rock Classics", main.findViewById<TextView>(R.id.tvNameBottom).text.toString())
    }

    @Test
    fun backClosesDrawerThenScreenThenPlayerThenMovesTaskBack() {
        val activity = AppHost.launchMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(activity.findViewById<View>(R.id.nav_view), false)
        activity.onBackPressed()
        // Robolectric draws no frames: the closing slide is stepped as drawing would.
        AppHost.waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        // Called with a throwaway view, this puts the search screen on the back stack.
        activity.btnSearch(View(activity))
        AppHost.idle(1)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        // Back pops it.
        activity.onBackPressed()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        AppHost.play(activity, 0)
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.playerBottom))
        // Collapses the expanded player.
        activity.findViewById<View>(R.id.btnBack).performClick()
        AppHost.waitFor { sheet.state == BottomSheetBehavior.STATE_COLLAPSED }
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressed()
        // With nothing left open, back moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun playerFragmentOpensWithItsLayout() {
        val activity = AppHost.launchMain()
        val fragment = com.music.streaming.ui.player.PlayerFragment()
        // Shown as a dialog fragment.
        fragment.show(activity.supportFragmentManager, "player")
        AppHost.idle(1)
        assertTrue(fragment.dialog!!.isShowing)
        val seekBar = fragment.dialog!!.findViewById<android.widget.SeekBar>(R.id.seekBarPlay)
        // The bar's range before any stream is set.
        assertEquals(99, seekBar.max)
        // Dragged to the middle while playing, the bar seeks to the middle of the stream.
        val player = org.robolectric.util.ReflectionHelpers.getField<android.media.MediaPlayer>(fragment, "mediaPlayer")
        AppHost.knowStream("http://127.0.0.1:8086/streams/1")
        player.setDataSource("http://127.0.0.1:8086/streams/1")
        // knowStream declares one hour, 3600000 ms, so the halfway mark checked below is 1800000
        // ms.
        player.prepare()
        player.start()
        seekBar.progress = 50
        // A touch down marks the change as coming from the user.
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        AppHost.idle(1)
        assertTrue(player.currentPosition >= 1_800_000)
        // Dismissing the sheet releases its player.
        fragment.dismiss()
        AppHost.idle(1)
        // END is the shadow player's state after release.
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
