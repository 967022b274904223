package astral.dice.diceFunction.messageForwarder

/**
 * from: targetWindow-->currentWindow
 * to: currentWindow-->targetWindow
 * with: both
 */
enum class ForwardMode { TO, FROM, WITH }
