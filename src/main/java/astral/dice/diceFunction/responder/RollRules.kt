/*
 * Enumerates roll rule kinds. contains reports whether this value appears in a given array, and
 * returns false for an empty array.
 */
package astral.dice.diceFunction.responder

enum class RollRules {
    R,
    RA,
    RC,
    RAB,
    RAP,
    RCB,
    RCP,
    RAH,
    RCH,
    WW,
    WW_SIMPLE,
    DX,
    DX_WRAPPED_LINE,
    FATE;
    
    fun contains(enumArray: Array<RollRules>): Boolean
    {
        enumArray.forEach {
            if(it == this) return true
        }
        return false
    }
}
