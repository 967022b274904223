/*
 * Scales the big-success band and the low-ability big-failure band by a tenth of ability.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType

class Room4: RoomStandard() {
    override val describe = "出1 - 5且 <= 十分之一大成功\n不满50出 >= 96 + 十分之一大失败，满50出100大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOM_RULES[4]
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        // Integer division: ability 37 gives sub 3, so rolls 1 to 3 succeed big and 99 to 100 fail
        // big; ability 9 gives sub 0, so no roll succeeds big.
        val sub = ability / 10
        return if(rand < 6 && rand <= sub) {
            JudgeType.JUDGE_BIG_SUCCESS
        } else if(ability < 50 && rand >= 96 + sub) {
            JudgeType.JUDGE_BIG_FAILURE
        } else if(ability >= 50 && rand == 100) {
            JudgeType.JUDGE_BIG_FAILURE
        } else {
            null
        }
    }
}
