package channels

import codecs.MessageCodec
import common.MessageChannel

/** The Flutter engine's binary messenger, handed in by the engine. */
interface Messenger {
    /** Sends [message] on [channel]; [reply], when given, gets the answer's bytes, or null when none came. */
    fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?)

    fun setMessageHandler(channel: String, handler: ((ByteArray?) -> Unit)?)
}

/** Takes method calls that the Dart side makes on a [CallChannel]. */
interface CallHandler {
    fun onMethodCall(method: String, arguments: Any?)
}

/** A method channel: each call travels as [method, arguments]. */
class CallChannel(private val messenger: Messenger, private val name: String) {
    /**
     * This codec has no instance manager, so arguments holding a JsChannel cannot be encoded.
     */
    private val codec = MessageCodec(null)

    fun setHandler(handler: CallHandler) {
        // A message that is not a list of a method name and its arguments throws a cast error.
        messenger.setMessageHandler(name) { message ->
            val call = codec.decode(message) as List<*>
            handler.onMethodCall(call[0] as String, call[1])
        }
    }

    fun invokeMethod(method: String, arguments: Any?, result: ((Any?) -> Unit)?) {
        // A new MessageChannel is made for each call. The result callback, when given, gets the
        // decoded answer.
        MessageChannel(messenger, name, codec, null, 0).send(listOf(method, arguments), result)
    }
}
