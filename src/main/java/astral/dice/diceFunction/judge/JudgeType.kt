package astral.dice.diceFunction.judge

/**
 * 一共有六种结果, 包括大成功, 极难成功, 困难成功, 普通成功, 失败, 大失败
 * 无论规则怎么改变, 都应该包含这6种结果
 */
enum class JudgeType {
    /**
     * Listed from best to worst outcome.
     */
    JUDGE_BIG_SUCCESS,          // 大成功
    JUDGE_VERY_HARD_SUCCESS,    // 极限成功
    JUDGE_HARD_SUCCESS,         // 困难成功
    JUDGE_SUCCESS,              // 成功
    JUDGE_FAILURE,              // 失败
    JUDGE_BIG_FAILURE;           // 大失败

    /**
     * 判定是否是大失败或者失败
     */
    fun isFailure(): Boolean {
        // Every type not listed here counts as success, so a new constant would be treated as a
        // success.
        return this == JUDGE_BIG_FAILURE || this == JUDGE_FAILURE
    }

    /**
     * 判定是否成功, 这是isFailure的逻辑取反
     */
    fun isSuccess(): Boolean {
        return !isFailure()
    }

    /**
     * 返回列表上的文本. 注意: 这里的文本是固定的, 而DiceJudgesManager.getJudgeText
     * 的非简化文本则取自配置.
     */
    override fun toString(): String {
        // This when is exhaustive, as is the one in getJudgeText, so adding a constant requires
        // updating both.
        return when (this) {
            JUDGE_BIG_FAILURE -> "大失败"
            JUDGE_FAILURE -> "失败"
            JUDGE_BIG_SUCCESS -> "大成功"
            JUDGE_VERY_HARD_SUCCESS -> "极难成功"
            JUDGE_HARD_SUCCESS -> "困难成功"
            JUDGE_SUCCESS -> "成功"
        }
    }
}
