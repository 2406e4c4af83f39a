/*
 * Looks up the home screen's views once at construction and tags the root so the binding can be
 * found from it. Each view is held in a non-null property, so a layout lacking one of these ids
 * fails here rather than later. viewModel is only stored: this class does not read it or bind it
 * to any view. The binding methods do nothing and report nothing pending, so a pending-bindings
 * pass changes no view.
 */
package com.brivavan.live.football.tv.databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.viewModel.ChannelViewModel

/** What the data binding compiler would generate for home_fragment: variable viewModel, bound to no view. */
class HomeFragmentBinding(component: Any?, root: View) : ViewDataBinding(component, root, 0) {
    val notificationIcon: ImageView = root.findViewById(R.id.notification_icon)
    val searchInput: EditText = root.findViewById(R.id.search_input)
    val eventsRecycler: RecyclerView = root.findViewById(R.id.events_recycler)
    val channelsRecycler: RecyclerView = root.findViewById(R.id.channels_recycler)
    val noEventsImage: ImageView = root.findViewById(R.id.no_events_image)
    val noEventsView: TextView = root.findViewById(R.id.no_events_view)
    val noChannelsImage: ImageView = root.findViewById(R.id.no_channels_image)
    val noChannelsView: TextView = root.findViewById(R.id.no_channels_view)
    val firstAdContainer: FrameLayout = root.findViewById(R.id.first_ad_container)
    val secondAdContainer: FrameLayout = root.findViewById(R.id.second_ad_container)
    val adHolder: LinearLayout = root.findViewById(R.id.ad_holder)
    val startAppBanner: FrameLayout = root.findViewById(R.id.start_app_banner)
    /**
     * Kept for callers; setting it triggers no rebind.
     */
    var viewModel: ChannelViewModel? = null

    init {
        setRootTag(root)
    }

    /**
     * No expressions to evaluate, so there is nothing to write into the views.
     */
    override fun executeBindings() {}
    override fun invalidateAll() {}
    /**
     * Always false, matching the no-op bindings above.
     */
    override fun hasPendingBindings() = false
    /**
     * Returns false for any id, so viewModel can only be set through its property.
     */
    override fun setVariable(variableId: Int, variable: Any?) = false
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
}
