// Stand-in for the onedice engine's roll result, written from its caller in astral.dice
// (DiceCalculation.rollCalculation).
package onedice.data

class ResRecursive(
    val resInt: Int,
    val resIntMax: Int,
    val resIntMin: Int,
    /** The expression with each dice term as `{rolls}(total)`. */
    val resDetail: String,
    /** The expression with each dice term replaced by its total. */
    val resNumberDetail: String
)
