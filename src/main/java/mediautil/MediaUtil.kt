package mediautil

object MediaUtil {
    /** A time that is not known. */
    const val TIME_UNSET = Long.MIN_VALUE + 1

    /**
     * TIME_UNSET passes through unchanged. Otherwise 3 ms gives 3000 us.
     */
    @JvmStatic
    fun msToUs(timeMs: Long): Long = if (timeMs == TIME_UNSET) timeMs else timeMs * 1000
}

fun interface ValueConsumer {
    fun accept(value: Any?)
}
