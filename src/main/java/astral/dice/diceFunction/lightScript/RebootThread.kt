package astral.dice.diceFunction.lightScript

import astral.dice.DiceManager

/**
 * Runs DiceManager.reboot off the calling thread, so the caller does not wait.
 */
class RebootThread: Thread() {
    override fun run() {
        DiceManager.reboot()
    }
}
