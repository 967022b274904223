/*
 * Declares the services scripted replies rely on: rolling a dice expression, drawing by name, and
 * sending group or private messages, with the calling runtime passed as context.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.DiceIntentEvent
import astral.dice.diceFunction.calculation.DiceCalculation

interface CustomAPI {
    val diceIntentEvent: DiceIntentEvent
    fun roll(cmd: String): DiceCalculation.FinalResult
    fun draw(name: String): String
    fun sendGroupMessage(context: CustomBodyRuntime, msg: String, group: String)
    fun sendPrivateMessage(context: CustomBodyRuntime, msg: String, id: String)
    fun sendPrivateMessage(context: CustomBodyRuntime, msg: String, group: String, id: String)
}
