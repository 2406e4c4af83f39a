package com.brivavan.live.football.tv.utils.interfaces

import androidx.navigation.NavDirections

/** Taps in the lists, each carrying the directions to navigate to. */
interface ChannelCallbacks {
    fun onChannelSelected(directions: NavDirections) {}
    fun onChannelDismissed(directions: NavDirections) {}
    fun onAdNavigate(directions: NavDirections) {}
    fun onBeforeVideoNavigate(directions: NavDirections) {}
}
