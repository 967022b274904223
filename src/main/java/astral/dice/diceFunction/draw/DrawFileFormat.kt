/*
 * Names the parser that read a DrawFile's text; Unknown is kept when the text is null.
 */
package astral.dice.diceFunction.draw

enum class DrawFileFormat {
    Yaml,Json,Json5,Unknown
}
