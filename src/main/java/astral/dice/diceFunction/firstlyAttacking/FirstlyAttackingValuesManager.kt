/*
 * Hands out one initiative tracker per group id, creating it on first request and stamping
 * activeTime on every lookup; the string overload converts the id with toLong.
 */
package astral.dice.diceFunction.firstlyAttacking

import javax.util.AutoRecycleHashMap

class FirstlyAttackingValuesManager {
    private val data = AutoRecycleHashMap<Long, FirstlyAttackingValues>(3600)
     fun get(group: String): FirstlyAttackingValues {
        return get(group.toLong())
    }

    operator fun get(group: Long): FirstlyAttackingValues {
        var value = data[group]
        if (value == null) {
            value = FirstlyAttackingValues(group)
            data[group] = value
        }
        value.activeTime = System.currentTimeMillis()
        return value
    }

}
