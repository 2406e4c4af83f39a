/*
 * A DataChannel for DASH streams that adds nothing of its own: every constructor argument goes
 * straight to the base class, which runs the connection and all messaging.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.SeedPeerPool

class DashChannel(
    nodeId: String, peerId: String, initiator: Boolean, config: P2pConfig, listener: DataChannelListener,
    live: Boolean, channelId: String, intermediator: String?, overloaded: Boolean, pool: SeedPeerPool?
) : DataChannel(nodeId, peerId, initiator, config, listener, live, channelId, intermediator, overloaded, pool)
