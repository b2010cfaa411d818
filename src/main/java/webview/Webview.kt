/*
 * Assigns objects numeric ids and pairs a messenger with a codec built from that InstanceManager;
 * JsChannel reaches both through its api and registrar.
 */
package webview

import channels.Messenger
import codecs.MessageCodec
import java.util.IdentityHashMap

class InstanceManager {
    private val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Keys compare by identity and are never removed, so ids run 0, 1, 2 in order of first add,
     * and re-adding an object returns its old id.
     */
    fun addInstance(instance: Any): Long = identifiers.getOrPut(instance) { identifiers.size.toLong() }

    fun getIdentifier(instance: Any): Long? = identifiers[instance]

    fun containsInstance(instance: Any): Boolean = identifiers.containsKey(instance)
}

class ProxyApiRegistrar(@JvmField val messenger: Messenger, @JvmField val instanceManager: InstanceManager) {
    private val codec = MessageCodec(instanceManager)

    fun getCodec(): MessageCodec = codec
}

class JsChannelApi(@JvmField val registrar: ProxyApiRegistrar)

/** A JavaScript channel whose messages go to the Dart side. */
class JsChannel(@JvmField val api: JsChannelApi)
