package com.brivavan.live.football.tv.ui.app.fragments

import com.brivavan.live.football.tv.models.Channel

/** Channels by start date (null first, as the channel list sorts), then by name. */
class ChannelComparator : Comparator<Channel> by compareBy({ it.date }, { it.name })
