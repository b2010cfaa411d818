// Stand-in for the flutter_downloader plugin's worker: the members the background callback uses. It
// handles calls on its background channel by keeping each method's name.
package vn.hunghd.flutterdownloader

import android.content.Context
import android.util.Log
import channels.CallChannel
import channels.CallHandler
import engine.BackgroundEngine

class DownloadWorker(@JvmField val a: Context) : CallHandler {
    @JvmField var K: CallChannel? = null
    @JvmField val calls = ArrayList<String>()

    fun u(message: String) {
        Log.e("DownloadWorker", message)
    }

    override fun onMethodCall(method: String, arguments: Any?) {
        calls.add(method)
    }

    companion object {
        @JvmField val b0 = Any()
        @JvmField var d0: BackgroundEngine? = null
    }
}
