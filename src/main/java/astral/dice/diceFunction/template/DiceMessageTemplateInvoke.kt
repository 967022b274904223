/*
 * Resolves "#{command-param}" markers; returning null leaves the marker unchanged.
 */
package astral.dice.diceFunction.template

fun interface DiceMessageTemplateInvoke {
    fun invoke(template: DiceMessageTemplate, command: String, param: String): String?
}
