/*
 * Decides critical results with bands that shift at ability 50: below it, only a roll of 1 is a
 * big success and 96 to 100 are big failures; at 50 or more, 1 to 5 succeed big and only 100 fails
 * big.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType

class Room1: RoomStandard() {
    override val describe: String = "不满50出1大成功，满50出1 - 5大成功\n不满50出96 - 100大失败，满50出100大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOM_RULES[1]
    /**
     * Any other roll returns null, meaning no extreme result, e.g. ability 40 with a roll of 3.
     */
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        return if(ability < 50) {
            if(rand == 1) {
                JudgeType.JUDGE_BIG_SUCCESS
            } else if(rand > 95) {
                JudgeType.JUDGE_BIG_FAILURE
            } else null
        } else {
            if(rand < 6) {
                JudgeType.JUDGE_BIG_SUCCESS
            } else if(rand == 100) {
                JudgeType.JUDGE_BIG_FAILURE
            } else {
                null
            }
        }
    }
}
