/*
 * Robolectric tests of app-wide rules: ads on every third channel pick, ads switched off by the
 * server setting, the rating prompt after repeated starts, the seek bar following the music
 * service's media session, the ad countdown kept in preferences, channel equality and the
 * favourite toggle. The tests build channels with the helper below, so the only fields that vary
 * are id, name and stream url.
 */
package com.music.streaming

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.music.streaming.database.DatabaseHelper
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField

/**
 * Every other field is fixed, so the equality tests below turn on id and url alone.
 */
private fun channel(id: Int, url: String) = ChannelsEntity(id, "", "", "Channel $id", 0, "mp3", url, "Pop", 0, false, "US", 0, 18, "")

@RunWith(RobolectricTestRunner::class)
class AdsAndRatingTest {
    // Clears the ads override so that later tests get the server's own is_ads setting.
    @After
    fun settingsBack() = System.clearProperty("apiserver.is_ads").let { }

    // A shown dialog counts as an ad when the first child of its content is a TextView reading Ad.
    private fun adShown() = ShadowDialog.getShownDialogs().any {
        (it.findViewById<View>(android.R.id.content) as? android.view.ViewGroup)?.getChildAt(0).let { v -> v is TextView && v.text == "Ad" }
    }

    private fun pickThree(activity: MainActivity) {
        for (position in 0..2) {
            // Three different channels, enough for one ad under the every-third rule.
            AppHost.play(activity, position)
        }
        AppHost.idle(1)
    }

    @Test
    fun adsShowOnEveryThirdPickAndNotAtAllWhenTurnedOff() {
        var activity = AppHost.launchMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adView).visibility)
        pickThree(activity)
        assertTrue(adShown())
        // The detail banner flips on the ad timer's first tick.
        AppHost.waitFor { activity.findViewById<View>(R.id.adViewDetail).visibility == View.GONE }

        System.setProperty("apiserver.is_ads", "0")
        AppHost.launchMain()
        // One launch is made and discarded before the checked one, and reset() forgets the ad from
        // the first half, so adShown() sees only new dialogs.
        ShadowDialog.reset()
        activity = AppHost.launchMain()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adViewDetail).visibility)
        pickThree(activity)
        assertFalse(adShown())
    }

    @Test
    fun ratingPromptComesAfterFiveStarts() {
        AppHost.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() was one start, and three more make four, still with no prompt.
        repeat(3) { controller.pause().stop().start().resume() }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // The fifth start brings the prompt.
        controller.pause().stop().start().resume()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}

@RunWith(RobolectricTestRunner::class)
class ServicesAndRulesTest {
    @Test
    fun seekBarFollowsMusicServiceWhoseFavouritesAreQueuedAndPrepared() {
        AppHost.start()
        val helper = com.j256.ormlite.android.apptools.OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper::class.java) as DatabaseHelper
        // Stored before launch, so the music service finds a favourite to queue.
        helper.favoriteMusic(channel(7, "http://127.0.0.1:8086/streams/7"))
        val activity = AppHost.launchMain()
        // The second entry of AppHost.services holds a private mediaSession field, read by
        // reflection so the test can set state on it directly.
        val session = getField<MediaSessionCompat>(AppHost.services[1], "mediaSession")
        // Paused, not playing: the favourite is prepared, with its name as the title, but not
        // started.
        AppHost.waitFor { session.controller.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
        assertEquals("Channel 7", session.controller.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // The 60 000 ms duration becomes the bar's max.
        session.setMetadata(MediaMetadataCompat.Builder().putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 60_000).build())
        session.setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 10_000, 1f).build())
        AppHost.idle(5)
        val bar = activity.findViewById<SeekBar>(R.id.seekBarPlay)
        assertEquals(60_000, bar.max)
        // Playing from 10 000 ms at speed 1, the bar keeps advancing, so after five idle rounds
        // its progress is past 10 000.
        assertTrue(bar.progress > 10_000)
        session.setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 20_000, 1f).build())
        AppHost.idle(5)
        // Paused at 20 000 ms, the bar stops exactly there.
        assertEquals(20_000, bar.progress)
    }

    @Test
    fun adsCountdownWrapsAfterOne() {
        AppHost.start()
        val preferences = PreferenceUtils.getInstance(RuntimeEnvironment.getApplication())
        // Each read counts down 3, 2, 1 and then starts over at 3.
        assertEquals(listOf(3, 2, 1, 3, 2), (1..5).map { preferences.countAdsRate })
        preferences.countAdsRate = null
        // Setting null makes the next read give 1.
        assertEquals(1, preferences.countAdsRate)
    }

    @Test
    fun channelsAreTheSameByIdOrByUrl() {
        assertEquals(channel(1, "a"), channel(1, "b"))
        assertEquals(channel(1, "a"), channel(2, "a"))
        assertNotEquals(channel(1, "a"), channel(2, "b"))
        // channel(1, "b") and channel(2, "a") are unequal to each other, yet each equals the
        // first, so the set keeps only one element; equal channels must therefore hash alike.
        assertEquals(1, hashSetOf(channel(1, "a"), channel(1, "b"), channel(2, "a")).size)
    }

    @Test
    fun favouriteToggleMatchesStoredRowsByIdOrUrl() {
        val helper = DatabaseHelper(RuntimeEnvironment.getApplication())
        val stored = channel(40, "http://a")
        // The first toggle stores the row, returns false and marks it a favourite.
        assertFalse(helper.favoriteMusic(stored))
        assertTrue(stored.isFav)
        // Id 0 shares nothing with the stored row, so the lookup matches it by url alone.
        assertTrue(helper.checkFavoriteMusic(channel(0, "http://a")))
        // A row with the stored row's id and another url matches too, and the toggle removes it.
        assertTrue(helper.favoriteMusic(channel(stored.id, "http://b")))
        assertFalse(helper.checkFavoriteMusic(channel(0, "http://a")))
        helper.close()
    }
}
