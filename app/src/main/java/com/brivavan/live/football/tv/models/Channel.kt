package com.brivavan.live.football.tv.models

import java.io.Serializable

/** A channel of an event; [date] is UTC "yyyy/MM/dd HH:mm" and [link] the stream the player plays. */
data class Channel(
    val name: String? = null,
    val date: String? = null,
    val live: Boolean? = null,
    val important: Boolean? = null,
    val link: String? = null
) : Serializable {
    var selected: Boolean = false
}
