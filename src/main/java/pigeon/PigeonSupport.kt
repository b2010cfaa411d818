package pigeon

class PigeonError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)

object PigeonSupport {
    @JvmStatic
    fun concat(first: String, second: String): String = first + second

    @JvmStatic
    fun createError(code: String, message: String?, details: Any?): PigeonError = PigeonError(code, message, details)

    /**
     * An answer is a list: one value is a success, three are an error's code, message and details.
     * No answer means the channel could not be reached. A null value fails unless the call returns nothing.
     */
    @JvmStatic
    fun outcome(answer: Any?, channelName: String, returnsNothing: Boolean): Result<Any?> = when {
        // Anything but a list, null included, means no answer came back.
        answer !is List<*> ->
            Result.failure(createError("channel-error", "Unable to establish connection on channel: '$channelName'.", ""))
        // More than one element is read as code, message and details, so an error list must hold
        // all three.
        answer.size > 1 -> Result.failure(createError(answer[0] as String, answer[1] as String?, answer[2]))
        // When the call returns nothing, a null single value counts as success.
        answer[0] == null && !returnsNothing ->
            Result.failure(createError("null-error", "Flutter api returned null value for non-null return value.", ""))
        else -> Result.success(answer[0])
    }
}
