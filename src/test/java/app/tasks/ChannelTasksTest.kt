/*
 * Checks two tasks that talk to the Dart side through a Messenger: task 4 asks for a map tile and
 * keeps either the tile or a PigeonError, and task 15 forwards a JavaScript channel's message only
 * once that channel object has an identifier. DartSide records each decoded message with its
 * channel and replies with one fixed encoded answer, so each test sees both what was sent and how
 * the task handled the reply.
 */
package app.tasks

import channels.Messenger
import codecs.MessageCodec
import common.TileOverlayRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pigeon.PigeonError
import plugins.MapsCallbacks
import plugins.TilePoint
import plugins.TileRequest
import webview.InstanceManager
import webview.JsChannel
import webview.JsChannelApi
import webview.ProxyApiRegistrar

/** The Dart side: keeps each message it gets and answers with [answer]. */
class DartSide(private val answer: Any?) : Messenger {
    val sent = ArrayList<Pair<String, Any?>>()
    private val codec = MessageCodec(null)

    override fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?) {
        sent.add(channel to codec.decode(message))
        // The reply runs inside send, so its effects are in place before run() returns.
        reply?.invoke(codec.encode(answer))
    }

    override fun setMessageHandler(channel: String, handler: ((ByteArray?) -> Unit)?) {}
}

@RunWith(RobolectricTestRunner::class)
class ChannelTasksTest {
    private val tileChannel = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile"

    private fun askForTile(suffix: String, answer: Any?): Pair<DartSide, TileRequest> {
        val dart = DartSide(answer)
        val request = TileRequest(TileOverlayRef(MapsCallbacks(dart, suffix), "overlay"), 3)
        TaskRunnable(4, request, TilePoint(1, 2)).run()
        return dart to request
    }

    @Test
    fun task4SendsTheTileRequestAndStoresTheAnswerOrError() {
        val (dart, request) = askForTile("1", listOf(mapOf("width" to 256)))
        assertEquals("$tileChannel.1" to listOf("overlay", mapOf("x" to 1, "y" to 2), 3), dart.sent.single())
        assertEquals(mapOf("width" to 256), request.tile)
        // An empty suffix gives the bare channel name, with no trailing dot.
        assertEquals(tileChannel, askForTile("", listOf(1)).first.sent.single().first)
        // A three-item reply is code, message and details and gives that code; a list holding only
        // null gives null-error; a null reply gives channel-error.
        for ((answer, code) in listOf(listOf("bad-zoom", "no tile", null) to "bad-zoom", listOf(null) to "null-error", null to "channel-error")) {
            val failed = askForTile("", answer).second
            // The done latch is counted down on failure too, so a waiter is released either way.
            assertEquals(0L, failed.done.count)
            assertEquals(code, (failed.error as PigeonError).code)
        }
    }

    @Test
    fun task15ForwardsMessagesOfKnownChannelsOnly() {
        val dart = DartSide(listOf(null))
        val instances = InstanceManager()
        val channel = JsChannel(JsChannelApi(ProxyApiRegistrar(dart, instances)))
        TaskRunnable(15, channel, "hello").run()
        // The channel has no identifier yet, so nothing is sent.
        assertTrue(dart.sent.isEmpty())
        val id = instances.addInstance(channel)
        TaskRunnable(15, channel, "hello").run()
        // The test expects the identifier to come back decoded as an Int, hence toInt().
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage" to listOf(id.toInt(), "hello"), dart.sent.single())
    }
}
