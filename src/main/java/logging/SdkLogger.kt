/*
 * Writes each message at debug level under the given tag, prefixed with the behavior's string
 * form.
 */
package logging

import android.util.Log
import sdk.LoggingBehavior

object SdkLogger {
    @JvmStatic
    fun log(behavior: LoggingBehavior, tag: String, message: String) {
        Log.d(tag, "$behavior: $message")
    }
}
