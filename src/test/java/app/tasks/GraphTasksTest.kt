/*
 * Checks three Graph API tasks: task 13 posts the app install once per id and no longer after a
 * crash, task 14 runs request callbacks in order before batch callbacks, and task 21 passes a view
 * to the metadata observer.
 */
package app.tasks

import android.content.Context
import android.util.Pair
import android.widget.EditText
import com.facebook.appevents.AppEventsLoggerImpl
import com.facebook.appevents.aam.MetadataViewObserver
import crash.CrashGuard
import graphapi.GraphApiServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.ApiResponse
import sdk.BatchCallback
import sdk.FacebookSdk
import sdk.GraphRequestBatch
import sdk.RequestCallback

@RunWith(RobolectricTestRunner::class)
class GraphTasksTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun task13PostsTheInstallOnceAndOnlyWhileNotCrashing() {
        val pings = context.getSharedPreferences("com.facebook.sdk.attributionTracking", Context.MODE_PRIVATE)
        GraphApiServer.posts.clear()
        // The stub server answers the next post with an error, so no ping is stored for 9.
        GraphApiServer.failNext("unavailable")
        TaskRunnable(13, context, "9").run()
        assertFalse(pings.contains("9ping"))

        AppEventsLoggerImpl.setInstallReferrer("utm_source=ad")
        TaskRunnable(13, context, "123").run()
        // The second run finds 123ping and posts nothing.
        TaskRunnable(13, context, "123").run()
        // The failed post for 9 is still recorded by the server.
        assertEquals(listOf("9/activities", "123/activities"), GraphApiServer.posts.map { it.first })
        val parameters = GraphApiServer.posts[1].second
        assertEquals("MOBILE_APP_INSTALL", parameters.getString("event"))
        // The referrer set above is in the post, though the stub builder's fields do not include
        // it.
        assertEquals("utm_source=ad", parameters.getString("install_referrer"))
        assertTrue(pings.getLong("123ping", 0) > 0)

        // Crashing is kept for the rest of the process, so it comes last.
        CrashGuard.handle(FacebookSdk.INSTANCE, Error())
        TaskRunnable(13, context, "456").run()
        assertEquals(2, GraphApiServer.posts.size)
    }

    @Test
    fun task14RunsRequestCallbacksBeforeBatchCallbacks() {
        val order = ArrayList<Any>()
        val response = ApiResponse(JSONObject(), null)
        val batch = GraphRequestBatch()
        batch.callbacks.add(BatchCallback { order.add("batch") })
        val requests = arrayListOf<Pair<*, *>>(Pair(RequestCallback { order.add(it) }, response), Pair(RequestCallback { order.add("second") }, response))
        TaskRunnable(14, requests, batch).run()
        // Each request callback gets its own response, in list order; the batch callback runs
        // last.
        assertEquals(listOf(response, "second", "batch"), order)
    }

    @Test
    fun task21HandsTheViewToTheObserver() {
        val observer = MetadataViewObserver()
        TaskRunnable(21, EditText(context).apply { setText("a@b.c") }, observer).run()
        // EditText is a TextView, so the stub observer keeps its text.
        assertEquals(listOf("a@b.c"), observer.texts)
    }
}
