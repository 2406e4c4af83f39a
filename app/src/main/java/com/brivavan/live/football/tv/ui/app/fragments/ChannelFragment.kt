/*
 * Shows the channels passed in through navigation arguments, either an event's channels or a bare
 * channel list, in a RecyclerView under a collapsing app bar, and can put a before-video ad ahead
 * of opening a chosen channel. On each start, loadChannelsFromArgs hands the list to
 * applyFilteredChannels, which waits for ChannelViewModel.dataModel to deliver data, reads ad
 * providers from it, keeps only live channels sorted by date, inserts null gaps and builds a
 * ChannelAdapter. The top menu's three time filters take a subset of the stored channels and go
 * through the same applyFilteredChannels path. App bar scroll offsets drive updateHeaderProgress,
 * which fades titles, switches between expanded and collapsed toolbar modes, and shrinks and moves
 * the avatar. onChannelSelected, onAdStatus and onAdClosed share the adSuccess and
 * pendingNavigation fields.
 */
package com.brivavan.live.football.tv.ui.app.fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.adsData.AdsManager
import com.brivavan.live.football.tv.databinding.ChannelsBinding
import com.brivavan.live.football.tv.models.Channel
import com.brivavan.live.football.tv.ui.app.adapters.ChannelAdapter
import com.brivavan.live.football.tv.utils.interfaces.AdCallbacks
import com.brivavan.live.football.tv.utils.interfaces.ChannelCallbacks
import com.brivavan.live.football.tv.utils.objects.AdsConfig
import com.brivavan.live.football.tv.viewModel.ChannelViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Implements ChannelCallbacks to receive a picked channel as NavDirections, and AdCallbacks to
 * receive an ad's status and its closing.
 */
class ChannelFragment : Fragment(), ChannelCallbacks, AdCallbacks {

    companion object {
        /**
         * Fraction of the app bar's totalScrollRange at or above which the header counts as
         * collapsed; with a range of 400 px it switches at 320 px of scroll.
         */
        const val SCROLL_THRESHOLD = 0.8f
        /**
         * MODE_* values fill the first member of lastStatePair, and STATE_* values fill the
         * second.
         */
        const val MODE_EXPANDED = 0
        const val MODE_COLLAPSED = 1
        const val STATE_HIDDEN = 0
        const val STATE_SHOWN = 1
    }

    /**
     * Scroll fraction at which the avatar starts to shrink: the app bar height minus the expanded
     * avatar size and margin, divided by totalScrollRange.
     */
    private var initialScrollFraction: Float = 0f
    /**
     * Stretches the progress left after initialScrollFraction onto 0..1, so the avatar reaches its
     * collapsed size exactly at full scroll.
     */
    private var scrollScale: Float = 0f
    /**
     * Set once the first offset callback has computed the scroll metrics; nothing resets it, so
     * the metrics are not computed again.
     */
    private var metricsReady: Boolean = false
    /**
     * Twice the gap between the toolbar height and the collapsed avatar size; it is subtracted
     * from the avatar's vertical translation.
     */
    private var toolbarOffset: Float = 0f
    /**
     * These sizes are read in bindViews with getDimension, so they are in pixels.
     */
    private var expandedImageSize: Float = 0f
    private var collapsedImageSize: Float = 0f
    private var avatarMargin: Float = 0f
    private lateinit var toolbar: Toolbar
    private lateinit var titleToolbarText: AppCompatTextView
    /**
     * first holds MODE_EXPANDED or MODE_COLLAPSED. second is STATE_SHOWN right after a mode change
     * and STATE_HIDDEN otherwise.
     */
    private var lastStatePair: Pair<Int, Int>? = null
    private lateinit var ivUserAvatar: ImageView
    private lateinit var titleToolbarTextSingle: AppCompatTextView
    private lateinit var invisibleTextViewWorkAround: AppCompatTextView
    /**
     * Null between onDestroyView and the next onCreateView, so every use goes through a safe call.
     */
    private var binding: ChannelsBinding? = null
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Created in onCreateView only when both context and activity are present; while it is null,
     * ad calls are skipped and no adapter is built.
     */
    private var adsManager: AdsManager? = null
    /**
     * Latest result from onAdStatus; while it is false, a channel pick navigates at once.
     */
    private var adSuccess: Boolean = false
    /**
     * Destination stored on each pick and used by onAdClosed to finish the navigation after an ad.
     */
    private var pendingNavigation: NavDirections? = null
    /**
     * Provider names come from dataModel's app_ads; a before-video value of "none", which is the
     * default, means a pick navigates without an ad.
     */
    private var beforeVideoProvider = "none"
    private var nativeAdProvider = "none"
    /**
     * Value of extra_3 from dataModel, passed to ChannelAdapter; a null or empty extra_3 keeps the
     * previous value.
     */
    private var extraValue = ""

