// Stand-in for the onedice engine's exceptions, written from their callers in astral.dice
// (DiceCommandDecoder, DiceHelper, DiceTeamManager and the bot's own throws).
package onedice.defines

/** An error whose [brief] is the sentence shown to the user. */
open class DiceException(val brief: String) : RuntimeException(brief)

/** A roll that cannot be done; [tooMuch] tells a limit (dice, faces, size, time) from bad syntax. */
class ResErrorException(brief: String, val tooMuch: Boolean = false) : DiceException(brief) {
    override fun toString(): String = brief
}
