/*
 * Reads and writes bot settings at three scopes: global, per group and per person. Each scope is a
 * record's `data` map obtained from the `DatabaseManager`. Getters fall back to a caller default,
 * and for global keys to the built-in `defaultGlobalConfigs` table. Saves put the value into the
 * map and then pass the whole record to `databaseManager.update`. The global record is loaded once
 * and reused, so later global reads see unsaved edits made through it.
 */
package astral.dice.diceFunction.storage

import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.database.entity.data.RecordData
import astral.dice.diceFunction.database.entity.data.record.DiceData
import astral.dice.receive.MessageReceived
import org.json.JSONObject

open class DiceStorage(val diceFunctions: DiceFunctions) {
    /**
     * Resolved lazily, so `diceFunctions` only has to provide a database manager by the first
     * storage call, not at construction.
     */
    private val databaseManager: DatabaseManager by lazy { diceFunctions.diceDatabaseManager }
    /**
     * The global record is fetched on first use and kept; every global read, save, export and
     * import works on this same instance.
     */
    private val diceData: DiceData by lazy { databaseManager.getDiceData() }

    private fun getGroupData(group: String): RecordData {
        // The group id must be numeric text; input such as "abc" makes `toLong` throw
        // NumberFormatException before the database is queried.
        return databaseManager.getGroupData(group.toLong())
    }

    private fun getPersonalData(person: String): RecordData {
        return databaseManager.getPersonalData(person)
    }

    // An empty stored string counts as unset and falls back to the default
    private fun getGlobalInfoRaw(key: String, def: Any): Any {
        return if (diceData.data[key] is String && diceData.data[key].toString().length == 0) {
            def
        } else {
            diceData.data[key] ?: def
        }
    }

    private fun getGroupInfoRaw(group: String, key: String, def: Any): Any {
        // Unlike the global lookup, an empty stored string is returned as is rather than replaced
        // by the default; only a missing or null entry falls back.
        return getGroupData(group).data[key] ?: def
    }

    private fun getPersonInfoRaw(person: String, key: String, def: Any?): Any? {
        // The default may be null, so this can return null when the key is absent.
        return getPersonalData(person).data[key] ?: def
    }

    /**
     * When no default is passed, the built-in table is consulted, and a key missing from it gives
     * "". Example: an unset "PREFIX" yields ".".
     */
    fun getGlobalInfo(key: String, def: String = defaultGlobalConfigs[key]?.toString() ?: ""): String {
        return getGlobalInfoRaw(key, def).toString()
    }

    /**
     * The default parameter casts the built-in value to Boolean, so calling without `def` for a
     * key with no Boolean entry there (e.g. "PREFIX") throws.
     */
    fun getGlobalInfoBoolean(key: String, def: Boolean = defaultGlobalConfigs[key] as Boolean): Boolean {
        return safeToBoolean(getGlobalInfoRaw(key, def))
    }

    fun saveGlobalInfo(key: String, value: Any) {
        // Mutates the cached global record first, so the value is visible to readers even if the
        // following update fails.
        diceData.data[key] = value
        databaseManager.update(diceData)
    }

    fun export(): String {
        // Serialises the global map as one flat JSON object keyed by setting name.
        val exportJson = JSONObject()
        diceData.data.forEach { (k, v) ->
            exportJson.put(k, v)
        }
        return exportJson.toString()
    }

