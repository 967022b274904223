/*
 * Gives the default judge rule and the base class for the numbered rooms, which override only the
 * extreme check and inherit the normal success tiers.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeEngine
import astral.dice.diceFunction.judge.JudgeType

open class RoomStandard: JudgeEngine {
    override val describe: String = "出1大成功\n不满50出96 - 100大失败，满50出100大失败"
    override val name: String
        get() = DiceJudgesManager.DEFAULT_ROOT_RULE
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        return if(rand == 1) {
            JudgeType.JUDGE_BIG_SUCCESS
        } else if(ability < 50 && rand > 95) {
            JudgeType.JUDGE_BIG_FAILURE
        } else if(ability >= 50 && rand == 100) {
            JudgeType.JUDGE_BIG_FAILURE
        } else {
            null
        }
    }

    /**
     * Tiers by integer division: at ability 60, rolls of 12 or less are very hard successes, 13 to
     * 30 hard, 31 to 60 plain successes, and 61 up failures.
     */
    override fun onJudgeNormalLevel(rand: Int, ability: Int): JudgeType? {
        return if(rand > ability) {
            JudgeType.JUDGE_FAILURE
        } else if(rand <= ability / 5) {
            JudgeType.JUDGE_VERY_HARD_SUCCESS
        } else if(rand <= ability / 2) {
            JudgeType.JUDGE_HARD_SUCCESS
        } else {
            JudgeType.JUDGE_SUCCESS
        }
    }

    /**
     * The description text doubles as the string form.
     */
    override fun toString(): String {
        return describe
    }
}
