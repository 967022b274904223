/*
 * Keeps a chat group's team roster in three parallel JSON arrays (member ids, card names,
 * per-member skill-success counts) plus a lock flag, restores them from JSON text in init and
 * writes them back through toJSON. Each public command takes the instance monitor, edits or reads
 * the roster, and returns reply text. Card lookup, binding, expression evaluation, sanity checks,
 * saving and renaming are all delegated to TeamSolver. The three arrays must stay the same length
 * and index-aligned, so set appends to all three, rm removes from all three and clr replaces all
 * three.
 */
package astral.dice.diceFunction.team

import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import onedice.defines.DiceException
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

class DiceTeam(val groupId: String, private val teamSolver: TeamSolver, jsonText: String) {
    /**
     * Member ids as strings; index i here, in teamCard and in successSkills always refers to the
     * same member.
     */
    private var teamMember: JSONArray
    /**
     * Card name per member, compared against the "{player}" placeholder elsewhere; while unlocked
     * it is refreshed from the bound card on each getCardWithLock call.
     */
    private var teamCard: JSONArray
    /**
     * One JSONObject per member mapping a skill name to a success count; logSuccess only
     * increments it while the team is locked.
     */
    private var successSkills: JSONArray
    private var teamLock = false

    init {
        teamMember = JSONArray()
        teamCard = JSONArray()
        successSkills = JSONArray()
        // Malformed text makes JSONObject throw, and runCatching swallows it, leaving three empty
        // arrays and the lock off.
        runCatching {
            val json = JSONObject(jsonText)
            val storedMembers = json.optJSONArray("TeamMember")
            val storedCards = json.optJSONArray("TeamCard")
            val storedSkills = json.optJSONArray("SuccessSkills")
            // The lock flag is read before the length check, so it survives even when the arrays
            // below are discarded.
            teamLock = json.optBoolean("TeamLock", teamLock)
            if (storedMembers != null) this.teamMember = storedMembers
            if (storedCards != null) this.teamCard = storedCards
            if (storedSkills != null) this.successSkills = storedSkills
            // Mismatched lengths drop the whole roster; e.g. 3 members, 3 cards and 2 count
            // objects all become empty, because index alignment could not be trusted.
            if (!multiEquals(teamMember.length(), teamCard.length(), successSkills.length())) {
                this.teamMember = JSONArray()
                this.teamCard = JSONArray()
                this.successSkills = JSONArray()
            }
        }
    }

    /**
     * Uses the same keys init reads, so the output can be passed back as jsonText to rebuild an
     * equal team.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("TeamMember", this.teamMember)
        json.put("TeamLock", teamLock)
        json.put("TeamCard", teamCard)
        json.put("SuccessSkills", successSkills)
        return json
    }

    // An expression without an explicit sign is treated as a loss
    private fun teamValueCalculate(expression: String): Int {
        // A leading + or - returns the solver's value unchanged; e.g. "1d6" rolling 4 becomes -4,
        // while "+1d6" rolling 4 stays 4.
        val value = teamSolver.calExpression(this, expression)
        return if (expression.startsWith('+') || expression.startsWith('-')) value else -value
    }

    /**
     * True when every value equals the first; with no arguments the loop never runs and the result
     * is true.
     */
    private fun multiEquals(vararg values: Int): Boolean {
        for (n in values) {
            if (values[0] != n) return false
        }
        return true
    }

