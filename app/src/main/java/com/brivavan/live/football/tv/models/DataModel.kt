package com.brivavan.live.football.tv.models

/** The feed: events, the ad provider per location ("Middle" -> "admob") and extra_3. */
data class DataModel(
    val events: List<Event>? = null,
    val app_ads: Map<String, String>? = null,
    val extra_3: String? = null
)
