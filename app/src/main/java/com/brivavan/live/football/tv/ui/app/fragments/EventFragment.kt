/*
 * Drives a home-style screen of live events and channels fed by the activity's ChannelViewModel,
 * with ad slots and a notification bell. onCreateView binds the layout, builds an AdsManager that
 * reports back through this fragment's AdCallbacks, then calls loadAds, which observes the view
 * model. Each data emission picks ad providers for named slots, keeps only live important events
 * and channels, sorts them and hands them to showEvents and updateChannelList. Those build fresh
 * adapters and attach search watchers. Navigation from list clicks goes through onAdNavigate or
 * onBeforeVideoNavigate, which may show a loaded ad first and keep the directions in
 * pendingNavigation.
 */
package com.brivavan.live.football.tv.ui.app.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.NavDirections
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.adsData.AdsManager
import com.brivavan.live.football.tv.databinding.HomeFragmentBinding
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.models.Event
import com.brivavan.live.football.tv.room.RoomDatabase
import com.brivavan.live.football.tv.room.RoomTable
import com.brivavan.live.football.tv.ui.app.adapters.ChannelAdapter
import com.brivavan.live.football.tv.ui.app.adapters.EventAdapter
import com.brivavan.live.football.tv.utils.interfaces.AdCallbacks
import com.brivavan.live.football.tv.utils.interfaces.ChannelCallbacks
import com.brivavan.live.football.tv.utils.objects.AdsConfig
import com.brivavan.live.football.tv.viewModel.ChannelViewModel
import com.unity3d.scar.adapter.common.Utils
import java.util.ArrayList
import java.util.Locale

class EventFragment : Fragment(), View.OnClickListener, ChannelCallbacks, AdCallbacks {


    /**
     * Cleared in onDestroyView; the methods here reach views through safe calls on it.
     */
    var binding: HomeFragmentBinding? = null
    private var liveEventCount = 0
    private var adManager: AdsManager? = null
    /**
     * Set by onLoadResult and reset to false on each view-model emission, so a Middle ad only
     * counts as ready after a load result that follows the latest data.
     */
    private var loadSuccess: Boolean = false


