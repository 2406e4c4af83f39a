package com.brivavan.live.football.tv.ui.app.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brivavan.live.football.tv.NavGraphDirections
import com.brivavan.live.football.tv.R
import com.brivavan.live.football.tv.models.Event

/** What Safe Args would generate for eventFragment's action to the channel list. */
class EventFragmentDirections private constructor() {
    companion object {
        fun actionEventFragmentToChannelFragment(event: Event): NavDirections = NavGraphDirections.Action(
            R.id.action_eventFragment_to_channelFragment, Bundle().apply { putSerializable("event", event) })
    }
}