    /**
     * Scoped to the activity, so the instance is shared with the activity's other users; lazy
     * keeps the first result, so a null from an unattached fragment stays null.
     */
    private val viewModel: ChannelViewModel? by lazy {
        activity?.let { ViewModelProvider(it)[ChannelViewModel::class.java] }
    }

    /**
     * Runs on every start, so coming back to this fragment registers the observer again and
     * rebuilds the list from the navigation arguments.
     */
    override fun onStart() {
        super.onStart()
        loadChannelsFromArgs()
    }

    /**
     * Stores directions first so onAdClosed can finish the navigation later. An ad is loaded only
     * when the last ad status was success and a before-video provider other than "none" is set,
     * and navigation then waits for onAdClosed; in every other case the fragment navigates right
     * away.
     */
    override fun onChannelSelected(
        directions: NavDirections,
    ) {
        try {
            pendingNavigation = directions
            if (adSuccess){
                if (!beforeVideoProvider.equals("none", ignoreCase = true)) {
                    adsManager?.loadAd(beforeVideoProvider)
                } else {
                    findNavController().navigate(directions)
                }
            }else{
                findNavController().navigate(directions)
            }
        } catch (e: Exception) {
            // Any failure, including from navigate or loadAd, is only logged, and the pick is
            // dropped.
            Log.d("ExceptionChannel", "mess")
        }
    }

    /**
     * Navigates to the last picked destination; does nothing when no channel has been picked yet.
     */
    override fun onAdClosed() {
        pendingNavigation?.let { navDirections ->
            findNavController().navigate(navDirections)
        }
    }

    /**
     * Any value other than "success", compared ignoring case, turns off the before-video ad for
     * later picks.
     */
    override fun onAdStatus(value: String) {
        adSuccess = value.equals("success",true)
    }

