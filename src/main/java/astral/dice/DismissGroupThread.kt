/*
 * Thread that waits one second, then dismisses the message's group through the helper's group-list
 * storage; an interrupt only cuts the wait short.
 */
package astral.dice

import astral.dice.receive.MessageReceived

class DismissGroupThread(private val helper: DiceHelper, private val msg: MessageReceived) : Thread() {
    override fun run() {
        try {
            sleep(1000L)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        helper.diceGroupListStorage.dismiss(msg.group)
        super.run()
    }

}
