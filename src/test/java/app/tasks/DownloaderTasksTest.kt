/*
 * Checks the download worker's background Dart callback: task 16 starts it at most once per shared
 * engine and wires the worker to the channel, and task 17 sends progress over that channel. The
 * engine is static, so the test clears it before each part; the stub executor records started
 * callbacks and received messages, and lets the test send as the Dart side.
 */
package app.tasks

import android.content.Context
import codecs.MessageCodec
import io.flutter.view.FlutterCallbackInformation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import vn.hunghd.flutterdownloader.DownloadWorker

@RunWith(RobolectricTestRunner::class)
class DownloaderTasksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val channelName = "vn.hunghd/downloader_background"
    private val codec = MessageCodec(null)

    @Test
    fun task16StartsTheCallbackOnceAndTask17SendsProgress() {
        DownloadWorker.backgroundFlutterEngine = null
        val unknown = DownloadWorker(context)
        TaskRunnable(16, unknown, context).run()
        assertNull(unknown.backgroundChannel)
        // With no handle saved the callback lookup fails, so no channel is made and this is
        // logged.
        assertEquals("Fatal: failed to find callback", ShadowLog.getLogsForTag("DownloadWorker").last().msg)
        TaskRunnable(17, unknown, arrayListOf<Any?>(1)).run()
        // The engine exists even so, but without a channel nothing reaches Dart.
        assertEquals(0, DownloadWorker.backgroundFlutterEngine!!.executor.received.size)

        DownloadWorker.backgroundFlutterEngine = null
        val handle = FlutterCallbackInformation.register(FlutterCallbackInformation("callbackDispatcher"))
        // Task 16 reads this handle to find the callback to start.
        context.getSharedPreferences("vn.hunghd.downloader.pref", Context.MODE_PRIVATE).edit().putLong("callback_dispatcher_handle_key", handle).commit()
        TaskRunnable(16, DownloadWorker(context), context).run()
        val engine = DownloadWorker.backgroundFlutterEngine!!
        val worker = DownloadWorker(context)
        // A second worker reuses the same engine, and the callback is not started again.
        TaskRunnable(16, worker, context).run()

        assertSame(engine, DownloadWorker.backgroundFlutterEngine)
        val started = engine.executor.started.single()
        assertEquals("flutter_assets", started.appBundlePath)
        assertSame(FlutterCallbackInformation.lookupCallbackInformation(handle), started.callbackInfo)
        engine.executor.sendFromDart(channelName, codec.encode(listOf("didInitializeDispatcher", null)))
        // The stub keeps one handler per channel, the last one set, so the call reaches this
        // worker.
        assertEquals(listOf("didInitializeDispatcher"), worker.calls)

        TaskRunnable(17, worker, arrayListOf<Any?>("task-1", 50)).run()
        val (channel, message) = engine.executor.received.single()
        assertEquals(channelName to listOf("", listOf("task-1", 50)), channel to codec.decode(message))
    }
}
