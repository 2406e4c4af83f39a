package com.brivavan.live.football.tv

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brivavan.live.football.tv.models.Channel

/** What Safe Args would generate for nav_graph's global action to the player. */
class NavGraphDirections private constructor() {
    /** An action of the graph with its arguments. */
    class Action(private val actionId: Int, private val arguments: Bundle) : NavDirections {
        override fun getActionId(): Int = actionId
        override fun getArguments(): Bundle = arguments
    }

    companion object {
        fun actionGlobalPlayerFragment(channel: Channel): NavDirections =
            Action(R.id.action_global_playerFragment, Bundle().apply { putSerializable("channel", channel) })
    }
}
