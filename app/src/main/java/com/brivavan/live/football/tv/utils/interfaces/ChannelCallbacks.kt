package com.brivavan.live.football.tv.utils.interfaces

import androidx.navigation.NavDirections

/** Taps in the lists, each carrying the directions to navigate to. */
interface ChannelCallbacks {
    fun onChannelSelected(viewId: NavDirections) {}
    fun onChannelDismissed(viewId: NavDirections) {}
    fun onAdNavigate(viewId: NavDirections) {}
    fun onBeforeVideoNavigate(viewId: NavDirections) {}
}
