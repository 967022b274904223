/*
 * Defines a judge rule as two partial checks that onJudge combines. The extreme check is tried
 * first, and the normal check runs only when it returns null. A rule counts as a system rule
 * unless it overrides system.
 */
package astral.dice.diceFunction.judge

/**
 * 一个规则引擎接口, 用来计算判定的规则
 */
interface JudgeEngine {

    val name: String
    val describe: String
    val system: Boolean
        get() = true

    fun onJudge(rand: Int, ability: Int): JudgeType {
        val extreme = onJudgeExtremeLevel(rand, ability)

        if (extreme != null) {
            return extreme
        }

        val normal = onJudgeNormalLevel(rand, ability)

        if (normal != null) {
            return normal
        }

        // Reached only when both checks return null for the given roll and ability.
        throw IllegalStateException("rand=" + rand + " ability=" + ability + " was not implemented in " + "JudgeEngine")
    }

    /**
     * 对极其特殊接近大成功和大失败的数值进行判定
     */
    fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType?

    /**
     * 对对普通的一般情况进行判定
     */
    fun onJudgeNormalLevel(rand: Int, ability: Int): JudgeType?
}
