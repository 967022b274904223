/*
 * Thread that calls DiceManager.reboot() immediately when run, without delay.
 */
package astral.dice.diceFunction.responder

import astral.dice.DiceManager

class DiceResponderSystemThread: Thread()
{
	override fun run()
	{
		DiceManager.reboot()
	}
}
