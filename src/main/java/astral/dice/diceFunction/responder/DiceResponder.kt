/*
 * Answers dice commands. DiceHelper calls the method named after each command with the parsed
 * MessageReceived, whose contentMiddle holds the arguments. takeSubCommand, takeOnOff and
 * isCommand consume leading words from contentMiddle, so later reads see only what follows. Each
 * method returns one of three things: a configured sentence whose variables it placed in
 * msg.template, a literal reply, or null when the arguments do not form this command. Errors meant
 * for the user are thrown as DiceException, and a ResErrorException from a roll expression is
 * turned into rollIllegal's sentence.
 */
package astral.dice.diceFunction.responder

import astral.dice.DiceManager
import astral.dice.DiceMessageSource
import astral.dice.JVMDetector
import astral.dice.diceFunction.BlackListManager
import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.DiceRandomManager
import astral.dice.diceFunction.StatusLiDescriptions
import astral.dice.diceFunction.StatusTiDescriptions
import astral.dice.diceFunction.antiSpam.AntiSpamManager
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.firstlyAttacking.FirstlyAttackingValues
import astral.dice.diceFunction.gameLog.DiceGameLogsManager
import astral.dice.diceFunction.globalLock.GlobalLockManager
import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.judge.JudgeEngine
import astral.dice.diceFunction.judge.JudgeType
import astral.dice.diceFunction.messageForwarder.ForwardMode
import astral.dice.diceFunction.messageForwarder.ForwardObject
import astral.dice.diceFunction.messageForwarder.ForwardObjectType
import astral.dice.diceFunction.messageForwarder.ForwardRecord
import astral.dice.diceFunction.name.DiceNameGen
import astral.dice.diceFunction.networkApi.DiceCloudPlayerCardSyncMode
import astral.dice.diceFunction.storage.DicePlayerCardManager
import astral.dice.diceFunction.template.DiceMessageTemplate
import astral.dice.receive.MessageReceived
import kotlin.jvm.internal.Ref
import onedice.defines.DiceException
import onedice.defines.ResErrorException

/**
 * 指令响应：DiceHelper 把每条指令分发到这里的同名方法。
 * 方法返回配置中的句子（或 null 表示未处理），变量填进 msg.template，发送时统一展开。
 */
class DiceResponder(private val diceFunctions: DiceFunctions) {
    /**
     * Each delegate reads its DiceFunctions property on first use and then keeps that object. The
     * responder can therefore be built before the managers it uses exist.
     */
    private val diceConfig by lazy { diceFunctions.diceConfig }
    private val diceInterfaceHelper by lazy { diceFunctions.diceInterfaceHelper }
    private val dicePlayerCardManager by lazy { diceFunctions.dicePlayerCardManager }
    private val diceJudgesManager by lazy { diceFunctions.diceJudgesManager }
    private val diceTeamManager by lazy { diceFunctions.diceTeamManager }
    private val diceObserversManager by lazy { diceFunctions.diceObserversManager }
    private val diceDrawFileManager by lazy { diceFunctions.diceDrawFileManager }
    private val diceDeckMemoryManager by lazy { diceFunctions.diceDeckMemoryManager }
    private val diceHelpDocManager by lazy { diceFunctions.diceHelpDocManager }
    private val diceCloudPlayerCard by lazy { diceFunctions.diceCloudPlayerCard }
    private val diceGroupListStorage by lazy { diceFunctions.diceGroupListStorage }
    private val diceDataBackupManager by lazy { diceFunctions.diceDataBackupManager }
    private val diceKeywordsReplyManager by lazy { diceFunctions.diceKeywordsReplyManager }
    private val diceGuard by lazy { diceFunctions.diceGuard }
    private val diceNameGen by lazy { diceFunctions.diceNameGen }
    private val diceVSValueManager by lazy { diceFunctions.diceVSValueManager }
    private val firstlyAttackingValuesManager by lazy { diceFunctions.firstlyAttackingValuesManager }
    val diceGameLogsManager by lazy { diceFunctions.diceGameLogsManager }

    // ---------- 骰点与鉴定（r / ra / sc / en / rav / ri / init / coc / dnd / jrrp / name） ----------

    /** 一次鉴定的目标：技能名（已规范化，可为空）、给出的数值（可为空）与理由 */
    private class RollTarget(val skill: String, val value: Int?, val reason: String)

