/*
 * Describes one page of a paged channel listing: its page numbers, neighbouring page links, counts
 * and channel entries.
 */
package com.music.streaming.models

import java.util.ArrayList

data class ChannelsModel(
    val current_page: Int,
    val first_page_url: String,
    val last_page_url: String,
    val next_page_url: String,
    val from: Int,
    val last_page: Int,
    val per_page: Int,
    val prev_page_url: Any?,
    val to: Int,
    val total: Int,
    val data: ArrayList<ChannelsEntity>)