    /**
     * Applies det to one property of the member's card, floors it at 0, caps 体力 and 理智 at their
     * computed maximum, saves the card and returns one reply line.
     */
    private fun addAbility(member: String, player: String, skill: String, det: Int): String {
        // A missing card becomes this member's reply text, so the other members' changes are still
        // reported.
        val pl = try { teamSolver.getPlayerCard(this, member, player) } catch (e: DiceException) { return e.brief }
        val ability = pl.readProperty(skill)
        // A limit of 0 means no cap and no maximum shown; -1 shows "??" and also applies no cap;
        // any other value is both shown and enforced.
        val lim = if (skill == "体力") {
            DiceCalculation.abilitiesGetMaxHp(pl)
        } else if (skill == "理智") {
            DiceCalculation.abilitiesGetMaxSan(pl)
        } else 0
        var result = ability + det
        // Floor at zero, e.g. ability 5 with det -8 gives the text "5-8=0" and stores 0.
        if (result < 0) result = 0

        val change = if (det > 0)
            "${ability}+${abs(det)}=$result"
        else if (det < 0)
            "${ability}-${abs(det)}=$result"
        else "无变化"
        val text =
            if (lim == 0) {
                pl.setProperty(skill, result)
                "$player 的 $skill 变化：$change"
            } else if (lim == -1) {
                pl.setProperty(skill, result)
                "$player 的 $skill 变化：$change/??"
            } else {
                // The change text keeps the uncapped sum: ability 10, det +5, limit 12 prints
                // "10+5=15/12 (!溢出3)" but stores 12.
                var t =  "$player 的 $skill 变化：$change/$lim"
                if (result > lim) {
                    t += " (!溢出${result - lim})"
                    result = lim
                }
                pl.setProperty(skill, result)
                t
            }
        // Saved on every branch; without this call the setProperty changes exist only on the
        // in-memory card object.
        teamSolver.savePlayerCard(this, pl)
        return text
    }

    /**
     * Linear scan returning the first matching index or -1; set skips ids already present, so one
     * match is expected.
     */
    private fun findMember(member: String): Int {
        val length = teamMember.length()
        for (i in 0 until length) {
            val m = teamMember.getString(i)
            if (m == member) return i
        }
        return -1
    }

    /**
     * Returns the display name for the member at index. When locked it loads the card named in
     * teamCard, or the bound card if the stored name is "{player}"; when unlocked it uses the
     * bound card and writes its name into teamCard. A card whose name is "{player}" displays as
     * the member id. It mutates teamCard, so callers hold the monitor.
     */
    private fun getCardWithLock(index: Int): String {
        val id = teamMember.getString(index)
        val card = if (teamLock) {
            teamCard.getString(index).let {
                if (it == "{player}") teamSolver.getBind(this, id) else teamSolver.getPlayerCard(this, id, it)
            }
        } else {
            teamSolver.getBind(this, id)
        }
        if (!teamLock) teamCard.put(index, card.playerName)
        return if (card.playerName == "{player}") id else card.playerName
    }

    fun setLock(lock: Boolean): String {
        // Locking requires every member's bound card to carry a real name; the loop returns on the
        // first unnamed one, after earlier members' counts and card names have already been
        // rewritten, and teamLock stays unchanged.
        synchronized(this) {
            if (lock) {
                // successSkills has the same length as teamMember by the class invariant, so this
                // covers every member.
                val length = successSkills.length()
                for (i in 0 until length) {
                    val member = teamMember.getString(i)
                    val card = teamSolver.getBind(this, member)
                    if (card.playerName == "{player}") {
                        return "错误：队员 $member 没有录入姓名，无法锁定"
                    }
                    // Counts restart from empty at lock time, so en reports only successes logged
                    // since locking.
                    successSkills.put(i, JSONObject())
                    teamCard.put(i, card.playerName)
                }
            }
            // Unlocking keeps the stored card names and counts; they simply stop being used until
            // the next lock.
            teamLock = lock
        }
        return if (lock) "锁定小队成员人物卡成功，人物卡将不随切换变化√" else "解锁小队成员人物卡成功，人物卡将随切换变化√"
    }

