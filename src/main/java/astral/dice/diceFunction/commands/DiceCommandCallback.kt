/*
 * Lets a caller add command prefixes, handle each matched command and receive dice errors.
 */
package astral.dice.diceFunction.commands

import onedice.defines.DiceException

interface DiceCommandCallback {
    fun extraCommands(): ArrayList<String> = arrayListOf()
    fun onCommand(command: String, param: String, isProtected: Boolean): Boolean
    fun onException(exception: DiceException)
}
