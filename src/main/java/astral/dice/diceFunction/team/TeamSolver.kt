package astral.dice.diceFunction.team

import astral.dice.diceFunction.database.entity.data.PlayerCardData

/**
 * DiceTeam reaches storage, renaming and dice rolls only through these hooks. DiceTeamManager
 * supplies a default.
 */
interface TeamSolver {
    fun rename(context: DiceTeam, pc: PlayerCardData)

    fun getBind(context: DiceTeam, id: String): PlayerCardData

    fun getPlayerCard(context: DiceTeam, id: String, player: String): PlayerCardData

    fun savePlayerCard(context: DiceTeam, player: PlayerCardData)

    /**
     * The default returns "0" for an unknown card.
     */
    fun readDB(context: DiceTeam, id: String, player: String): String

    /**
     * The default returns 0 when the expression fails.
     */
    fun calExpression(context: DiceTeam, exp: String): Int

    /**
     * 进行 Sc 检定
     *
     * @param context
     * @param id     人物ID
     * @param player    人物
     * @param successExp 成功掉理智
     * @param failureExp    失败掉理智
     */
    fun sc(
        context: DiceTeam,
        id: String,
        player: String,
        successExp: String,
        failureExp: String
    ): String
}
