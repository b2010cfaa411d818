package sdk

import android.content.Context
import org.json.JSONObject

/**
 * The constructor is private, so INSTANCE is the only instance.
 */
class FacebookSdk private constructor() {
    companion object {
        @JvmField val INSTANCE = FacebookSdk()

        /** The app's "limit event usage" setting, off unless set. */
        @JvmStatic
        fun isEventUsageLimited(context: Context): Boolean =
            context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).getBoolean("limitEventUsage", false)
    }
}

class FacebookException(message: String?, cause: Throwable?) : RuntimeException(message, cause)

enum class LoggingBehavior { APP_EVENTS }

/** The Graph API's answer; [error] is null on success. */
class ApiResponse(@JvmField val json: JSONObject, @JvmField val error: FacebookException?)

/**
 * This is a fun interface, so a Kotlin lambda can serve as the callback, as the tests do.
 */
fun interface RequestCallback {
    fun onCompleted(response: ApiResponse)
}

class BatchCallback(@JvmField val action: Runnable)

class GraphRequestBatch {
    @JvmField val callbacks = ArrayList<BatchCallback>()
}
