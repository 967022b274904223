// Stand-in for the onedice engine's detail formats, written from its caller in astral.dice
// (DiceCalculation.rollCalculation).
package onedice.defines

enum class DiceProcessFormat {
    /** A marked die in the detail (`%s` is its face): kept by k/q, a pool success, a crit. */
    LEVEL_1
}
