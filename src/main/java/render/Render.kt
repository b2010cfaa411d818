/*
 * Parts of a render task: a context pairs a preparer with a locked section, and the section counts
 * entries and exposes a lock object. RenderTask declares a result slot, a format and a process
 * step.
 */
package render

import common.ValueHolder
import java.util.concurrent.atomic.AtomicReference

class TaskContext(@JvmField val preparer: Preparer, @JvmField val section: LockedSection)

fun interface Preparer {
    fun prepare()
}

class LockedSection {
    @JvmField val lock = Any()
    @JvmField var entries = 0

    fun enter() {
        entries++
    }
}

interface RenderTask {
    val result: AtomicReference<Any?>
    val format: Any?

    fun process(holder: ValueHolder, format: Any?, flags: Int): Any?
}