    fun san(members_str: String, expression: String): String {
        synchronized(this) {
            val members = splitMember(members_str)
            // limit = 2 splits only at the first slash: "1/1d6" gives success "1" and failure
            // "1d6", while "1/1d6/2" gives failure "1d6/2".
            val expSplit = expression.split('/', limit = 2)
            val expSuccess = if (expSplit.size == 2) expSplit[0] else ""
            val expFailure = if (expSplit.size == 2) expSplit[1] else ""
            val result = StringBuilder()
            if (members.isEmpty()) {
                val size = teamMember.length()
                // An empty id list means the whole team, which needs at least one member.
                if (size == 0) return "team 列表为空，无法全体sc"
                for (i in 0 until size) {
                    val member = teamMember.getString(i)
                    val card = getCardWithLock(i)
                    if (expSplit.size == 2) {
                        result.append(teamSolver.sc(this, member, card, expSuccess, expFailure))
                    } else {
                        // Evaluated inside the loop, so a dice expression is rolled separately for
                        // each member.
                        val det = teamValueCalculate(expression)
                        result.append(addAbility(member, card, "理智", det))
                    }
                    result.append("\n")
                }
            } else {
                for (element in members) {
                    val index = findMember(element)
                    // Unknown ids add an error line and the loop carries on with the remaining
                    // ids.
                    if (index == -1) result.append("【错误：用户${element}没有加入team。】")
                    else {
                        val card = getCardWithLock(index)
                        if (expSplit.size == 2) {
                            result.append(teamSolver.sc(this, element, card, expSuccess, expFailure))
                        } else {
                            result.append(addAbility(element, card, "理智", teamValueCalculate(expression)))
                        }
                    }
                    result.append("\n")
                }
            }
            return result.toString()
        }

    }

    fun en(): String {
        synchronized(this) {
            if (teamLock) {
                val result = StringBuilder()
                result.append("技能鉴定成功情况：").append("\n")

                // teamCard has the same length as teamMember, so this walks every member.
                val size = teamCard.length()
                if (size == 0) {
                    result.append("小队无成员")
                } else {
                    for (i in 0 until size) {
                        val single = StringBuilder()
                        val card = getCardWithLock(i)
                        val successSkills = successSkills.getJSONObject(i)
                        single.append("人物 $card :").append("\n")
                        // Prints each counted skill as name followed by its count, e.g. {"侦查":2}
                        // gives "侦查2次 ".
                        for (key in successSkills.keySet()) {
                            single.append(key).append(successSkills.optInt(key)).append("次").append(" ")
                        }
                        result.append(single).append("\n")
                    }
                }
                return result.toString()
            }

        }
        // Reached only when unlocked, because the locked branch always returns.
        return "team en 只能查看 team lock 后的技能成功情况"
    }

    fun set(members_str: String): String {
        synchronized(this) {
            val members = splitMember(members_str)
            var num = 0
            val str = StringBuilder()
            // Ids already in the team are skipped silently and not counted in num.
            for (member in members) {
                if (findMember(member) == -1) {
                    num++
                    val card = teamSolver.getBind(this, member)
                    if (card.playerName == "{player}") {
                        // Returns at the first unnamed card; members appended earlier in this call
                        // stay added, but no summary of them is returned.
                        return "用户 $member 未正确录入人物卡名字，无法使用team set指令录入，请要求此人使用 “nn 人物卡名字” 指令进行设置。"
                    }
                    str.append(card).append(" ")
                    teamMember.put(member)
                    // Stores the card name as it is at add time; all three arrays grow together to
                    // keep indexes aligned.
                    teamCard.put(card.playerName)
                    successSkills.put(JSONObject())
                }
            }
            if (num == 0) return "无人添加，可能已经添加过。"
            return "共添加 $num 条小队信息：\n $str"
        }

    }

    fun list(): String {
        return list(arrayOf("体力", "理智", "敏捷"))
    }

    fun list(skills: Array<String>): String {
        return synchronized(this) {
            val sb = StringBuilder()
            val size = teamMember.length()
            if (size == 0) {
                sb.append("小队无成员")
            } else {
                sb.append("人物卡 : ")
                for (i in skills.indices) {
                    sb.append(skills[i])
                    if (i != skills.size - 1) {
                        sb.append("、")
                    }
                }
                // The header is written only for a non-empty team; with no members the loop below
                // does nothing.
                sb.append(DiceConstant.SYSTEM_SPLIT_STRING).append('\n')
            }
            for (i in 0 until size) {
                val member = teamMember.getString(i)
                val card = getCardWithLock(i)
                // The display name from getCardWithLock is passed as the card name, which is the
                // member id when the card has no real name.
                val pl = teamSolver.getPlayerCard(this, member, card)
                sb.append("$card DB[${teamSolver.readDB(this, member, card)}]: ")
                // This inner i shadows the outer member index; only skills[i] is used inside.
                for (i in skills.indices) {
                    val skill = skills[i]
                    // Same limit rules as addAbility: plain value for 0, "v/??" for -1, otherwise
                    // "v/lim", with no capping here.
                    val lim = if (skill == "体力") {
                        DiceCalculation.abilitiesGetMaxHp(pl)
                    } else if (skill == "理智") {
                        DiceCalculation.abilitiesGetMaxSan(pl)
                    } else 0
                    val v = pl.readProperty(skills[i])
                    if (lim == 0) sb.append("${v}")
                    else if (lim == -1) sb.append("$v/??")
                    else sb.append("$v/$lim")
                    if (i != skills.size -1) {
                        sb.append("、")
                    }
                }
                sb.append("\n")
            }
            sb.toString()
        }
    }

