/*
 * Robolectric tests that drive the search, alarm-setting and splash screens end to end against the
 * local API server, through AppHost. Each test launches the app, acts on views as a user would,
 * and waits on a condition wherever an answer must come back before the next assertion. The
 * assertions then read views, toasts, dialogs and the shadows of system services.
 */
package com.music.streaming

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.music.streaming.alarm.AlarmSettingFragment
import com.music.streaming.ui.search.SearchFragment
import com.music.streaming.ui.splash.SplashActivity
import com.music.streaming.utils.Constants
import com.music.streaming.utils.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    @Test
    fun searchFindsByNamePagesClearsAndPlaysTheTappedResult() {
        val activity = AppHost.launchMain()
        // A throwaway View stands in for the clicked button in the activity's handler.
        activity.btnSearch(View(activity))
        AppHost.idle(1)
        // single() fails the test if the search screen was added twice or not at all.
        val search = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        val query = search.view!!.findViewById<EditText>(R.id.edSearch)
        val results = search.view!!.findViewById<RecyclerView>(R.id.rvSearch)
        // An empty query asks the server nothing.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppHost.idle(1)
        // No adapter at all shows that no result list was ever set, not merely an empty one.
        assertNull(results.adapter)

        query.setText("RO")
        // The clear button shows as soon as the field holds text, before any search is sent.
        assertEquals(View.VISIBLE, search.view!!.findViewById<View>(R.id.btnClear).visibility)
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Each expected row contains "ro" in some case, as in Electro Pulse or Country Roads.
        AppHost.waitFor { results.adapter?.itemCount == 3 }
        AppHost.idle(1)
        // The last row in view asked for page 2: its empty answer ends the spinner.
        AppHost.waitFor { !search.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing }
        // A lambda, so the names are read afresh each time; it needs the first three positions
        // laid out, and !! fails the test otherwise.
        val names = { (0 until 3).map { results.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvNameItem).text.toString() } }
        assertEquals(listOf("Rock Classics", "Country Roads", "Electro Pulse"), names())
        // The same query again, or a new one sent before an earlier one answers, shows only its own rows.
        val answered = { AppHost.idle(1); AppHost.waitFor { !search.view!!.findViewById<SwipeRefreshLayout>(R.id.refreshLayoutSearch).isRefreshing }; AppHost.idle(1) }
        // Resending the same query must replace the rows, not append to them, so the count stays
        // 3.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        answered()
        assertEquals(3, results.adapter!!.itemCount)
        query.setText("Jazz")
        // Jazz is overtaken by RO without waiting, and the rows below must be those of RO alone,
        // whichever answer arrives last.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        query.setText("RO")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        answered()
        assertEquals(3, results.adapter!!.itemCount)
        assertEquals(listOf("Rock Classics", "Country Roads", "Electro Pulse"), names())

        // The result rows stay after clearing, since the next step taps row 0 of them.
        search.view!!.findViewById<View>(R.id.btnClear).performClick()
        assertEquals("", query.text.toString())
        assertEquals(View.GONE, search.view!!.findViewById<View>(R.id.btnClear).visibility)

        // Tapping a result pops the search screen off the back stack and puts the channel in the
        // bottom player.
        AppHost.play(activity, 0, results)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("Rock Classics", activity.findViewById<TextView>(R.id.tvNameBottom).text.toString())

        // Leaving the screen before its answer comes is no fault.
        activity.btnSearch(View(activity))
        AppHost.idle(1)
        // A fresh instance, so single() also checks that the first search screen was removed.
        val again = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
        again.view!!.findViewById<EditText>(R.id.edSearch).apply { setText("RO") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The sleeps give the pending RO answer time to arrive after the screen is gone; the test
        // passes if nothing throws.
        activity.onBackPressed()
        repeat(5) { Thread.sleep(100); AppHost.idle(1) }
    }
}

@RunWith(RobolectricTestRunner::class)
class AlarmSettingFragmentTest {
    /**
     * last() takes the newest alarm screen, since earlier instances may still be in the fragment
     * list.
     */
    private fun alarm(activity: MainActivity): AlarmSettingFragment {
        activity.findViewById<View>(R.id.btnAlarm).performClick()
        AppHost.idle(1)
        return activity.supportFragmentManager.fragments.filterIsInstance<AlarmSettingFragment>().last()
    }

