/*
 * An event of the feed with its channels, serializable for navigation bundles.
 */
package com.brivavan.live.football.tv.models

import java.io.Serializable

data class Event(
    val name: String? = null,
    val live: Boolean? = null,
    val important: Boolean? = null,
    val channels: List<Channel>? = null
) : Serializable
