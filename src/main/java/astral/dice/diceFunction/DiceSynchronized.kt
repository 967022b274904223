/*
 * Maps each id, through its CRC64, to one lock object, created under the map's monitor so that
 * concurrent callers with the same id get the same object.
 */
package astral.dice.diceFunction

import calculation.CRC64
import javax.util.AutoRecycleHashMap

class DiceSynchronized {
    companion object {
        val map = AutoRecycleHashMap<Long, Any>(300)

        fun getInstance(id: String): Any {
            val idCRC64 = CRC64.crc64Long(id)

            return synchronized(map) { map[idCRC64] ?: Any().also { map.put(idCRC64, it) } }
        }

        fun getInstance(id: Long): Any = getInstance(id.toString())
    }
}
