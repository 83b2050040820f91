package com.music.streaming.models

import android.annotation.SuppressLint
import android.os.Parcelable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import kotlinx.android.parcel.Parcelize

/**
 * One channel row, keyed by the server's channel id, which is stored as it is given. isPlaying has
 * no DatabaseField, so it is never stored and defaults to false.
 */
@DatabaseTable
@SuppressLint("ParcelCreator")
@Parcelize
data class ChannelsEntity(
   @DatabaseField(canBeNull = false, id = true,unique = true) val id: Int,
    @DatabaseField  val created_at: String,
    @DatabaseField val updated_at: String,
    @DatabaseField val nom: String,
    @DatabaseField val getTitreAllowed: Int,
    @DatabaseField val streams: String,
    @DatabaseField val url: String,
    @DatabaseField val categories: String,
    @DatabaseField val fav: Int,
    @DatabaseField var isFav: Boolean,
    @DatabaseField val country: String,
    @DatabaseField val like_count: Int,
    @DatabaseField val appID: Int,
    @DatabaseField val avatar: String,
    var isPlaying: Boolean = false,
) : Parcelable {
    // Empty instance, as required by ORMLite
    constructor() : this(0, "", "", "", 0, "", "", "", 0, false, "", 0, 0, "")

    // Channels that are equal may share only their id or only their url, so every channel hashes
    // alike.
    override fun hashCode(): Int {
        return 0
    }

    // Two channels are the same if either their id or their url matches
    override fun equals(other: Any?): Boolean {
        return (other is ChannelsEntity&& id==other.id) ||  (other is ChannelsEntity&& url==other.url)
    }

    /**
     * Lists every stored column but leaves out isPlaying, so two entities that differ only in
     * playback state print the same.
     */
    override fun toString(): String {
        return "ChannelsEntity(id=$id, created_at='$created_at', updated_at='$updated_at', nom='$nom', getTitreAllowed=$getTitreAllowed, streams='$streams', url='$url', categories='$categories', fav=$fav, isFav=$isFav, country='$country', like_count=$like_count, appID=$appID, avatar='$avatar')"
    }
}
