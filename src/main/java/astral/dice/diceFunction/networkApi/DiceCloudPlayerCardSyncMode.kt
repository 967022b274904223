/*
 * registerOnline modes: take the server card, send the local card, or report a conflict.
 */
package astral.dice.diceFunction.networkApi

enum class DiceCloudPlayerCardSyncMode {
    PULL,
    PUSH,
    ASK
}
