/*
 * Checks the rules the screens build on: the channel and event comparators, the time windows of
 * the channel filters, the spacing of native ad rows, and how AdsManager picks a provider and
 * reports to its callbacks. The tall screen qualifier gives room for every row, since rows reads
 * only the RecyclerView children that are laid out with a height.
 */
package com.brivavan.live.football.tv.ui.app

import androidx.fragment.app.FragmentActivity
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.adsData.AdsManager
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.models.Event
import com.brivavan.live.football.tv.ui.app.fragments.ChannelComparator
import com.brivavan.live.football.tv.ui.app.fragments.EventComparator
import com.brivavan.live.football.tv.utils.interfaces.AdCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The rules the jobs rest on: sorting, the time filters, ad-slot spacing, ad providers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FootballRulesTest : FootballTestBase() {

    @Test
    fun channelsSortByDateNullFirstThenNameAndEventsByNameIgnoringCase() {
        // A channel without a date sorts first and the rest sort by date, with the name deciding
        // between equal dates, so the order is n, c, a, b.
        val sorted = listOf(Channel("b", "2026/01/02 10:00"), Channel("c", "2026/01/01 23:00"), Channel("a", "2026/01/02 10:00"), Channel("n"))
            .sortedWith(ChannelComparator()).map { it.name }
        assertEquals(listOf("n", "c", "a", "b"), sorted)
        // Event names compare ignoring case: alpha before Beta before gamma.
        assertEquals(listOf("alpha", "Beta", "gamma"), listOf(Event("gamma"), Event("Beta"), Event("alpha")).sortedWith(EventComparator()).map { it.name })
    }

    @Test
    fun filtersKeepTheirTimeWindowsOverTheWholeList() {
        // Channels sit on both sides of each window's edges: Live keeps -105 but not -115, "Within
        // few minutes" keeps 25 but not 35, and "More than an hour" keeps 60 but not 100.
        val match = ev("Match", ch("Early", -115), ch("Started", -105), ch("Soon", 25), ch("Later", 35), ch("Next hour", 60), ch("Far", 100))
        for ((filters, shown) in listOf(listOf("Live") to listOf("Started"), listOf("Within few minutes") to listOf("Soon"),
                listOf("More than an hour") to listOf("Next hour"), listOf("More than an hour", "Live") to listOf("Started")))
            launch(listOf(match)).use {
                it.tap("Match")
                filters.forEach { filter -> it.tap("Filter"); it.tap(filter) }
                assertEquals(filters.toString(), shown, it.rows(R.id.recycler_view).takeIf { _ -> shown.isNotEmpty() } ?: listOf<String>())
                // The empty text shows exactly when no row is expected.
                assertEquals(shown.isEmpty(), "No channels" in it.texts())
            }
    }

    @Test
    fun adSlotsGoBeforeEveryFifthFromTheThirdAndAfterAPair() {
        val six = ev("Six", *Array(6) { i -> ch("c$i", i.toLong()) })
        val two = ev("Two", ch("d0", 10), ch("d1", 11))
        launch(listOf(six, two), mapOf("native" to "admob")).use {
            // Home joins both events' channels into eight items, and ad rows go before items 2 and
            // 7 (counting from 0), every fifth item from the third.
            assertEquals(listOf("c0", "c1", "Ad · admob", "c2", "c3", "c4", "c5", "d0", "Ad · admob", "d1"), it.rows(R.id.channels_recycler))
            it.tap("Six")
            // Six channels get one ad row: the next slot, before item 7, lies past the end.
            assertEquals(listOf("c0", "c1", "Ad · admob", "c2", "c3", "c4", "c5"), it.rows(R.id.recycler_view))
            it.tap("Back")
            it.tap("Two")
            // A list of only two has no third item, so its ad row follows the pair.
            assertEquals(listOf("d0", "d1", "Ad · admob"), it.rows(R.id.recycler_view))
        }
        // Home spaces the list only for admob and facebook; the channel list for any provider.
        launch(listOf(two), mapOf("native" to "startapp")).use {
            assertEquals(listOf("d0", "d1"), it.rows(R.id.channels_recycler))
            it.tap("Two")
            assertEquals(listOf("d0", "d1", "Ad · startapp"), it.rows(R.id.recycler_view))
        }
    }

    @Test
    fun providersComeFromAppAdsPerLocationAndNoneLoadsNothing() {
        val calls = mutableListOf<String>()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // The same activity is passed for both of the first two arguments.
        val ads = AdsManager(host.get(), host.get(),
            object : AdCallbacks {
                override fun onAdStatus(value: String) { calls += "status $value" }
                override fun onLoadResult(result: String) { calls += "result $result" }
                override fun onAdClosed() { calls += "closed" }
                override fun onPendingNavigate() { calls += "navigate" }
            })
        val appAds = mapOf("Middle" to "admob")
        assertEquals("admob", ads.getAdProvider(appAds, "Middle"))
        // A location that is absent from the map yields "none".
        assertEquals("none", ads.findProviderName(appAds, "BeforeVideo"))
        ads.loadAd("none", "Middle", null, null, null, null)
        ads.showAd("facebook")
        // With "none" loaded, showing reports closed and then navigate at once, even under another
        // provider name.
        assertEquals(listOf("closed", "navigate"), calls)
        calls.clear()
        ads.loadAd("admob", "Middle", null, null, null, null)
        ads.showAd("admob")
        // Loading and showing a loaded provider reports status and result success; closed and
        // navigate come only after its dialog is dismissed and the main looper runs.
        assertEquals(listOf("status success", "result success"), calls)
        ShadowDialog.getLatestDialog().dismiss()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("status success", "result success", "closed", "navigate"), calls)
        host.pause().stop().destroy()
        // Through the app: only BeforeVideo is set, so the event opens at once and the channel after its ad.
        launch(feed, mapOf("BeforeVideo" to "admob")).use {
            it.tap("Rivers Derby")
            assertTrue("Back" in it.texts())
            it.tap("Arena HD")
            assertTrue("Ad: admob" in it.texts())
        }
    }
}