    @Test
    fun alarmIsSetOnceOrDailyRestoredCancelledAndPlaysTheChannel() {
        val activity = AppHost.launchMain()
        AppHost.play(activity, 2)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // A screen given no channel name shows none.
        activity.transactionHelper.addFragment(AlarmSettingFragment.newInstance(null, "null"))
        AppHost.idle(1)
        activity.onBackPressed()
        var screen = alarm(activity)
        assertEquals("Morning News", screen.view!!.findViewById<TextView>(R.id.tvNameMusic).text.toString())
        // Set at once, the alarm is for this minute tomorrow, not for a moment already past.
        screen.view!!.findViewById<View>(R.id.btnSetAlarm).performClick()
        // An interval of 0 means a one-shot alarm.
        assertEquals(0L, alarms.peekNextScheduledAlarm()!!.interval)
        // This only shows the trigger is in the future; it is not checked to be a day away.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime > System.currentTimeMillis())

        // The next alarm is for another channel.
        AppHost.play(activity, 1)
        // The alarm screen opens only once the bottom player shows the new channel, so that
        // channel is what the alarm gets.
        AppHost.waitFor { activity.findViewById<TextView>(R.id.tvNameBottom).text.toString() == "Rock Classics" }
        screen = alarm(activity)
        screen.view!!.findViewById<View>(R.id.btnTimeSchedule).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The picker is set to 07:05, and the positive button hands that time to the screen as a
        // confirmation would.
        picker.updateTime(7, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.view!!.findViewById<CheckBox>(R.id.btnRepeatAlarm).performClick()
        screen.view!!.findViewById<View>(R.id.btnSetAlarm).performClick()
        assertEquals("Alarm set", ShadowToast.getTextOfLatestToast())
        // single() also proves the new alarm replaced the first one rather than adding to it.
        val scheduled = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval)
        // The intent the alarm would deliver when it fires, kept to launch the app with later.
        val opens = shadowOf(scheduled.operation).savedIntent

        screen = alarm(activity)
        // Reopening restores the saved time and repeat choice.
        assertEquals("07:05", screen.view!!.findViewById<TextView>(R.id.btnTimeSchedule).text.toString())
        assertTrue(screen.view!!.findViewById<CheckBox>(R.id.btnRepeatAlarm).isChecked)
        screen.view!!.findViewById<View>(R.id.btnCancelAlarm).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Cancelling also clears the stored alarm time, not only the AlarmManager entry.
        assertNull(PreferenceUtils.getInstance(activity).timeAlarmPref)

        // The alarm goes off with the app closed: MainActivity opens with the channel and plays it.
        val woken = AppHost.launchMain(opens)
        AppHost.waitFor { woken.mCurrentState == PlaybackStateCompat.STATE_PLAYING }
        assertEquals("Rock Classics", woken.findViewById<TextView>(R.id.tvNameBottom).text.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @After
    fun settingsBack() = System.clearProperty("apiserver.is_maintain").let { }

    @Test
    fun entryScreenOpensMainWithTheDataOrShowsMaintenance() {
        AppHost.start()
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            .putExtra(Constants.KEY_DATA, "{}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // After four idle rounds nothing has started yet, so the splash waits before moving on.
        AppHost.idle(4)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        AppHost.waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        // KEY_DATA reaches the started activity unchanged.
        assertEquals("{}", shadowOf(splash).nextStartedActivity.getStringExtra(Constants.KEY_DATA))
        assertTrue(splash.isFinishing)

        // An error answer to the config leaves the way open.
        AppHost.serverAt("http://127.0.0.1:${AppHost.port}/api/none/")
        val unanswered = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.waitFor { shadowOf(unanswered).nextStartedActivity != null }
        AppHost.serverAt(null)

        // With is_maintain set to 1, the splash shows the notice and starts nothing.
        System.setProperty("apiserver.is_maintain", "1")
        val closed = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppHost.waitFor { closed.findViewById<View>(R.id.tvMaintain).visibility == View.VISIBLE }
        assertNull(shadowOf(closed).peekNextStartedActivity())
    }
}
