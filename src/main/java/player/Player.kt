/*
 * Holds a player's listener lists, its current video size, its last error and an analytics
 * collector. ListenerSet passes each listener an event id and a payload, in the order the
 * listeners were added. VideoSizeEvent carries a size to listeners that take a PlayerEvent.
 */
package player

import analytics.AnalyticsCollector
import mediacore.PlaybackError
import mediacore.VideoDimensions

open class PlayerEvent

class VideoSizeEvent(@JvmField val videoSize: VideoDimensions) : PlayerEvent()

/** Gives each listener the id and the payload of an event. */
class ListenerSet {
    @JvmField val listeners = ArrayList<(Int, Any?) -> Unit>()

    fun sendEvent(eventId: Int, event: Any?) {
        // Runs synchronously; adding a listener during dispatch makes the loop throw
        // ConcurrentModificationException.
        for (listener in listeners) listener(eventId, event)
    }
}

class Player {
    @JvmField val eventListeners = ArrayList<(PlayerEvent) -> Unit>()
    @JvmField val listeners = ListenerSet()
    @JvmField var videoSize: VideoDimensions? = null
    @JvmField var playerError: PlaybackError? = null
    @JvmField val analytics = AnalyticsCollector()
}

class PlayerListenerProxy(@JvmField val player: Player)
