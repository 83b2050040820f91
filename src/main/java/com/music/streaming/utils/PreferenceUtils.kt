/*
 * Wraps the default SharedPreferences in a lazily created singleton that exposes typed properties.
 * Each getter reads the stored value directly. Each setter writes through one shared editor and
 * applies the change. countAdsRate is also a countdown: every read writes the next value back.
 */
package com.music.streaming.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class PreferenceUtils private constructor(context: Context) {
    private val preferences : SharedPreferences
    private val NAME_SHARED = "alarm.shared"
    private val KEY_SAVE_ALARM = "key_save_alarm"
    private val KEY_SAVE_IS_REPEAT = "key_save_is_repeat"
    private val KEY_SAVE_IS_PREPARED = "key_save_is_prepared"
    private val KEY_MUSIC_PLAYING = "key_music_playing"
    private val KEY_COUNT_ADS_RATE = "key_count_ads_rate"
    private val KEY_SHOW_ADS = "key_show_ads"

    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    companion object {


        private var instance: PreferenceUtils? = null

        /**
         * The first call builds the instance from the given context; later calls return that same
         * instance and ignore their context.
         */
        fun getInstance(context: Context): PreferenceUtils {
            if (instance == null) {
                instance = PreferenceUtils(context)
            }
            return instance!!
        }

    }
    /**
     * Property initializers run in order, so this must come after preferences is assigned in init.
     */
    private val editor = preferences.edit()
    var timeAlarmPref : String?
        get() = preferences.getString(KEY_SAVE_ALARM, null)
        set(time) = editor.putString(KEY_SAVE_ALARM, time).apply()

    var isRepeatPref : Boolean
        get() = preferences.getBoolean(KEY_SAVE_IS_REPEAT, false)
        set(value) = editor.putBoolean(KEY_SAVE_IS_REPEAT, value).apply()

    var isPreparedPref : Boolean
        get() = preferences.getBoolean(KEY_SAVE_IS_PREPARED, false)
        set(value) = editor.putBoolean(KEY_SAVE_IS_PREPARED, value).apply()

    var musicPlaying : String?
        get() = preferences.getString(KEY_MUSIC_PLAYING, null)
        set(value) = editor.putString(KEY_MUSIC_PLAYING, value).apply()

    /**
     * Reads as 1 until a value has been written.
     */
    var isShowAds : Int
        get() = preferences.getInt(KEY_SHOW_ADS, 1)
        set(value) = editor.putInt(KEY_SHOW_ADS, value).apply()

    // Reading the counter also counts it down, wrapping back to ADS_RATE after 1
    var countAdsRate: Int?
        get() {
            // With ADS_RATE 3 and nothing stored, successive reads return 3, 2, 1, 3, 2, and so
            // on.
            val value = preferences.getInt(KEY_COUNT_ADS_RATE, Constants.ADS_RATE)
            // Assigning through the setter stores the next value, while the getter returns the
            // value that was read.
            countAdsRate = if (value == 1) {
                Constants.ADS_RATE
            } else {
                value.minus(1)
            }
            return value
        }
        set(value) {
            if (value != null) {
                editor.putInt(KEY_COUNT_ADS_RATE, value).apply()
            }
        }


}
