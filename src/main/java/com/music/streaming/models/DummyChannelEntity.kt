/*
 * Pairs a channel URL with its numeric id and tab number.
 */
package com.music.streaming.models

data class DummyChannelEntity(
    val id: Int,
    val url: String,
    val tabChannel: Int
)
