/*
 * Pairs a received message with the text scripts act on, by default its contentMiddle.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.receive.MessageReceived

class TriggerContext(
    val context: MessageReceived,
    val text: String = context.contentMiddle
) {
    override fun toString(): String {
        return text
    }
}
