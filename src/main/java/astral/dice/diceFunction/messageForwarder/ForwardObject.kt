/*
 * A forwarding endpoint: an id plus whether it is a group or an account.
 */
package astral.dice.diceFunction.messageForwarder

class ForwardObject(
    var self: String = "",
    var type: ForwardObjectType
)
