/*
 * Shows each Event's name in a RowHolder row and, on a tap, builds the directions to the channel
 * list for that event and hands them to callbacks.onAdNavigate, leaving the navigation to the
 * callback's owner. Rows come from the list given to submitList, not from the constructor.
 */
package com.brivavan.live.football.tv.ui.app.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.brivavan.live.football.tv.adsData.AdsManager
import com.brivavan.live.football.tv.models.Event
import com.brivavan.live.football.tv.ui.app.fragments.EventFragmentDirections
import com.brivavan.live.football.tv.utils.interfaces.ChannelCallbacks

/** The home row of events; a tap opens the event's channel list through onAdNavigate. */
class EventAdapter(
    private val context: Context,
    private val callbacks: ChannelCallbacks,
    events: List<Event>,
    private val nativeAdProvider: String,
    private val ads: AdsManager
) : ListAdapter<Event, RowHolder>(object : DiffUtil.ItemCallback<Event>() {
    /**
     * Data class equality compares name, flags and channels, so an edited event counts as a
     * different item and its row is replaced rather than rebound.
     */
    override fun areItemsTheSame(oldItem: Event, newItem: Event) = oldItem == newItem
    override fun areContentsTheSame(oldItem: Event, newItem: Event) = oldItem == newItem
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    // The listener is set again on each bind because recycled holders keep the one from their
    // previous event.
    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val event = getItem(position)
        holder.text.text = event.name
        holder.itemView.setOnClickListener {
            // The event travels as a Serializable argument under the key "event".
            callbacks.onAdNavigate(EventFragmentDirections.actionEventFragmentToChannelFragment(event))
        }
    }
}
