package com.brivavan.live.football.tv.ui.app

import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.models.DataModel
import com.brivavan.live.football.tv.models.Event
import com.brivavan.live.football.tv.utils.objects.AdsConfig
import com.google.gson.Gson
import org.junit.After
import org.junit.Before
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs

/** Feeds with dates around now, served to the app; local time is set to about 12:20 so filters don't cross a day. */
abstract class FootballTestBase {
    private val zone = TimeZone.getDefault()
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        val offset = (12 * 60 + 20) - (now / 60_000) % (24 * 60)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)))
        AdsConfig.middleAdProvider = "none"
        AdsConfig.locationBeforeProvider = "none"
        AdsConfig.videoFinish = false
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** A channel starting [minutes] from now (UTC text, as the feed gives it). */
    fun ch(name: String, minutes: Long, live: Boolean = true, important: Boolean = true) = Channel(
        name, SimpleDateFormat("yyyy/MM/dd HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(now + minutes * 60_000)), live, important, "http://127.0.0.1:8754/$name.m3u8")

    fun ev(name: String, vararg channels: Channel, live: Boolean = true, important: Boolean = true) =
        Event(name, live, important, channels.toList())

    fun launch(events: List<Event>, ads: Map<String, String>? = null): AppDriver {
        val file = File.createTempFile("feed", ".json")
        file.writeText(Gson().toJson(DataModel(events, ads, "")))
        return AppDriver(file)
    }

    val arena = ch("Arena HD", 10)

    /** Several events and channels, some not live, some not important. */
    val feed = listOf(
        ev("Rivers Derby", ch("Sport One", -30), arena, ch("Goal TV", 60, important = false), ch("Old Replay", -30, live = false)),
        ev("atlantic Cup", arena),
        ev("Harbour Friendly", ch("Coast TV", -40), important = false),
        ev("Winter League", ch("Snow TV", 5), live = false),
        ev("Quiet Match", ch("Radio", 5, live = false))
    )
}
