/*
 * HeaderBuilder gathers header values by normalized name in first-seen order and freezes them into
 * an ImmutableListMultimap; RtspMessenger starts every request with its CSeq constructor.
 * MessageChannel encodes a message with its codec, sends it through the messenger, and decodes the
 * reply bytes before passing them to the caller's callback. The rest are small holders and a
 * helper that calls listeners in turn.
 */
package common

import channels.Messenger
import codecs.MessageCodec
import collect.ArrayImmutableMap
import collect.ImmutableList
import collect.ImmutableListMultimap
import plugins.MapsCallbacks
import rtsp.RtspHeaders

/** Collects RTSP header values under their normalized names. */
class HeaderBuilder(kind: Int) {
    /**
     * Insertion order is kept, so built headers list CSeq, User-Agent and Session before any
     * extras.
     */
    private val headers = LinkedHashMap<String, ArrayList<String>>()

    /** The headers every client message starts with. */
    constructor(cseq: Int, userAgent: String, sessionId: String?) : this(0) {
        add("CSeq", cseq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String): HeaderBuilder {
        // Name and value are both trimmed. A name seen again after normalizing gets the new value
        // appended, so its values stay in the order they were added.
        headers.getOrPut(RtspHeaders.normalizeName(name.trim())) { ArrayList() }.add(value.trim())
        return this
    }

    /** Takes "Name: value" lines. */
    fun addAll(lines: List<String>): HeaderBuilder {
        for (line in lines) {
            // Splits at the first colon, so "Range: npt=0-" gives Range and "npt=0-". A line with
            // no colon gives -1 here, and substring then throws.
            val colon = line.indexOf(':')
            add(line.substring(0, colon), line.substring(colon + 1))
        }
        return this
    }

    fun build(): ImmutableListMultimap<String, String> {
        // Names and value lists alternate, so two headers give a four-slot array such as [CSeq,
        // [0], User-Agent, [example]].
        val alternating = arrayOfNulls<Any?>(2 * headers.size)
        var i = 0
        for ((name, values) in headers) {
            alternating[i++] = name
            alternating[i++] = ImmutableList.copyOf(values)
        }
        return ImmutableListMultimap(ArrayImmutableMap.create(headers.size, alternating, null))
    }
}

class MessageChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: MessageCodec,
    taskQueue: Any?,
    kind: Int
) {
    fun send(message: Any?, reply: ((Any?) -> Unit)?) {
        // The reply, when given, receives the decoded answer; null answer bytes decode to null.
        messenger.send(name, codec.encode(message), reply?.let { { answer: ByteArray? -> it(codec.decode(answer)) } })
    }
}

class TaggedPair(@JvmField val tag: Int, @JvmField val first: Any?, @JvmField val second: Any?) {
    companion object {
        @JvmStatic
        fun <E> dispatch(listeners: Iterable<(E) -> Unit>, event: E) {
            // Calls each listener in turn with the same event.
            for (listener in listeners) listener(event)
        }
    }
}

class TileOverlayRef(@JvmField val api: MapsCallbacks, @JvmField val overlayId: String)

class ValueHolder(@JvmField var value: Any?)
