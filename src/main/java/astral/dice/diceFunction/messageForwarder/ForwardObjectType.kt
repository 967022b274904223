/*
 * Kinds of forwarding endpoint: a group chat or a single QQ account.
 */
package astral.dice.diceFunction.messageForwarder

enum class ForwardObjectType { GROUP, QQ }
