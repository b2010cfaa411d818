/*
 * Single-method receiver of EventData, so a Kotlin lambda can be one.
 */
package video

import payload.EventData

fun interface EventTarget {
    fun onEvent(data: EventData)
}
