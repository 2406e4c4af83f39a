/*
 * Lists saved notification titles: the query runs on a worker thread, then the titles are handed
 * back to the UI thread and shown through an ArrayAdapter on the ListView returned at once.
 */
package com.brivavan.live.football.tv.ui.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.brivavan.live.football.tv.room.RoomDatabase
import com.unity3d.scar.adapter.common.Utils

/** The saved notifications, one title a row. */
class NotificationFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        // The application context is captured so the worker thread does not hold the fragment's
        // Activity.
        val context = requireContext().applicationContext
        // Room rejects queries on the main thread by default, hence the thread.
        Thread {
            val titles = RoomDatabase.getDatabase(context).notificationDao().getAll().map { it.title }
            Utils.runOnUiThread {
                // Views may only be touched on the UI thread.
                list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, titles)
            }
        }.start()
        return list
    }
}