    /**
     * Shows the bell drawable when at least one saved notification is held, else the plain icon;
     * with a null context the icon is set to null.
     */
    fun updateNotificationIcon(binding: HomeFragmentBinding, context: Context?) {
        if (savedNotifications.isNotEmpty()) {
            binding.notificationIcon.setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_bell
                    )
                } // Icon for saved notifications
            )
        } else {
            binding.notificationIcon.setImageDrawable(
                context?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_notifications
                    )
                } // Normal icon
            )
        }
    }

    /**
     * Runs on the worker thread from startNotificationLoad, because the DAO query reads the
     * database. The icon update is then posted to the UI thread, since views may only be touched
     * there.
     */
    private fun loadNotifications(context: Context, binding: HomeFragmentBinding) {
        val database: RoomDatabase? by lazy { RoomDatabase.getDatabase(context) }
        if (savedNotifications.isNotEmpty()) {
            savedNotifications.clear()
        }
        // The list is replaced by the DAO result, so the clear above only empties the previous
        // list object.
        savedNotifications = database?.notificationDao()?.getAll() as MutableList<RoomTable>

        Utils.runOnUiThread {
            updateNotificationIcon(binding, context)
        }
    }

    /**
     * Starts a new plain thread on every call; no result is returned, and the bell icon is updated
     * once the thread finishes.
     */
    fun startNotificationLoad(context: Context, binding: HomeFragmentBinding) {
        Thread{loadNotifications(context, binding)}.start()
    }






    /**
     * Directions kept while an ad is shown, so onPendingNavigate can navigate to them afterwards.
     */
    private var pendingNavigation: NavDirections? = null


    /**
     * Provider chosen for the "native" slot; its prefix decides in updateChannelList whether null
     * ad slots are mixed into the channel list.
     */
    private var adProvider = "none"
    private var middleAdProvider = "none"

    /**
     * Taken from the data's extra_3 field when that is non-empty, and passed to every
     * ChannelAdapter unchanged.
     */
    private var extraText: String = ""
    private var channelList: List<Channel> = mutableListOf()
    private var savedNotifications = mutableListOf<RoomTable>()

    /**
     * Scoped to the activity, so the instance and its dataModel are shared with other fragments of
     * that activity; it is null while no activity is attached.
     */
    private val viewModel: ChannelViewModel? by lazy {
        activity?.let {
            ViewModelProvider(it).get(ChannelViewModel::class.java)
        }
    }

    /**
     * Matches the lowercased query, which is not trimmed, as a substring of each trimmed,
     * lowercased event name; for example "cup" matches " World Cup ". A new EventAdapter over the
     * matches then replaces the recycler's adapter, so the adapter argument is not used.
     */
    fun filterEvents(query: String, events: List<Event>, adapter: EventAdapter) {
        val filtered = ArrayList<Event>()
        for (ev in events) {
            if (ev.name?.trim()?.lowercase()
                    ?.contains(query.lowercase(Locale.ROOT))!!
            ) filtered.add(ev)
        }

        val context = context
        val adManager = adManager
        val adapter = if (context != null && adManager != null) {
            EventAdapter(
                context,
                this@EventFragment,
                filtered,
                adProvider,
                adManager
            )
        } else {
            null
        }
        binding?.eventsRecycler?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding?.eventsRecycler?.adapter = adapter
        adapter?.submitList(filtered)

    }

    /**
     * Filters the same way as filterEvents but shows the results in a vertical list. The channels
     * come from bindChannelSearch as the list without ad slots, so filtered results show no ad
     * placeholders.
     */
    fun filterChannels(
        query: String,
        channels: List<Channel>,
        adapter: ChannelAdapter
    ) {
        val filtered = ArrayList<Channel>()
        for (ch in channels) {
            if (ch.name?.trim()?.lowercase()?.contains(query.lowercase(Locale.ROOT))!!) filtered.add(ch)
        }
        val context = context
        val adManager = adManager
        val adapter = if (context != null && adManager != null) {
            ChannelAdapter(
                context,
                this,
                filtered,
                adProvider,
                adManager,
                extraText,
                "event"
            )
        } else {
            null
        }
        binding?.channelsRecycler?.layoutManager =
            LinearLayoutManager(context)
        binding?.channelsRecycler?.adapter = adapter
        adapter?.submitList(filtered)
    }

    /**
     * Attaches to the same searchInput as bindEventSearch, so one edit filters both events and
     * channels with the full text once editing settles.
     */
    private fun bindChannelSearch(adapter: ChannelAdapter, channels: List<Channel>) {
        binding?.searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                filterChannels(query, channels, adapter)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Clears beforeVideoReady so a BeforeVideo ad is not shown until a new load result arrives.
     * Startapp providers only reload after AdsConfig.videoFinish has been set, and that flag is
     * consumed here. Other configured providers reload on every resume.
     */
    override fun onResume() {
        super.onResume()
        beforeVideoReady = false
        if (AdsConfig.locationBeforeProvider != "none"){
            if (AdsConfig.locationBeforeProvider.startsWith("startapp", true)){
                if (AdsConfig.videoFinish){
                    AdsConfig.videoFinish=false
                    adManager?.loadAd(
                        AdsConfig.locationBeforeProvider,
                        "BeforeVideo",
                        null,
                        null, null, null)
                }
            } else {
                adManager?.loadAd(
                    AdsConfig.locationBeforeProvider,
                    "BeforeVideo",
                    null,
                    null, null, null)
            }
        }
    }

    private fun bindEventSearch(adapter: EventAdapter, events: List<Event>) {
        binding?.searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString()
                filterEvents(query, events, adapter)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }
    /**
     * The events recycler scrolls horizontally. The search watcher is only added when an adapter
     * could be built, which needs both a context and an adManager.
     */
    fun showEvents(events: List<Event>) {
        val context = context
        val adManager = adManager
        val adapter = if (context != null && adManager != null) {
            EventAdapter(
                context,
                this@EventFragment,
                events,
                adProvider,
                adManager
            )
        } else {
            null
        }
        binding?.eventsRecycler?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding?.eventsRecycler?.adapter = adapter
        adapter?.submitList(events)
        if (adapter != null) {
            bindEventSearch(adapter, events)
        }

    }




    /**
     * A field reset for each event in loadAds' loop; it only carries a per-event count.
     */
    private var importantLiveCount = 0

    /**
     * positionClick is reset to -1 before anything else. A failure to start the notification load,
     * for example from requireContext, is logged and does not stop the observer being registered.
     */
    fun loadAds() {
        AdsConfig.positionClick=-1
        try {
            binding?.let {
                startNotificationLoad(requireContext(), it)
            }
        } catch (ex: java.lang.Exception){
            Log.d("Exception", "${ex.message}")
        }
        // Tied to viewLifecycleOwner, so the observer is removed with the view, and every emission
        // rebuilds ads and both lists.
        viewModel?.dataModel?.observe(viewLifecycleOwner) { data ->
            loadSuccess = false
            AdsConfig.middleAdProvider = "none"

            if (!data.extra_3.isNullOrEmpty()) extraText = data.extra_3.toString()

            // loading ads
            if (!data.app_ads.isNullOrEmpty()) {
                // A null provider name becomes the text "null" through toString, which still
                // differs from a "startapp" prefix and so leads to a loadAd call.
                middleAdProvider = adManager?.findProviderName(data.app_ads!!, "Middle").toString()
                AdsConfig.middleAdProvider = middleAdProvider
                if (!middleAdProvider.startsWith("startapp", true)){
                    // The nested lets load the banner only when all three containers exist in the
                    // layout.
                    binding?.firstAdContainer?.let { firstContainer ->
                        binding?.secondAdContainer?.let { secondContainer ->
                            binding?.startAppBanner?.let { banner ->
                                adManager?.loadAd(middleAdProvider,"Middle", firstContainer, secondContainer, binding?.adHolder, banner)
                            }
                        }
                    }
                }

                adProvider = adManager?.findProviderName(data.app_ads!!, "native").toString()

                val location1 = adManager?.findProviderName(data.app_ads!!, "Location1")
                val beforeVideo = adManager?.findProviderName(data.app_ads!!, "BeforeVideo")

                // Written to the global AdsConfig so onResume and onBeforeVideoNavigate read the
                // provider from there, not from a field.
                AdsConfig.locationBeforeProvider = beforeVideo.toString()

                if (location1 != null) {
                    binding?.firstAdContainer?.let { firstContainer ->
                        binding?.secondAdContainer?.let { secondContainer ->
                            binding?.startAppBanner?.let { banner ->
                                adManager?.loadAd(location1,"Location1", firstContainer, secondContainer, binding?.adHolder, banner)
                            }
                        }
                    }
                }

                // These providers are only stored globally; nothing here loads them.
                AdsConfig.location2TopProvider = adManager?.findProviderName(data.app_ads!!, "Location2Top").toString()
                AdsConfig.location2BottomProvider = adManager?.findProviderName(data.app_ads!!, "Location2Bottom").toString()
                AdsConfig.locationAfter = adManager?.findProviderName(data.app_ads!!, "AfterVideo").toString()

            }
            // end loading ads

            val liveImportantChannels = mutableListOf<Channel>()
            if (!data.events.isNullOrEmpty()) {
                val updatedEvents = mutableListOf<Event>()
                val events = data.events!!
                for (event in events) {
                    // Reset per event, so an event is kept only if it is live, important and has
                    // at least one live channel; for example channels [live, not live] give a
                    // count of 1, and the event is added.
                    importantLiveCount=0
                    if (event.live == true && event.important == true) {
                        if (!event.channels.isNullOrEmpty()) {
                            event.channels!!.forEach { channel ->
                                if (channel.live == true) importantLiveCount++
                            }
                            if (importantLiveCount>0) updatedEvents.add(event)
                        }
                    }
                }

                // This pass takes channels from every live event, including events that are not
                // important, and keeps the channels that are both live and important, with
                // selection cleared.
                for (event in events) {
                    if (event.live == true) {
                        if (!event.channels.isNullOrEmpty()) {
                            val channels = event.channels!!
                            for (c in channels) {
                                if (c.live == true && c.important == true){
                                    c.selected = false
                                    liveImportantChannels.add(c)
                                }
                            }
                        }
                    }
                }

                if (liveImportantChannels.isNotEmpty()) {
                    binding?.noChannelsView?.visibility = View.GONE
                    binding?.noChannelsImage?.visibility = View.GONE

                    val importantChannels = mutableListOf<Channel>()
                    val uniqueChannels = mutableListOf<Channel>()

                    // add important channels
                    for (c in liveImportantChannels) {
                        if (c.important == true) {
                            c.selected = false
                            importantChannels.add(c)
                        }
                    }

                    if (importantChannels.isNotEmpty()) {
                        binding?.channelsRecycler?.visibility = View.VISIBLE
                        binding?.noChannelsView?.visibility = View.GONE
                        binding?.noChannelsImage?.visibility = View.GONE

                        for (channel in importantChannels) {
                            // Duplicates are dropped by equals on Channel, keeping the first
                            // occurrence in event order.
                            if (!uniqueChannels.contains(channel))
                                uniqueChannels.add(channel)
                        }
                    } else {
                        binding?.noChannelsImage?.visibility = View.VISIBLE
                        binding?.noChannelsView?.visibility = View.VISIBLE
                        binding?.channelsRecycler?.visibility = View.GONE
                    }

                    if (uniqueChannels.size >1) {
                        // Sorted by ChannelComparator only when there are two or more channels.
                        uniqueChannels.sortWith(ChannelComparator())
                    }
                    updateChannelList(uniqueChannels)
                } else {
                    binding?.noChannelsView?.visibility = View.VISIBLE
                    binding?.noChannelsImage?.visibility = View.VISIBLE
                }


                // Events that qualified above are sorted with EventComparator and shown; with
                // none, the empty-state views for events are shown instead.
                if (updatedEvents.isNotEmpty()) {
                    binding?.eventsRecycler?.visibility = View.VISIBLE
                    binding?.noEventsImage?.visibility = View.GONE
                    binding?.noEventsView?.visibility = View.GONE
                    if (updatedEvents.size >1) updatedEvents.sortWith(EventComparator())
                    showEvents(updatedEvents)
                } else {
                    binding?.eventsRecycler?.visibility = View.GONE
                    binding?.noEventsImage?.visibility = View.VISIBLE
                    binding?.noEventsView?.visibility = View.VISIBLE
                }


            } else {
                binding?.eventsRecycler?.visibility = View.GONE
                binding?.noEventsImage?.visibility = View.VISIBLE
                binding?.noEventsView?.visibility = View.VISIBLE
            }
        }

    }



    /**
     * When a Middle ad has loaded and a provider is set, the ad is shown and navigation waits in
     * pendingNavigation; otherwise navigation happens at once. Navigation exceptions are logged
     * and swallowed.
     */
    override fun onAdNavigate(directions: NavDirections) {
        AdsConfig.positionClick=-1
        try {
            pendingNavigation = directions
            if (loadSuccess) {
                if (!middleAdProvider.startsWith("none",true)) adManager?.showAd(middleAdProvider)
                else findNavController().navigate(directions)
            } else {
                findNavController().navigate(directions)
            }

        } catch (ex: java.lang.Exception){
            Log.d("Exception", "mess")
        }
    }

    /**
     * Navigates to the directions kept by onAdNavigate or onBeforeVideoNavigate; it does nothing
     * if none were set.
     */
    override fun onPendingNavigate() {
        pendingNavigation?.let { findNavController().navigate(it) }
    }

    /**
     * Same flow as onAdNavigate but gated by beforeVideoReady and the global BeforeVideo provider.
     */
    override fun onBeforeVideoNavigate(directions: NavDirections) {
        try {

            pendingNavigation = directions
            if (beforeVideoReady) {

                if (!AdsConfig.locationBeforeProvider.startsWith("none",true)) adManager?.showAd(AdsConfig.locationBeforeProvider)
                else {
                    findNavController().navigate(directions)
                }

            } else {
                findNavController().navigate(directions)
            }

        } catch (ex: java.lang.Exception){
            Log.d("Exception", "mess")
        }
    }



    /**
     * One result sets both readiness flags together; any text starting with "success" in any case,
     * such as "SUCCESS", marks them true, and any other text marks them false.
     */
    override fun onLoadResult(result: String) {
        loadSuccess = result.startsWith("success", true)
        beforeVideoReady = result.startsWith("success", true)
    }

    private var beforeVideoReady=false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.home_fragment, container, false)
        binding = DataBindingUtil.bind(view)
        binding?.lifecycleOwner = viewLifecycleOwner
        binding?.viewModel = viewModel

        // The adManager must exist before loadAds, because the observer and adapters need it; with
        // no context or activity it stays null and no ads or adapters are created.
        adManager = context?.let { ctx -> activity?.let { act -> AdsManager(ctx, act, this) } }

        loadAds()

        setupNotificationButton()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Keeps only live channels and inserts null markers that the adapter treats as ad positions. A
     * null goes before each channel whose index in the input is 2, 7, 12 and so on; for example
     * six live channels give c0, c1, null, c2, c3, c4, c5. With exactly two channels, a null also
     * follows the second one.
     */
    private fun addAdSlots(channels: List<Channel>): List<Channel> {
        val mixedList = mutableListOf<Channel?>() // Use nullable Channel

        channels.forEachIndexed { index, channel ->
            if (channel.live!!) {
                if (index % 5 == 2) {
                    mixedList.add(null) // Placeholder for ad
                }
                mixedList.add(channel)

                if (channels.size == 2 && index == 1) {
                    mixedList.add(null) // Placeholder for single ad
                }
            }
        }

        // null entries stay in the list and mark ad positions for the adapter
        @Suppress("UNCHECKED_CAST")
        return mixedList as List<Channel>
    }


    override fun onClick(view: View?) {

    }

    /**
     * Navigates to the notification destination from the bell icon.
     */
    private fun setupNotificationButton() {
        binding?.notificationIcon?.setOnClickListener { findNavController().navigate(R.id.notification) }
    }


    /**
     * Only providers starting with "admob" or "facebook" get ad slots mixed in. The adapter shows
     * the slotted list, while search is bound to the plain channels, so results after a search
     * lose the slots.
     */
    private fun updateChannelList(channels: List<Channel>) {
        channelList = if (adProvider.startsWith("admob", true)) {
            addAdSlots(channels)
        } else if (adProvider.startsWith("facebook", true)){
            addAdSlots(channels)
        }
        else channels

        val adapter = context?.let { context ->
            adManager?.let { adManager ->
                ChannelAdapter(context, this@EventFragment, channelList, adProvider, adManager, extraText, "event")
            }
        }

        binding?.channelsRecycler?.apply {
            layoutManager = LinearLayoutManager(this@EventFragment.context)
            this.adapter = adapter
        }

        adapter?.submitList(channelList)

        if (adapter != null) {
            bindChannelSearch(adapter, channels)
        }
    }













}
