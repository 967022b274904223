/*
 * Prefixes a message with "[tag]" and writes it to outApi's log, or to stdout or stderr when no
 * outApi is given.
 */
package astral.dice.diceFunction

import astral.dice.DiceIntentEvent

object DiceLogger {

    fun log(msg: String, tag: String = "DEFAULT", outApi: DiceIntentEvent? = null) {
        val message = "[${tag}]${msg}"

        when (outApi) {
            null -> println(message)
            else -> outApi.log(message)
        }
    }

    fun error(msg: String, tag: String = "DEFAULT", outApi: DiceIntentEvent? = null) {
        val message = "[${tag}]${msg}"

        // Through outApi, errors use the same log call as normal messages and are marked only by
        // the "[ERROR]" prefix.
        when (outApi) {
            null -> System.err.println(message)
            else -> outApi.log("[ERROR]$message")
        }
    }
}
