package plugins

import android.util.Log
import channels.Messenger
import common.TileOverlayRef
import java.util.concurrent.CountDownLatch

class MapsCallbacks(@JvmField val messenger: Messenger, @JvmField val channelSuffix: String)

class TilePoint(@JvmField val x: Int, @JvmField val y: Int)

class TileRequest(@JvmField val owner: TileOverlayRef, @JvmField val zoom: Int) {
    @JvmField var tile: Any? = null
    @JvmField var error: Throwable? = null
    /**
     * Counted down once the outcome is stored. A thread awaiting it sees both tile and error.
     */
    @JvmField val done = CountDownLatch(1)
}

/** Kind 0 hands the outcome on to the [TileReplyHandler] it wraps; kind 1 stores it on the [TileRequest]. */
class TileReplyHandler(private val target: Any, private val kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(outcome: Result<Any?>) {
        // Kind 0 only forwards, so a chain of wrappers must end at a kind 1 handler.
        if (kind == 0) {
            (target as TileReplyHandler)(outcome)
            return
        }
        val request = target as TileRequest
        // On success the error is null. On failure the tile is null. Both are written before the
        // count-down.
        request.tile = outcome.getOrNull()
        request.error = outcome.exceptionOrNull()
        request.done.countDown()
    }
}

/** The outcome of JavaScriptChannel.postMessage: the app only needs a failure logged. */
class ReplyHandler(kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(outcome: Result<Any?>) {
        // A success is ignored.
        outcome.exceptionOrNull()?.let { Log.e("JavaScriptChannel", "postMessage failed", it) }
    }
}
