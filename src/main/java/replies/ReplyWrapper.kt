/*
 * Turns a postMessage answer into a Result for that fixed channel. The call returns nothing, so a
 * null value counts as success.
 */
package replies

import pigeon.PigeonSupport

class ReplyWrapper(private val result: (Result<Any?>) -> Unit, kind: Int) : (Any?) -> Unit {
    override fun invoke(answer: Any?) {
        result(PigeonSupport.outcome(answer, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", true))
    }
}
