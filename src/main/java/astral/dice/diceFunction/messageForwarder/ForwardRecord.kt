/*
 * Links two windows with a direction mode and a soft-delete flag.
 */
package astral.dice.diceFunction.messageForwarder

class ForwardRecord(
    val mode: ForwardMode,
    val currentWindow: ForwardObject,
    val targetWindow: ForwardObject,
    var pendingDelete: Boolean = false
)
