package callbacks

import pigeon.PigeonSupport

/** Turns the Dart side's answer on [channelName] into the outcome of a call that returns a value. */
class ReplyAdapter(kind: Int, private val result: (Result<Any?>) -> Unit, private val channelName: String) : (Any?) -> Unit {
    override fun invoke(answer: Any?) {
        result(PigeonSupport.outcome(answer, channelName, false))
    }
}
