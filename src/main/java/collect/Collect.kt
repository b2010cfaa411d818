package collect

/** A list that cannot change once built. */
abstract class ImmutableList<out E> : AbstractList<E>() {
    companion object {
        /**
         * Returns [items] itself when it is already immutable. Otherwise it copies, so later
         * changes to [items] do not show.
         */
        @JvmStatic
        fun <E> copyOf(items: Collection<E>): ImmutableList<E> =
            items as? ImmutableList<E> ?: ArrayImmutableList(items.toTypedArray<Any?>())
    }
}

class ArrayImmutableList<out E>(private val items: Array<Any?>) : ImmutableList<E>() {
    override val size: Int get() = items.size

    /**
     * Unchecked: an element of the wrong type only fails where the element is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): E = items[index] as E

    companion object {
        /**
         * Every missing lookup shares this list. Nothing lets it stand for a list of any element
         * type.
         */
        @JvmField
        val EMPTY = ArrayImmutableList<Nothing>(arrayOf())
    }
}

class ImmutableListBuilder(capacity: Int) {
    private val items = ArrayList<Any?>(capacity)

    fun add(item: Any?): ImmutableListBuilder {
        items.add(item)
        return this
    }

    /**
     * Copies the items, so adding more after build leaves the built list unchanged.
     */
    fun build(): ImmutableList<Any?> = ImmutableList.copyOf(items)
}

/** The keys of an [ArrayImmutableMap], in the order they were given. */
class ImmutableKeySet<K>(private val keys: List<K>) {
    fun keyIterator(): Iterator<K> = keys.iterator()
}

/** A map kept as one array of alternating keys and values. */
@Suppress("UNCHECKED_CAST")
class ArrayImmutableMap<K, V>(private val size: Int, private val alternatingKeysAndValues: Array<Any?>) {
    /**
     * Linear search over the first [size] pairs. With a duplicate key, the first one wins.
     */
    fun get(key: K): V? {
        for (i in 0 until size) {
            if (alternatingKeysAndValues[2 * i] == key) return alternatingKeysAndValues[2 * i + 1] as V
        }
        return null
    }

    /**
     * Builds a new key list on every call.
     */
    fun keySet(): ImmutableKeySet<K> = ImmutableKeySet((0 until size).map { alternatingKeysAndValues[2 * it] as K })

    companion object {
        // The builder argument is unused: the array is taken as it is.
        @JvmStatic
        fun <K, V> create(size: Int, alternatingKeysAndValues: Array<Any?>, builder: Any?): ArrayImmutableMap<K, V> =
            ArrayImmutableMap(size, alternatingKeysAndValues)
    }
}

/** Each key with all of its values, in order. */
class ImmutableListMultimap<K, V>(@JvmField val map: ArrayImmutableMap<K, ImmutableList<V>>) {
    /**
     * A missing key gives an empty list, never null.
     */
    fun get(key: K): ImmutableList<V> = map.get(key) ?: ArrayImmutableList.EMPTY
}