    private fun listSkills(member: String, skills: Array<String>): String {
        // Reads the bound card, not the card chosen by the lock.
        val pl = teamSolver.getBind(this, member)
        val sb = StringBuilder()
        for (j in skills.indices) {
            sb.append(skills[j]).append(":").append(pl.readProperty(skills[j])).append(" ")
            // Breaks the line after every third skill, e.g. six skills break after the third and
            // sixth.
            if ((j+1) % 3 == 0) sb.append("\n")
        }
        return sb.toString()
    }

    private fun list50Skills(member: String, excludeSkills: Array<String>): String {
        // Uses the lock-aware card, unlike listSkills.
        val card = getCardWithLock(findMember(member))
        val pl = teamSolver.getPlayerCard(this, member, card)
        val sb = StringBuilder()
        var i = 0
        for (property in pl.properties) {
            // Lists properties of 50 or more that are not excluded, breaking after every third
            // printed one; an empty result becomes "无".
            if (property.value >= 50) {
                var excluded = false
                for (es in excludeSkills) {
                    if (es == property.name) {
                        excluded = true
                        break
                    }
                }
                if (excluded) continue
                i++
                sb.append(property.name).append(":").append(property.value).append(" ")
                if (i % 3 == 0) {
                    sb.append("\n")
                }
            }
        }
        val s = sb.toString()
        return if (s.isEmpty()) "无" else s
    }

    fun call(): String {
        return synchronized(this) {
            val sb = StringBuilder()
            val size = teamMember.length()
            if (size == 0) {
                sb.append("小队无成员")
            } else {
                for (i in 0 until size) {
                    val member = teamMember.getString(i)
                    // Emits one "#{AT-id}" token per member, separated by spaces.
                    sb.append("#{AT-${member}} ")
                }
            }
            sb.toString()
        }
    }

    fun rm(members_str: String): String {
        synchronized(this) {
            val members = splitMember(members_str)
            var delNum = 0
            val sb = StringBuilder()
            // Each id found is removed from all three arrays at its current index, keeping them
            // aligned; a repeated id finds nothing the second time and is not counted twice.
            for (i in members.size - 1 downTo 0) {
                val member = members[i]
                val index = findMember(member)
                if (index != -1) {
                    delNum++
                    val card = teamCard.getString(index)
                    // Reports the stored card name, or the member id when the stored name is the
                    // placeholder.
                    if (card == "{player}") {
                        sb.append(member)
                    } else sb.append(card)
                    sb.append(" ")
                    teamMember.remove(index)
                    teamCard.remove(index)
                    successSkills.remove(index)
                }
            }
            if (delNum != 0) return "共删除 $delNum 条小队信息：\n $sb"
        }

        // Reached only when no listed id was in the team.
        return "无数据可删！"
    }

    fun clr(): String {
        synchronized(this) {
            // The lock flag is left as it was; only the roster is emptied.
            this.teamMember = JSONArray()
            teamCard = JSONArray()
            successSkills = JSONArray()
        }
        return "已清空小队成员数据"
    }

    fun hp(members_str: String, expression: String): String {
        synchronized(this) {
            val members = splitMember(members_str)
            val result = StringBuilder()
            if (members.isEmpty()) {
                val size = teamMember.length()
                if (size == 0) return "team 列表为空，无法全体改血"
                for (i in 0 until size) {
                    val member = teamMember.getString(i)
                    val card = getCardWithLock(i)
                    // Same flow as san's direct branch but always on 体力, with no slash split; each
                    // member's expression is evaluated separately.
                    result.append(addAbility(member, card, "体力", teamValueCalculate(expression))).append("\n")
                }
            } else {
                for (element in members) {
                    val index = findMember(element)
                    if (index == -1) result.append("【错误：用户${element}没有加入team。】")
                    else {
                        val card = getCardWithLock(index)
                        result.append(addAbility(element, card, "体力", teamValueCalculate(expression)))
                    }
                    result.append("\n")
                }
            }
            return result.toString()
        }

    }

