/*
 * Marks objects as crashing in a synchronized, weakly keyed set, so a mark lasts only while the
 * object is still reachable elsewhere. The throwable passed to handle is not stored.
 */
package crash

import java.util.Collections
import java.util.WeakHashMap

object CrashGuard {
    private val crashing = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    @JvmStatic
    fun isCrashing(target: Any): Boolean = crashing.contains(target)

    @JvmStatic
    fun handle(target: Any, throwable: Throwable) {
        crashing.add(target)
    }
}
