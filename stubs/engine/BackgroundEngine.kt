// Stand-in for a Flutter engine (a host program). Its Dart executor is the messenger for channels
// on this engine; the stand-in Dart side keeps what it receives and can call back.
package engine

import android.content.Context
import channels.Messenger
import support.FlutterBridge

class BackgroundEngine(context: Context, args: Array<String>?, automaticallyRegisterPlugins: Boolean) {
    @JvmField val executor = DartExecutor()
}

class DartExecutor : Messenger {
    /** The Dart callbacks started on this engine. */
    @JvmField val started = ArrayList<FlutterBridge>()

    /** Each message the Dart side received, with its channel. */
    @JvmField val received = ArrayList<Pair<String, ByteArray?>>()
    private val handlers = HashMap<String, (ByteArray?) -> Unit>()

    /**
     * Only records the callback; a Flutter engine would start running it in Dart.
     */
    fun executeCallback(callback: FlutterBridge) {
        started.add(callback)
    }

    override fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?) {
        received.add(channel to message)
        reply?.invoke(null)
    }

    override fun setMessageHandler(channel: String, handler: ((ByteArray?) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side sends [message] on [channel]. */
    fun sendFromDart(channel: String, message: ByteArray?) {
        handlers[channel]?.invoke(message)
    }
}
