package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType

class Room2: RoomStandard() {
    override val describe: String = "出1 - 5且 <= 成功率大成功\n出100或出96 - 99且 > 成功率大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOM_RULES[2]
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        // Both ends depend on ability: at ability 3, rolls 4 and 5 are not big successes; at 97,
        // only 98 to 100 fail big; 100 always fails big.
        return if(rand < 6 && rand <= ability) {
            JudgeType.JUDGE_BIG_SUCCESS
        } else if(rand == 100 || rand >= 96 && rand > ability) {
            JudgeType.JUDGE_BIG_FAILURE
        } else {
            null
        }
    }
}
