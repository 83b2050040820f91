/*
 * Shows a list of channel entities as clickable rows and tracks which row is playing. Tapping a
 * row while connected clears every isPlaying flag, records the row's position, passes the entity
 * to addOnClickItem, marks that row as playing and redraws all rows. When addOnClickFavorite is
 * null, the row's button shows a playing indicator; otherwise it is a favorite toggle that reports
 * the position and entity. The data methods change the shared listChannels and then notify the
 * adapter.
 */
package com.music.streaming.ui.channels

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.music.streaming.R
import com.music.streaming.extentions.inflateExt
import com.music.streaming.extentions.toast
import com.music.streaming.models.ChannelsEntity
import com.music.streaming.utils.Utils

import kotlinx.android.synthetic.main.item_channel.view.*

class ChannelAdapter(
    val addOnClickItem: ((ChannelsEntity) -> Unit)? = null,
    val addOnClickFavorite: ((Int, ChannelsEntity) -> Unit)? = null,
    var listChannels: ArrayList<ChannelsEntity>?
) :
    RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {
    // Adapter position of the last tapped row, or NO_POSITION when none; the click handler sets it
    // and clearPositionPlaying resets it.
    private var positionPlaying = RecyclerView.NO_POSITION

    fun clearData(){
        listChannels?.clear()
        notifyDataSetChanged()
    }

    // ArrayList.set throws IndexOutOfBoundsException if position is outside the list; only that
    // row is redrawn.
    fun updateData(position: Int, data: ChannelsEntity) {
        listChannels?.set(position, data)
        notifyItemChanged(position)
    }

    fun appendData(data: List<ChannelsEntity>?) {
        data?.let {
            listChannels?.addAll(it)
            notifyDataSetChanged()
        }
    }
    // Always requests a full redraw, even when no row was recorded as playing.
    fun clearPositionPlaying(){
        if (positionPlaying!=RecyclerView.NO_POSITION){
            // The list may have shrunk below positionPlaying, for example after clearData.
            listChannels!!.getOrNull(positionPlaying)?.isPlaying = false
            // Clears the flag on every entity, so flags set outside the click handler are also
            // reset.
            listChannels!!.forEach {
                it.isPlaying = false
            }
            positionPlaying = RecyclerView.NO_POSITION
        }
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = parent.inflateExt(R.layout.item_channel)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list reports 20 rows, while an empty list reports 0.
        return listChannels?.size ?: 20
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindData(listChannels?.get(position))
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(data: ChannelsEntity?) {
            // Throws NullPointerException if the entity at this position is null.
            data!!
            itemView.setOnClickListener {
                if (Utils.hasConnected(itemView.context)) {
                    if (positionPlaying != RecyclerView.NO_POSITION) {
                        listChannels!!.getOrNull(positionPlaying)?.isPlaying = false
                    }
                    listChannels!!.forEach {
                        it.isPlaying = false
                    }
                    // adapterPosition is read at click time, not bind time, so it follows later
                    // inserts; it is NO_POSITION (-1) while a full refresh is pending, and then no
                    // row is marked.
                    positionPlaying = adapterPosition
                    addOnClickItem?.invoke(data)
                    // Reads adapterPosition again after the callback, so a row at that index is
                    // marked playing only if it still exists.
                    listChannels!!.getOrNull(adapterPosition)?.isPlaying = true

                    // Redraws every row, so the previously playing row loses its indicator.
                    notifyDataSetChanged()
                } else {
                    (itemView.context as Activity).toast(itemView.context.getString(R.string.not_connect))
                }
            }
            if (addOnClickFavorite == null) {
                itemView.btnFavoriteItem.setImageResource(R.drawable.ic_playing)
                itemView.btnFavoriteItem.visibility = if (data.isPlaying) View.VISIBLE else View.GONE
            } else {
                itemView.btnFavoriteItem.setOnClickListener {
                    // Sends the position at tap time, which is NO_POSITION (-1) while a full
                    // refresh is pending.
                    addOnClickFavorite.invoke(adapterPosition, data)
                }
                itemView.btnFavoriteItem.setImageResource(
                    if (data.isFav) R.drawable.ic_fav else R.drawable.ic_un_fav
                )
            }
            // Shows nom as the title and categories as the subtitle.
            itemView.tvNameItem.text = data.nom
            itemView.tvNameAuthorItem.text = data.categories
            Utils.loadImage(data.avatar,itemView.imgAvatarItem)
        }
    }
}
