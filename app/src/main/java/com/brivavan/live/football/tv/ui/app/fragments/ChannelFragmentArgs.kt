/*
 * Reads the channel list's arguments from a Bundle: the event and an optional channel array, each
 * null when its key is absent.
 */
package com.brivavan.live.football.tv.ui.app.fragments

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.models.Event

/** What Safe Args would generate for channelFragment's arguments (both nullable, default null). */
data class ChannelFragmentArgs(val event: Event? = null, val channels: Array<Channel>? = null) : NavArgs {
    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle): ChannelFragmentArgs {
            // The class loader lets the app's Serializable types resolve when the bundle is
            // unparceled.
            bundle.classLoader = ChannelFragmentArgs::class.java.classLoader
            // A missing key gives null rather than an error.
            return ChannelFragmentArgs(bundle.getSerializable("event") as Event?, bundle.getSerializable("channels") as Array<Channel>?)
        }
    }
}
