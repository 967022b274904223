// Stand-in for the onedice engine's settings, written from its caller in astral.dice
// (DiceCalculation.rollCalculation).
package onedice.data

import java.util.EnumMap
import java.util.Random
import onedice.defines.DiceProcessFormat

/** [timeout] in ms (0 = none); [notWrapped] keeps pool rounds on one line; every die comes from [random]. */
class DiceConfigs(val timeout: Long, val notWrapped: Boolean, val random: Random) {
    var defaultCount = 1
        private set
    var defaultFaces = 100
        private set
    private val formats = EnumMap<DiceProcessFormat, String>(DiceProcessFormat::class.java)

    /** Count and faces of a `d` that leaves them out: `d` = 1d100 by default. */
    fun setDefaultDiceNumber(count: Int, faces: Int) {
        defaultCount = count
        defaultFaces = faces
    }

    fun setDefaultFormat(level: DiceProcessFormat, format: String) {
        formats[level] = format
    }

    fun format(level: DiceProcessFormat, face: Int): String = (formats[level] ?: "%s*").format(face.toString())
}
