/*
 * Wraps one Data value under a single data field.
 */
package com.music.streaming.models

data class ConfigResponse(
    val data: Data
)
