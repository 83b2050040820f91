package com.music.streaming

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserServiceCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import apiserver.ApiServer
import com.j256.ormlite.android.apptools.OpenHelperManager
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.music.streaming.network.ApiServices
import com.music.streaming.service.BackgroundAudioService
import com.music.streaming.service.MusicService
import com.music.streaming.ui.channels.ChannelAdapter
import com.music.streaming.utils.PreferenceUtils
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getStaticField
import org.robolectric.util.ReflectionHelpers.setStaticField
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Duration

/**
 * Does the Android system's part for the app under Robolectric: a fresh process for each start,
 * the API server from stubs/ that api.base.url points at, the two media browser services bound as
 * the system binds them, stream URLs known to the shadow MediaPlayer, and time passing on the
 * main looper while OkHttp's threads answer.
 */
object AppHost {
    val port: Int by lazy {
        // Retrofit hands callbacks to the main thread only on Dalvik, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
        ApiServer(0).start().also { System.setProperty("api.base.url", "http://127.0.0.1:$it/api/") }
    }

    /** Held as the system holds running services: their binders keep only weak references. */
    val services = ArrayList<Service>()

    fun start() {
        port
        serverAt(null)
        setStaticField(PreferenceUtils::class.java, "instance", null)
        setStaticField(EventBus::class.java, "defaultInstance", null)
        getStaticField<OrmLiteSqliteOpenHelper?>(OpenHelperManager::class.java, "helper")?.close()
        setStaticField(OpenHelperManager::class.java, "helper", null)
        setStaticField(OpenHelperManager::class.java, "instanceCount", 0)
        services.clear()
        for (service in listOf(BackgroundAudioService::class.java, MusicService::class.java)) {
            val component = ComponentName(RuntimeEnvironment.getApplication(), service)
            val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
            val binder = Robolectric.buildService(service, intent).create().get().also { services.add(it) }.onBind(intent)
            shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
        }
    }

    /** Starts the app at MainActivity and lets the splash pass. */
    fun launchMain(intent: Intent? = null): MainActivity {
        start()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { MediaControllerCompat.getMediaController(activity) != null }
        idle(6)
        return activity
    }

    /** Points the app at another server address until the next start; null is the API server. */
    fun serverAt(base: String?) = setStaticField(ApiServices::class.java, "retrofit",
        base?.let { Retrofit.Builder().baseUrl(it).addConverterFactory(GsonConverterFactory.create()).build() })

    fun knowStream(url: String) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3_600_000, 100))
    }

    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Lets time pass on the main looper until condition holds, while OkHttp's threads answer. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** The channel list shown on the current tab. */
    fun list(activity: MainActivity): RecyclerView {
        val pager = activity.findViewById<ViewPager>(R.id.viewPagerHome)
        val fragment = pager.adapter!!.instantiateItem(pager, pager.currentItem) as Fragment
        return fragment.view!!.findViewById(R.id.recyclerView)
    }

    /** The row at position, scrolled into view and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The drawable resource an image view shows. */
    fun icon(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /** Taps a row of the current tab, as a user picks a channel, and waits until it plays. */
    fun play(activity: MainActivity, position: Int, list: RecyclerView = list(activity)) {
        waitFor { (list.adapter?.itemCount ?: 0) > position }
        knowStream((list.adapter as ChannelAdapter).listChannels!![position].url)
        row(list, position).performClick()
        waitFor { activity.mCurrentState == PlaybackStateCompat.STATE_PLAYING }
    }
}
