package com.brivavan.live.football.tv.ui.app.fragments

import com.brivavan.live.football.tv.models.Event

/** Events by name, ignoring case. */
class EventComparator : Comparator<Event> by compareBy(String.CASE_INSENSITIVE_ORDER, { it.name ?: "" })
