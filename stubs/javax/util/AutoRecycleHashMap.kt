// Stand-in for the javax.util.AutoRecycleHashMap map, written from its callers in astral.dice
// (AntiSpamManager, DiceSynchronized, GlobalLockManager and the other short-lived caches).
package javax.util

import java.util.AbstractMap.SimpleEntry

/** A thread-safe map whose entries go away [seconds] after they were last read or written. */
class AutoRecycleHashMap<K, V>(seconds: Int) : AbstractMutableMap<K, V>() {
    private class Slot<V>(val value: V, var time: Long)

    private val lifetime = seconds * 1000L

    // Access order puts the least recently used first, so a purge stops at the first live entry.
    private val map = LinkedHashMap<K, Slot<V>>(16, 0.75f, true)

    /** Drops expired entries and gives the current time. */
    private fun purge(): Long {
        val now = System.currentTimeMillis()
        val it = map.values.iterator()
        while (it.hasNext() && now - it.next().time >= lifetime) it.remove()
        return now
    }

    override val size: Int
        get() = synchronized(this) { purge(); map.size }

    override fun get(key: K): V? = synchronized(this) {
        val now = purge()
        map[key]?.let { it.time = now; it.value }
    }

    override fun containsKey(key: K): Boolean = synchronized(this) {
        val now = purge()
        map[key]?.let { it.time = now } != null
    }

    override fun put(key: K, value: V): V? = synchronized(this) { map.put(key, Slot(value, purge()))?.value }

    override fun remove(key: K): V? = synchronized(this) { purge(); map.remove(key)?.value }

    override fun clear() = synchronized(this) { map.clear() }

    /** A view over a snapshot of the live entries; removing or setting through it writes to the map. */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
            override val size: Int
                get() = this@AutoRecycleHashMap.size

            override fun add(element: MutableMap.MutableEntry<K, V>): Boolean = throw UnsupportedOperationException()

            override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
                val snapshot = synchronized(this@AutoRecycleHashMap) {
                    purge()
                    map.entries.map { Entry(it.key, it.value.value) }
                }.iterator()
                return object : MutableIterator<MutableMap.MutableEntry<K, V>> {
                    var last: MutableMap.MutableEntry<K, V>? = null
                    override fun hasNext() = snapshot.hasNext()
                    override fun next() = snapshot.next().also { last = it }
                    override fun remove() {
                        this@AutoRecycleHashMap.remove((last ?: throw IllegalStateException()).key)
                        last = null
                    }
                }
            }
        }

    private inner class Entry(key: K, value: V) : SimpleEntry<K, V>(key, value) {
        override fun setValue(newValue: V): V {
            put(key, newValue)
            return super.setValue(newValue)
        }
    }
}
