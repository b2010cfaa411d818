// Stand-in for the flutter_downloader plugin's worker: the members the background callback uses. It
// handles calls on its background channel by keeping each method's name.
package vn.hunghd.flutterdownloader

import android.content.Context
import android.util.Log
import channels.CallChannel
import channels.CallHandler
import engine.BackgroundEngine
import java.util.concurrent.atomic.AtomicBoolean

class DownloadWorker(@JvmField val applicationContext: Context) : CallHandler {
    @JvmField var backgroundChannel: CallChannel? = null
    @JvmField val calls = ArrayList<String>()

    fun log(message: String) {
        Log.e("DownloadWorker", message)
    }

    /**
     * Only records the name; no reply is sent.
     */
    override fun onMethodCall(method: String, arguments: Any?) {
        calls.add(method)
    }

    companion object {
        @JvmField val isolateStarted = AtomicBoolean(false)
        @JvmField var backgroundFlutterEngine: BackgroundEngine? = null
    }
}