    override fun onChannelDismissed(directions: NavDirections) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_channels, container, false)
        // The binding and the fields set in bindViews both refer to this one inflated hierarchy.
        this.binding = DataBindingUtil.bind(view)
        // Must run before the offset listener below fires, because the listener reads the
        // dimensions and views set here.
        bindViews(view)
        // Lets the binding's observable expressions follow the view's lifecycle rather than the
        // fragment's.
        binding?.lifecycleOwner = viewLifecycleOwner

        adsManager = context?.let { ctx ->
            activity?.let { act ->
                AdsManager(ctx, act, this)
            }
        }
        // The middle ad is shown at view creation only for the startapp provider; other providers
        // are not shown here.
        if (AdsConfig.middleAdProvider.equals("startapp", ignoreCase = true)) {
            adsManager?.showAd(AdsConfig.middleAdProvider, "Middle", null, null, null,null)
        }

        appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            try {
                // The metrics wait for the first callback because heights are only known after
                // layout. Example: app bar height 600, expanded avatar 200, margin 40 and scroll
                // range 400 give initialScrollFraction 0.9 and scrollScale 10.
                if (!metricsReady) {
                    initialScrollFraction =
                        abs((appBarLayout.height - (expandedImageSize + avatarMargin)) / appBarLayout.totalScrollRange)
                    scrollScale = 1f / (1f - initialScrollFraction)
                    toolbarOffset = (toolbar.height - collapsedImageSize) * 2
                    metricsReady = true
                }
                // verticalOffset is 0 when expanded and -totalScrollRange when fully collapsed, so
                // progress runs from 0 to 1; an offset of -200 on a range of 400 gives 0.5.
                val intermediateProgress = abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)

                updateHeaderProgress(intermediateProgress)
            } catch (ex: Exception) {
                // An exception from the metrics or the header update is logged, and later scroll
                // callbacks still run.
                Log.d("Exception", "" + ex.message)
            }
        }

        binding?.btnBack?.setOnClickListener {
            findNavController().navigateUp()
        }

        binding?.btnMenu?.setOnClickListener {
            it?.let { showTopMenu(it) }
        }

        return view
    }

    /**
     * Drops the binding so the destroyed view is not held; later callbacks then see null and skip
     * their binding work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Copies live channels and inserts a null before each index where i % 5 == 2, plus one after
     * the second item when there are exactly two. Eight channels give c0, c1, null, c2 to c6,
     * null, c7; two give c0, c1, null; one gives c0 alone. The index counts input positions, and
     * live must be non-null for every item; the caller passes only channels already filtered to
     * live == true.
     */
    private fun applyAdSpacing(list: List<Channel>): List<Channel?> {
        val spaced = mutableListOf<Channel?>()
        for (i in list.indices) {
            if (list[i].live!!) {
                if (i % 5 == 2)
                    spaced.add(null)
                spaced.add(list[i])
                if (list.size == 2 && i == 1)
                    spaced.add(null)
            }
        }
        return spaced
    }

    /**
     * Reads the avatar dimensions and looks up the header views by id; updateHeaderProgress uses
     * all of them, so this must run before the first offset callback.
     */
    private fun bindViews(view: View) {
        expandedImageSize = resources.getDimension(R.dimen.default_expanded_image_size)
        collapsedImageSize = resources.getDimension(R.dimen.default_collapsed_image_size)
        avatarMargin = resources.getDimension(R.dimen.activity_margin)
        appBarLayout = view.findViewById(R.id.app_bar_layout)
        toolbar = view.findViewById(R.id.anim_toolbar)
        ivUserAvatar = view.findViewById(R.id.imgb_avatar_wrap)
        titleToolbarText = view.findViewById(R.id.tv_profile_name)
        titleToolbarTextSingle = view.findViewById(R.id.tv_profile_name_single)
        invisibleTextViewWorkAround = view.findViewById(R.id.tv_workaround)
    }

    /**
     * One observer at a time shows filteredChannels. Only the arguments' list (fromArgs) replaces
     * channels, so each filter searches all of it.
     */
    private fun applyFilteredChannels(filteredChannels: List<Channel>?, fromArgs: Boolean = false) {
        // Removing first keeps a single observer, even though every onStart and every menu filter
        // calls this again. The list is drawn only when dataModel delivers data to the new
        // observer, and it is drawn again on each later emission.
        viewModel?.dataModel?.removeObservers(viewLifecycleOwner)
        viewModel?.dataModel?.observe(viewLifecycleOwner) { data ->
            if (fromArgs) channels = mutableListOf()
            // extra_3 and app_ads are read on every emission, whichever list is being shown.
            if (!data.extra_3.isNullOrEmpty()) {
                extraValue = data.extra_3!!
            }

            // Each slot's provider is looked up in app_ads. Location2Top, Location2Bottom and
            // AfterVideo go into the shared AdsConfig object, while BeforeVideo and native stay in
            // this fragment. If adsManager is null, toString gives the text "null", which does not
            // match "none".
            if (!data.app_ads.isNullOrEmpty()) {
                beforeVideoProvider =
                    adsManager?.getAdProvider(data.app_ads!!, "BeforeVideo").toString()
                nativeAdProvider = adsManager?.getAdProvider(data.app_ads!!, "native").toString()
                AdsConfig.location2TopProvider = adsManager?.getAdProvider(data.app_ads!!, "Location2Top").toString()
                AdsConfig.location2BottomProvider = adsManager?.getAdProvider(data.app_ads!!, "Location2Bottom").toString()
                AdsConfig.locationAfter = adsManager?.getAdProvider(data.app_ads!!, "AfterVideo").toString()
                // For startapp, the before-video ad is shown only while AdsConfig.videoFinish is
                // true, and the flag is cleared here. Any other provider is shown on every
                // emission, which includes each menu filter.
                if (beforeVideoProvider.equals("startapp", ignoreCase = true)){
                    if (AdsConfig.videoFinish == true){
                        AdsConfig.videoFinish = false
                        adsManager?.showAd(beforeVideoProvider, "BeforeVideo", null, null, null,null)
                    }
                }else{
                    adsManager?.showAd(beforeVideoProvider, "BeforeVideo", null, null, null,null)
                }

            }
            // A null or empty list and a list with no live channels both end in the empty view.
            if (!filteredChannels.isNullOrEmpty()) {
                binding?.emptyView?.visibility = View.GONE
                val liveChannels = mutableListOf<Channel?>()
                for (item in filteredChannels) {
                    // Only live == true is kept, so a null live counts as not live; selected is
                    // cleared on every channel that is shown.
                    if (item.live == true) {
                        item.selected = false
                        // channels was emptied at the start of this callback, so repeated
                        // emissions rebuild it instead of adding duplicates.
                        if (fromArgs) channels.add(item)
                        liveChannels.add(item)
                    }
                }
                if (liveChannels.isNotEmpty()) {
                    binding?.emptyView?.visibility = View.GONE
                    binding?.recyclerView?.visibility = View.VISIBLE
                    // Sorted by the date value with nulls first; for zero-padded "yyyy/MM/dd
                    // HH:mm" text this order is chronological.
                    if (liveChannels.size > 1) {
                        liveChannels.sortWith(compareBy { it?.date })
                    }


                    // The cast holds because liveChannels only ever received non-null channels.
                    val spacedList = applyAdSpacing(liveChannels as MutableList<Channel>)
                    // No adapter is built when context or adsManager is null; the recycler then
                    // gets a null adapter and shows no rows.
                    val channelAdapter = context?.let { ctx ->
                        adsManager?.let { ads ->
                            ChannelAdapter(
                                ctx,
                                this,
                                spacedList,
                                nativeAdProvider,
                                ads,
                            extraValue,
                                "channel"
                            )
                        }
                    }

                            // A fresh layout manager and adapter replace the previous ones on
                            // every emission.
                            binding?.recyclerView?.layoutManager =
                                LinearLayoutManager(context)
                            binding?.recyclerView?.adapter = channelAdapter
                            channelAdapter?.submitList(spacedList)

                } else {
                    binding?.recyclerView?.visibility = View.GONE
                    binding?.emptyView?.visibility = View.VISIBLE
                }
            } else {
                binding?.recyclerView?.visibility = View.GONE
                binding?.emptyView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * An event takes precedence over channels: its channel list is used even when null, which ends
     * in the empty view once data arrives. Without an event, an empty or missing channels argument
     * shows the empty view at once and registers no observer.
     */
    private fun loadChannelsFromArgs() {
        val args: ChannelFragmentArgs by navArgs()
        val event = args.event
        if (event != null) {
            // Passes the event to the layout's data binding.
            binding?.event = event
            applyFilteredChannels(args.event?.channels, true)
        } else {
            val channels = args.channels
            if (!channels.isNullOrEmpty()) {
                binding?.emptyView?.visibility = View.GONE
                applyFilteredChannels(args.channels?.toList(), true)
            } else {
                binding?.emptyView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Live channels of the arguments' list; the source for the top menu filters.
     */
    private var channels = mutableListOf<Channel>()

    /**
     * Takes scroll progress from 0 when expanded to 1 when collapsed. From 0.15 to 1 the expanded
     * title's alpha is (1 - progress) * 0.35, so 0.5 gives 0.175 and 1 gives 0. At exactly 0.15
     * the first branch applies.
     */
    private fun updateHeaderProgress(progress: Float) {
        if (progress in 0.15f..1.0f) {
            if (titleToolbarText.visibility != View.VISIBLE) {
                titleToolbarText.visibility = View.VISIBLE
            }
            titleToolbarText.alpha = ((1 - progress) * 0.35f)

        } else if (progress in 0.00f..0.15f) {
            titleToolbarText.alpha = 1.0f
            ivUserAvatar.alpha = 1.0f
        }
        // Below 0.8 the mode is MODE_EXPANDED, at or above it MODE_COLLAPSED.
        val currentStatePair: Pair<Int, Int> = if (progress < SCROLL_THRESHOLD) {
            Pair(
                MODE_EXPANDED, if (lastStatePair?.second != null) {
                    lastStatePair!!.second
                } else {
                    STATE_HIDDEN
                }
            )
        } else {
            Pair(
                MODE_COLLAPSED, if (lastStatePair?.second != null) {
                    lastStatePair!!.second
                } else {
                    STATE_HIDDEN
                }
            )
        }
        // The second member is copied from the last pair, so two pairs differ only when the mode
        // flips, and the first call only records a pair. Trace: 0.5 stores (EXPANDED, HIDDEN);
        // 0.85 differs, runs the collapse animation and stores (COLLAPSED, SHOWN); 0.9 then
        // matches and stores (COLLAPSED, HIDDEN).
        if (lastStatePair != null && lastStatePair != currentStatePair) {
            when (currentStatePair.first) {
                MODE_EXPANDED -> {
                    // Returning to expanded puts the avatar back at its horizontal start, sets the
                    // toolbar background to transparent and shows toolbarTitle in place of the
                    // single title.
                    ivUserAvatar.translationX = 0f
                    context?.let { ctx ->
                        val transparent = ContextCompat.getColor(ctx, R.color.color_transparent)
                        binding?.toolbarBackground?.setBackgroundColor(transparent)
                    }
                    titleToolbarTextSingle.visibility = View.GONE
                    binding?.toolbarTitle?.visibility = View.VISIBLE
                }

                MODE_COLLAPSED -> {
                    // The titles are swapped only when toolbarBackground exists, because those
                    // steps sit inside this let.
                    binding?.toolbarBackground?.let {
                        it.alpha = 0f
                        it.setBackgroundColor(
                            ContextCompat.getColor(
                                it.context,
                                R.color.color_transparent
                            )
                        )
                        // The background alpha goes from 0 to 1 over 250 ms, and the single title
                        // fades in over 500 ms.
                        it.animate()
                            .setDuration(250)
                            .alpha(1f)
                        binding?.toolbarTitle?.visibility = View.GONE
                        titleToolbarTextSingle.visibility = View.VISIBLE
                        titleToolbarTextSingle.alpha = 0f
                        titleToolbarTextSingle.animate()
                            .setDuration(500)
                            .alpha(1f)
                    }
                }
            }

            lastStatePair = Pair(currentStatePair.first, STATE_SHOWN)
        } else {
            lastStatePair = Pair(currentStatePair.first, STATE_HIDDEN)
        }
        // Past initialScrollFraction the avatar shrinks linearly. With fraction 0.9 and scale 10,
        // progress 0.95 gives properProgress 0.5, so a 200 px avatar collapsing toward 80 px
        // becomes 140 px.
        if (progress > initialScrollFraction) {
            val properProgress = (progress - initialScrollFraction) * scrollScale
            val newImageSize =
                expandedImageSize - (expandedImageSize - collapsedImageSize) * properProgress
            // The new size is written into the existing layoutParams in place; this branch has no
            // setLayoutParams call.
            val layoutParams = ivUserAvatar.layoutParams
            layoutParams.height = Math.round(newImageSize)
            layoutParams.width = Math.round(newImageSize)
            // The text size in px follows progress, so it changes on every call; changing a
            // TextView's text size requests a layout pass, and the avatar's edited params apply
            // during that pass.
            invisibleTextViewWorkAround.setTextSize(TypedValue.COMPLEX_UNIT_PX, progress)
            // Moves the avatar left by up to half the width left beside it and vertically toward
            // the toolbar; both moves scale with properProgress, so they are zero where shrinking
            // starts.
            ivUserAvatar.translationX =
                ((appBarLayout.width - avatarMargin - newImageSize) / -2) * properProgress
            ivUserAvatar.translationY = (toolbar.height - toolbarOffset - newImageSize) * properProgress
        }

        else {
            val layoutParams = ivUserAvatar.layoutParams
            // At or below initialScrollFraction the expanded size is restored, and only when it
            // differs, so no layout is requested needlessly.
            if (layoutParams.height != expandedImageSize.toInt()) {
                layoutParams.height = expandedImageSize.toInt()
                layoutParams.width = expandedImageSize.toInt()
                ivUserAvatar.setLayoutParams(layoutParams)
            }
            ivUserAvatar.translationX = 0f
        }
    }

    /**
     * Each item builds a subset of channels from the current time and passes it to
     * applyFilteredChannels without fromArgs, so channels keeps the full list. When channels is
     * empty nothing is applied and the shown list stays. Known ids return true to mark the click
     * as handled, and any other id returns false.
     */
    private fun showTopMenu(view: View) {
        val popupMenu = context?.let { PopupMenu(it, view) }

        popupMenu?.apply {

            menuInflater?.inflate(R.menu.top_menu, menu)

            setOnMenuItemClickListener { menuItem ->
                when (menuItem?.itemId) {

                    R.id.live -> {

// Now is formatted and parsed back so its seconds are dropped, which puts it at the same minute
// precision as the channel dates.
val liveChannels = mutableListOf<Channel>()

                        val currentTime = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).format(Date())
                        val date = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).parse(
                            currentTime
                        )

                        val calendar = Calendar.getInstance()
                        if (date != null) {
                            calendar.time = date
                        }
                        val hourNow = calendar[Calendar.HOUR_OF_DAY]
                        val minuteNow = calendar[Calendar.MINUTE]
                        val dayNow = calendar[Calendar.DAY_OF_MONTH]
                        if (channels.isNotEmpty()) {
                            for (item in channels) {
                                // Channels without a date are skipped.
                                if (item.date.isNullOrEmpty() == false) {
                                    try {

                                        val dateFormat = SimpleDateFormat(
                                            "yyyy/MM/dd HH:mm",
                                            Locale.getDefault()
                                        )
                                        // The date is read as UTC, then formatted and read again
                                        // in the device zone, so mCal's fields give the local
                                        // start time. 18:30 UTC on a UTC+2 device yields 20:30.
                                        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                        val occurredDate = item.date?.let { dateFormat.parse(it) }
                                        dateFormat.timeZone = TimeZone.getDefault()
                                        val formattedDate = occurredDate?.let { dateFormat.format(it) }
                                        val parsedDate = formattedDate?.let { dateFormat.parse(it) }
                                        val mCal = Calendar.getInstance()
                                        mCal.time = parsedDate as Date
                                        val hourApi = mCal[Calendar.HOUR_OF_DAY]
                                        val mins = mCal[Calendar.MINUTE]
                                        val dayApi = mCal[Calendar.DAY_OF_MONTH]

                                        // started earlier today: same hour, or up to two hours ago
                                        if (dayNow == dayApi && calendar[Calendar.MONTH] == mCal[Calendar.MONTH] && calendar[Calendar.YEAR] == mCal[Calendar.YEAR]) {
                                            // Only the same date is matched, so a start before
                                            // local midnight never counts after it.
                                            if (hourNow == hourApi) {
                                                // In the same hour a channel counts only after its
                                                // start minute, so one starting this very minute is
                                                // not yet kept; start 20:10 with now 20:25 is kept.
                                                if (minuteNow > mins) {
                                                    val time = minuteNow - mins
                                                    if (time >= 0) {
                                                        liveChannels.add(item)
                                                    }
                                                }
                                            } else if (hourNow > hourApi) {
                                                // Two hours apart, the minutes since start are 60 -
                                                // mins + minuteNow + 60, kept up to 110. Start 18:30
                                                // with now 20:10 gives 30 + 10 + 60 = 100, kept;
                                                // start 18:00 with now 20:55 gives 175, not kept.
                                                if (hourNow - hourApi == 2) {
                                                    val time = (60 - mins) + minuteNow + 60
                                                    if (time in 0..110) {
                                                        liveChannels.add(item)
                                                    }
                                                } else if (hourNow - hourApi == 1) {
                                                    // One hour apart: start 19:45 with now 20:05 gives
                                                    // 15 + 5 = 20, kept; start 19:00 with now 20:55
                                                    // gives 115, over 110, not kept.
                                                    val time = (60 - mins) + minuteNow
                                                    if (time in 0..110) {
                                                        liveChannels.add(item)
                                                    }
                                                }
                                            }
                                        }
                                    } catch (e: ParseException) {
                                        // An unparseable date is logged, and only that channel is
                                        // skipped.
                                        Log.d("Exception", "" + e.message)
                                    }
                                }

                            }
                            // fromArgs is left false, so channels stays the full source for the
                            // next filter.
                            applyFilteredChannels(liveChannels.toList())
                        }
                        true
                    }

                    R.id.within_few_minutes -> {
// Uses the same time handling as the live filter, but here the start must lie ahead of now.
val liveChannels = mutableListOf<Channel>()

                        val currentTime = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).format(Date())
                        val date = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).parse(
                            currentTime
                        )
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val hourNow = calendar[Calendar.HOUR_OF_DAY]
                        val minuteNow = calendar[Calendar.MINUTE]
                        val dayNow = calendar[Calendar.DAY_OF_MONTH]
                        if (channels.isNotEmpty()) {
                            for (item in channels) {
                                if (item.date.isNullOrEmpty() == false) {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy/MM/dd HH:mm",
                                            Locale.getDefault()
                                        )
                                        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                        val occurredDate = item.date?.let { dateFormat.parse(it) }
                                        dateFormat.timeZone = TimeZone.getDefault()
                                        val formattedDate = occurredDate?.let { dateFormat.format(it) }
                                        val parsedDate = formattedDate?.let { dateFormat.parse(it) }
                                        val mCal = Calendar.getInstance()
                                        mCal.time = parsedDate as Date
                                        val hourApi = mCal[Calendar.HOUR_OF_DAY]
                                        val minuteApi = mCal[Calendar.MINUTE]
                                        val dayApi = mCal[Calendar.DAY_OF_MONTH]

                                        // starts today within the next 30 minutes
                                        if (dayNow == dayApi && calendar[Calendar.MONTH] == mCal[Calendar.MONTH] && calendar[Calendar.YEAR] == mCal[Calendar.YEAR]) {
                                            // In the same hour the start must be 0 to 30 minutes
                                            // ahead; with now 20:10, a start at 20:40 is kept and
                                            // one at 20:41 is not.
                                            if (hourApi - hourNow == 0) {
                                                if (minuteApi - minuteNow >= 0) {
                                                    if (minuteApi - minuteNow < 31) {
                                                        liveChannels.add(item)
                                                    }
                                                }
                                            } else if (hourApi - hourNow == 1) {
                                                if (minuteNow <= 60) {
                                                    // In the next hour the minutes ahead are 60 -
                                                    // minuteNow + minuteApi; now 20:50 with start 21:10
                                                    // gives 20, kept; now 20:40 with start 21:15 gives
                                                    // 35, not kept.
                                                    val time = 60 - minuteNow + minuteApi
                                                    if (time in 0..30) {
                                                        liveChannels.add(item)
                                                    }
                                                }
                                            }

                                        }
                                    } catch (e: ParseException) {
                                        Log.d("Exception", "" + e.message)
                                    }
                                }

                            }
                            applyFilteredChannels(liveChannels.toList())
                        }
                        true
                    }

                    R.id.more_than_an_hour -> {
// Keeps only channels that start in the next clock hour and at most 60 minutes ahead; starts later
// in the current hour, or two or more hours ahead, are not kept.
val liveChannels = mutableListOf<Channel>()

                        val currentTime = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).format(Date())
                        val date = SimpleDateFormat(
                            "yyyy/MM/dd HH:mm",
                            Locale.getDefault()
                        ).parse(
                            currentTime
                        )
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        val hourNow = calendar[Calendar.HOUR_OF_DAY]
                        val minuteNow = calendar[Calendar.MINUTE]
                        val dayNow = calendar[Calendar.DAY_OF_MONTH]
                        if (channels.isNotEmpty()) {
                            for (item in channels) {
                                if (item.date.isNullOrEmpty() == false) {
                                    try {
                                        val dateFormat = SimpleDateFormat(
                                            "yyyy/MM/dd HH:mm",
                                            Locale.getDefault()
                                        )
                                        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                                        val occurredDate = item.date?.let { dateFormat.parse(it) }
                                        dateFormat.timeZone = TimeZone.getDefault()
                                        val formattedDate = occurredDate?.let { dateFormat.format(it) }
                                        val parsedDate = formattedDate?.let { dateFormat.parse(it) }
                                        val mCal = Calendar.getInstance()
                                        mCal.time = parsedDate as Date
                                        val hourApi = mCal[Calendar.HOUR_OF_DAY]
                                        val minuteApi = mCal[Calendar.MINUTE]
                                        val dayApi = mCal[Calendar.DAY_OF_MONTH]

                                        // starts today in the next hour
                                        if (dayNow == dayApi && calendar[Calendar.MONTH] == mCal[Calendar.MONTH] && calendar[Calendar.YEAR] == mCal[Calendar.YEAR]) {
                                            if (hourApi - hourNow == 1) {
                                                if (minuteNow <= 60) {
                                                    // Now 20:15 with start 21:00 gives 45, kept; with
                                                    // start 21:20 it gives 65, not kept.
                                                    val time = 60 - minuteNow + minuteApi
                                                    if (time >= 0 && time < 61) {
                                                        liveChannels.add(item)
                                                    }
                                                }
                                            }

                                        }
                                    } catch (e: ParseException) {
                                        Log.d("Exception", "" + e.message)
                                    }
                                }

                            }
                            applyFilteredChannels(liveChannels.toList())
                        }
                        true
                    }

                    else -> false
                }
            }
        }
        // The menu is shown only when a context was available to build it.
        popupMenu?.show()
    }
}
