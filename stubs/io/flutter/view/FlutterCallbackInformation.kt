// Stand-in for the Flutter engine's registry of Dart callbacks (the engine is a host).
package io.flutter.view

/**
 * Real Flutter has no register; handles come from Dart.
 */
class FlutterCallbackInformation(@JvmField val callbackName: String) {
    companion object {
        private val callbacks = HashMap<Long, FlutterCallbackInformation>()

        @JvmStatic
        fun register(callback: FlutterCallbackInformation): Long {
            val handle = callbacks.size + 1L
            callbacks[handle] = callback
            return handle
        }

        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = callbacks[handle]
    }
}
