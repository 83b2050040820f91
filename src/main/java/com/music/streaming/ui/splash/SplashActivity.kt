/*
 * Shows the splash layout, asks the server for config on every resume, and after a fixed delay
 * either opens MainActivity or reveals a maintenance message. onResume starts the config request
 * and posts a delayed runnable. The response callback saves ad settings to PreferenceUtils and
 * sets isMaintain, which the runnable reads only when it fires. onPause removes the runnable, so
 * leaving the screen during the delay cancels the navigation.
 */
package com.music.streaming.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.music.streaming.MainActivity
import com.music.streaming.R
import com.music.streaming.models.ConfigResponse
import com.music.streaming.network.ApiServices
import com.music.streaming.utils.Constants.DELAY_SPLASH
import com.music.streaming.utils.Constants.KEY_DATA
import com.music.streaming.utils.Constants.NOT_MAINTAIN
import com.music.streaming.utils.PreferenceUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()
    /**
     * Starts at 0, the same value as NOT_MAINTAIN, so if no response has arrived when the runnable
     * fires, MainActivity is opened.
     */
    private var isMaintain: Int = 0

    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        getData()
        // A new runnable is built on each resume, so onPause removes the one that was just posted.
        runnable = Runnable {
            if (isMaintain == NOT_MAINTAIN) {
                val i = Intent(this, MainActivity::class.java)
                // The launching intent's KEY_DATA extra is passed on to MainActivity only when it
                // is present.
                val data = intent.getStringExtra(KEY_DATA)
                if (data != null) {
                    i.putExtra(KEY_DATA, data)
                }
                startActivity(i)
                finish()
            } else {
                val tvMaintain = findViewById<TextView>(R.id.tvMaintain)
                tvMaintain.visibility = View.VISIBLE
            }
        }
        handler.postDelayed(runnable, DELAY_SPLASH)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    private fun getData() {
        ApiServices.getApiClient().getConfig().enqueue(object : Callback<ConfigResponse> {
            // On failure, or an answer without a body, nothing changes, so isMaintain keeps its
            // previous value.
            override fun onFailure(call: Call<ConfigResponse>?, t: Throwable?) {
            }

            override fun onResponse(call: Call<ConfigResponse>?, response: Response<ConfigResponse>?) {
                val data = response?.body()?.data ?: return
                PreferenceUtils.getInstance(this@SplashActivity).apply {
                    // The countAdsRate setter ignores null, so a missing ads_rate leaves the
                    // stored counter as it is.
                    countAdsRate = data?.ads_rate?.toInt()
                    isShowAds = data?.is_ads?.toInt()!!
                }
                isMaintain = data!!.is_maintain.toInt()
            }

        })
    }


}
