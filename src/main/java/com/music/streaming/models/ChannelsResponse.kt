/*
 * Wraps one ChannelsModel page under a single data field.
 */
package com.music.streaming.models

class ChannelsResponse(
    val data: ChannelsModel
)
