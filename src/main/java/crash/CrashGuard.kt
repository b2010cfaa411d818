package crash

import java.util.Collections
import java.util.WeakHashMap

/** Remembers each object that has crashed, so that its work is skipped from then on. */
object CrashGuard {
    private val crashing = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    @JvmStatic
    fun isCrashing(target: Any): Boolean = crashing.contains(target)

    @JvmStatic
    fun handle(target: Any, throwable: Throwable) {
        crashing.add(target)
    }
}
