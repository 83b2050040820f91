/*
 * Holds the two string values that name a like or unlike action.
 */
package com.music.streaming.models

object Action {
    const val ACTION_LIKE = "like"

    const val ACTION_UNLIKE = "unlike"
}
