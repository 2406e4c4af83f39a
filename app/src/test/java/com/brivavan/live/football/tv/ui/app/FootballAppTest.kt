/*
 * Runs each user job through the app that launch starts with a list of events and an optional map
 * from ad location to provider. It reads the screen back through the driver's rows and texts and
 * acts on it with tap and type. The tests check list rows, empty texts, notifications stored
 * through Room, the ad screens before navigation, the channel filters and the collapsing header.
 * Each launch is closed by use, so a test that launches twice gets two separate app starts.
 */
package com.brivavan.live.football.tv.ui.app

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.arch.core.internal.SafeIterableMap
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.room.RoomDatabase
import com.brivavan.live.football.tv.utils.objects.AdsConfig
import com.brivavan.live.football.tv.viewModel.ChannelViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job from the launcher, as a user does it. */
@RunWith(RobolectricTestRunner::class)
class FootballAppTest : FootballTestBase() {
    /**
     * One provider for all three locations this file uses: the ad on an event tap, the ad before
     * the player and native ad rows in lists.
     */
    private val admob = mapOf("Middle" to "admob", "BeforeVideo" to "admob", "native" to "admob")

    @Test
    fun homeListsLiveImportantEventsAndChannelsOrEmptyViews() {
        launch(feed).use {
            assertEquals(listOf("atlantic Cup", "Rivers Derby"), it.rows(R.id.events_recycler))
            assertEquals(listOf("Coast TV", "Sport One", "Arena HD"), it.rows(R.id.channels_recycler))
        }
        // Without the first three events of the feed, neither list has a row and both empty texts
        // show.
        launch(feed.drop(3)).use {
            assertTrue(it.texts().containsAll(listOf("No live events", "No live channels")))
        }
    }

    @Test
    fun searchFiltersBothListsIgnoringCase() = launch(feed).use {
        // type replaces the whole query, so "cup" below is searched on its own; matches ignore
        // case in both directions.
        it.type("ARENA")
        assertEquals(listOf<String>(), it.rows(R.id.events_recycler))
        assertEquals(listOf("Arena HD"), it.rows(R.id.channels_recycler))
        it.type("cup")
        assertEquals(listOf("atlantic Cup"), it.rows(R.id.events_recycler))
    }

