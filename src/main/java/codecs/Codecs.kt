/*
 * Converts messages to UTF-8 JSON bytes and back, with null passing through as null. Lists become
 * arrays, maps become objects with stringified keys, and TilePoints become {"x", "y"} objects. A
 * JsChannel becomes its identifier. Decoding gives back only lists, maps and plain values, so
 * those special types return as maps or numbers, not objects.
 */
package codecs

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import plugins.TilePoint
import webview.InstanceManager
import webview.JsChannel

/** Turns messages into JSON bytes and back; a [JsChannel] travels as its identifier in [instanceManager]. */
class MessageCodec(private val instanceManager: InstanceManager?) {
    fun encode(message: Any?): ByteArray? = if (message == null) null else toJson(message).toString().toByteArray()

    fun decode(bytes: ByteArray?): Any? = if (bytes == null) null else fromJson(JSONTokener(String(bytes)).nextValue())

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is List<*> -> JSONArray().also { array -> value.forEach { array.put(toJson(it)) } }
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (key, item) -> json.put(key.toString(), toJson(item)) } }
        is TilePoint -> toJson(mapOf("x" to value.x, "y" to value.y))
        is JsChannel -> instanceManager!!.getIdentifier(value)!!
        else -> value
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        else -> value
    }
}

/**
 * The shared codec has no instance manager, so encoding a JsChannel through it throws.
 */
object CodecProvider {
    private val codec = MessageCodec(null)

    /** The maps API's codec. */
    @JvmStatic
    fun get(): MessageCodec = codec
}
