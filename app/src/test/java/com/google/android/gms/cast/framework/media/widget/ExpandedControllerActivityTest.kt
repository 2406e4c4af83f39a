/*
 * Checks ExpandedControllerActivity against the cast classes in this program. Each test starts a
 * session holding one l client on the shared object from c, loads media with a chosen status,
 * builds the screen and reads its views. Later changes go through client.setStatus, session.rename
 * or sessions.end, whose listeners are called directly. Image loads and the ad timer's work are
 * posted to the main looper, so they need idling. The ad timer is a real thread, which is why
 * waits sleep before idling and tearDown cancels it.
 */
package com.google.android.gms.cast.framework.media.widget

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.brivavan.live.football.tv.R
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.a
import com.google.android.gms.cast.framework.c
import com.google.android.gms.cast.framework.f
import com.google.android.gms.cast.framework.media.l
import com.google.android.gms.cast.t
import com.google.android.gms.cast.y
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpandedControllerActivityTest {
    /**
     * JUnit makes a new instance for each test, so client and session are fresh, but sessions
     * comes from c's single static instance and is shared by every test.
     */
    private val client = l()
    private val session = f(CastDevice("Living Room TV"), client)
    private val sessions = c.l(RuntimeEnvironment.getApplication()).j()
    private lateinit var controller: ActivityController<out ExpandedControllerActivity>

    /**
     * The session is started and the media loaded before the screen is built, so the screen finds
     * both at creation; idle() then runs the image loads posted to the main looper.
     */
    private fun launch(status: y?, artwork: String? = null, type: Class<out ExpandedControllerActivity> = ExampleControllerActivity::class.java): ExpandedControllerActivity {
        sessions.start(session)
        client.load(MediaInfo(t("Final", "Live", artwork), 600_000), status)
        controller = Robolectric.buildActivity(type).setup()
        idle()
        return controller.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes a blank PNG that is width pixels wide and 40 high; the tests tell images apart by
     * width alone.
     */
    private fun png(name: String, width: Int): String {
        val file = File("target/$name.png")
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.toURI().toString()
    }

    private fun ad(whenSkippableMs: Long, title: String = "Sponsor", image: String? = null) = a(title, image, whenSkippableMs)

    @After
    fun tearDown() {
        // The timer thread is cancelled so that it cannot post into a later test; the check covers
        // tests whose setup() threw before controller was assigned.
        if (::controller.isInitialized) controller.get().adTimer?.cancel()
        // c keeps one static instance, so whatever start last received would otherwise carry over
        // to the next test.
        sessions.start(null)
    }

    @Test
    fun showsDeviceTitleButtonsAndTimes() {
        // The position of 95_000 ms is expected to read 1:35, and the 600_000 ms duration set in
        // launch to read 10:00.
        val activity = launch(y(y.PLAYING, 95_000, null, 0))
        assertEquals("Casting to Living Room TV", activity.deviceNameView.text)
        assertEquals("Final", activity.supportActionBar!!.title)
        assertEquals("Live", activity.supportActionBar!!.subtitle)
        assertEquals(4, activity.getButtonSlotCount())
        assertEquals(listOf(R.id.cast_button_type_skip_previous, R.id.cast_button_type_rewind_30, R.id.cast_button_type_forward_30, R.id.cast_button_type_skip_next),
            (0 until 4).map { activity.getButtonTypeAt(it) })
        assertEquals(listOf("Skip to previous item", "Rewind 30 seconds", "Forward 30 seconds", "Skip to next item"),
            (0 until 4).map { activity.getButtonImageViewAt(it).contentDescription })
        val position = activity.findViewById<android.widget.TextView>(R.id.cast_position)
        assertEquals("1:35", position.text)
        assertEquals("10:00", activity.findViewById<android.widget.TextView>(R.id.cast_duration).text)
    }

    @Test
    fun adCountdownThenSkipButtonSkipsTheAd() {
        // A skippable point of 15_000 at clip position 12_300 leaves 2_700 ms, which rounds up to
        // 3 whole seconds.
        val activity = launch(y(y.PLAYING, 0, ad(15_000), 12_300))
        assertEquals(View.VISIBLE, activity.adCountdownView.visibility)
        assertEquals("Skip ad in 3", activity.adCountdownView.text)
        assertEquals(View.GONE, activity.skipAdView.visibility)
        assertFalse(activity.skipAdView.isClickable)
        // The clock moves on by those 2_700 ms, so with the state PLAYING, l.d() now reaches the
        // 15_000 skippable point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_700))
        // Allows up to 50 rounds of 100 ms (about 5 s) for the timer thread to post its next tick;
        // idle() runs what it posted.
        repeat(50) { // the ad timer is a real thread: wait for its next tick
            if (activity.isAdTimerRunning) Thread.sleep(100).also { idle() }
        }
        assertEquals(View.GONE, activity.adCountdownView.visibility)
        assertEquals(View.VISIBLE, activity.skipAdView.visibility)
        assertTrue(activity.skipAdView.isClickable)
        assertFalse(activity.isAdTimerRunning)
        activity.skipAdView.performClick()
        assertFalse(client.m().K3())
        assertEquals(View.GONE, activity.infoContainer.visibility)
    }

    @Test
    fun countdownRoundsUpToWholeSeconds() {
        val clip = ad(15_000)
        // While paused, l.d() adds no played time, so each status fixes the position: 15_000 -
        // 13_000 leaves 2 s, 1 ms left still rounds up to 1, and 0 left swaps the countdown for
        // the skip button.
        val activity = launch(y(y.PAUSED, 0, clip, 12_300))
        assertEquals("Skip ad in 3", activity.adCountdownView.text)
        client.setStatus(y(y.PAUSED, 0, clip, 13_000))
        assertEquals("Skip ad in 2", activity.adCountdownView.text)
        client.setStatus(y(y.PAUSED, 0, clip, 14_999))
        assertEquals("Skip ad in 1", activity.adCountdownView.text)
        client.setStatus(y(y.PAUSED, 0, clip, 15_000))
        assertEquals(View.GONE, activity.adCountdownView.visibility)
        assertEquals(View.VISIBLE, activity.skipAdView.visibility)
    }

    @Test
    fun unskippableAdShowsNeitherCountdownNorSkipAndBufferingKeepsTheAdViews() {
        // A clip with -1 gets no countdown, no skip button and no timer, yet the info container
        // still shows.
        val activity = launch(y(y.PLAYING, 0, ad(-1), 0))
        assertEquals(View.VISIBLE, activity.infoContainer.visibility)
        assertEquals(View.GONE, activity.adCountdownView.visibility)
        assertEquals(View.GONE, activity.skipAdView.visibility)
        assertNull(activity.adTimer)
        val clip = ad(15_000)
        client.setStatus(y(y.PLAYING, 0, clip, 12_300))
        // Position 1_000 would mean 14 s left, but the text is expected to keep the 3 from the
        // PLAYING status before it, so buffering leaves the ad views as they were.
        client.setStatus(y(y.BUFFERING, 0, clip, 1_000))
        assertEquals("Skip ad in 3", activity.adCountdownView.text)
    }

    @Test
    fun coverFromClipImageElseThemeDefaultAndBlurredBackground() {
        // The clip image is 40 wide and the content artwork 200 wide, so the widths asserted below
        // show which file each view drew.
        val activity = launch(y(y.PLAYING, 0, ad(5_000, image = png("cast-clip", 40)), 0), png("cast-art", 200))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cast_artwork_placeholder).visibility)
        assertEquals(View.VISIBLE, activity.coverImageView.visibility)
        assertEquals(40, (activity.coverImageView.drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.GONE, activity.statusTextView.visibility)
        assertEquals(View.VISIBLE, activity.blurredArtworkView.visibility)
        assertEquals(50, (activity.blurredArtworkView.drawable as BitmapDrawable).bitmap.width)
        assertEquals("Sponsor", activity.subtitleView.text)
        // Without a clip image, the cover is expected to fall back to a 320-wide default and an
        // empty title to read Ad; idle() first lets the posted load finish.
        client.setStatus(y(y.PLAYING, 0, ad(5_000, title = ""), 0))
        idle()
        assertEquals(320, (activity.coverImageView.drawable as BitmapDrawable).bitmap.width)
        assertEquals("Ad", activity.subtitleView.text)
        // l.skipAd replaces the status with one that has no clip, after which the blurred view is
        // expected to be hidden with a null bitmap.
        client.skipAd()
        assertEquals(View.GONE, activity.blurredArtworkView.visibility)
        assertNull((activity.blurredArtworkView.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun withoutAnyCoverShowsPlaceholderAndStatusText() {
        val activity = launch(y(y.PLAYING, 0, null, 0))
        // With no default artwork either, the ad that follows has nothing to load, so the
        // placeholder and the status text must show.
        activity.defaultArtworkUrl = null
        client.setStatus(y(y.PLAYING, 0, ad(5_000), 0))
        idle()
        assertEquals(View.GONE, activity.coverImageView.visibility)
        assertEquals(View.VISIBLE, activity.placeholderView.visibility)
        assertEquals(View.VISIBLE, activity.statusTextView.visibility)
        assertEquals("Ad in progress", activity.statusTextView.text)
    }

    @Test
    fun sessionEndingFinishesTheScreen() {
        val activity = launch(y(y.PLAYING, 0, null, 0))
        session.rename("Kitchen")
        assertEquals("Casting to Kitchen", activity.deviceNameView.text)
        sessions.end()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pausedScreenNoLongerListens() {
        val activity = launch(y(y.PLAYING, 0, null, 0))
        // After onPause the screen is expected to stop listening: both the rename and the ended
        // session go unseen.
        controller.pause()
        session.rename("Kitchen")
        assertEquals("Casting to Living Room TV", activity.deviceNameView.text)
        sessions.end()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun noSessionOrUpButtonFinishes() {
        // This screen is built before launch, so no session has been started; it is expected to
        // finish at once with an empty device name.
        val alone = Robolectric.buildActivity(ExampleControllerActivity::class.java).setup().get()
        assertTrue(alone.isFinishing)
        assertEquals("", alone.deviceNameView.text)
        val activity = launch(y(y.PLAYING, 0, null, 0))
        // Another menu item is reported as handled but does not finish the screen; only the up
        // button does.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(R.id.cast_root)))
        assertFalse(activity.isFinishing)
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun staysFullscreenOnEachFocusGain() {
        val activity = launch(y(y.PLAYING, 0, null, 0))
        activity.onWindowFocusChanged(true)
        activity.onWindowFocusChanged(true)
        // The values 2, 4 and 4096 are View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, FULLSCREEN and
        // IMMERSIVE_STICKY; the mask ignores other flags, and the second focus gain checks that
        // all three are still set.
        assertEquals(2 or 4 or 4096, activity.window.decorView.systemUiVisibility and (2 or 4 or 4096))
    }

    /** A host whose theme's button array has other than four slots. */
    class WrongSlotsActivity : ExpandedControllerActivity() {
        /**
         * This is lazy because super.getResources() needs the base context, which is only attached
         * after construction.
         */
        private val wrongSlots by lazy {
            val base = super.getResources()
            object : Resources(javaClass.classLoader) {
                // Only the cast_control_buttons lookup is redirected, to a platform array of
                // another length; every other lookup goes through the real implementation that the
                // wrapper shares.
                override fun obtainTypedArray(id: Int) = super.obtainTypedArray(
                    if (id == R.array.cast_control_buttons) android.R.array.phoneTypes else id)
            }.apply { impl = base.impl }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            // The cast theme is set before super.onCreate so that the base screen is created under
            // it.
            setTheme(R.style.cast_Theme)
            super.onCreate(savedInstanceState)
        }

        override fun getResources(): Resources = wrongSlots
    }

    @Test
    fun buttonArrayMustHaveFourSlots() {
        // The exception is expected from setup(), so launch never returns and controller stays
        // unassigned, which tearDown checks.
        assertThrows(IllegalArgumentException::class.java) { launch(null, type = WrongSlotsActivity::class.java) }
    }
}
