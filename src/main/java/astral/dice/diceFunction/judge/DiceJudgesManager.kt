/*
 * Keeps a name-keyed registry of judge rules: six built-in rules registered at construction, plus
 * custom ones parsed from files in the "rules" folder. reload replaces the custom rules and keeps
 * the built-ins. Each message source stores only a rule name in its DiceIdentityConfig, and
 * getCurrentRoomRule resolves that name against the registry, falling back to DEFAULT_RULE.
 * getJudgeText turns a JudgeType into either its fixed label or a sentence from DiceConfig.
 */
package astral.dice.diceFunction.judge

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.judge.defaultRules.Room1
import astral.dice.diceFunction.judge.defaultRules.Room2
import astral.dice.diceFunction.judge.defaultRules.Room3
import astral.dice.diceFunction.judge.defaultRules.Room4
import astral.dice.diceFunction.judge.defaultRules.Room5
import astral.dice.diceFunction.judge.defaultRules.RoomCustom
import astral.dice.diceFunction.judge.defaultRules.RoomStandard
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.diceFunction.storage.DiceIdentityConfig
import astral.dice.file.TextFileOperator
import java.util.Locale

/**
 * 房规管理
 */
class DiceJudgesManager(val diceFunctions: astral.dice.diceFunction.DiceFunctions) {
    /**
     * 获取用户的storage的懒加载, 所有和用户直接有关的值, 在这里调用
     */
    private val helperStorage: DiceConfig by lazy { diceFunctions.diceConfig }

    /**
     * 所有注册过的房规, 包括内部系统房规和外部置入的特殊规则
     */
    private val roomRules: HashMap<String, JudgeEngine> = HashMap()

    /**
     * 系统房规, 包含系统默认的房规, 不包含自定义的房规
     *
     */
    val systemRoomRulesText by lazy {
        // Built once, on first access. It follows HashMap iteration order, not registration order,
        // and it leaves out entries whose system is false.
        val rules = StringBuilder()

        for (roomRule in roomRules.values) {
            if (roomRule.system) {
                rules.append(String.format(Locale.US, "房规 %s :\n", roomRule.name))
                rules.append(roomRule.describe)
                rules.append(DiceConstant.SYSTEM_SPLIT_STRING)
            }
        }

        rules.toString()
    }

    /**
     * 初始化默认的房规
     */
    init {

        // Entries are keyed by each rule's own name, so a later rule with the same name replaces
        // an earlier one.
        RoomStandard().let { roomRules[it.name] = it }

        Room1().let { roomRules[it.name] = it }

        Room2().let { roomRules[it.name] = it }

        Room3().let { roomRules[it.name] = it }

        Room4().let { roomRules[it.name] = it }

        Room5().let { roomRules[it.name] = it }

        // Runs after the built-ins are in place, so a custom file can replace a built-in entry
        // that shares its name.
        reload()
    }

    /**
     * 重新载入用户的所有自制房规
     */
    fun reload() {
        val iterator = roomRules.entries.iterator()

        // Only entries whose system is false are dropped, so the built-ins stay across reloads.
        while (iterator.hasNext()) {
            if (!iterator.next().value.system) {
                iterator.remove()
            }
        }

        val files = astral.dice.diceFunction.DiceFileOperation.listFiles(diceFunctions, "rules")
        for (file in files) {
            // A file that fails to read or parse is logged and skipped, and the remaining files
            // still load.
            try {
                val room = RoomCustom(TextFileOperator.read(file))
                roomRules[room.name] = room
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 设置当前对象的房规. 注意, 该房规被储存在对象中, 而不是用户中.
     */
    fun setCurrentRoomRule(id: DiceMessageSource, ruleName: String): Boolean {
        // An unknown name leaves the stored rule unchanged and returns false.
        return if (roomRules.containsKey(ruleName)) {
            val identityConfig = DiceIdentityConfig(id, diceFunctions)
            identityConfig.roomRule = ruleName
            true
        } else {
            false
        }

    }

    /**
     * 获取当前对象的房规, 注意, 该房规被储存在对象中, 而不是用户中. 传递参数mustSystem = true时只返回系统房规
     */
    fun getCurrentRoomRule(id: DiceMessageSource, mustSystem: Boolean = false): JudgeEngine {
        val ruleName = DiceIdentityConfig(id, diceFunctions).roomRule

        // Example: a stored name that a later reload removed resolves to DEFAULT_RULE,
        // "SYSTEM_RULE_2". The !! calls need a rule registered under that name.
        var ret = if (roomRules.containsKey(ruleName)) {
            roomRules[ruleName]!!
        } else {
            roomRules[DEFAULT_RULE]!!
        }

        // With mustSystem, a valid custom rule is also replaced by the default.
        if (mustSystem && !ret.system) {
            ret = roomRules[DEFAULT_RULE]!!
        }

        return ret
    }

    /**
     * 获取要显示的文本.
     *
     * @param judgeType 类型
     * @param simple    是否简化输出
     * @return 对应的文本
     */
    fun getJudgeText(judgeType: JudgeType, simple: Boolean): String {
        // simple gives JudgeType's fixed label, such as "大成功". Otherwise the result is the
        // configured sentence for that outcome.
        return if (simple) {
            judgeType.toString()
        } else {
            when (judgeType) {
                JudgeType.JUDGE_BIG_FAILURE -> helperStorage.SENTENCE_BIG_FAILURE
                JudgeType.JUDGE_FAILURE -> helperStorage.SENTENCE_FAILURE
                JudgeType.JUDGE_BIG_SUCCESS -> helperStorage.SENTENCE_BIG_SUCCESS
                JudgeType.JUDGE_VERY_HARD_SUCCESS -> helperStorage.SENTENCE_VERY_HARD_SUCCESS
                JudgeType.JUDGE_HARD_SUCCESS -> helperStorage.SENTENCE_HARD_SUCCESS
                JudgeType.JUDGE_SUCCESS -> helperStorage.SENTENCE_SUCCESS
            }
        }
    }

    companion object {
        val DEFAULT_ROOM_RULES = arrayOf(
            "SYSTEM_ROOT_RULE",
            "SYSTEM_RULE_1",
            "SYSTEM_RULE_2",
            "SYSTEM_RULE_3",
            "SYSTEM_RULE_4",
            "SYSTEM_RULE_5")

        val DEFAULT_ROOT_RULE = DEFAULT_ROOM_RULES[0]

        /**
         * 默认使用的房规
         */
        val DEFAULT_RULE = DEFAULT_ROOM_RULES[2]
    }
}
