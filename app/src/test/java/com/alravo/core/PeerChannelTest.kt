/*
 * Connects two PeerChannel instances inside one process, with the test carrying each signal JSON
 * from one side's listener to the other peer. Side queues every signal it is given, marks when its
 * channel opens, and can hold incoming binary messages on a latch. connect first blocks the
 * answerer's single-thread executor. It then hands the answerer the offer and one candidate,
 * releases the executor, gives the answer back to the offerer and waits for both sides to open
 * before the test body runs. Both channels close and the executor shuts down afterwards, even when
 * a step fails.
 */
package com.alravo.core

import com.alravo.core.P2pRun.Companion.waitFor
import com.alravo.core.p2p.PeerChannel
import com.alravo.core.p2p.PeerChannelListener
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Two trickle channels whose signals the test hands over, as the Tracker relays them. */
@RunWith(RobolectricTestRunner::class)
class PeerChannelTest {
    private class Side : PeerChannelListener {
        val signals = LinkedBlockingQueue<JsonObject>()
        /**
         * Set on a channel callback thread and polled by waitFor on the test thread.
         */
        @Volatile
        var open = false
        @Volatile
        var gate: CountDownLatch? = null
        override fun onSignal(data: JsonObject) {
            signals.add(data)
        }

        override fun peerChannelDidOpen() {
            open = true
        }

        override fun didReceiveBinaryMessage(data: ByteBuffer) {
            gate?.await()
        }

        override fun peerChannelDidDisconnect() {}
        override fun peerChannelDidFail() {}
        override fun peerChannelDidClose() {}
        override fun didReceiveJSONMessage(json: JsonObject) {}
    }

    /**
     * Waits at most 5 s for each signal, and a timeout throws through the !!; signals of other
     * types polled on the way are dropped, not requeued.
     */
    private fun Side.next(type: String) =
        generateSequence { signals.poll(5, TimeUnit.SECONDS)!! }.first { it.get("type").asString == type }

    /**
     * The answerer's executor is busy while A's offer and first candidate arrive; B's own candidates
     * are never handed to A, so only the candidate that B kept can connect them.
     */
    private fun connect(use: (PeerChannel, Side, PeerChannel, Side) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()
        val busy = CountDownLatch(1)
        // This task occupies the only thread, so every task b queues waits until busy is counted
        // down.
        executor.execute { busy.await() }
        val sideA = Side()
        val sideB = Side()
        val a = PeerChannel("a", true, sideA, true, arrayListOf())
        val b = PeerChannel("b", false, sideB, true, arrayListOf(), executor)
        try {
            b.onReceiveSignal(sideA.next("offer"))
            b.onReceiveSignal(sideA.next("candidate"))
            busy.countDown()
            a.onReceiveSignal(sideB.next("answer"))
            waitFor(5000) { sideA.open && sideB.open }
            use(a, sideA, b, sideB)
        } finally {
            a.close()
            b.close()
            executor.shutdown()
        }
    }

    @Test
    fun candidateArrivingBeforeTheQueuedOfferRunsIsKept() = connect { a, _, b, _ ->
        waitFor { a.isConnected && b.isConnected }
    }

    @Test
    fun everyWriteWaitingOnAFullBufferIsAnswered() = connect { _, sideA, b, _ ->
        sideA.gate = CountDownLatch(1) // A takes nothing in yet, so B's buffer stays above 64 KiB
        val answers = CopyOnWriteArrayList<Boolean>()
        // Each 70000-byte write on its own exceeds 65536 bytes; the answers list must end as
        // exactly two true values, in order.
        repeat(2) { b.write(ByteBuffer.allocate(70000)) { ok -> answers.add(ok) } }
        sideA.gate!!.countDown()
        waitFor(5000) { answers == listOf(true, true) }
    }
}
