/*
 * Turns a legacy command into its current form, or returns null when it does not apply.
 */
package astral.dice.diceFunction.commands

interface DiceCommandFixer {
    fun onFix(s: String): String?
}
