/*
 * Drives the expanded controller screen through one scripted run and prints what it shows, using
 * system properties to pick the device name, titles, ad image and skippable time. It starts a
 * session on the shared object from c, loads media without an ad, and builds
 * ExampleControllerActivity. It then sets a status carrying an a clip and steps the main looper
 * one second at a time. tick() follows each status change or clock step because the ad timer runs
 * on a real thread, and its posted work only runs when the looper is idled. The run ends by
 * renaming the device, ending the session and cancelling the timer.
 */
package com.google.android.gms.cast.framework.media.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The host's screen: a plain subclass, registered in the manifest with the cast_Theme theme. */
class ExampleControllerActivity : ExpandedControllerActivity()

/**
 * Casts a stream with an ad break clip to a stand-in device and shows the expanded controller:
 * mvn -B -q test -Dtest=CastExample -Dsurefire.failIfNoSpecifiedTests=false -Ddevice="Living Room TV" -Dskippable=5000
 * (also -Dtitle, -Dsubtitle, -DadTitle, -DadImage=URL, -Dposter=none; -Dskippable=-1: never skippable).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class CastExample {
    @Test
    fun run() {
        // The artwork is written to a file and passed on as a file URI, which the image loader in
        // internal.b opens through the content resolver rather than over http.
        val artwork = png("target/cast-artwork.png")
        val adImage = System.getProperty("adImage", "").ifEmpty { null }
        val client = l()
        val session = f(CastDevice(System.getProperty("device", "Living Room TV")), client)
        // The session is started before the activity is built, because without one the screen is
        // expected to finish at once.
        c.l(RuntimeEnvironment.getApplication()).j().start(session)
        val meta = t(System.getProperty("title", "Final: Reds v Blues"), System.getProperty("subtitle", "Live from the stadium"), artwork)
        val clip = a(System.getProperty("adTitle", "Sponsor"), adImage, System.getProperty("skippable", "5000").toLong())
        // The media is loaded first without a clip so that show() prints the plain controller; the
        // clip only arrives with the later status.
        client.load(MediaInfo(meta, 5_400_000), y(y.PLAYING, 95_000, null, 0))
        val activity = Robolectric.buildActivity(ExampleControllerActivity::class.java).setup().get()
        tick()
        show(activity)
        // As a host theme without cast_defaultAdPosterUrl would leave it:
        if (System.getProperty("poster") == "none") activity.defaultArtworkUrl = null
        // setStatus stamps the status with the current time, so from here on l.d() adds the time
        // played since then to the clip position while the state is PLAYING.
        client.setStatus(y(y.PLAYING, 95_000, clip, 0))
        tick()
        showAd(activity)
        screenshot(activity, "target/cast-example.png")
        // There is one step per started second until the clip may be skipped: 5000 ms gives (5000
        // + 999) / 1000 = 5 steps, 5001 gives 6, and -1 gives 998 / 1000 = 0, so the loop does not
        // run.
        for (second in 1..((clip.n2() + 999) / 1000).toInt()) {
            // Under Robolectric, SystemClock.elapsedRealtime follows the looper clock that idleFor
            // moves on, so l.d() counts this second as played.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            tick()
            println("after ${second}s: " + adState(activity))
        }
        // The skip button only shows once the skippable time is reached; with -Dskippable=-1
        // nothing is tapped.
        if (activity.skipAdView.visibility == View.VISIBLE) {
            activity.skipAdView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            println("skip tapped: " + adState(activity))
        }
        // f.rename tells each registered listener, so the printed name shows whether the screen
        // still listens.
        session.rename("Kitchen speaker")
        println("device renamed: " + activity.deviceNameView.text)
        c.l(activity).j().end()
        println("session ended: screen finishing=" + activity.isFinishing)
        // The timer is a real thread, so it is cancelled here to keep it from outliving the run;
        // it is null for a screen that never started it, as with an unskippable clip.
        activity.adTimer?.cancel()
    }

    private fun show(activity: ExpandedControllerActivity) {
        println(activity.deviceNameView.text)
        println("title: " + activity.supportActionBar!!.title + " | subtitle: " + activity.supportActionBar!!.subtitle)
        println("buttons: " + (0 until 4).joinToString(" | ") { activity.getButtonImageViewAt(it).contentDescription.toString() } + " around " + activity.findViewById<View>(R.id.cast_button_play_pause).contentDescription)
        println("time: " + text(activity, R.id.cast_position) + " / " + text(activity, R.id.cast_duration))
        println(adState(activity))
    }

    private fun showAd(activity: ExpandedControllerActivity) {
        val cover = (activity.coverImageView.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
        println("ad cover: " + (if (activity.coverImageView.visibility == View.VISIBLE && cover != null) "image ${cover.width}x${cover.height}"
            else "placeholder, \"" + activity.statusTextView.text + "\"") +
            " | blurred background: " + (activity.blurredArtworkView.visibility == View.VISIBLE))
        println(adState(activity))
    }

    /**
     * The checks run in this order: a hidden info container means no ad, whatever the other views
     * say; a visible countdown wins over the skip button; with neither, the clip counts as not
     * skippable.
     */
    private fun adState(activity: ExpandedControllerActivity) = when {
        activity.infoContainer.visibility != View.VISIBLE -> "no ad playing"
        activity.adCountdownView.visibility == View.VISIBLE -> "ad " + activity.subtitleView.text + ": " + activity.adCountdownView.text
        activity.skipAdView.visibility == View.VISIBLE -> "ad " + activity.subtitleView.text + ": skip button shown"
        else -> "ad " + activity.subtitleView.text + ": not skippable"
    }

    private fun text(activity: ExpandedControllerActivity, id: Int) = activity.findViewById<android.widget.TextView>(id).text

    /** Lets the ad timer (a real thread) post its next run, then runs it. */
    private fun tick() {
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Artwork in two halves, so that the blurred background shows the blur. */
    private fun png(path: String): String {
        // The 320x180 bitmap is filled with one colour, and its right half (x from 160 to 320) is
        // painted another, giving the blur an edge to soften.
        val bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
        Canvas(bitmap).drawRect(160f, 0f, 320f, 180f, android.graphics.Paint().apply { color = Color.rgb(230, 120, 20) })
        File(path).parentFile!!.mkdirs()
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return File(path).toURI().toString()
    }

    private fun screenshot(activity: ExpandedControllerActivity, path: String) {
        val root = activity.window.decorView
        // The decor view is drawn at its laid-out size; the NATIVE graphics mode set on the class
        // makes this produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: app/$path")
    }
}