    @Test
    fun bellShowsSavedStateAndOpensNotifications() {
        val db = RoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).openHelper.writableDatabase
        // Clearing the table makes the bell show its empty icon; the row inserted below turns it
        // into ic_bell on the next launch.
        db.execSQL("DELETE FROM notifications")
        launch(feed).use { assertTrue("[Notifications: ic_notifications]" in it.texts()) }
        db.execSQL("INSERT INTO notifications (title) VALUES (?)", arrayOf("Kick-off soon"))
        launch(feed).use {
            // The notifications come from Room off the main thread, so the icon is waited for
            // rather than read once.
            it.waitFor { "[Notifications: ic_bell]" in it.texts() }
            it.tap("Notifications")
            it.waitFor { "Kick-off soon" in it.texts() }
            assertEquals(listOf("Kick-off soon"), it.texts())
        }
    }

    @Test
    fun eventTapOpensChannelListAfterMiddleAd() = launch(feed, admob).use {
        it.tap("Rivers Derby")
        // The ad sits over the home screen, whose rows stay in place until Close.
        assertTrue("Ad: admob" in it.texts())
        assertEquals(listOf("atlantic Cup", "Rivers Derby"), it.rows(R.id.events_recycler))
        it.tap("Close")
        // After Close the tapped event's channel list opens, starting with its title twice, Back
        // and Filter.
        assertEquals(listOf("Rivers Derby", "Back", "Rivers Derby", "Filter"), it.texts().take(4))
    }

    @Test
    fun channelListShowsLiveChannelsByDateWithAdSlotsAndGoesBack() = launch(feed, mapOf("native" to "admob")).use {
        it.tap("Rivers Derby")
        assertEquals(listOf("Sport One", "Arena HD", "Ad · admob", "Goal TV"), it.rows(R.id.recycler_view))
        it.tap("Back")
        assertEquals(listOf("atlantic Cup", "Rivers Derby"), it.rows(R.id.events_recycler))
        // Navigating straight to the channel screen with an event whose only channel is not live
        // must show the empty text.
        Navigation.findNavController(it.activity, R.id.nav_host)
            .navigate(R.id.channelFragment, bundleOf("event" to ev("Empty", ch("Off air", 0, live = false))))
        it.idle()
        assertTrue("No channels" in it.texts())
    }

    @Test
    fun menuFiltersLiveSoonAndNextHour() {
        for ((filter, shown) in listOf("Live" to "Sport One", "Within few minutes" to "Arena HD", "More than an hour" to "Goal TV"))
            // A fresh launch for each filter, so picks do not stack between rounds.
            launch(feed).use {
                it.tap("Rivers Derby")
                it.tap("Filter")
                it.tap(filter)
                assertEquals(filter, listOf(shown), it.rows(R.id.recycler_view))
            }
        // Each pick searches the whole list, shows rows again after an empty pick, and keeps one observer of the feed.
        launch(listOf(ev("Later Match", arena, ch("Goal TV", 60)))).use {
            it.tap("Later Match")
            val feed = ViewModelProvider(it.activity)[ChannelViewModel::class.java].dataModel
            // Counted once the event's list is shown, so only observers added by later filter
            // picks would change it.
            val observers = observerCount(feed)
            it.tap("Filter")
            it.tap("Live")
            assertTrue("No channels" in it.texts())
            for ((filter, shown) in listOf("Within few minutes" to "Arena HD", "More than an hour" to "Goal TV")) {
                it.tap("Filter")
                it.tap(filter)
                assertEquals(filter, listOf(shown), it.rows(R.id.recycler_view))
            }
            assertEquals(observers, observerCount(feed))
        }
    }

    private fun observerCount(data: LiveData<*>) =
        (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as SafeIterableMap<*, *>).size()

    @Test
    fun scrollingCollapsesAndExpandsTheHeader() = launch(feed).use {
        it.tap("Rivers Derby")
        val avatar = it.find<View>(R.id.imgb_avatar_wrap)!!
        // Collapsing swaps the full title for the single-line profile name and shrinks the avatar
        // to the collapsed size; the second false turns off the animation.
        it.collapseHeader()
        assertEquals(View.GONE, it.find<View>(R.id.toolbar_title)!!.visibility)
        assertEquals(View.VISIBLE, it.find<View>(R.id.tv_profile_name_single)!!.visibility)
        assertEquals(avatar.resources.getDimensionPixelSize(R.dimen.default_collapsed_image_size), avatar.layoutParams.height)
        it.find<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout)!!.setExpanded(true, false)
        it.idle()
        assertEquals(View.VISIBLE, it.find<View>(R.id.toolbar_title)!!.visibility)
        assertEquals(View.GONE, it.find<View>(R.id.tv_profile_name_single)!!.visibility)
        assertEquals(avatar.resources.getDimensionPixelSize(R.dimen.default_expanded_image_size), avatar.layoutParams.height)
    }

    @Test
    fun channelTapOpensPlayerAfterBeforeVideoAdFromHomeAndList() = launch(feed, admob).use {
        it.tap("Sport One")
        assertTrue("Ad: admob" in it.texts())
        it.tap("Close")
        assertEquals(listOf("Sport One"), it.texts())
        // Ends playback by calling the VideoView's completion listener directly, with null for the
        // player.
        shadowOf(findVideo(it.activity.window.decorView)).onCompletionListener.onCompletion(null)
        assertTrue(AdsConfig.videoFinish)
        it.activity.onBackPressedDispatcher.onBackPressed()
        it.idle()
        it.tap("Rivers Derby")
        it.tap("Close")
        // From the event's channel list, a channel tap also goes through the ad before the player.
        it.tap("Arena HD")
        assertTrue("Ad: admob" in it.texts())
        it.tap("Close")
        assertEquals(listOf("Arena HD"), it.texts())
    }

    @Test
    fun withoutAdProvidersEveryTapNavigatesAtOnce() = launch(feed).use {
        it.tap("Rivers Derby")
        assertTrue("Back" in it.texts())
        it.tap("Goal TV")
        assertEquals(listOf("Goal TV"), it.texts())
    }

    /**
     * Depth-first search for the first VideoView under v; null when there is none.
     */
    private fun findVideo(v: View): VideoView? = v as? VideoView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findVideo(g.getChildAt(it)) } }
}
