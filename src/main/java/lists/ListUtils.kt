/*
 * Copies the varargs into a new list, so later changes to a passed array do not show in it.
 */
package lists

object ListUtils {
    @JvmStatic
    fun of(vararg values: Any?): List<Any?> = values.toList()
}
