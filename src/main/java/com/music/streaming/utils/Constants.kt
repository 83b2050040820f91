/*
 * Holds intent keys, paging, ad and timing values shared across the app; DELAY_SPLASH is the
 * splash wait in milliseconds.
 */
package com.music.streaming.utils

object Constants {
    const val KEY_ERROR = "key_error"
    const val KEY_TITLE = "key_title"
    const val KEY_NAME = "key_name"
    const val KEY_TYPE_CHANNEL = "key_type_channel"
    const val KEY_SUB_TITLE = "key_sub_title"
    const val KEY_DATA = "key_data"

    const val RESPONSE_SUCCESS = -38

    const val FEEDBACK_EMAIL = "feedback@mail.example"
    const val ID_DEVELOPER = "Sample+Developer"

    const val PAGE_START = 1

    const val NOT_MAINTAIN = 0

    /**
     * Unlike the others this is a var; PreferenceUtils uses it both as the counter's default and
     * as the value it wraps back to.
     */
    var ADS_RATE = 3
    const val HIDE_ADS = 0
    const val DEFAULT_TIME_SCHEDULE_ADS: Long = 10000

    const val DELAY_SPLASH: Long = 5000

    const val DEFAULT_TIME_DELAY: Int = 500

    const val ACTION_PREPARED = "action_prepared"
    const val ACTION_ERROR = "action_error"
}
