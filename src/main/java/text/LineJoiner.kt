/*
 * Joins each item's string form with the separator between items.
 */
package text

class LineJoiner(private val separator: String, kind: Int) {
    fun join(lines: Iterable<*>): String = lines.joinToString(separator)
}
