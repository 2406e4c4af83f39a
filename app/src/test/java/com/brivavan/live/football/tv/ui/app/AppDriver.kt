package com.brivavan.live.football.tv.ui.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.viewModel.ChannelViewModel
import com.google.android.material.appbar.AppBarLayout
import feedserver.FeedServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.time.Duration

/** Starts the app from its launcher on a feed file served by the stand-in, and works it as a user. */
class AppDriver(feed: File) : Closeable {
    private val server = FeedServer(feed, RuntimeEnvironment.getApplication().getString(R.string.feed_url))
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    init {
        waitFor { ViewModelProvider(activity)[ChannelViewModel::class.java].dataModel.value != null }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /** Idles until [done] holds (other threads: feed, Room), at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { idle(); if (done()) return; Thread.sleep(20) } while (System.currentTimeMillis() < end)
    }

    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { w -> w.viewRootNames.map { w.getRootView(it) } }

    private fun views(v: View = activity.window.decorView): Sequence<View> = sequence {
        if (v.isShown && v.alpha > 0f && v.height > 0) {
            yield(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
        }
    }

    fun <T : View> find(id: Int): T? = activity.findViewById(id)

    /** What the screen and any popup or dialog show: texts, and images as [description: drawable]. */
    fun texts(): List<String> = roots().flatMap { views(it) }.mapNotNull { v ->
        when {
            v is TextView && v.text.isNotEmpty() -> v.text.toString()
            v is ImageView && v.contentDescription != null -> "[${v.contentDescription}: " +
                v.resources.getResourceEntryName(shadowOf(v.drawable).createdFromResId) + "]"
            else -> null
        }
    }.toList()

    /** Taps the first shown view whose text starts with [text] (or its description is [text]). */
    fun tap(text: String) {
        val v = roots().flatMap { views(it) }.first {
            (it is TextView && it.text.startsWith(text)) || it.contentDescription == text
        }
        var row = v
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent
        if (list is AdapterView<*>) list.performItemClick(row, list.getPositionForView(row), 0) else v.performClick()
        idle()
    }

    /** Row texts of a list, up to two spaces (a channel's date). */
    fun rows(id: Int): List<String> = find<RecyclerView>(id)!!.let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.height > 0 }.map { (it as TextView).text.split("  ")[0] }
    }

    fun type(text: String) {
        find<TextView>(R.id.search_input)!!.text = text
        idle()
    }

    fun collapseHeader() {
        find<AppBarLayout>(R.id.app_bar_layout)!!.setExpanded(false, false)
        idle()
    }

    override fun close() {
        controller.pause().stop().destroy()
        idle()
        server.close()
    }
}
