/*
 * Thread that waits one second, then calls DiceManager.reboot().
 */
package astral.dice.diceFunction.responder

import astral.dice.DiceManager

class DiceResponderBackupThread: Thread()
{
	override fun run()
	{
		sleep(1000)
		DiceManager.reboot()
	}
}
