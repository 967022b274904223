/*
 * Pairs a drawn item with the DrawData list it came from.
 */
package astral.dice.diceFunction.draw

/**
 * 抽取结果
 */
class DrawResult(context: DrawData, result: String) {
    val context = context
    val result = result

}
