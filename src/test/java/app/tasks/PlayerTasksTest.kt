/*
 * Runs four player tasks against one Player and records what every listener sees in one list, so
 * the assertion checks both delivery and order.
 */
package app.tasks

import analytics.AnalyticsEvent
import bridge.VideoOutput
import common.TaggedPair
import common.ValueHolder
import mediacore.PlaybackError
import mediacore.VideoDimensions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import player.Player
import player.PlayerEvent
import player.PlayerListenerProxy
import player.VideoSizeEvent

@RunWith(RobolectricTestRunner::class)
class PlayerTasksTest {
    @Test
    fun playerTasksReachTheirListeners() {
        val player = Player()
        val holder = ValueHolder(PlayerListenerProxy(player))
        val size = VideoDimensions(640, 360)
        val event = PlayerEvent()
        val error = PlaybackError("decoder failed")
        val got = ArrayList<Any?>()
        // There are two event listeners, so task 27's event shows up twice.
        player.eventListeners.add { got.add(it) }
        player.eventListeners.add { got.add(it) }
        // A listener of event 25 reads the player's size, which must already be the new one.
        player.listeners.listeners.add { id, sent -> got.addAll(listOf(id, player.videoSize, (sent as VideoSizeEvent).videoSize)) }
        player.analytics.listeners.add { _, id, sent -> got.addAll(listOf(id, (sent as AnalyticsEvent).kind)) }

        // Task 26 hands the size to the VideoOutput inside the tagged pair.
        TaskRunnable(26, TaggedPair(0, null, VideoOutput { got.add(it) }), size).run()
        TaskRunnable(27, holder, event).run()
        TaskRunnable(28, holder, size).run()
        TaskRunnable(-1, holder, error).run()

        // Order: the video output, both event listeners, then the size listener before the
        // analytics listener; the error reaches no recorded listener.
        assertEquals(listOf(size, event, event, 25, size, size, 1017, 16), got)
        assertSame(error, player.playerError)
    }
}
