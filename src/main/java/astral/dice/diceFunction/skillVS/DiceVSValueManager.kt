/*
 * Holds the state of an opposed skill check for each Long id, from the moment it is joined until
 * it is read back or removed, in an auto-recycling map.
 */
package astral.dice.diceFunction.skillVS

import javax.util.AutoRecycleHashMap

class DiceVSValueManager {

    // 对抗时的技能标记
    private val values: AutoRecycleHashMap<Long, Value> = AutoRecycleHashMap<Long, Value>(300)

    fun join(id: Long, skillValue: Int, skillValueDet: Int, skillName: String, firstPlayer: String) {
        // A second join for the same id replaces the earlier entry.
        values[id] = Value(skillValue, skillValueDet, skillName, firstPlayer)
    }


    operator fun get(id: Long): Value {
        // Casting a missing (null) entry to Value throws, so callers check exists first.
        return values[id] as Value
    }


    fun exists(id: Long): Boolean {
        return values.containsKey(id)
    }


    fun remove(id: Long) {
        values.remove(id)
    }

    class Value(
        val skillValue: Int,
        val skillValueDet: Int,
        val skillName: String,
        val firstPlayer: String,
    )
}
