package com.brivavan.live.football.tv.ui.app.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.brivavan.live.football.tv.NavGraphDirections
import com.brivavan.live.football.tv.adsData.AdsManager
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.utils.interfaces.ChannelCallbacks

/** A list row: one line of text. */
class RowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    setPadding(24, 24, 24, 24)
    textSize = 16f
}) {
    val text = itemView as TextView
}

/**
 * Channels of a list, a null item being an ad slot. A tap opens the player on the channel:
 * from the channel list ([source] "channel") through onChannelSelected, from home through
 * onBeforeVideoNavigate.
 */
class ChannelAdapter(
    private val context: Context,
    private val callbacks: ChannelCallbacks,
    items: List<Channel?>,
    private val nativeAdProvider: String,
    private val ads: AdsManager,
    private val extra: String,
    private val source: String
) : ListAdapter<Channel?, RowHolder>(object : DiffUtil.ItemCallback<Channel?>() {
    override fun areItemsTheSame(oldItem: Channel, newItem: Channel) = oldItem == newItem
    override fun areContentsTheSame(oldItem: Channel, newItem: Channel) = oldItem == newItem
}) {

    /** Takes a list of channels with or without ad slots. */
    override fun submitList(list: List<Channel?>?) = super.submitList(list)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val channel = getItem(position)
        holder.itemView.layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
        if (channel == null) {
            // An ad slot: takes no room unless a native ad provider is set.
            holder.text.text = "Ad · $nativeAdProvider"
            if (nativeAdProvider.equals("none", true)) holder.itemView.layoutParams.height = 0
            holder.itemView.setOnClickListener(null)
            return
        }
        holder.text.text = "${channel.name}  ${channel.date ?: ""}"
        holder.itemView.setOnClickListener {
            val directions = NavGraphDirections.actionGlobalPlayerFragment(channel)
            if (source == "channel") callbacks.onChannelSelected(directions)
            else callbacks.onBeforeVideoNavigate(directions)
        }
    }
}
