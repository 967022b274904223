/*
 * Produces random names by drawing entries from name decks held by the draw file manager. A mode
 * constant chooses the deck, and several results are joined with the 、 separator. GEN_ALL_NAME
 * picks a deck at random instead of using a fixed one.
 */
package astral.dice.diceFunction.name

import astral.dice.calculation.ZHTranslate
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.draw.DiceDrawFileManager

class DiceNameGen(diceFunctions: DiceFunctions) {

    private val diceDraw: DiceDrawFileManager = diceFunctions.diceDrawFileManager

    companion object {
        /**
         * 日本名字
         */
        const val GEN_JP_NAME = 0

        /**
         * 中英名字
         */
        const val GEN_CNEN_NAME = 1

        /**
         * 中文名字
         */
        const val GEN_CN_NAME = 2

        /**
         * 英文名字
         */
        const val GEN_EN_NAME = 3

        /**
         * 所有名字
         */
        const val GEN_ALL_NAME = 4
    }

    fun genName(): String {
        return genNames(GEN_ALL_NAME, 1)
    }

    fun genNames(mode: Int, times: Int): String {
        val sb = StringBuilder()
        var nmode = mode
        for (i in 0 until times) {
            // The random choice is made once and kept for the remaining names
            if (nmode == GEN_ALL_NAME) nmode = DiceCalculation.getRandomInt(0, 3)
            // Mode 2, GEN_CN_NAME, and any unknown value fall through to the Chinese deck.
            val nametype = when (nmode) {
                GEN_JP_NAME -> "随机姓名_jp"
                GEN_CNEN_NAME -> "随机姓名_enzh"
                GEN_EN_NAME -> "随机姓名_en"
                else -> "随机姓名_cn"
            }
            sb.append(ZHTranslate.hk2zh(diceDraw.draw(nametype)))
            // The separator goes only between names, so times 3 gives a、b、c and times 0 gives an
            // empty string.
            if (times > 1 && times - 1 != i) {
                sb.append("、")
            }
        }
        return sb.toString()
    }
}