    /**
     * r sends exactly these rules to rollCheck: the ra/rc checks against a skill value, with
     * bonus, penalty and hidden variants. Every other rule goes to rollPlain.
     */
    private val rollCheckRules = arrayOf(
        RollRules.RA, RollRules.RC, RollRules.RAB, RollRules.RAP,
        RollRules.RCB, RollRules.RCP, RollRules.RAH, RollRules.RCH
    )
    /**
     * Splits a repeat count off the front: "3#侦查50" gives 3 and "侦查50". DOT_MATCHES_ALL lets the
     * rest span lines.
     */
    private val rollTimesRegex = Regex("^(\\d+)#(.*)$", RegexOption.DOT_MATCHES_ALL)
    /**
     * Both groups may be empty, so this matches any text. The leading run of digits, operators and
     * the listed dice letters is the expression, and what follows the spaces is the reason: "2d6+3
     * 攻击" gives "2d6+3" and "攻击".
     */
    private val rollExpRegex = Regex("^([0-9dkqacbpfm+\\-*/()]*)\\s*(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Value first: "50侦查 理由" gives 50, "侦查" and "理由", while "50" alone leaves the skill empty.
     */
    private val rollValueFirstRegex = Regex("^(\\d+)([^\\d\\s]*)\\s*(.*)$", RegexOption.DOT_MATCHES_ALL)
    /**
     * Skill first, with an optional value. "侦查 50 理由" and "侦查50" both give 侦查 and 50. "侦查 理由"
     * gives no value and the reason 理由.
     */
    private val rollSkillFirstRegex = Regex("^([^\\d\\s+\\-*/]+)\\s*(\\d*)\\s*(.*)$", RegexOption.DOT_MATCHES_ALL)
    /**
     * The name is lazy and the number must end the text. So "哥布林 A -3" gives the name "哥布林 A",
     * sign "-" and 3, and "哥布林 10/12" gives 10 of 12. The six-digit limit keeps toInt within Int.
     */
    private val initHpRegex = Regex("^(.+?)\\s+([+-]?)(\\d{1,6})(?:/(\\d{1,6}))?$")
    /**
     * Success loss, "/", failure loss, then an optional sanity value. "1/1d6 60" gives "1", "1d6"
     * and "60", and "0/1d3" leaves the value empty.
     */
    private val scParamsRegex = Regex("^([^/\\s]+)/(\\S+?)(?:\\s+(\\d+))?$")
    /**
     * Upper bound for the N# repeat count; the lower bound is 1.
     */
    private val rollMaxTimes = 10

    /** 发送者在此处（群或私聊）使用的人物卡；开启云同步的先从服务器更新（每张卡600秒内只问一次） */
    private fun currentCard(msg: MessageReceived) = dicePlayerCardManager.getCurrentPlayer(msg.triggerId, msg.group).also {
        // Cards without cloudConfig skip the server. When update reports true, the card is saved
        // again before use.
        if (it.cloudConfig != null && diceCloudPlayerCard.update(it)) dicePlayerCardManager.savePlayer(it)
    }

    /**
     * Hidden rules still roll through rollCheck. Only the delivery changes, and only in groups; in
     * a private chat RAH and RCH return the normal sentence.
     */
    fun r(msg: MessageReceived, rule: RollRules, simplify: Boolean): String {
        val sentence = if (rule.contains(rollCheckRules)) rollCheck(msg, rule, simplify) else rollPlain(msg, rule, simplify)
        if (!rule.contains(arrayOf(RollRules.RAH, RollRules.RCH)) || !msg.isGroupMsg) return sentence
        // 暗骰：结果私发给骰点者与旁观者，群里只看到提示
        val hiddenText = msg.template.buildAll(sentence)
        // buildAll has already expanded roll into hiddenText. Removing roll keeps the result out
        // of the group reply, which would otherwise add roll as its tail.
        msg.template.remove("roll")
        return sendHiddenRollMessageToTargets(hiddenText, msg) ?: diceConfig.SENTENCE_HIDDEN_ROLL
    }

    /** 拆出 `N#` 多重骰点次数，返回 (次数, 其余参数)；次数非法时返回 null */
    private fun rollSplitTimes(text: String): Pair<Int, String>? {
        // Without a "#", the whole text is the rest and the count is 1.
        val m = rollTimesRegex.find(text.trim()) ?: return Pair(1, text.trim())
        // Digits too large for an Int, as in "99999999999#d6", give null here.
        val times = m.groupValues[1].toIntOrNull() ?: return null
        // A count outside 1..rollMaxTimes, such as "0#" or "11#", is refused, and callers answer
        // with the too-much sentence.
        return if (times in 1..rollMaxTimes) Pair(times, m.groupValues[2].trim()) else null
    }

    /**
     * tooMuch chooses the too-much sentence over the generic illegal one.
     */
    private fun rollIllegal(e: ResErrorException): String =
        if (e.tooMuch) diceConfig.SENTENCE_ILLEGAL_TOO_MUCH else diceConfig.SENTENCE_ILLEGAL

    private fun rollPlain(msg: MessageReceived, rule: RollRules, simplify: Boolean): String {
        // A refused repeat count is answered before any roll is made.
        val (times, rest) = rollSplitTimes(msg.contentMiddle) ?: return diceConfig.SENTENCE_ILLEGAL_TOO_MUCH
        // rollExpRegex matches every string, so the !! never fails.
        val m = rollExpRegex.find(rest)!!
        var exp = m.groupValues[1]
        val reason = m.groupValues[2].trim()
        val isWW = rule.contains(arrayOf(RollRules.WW, RollRules.WW_SIMPLE))
        val isDX = rule.contains(arrayOf(RollRules.DX, RollRules.DX_WRAPPED_LINE))
        // 默认骰面数来自人物卡（set 指令），未设置时为100
        val faces = currentCard(msg)
            .readDiceParams().mainParams["d"]?.left ?: 100
        // Only plain DX turns the wrapped-line layout off; DX_WRAPPED_LINE, WW and every other
        // rule keep it.
        val options = RollOptions(
            dxd_defaultNumber = faces,
            simple = simplify || rule == RollRules.WW_SIMPLE,
            dx_ww_wrapped_line = rule != RollRules.DX
        )
        // A bare r rolls one die with the card's face count: "1d100" by default, or "1d20" after
        // "set 20". ww and dx with no expression are illegal, and a bare count for them gets the
        // "a" or "c" suffix.
        if (exp.isEmpty()) {
            if (isWW || isDX) return diceConfig.SENTENCE_ILLEGAL
            exp = "1d${options.dxd_defaultNumber}"
        } else if (DiceCalculation.isNumber(exp) && (isWW || isDX)) {
            // ww 5 / dx 5：只给出骰子个数
            exp += if (isWW) "a" else "c"
        }
        // All rolls are made before any template variable is set. One illegal roll returns its
        // sentence and discards the others.
        val results = try {
            List(times) { DiceCalculation.rollCalculation(exp, options) }
        } catch (e: ResErrorException) {
            return rollIllegal(e)
        }
        // With several rolls, the leading "\n" puts every result on its own line below the
        // sentence; two rolls give "\nA\nB".
        val roll = if (times == 1) results[0].toString() else results.joinToString("\n", "\n")
        msg.template.add("roll", roll).addTailIfNotExist = true
        // num lists each result's number separated by spaces, for example "7 12".
        msg.template.add("num", results.joinToString(" ") { it.numberString })
        msg.template.add("exp", exp)
        msg.template.add("reason", reason)
        return if (reason.isEmpty()) diceConfig.SENTENCE_ROLL else diceConfig.SENTENCE_ROLL_WITH_REASON
    }

    /** 解析 `技能50` / `技能 50` / `50技能` / `技能` / `50`，后跟可选理由 */
    private fun rollParseTarget(text: String): RollTarget {
        val t = text.trim()
        val m = rollValueFirstRegex.find(t)
        // The value-first form is tried first. It needs a leading digit, so text that starts with
        // a skill never matches it.
        if (m != null) {
            val skill = m.groupValues[2]
            return RollTarget(
                if (skill.isEmpty()) "" else DiceCalculation.abilitiesNameTranslate(skill),
                m.groupValues[1].toIntOrNull() ?: throw DiceException("技能值太大：${m.groupValues[1]}"),
                m.groupValues[3].trim()
            )
        }
        // Empty text matches neither pattern and gives an empty target, which rollAbility refuses.
        val s = rollSkillFirstRegex.find(t) ?: return RollTarget("", null, "")
        return RollTarget(
            DiceCalculation.abilitiesNameTranslate(s.groupValues[1]),
            s.groupValues[2].toIntOrNull(),
            s.groupValues[3].trim()
        )
    }

    /** 技能值：给出的数值优先，其次人物卡，再次默认技能表；都没有时报错 */
    private fun rollAbility(pc: PlayerCardData, skill: String, value: Int?): Int {
        // A given number wins even without a skill name, so "ra 50" checks against 50.
        if (value != null) return value
        if (skill.isEmpty()) throw DiceException("请给出技能名或技能值，例如 侦查 或 侦查50")
        // A skill known to neither the card nor DiceConstant.defaultAbilities is refused before
        // any roll. A skill known to either goes to readProperty.
        if (!pc.hasProperty(skill) && !DiceConstant.defaultAbilities.has(skill)) {
            throw DiceException("人物卡【${pc.readFriendlyName()}】没有技能【$skill】，请先用 st 录入或直接给出数值，如 ra ${skill}50")
        }
        return pc.readProperty(skill)
    }

    /**
     * Uses the room rule of this group or chat, with isRc passed through for the rc variants.
     */
    private fun rollJudge(msg: MessageReceived, isRc: Boolean): JudgeEngine =
        diceJudgesManager.getCurrentRoomRule(msg.getIdentity(), isRc)

    private fun rollCheck(msg: MessageReceived, rule: RollRules, simplify: Boolean): String {
        val (times, afterTimes) = rollSplitTimes(msg.contentMiddle) ?: return diceConfig.SENTENCE_ILLEGAL_TOO_MUCH
        var rest = afterTimes
        // Plain checks roll 1d100. The bonus and penalty rules replace it with "b<n>" or "p<n>".
        var dice = "1d100"
        val isBonus = rule.contains(arrayOf(RollRules.RAB, RollRules.RCB))
        // A single digit 1-9 that is not followed by another digit is the die count. "rab2侦查" and
        // "rab2 50" take 2 dice, while "rab25" rolls one bonus die against 25.
        if (isBonus || rule.contains(arrayOf(RollRules.RAP, RollRules.RCP))) {
            // rab2侦查：一位数字为奖励/惩罚骰个数，两位以上为技能值
            val count = Regex("^([1-9])(?=\\D|$)").find(rest)
            if (count != null) rest = rest.substring(1).trim()
            // With no count the rule uses one die, giving "b1" or "p1".
            dice = (if (isBonus) "b" else "p") + (count?.groupValues?.get(1) ?: "1")
        }
        val target = rollParseTarget(rest)
        val pc = currentCard(msg)
        val ability = rollAbility(pc, target.skill, target.value)
        // Every rc rule, hidden rch included, uses the rc judge.
        val judge = rollJudge(msg, rule.contains(arrayOf(RollRules.RC, RollRules.RCB, RollRules.RCP, RollRules.RCH)))
        val lines = ArrayList<String>()
        var successes = 0
        // Keeps the first roll for the single-roll sentence.
        var first: Triple<String, Int, String>? = null
        repeat(times) {
            val res = try {
                DiceCalculation.rollCalculation(dice, RollOptions(simple = simplify))
            } catch (e: ResErrorException) {
                return rollIllegal(e)
            }
            val rand = res.intNumber
            val type = judge.onJudge(rand, ability)
            // Removes the trailing "=" and number from the roll text, so each line reads
            // exp=rand/ability with rand shown only once.
            val exp = res.toString().removeSuffix("=" + res.numberString)
            // Every roll, not just the first, is counted in the card's statistics, which hiy shows
            // later.
            pc.statistics.log(type)
            pc.statistics.log1d100(rand)
            if (type.isSuccess()) successes++
            val text = diceJudgesManager.getJudgeText(type, simplify)
            if (first == null) first = Triple(exp, rand, text)
            lines.add("$exp=$rand/$ability $text")
        }
        // Saved once after all rolls, so the statistics persist even when every check fails.
        dicePlayerCardManager.savePlayer(pc)
        // Successes are logged to the team only for group checks with a named skill, once per
        // success. "3#侦查" with two successes logs 侦查 twice.
        if (msg.isGroupMsg && successes > 0 && target.skill.isNotEmpty()) {
            val team = diceTeamManager.getTeam(msg.group)
            repeat(successes) { team.logSuccess(msg.triggerId, target.skill) }
            diceTeamManager.save(team)
        }
        val template = msg.template
        template.add("skill", target.skill)
        template.add("ability", ability.toString())
        template.add("reason", target.reason)
        // One roll fills exp, rand and roll separately. Several rolls put all lines into roll and
        // use the MUTI sentences.
        if (times == 1) {
            template.add("exp", first!!.first)
            template.add("rand", first!!.second.toString())
            template.add("roll", first!!.third).addTailIfNotExist = true
            return if (target.reason.isEmpty()) diceConfig.SENTENCE_RABP else diceConfig.SENTENCE_RABP_WITH_REASON
        }
        template.add("roll", lines.joinToString("\n")).addTailIfNotExist = true
        return if (target.reason.isEmpty()) diceConfig.SENTENCE_RABP_MUTI else diceConfig.SENTENCE_RABP_MUTI_WITH_REASON
    }

    fun sc(msg: MessageReceived, simplify: Boolean): String? {
        // The trimmed text must be "succ/fail [value]"; anything else throws the usage text.
        val m = scParamsRegex.find(msg.contentMiddle.trim())
            ?: throw DiceException("格式：sc 成功损失/失败损失 [理智值]，例如 sc 1/1d6 或 sc 0/1d3 60")
        val (succ, fail, given) = m.destructured
        val pc = currentCard(msg)
        // Without a given value, the card must hold 理智.
        if (given.isEmpty() && !pc.hasProperty("理智")) {
            throw DiceException("人物卡【${pc.readFriendlyName()}】没有理智值，请先用 st 录入或在指令后给出，如 sc $succ/$fail 60")
        }
        // A given value wins and is used only for this roll; the card is not changed.
        val oriSan = given.toIntOrNull() ?: pc.readProperty("理智")
        val rand = DiceCalculation.getRandomInt(1, 100)
        // Sanity is judged with this room's rc judge.
        val type = diceJudgesManager.getCurrentRoomRule(msg.getIdentity(), true).onJudge(rand, oriSan)
        // 大成功按成功损失的最小值，大失败按失败损失的最大值
        val loss = try {
            // An ordinary failure rolls the failure expression, and every success type except big
            // success rolls the success expression. With "0/1d6", a big failure loses 6.
            when (type) {
                JudgeType.JUDGE_FAILURE -> DiceCalculation.rollCalculation(fail)
                JudgeType.JUDGE_BIG_SUCCESS -> DiceCalculation.rollCalculation(succ, RollOptions(RollOptions.DxDModes.MINIMIZE))
                JudgeType.JUDGE_BIG_FAILURE -> DiceCalculation.rollCalculation(fail, RollOptions(RollOptions.DxDModes.MAXIMIZE))
                else -> DiceCalculation.rollCalculation(succ)
            }
        } catch (e: ResErrorException) {
            return rollIllegal(e)
        }
        val lossNum = loss.intNumber
        // Sanity stops at 0: 3 minus a loss of 5 gives 0.
        val san = (oriSan - lossNum).coerceAtLeast(0)
        // Only sanity read from the card is written back, so "sc 1/1d6 60" leaves the card
        // unchanged.
        if (given.isEmpty()) {
            pc.setProperty("理智", san)
            dicePlayerCardManager.savePlayer(pc)
            // After a real loss in a group, the group nickname of a named card is refreshed.
            if (lossNum > 0 && msg.isGroupMsg && pc.playerName != "{player}") diceInterfaceHelper.setGroupNameToPlayerName(msg.group, pc)
        }
        val scText = when (type) {
            JudgeType.JUDGE_BIG_SUCCESS -> diceConfig.SC_BIG_SUCCESS
            JudgeType.JUDGE_BIG_FAILURE -> diceConfig.SC_BIG_FAILURE
            JudgeType.JUDGE_FAILURE -> diceConfig.SC_FAILURE
            else -> diceConfig.SC_SUCCESS
        }
        // Simplified mode, or an empty configured text, falls back to the judge's generic text.
        val sentence = if (simplify || scText.isEmpty()) diceJudgesManager.getJudgeText(type, simplify) else scText
        // The roll detail is added only for an expression: "1" adds nothing, and "1d6" adds its
        // roll text in brackets.
        val lossDetail = if (DiceCalculation.isNumber(loss.expression)) "" else " ($loss)"
        val result = StringBuilder("1d100=$rand/$oriSan $sentence\n理智:$oriSan-$lossNum=$san$lossDetail")
        if (lossNum >= 5) {
            // 一次损失5点以上：灵感（智力）鉴定，成功则临时疯狂
            val intName = DiceCalculation.abilitiesNameTranslate("智力")
            // Looks up 智力 under its translated name. A card without it gets a note to roll the
            // idea check by hand.
            if (pc.hasProperty(intName)) {
                val int = pc.readProperty(intName)
                val idea = DiceCalculation.getRandomInt(1, 100)
                // An idea roll at or below 智力 gives the temporary madness text; a higher roll
                // gives the innocent text.
                result.append("\n灵感:$idea/$int ").append(if (idea <= int) diceConfig.SC_TEMPORARY_CRAZY else diceConfig.SC_INNOCENT_CRAZY)
            } else {
                result.append("\n损失达到5点，人物卡没有智力，请自行进行灵感检定")
            }
        }
        // Integer division: with 60 sanity, a loss of 12 or more adds the random madness text.
        // lossNum > 0 keeps a zero loss from matching when sanity is below 5, where oriSan / 5 is
        // 0.
        if (lossNum > 0 && lossNum >= oriSan / 5) result.append(diceConfig.SC_RANDOM_CRAZY)
        // Reaching 0 sanity also appends permanent madness.
        if (san == 0) result.append(diceConfig.SC_PERMANENT_CRAZY)
        msg.template.add("sentence", sentence)
        // The whole result is one template variable, so SC_PRE_SENTENCE decides where it appears;
        // if the sentence lacks it, it is added as the tail.
        msg.template.add("result", result.toString()).addTailIfNotExist = true
        return diceConfig.SC_PRE_SENTENCE
    }

    /**
     * li and ti pass a fresh description array to rollMadness. It picks an index in 0..size-1,
     * since getRandomInt includes both ends as range shows. It then formats the entry with a
     * duration from 1 to 10.
     */
    fun li(): String? = rollMadness("疯狂发作-总结症状：\n", StatusLiDescriptions())

    fun ti(): String? = rollMadness("疯狂发作-即时症状：\n", StatusTiDescriptions())

    /** 随机取一条症状，持续时间（小时或轮）为1d10 */
    private fun rollMadness(title: String, list: Array<String>): String =
        title + String.format(list[DiceCalculation.getRandomInt(0, list.size - 1)], DiceCalculation.getRandomInt(1, 10))

    fun en(msg: MessageReceived): String? {
        // en takes the same target forms as ra: "en 侦查" reads the card, and "en 50" uses 50.
        val target = rollParseTarget(msg.contentMiddle)
        val pc = currentCard(msg)
        val ability = rollAbility(pc, target.skill, target.value)
        // Success means rand > ability or rand > 95. An ability of 98 with a roll of 97 succeeds
        // through the second test.
        val rand = DiceCalculation.getRandomInt(1, 100)
        // 成长：骰出大于技能值（或大于95）即成功，增加1d10
        val success = rand > ability || rand > 95
        val detail = StringBuilder("\n${target.skill} 1d100=$rand/$ability")
        if (success) {
            val gain = DiceCalculation.rollCalculation("1d10").intNumber
            detail.append(" +1d10=$gain → ${ability + gain}")
            // A bare value such as "en 50" shows the gain but has no skill name to save it under.
            if (target.skill.isNotEmpty()) {
                pc.setProperty(target.skill, ability + gain)
                dicePlayerCardManager.savePlayer(pc)
            }
        }
        msg.template.add("skill", target.skill)
        msg.template.add("rand", rand.toString())
        msg.template.add("ability", ability.toString())
        msg.template.add("roll", detail.toString()).addTailIfNotExist = true
        return if (success) diceConfig.SENTENCE_PROMOTION_SUCCESS else diceConfig.SENTENCE_PROMOTION_FAILURE
    }

    fun racv(msg: MessageReceived, isRc: Boolean): String? {
        // One contest per group, or per private chat keyed by the sender's id.
        val id = (if (msg.isGroupMsg) msg.group else msg.triggerId).toLong()
        val target = rollParseTarget(msg.contentMiddle)
        val name = msg.template["player"]
        val pc = currentCard(msg)
        val judge = rollJudge(msg, isRc)
        val template = msg.template
        // The first caller only stores a skill value, a pre-rolled 1d100, the skill name and the
        // player's name. Nothing is judged yet.
        if (!diceVSValueManager.exists(id)) {
            val ability = rollAbility(pc, target.skill, target.value)
            diceVSValueManager.join(id, ability, DiceCalculation.getRandomInt(1, 100), target.skill, name)
            template.add("competitor_first", name)
            template.add("skill", target.skill)
            return diceConfig.SENTENCE_RACV_START
        }
        val first = diceVSValueManager[id]
        // 后手不写技能时沿用先手的技能
        val skill = target.skill.ifEmpty { first.skillName }
        // When the second player names no skill, the first player's skill is read from their card.
        val ability = rollAbility(pc, skill, target.value)
        val rand = DiceCalculation.getRandomInt(1, 100)
        // Removed before judging, so the next racv in this window starts a new contest.
        diceVSValueManager.remove(id)
        // Both rolls are judged now, with the room rule in force at the second call.
        val t1 = judge.onJudge(first.skillValueDet, first.skillValue)
        val t2 = judge.onJudge(rand, ability)
        val result = "\n${first.firstPlayer}: ${first.skillName} ${first.skillValueDet}/${first.skillValue} " +
            diceJudgesManager.getJudgeText(t1, false) +
            "\n$name: $skill $rand/$ability ${diceJudgesManager.getJudgeText(t2, false)}"
        template.add("competitor_first", first.firstPlayer)
        template.add("competitor_last", name)
        template.add("skill", first.skillName)
        template.add("result", result).addTailIfNotExist = true
        // 成功等级高者胜；同级比技能值；都失败则全部失败
        val cmp = when {
            // If both players fail, the result is all-failure whatever the values.
            t1.isFailure() && t2.isFailure() -> return diceConfig.SENTENCE_RACV_ALL_FAILURE
            // At different levels, cmp > 0 means the first player wins, so a lower JudgeType
            // ordinal counts as the better level.
            t1 != t2 -> t2.ordinal - t1.ordinal
            else -> first.skillValue - ability
        }
        // At the same level, skill values decide: 60 against 50 gives cmp 10, a win for the first
        // player. Equal values give a draw with no winner set.
        if (cmp == 0) return diceConfig.SENTENCE_RACV_EQUAL
        template.add("winner", if (cmp > 0) first.firstPlayer else name)
        return if (cmp > 0) diceConfig.SENTENCE_RACV_FIRST_WIN else diceConfig.SENTENCE_RACV_LAST_WIN
    }

    fun ri(msg: MessageReceived): String? {
        if (!msg.isGroupMsg) throw DiceException("请在群内使用先攻指令")
        val values = firstlyAttackingValuesManager[msg.group.toLong()]
        // The expression regex matches any text, so the !! holds. The text after the expression is
        // the entry name, which defaults to the player.
        val m = rollExpRegex.find(msg.contentMiddle.trim())!!
        var exp = m.groupValues[1]
        val name = m.groupValues[2].trim().ifEmpty { msg.template["player"] }
        // 默认1d20；只写 +2 / -1 时作为1d20的调整值
        if (exp.isEmpty() || exp.startsWith("+") || exp.startsWith("-")) exp = "1d20$exp"
        val res = try {
            // An empty expression or a bare modifier becomes a 1d20 roll: "ri" rolls 1d20 and "ri
            // -5" rolls 1d20-5. Negative totals are allowed.
            DiceCalculation.rollCalculation(exp, RollOptions(allowNegativeNumber = true))
        } catch (e: ResErrorException) {
            return rollIllegal(e)
        }
        // put returns false when the list cannot take another entry.
        if (!values.put(name, exp, res.intNumber, msg.triggerId)) throw DiceException("先攻列表已满（最多20条），请用 init clr 清空")
        msg.template.add("riname", name)
        msg.template.add("roll", res.toString()).addTailIfNotExist = true
        return diceConfig.FIRST_ATTACKING_SENTENCE
    }

    /** 先攻列表中名字相同（不分大小写）的一项 */
    private fun initEntry(values: FirstlyAttackingValues, name: String) =
        values.search(name, true).firstOrNull() ?: throw DiceException("先攻列表中没有【$name】")

    /** init [clr | del 名字 | next | hp 名字 ±n | hp 名字 n[/m] | st 名字 [状态]] */
    fun init(msg: MessageReceived): String? {
        if (!msg.isGroupMsg) throw DiceException("请在群内使用先攻指令")
        val values = firstlyAttackingValuesManager[msg.group.toLong()]
        when {
            msg.isCommand("clr") || msg.isCommand("clear") -> {
                values.clear()
                return "先攻列表已清空"
            }
            msg.isCommand("del") || msg.isCommand("rm") -> {
                // Removes every entry whose name equals the rest of the text, ignoring case, so
                // duplicates go together.
                val found = values.search(msg.contentMiddle, true)
                if (found.isEmpty()) throw DiceException("先攻列表中没有【${msg.contentMiddle}】")
                found.forEach { values.remove(it) }
                return "已从先攻列表移除【${msg.contentMiddle}】"
            }
            msg.isCommand("next") -> {
                // next on an empty list answers without advancing.
                if (values.size() == 0) return "先攻列表为空，请先用 ri 骰先攻"
                val list = values.toArray()
                // The entry at next()'s index is announced, followed by the entry at prepare()'s
                // index.
                val current = list[values.next()]
                return "第${values.rounds()}轮，轮到 ${current.name} #{AT-${current.atId}}，下一位 ${list[values.prepare()].name}"
            }
            msg.isCommand("hp") -> {
                val m = initHpRegex.find(msg.contentMiddle) ?: throw DiceException("格式：init hp 名字 ±n / n / n/m")
                val (name, sign, hp, max) = m.destructured
                // initEntry takes the first case-insensitive match and throws when there is none.
                val v = initEntry(values, name)
                val ext = v.extData()
                // With a sign the value changes by that amount: "hp 哥布林 -3" subtracts 3. Without
                // one, "hp 哥布林 10/12" sets hp 10 and max 12, and "hp 哥布林 10" leaves max alone.
                if (sign.isNotEmpty()) ext.addHp("$sign$hp".toInt()) else {
                    ext.hp = hp.toInt()
                    if (max.isNotEmpty()) ext.maxHp = max.toInt()
                }
                return v.toString()
            }
            msg.isCommand("st") -> {
                // 整段是名字时清空状态，否则最后一个词是要加上的状态
                val arg = msg.contentMiddle
                // When the whole text names an entry, that entry's status list is cleared.
                // Otherwise "st 哥布林 倒地" adds 倒地 to 哥布林.
                val whole = values.search(arg, true).firstOrNull()
                val v = whole ?: initEntry(values, arg.substringBeforeLast(' ').trim())
                if (whole != null) v.extData().status.clear() else v.extData().status.add(arg.substringAfterLast(' '))
                return v.toString()
            }
        }
        // Without a sub-command the list is printed numbered from 1, with an arrow on current()'s
        // index.
        val list = values.toArray()
        if (list.isEmpty()) return "先攻列表为空，请先用 ri 骰先攻"
        val sb = StringBuilder("先攻列表（第${values.rounds()}轮）：")
        list.forEachIndexed { i, v ->
            sb.append('\n').append(if (i == values.current()) "→" else "  ").append(i + 1).append(". ").append(v)
        }
        return sb.toString()
    }

    /** `coc [n]` / `dnd [n]` 的生成次数，最多10次 */
    private fun rollGenTimes(msg: MessageReceived): Int {
        // Empty text means one generation; any other text must be a number from 1 to 10.
        val n = msg.contentMiddle.trim()
        if (n.isEmpty()) return 1
        val times = n.toIntOrNull() ?: throw DiceException("次数应为1到10的数字")
        if (times !in 1..10) throw DiceException("次数应为1到10的数字")
        return times
    }

    fun coc(msg: MessageReceived, isCoc7: Boolean): String? {
        val times = rollGenTimes(msg)
        val names = if (isCoc7) {
            arrayOf("力量", "体质", "体型", "敏捷", "外貌", "智力", "意志", "教育", "幸运")
        } else {
            arrayOf("力量", "体质", "体型", "敏捷", "外貌", "智力", "意志", "教育")
        }
        val sb = StringBuilder("{player}的${if (isCoc7) "COC7" else "COC6"}人物作成：")
        repeat(times) {
            // Each generated array holds one value per name followed by the total: arr[9] for
            // COC7, which adds 幸运, and arr[8] for COC6.
            val arr = if (isCoc7) DiceCalculation.generateCOC7() else DiceCalculation.generateCOC6()
            sb.append('\n')
            names.forEachIndexed { i, n -> sb.append(n).append(':').append(arr[i]).append(' ') }
            sb.append("共计:").append(arr[names.size])
        }
        return sb.toString()
    }

    fun dnd(msg: MessageReceived): String? {
        val times = rollGenTimes(msg)
        val names = arrayOf("力量", "体质", "敏捷", "智力", "感知", "魅力")
        val sb = StringBuilder("{player}的DND人物作成：")
        repeat(times) {
            sb.append('\n')
            var total = 0
            names.forEach { n ->
                val v = DiceCalculation.rollCalculation("4d6k3").intNumber
                // Each ability is 4d6 keeping the highest 3, so it ranges from 3 to 18 and is
                // summed into total.
                total += v
                sb.append(n).append(':').append(v).append(' ')
            }
            sb.append("共计:").append(total)
        }
        return sb.toString()
    }

    fun jrrp(msg: MessageReceived): String? {
        val v = DiceCalculation.calculationTodayLuck(msg.triggerId, "")
        msg.template.add("jrrp", v.toString()).addTailIfNotExist = true
        return diceConfig.SENTENCE_JRRP
    }

    fun name(msg: MessageReceived): String? {
        // Each isCommand consumes its word, so "name cn 3" sets the cn mode and leaves "3" for
        // rollGenTimes. With no mode word, every kind of name is generated.
        var mode = DiceNameGen.GEN_ALL_NAME
        when {
            msg.isCommand("enzh") -> mode = DiceNameGen.GEN_CNEN_NAME
            msg.isCommand("cn") -> mode = DiceNameGen.GEN_CN_NAME
            msg.isCommand("en") -> mode = DiceNameGen.GEN_EN_NAME
            msg.isCommand("jp") -> mode = DiceNameGen.GEN_JP_NAME
        }
        val times = rollGenTimes(msg)
        msg.template.add("names", diceNameGen.genNames(mode, times)).addTailIfNotExist = true
        return diceConfig.SENTENCE_NAME
    }

    // ---------- 人物卡、小队、旁观、日志、牌堆、帮助、房规、欢迎（st/pc/nn/sn/hp/set/team/ob/log/draw/deck/help/setcoc/rules/welcome） ----------

    private val stSetRegex = Regex("([^\\d\\s+\\-*/:=：]+)\\s*[:=：]?\\s*(\\d+)")
    /**
     * For st changes: "san-1d6" gives san, "-" and "1d6". The whole text must match, so only one
     * change is made per command.
     */
    private val stChangeRegex = Regex("^([^\\d\\s+\\-*/:=：]+)\\s*([+\\-])\\s*(\\S+)$")
    /**
     * A name and a trailing count: "塔罗牌 3" gives 塔罗牌 and 3. Because the name is lazy, names may
     * contain spaces.
     */
    private val drawTimesRegex = Regex("^(.+?)\\s+(\\d+)$", RegexOption.DOT_MATCHES_ALL)
    /**
     * A rule prefix is letters with optional digits, then ":", "：" or a space. "coc7:大成功" and
     * "coc7 大成功" both give coc7.
     */
    private val ruleQueryRegex = Regex("^([a-z]+\\d*)\\s*[:：\\s]\\s*(.+)$", RegexOption.IGNORE_CASE)
    /**
     * Card rules accepted by set; a bare "coc" means COC7 and a bare "dnd" means DND5E.
     */
    private val cardRuleTypes = mapOf(
        "coc" to PlayerCardData.RuleType.COC7, "coc7" to PlayerCardData.RuleType.COC7,
        "coc6" to PlayerCardData.RuleType.COC6, "dnd" to PlayerCardData.RuleType.DND5E,
        "dnd5e" to PlayerCardData.RuleType.DND5E, "dnd3r" to PlayerCardData.RuleType.DND3R,
        "dx" to PlayerCardData.RuleType.DX, "fate" to PlayerCardData.RuleType.FATE
    )

    /** 本群是否允许旁观（ob on/off，group+禁用ob） */
    private fun obAllowed(group: String) = diceConfig.getGroupBoolean(group, "OB_SWITCH", true)

    /** 消费一个子指令词（其后须为空白或结尾），返回该词；不匹配时返回 null */
    private fun takeSubCommand(msg: MessageReceived, vararg words: String): String? {
        val c = msg.contentMiddle
        for (w in words) {
            // A word matches on its own or when followed by whitespace: "show 侦查" takes show, but
            // "show侦查" does not. equals is checked first, so c[w.length] stays in range. Words are
            // tried in the given order.
            if (c.equals(w, true) || (c.startsWith(w, true) && c[w.length].isWhitespace())) {
                msg.contentMiddle = c.substring(w.length).trim()
                // Returns the spelling from words, not the user's letter case.
                return w
            }
        }
        return null
    }

    private fun requireGroup(msg: MessageReceived, command: String) {
        if (!msg.isGroupMsg) throw DiceException("请在群内使用 $command 指令")
    }

    private fun checkCardName(name: String) {
        if (name.isEmpty()) throw DiceException("请写上人物卡名字")
        // Braces are refused; this class treats the card name "{player}" as the default card.
        if (name.length > 20 || name.contains('{') || name.contains('}')) {
            throw DiceException("人物卡名字不能超过20字，也不能含有花括号：$name")
        }
    }

    /** 体力、理智的上限（未知为-1），其余技能为0（无上限） */
    private fun abilityMax(pc: PlayerCardData, skill: String) = when (skill) {
        "体力" -> DiceCalculation.abilitiesGetMaxHp(pc)
        "理智" -> DiceCalculation.abilitiesGetMaxSan(pc)
        else -> 0
    }

    private fun abilityText(pc: PlayerCardData, skill: String): String {
        // The "/max" part appears only for a known positive cap, so other skills print as "侦查:50".
        val max = abilityMax(pc, skill)
        return "$skill:${pc.readProperty(skill)}" + if (max > 0) "/$max" else ""
    }

    /** 按表达式增减一项属性：不低于0，体力、理智不超过上限；返回变化说明 */
    private fun changeAbility(pc: PlayerCardData, skill: String, sign: Char, exp: String): String {
        val res = DiceCalculation.rollCalculation(exp, RollOptions(simple = true))
        val old = pc.readProperty(skill)
        // Floors at 0, then caps 体力 and 理智: 10 + 5 with a maximum of 12 gives 12.
        var v = (if (sign == '-') old - res.intNumber else old + res.intNumber).coerceAtLeast(0)
        val max = abilityMax(pc, skill)
        if (max > 0) v = v.coerceAtMost(max)
        // setProperty's false result is reported as a name too long to store.
        if (!pc.setProperty(skill, v)) throw DiceException("技能名过长：$skill")
        // A plain number is shown as given, as in 体力:10-3=7; an expression shows its roll text in
        // brackets.
        val det = if (DiceCalculation.isNumber(exp)) exp else "($res)"
        return "$skill:$old$sign$det=$v" + if (max > 0) "/$max" else ""
    }

    private fun showAbilities(msg: MessageReceived, pc: PlayerCardData, skills: String, limit: Int): String {
        val info = if (skills.isNotEmpty()) {
            skills.split(' ').filter { it.isNotBlank() }
                .joinToString(" ") { abilityText(pc, DiceCalculation.abilitiesNameTranslate(it)) }
        } else {
            // Without names, the card summary comes from generatePlayerSkillsInfo with the limit;
            // a null result means nothing is recorded yet.
            DiceCalculation.generatePlayerSkillsInfo(pc, limit) ?: "还没有录入属性，请使用 st 录入"
        }
        msg.template.add("info", info).addTailIfNotExist = true
        return diceConfig.SENTENCE_GET_PAYER_INFO
    }

    private fun replyChanged(msg: MessageReceived, pc: PlayerCardData, changed: String): String {
        // Every change path in st and hp saves the card here before replying.
        dicePlayerCardManager.savePlayer(pc)
        msg.template.add("changed", changed).addTailIfNotExist = true
        return diceConfig.SENTENCE_SET_PAYER_INFO
    }

    /** st 力量60敏捷50 | st san-1d6 | st show [技能…] | st del 技能… */
    fun st(msg: MessageReceived): String? {
        val pc = currentCard(msg)
        // show and del are consumed first. "st show" passes limit 0, while "pc show" passes 1
        // unless a number follows.
        if (takeSubCommand(msg, "show") != null) return showAbilities(msg, pc, msg.contentMiddle, 0)
        if (takeSubCommand(msg, "del", "rm") != null) {
            // Names are translated to canonical skill names before removal.
            val names = msg.split(' ').map { DiceCalculation.abilitiesNameTranslate(it) }
            if (names.isEmpty()) throw DiceException("请写上要删除的技能，如 st del 侦查")
            names.forEach { pc.removeProperty(it) }
            return replyChanged(msg, pc, "已删除 " + names.joinToString(" "))
        }
        val text = msg.contentMiddle
        // The change form is tried first, because "san-1d6" leaves text that the set pattern
        // cannot consume.
        val change = stChangeRegex.find(text)
        if (change != null) {
            val (name, sign, exp) = change.destructured
            val changed = try {
                changeAbility(pc, DiceCalculation.abilitiesNameTranslate(name), sign[0], exp)
            } catch (e: ResErrorException) {
                return rollIllegal(e)
            }
            return replyChanged(msg, pc, changed)
        }
        val pairs = stSetRegex.findAll(text).toList()
        // Every character must belong to a name-value pair, with optional ":", "=" or "：" between
        // name and value. "力量60敏捷50" gives two pairs, while "力量60 abc" leaves "abc" and is
        // refused.
        if (pairs.isEmpty() || stSetRegex.replace(text, "").isNotBlank()) {
            throw DiceException("格式：st 力量60敏捷50 / st san-1d6 / st show [技能]")
        }
        val changed = pairs.joinToString(" ") {
            val name = DiceCalculation.abilitiesNameTranslate(it.groupValues[1])
            // A value too large for Int throws instead of being skipped.
            val v = it.groupValues[2].toIntOrNull() ?: throw DiceException("数值太大：${it.groupValues[2]}")
            if (!pc.setProperty(name, v)) throw DiceException("技能名过长：$name")
            "$name:$v"
        }
        return replyChanged(msg, pc, changed)
    }

    /** pc [list] | new 名字 | tag [名字] | del 名字 | clr | show [下限] | cp [原卡] 新卡 | pull | push | off [名字] */
    fun pc(msg: MessageReceived): String? {
        val owner = msg.triggerId
        val mgr = dicePlayerCardManager
        val sub = takeSubCommand(msg, "list", "new", "tag", "del", "rm", "clr", "show", "cp", "pull", "push", "off")
        val arg = msg.contentMiddle
        return when (sub) {
            "list", null -> {
                // Unknown text after pc returns null, which marks the message as not a pc command;
                // a bare pc lists the cards.
                if (sub == null && arg.isNotEmpty()) return null
                // Read once, so the "*" mark matches the card used in this window.
                val current = currentCard(msg)
                val binds = mgr.getBindRelationship(owner)
                val sb = StringBuilder("{user}的人物卡（*为此处使用中）：")
                // Each card line lists the groups whose binding points at that card.
                mgr.getPlayers(owner).forEach { p ->
                    val groups = binds.filterValues { it.id == p.id }.keys
                    sb.append('\n').append(if (p.id == current.id) "* " else "  ").append(p.readFriendlyName())
                    if (groups.isNotEmpty()) sb.append(" [群 ").append(groups.joinToString(" ")).append(']')
                }
                sb.toString()
            }
            "new" -> {
                checkCardName(arg)
                // An existing name is refused, and the reply suggests switching to it instead.
                if (mgr.verifyPlayerExistence(owner, arg)) throw DiceException("人物卡【$arg】已存在，可用 pc tag $arg 切换")
                // createPlayer returns null at the card limit.
                val p = mgr.createPlayer(owner, arg) ?: return diceConfig.PLAYER_COUNT_TOO_MUCH
                // A new card becomes the one used in this group or chat.
                mgr.setCurrentPlayer(owner, msg.group, p)
                "已新建人物卡【$arg】并在此处使用"
            }
            "tag" -> {
                if (arg.isEmpty()) {
                    // tag with no name removes this window's binding instead of switching.
                    mgr.setCurrentPlayer(owner, msg.group, null)
                    return "已解除此处的人物卡绑定，将使用默认人物卡"
                }
                mgr.setCurrentPlayer(owner, msg.group, mgr.getCertainPlayer(owner, arg, false))
                "此处已切换为人物卡【$arg】"
            }
            "del", "rm" -> {
                if (arg.isEmpty()) throw DiceException("请写上要删除的人物卡名字，如 pc del 名字")
                val p = mgr.getCertainPlayer(owner, arg, false)
                // The local card is deleted first, then the cloud copy of a synced card.
                mgr.deleteCertainPlayer(p)
                // 开启云同步的卡连同云端副本一起删除
                if (p.cloudConfig != null) diceCloudPlayerCard.delete(p)
                "已删除人物卡【$arg】"
            }
            "clr" -> {
                // Removes all of the sender's cards, then every binding that pointed at them.
                mgr.removeAll(owner)
                mgr.clearBindRelationship(owner)
                "已删除{user}的全部人物卡"
            }
            "show" -> showAbilities(msg, currentCard(msg), "", if (arg.isEmpty()) 1 else arg.toIntOrNull() ?: throw DiceException("pc show 后应为数字"))
            "cp" -> {
                val names = msg.split(' ')
                // One name copies the card used here; two names copy the first card to the second.
                val from = when (names.size) {
                    1 -> currentCard(msg).playerName
                    2 -> names[0]
                    else -> throw DiceException("格式：pc cp [原人物卡] 新人物卡")
                }
                val to = names.last()
                checkCardName(to)
                if (mgr.verifyPlayerExistence(owner, to)) throw DiceException("人物卡【$to】已存在")
                // copyPlayer returns false when the source card is missing or the card limit is
                // reached.
                if (!mgr.copyPlayer(owner, from, to)) throw DiceException("复制失败：找不到人物卡【$from】，或人物卡数量已达上限")
                "已复制人物卡为【$to】"
            }
            "off" -> {
                // 不经 currentCard：停止同步前无需先从服务器更新
                val p = if (arg.isEmpty()) mgr.getCurrentPlayer(owner, msg.group) else mgr.getCertainPlayer(owner, arg, false)
                "人物卡【${p.playerName}】" + if (diceCloudPlayerCard.registerOffline(p)) "已停止云同步" else "没有开启云同步"
            }
            else -> {
                // Only pull and push reach this branch, and both need a named card.
                val p = namedCard(msg)
                val mode = if (sub == "pull") DiceCloudPlayerCardSyncMode.PULL else DiceCloudPlayerCardSyncMode.PUSH
                "人物卡【${p.playerName}】云同步($sub)：${diceCloudPlayerCard.registerOnline(p, mode)}"
            }
        }
    }

    /** nn 名字：已有同名卡则切换过去，否则给当前卡改名 */
    fun nn(msg: MessageReceived): String? {
        val name = msg.contentMiddle
        // The same naming rules as pc new apply.
        checkCardName(name)
        val owner = msg.triggerId
        val pc = currentCard(msg)
        // old_player is read before any change, so it names the previous card.
        msg.template.add("old_player", pc.readFriendlyName(msg.template["user"]))
        msg.template.add("new_player", name)
        // If a card with that name already exists, the window switches to it and the current card
        // keeps its name.
        if (dicePlayerCardManager.verifyPlayerExistence(owner, name)) {
            dicePlayerCardManager.setCurrentPlayer(owner, msg.group, dicePlayerCardManager.getCertainPlayer(owner, name, false))
            return diceConfig.SENTENCE_CHANGE_CARD
        }
        pc.playerName = name
        dicePlayerCardManager.savePlayer(pc)
        return diceConfig.SENTENCE_CHANGE_NAME
    }

    /** 群名片格式：coc、dnd 或自定义（{pc_name} {pc_hp} 等），空为不改 */
    private fun nameFormat(arg: String): String = when (arg.lowercase()) {
        "coc" -> DicePlayerCardManager.NameCardFormat.COC.toString()
        "dnd" -> DicePlayerCardManager.NameCardFormat.DND.toString()
        else -> arg
    }

    /** 群名片取自人物卡名字，默认人物卡没有名字 */
    private fun namedCard(msg: MessageReceived): PlayerCardData {
        val pc = currentCard(msg)
        // The default card is recognised by its name "{player}".
        if (pc.playerName == "{player}") throw DiceException("当前是默认人物卡，请先用 nn 名字 给人物卡命名")
        return pc
    }

    /** sn [格式]：按人物卡设置一次群名片 */
    fun sn(msg: MessageReceived): String? {
        requireGroup(msg, "sn")
        val pc = namedCard(msg)
        val format = nameFormat(msg.contentMiddle)
        // Without an argument the stored format stays; "sn coc" stores the coc format before the
        // nickname is set.
        if (format.isNotEmpty()) {
            pc.autoNameFormat = format
            dicePlayerCardManager.savePlayer(pc)
        }
        // SUCCESS shows the generated name, missing 体力 or 理智 has its own hint, and any other
        // result is shown by name.
        return when (val result = diceInterfaceHelper.setGroupNameToPlayerName(msg.group, pc)) {
            DiceInterfaceHelper.NameCardChangeResult.SUCCESS ->
                "群名片已设置为：" + DiceCalculation.generatePlayerName(pc)
            DiceInterfaceHelper.NameCardChangeResult.FAILURE_INSUFFICIENT_INFO ->
                "人物卡缺少体力或理智，无法生成群名片，请先用 st 录入"
            else -> "群名片设置失败：$result"
        }
    }

    /** setasn [coc|dnd|格式] | setasn off：属性变化后自动更新群名片 */
    fun setasn(msg: MessageReceived): String? {
        requireGroup(msg, "setasn")
        // off clears the format and turns auto naming off for this group.
        if (msg.contentMiddle.equals("off", true)) {
            dicePlayerCardManager.setAutoSetName(msg.triggerId, msg.group, "", false)
            return "已关闭本群的自动群名片"
        }
        // An optional "on" word is dropped, so "setasn on coc" and "setasn coc" act the same.
        takeSubCommand(msg, "on")
        // Called only to refuse the default card before anything changes.
        namedCard(msg)
        // Returns the updated card, whose generated name is shown in the reply.
        val pc = dicePlayerCardManager.setAutoSetName(msg.triggerId, msg.group, nameFormat(msg.contentMiddle), true)
        return "已开启本群的自动群名片：" + DiceCalculation.generatePlayerName(pc)
    }

    /** hp：查看体力；hp ±表达式：增减体力（不写符号为扣除，同 team hp） */
    fun hp(msg: MessageReceived): String? {
        val pc = currentCard(msg)
        // Spaces are removed, so "hp - 1d6" reads as "-1d6".
        val text = msg.contentMiddle.replace(" ", "")
        if (text.isEmpty()) return showAbilities(msg, pc, "体力", 0)
        // Without a sign the change is subtracted: "hp 3" deducts 3.
        val signed = text[0] == '+' || text[0] == '-'
        val exp = if (signed) text.substring(1) else text
        if (exp.isEmpty()) throw DiceException("格式：hp -1d6 / hp +2")
        val changed = try {
            // Goes through changeAbility, so 体力 stays between 0 and its maximum.
            changeAbility(pc, "体力", if (signed) text[0] else '-', exp)
        } catch (e: ResErrorException) {
            return rollIllegal(e)
        }
        return replyChanged(msg, pc, changed)
    }

    /** set：查看；set 面数：当前卡的默认骰面数；set coc7|coc6|dnd5e|dnd3r|dx|fate：当前卡的规则 */
    fun set(msg: MessageReceived): String? {
        val pc = currentCard(msg)
        // Lower-cased, so "COC7" and "D20" work.
        val arg = msg.contentMiddle.lowercase()
        if (arg.isNotEmpty()) {
            val rule = cardRuleTypes[arg]
            // "d20" and "20" both give 20 faces.
            val faces = arg.removePrefix("d").toIntOrNull()
            when {
                rule != null -> {
                    pc.rule = rule
                    // A rule change also clears the stored dice parameters.
                    pc.diceParams = null
                }
                // Face counts must be 1-1000 and are stored in the "d" main parameter, whose left
                // value rollPlain reads as the default face count.
                faces != null && faces in 1..1000 -> pc.diceParams = pc.readDiceParams().apply {
                    mainParams["d"] = PlayerCardData.DiceDefaultParams.MainParam("d", 1, faces)
                }
                else -> throw DiceException("格式：set 面数(1-1000)，如 set 20；或 set 规则(coc7/coc6/dnd5e/dnd3r/dx/fate)")
            }
            dicePlayerCardManager.savePlayer(pc)
        }
        // The reply lists every main dice parameter of the card after any change.
        val dice = pc.readDiceParams().mainParams.values.joinToString(" ") { "${it.right}${it.name}${it.left}" }
        return "人物卡【${pc.readFriendlyName()}】规则：${pc.rule}，默认骰：$dice"
    }

    /** team set|rm 成员QQ… | clr | list [技能…] | call | lock | unlock | sc [成员] a/b | hp [成员] ±x | en | rename | desc */
    fun team(msg: MessageReceived): String? {
        requireGroup(msg, "team")
        // @成员 以 "@QQ号" 到达，DiceTeam 只认纯数字
        msg.contentMiddle = msg.contentMiddle.replace(Regex("@(\\d+)"), "$1")
        val team = diceTeamManager.getTeam(msg.group)
        val sub = takeSubCommand(msg, "set", "add", "rm", "del", "clr", "list", "call", "lock", "unlock", "sc", "hp", "en", "rename", "desc")
        val arg = msg.contentMiddle
        val result = when (sub) {
            null, "list" -> {
                // Unknown text after team returns null. An empty argument lists every member, and
                // given names pass translated skills to team.list.
                if (sub == null && arg.isNotEmpty()) return null
                if (arg.isEmpty()) team.list()
                else team.list(msg.split(' ').map { DiceCalculation.abilitiesNameTranslate(it) }.toTypedArray())
            }
            "set", "add" -> team.set(arg)
            "rm", "del" -> team.rm(arg)
            "clr" -> team.clr()
            "call" -> team.call()
            "lock", "unlock" -> team.setLock(sub == "lock")
            "sc", "hp" -> {
                // The last token is the change and every token before it is a member: "team sc 111
                // 222 1/1d6" applies 1/1d6 to 111 and 222.
                val parts = msg.split(' ')
                if (parts.isEmpty()) {
                    throw DiceException(if (sub == "sc") "格式：team sc [成员QQ…] 成功损失/失败损失" else "格式：team hp [成员QQ…] ±变化")
                }
                val members = parts.dropLast(1).joinToString(" ")
                if (sub == "sc") team.san(members, parts.last()) else team.hp(members, parts.last())
            }
            "en" -> team.en()
            "rename" -> team.rename()
            else -> team.desc()
        }
        // The team is saved after every sub-command, list included.
        diceTeamManager.save(team)
        return result
    }

    /** ob | ob exit | ob list | ob clr | ob on|off（后两者限群管理、群主或master） */
    fun ob(msg: MessageReceived): String? {
        requireGroup(msg, "ob")
        val obs = diceObserversManager.get(msg.group.toLong())
        // Lower-cased, so "OB ON" works.
        val sub = msg.contentMiddle.lowercase()
        when (sub) {
            "" -> {
                // Joining needs observation allowed in this group; a false result from add gives
                // the join-failure sentence.
                if (!obAllowed(msg.group)) return "本群已禁用旁观，群管理可用 ob on 开启"
                if (!obs.add(msg.template["user"], msg.triggerId)) return diceConfig.SENTENCE_OB_JOIN_FAILURE
            }
            "exit" -> if (!obs.remove(msg.triggerId)) return diceConfig.SENTENCE_OB_EXIT_FAILURE
            "list" -> return if (obs.size() == 0) "本群没有旁观者" else
                "本群旁观者(${obs.size()})：\n" + obs.observerList.joinToString("\n") { "${it.name}(${it.id})" }
            "clr", "on", "off" -> {
                if (!canManageGroup(msg)) return diceConfig.SENTENCE_DICE_DENIED
                // on and off only change the group switch, and they return without saving
                // observers.
                if (sub != "clr") {
                    diceConfig.saveGroupInfo(msg.group, "OB_SWITCH", sub == "on")
                    return if (sub == "on") "本群已允许旁观" else "本群已禁用旁观，暗骰不再发给旁观者"
                }
                obs.removeAll()
            }
            else -> return null
        }
        // Reached only after a join, an exit or clr, each of which changed the observer list.
        diceObserversManager.save()
        return when (sub) {
            "" -> diceConfig.SENTENCE_OB_JOIN
            "exit" -> diceConfig.SENTENCE_OB_EXIT
            else -> "已清空本群旁观者"
        }
    }

    /** 暗骰：结果私发给骰点者与本群旁观者，返回群内提示 */
    fun sendHiddenRollMessageToTargets(hiddenText: String, msg: MessageReceived): String? {
        // The roller always gets the result privately, even when observation is off.
        diceInterfaceHelper.sendPrivateMessage(hiddenText, msg.triggerId, msg)
        if (msg.isGroupMsg && obAllowed(msg.group)) {
            // toList copies the observer list before sending. The roller is skipped so they don't
            // get the result twice.
            diceObserversManager.get(msg.group.toLong()).observerList.toList()
                .filter { it.id != msg.triggerId }
                .forEach { diceInterfaceHelper.sendPrivateMessage("群${msg.group}中的暗骰：\n$hiddenText", it.id, msg) }
        }
        return diceConfig.SENTENCE_HIDDEN_ROLL
    }

    private fun logList(logs: DiceGameLogsManager.GroupLogs): String {
        val list = logs.getLogDataList()
        if (list.isEmpty()) return "本群没有日志，使用 log on [日志名] 开始记录"
        val current = logs.currentLog?.id
        // Only the current log carries a state mark: recording or paused.
        val state = if (logs.checkEnable()) "（记录中）" else "（已暂停）"
        return "本群日志：" + list.joinToString("") { "\n" + it.name + if (it.id == current) state else "" }
    }

    /** log on|off|end|rm [日志名] | log list | log clr */
    fun log(msg: MessageReceived): String? {
        requireGroup(msg, "log")
        // On a private dice only the master may use log.
        if (!diceConfig.IS_PUBLIC_DICE && !msg.isMaster) return diceConfig.SENTENCE_LOG_DENIED
        val group = msg.group.toLong()
        val logs = diceGameLogsManager.getGroupLogs(group)
        // Without a sub-command, empty text lists the logs and any other text is not a log
        // command.
        val sub = takeSubCommand(msg, "on", "off", "stop", "end", "rm", "del", "list", "clr")
            ?: return if (msg.contentMiddle.isEmpty()) logList(logs) else null
        // Holding the group's shared lock keeps this dice's log change and the flag update
        // together.
        val lock = GlobalLockManager.getLock(group)
        // 锁是进程内各骰共用的：本骰开着日志时置为 true，其他骰据此拒绝在本群 log on
        synchronized(lock) {
            val wasOn = logs.checkEnable()
            // 未写日志名时，提示语里的 {logname} 是当前日志
            logs.currentLog?.let { msg.template.add("logname", it.name) }
            val sentence = when (sub) {
                "list" -> return logList(logs)
                "clr" -> {
                    // clr drops the current log and every stored log for this group.
                    logs.currentLog = null
                    logs.removeLogDataList()
                    "已放弃本群全部日志"
                }
                else -> DiceResponderLogLambda(
                    currentLog = logs.currentLog,
                    commandEnd = Ref.BooleanRef().apply { element = sub == "end" },
                    commandStop = Ref.BooleanRef().apply { element = sub == "off" || sub == "stop" },
                    commandRm = Ref.BooleanRef().apply { element = sub == "rm" || sub == "del" },
                    logName = msg.contentMiddle,
                    currentLogs = logs,
                    template = msg.template,
                    sentenceLogNotFound = diceConfig.SENTENCE_LOG_NOT_FOUND,
                    sentenceLogNotOpen = diceConfig.SENTENCE_LOG_NOT_OPEN,
                    responder = this,
                    sentenceLogEnd = diceConfig.SENTENCE_LOG_END,
                    sentenceLogClose = diceConfig.SENTENCE_LOG_CLOSE,
                    sentenceLogAlready = diceConfig.SENTENCE_LOG_ALREADY,
                    globalLock = lock,
                    msgInput = msg,
                    sentenceLogOn = diceConfig.SENTENCE_LOG_OPEN,
                    sentenceLogResume = diceConfig.SENTENCE_LOG_RESUME
                ).invoke()
            }
            // The shared flag is set when this dice records after the command. It is cleared only
            // if this dice was recording before, so a flag set by another dice is left alone.
            if (logs.checkEnable()) lock.isLogOpen = true else if (wasOn) lock.isLogOpen = false
            return sentence
        }
    }

    /** `名字 [次数]`，次数1-10 */
    private fun nameAndTimes(text: String): Pair<String, Int> {
        // No trailing number means one draw. "塔罗牌 3" gives 3 draws, and a count outside 1-10
        // throws.
        val m = drawTimesRegex.find(text) ?: return Pair(text, 1)
        val times = m.groupValues[2].toIntOrNull()?.takeIf { it in 1..10 } ?: throw DiceException("抽取次数应为1到10")
        return Pair(m.groupValues[1].trim(), times)
    }

    private fun drawReply(msg: MessageReceived, text: String, simplify: Boolean): String {
        // The drawn text goes through decodeXdX before it becomes result.
        msg.template.add("result", with(DiceMessageTemplate) { text.decodeXdX() }).addTailIfNotExist = true
        // Simplified draws reply with the bare result only.
        return if (simplify) "{result}" else diceConfig.SENTENCE_DRAW_SUCCESS
    }

    /** draw 牌堆 [次数] | draw help [关键词] */
    fun draw(msg: MessageReceived, simplify: Boolean): String? {
        // help, or no argument at all, lists or searches decks instead of drawing.
        if (takeSubCommand(msg, "help") != null || msg.contentMiddle.isEmpty()) {
            val key = msg.contentMiddle
            if (key.isEmpty()) {
                return "牌堆文件${diceDrawFileManager.size}个，词条${diceDrawFileManager.titleNum}个：\n" + diceDrawFileManager.filesInfo(false)
            }
            val found = diceDrawFileManager.search(key)
            return if (found.isEmpty()) "没有找到与【$key】有关的牌堆" else "与【$key】有关的牌堆：\n" + found.joinToString("\n")
        }
        val (name, times) = nameAndTimes(msg.contentMiddle)
        msg.template.add("keyword", name)
        // One failed draw returns the failure sentence for the whole command.
        val results = List(times) { diceDrawFileManager.draw(name) ?: return diceConfig.SENTENCE_DRAW_FAILURE }
        return drawReply(msg, results.joinToString("\n"), simplify)
    }

    /** deck set 牌堆 | deck [次数]（不放回） | deck show | deck clr；每个群/私聊一副 */
    fun deck(msg: MessageReceived): String? {
        val id = msg.getIdentity()
        when (takeSubCommand(msg, "set", "show", "clr")) {
            "set" -> {
                val name = msg.contentMiddle
                if (name.isEmpty()) throw DiceException("请写上牌堆名，如 deck set 塔罗牌")
                msg.template.add("keyword", name)
                val data = diceDrawFileManager.getDrawData(name) ?: return diceConfig.SENTENCE_DRAW_FAILURE
                // Stores the freshly loaded deck data for this window; later draws take cards from
                // this object.
                diceDeckMemoryManager[id] = data
                return "已设置不放回牌堆【$name】，共${data.remain()}张"
            }
            "show" -> {
                val data = diceDeckMemoryManager[id] ?: return "还没有设置牌堆，请使用 deck set 牌堆名"
                return "当前牌堆【${data.title.firstOrNull()}】：剩余${data.detail()}"
            }
            "clr" -> {
                diceDeckMemoryManager[id] = null
                return "已清除当前牌堆"
            }
        }
        val arg = msg.contentMiddle
        // A non-number argument returns null, so the text is not treated as a deck command.
        val times = if (arg.isEmpty()) 1 else arg.toIntOrNull() ?: return null
        if (times !in 1..10) throw DiceException("抽取次数应为1到10")
        val data = diceDeckMemoryManager[id] ?: throw DiceException("还没有设置牌堆，请使用 deck set 牌堆名")
        val title = data.title.firstOrNull() ?: ""
        if (data.isEmpty()) return "牌堆【$title】已经抽完，请使用 deck set $title 重新洗牌"
        val results = ArrayList<String>()
        // Stops early when the deck runs out or a draw gives null; asking for 5 with 3 left gives
        // 3.
        while (results.size < times && !data.isEmpty()) {
            results.add(diceDrawFileManager.draw(data, false) ?: break)
        }
        // Written back, so the reduced deck is kept.
        diceDeckMemoryManager[id] = data
        msg.template.add("keyword", title)
        return drawReply(msg, results.joinToString("\n") + "\n（剩余${data.remain()}张）", false)
    }

    /** help：帮助总览；help 关键词：帮助文档，先精确后模糊 */
    fun help(msg: MessageReceived): String? {
        val kw = msg.contentMiddle
        if (kw.isEmpty()) return diceConfig.SENTENCE_DICE_HELP_TEXT
        // An exact keyword hit answers at once, without listing partial matches.
        diceHelpDocManager.find(kw, false).firstOrNull()?.let { return it.content }
        // Partial hits are deduplicated by keyword, because several docs can hold the same
        // keyword.
        val found = diceHelpDocManager.find(kw, true).distinctBy { it.keyword }
        return when (found.size) {
            0 -> "没有找到帮助词条【$kw】"
            1 -> found[0].content
            else -> "找到多个相关词条：" + found.joinToString("、") { it.keyword } + "\n请使用 help 词条名 查看"
        }
    }

    /** helpdoc 词条 内容 | helpdoc del 词条（master） */
    fun helpdoc(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        if (takeSubCommand(msg, "del", "rm") != null) {
            val kw = msg.contentMiddle
            return if (diceHelpDocManager.deleteContent(kw)) "已删除帮助词条【$kw】" else "没有找到帮助词条【$kw】"
        }
        // Splits at the first run of whitespace: "hp 扣除 体力" gives the keyword hp and the content
        // "扣除 体力".
        val parts = msg.contentMiddle.split(Regex("\\s+"), 2)
        if (parts.size < 2) throw DiceException("格式：helpdoc 词条 内容 / helpdoc del 词条")
        // setContent returns false for a blank keyword or a failed save, and that becomes an error
        // here.
        if (!diceHelpDocManager.setContent(parts[0], parts[1].trim())) throw DiceException("帮助词条保存失败：${parts[0]}")
        return "已保存帮助词条【${parts[0]}】"
    }

    /** setcoc：查看房规；setcoc 编号(0-5)|房规名：设置（群内限群管理、群主或master） */
    fun setcoc(msg: MessageReceived): String? {
        val id = msg.getIdentity()
        val arg = msg.contentMiddle
        if (arg.isEmpty()) {
            val cur = diceJudgesManager.getCurrentRoomRule(id)
            return diceJudgesManager.systemRoomRulesText +
                    "当前房规：${cur.name}\n${cur.describe}\n使用 setcoc 编号(0-5) 或 setcoc 房规名 设置"
        }
        // In private chat anyone may change the rule; in groups only managers may.
        if (msg.isGroupMsg && !canManageGroup(msg)) return diceConfig.SENTENCE_SETCOC_DENIED
        // A number picks from DEFAULT_ROOM_RULES by index, and an index out of range throws; any
        // other text is taken as the rule name.
        val name = arg.toIntOrNull()?.let {
            DiceJudgesManager.DEFAULT_ROOM_RULES.getOrNull(it) ?: throw DiceException("房规编号应为0到5")
        } ?: arg
        if (!diceJudgesManager.setCurrentRoomRule(id, name)) throw DiceException("没有名为【$arg】的房规")
        val rule = diceJudgesManager.getCurrentRoomRule(id)
        return "房规已设置为 ${rule.name}：\n${rule.describe}"
    }

    /** rules [规则:]关键词：联机查询规则；rules set [规则]：默认查询的规则 */
    fun rules(msg: MessageReceived): String? {
        val config = diceFunctions.getIdentityConfig(msg.getIdentity())
        if (takeSubCommand(msg, "set") != null) {
            if (msg.isGroupMsg && !canManageGroup(msg)) return diceConfig.SENTENCE_DICE_DENIED
            // Stored per group or chat; an empty argument clears it.
            config.queryRule = msg.contentMiddle
            return if (msg.contentMiddle.isEmpty()) "已清除默认查询规则" else "默认查询规则已设置为 ${msg.contentMiddle}"
        }
        val text = msg.contentMiddle
        if (text.isEmpty()) throw DiceException("格式：rules [规则:]关键词，如 rules coc7:大成功；rules set 规则 设置默认规则")
        val m = ruleQueryRegex.find(text)
        // Without a "rule:" prefix, the stored default rule and the whole text are used.
        val rule = m?.groupValues?.get(1) ?: config.queryRule
        val keyword = m?.groupValues?.get(2)?.trim() ?: text
        // A server failure or an unknown entry gives the failure sentence.
        return diceFunctions.diceServer.ruleQuery(rule, keyword) ?: diceConfig.SENTENCE_RULE_QUERY_FAILURE
    }

    /** welcome：查看；welcome on|off；welcome 欢迎词（设置并开启）；修改限群管理、群主或master */
    fun welcome(msg: MessageReceived): String? {
        requireGroup(msg, "welcome")
        // Welcome settings always belong to this group's config, whoever sends the command.
        val config = diceFunctions.getIdentityConfig(DiceMessageSource(DiceMessageSource.Type.GROUP, msg.group))
        val text = msg.contentMiddle
        if (text.isEmpty()) {
            return "入群欢迎：${if (config.welcomeSwitch) "开启" else "关闭"}\n欢迎词：${config.welcomeString}"
        }
        if (!canManageGroup(msg)) return diceConfig.SENTENCE_DICE_DENIED
        // on and off only toggle; any other text becomes the welcome text and switches welcoming
        // on.
        when (text.lowercase()) {
            "on", "off" -> {
                config.welcomeSwitch = text.equals("on", true)
                return if (config.welcomeSwitch) "已开启入群欢迎" else "已关闭入群欢迎"
            }
        }
        config.welcomeString = text
        config.welcomeSwitch = true
        return "已设置入群欢迎词并开启入群欢迎"
    }

    // ---------------- 开关与管理（bot/reply/master/black/guard/heartbeat/system/backup/link…） ----------------

    /** 读取 on/off 子指令并消费它；不是 on/off 时返回 null */
    private fun takeOnOff(msg: MessageReceived): Boolean? = when {
        // on is checked before off, and whichever matches is consumed from contentMiddle.
        msg.isCommand("on") -> true
        msg.isCommand("off") -> false
        else -> null
    }

    private fun stateText(b: Boolean) = if (b) "开启" else "关闭"

    private fun canManageGroup(msg: MessageReceived) = msg.isMaster || msg.isGroupAdmin || msg.isGroupOwner

    /**
     * Trims and parses a Long; a non-number throws an error that names what was expected.
     */
    private fun parseNumber(s: String, what: String): Long =
        s.trim().toLongOrNull() ?: throw DiceException("${what}应为数字：${s.trim()}")

    /** bot / robot：无参数为骰娘信息；on/off [骰娘QQ尾号] 开关本群（群管理、群主或master） */
    fun robot(msg: MessageReceived): String? {
        val open = takeOnOff(msg)
        // After on or off, the rest must be empty or this bot's id, so an on/off meant for another
        // bot returns null.
        if (!msg.endIsBotIdOrEmpty()) return null
        if (open == null) {
            msg.template.add("version", diceFunctions.botVersionAll()).addTailIfNotExist = true
            return diceConfig.SENTENCE_DICE_ROBOT_TEXT
        }
        if (!msg.isGroupMsg) return "请在群内使用本指令"
        if (!canManageGroup(msg)) return diceConfig.SENTENCE_DICE_DENIED
        // Asking for the state the group already has gives the "already" sentence without saving.
        if (diceConfig.isOpenInGroup(msg.group, true) == open) {
            return if (open) diceConfig.SENTENCE_OPEN_ALREADY else diceConfig.SENTENCE_CLOSE_ALREADY
        }
        diceConfig.setOpenInGroup(msg.group, open)
        return if (open) diceConfig.SENTENCE_DICE_OPEN else diceConfig.SENTENCE_DICE_CLOSE
    }

    /** reply on|off：全局自动回复（master）；reply on|off this：本群自动回复（群管理、群主或master） */
    fun reply(msg: MessageReceived): String? {
        val open = takeOnOff(msg)
        // "this" is only read after on or off.
        val thisGroup = open != null && msg.isCommand("this")
        // Any leftover text means this is not a reply command.
        if (msg.contentMiddle.isNotEmpty()) return null
        if (open == null) {
            // The group part uses the group's KEY_AUTO_REPLY setting, defaulting to true.
            val group = if (msg.isGroupMsg) "，本群：${stateText(diceConfig.getGroupBoolean(msg, "KEY_AUTO_REPLY", true))}" else ""
            return "自动回复 全局：${stateText(diceConfig.KEY_AUTO_REPLY)}$group"
        }
        if (thisGroup) {
            if (!msg.isGroupMsg) return "请在群内使用本指令"
            if (!canManageGroup(msg)) return diceConfig.SENTENCE_DICE_DENIED
            diceConfig.saveGroupInfo(msg.group, "KEY_AUTO_REPLY", open)
        } else {
            if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
            diceConfig.saveGlobalInfo("KEY_AUTO_REPLY", open)
        }
        return "已${stateText(open)}${if (thisGroup) "本群" else "全局"}自动回复"
    }

    /** master：骰主信息；master groupclr <天数>：退出超过该天数未使用的群（免清名单除外） */
    fun master(msg: MessageReceived): String? {
        if (msg.contentMiddle.isEmpty()) return diceConfig.MASTER_INFO
        if (!msg.isCommand("groupclr")) return null
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val days = parseNumber(msg.contentMiddle, "天数").toInt()
        if (days <= 0) throw DiceException("天数应大于0")
        // The exempt list is split on spaces and on half- or full-width commas.
        val avoid = diceConfig.AVOID_CLEARING_GROUP_LIST.split(Regex("[\\s,，]+"))
        val groups = diceGroupListStorage.getUnusedGroups(days)
        // Exempt groups are removed by matching their id text.
        groups.removeAll { avoid.contains(it.groupId.toString()) }
        if (groups.isEmpty()) return "没有超过${days}天未使用的群"
        // 清群消息用空事件发送，模板变量会被清空，所以这里直接替换 {days}
        diceGroupListStorage.dismissGroups(diceConfig.GROUP_CLEANED_SORRY_REPLY.replace("{days}", days.toString()), groups)
        return "正在退出${groups.size}个群：${groups.joinToString(" ") { it.groupId.toString() }}"
    }

    /** black [list] | find <号码> | add [group] <号码> [理由] | rm <uuid或号码>（master） */
    fun black(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val manager = diceGuard.blackListManager
        return when {
            // No argument, or list, shows the count and every entry.
            msg.contentMiddle.isEmpty() || msg.isCommand("list") -> "黑名单共${manager.count()}条\n" + BlackListManager.blackListToString(manager.getAll())
            msg.isCommand("find") -> {
                val id = parseNumber(msg.contentMiddle, "号码")
                // A number is looked up both as a user and as a group.
                val found = ArrayList(manager.findBlackUser(id) + manager.findBlackGroup(id))
                if (found.isEmpty()) "黑名单中没有 $id" else BlackListManager.blackListToString(found)
            }
            msg.isCommand("add") -> {
                // "add group 123 理由" blacklists group 123; without group, the number is a user.
                val isGroup = msg.isCommand("group")
                val parts = msg.split(' ', 2)
                val id = parseNumber(parts.getOrElse(0) { "" }, "号码")
                // The reason is whatever follows the number, or null. The group and sender issuing
                // the command are recorded as well.
                val black = manager.addBlack(
                    parts.getOrNull(1), diceFunctions.botId.toLong(), if (isGroup) 0 else id, if (isGroup) id else 0,
                    DiceCalculation.stringToLong(msg.group), msg.triggerId
                )
                "已拉黑：" + BlackListManager.blackListToString(arrayListOf(black))
            }
            msg.isCommand("rm") -> {
                val key = msg.contentMiddle
                val id = key.toLongOrNull()
                // The key is first tried as an entry key, then as a number. The non-short-circuit
                // or removes both the user entry and the group entry with that id.
                val removed = manager.deleteBlack(key) ||
                        (id != null && (manager.deleteBlackUser(id) or manager.deleteBlackGroup(id)))
                if (removed) "已移出黑名单：$key" else "黑名单中没有：$key"
            }
            else -> null
        }
    }

    /** guard on|off | times <次数> | during <秒> | warning <警告语>（master） */
    fun guard(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val antiSpam = diceGuard.antiSpamManager
        val open = takeOnOff(msg)
        return when {
            // on and off switch message limiting; the other words set its parameters.
            open != null -> {
                antiSpam.setMessageReceivedLimitationEnabled(open)
                "防刷屏已${stateText(open)}"
            }
            msg.isCommand("times") -> {
                val times = parseNumber(msg.contentMiddle, "次数").toInt()
                if (times < 1) throw DiceException("次数应大于0")
                antiSpam.setAntiSpamLimitedTimes(times)
                "防刷屏次数已设为$times"
            }
            msg.isCommand("during") -> {
                val during = parseNumber(msg.contentMiddle, "秒数").toInt()
                // The duration must lie within 1..MAX_ANTI_SPAM_DURING seconds.
                if (during < 1 || during > AntiSpamManager.MAX_ANTI_SPAM_DURING) {
                    throw DiceException("时长应在1到${AntiSpamManager.MAX_ANTI_SPAM_DURING}秒之间")
                }
                antiSpam.setAntiSpamLimitedDuring(during)
                "防刷屏时长已设为${during}秒"
            }
            msg.isCommand("warning") -> {
                if (msg.contentMiddle.isEmpty()) throw DiceException("请在warning后写上警告语")
                // The warning is saved in global config, so it applies to every group.
                diceConfig.saveGlobalInfo("DICE_SPAM_WARNING", msg.contentMiddle)
                "刷屏警告语已修改"
            }
            msg.contentMiddle.isEmpty() -> "guard on|off 开关防刷屏\nguard times 次数\nguard during 秒数\nguard warning 警告语"
            else -> null
        }
    }

    /** heartbeat address <地址> | token <令牌> | on|off | log（master） */
    fun heartbeat(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val beat = diceGuard.networkBeatMaker
        val open = takeOnOff(msg)
        return when {
            // setEnable returns false while the address or token is missing.
            open != null -> if (beat.setEnable(open)) "心跳已${stateText(open)}" else "请先设置 heartbeat address 与 heartbeat token"
            msg.isCommand("address") -> {
                if (msg.contentMiddle.isEmpty()) throw DiceException("请在address后写上地址")
                beat.setPostAddress(msg.contentMiddle)
                "心跳地址已设为 ${msg.contentMiddle}"
            }
            msg.isCommand("token") -> {
                if (msg.contentMiddle.isEmpty()) throw DiceException("请在token后写上令牌")
                beat.setToken(msg.contentMiddle)
                "心跳令牌已修改"
            }
            // Shows the heartbeat's own runtime log.
            msg.isCommand("log") -> beat.getRuntimeLog()
            msg.contentMiddle.isEmpty() -> "heartbeat address 地址\nheartbeat token 令牌\nheartbeat on|off\nheartbeat log"
            else -> null
        }
    }

    /** nolawnosky on|off：被禁言/踢出时只通报、不拉黑（master） */
    fun noLawNoSky(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val open = takeOnOff(msg)
        // Extra text means this is not the command; with no on/off, only the stored state is
        // shown.
        if (msg.contentMiddle.isNotEmpty()) return null
        if (open != null) diceConfig.saveGlobalInfo("NO_LAW_NO_SKY", open)
        return "无法无天模式：${stateText(open ?: diceConfig.NO_LAW_NO_SKY)}"
    }

    /** system load | censorship on|off | reboot（master） */
    fun system(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        return when {
            msg.isCommand("load") -> {
                // fresh reloads everything, and the reply shows the new deck counts.
                diceFunctions.fresh()
                "重载完成，牌堆文件${diceDrawFileManager.size}个，词条${diceDrawFileManager.titleNum}个"
            }
            msg.isCommand("censorship") -> {
                // censorship requires on or off after it.
                val open = takeOnOff(msg) ?: throw DiceException("请使用 system censorship on 或 off")
                diceConfig.saveGlobalInfo("USE_SYSTEM_FORBIDDEN_WORDS", open)
                "系统级敏感词检查已${stateText(open)}"
            }
            msg.isCommand("reboot") -> {
                DiceResponderSystemThread().start()
                "正在重启"
            }
            msg.contentMiddle.isEmpty() -> "system load 重载牌堆、帮助、脚本与房规\nsystem censorship on|off\nsystem reboot"
            else -> null
        }
    }

    /** backup：立即备份数据（master） */
    fun backup(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        if (msg.contentMiddle.isNotEmpty()) return null
        // The backup runs before replying, so the reply names the new archive.
        return "备份完成：${diceDataBackupManager.backup().name}"
    }

    /** recovery：列出备份；recovery <备份名>：恢复后重启（master） */
    fun recovery(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val name = msg.contentMiddle
        if (name.isEmpty()) {
            // Newest first, as list() sorts them.
            val list = diceDataBackupManager.list()
            return if (list.isEmpty()) "还没有备份" else "可用备份：\n" + list.joinToString("\n") { it.name }
        }
        // recover logs its own errors; here its false result becomes an error for the user.
        if (!diceDataBackupManager.recover(name)) throw DiceException("找不到备份或恢复失败：$name")
        // 先回复，线程等待1秒后重启
        DiceResponderBackupThread().start()
        return "已恢复备份 $name，即将重启"
    }

    /** admin：后台管理页面地址（master） */
    fun admin(msg: MessageReceived): String? {
        if (msg.contentMiddle.isNotEmpty()) return null
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        return "后台管理：${DiceManager.getRPC()}/Admin/"
    }

    /** group：本群的开关状态（修改用 group+停用指令 等） */
    fun group(msg: MessageReceived): String? {
        if (msg.contentMiddle.isNotEmpty()) return null
        if (!msg.isGroupMsg) return "请在群内使用本指令"
        return "本群${msg.group}\n指令：${stateText(diceConfig.isOpenInGroup(msg.group, true))}（group+停用指令 / group-停用指令）" +
                "\n自动回复：${stateText(diceConfig.getGroupBoolean(msg, "KEY_AUTO_REPLY", true))}（group+禁用回复 / group-禁用回复）" +
                "\nOB：${stateText(obAllowed(msg.group))}（group+禁用ob / group-禁用ob）"
    }

    /** range <最小> <最大>：取范围内的随机整数（含两端） */
    fun range(msg: MessageReceived): String? {
        // Takes exactly two numbers, and both ends can be drawn: "range 1 6" gives 1 to 6.
        val parts = msg.split(' ')
        if (parts.size != 2) throw DiceException("请使用 range 最小值 最大值")
        val min = parseNumber(parts[0], "最小值").toInt()
        val max = parseNumber(parts[1], "最大值").toInt()
        if (min > max) throw DiceException("最小值不能大于最大值")
        val v = DiceCalculation.getRandomInt(min, max)
        msg.template.add("exp", "[$min,$max]")
        msg.template.add("num", v.toString())
        msg.template.add("roll", "[$min,$max]=$v").addTailIfNotExist = true
        // Uses the normal roll sentence, with exp shown as "[1,6]".
        return diceConfig.SENTENCE_ROLL
    }

    /** debug：显示本条消息的来源与权限，以及本群开关 */
    fun debug(msg: MessageReceived): String? {
        if (msg.contentMiddle.isNotEmpty()) return null
        // The group state passes isGroupMsg as isOpenInGroup's second argument.
        return "id=${msg.triggerId} group=${msg.group} master=${msg.isMaster} 群管理=${msg.isGroupAdmin} 群主=${msg.isGroupOwner}" +
                " @骰娘=${msg.isAtMe} 本群指令=${stateText(diceConfig.isOpenInGroup(msg.group, msg.isGroupMsg))}"
    }

    fun about(): String? = "${diceFunctions.botName}\n${diceFunctions.botVersionAll()}"

    fun runtime(): String? {
        val rt = Runtime.getRuntime()
        // Used memory is total minus free, and both figures are cut to whole MB by integer
        // division.
        val mb = 1024 * 1024
        // The pool size is shown only when true random is active.
        val random = if (DiceRandomManager.isTrueRandom()) "真随机（蓄水池${DiceRandomManager.chaosPoolSize}）" else "伪随机"
        return "系统：${JVMDetector.systemVersion} Java ${System.getProperty("java.version")}" +
                "\n内存：${(rt.totalMemory() - rt.freeMemory()) / mb}MB/${rt.maxMemory() / mb}MB" +
                "\n随机数：$random\n牌堆：${diceDrawFileManager.size}个文件 ${diceDrawFileManager.titleNum}个词条" +
                "\n黑名单：${diceGuard.blackListManager.count()}条"
    }

    /** who <名字…>：把给出的名字随机排序 */
    fun who(msg: MessageReceived): String? {
        // Splits on spaces and on half-width, full-width and 、 commas, and drops empty parts.
        val names = DiceCalculation.notEmptyArray(msg.contentMiddle.split(' ', ',', '，', '、'))
        if (names.isEmpty()) throw DiceException("请在who后写上要排序的名字，用空格分隔")
        // Shuffled in place, then numbered from 1.
        DiceCalculation.Array.shuffle(names)
        return "随机排序：\n" + names.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n")
    }

    /** hiy：当前人物卡的鉴定统计；hiy all：全部人物卡合计 */
    fun hiy(msg: MessageReceived): String? {
        // all is consumed, and the statistics of all the sender's cards are summed.
        if (msg.isCommand("all")) {
            return "{user}全部人物卡的鉴定统计：" + dicePlayerCardManager.getTotalStatistics(msg.triggerId)
        }
        if (msg.contentMiddle.isNotEmpty()) return null
        return "{player}的鉴定统计：" + currentCard(msg).statistics
    }

    /** psy [值] [理由]：暗中进行心理学鉴定（同 rah 心理学） */
    fun psy(msg: MessageReceived): String? {
        // Prefixing 心理学 turns "psy 60 理由" into "心理学60 理由", which rollParseTarget reads skill-first
        // with value 60; a bare psy reads the card.
        msg.contentMiddle = "心理学" + msg.contentMiddle
        // RAH with simplify false, so in a group the result is sent privately.
        return r(msg, RollRules.RAH, false)
    }

    /** link to|from|with group|qq <号码>：本窗口与目标窗口之间转发消息；link off：停止本窗口的转发（master） */
    fun link(msg: MessageReceived): String? {
        if (!msg.isMaster) return diceConfig.SENTENCE_DICE_DENIED
        val forwarder = diceFunctions.diceMessageForwarder
        // This window is the group, or the sender's id in private chat.
        val here = if (msg.isGroupMsg) ForwardObject(msg.group, ForwardObjectType.GROUP) else ForwardObject(msg.triggerId, ForwardObjectType.QQ)
        if (msg.isCommand("off")) {
            // off marks this window's forwarding for deletion.
            forwarder.setForwarderPendingDelete(here)
            return "本窗口的转发已停止"
        }
        val mode = when {
            msg.isCommand("to") -> ForwardMode.TO
            msg.isCommand("from") -> ForwardMode.FROM
            msg.isCommand("with") -> ForwardMode.WITH
            // An empty argument shows the usage, and other unknown text returns null.
            msg.contentMiddle.isEmpty() -> return "link to|from|with group|qq 号码\nlink off"
            else -> return null
        }
        val type = when {
            msg.isCommand("group") -> ForwardObjectType.GROUP
            msg.isCommand("qq") -> ForwardObjectType.QQ
            else -> throw DiceException("请写明目标类型 group 或 qq")
        }
        // Parsing as a Long and back to text normalises the number, for example dropping leading
        // zeros.
        val target = parseNumber(msg.contentMiddle, "号码").toString()
        // A negative result from append means the link was refused.
        if (forwarder.append(ForwardRecord(mode, here, ForwardObject(target, type))) < 0) {
            throw DiceException("无法建立转发：目标与本窗口相同，或本窗口已在转发中")
        }
        return "已建立转发：${mode.name.lowercase()} ${type.name.lowercase()} $target"
    }
}
