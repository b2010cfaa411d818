package render

import common.ValueHolder
import java.util.concurrent.atomic.AtomicReference

class TaskContext(@JvmField val preparer: Preparer, @JvmField val section: LockedSection)

fun interface Preparer {
    fun prepare()
}

/** A section that runs while [lock] is held; [entries] counts each time it was entered. */
class LockedSection {
    @JvmField val lock = Any()
    @JvmField var entries = 0

    fun enter() {
        entries++
    }
}

/** A render step: [process] makes the output for a holder in [format], and [result] keeps it. */
interface RenderTask {
    val result: AtomicReference<Any?>
    val format: Any?

    fun process(holder: ValueHolder, format: Any?, flags: Int): Any?
}
