/*
 * Turns a raw channel answer into a Result for the channel named at construction; a null value
 * counts as a failure.
 */
package callbacks

import pigeon.PigeonSupport

class ReplyAdapter(kind: Int, private val result: (Result<Any?>) -> Unit, private val channelName: String) : (Any?) -> Unit {
    override fun invoke(answer: Any?) {
        result(PigeonSupport.outcome(answer, channelName, false))
    }
}
