/*
 * Judges extreme results without using ability: 96 to 100 are big failures, 1 to 5 big successes,
 * and every other roll returns null.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType

class Room3: RoomStandard() {
    override val describe: String = "出1 - 5大成功\n出96 - 100大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOM_RULES[3]
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        return if(rand >= 96) {
            JudgeType.JUDGE_BIG_FAILURE
        } else if(rand < 6) {
            JudgeType.JUDGE_BIG_SUCCESS
        } else null
    }
}
