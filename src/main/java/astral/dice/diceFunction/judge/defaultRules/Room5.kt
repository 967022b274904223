/*
 * Judges extreme results with a narrow big-success band and a failure band that narrows at ability
 * 50.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType

class Room5: RoomStandard() {
    override val describe: String = "出1 - 2且 < 五分之一大成功\n不满50出96 - 100大失败，满50出99 - 100大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOM_RULES[5]
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        // ability / 5 truncates: ability 12 gives 2, so only a roll of 1 succeeds big; a roll of 2
        // needs ability 15 or more.
        return if(rand < 3 && rand < ability / 5) JudgeType.JUDGE_BIG_SUCCESS
        else if(ability < 50 && rand >= 96) JudgeType.JUDGE_BIG_FAILURE
        else if(ability >= 50 && rand >= 99) JudgeType.JUDGE_BIG_FAILURE
        else null
    }
}