    fun logSuccess(member: String, skill: String) {
        synchronized(this) {
            // Counts are recorded only while locked and only for members in the team; a missing
            // skill key starts from 0, so {"侦查":2} becomes 3.
            if (teamLock) {
                val index = findMember(member)
                if (index == -1) return
                val counts = successSkills.getJSONObject(index)
                counts.put(skill, counts.optInt(skill) + 1)
                this.successSkills.put(index, counts)
            }
        }
    }

    private fun splitMember(str: String): Array<String> {
        // The monitor is reentrant, so taking it here while a calling command already holds it
        // does not block.
        synchronized(this) {
            val members = ArrayList<String>()
            // Splits on single spaces and keeps only all-digit tokens: "123 abc 456" gives [123,
            // 456]; doubled spaces yield empty tokens, which fail the pattern.
            val split = str.split(" ")
            for (s in split) {
                if (s.matches("^(\\d+)$".toRegex())) {
                    members.add(s)
                }
            }
            return members.toTypedArray()
        }
    }

    fun rename(): String {
        synchronized(this) {
            val size = teamMember.length()
            if (size == 0) return "team 列表为空，无法全体改名"
            for (i in 0 until size) {
                val member = teamMember.getString(i)
                val card = getCardWithLock(i)
                // Each member's lock-aware card is passed to the solver's rename in roster order.
                teamSolver.rename(this, teamSolver.getPlayerCard(this, member, card))
            }
            return "批量修改群名片成功！"
        }
    }

    fun desc(): String {
        synchronized(this) {
            val size = teamMember.length()
            if (size == 0) {
                return "小队无成员，无法枚举"
            } else {
                val str = StringBuilder()
                str.append("-您的小队成员属性值为${DiceConstant.SYSTEM_SPLIT_STRING}\n")
                for (i in 0 until size) {
                    val member = teamMember.getString(i)
                    val card = getCardWithLock(i)
                    // The main and skill sections below read the bound card through listSkills,
                    // while the header name and the 50+ section use the lock-aware card.
                    str.append("--开始枚举${card}(${member})的属性:\n").append(DiceConstant.SYSTEM_SPLIT_STRING)
                    str.append("--主属性\n")
                    str.append(listSkills(member, arrayOf(
                        "体型", "体质", "力量", "外貌", "意志", "敏捷"
                    ))).append(DiceConstant.SYSTEM_SPLIT_STRING)
                    str.append(listSkills(member, arrayOf(
                        "理智", "体力", "幸运", "教育", "智力灵感"
                    )))
                    str.append("--常规侦察技能\n")
                    str.append(listSkills(member, arrayOf(
                        "侦查", "图书馆使用", "妙手", "聆听", "锁匠"
                    ))).append(DiceConstant.SYSTEM_SPLIT_STRING)
                    str.append("--常规社交技能\n")
                    str.append(listSkills(member, arrayOf(
                        "心理学", "恐吓", "话术", "说服", "魅惑"
                    ))).append(DiceConstant.SYSTEM_SPLIT_STRING)
                    str.append("--剩余技能在50以上的\n")
                    // Excludes every skill already printed above so the 50+ section lists only the
                    // rest.
                    str.append(list50Skills(member, arrayOf(
                        "体型", "体质", "力量", "外貌", "意志", "敏捷", "理智", "体力", "幸运", "教育", "智力灵感",
                        "侦查", "图书馆使用", "妙手", "聆听", "锁匠",
                        "心理学", "恐吓", "话术", "说服", "魅惑"
                    ))).append(DiceConstant.SYSTEM_SPLIT_STRING)
                    str.append("--结束枚举\n")
                    // Each member's block ends with a "#{SPLIT}" token.
                    str.append("#{SPLIT}")
                }
                return str.toString()
            }

        }
    }
}