    /**
     * Merges rather than replaces: keys in the JSON overwrite stored ones, keys absent from it
     * keep their current values.
     */
    fun import(jsonStr: String): Boolean {
        return try {
            // Parsing happens before any write, so malformed JSON leaves the stored settings
            // untouched and returns false.
            val data = JSONObject(jsonStr)
            data.keys().forEach { key ->
                diceData.data[key] = data[key]
            }
            // One update persists the whole merged record; any exception here is also caught and
            // reported as false.
            databaseManager.update(diceData)
            true
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    fun getGroupInfo(group: String, key: String, def: String): String {
        return getGroupInfoRaw(group, key, def).toString()
    }

    fun getGroupBoolean(group: String, key: String, def: Boolean = false): Boolean {
        return safeToBoolean(getGroupInfoRaw(group, key, def))
    }

    fun getGroupBoolean(msgInput: MessageReceived, key: String, def: Boolean = false): Boolean {
        // Private messages have no group, so the caller's default is returned without touching the
        // database.
        if (!msgInput.isGroupMsg) {
            return def
        }
        return getGroupBoolean(msgInput.group, key, def)
    }

    fun saveGroupInfo(group: String, key: String, value: Any) {
        // Read, modify, write: the record is fetched, one key changed, and the whole record handed
        // back to `update`.
        val groupData = getGroupData(group)
        groupData.data[key] = value
        databaseManager.update(groupData)
    }

    fun getPersonInfo(person: String, key: String, def: String? = ""): String {
        // Passing `def = null` for a missing key returns the string "null", because `toString` on
        // a null value gives that text.
        return getPersonInfoRaw(person, key, def).toString()
    }

    fun getPersonBoolean(person: String, key: String, def: Boolean = false): Boolean {
        return safeToBoolean(getPersonInfoRaw(person, key, def))
    }

    fun savePersonInfo(person: String, key: String, value: Any) {
        // Same read, modify, write sequence as `saveGroupInfo`, keyed by the person string without
        // numeric conversion.
        val personData = getPersonalData(person)
        personData.data[key] = value
        databaseManager.update(personData)
    }

    /**
     * Stored values may be Booleans or their text form, e.g. after an import or a save of a
     * String; this normalises both.
     */
    fun safeToBoolean(value: Any?): Boolean {
        return when (value) {
            null -> false
            is String -> value.toBoolean()
            is Boolean -> value
            else -> false
        }
    }

    /**
     * Built-in defaults for global settings, used only when `getGlobalInfo` or
     * `getGlobalInfoBoolean` is called without an explicit default. Message templates hold
     * placeholders such as `{player}` or `{roll}`; the replacement happens outside this class.
     */
    private val defaultGlobalConfigs: HashMap<String, Any> = HashMap<String, Any>().apply {
        this["SENTENCE_CLOSE_ALREADY"] = "骰已经关闭，不能重复关闭"
        this["SENTENCE_OPEN_ALREADY"] = "骰已经打开，不能重复打开"
        this["SENTENCE_NAME"] = "为{user}生成了以下名字：\n{names}"
        this["SENTENCE_ROLL"] = "{player}({id})骰出: "
        this["SENTENCE_ILLEGAL_TOO_MUCH"] = "呃，太多啦，丢不出来QAQ"
        this["SENTENCE_CHANGE_NAME"] = "改名完成~已从{old_player}改名为{new_player}"
        this["SENTENCE_CHANGE_CARD"] = "角色切换了！已从{old_player}切换为{new_player}"
        this["SENTENCE_ILLEGAL"] = "看不懂的指令呢"
        this["SENTENCE_GET_PAYER_INFO"] = "{player}的属性值为"
        this["SENTENCE_SET_PAYER_INFO"] = "{player}录卡完成，若要跨群使用，请注意使用pc tag或nn指令保证人物卡一致性\n{changed}"
        this["SENTENCE_PROMOTION_SUCCESS"] = "升级成功"
        this["SENTENCE_PROMOTION_FAILURE"] = "升级失败"
        this["SENTENCE_JRRP"] = "今天人品：{jrrp}"
        this["SENTENCE_BIG_FAILURE"] = "大失败"
        this["SENTENCE_FAILURE"] = "失败"
        this["SENTENCE_BIG_SUCCESS"] = "大成功"
        this["SENTENCE_VERY_HARD_SUCCESS"] = "极难成功"
        this["SENTENCE_HARD_SUCCESS"] = " 困难成功"
        this["SENTENCE_SUCCESS"] = "普通成功"
        this["PREFIX"] = "."
        this["REPLACE_FORBIDDEN_WORDS"] = "喵"
        this["WHITE_LIST"] = ""
        // Entries below up to the next string entry are Booleans, the values
        // `getGlobalInfoBoolean` expects when called without a default.
        this["OPEN_IN_GLOBAL"] = true
        this["IS_PUBLIC_DICE"] = true
        this["KEY_AUTO_REPLY"] = true
        this["AUTO_BACKUP"] = true
        this["NO_LAW_NO_SKY"] = false
        this["USE_SYSTEM_FORBIDDEN_WORDS"] = false
        this["DICE_SYSTEM_SPLIT_SWITCH"] = false
        this["DICE_SPAM_WARNING"] = """【DiceGuard安全系统】
警告！安全检测未通过，无法响应这条消息，因为可能是刷屏等非法行为，本次行为将会上报给管理员
请立即停止该行为。（修改本条语句可以使用。guard warning {自定义语句} 命令）"""
        this["DICE_DISMISS_DENIED"] = "无权退群，你是管理员或master吗？"
        this["DICE_DISMISS_AGREE"] = "退群成功"
        this["SENTENCE_OB_JOIN"] = "已将{user}加入OB位"
        this["SENTENCE_OB_JOIN_FAILURE"] = "{user}已经处于OB位了,无法再次加入"
        this["SENTENCE_OB_EXIT"] = "{user}不再处于OB位"
        this["SENTENCE_OB_EXIT_FAILURE"] = "{user}已经不在OB位了,无法再次退出"
        this["FIRST_ATTACKING_SENTENCE"] = "{riname}的先攻点为: {roll}"
        this["SENTENCE_LOG_DENIED"]="无法log，私骰模式下只有master可以使用"
        this["SENTENCE_LOG_OPEN"]="创建日志【{logname}】成功！开始记录.."
        this["SENTENCE_LOG_CLOSE"]="已暂停log【{logname}】，使用log on 继续，log end 结束"
        this["SENTENCE_LOG_END"]="文件名【{filename}】保存成功"
        this["SENTENCE_LOG_NOT_FOUND"]="指定的log名字【{logname}】不存在"
        this["SENTENCE_LOG_NOT_OPEN"]="未曾开启过log"
        this["SENTENCE_LOG_ALREADY"]="【{logname}】已经是log状态了，需要执行 log off 或 log end 以释放."
        this["SENTENCE_LOG_RESUME"]="检测到日志【{logname}】已存在，正在继续log"
        this["SENTENCE_SETCOC_DENIED"]="无权设置房规"
        this["MASTER_INFO"]="没有设置master信息呢\n程序开发者：示例作者(100000000)"
        this["SENTENCE_DRAW_FAILURE"]="找不到指定牌堆，请确认将溯洄系牌堆(json文件)/塔骰系牌堆(yaml文件)放入 draw 文件夹中，【并使用draw reload命令重新刷新牌堆】"
        this["SENTENCE_DRAW_SUCCESS"]="{player} 抽到了这个：\n"
        this["SENTENCE_CHANGE_NAME"]="已从{old_player}改名为{new_player}"
        this["SENTENCE_CHANGE_CARD"]="已从{old_player}切换为{new_player}"
        this["SC_PERMANENT_CRAZY"]="\n Note: san值清空，陷入永久疯狂"
        this["SC_RANDOM_CRAZY"]="\n Note: 一次性掉超过或等于san总数的1/5 陷入不定时疯狂"
        this["SC_INNOCENT_CRAZY"]="无事发生"
        this["SC_TEMPORARY_CRAZY"]="临时疯狂"
        this["SC_PRE_SENTENCE"]="{player} 的SanCheck: {result}"
        this["PLAYER_COUNT_TOO_MUCH"]="人物卡过多，请pc clr或pc del删除多余人物卡再试"
        this["SENTENCE_GET_PAYER_INFO"]="{player}的信息:"
        this["SC_PERMANENT_CRAZY"]="\n Note: san值清空，陷入永久疯狂"
        this["SENTENCE_DICE_HELP_TEXT"]="""help 娱乐
help 跑团
help 设置
help dnd
help 车卡
help 文件
以及 help 任何关键词
官方网站：https://dice-site.example/"""
        this["SENTENCE_RABP"]="{player}进行的{skill}鉴定结果:{exp}={rand}/{ability} {roll}\n"
        this["SENTENCE_RABP_WITH_REASON"]="由于{reason}，{player}进行的{skill}鉴定结果:{exp}={rand}/{ability} {roll}\n"
        this["SENTENCE_RABP_MUTI"]="{player}进行的 {skill} 多重鉴定结果:\n{roll}\n"
        this["SENTENCE_RABP_MUTI_WITH_REASON"]="由于{reason}，{player}进行的 {skill} 多重鉴定结果:\n{roll}\n"
        this["SENTENCE_ROLL"]="{player}进行的骰点结果:{roll}\n"
        this["SENTENCE_ROLL_WITH_REASON"]="由于{reason}，{player}进行的骰点结果:{roll}\n"
        this["SENTENCE_DICE_DENIED"]="没有权限"
        this["SENTENCE_DICE_OPEN_ALREADY"]="骰已经打开或关闭，不能重复操作"
        this["SENTENCE_DICE_OPEN"]="打开成功"
        this["SENTENCE_DICE_CLOSE"]="关闭成功"
        this["SENTENCE_RACV_START"]="先手{competitor_first}发起了{skill}对抗"
        this["SENTENCE_RACV_FIRST_WIN"]="先手胜利"
        this["SENTENCE_RACV_LAST_WIN"]="后手胜利"
        this["SENTENCE_RACV_EQUAL"]="平局"
        this["SENTENCE_RACV_ALL_FAILURE"]="全部失败"
        this["SENTENCE_HIDDEN_ROLL"]="有人进行了一次暗骰，会是啥捏？"
        this["SENTENCE_RULE_QUERY_FAILURE"]="查询或联机失败"
        this["FIRST_ATTACKING_SENTENCE"]="{riname}的先攻点为: {roll}"
    }
}
