package support

import android.content.res.AssetManager
import bridge.LoaderHolder
import io.flutter.embedding.engine.loader.FlutterApplicationInfo
import io.flutter.view.FlutterCallbackInformation

/**
 * Either the app's Flutter injector, [instance], whose [loaderHolder] holds Flutter's loader
 * settings, or a Dart callback to run: the app's assets, its bundle path and the callback.
 */
class FlutterBridge(
    @JvmField val assets: AssetManager?,
    @JvmField val appBundlePath: String?,
    @JvmField val callbackInfo: FlutterCallbackInformation?
) {
    @JvmField var loaderHolder: LoaderHolder? = null

    companion object {
        /**
         * Built once with no assets, path or callback info; only its loaderHolder is set.
         */
        private val injector = FlutterBridge(null, null, null).also { it.loaderHolder = LoaderHolder(FlutterApplicationInfo()) }

        @JvmStatic
        fun instance(): FlutterBridge = injector
    }
}
