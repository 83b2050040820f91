/*
 * Request body for a like call, carrying only the action string.
 */
package com.music.streaming.models

class LikeCountRequest(
    val action:String,
)
