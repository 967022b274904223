/*
 * Keeps one DiceTeam per group id and hands each one a TeamSolver that reaches player cards, room
 * rules and the group-name helper through the given DiceFunctions. getTeam builds a team the first
 * time it is asked for, from the group's stored JSON under the "TeamData" key, or from "{}" when
 * nothing is stored. save writes the team's current JSON back under the same key. Changes to a
 * team are only persisted when save is called; getTeam never writes.
 */
package astral.dice.diceFunction.team

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeType
import astral.dice.diceFunction.responder.RollOptions
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.diceFunction.storage.DicePlayerCardManager

import java.util.Locale
import java.util.WeakHashMap

import onedice.defines.DiceException
import onedice.defines.ResErrorException

/**
 * 群体识别管理器
 */
class DiceTeamManager internal constructor(
    private val diceFunctions: DiceFunctions,
    // 如果希望有自定义的团队解析器，在构造时传入对应实现
    private val solver: TeamSolver = object : TeamSolver {
        private val diceJudgesManager: DiceJudgesManager = diceFunctions.diceJudgesManager
        private val dicePlayerCardManager: DicePlayerCardManager = diceFunctions.dicePlayerCardManager
        private val diceInterfaceHelper: DiceInterfaceHelper = diceFunctions.diceInterfaceHelper

        override fun readDB(context: DiceTeam, id: String, player: String): String {
            // Yields "0" when no card matches this id and player; otherwise it returns
            // DiceCalculation.abilitiesGetDB for the found card.
            val playerInfo = dicePlayerCardManager.getCertainPlayer(id, player)
                ?: return "0"
            return DiceCalculation.abilitiesGetDB(playerInfo)
        }

        override fun rename(context: DiceTeam, pc: PlayerCardData) {
            diceInterfaceHelper.setGroupNameToPlayerName(context.groupId, pc)
        }

        override fun getBind(context: DiceTeam, id: String): PlayerCardData {
            return dicePlayerCardManager.getCurrentPlayer(id, context.groupId)
        }

        override fun calExpression(context: DiceTeam, exp: String): Int {
            return try {
                // A ResErrorException is printed and the result becomes 0, so a malformed
                // expression counts as zero instead of failing the caller; other exception types
                // still propagate.
                DiceCalculation.rollCalculation(exp, RollOptions(simple = true, allowNegativeNumber = true)).intNumber
            } catch (e: ResErrorException) {
                e.printStackTrace()
                0
            }
        }

        override fun sc(
            context: DiceTeam, id: String, player: String,
            successExp: String, failureExp: String
        ): String {
            return try {
                val groupId = context.groupId
                val pc = dicePlayerCardManager.getCertainPlayer(id, player, false)
                // The 1d100 is judged against the card's current 理智 value using the group's
                // current room rule.
                val random1d100 = DiceCalculation.getRandomInt(1, 100)
                val rule = diceJudgesManager.getCurrentRoomRule(
                    DiceMessageSource(DiceMessageSource.Type.GROUP, groupId), true
                )
                val oriSan = pc.readProperty("理智")
                var san = oriSan
                // A big success rolls successExp at its minimum and a big failure rolls failureExp
                // at its maximum. A plain failure rolls failureExp normally, and every other judge
                // result, such as an ordinary success, rolls successExp normally.
                val scRollResult = when (rule.onJudge(random1d100, oriSan)) {
                    JudgeType.JUDGE_FAILURE -> DiceCalculation.rollCalculation(failureExp)
                    JudgeType.JUDGE_BIG_SUCCESS -> {
                        DiceCalculation.rollCalculation(successExp, RollOptions(RollOptions.DxDModes.MINIMIZE))
                    }
                    JudgeType.JUDGE_BIG_FAILURE -> {
                        DiceCalculation.rollCalculation(failureExp, RollOptions(RollOptions.DxDModes.MAXIMIZE))
                    }
                    else -> DiceCalculation.rollCalculation(successExp)
                }
                san -= scRollResult.intNumber

                // Sanity is floored at zero, so a card with 3 that loses 5 is stored as 0, not -2.
                if (san < 0) {
                    san = 0
                }

                pc.setProperty("理智", san)
                dicePlayerCardManager.savePlayer(pc)
                // The card is saved before this step, so the group nickname is only refreshed
                // after the new value has been stored.
                if (scRollResult.intNumber > 0) {
                    //有损失的时候将群昵称改为新的属性
                    diceInterfaceHelper.setGroupNameToPlayerName(groupId, pc)
                }

                // For example, 60 losing 7 reads "60-7=53". The text uses the floored value, so 3
                // losing 5 reads "3-5=0".
                val change = if (scRollResult.intNumber == 0) {
                    "san不变"
                } else {
                    ("${oriSan}-${scRollResult.intNumber}"
                            + "=${san}")
                }
                var status = ""
                // The threshold looks only at the size of this single loss: any loss of 5 or more
                // is tagged, whatever sanity remains.
                if (scRollResult.intNumber >= 5) {
                    status = "【临时疯狂】"
                }
                // Locale.US keeps the %d numbers in ASCII digits whatever the default locale is.
                // The card is printed through its toString.
                String.format(
                    Locale.US,
                    "%s进行sc %d/%d %s %s",
                    pc, random1d100, oriSan, change, status
                )
            } catch (e: DiceException) {
                // A roll error or a missing card becomes this member's reply text instead of
                // propagating.
                e.brief
            }
        }

        override fun getPlayerCard(context: DiceTeam, id: String, player: String): PlayerCardData {
            return dicePlayerCardManager.getCertainPlayer(id, player, false)
        }

        override fun savePlayerCard(context: DiceTeam, player: PlayerCardData) {
            dicePlayerCardManager.savePlayer(player)
        }
    }
) {
    private val diceConfig: DiceConfig = diceFunctions.diceConfig

    // Entries are held weakly by their key string. Once an entry is dropped, getTeam rebuilds the
    // team from the stored JSON, which loses any changes that were not passed to save.
    private val groupWithTeam = WeakHashMap<String, DiceTeam>()

    fun getTeam(groupId: String): DiceTeam {
        return groupWithTeam.computeIfAbsent(groupId) {
            DiceTeam(
                groupId = it,
                teamSolver = solver,
                jsonText = diceConfig.getGroupInfo(it, DATA_TABLE, "{}")
            )
        }
    }

    fun save(team: DiceTeam) {
        // The team's whole JSON replaces whatever was stored for the group.
        diceConfig.saveGroupInfo(team.groupId, DATA_TABLE, team.toJSON().toString())
    }

    companion object {
        const val DATA_TABLE = "TeamData"
    }
}
