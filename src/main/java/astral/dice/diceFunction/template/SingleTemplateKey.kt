/*
 * Holds one template's name and the flags controlling how its value is decoded and where buildAll
 * places it when unreferenced.
 */
package astral.dice.diceFunction.template

import astral.dice.diceFunction.template.DiceMessageTemplate.Companion.decodeXdX
import astral.dice.receive.MessageReceived

/**
 * Equality is by identity, so entries are reached through DiceMessageTemplate.find.
 */
class SingleTemplateKey(val keyword: String) {
    val escapeKey: String
        get() = "html_$keyword"
    var addTailIfNotExist = false
    var addHeadIfNotExist = false
    var decodeXdX = false
    var unescape = false
    override fun toString(): String {
        return "{$keyword}"
    }

    fun escapeMatch(keyword: String) = keyword == escapeKey
    /**
     * Dice brackets are evaluated before unescaping.
     */
    fun decode(inputString: String): String {
        val xdx = if (decodeXdX) inputString.decodeXdX() else inputString
        return if (unescape) MessageReceived.decodeToContent(xdx) else xdx
    }
}
