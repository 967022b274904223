/*
 * Routes one bot account's incoming chat events (messages, friend requests, group invites, mutes,
 * kicks, joins, nudges and new members) to the dice features of a single DiceFunctions instance
 * built in the constructor. Most handlers lock on the DiceSynchronized object for the triggering
 * user or group before they touch shared state, and most of them end in a reply or an operator
 * broadcast through DiceInterfaceHelper. A message runs a fixed pipeline: global switch, trim,
 * game-log write, spam and blacklist guard, window forwarding, command decoding with plugin hooks,
 * then keyword and custom-script auto-replies. Friend and invite requests are deduplicated through
 * DicePendingRequestsManager queues, and agreements go out after a delay through
 * DiceRequestDelayCallback. The constructor creates the data folders and throws if one cannot be
 * made.
 */
package astral.dice

import astral.dice.diceFunction.BlackListManager
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceGuard
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.DiceSynchronized
import astral.dice.diceFunction.antiSpam.AntiSpamManager
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.commands.DiceCommandCallback
import astral.dice.diceFunction.commands.DiceCommandDecoder
import astral.dice.diceFunction.gameLog.DiceGameLogsManager
import astral.dice.diceFunction.globalLock.GlobalLock
import astral.dice.diceFunction.globalLock.GlobalLockManager
import astral.dice.diceFunction.groupListStorage.DiceGroupListStorage
import astral.dice.diceFunction.lightScript.DiceCustomFileLoader
import astral.dice.diceFunction.lightScript.TriggerContext
import astral.dice.diceFunction.responder.DiceResponder
import astral.dice.diceFunction.responder.RollRules
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.diceFunction.storage.DicePlayerCardManager
import astral.dice.diceFunction.template.DiceMessageTemplateManager
import astral.dice.file.TextFileOperator
import astral.dice.receive.MessageReceived
import onedice.defines.DiceException

/**
 * Entry point for one bot identity. All collaborators are taken from the one DiceFunctions created
 * in init, so two DiceHelper objects for the same botId do not share state through this class.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DiceHelper(diceIntentEvent: DiceIntentEvent, botId: String) {
    /**
     * Every field below is declared without an initialiser and is assigned exactly once in the
     * init block at the end of the class. Any new collaborator must be added there too, or Kotlin
     * reports it as uninitialised.
     */
    private val diceIntentEvent: DiceIntentEvent
    private val botId: String
    /**
     * Owner of all the other collaborators. The fields that follow are shortcuts to its members,
     * not separate instances.
     */
    private val diceFunctions: DiceFunctions
    private val diceGuard: DiceGuard
    private val diceConfig: DiceConfig
    private val diceResponder: DiceResponder
    private val diceMessageSender: DiceInterfaceHelper
    private val diceGameLogsManager: DiceGameLogsManager
    private val diceCustomFileLoader: DiceCustomFileLoader
    private val dicePlayerCardManager: DicePlayerCardManager
    private val diceMessageTemplateManager: DiceMessageTemplateManager
    /**
     * Internal rather than private so that code in the same module can reach the group list
     * storage directly.
     */
    internal val diceGroupListStorage: DiceGroupListStorage


    /**
     * True when DiceConfig considers the bot switched on for this message's group. The isGroupMsg
     * flag is passed along, so the private-chat case is left to DiceConfig.
     */
    private fun isOpenInGroup(msg: MessageReceived): Boolean {
        return diceConfig.isOpenInGroup(msg.group, msg.isGroupMsg)
    }

    /**
     * Whitelist lookup by group number as text. eventInviteInGroup uses it to let whitelisted
     * groups through even in private-dice mode.
     */
    private fun isWhiteGroup(group: String): Boolean {
        return diceConfig.isWhiteGroup(group)
    }

    /**
     * Used only by the keyword auto-reply step. It is a different DiceConfig query from
     * isOpenInGroup, which gates the commands.
     */
    private fun isAvailableInGroup(msg: MessageReceived): Boolean {
        return diceConfig.isAvailableInGroup(msg.group, msg.isGroupMsg)
    }

    /**
     * 交给核心处理特定触发，防止被骚扰
     */
    private fun protector(messageReceived: MessageReceived): Boolean {
        // Masters skip every check below, so a master is never rate-limited or treated as
        // blacklisted. The method returns true to mean "stop handling this message".
        if (!messageReceived.isMaster) {
            // Spam check first. When detect reports the message, it is dropped whether or not a
            // warning is sent.
            run {
                val antiSpamManager: AntiSpamManager = diceGuard.antiSpamManager
                if (antiSpamManager.detect(messageReceived)) {
                    val antiSpam = antiSpamManager.getAntiSpamObject(messageReceived)
                    // The warning and the broadcast happen only when the anti-spam object reports
                    // isLimitedFirst. Later hits in the same limited state are dropped silently,
                    // so operators are not flooded.
                    if (null != antiSpam && antiSpam.isLimitedFirst()) {
                        // 没有“isLimitedFirst”，就单纯拒绝后面的响应，但只发一次
                        messageReceived.reply(diceConfig.DICE_SPAM_WARNING)
                        // The broadcast names the group for group messages and says "private"
                        // otherwise, so operators can tell where the flooding happened.
                        if (messageReceived.isGroupMsg) {
                            diceMessageSender.sendToBroadcast("检测到 ${messageReceived.triggerId} 在群 ${messageReceived.group} 的刷屏行为！")
                        } else {
                            diceMessageSender.sendToBroadcast("检测到 ${messageReceived.triggerId} 的私聊刷屏行为！")
                        }
                    }
                    // Returning inside run still returns from protector, because run is inline.
                    return true
                }
            }

            //黑名单匹配
            run {
                // Blacklist checks run only after the spam check has passed. The user is checked
                // before the group, so a blacklisted user in a blacklisted group produces only the
                // user log line.
                val blackListManager: BlackListManager = diceGuard.blackListManager

                //匹配黑名单用户 / Blacklist matching user
                if (blackListManager.findBlackUser(DiceCalculation.stringToLong(messageReceived.triggerId)).isNotEmpty()) {
                    //是管理员且权限比自己高才能执行退群操作
                    if (messageReceived.isGroupAdmin) {
                        // Leaves the group only if the blacklisted user is an admin and either
                        // owns the group or outranks the bot. Example: an admin user while the bot
                        // is a plain member leaves; an admin user while the bot is an operator
                        // only blocks; the owner always leaves. Non-admin blacklisted users are
                        // just ignored.
                        if (messageReceived.isGroupOwner || !diceIntentEvent.isSelfGroupOperator(messageReceived.group)) {
                            // The same sentence is sent to the chat and to the broadcast groups,
                            // so both see the reason for the exit.
                            val sentence: String = "检测到黑名单用户 ${messageReceived.triggerId}  且权限比自己更高，正在预防性退群 ${messageReceived.group}"
                            messageReceived.reply(sentence)
                            diceMessageSender.sendToBroadcast(sentence)
                            // Leaving runs on its own thread, so protector returns at once while
                            // still holding the caller's lock.
                            DismissGroupThread(this, messageReceived).start()
                        }
                    }
                    // Logged for every blacklisted user, whether or not the bot left, so the log
                    // shows why no reply was sent.
                    diceIntentEvent.log("该用户 ${messageReceived.triggerId} 在黑名单中，已阻止响应，请使用 black 指令管理")
                    return true
                }

                //匹配黑名单群 / Blacklist matching group
                if (blackListManager.findBlackGroup(DiceCalculation.stringToLong(messageReceived.group)).isNotEmpty()) {
                    // A blacklisted group always triggers an exit, with no rank check. For a
                    // private message the group text is passed to findBlackGroup as it stands.
                    messageReceived.reply("检测到本群被列入黑名单，正在预防性退群")
                    DismissGroupThread(this, messageReceived).start()
                    diceIntentEvent.log("该群 ${messageReceived.group} 在黑名单中，已阻止响应，请使用 black 指令管理")
                    return true
                }
            }
        }
        // Reached by masters, and by anyone who is neither spamming nor blacklisted.
        return false
    }

    /**
     * True once the underlying DiceIntentEvent reports hasInitialed. It is read fresh on every
     * access, not cached.
     */
    val isInterfaceAlready: Boolean
        get() = diceIntentEvent.hasInitialed()
    /**
     * Public read-only view of the shared DiceFunctions, for code outside this class that needs
     * the feature objects.
     */
    val diceFunction: DiceFunctions
        get() = diceFunctions

    /**
     * Every write is followed by TextFileOperator.flush(), so callers need no separate flush step
     * after changing a global value.
     */
    fun writeDiceConfig(key: String, value: String) {
        diceConfig.saveGlobalInfo(key, value)
        TextFileOperator.flush()
    }

    /**
     * Reads the same global store that writeDiceConfig saves into.
     */
    fun readDiceConfig(key: String): String {
        return diceConfig.getGlobalInfo(key)
    }

    /**
     * Editor metadata as JSON text: each category maps to triples of config key, short label and
     * help hint. The labels' leading marker names the command the sentence belongs to, and "（×）"
     * marks entries with no specific command. The string is returned exactly as written, including
     * its leading indentation and embedded newlines, because no trimIndent is applied.
     */
    val diceConfigsIndicator: String
        get() = """
        {
	"骰基本信息": [
		["MASTER_INFO", "（master）骰主信息(文本)", "用于修改触发纯master指令时的内容"],
		["MASTER_QQ", "（×）骰主QQ", "一行一个QQ号，用于程序配对识别命令触发者是否为master时所用"],
		["DICE_NAME", "（×）骰娘姓名", "请勿写自我介绍，应该写单纯的“名字”，该名字会影响log记录里骰娘自身的名字，以及骰娘的自称"]
	],
	"其他配置": [
		["WHITE_LIST", "（×）群白名单", "一行一个群号，用于私骰授权"],
        ["REPLACE_FORBIDDEN_WORDS","（×）敏感词替换", "禁词替换的内容，请如果写‘*’，那么关键词会被替换成*，如果写‘喵’那么禁词会被替换成喵，特别地，如果它是一个半角减号`-`意味着完全拦截不再发送"],
        ["FORBIDDEN_WORDS", "（×）用户级敏感词", "在骰娘发消息之前，【对骰娘的消息】进行检查敏感词，使用|分割，防止骰娘因言获罪，系统级敏感词开关可使用“system censorship”指令"],
        ["AVOID_CLEARING_GROUP_LIST", "（×）免清名单", "一行一个群号，使用了“。master groupclr 未使用天数” 指令自动清群时,排除本列表的群号。"],
        ["BROADCAST_GROUPS", "（×）广播群号名单", "一行一个群号，用于程序向群通报拉黑、好友等事件"],
		["REPLY_EQU", "（×）匹配词回复", "格式是一行一个关键词/内容，例:张三/天才!"],
		["PREFIX", "（×）指令前缀", "请勿改成别的，它默认应该是“.”，才能识别“.r”，一旦改成“其他”，那么指令前面必须也是“其他”才能触发，如“其他r”。"]
	],

	"其他自定义语句": [
		["SENTENCE_ILLEGAL_TOO_MUCH", "（×）非法操作，超出资源限制", "骰数等超过了最大限制说的语句"],
		["SENTENCE_ILLEGAL", "（×）非法操作，指令不合规", "指令有错误时的说的语句"],
		["DICE_SPAM_WARNING", "（×）刷屏反制自定义警告语", "触发骰次数太频繁，说点什么？"],
        ["DICE_NUDGE_QQ_SAY", "（×）戳一戳回复", "【限Q平台】被戳一戳了，要回复什么？"],
		["DICE_JOIN_SAY", "（×）第一次入群时发送的消息", "被拉入群了，说点什么自我介绍一下？"],
		["DICE_ADD_FRIEND", "（×）第一次被加好友时发送的消息", "被加好友了，说点什么自我介绍一下？"],
		["PLAYER_COUNT_TOO_MUCH", "（×）人物卡数量超过10，不能再增加，请清理", "人物卡太多了，可以pc clr全部删除或者pc del + 名字 看着删"],
        ["GROUP_CLEANED_SORRY_REPLY", "（×）使用批量清群指令，在离群之前说的话", "使用了“。master groupclr 未使用天数” 指令自动清群时，在群内发送的消息。\n 设置例句： 非常抱歉，因为长时间未使用（{days} 天），将要离开这里了，本次操作不会加入黑名单，欢迎再次使用。"],
        ["SENTENCE_RULE_QUERY_FAILURE", "（rules）联机查询失败", "没能找到对应规则，可能是网络问题或者没收录，说点什么？"],
		["SENTENCE_SETCOC_DENIED", "（setcoc）无权设置房规", "不是管理员是不能设置房规的，这时应该说点什么？"],
        ["SENTENCE_NAME","（name）随机名字生成","使用name指令生成了随机名字，说点什么？其中{names}代表生成结果，具体内容从下列牌堆抽取：\n随机姓名_cn（name cn）、随机姓名_en（name en）、随机姓名_enzh（name enzh）、随机姓名_jp（name jp）\n【允许你自己编写牌堆文件,对这些牌堆进行覆盖,达到自定义名字生成的效果】"]
	],

	"指令 退群DISMISS": [
		["DICE_DISMISS_AGREE", "（dismiss）dismiss退群成功", "被指令退群了，说点告别的话？"],
		["DICE_DISMISS_DENIED", "（dismiss）dismiss退群失败-没有权限", "被指令退群了，但对方没有得逞，想说点什么？"]
	],
	"指令 跑团记录LOG": [
		["SENTENCE_LOG_OPEN", "（log on）聊天记录程序被打开", "开始记录log时的发言，其中{logname}代表日志名"],
		["SENTENCE_LOG_CLOSE", "（log off）聊天记录程序被暂停", "停止记录log时的发言，其中{logname}代表日志名"],
		["SENTENCE_LOG_DENIED", "（log）非masterQQ请求log被拒绝", "私骰只有master才能使用log功能，说点什么？"],
		["SENTENCE_LOG_END", "（log end）聊天记录程序结束并开始上传", "结束log并开始上传了，跑团故事宣告结束，说点什么？"],
		["SENTENCE_LOG_NOT_FOUND", "（log end/off/on）log找不到指定文件名", "并没有找到指定的日志呢，说点什么？"],
		["SENTENCE_LOG_NOT_OPEN", "（log end/off）log没有打开的情况下试图关闭/暂停", "关闭/暂停一个没有进行中的日志是没有意义的，说点什么？"],
		["SENTENCE_LOG_ALREADY", "（log on）log已经打开了不能再打开", "打开一个正在进行中的日志是没有意义的，说点什么？"],
		["SENTENCE_LOG_RESUME", "（log on）重新打开已经off暂停的日志", "log日志再次打开，开始继续上次的日志记录，说点什么？"]
	],

	"指令 牌堆抽取DRAW": [
		["SENTENCE_DRAW_FAILURE", "（draw）牌堆抽取失败——牌堆找不到或出错", "牌堆没有找到呢，说点什么？其中{keyword}代表牌堆名"],
		["SENTENCE_DRAW_SUCCESS", "（draw）牌堆抽取成功", "牌堆找到了呢，说点什么？其中{keyword}代表牌堆名，{result}代表抽取结果"]
	],
	"指令 骰娘BOT": [
		["SENTENCE_DICE_ROBOT_TEXT", "（bot）BOT信息", "裸发bot指令时的发言"],
		["SENTENCE_DICE_DENIED", "（bot）无权开关骰子", "没有打开骰的权限，说点什么？"],
		["SENTENCE_DICE_OPEN", "（bot on）骰子被打开", "骰被打开了，说点什么？"],
		["SENTENCE_DICE_CLOSE", "（bot off）骰子被关闭", "骰被关闭了，说点什么？"],
		["SENTENCE_OPEN_ALREADY", "（bot on）骰子已经打开，不能重复打开", "骰在打开的情况下又打开了，说点什么？"],
		["SENTENCE_CLOSE_ALREADY", "（bot off）骰子已经关闭，不能重复关闭", "骰在关闭的情况下又关闭了，说点什么？"]
	],
	"指令 帮助裸指令HELP": [
		["SENTENCE_DICE_HELP_TEXT", "（help）HELP信息", "当有人裸指令help时说点什么？顺便提一下helpdoc可以自定义help的词条哦"]
	],

	"指令 鉴定，骰点类语句": [
		["SENTENCE_RABP", "（ra/rc）技能鉴定语句", "开始鉴定了，第一句话说点什么？{roll}为成败,{skill}为技能名,{exp}为骰点表达式,{ability}代表技能属性值,{rand}代表骰出的数字"],
		["SENTENCE_RABP_WITH_REASON", "（ra/rc）带理由的技能鉴定语句", "开始鉴定了，第一句话说点什么？{reason}为理由,{roll}为成败,{skill}为技能名,{exp}为骰点表达式,{ability}代表技能属性值,{rand}代表骰出的数字"],
		
        ["SENTENCE_RABP_MUTI", "（ra/rc）多重技能鉴定语句", "开始多重鉴定了，第一句话说点什么？{roll}多个成败结果,{skill}为技能名"],
		["SENTENCE_RABP_MUTI_WITH_REASON", "（ra/rc）多重带理由的技能鉴定语句", "开始多重鉴定了，第一句话说点什么？{reason}为理由,{roll}多个成败结果,{skill}为技能名"],

        ["SENTENCE_BIG_FAILURE", "（ra/rb/rp/sc）骰出大失败", "大失败了，说点什么？"],
		["SENTENCE_FAILURE", "（ra/rb/rp/sc）骰出失败", "失败了，说点什么？"],
		["SENTENCE_BIG_SUCCESS", "（ra/rb/rp/sc）骰出大成功", "大成功，说点什么？"],
		["SENTENCE_VERY_HARD_SUCCESS", "（ra/rb/rp/sc）骰出极难成功", "极难成功，说点什么？"],
		["SENTENCE_HARD_SUCCESS", "（ra/rb/rp/sc）骰出困难成功", "困难成功，说点什么？"],
		["SENTENCE_SUCCESS", "（ra/rb/rp/sc）骰出成功", "成功，说点什么？"],
		["SENTENCE_ROLL", "（r/ww/dx）骰点", "开始roll点了，说点什么？其中{roll}代表结果（细节读取指示：{num}是纯数字， {exp}是表达式）"],
		["SENTENCE_ROLL_WITH_REASON", "（r/ww/dx）带理由的骰点", "开始roll点了，说点什么？{reason}为理由,{roll}为结果"],
		["SENTENCE_HIDDEN_ROLL", "（rh）暗骰在群里说点啥", "居然暗骰，说点什么吓唬一下新人？（不是）"],
		["FIRST_ATTACKING_SENTENCE", "（ri）先攻骰点语句", "骰出先攻点，说点什么？{roll}为结果"]
	],

	"指令 对抗骰点RAV": [
		["SENTENCE_RACV_START", "（rav/rcv）对抗骰指令发起", "对抗发起，其中{competitor_first}代表先手"],
		["SENTENCE_RACV_FIRST_WIN", "（rav/rcv）对抗骰指令，先手胜利", "对抗先手胜利，其中{competitor_first}代表先手,{competitor_last}代表后手,{winner}代表赢家，{result}代表对抗细节"],
		["SENTENCE_RACV_LAST_WIN", "（rav/rcv）对抗骰指令，后手胜利", "对抗后手胜利，其中{competitor_first}代表先手,{competitor_last}代表后手,{winner}代表赢家，{result}代表对抗细节"],
		["SENTENCE_RACV_EQUAL", "（rav/rcv）对抗骰指令，平局", "对抗平局，其中{competitor_first}代表先手,{competitor_last}代表后手，{result}代表对抗细节"],
		["SENTENCE_RACV_ALL_FAILURE", "（rav/rcv）对抗骰指令，全部失败", "对抗全部失败，其中{competitor_first}代表先手,{competitor_last}代表后手，{result}代表对抗细节"]
	],
	"指令 名字修改 nn": [
		["SENTENCE_CHANGE_NAME", "（nn）修改名字成功", "因为nn后面的名字【不存在】，故将当前卡的名字修改为nn后面的名字，说点什么？其中，{old_player}代表旧卡 {new_player}代表新卡"],
		["SENTENCE_CHANGE_CARD", "（nn）设置现存档位成功", "因为nn后面的名字【存在】，故直接切换到了这个存在的卡，说点什么？其中，{old_player}代表旧卡 {new_player}代表新卡"]
	],
	"指令 属性修改 ST": [
		["SENTENCE_GET_PAYER_INFO", "（stshow）获取玩家属性", "以下是玩家数据，说点什么？"],
		["SENTENCE_SET_PAYER_INFO", "（st）设置玩家属性", "录卡/修改属性成功了，说点什么？其中{changed}代表改变了哪些属性"]
	],
	"指令 今日人品": [
		["SENTENCE_JRRP", "（jrrp）今日人品", "看看人品多少？{jrrp}代表人品值"]
	],
	"指令 技能成长": [
		["SENTENCE_PROMOTION_SUCCESS", "（en）技能成长鉴定成功", "技能成长了，说点什么？"],
		["SENTENCE_PROMOTION_FAILURE", "（en）技能成长鉴定失败", "技能不变，说点什么？"]
	],

	"指令 理智鉴定 SanCheck": [
		["SC_FAILURE", "（sc）失败", "没能通过理智鉴定，说点什么？"],
		["SC_SUCCESS", "（sc）成功", "通过了理智鉴定，说点什么？"],
		["SC_BIG_FAILURE", "（sc）大失败", "没能通过理智鉴定还大失败了，说点什么？"],
		["SC_BIG_SUCCESS", "（sc）大成功", "通过理智鉴定还大成功了，说点什么？"],
		["SC_PRE_SENTENCE", "（sc）sc前置语句", "在sc时最前面的第一句话说点什么？其中{result}为结果（包括了剩余内容,{sentence}可以单独获取成败）"],
		["SC_INNOCENT_CRAZY", "（sc）掉san超过5，灵感失败", "本来应该疯的，但傻人有傻福，说点什么？"],
		["SC_TEMPORARY_CRAZY", "（sc）掉san超过5，临时疯狂", "调查员已看穿了一切，理解了不可名状的东西，说点什么？其中可用的抽取代码：#{DRAW-临时症状}、#{DRAW-总结症状}"],
		["SC_RANDOM_CRAZY", "（sc）掉san达到1/5，不定时疯狂", "掉的理智太多了，进入不定时疯狂，说点什么？其中可用的抽取代码：#{DRAW-临时症状}、#{DRAW-总结症状}"],
		["SC_PERMANENT_CRAZY", "（sc）掉san为0，永久疯狂", "调查员彻底变成了疯子，说点什么？其中可用的抽取代码：#{DRAW-临时症状}、#{DRAW-总结症状}"]
	],

	"指令 跑团围观OB指令": [
		["SENTENCE_OB_JOIN", "（ob）加入ob位成功", "加入ob成功，说点什么？"],
		["SENTENCE_OB_JOIN_FAILURE", "（ob）加入ob位失败，已经加入", "加入ob失败，说点什么？"],
		["SENTENCE_OB_EXIT", "（ob exit）退出ob位成功", "退出ob成功，说点什么？"],
		["SENTENCE_OB_EXIT_FAILURE", "（ob exit）退出ob位失败，未曾加入", "退出ob失败，说点什么？"]
	]
}
    """

    /**
     * 被添加好友的处理器
     *
     * @param id      加好友的qq用户
     * @param callback 代理
     */
    fun eventAddFriend(id: Long, callback: DiceRequestCallback) {
        // Serialises requests from the same user. Two identical friend requests arriving together
        // see the queue in order, so only the first one is processed.
        synchronized(DiceSynchronized.getInstance(id)) {
            val friendID = id.toString()
            // The pending-request set is keyed by the user id. findQueue returning true means a
            // request is already in progress, and the event is then dropped without answering the
            // callback.
            val requests: DicePendingRequestsManager.DicePendingRequests = DicePendingRequestsManager.get(id)
            if (!requests.findQueue(id)) {
                requests.addQueue(id)
                // Wraps the platform callback so that ignore, agree and reject go through the
                // delay logic. AddFriendDelayCallback receives the queue and id, presumably to
                // manage the entry when the delayed action ends.
                val delayCallback = DiceRequestDelayCallback(callback, AddFriendDelayCallback(requests, id))
                // In private-dice mode every friend request is ignored, not rejected, and the id
                // is taken off the queue immediately so a later request can be evaluated again.
                if (!diceConfig.IS_PUBLIC_DICE) {
                    diceMessageSender.sendToBroadcast("骰娘被 $id 加好友 已忽略，当前是私骰模式。")
                    delayCallback.ignore()
                    requests.removeQueue(id)
                    return
                } else if (diceGuard.blackListManager.findBlackUser(id).isEmpty()) {
                    diceMessageSender.sendToBroadcast("骰娘被 $id 加好友 已同意。（将会延迟操作）")
                    // Agreement is deferred by 30 units of DiceRequestDelayCallback's delay. The
                    // lambda runs after that, and the id stays queued until then, which blocks
                    // duplicate requests during the wait.
                    delayCallback.agree(30) {
                        val say = diceConfig.DICE_ADD_FRIEND
                        // No greeting is sent when DICE_ADD_FRIEND is empty. The 5-second sleep
                        // before sending gives the new friendship time to settle before the first
                        // private message.
                        if (!DiceCalculation.textIsEmpty(say)) {
                            try {
                                Thread.sleep(5000)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                            diceMessageSender.sendPrivateMessage(say, friendID)
                        }
                        // Dequeued in the delayed action, including the path where no greeting is
                        // sent.
                        requests.removeQueue(id)
                    }
                } else {
                    diceMessageSender.sendToBroadcast("骰娘被 $id 加好友 已拒绝，用户被拉黑。")
                    delayCallback.reject()
                    // Blacklisted users are rejected outright and are not greeted.
                    return
                }
                return
            }
        }
    }

    /**
     * 骰娘被当前用户邀请进群的入口
     *
     * @param id      邀请人id
     * @param group   邀请加入的群
     * @param callback 代理
     */
    fun eventInviteInGroup(id: Long, group: Long, callback: DiceRequestCallback) {
        // The lock is per inviter, but the pending queue is keyed by group. Different inviters can
        // therefore race for the same group, and the queue check then decides which invite
        // proceeds.
        synchronized(DiceSynchronized.getInstance(id)) {
            val requests: DicePendingRequestsManager.DicePendingRequests = DicePendingRequestsManager.get(group)
            if (!requests.findQueue(group)) {
                requests.addQueue(group)
                val delayCallback = DiceRequestDelayCallback(callback, InviteInGroupDelayCallback(requests, group))
                // Private mode blocks an invite only when the group is not whitelisted. Example: a
                // private dice invited into a whitelisted group still goes on to the blacklist
                // checks.
                if (!diceConfig.IS_PUBLIC_DICE && !isWhiteGroup(group.toString())) {
                    diceMessageSender.sendToBroadcast("骰娘被 $id 邀请入群 $group 已忽略，当前是私骰模式。")
                    delayCallback.ignore()
                } else {
                    val blackListManager: BlackListManager = diceGuard.blackListManager
                    // The group blacklist is checked before the inviter's, so when both are listed
                    // the broadcast names the group.
                    if (blackListManager.findBlackGroup(group).isNotEmpty()) {
                        diceMessageSender
                            .sendToBroadcast(
                                "骰娘被 $id 邀请入群 $group 已拒绝，该群在黑名单。解除该黑名单请在私聊中使用指令：\n !black find $group"
                            )
                        delayCallback.reject()
                    } else if (blackListManager.findBlackUser(id).isNotEmpty()) {
                        diceMessageSender
                            .sendToBroadcast(
                                "骰娘被 $id 邀请入群 $group 已拒绝，用户在黑名单。解除该黑名单请在私聊中使用指令：\n !black find $id"
                            )
                        delayCallback.reject()
                    } else {
                        diceMessageSender.sendToBroadcast("骰娘被 $id 邀请入群 $group 已同意（将会延迟操作）")
                        // Agreement is deferred by 4 units, a much shorter delay than for friend
                        // requests.
                        delayCallback.agree(
                            4
                        ) {
                            // 延迟同意时再次核对黑名单，通过后记录邀请人
                            if (blackListManager.findBlackGroup(group).isEmpty() && blackListManager.findBlackUser(id).isEmpty()) InviteInGroupAction(blackListManager, id, group)()
                        }
                    }
                }
            }
        }
    }

    /**
     * 骰娘"被禁言"的处理入口
     *
     * @param id    操作人id
     * @param group 群号
     */
    fun eventMute(id: Long, group: Long) {
        // With NO_LAW_NO_SKY on, a mute is only reported and nobody is blacklisted. The message
        // points operators to the command that toggles this mode.
        if (diceConfig.NO_LAW_NO_SKY) {
            diceMessageSender.sendToBroadcast(
                "骰娘被 " + "用户 " + id + " 从群 " + group + " 禁言了，但因为开启了无法无天模式，忽略黑名单策略，可以使用NoLawNoSky 指令进行管理。\n"
            )
        } else {
            // The blacklist write is serialised per operator id.
            synchronized(DiceSynchronized.getInstance(id)) {
                // Non-positive ids are skipped. No entry is made and nothing is broadcast, so an
                // event with an unknown operator leaves no trace.
                if (id > 0) {
                    // Records the operator with the reason "禁言骰娘", the bot's own id as the one who
                    // added it, and the group where it happened. The returned entry's uuid is what
                    // the unblock command needs.
                    val item: BlackListManager.BlackList =
                        diceGuard.blackListManager
                            .addBlack(
                                "禁言骰娘",
                                DiceCalculation.stringToLong(botId),
                                id,
                                0,
                                group,
                                "dice"
                            )
                    // The broadcast includes "!black rm <uuid>", so operators can undo an
                    // automatic entry without searching for it.
                    diceMessageSender
                        .sendToBroadcast(
                            "骰娘被 " + "用户 " + id + " 从群 " + group + " 禁言了，已自动拉黑。\n"
                                    + "解除该黑名单请在私聊中使用指令：\n"
                                    + " !black rm " + item.uuid
                        )
                }
            }
        }
    }

    /**
     * 骰娘"被踢"的处理入口
     *
     * @param id    操作人id
     * @param group 群号
     */
    fun eventKick(id: Long, group: Long) {
        // Same structure as eventMute. In NO_LAW_NO_SKY mode the kick is only reported.
        if (diceConfig.NO_LAW_NO_SKY) {
            this.diceMessageSender.sendToBroadcast(
                "骰娘被 " + "用户 " + id + " 从群 " + group + " 踢了，但因为开启了无法无天模式，忽略黑名单策略，可以使用NoLawNoSky 指令进行管理。\n"
            )
        } else {
            // The kicker is blacklisted under the reason "踢骰娘". The id > 0 guard below again drops
            // events without a real operator id.
            synchronized(DiceSynchronized.getInstance(id)) {
                if (id > 0) {
                    val item: BlackListManager.BlackList =
                        diceGuard.blackListManager
                            .addBlack(
                                "踢骰娘",
                                DiceCalculation.stringToLong(botId),
                                id,
                                0,
                                group,
                                "dice"
                            )
                    // As with mutes, the broadcast carries the entry uuid for removal.
                    diceMessageSender
                        .sendToBroadcast(
                            "骰娘被 " + "用户 " + id + " 从群 " + group + " 踢了，已自动拉黑。\n "
                                    + "解除该黑名单请在私聊中使用指令：\n"
                                    + " !black rm " + item.uuid
                        )
                }
            }
        }
    }

    /**
     *
     * @param group   入群id
     * @param invitor 入群邀请人id(可能是无)
     */
    fun eventJoinNewGroup(group: Long, invitor: Long) {
        // A non-positive invitor means "no inviter". Example: (123, 0) calls the string overload
        // with only "123", so the default "无" appears in the broadcast.
        if (invitor > 0) {
            eventJoinNewGroup(group.toString(), invitor.toString())
        } else {
            eventJoinNewGroup(group.toString())
        }
    }

    /**
     * 基础用法，直接调用发送入群提示，不自动开启
     *
     * @param group   入群id
     * @param invitor 入群邀请人id(可能是无)
     */
    fun eventJoinNewGroup(group: String, invitor: String = "无") {
        // The lock is held only while the greeting thread is started and the broadcast is sent.
        // The greeting itself runs afterwards on its own thread.
        synchronized(DiceSynchronized.getInstance(group)) {
            // A separate thread keeps the 5-second wait from blocking the caller, who may be the
            // platform's event thread.
            val joinThread: Thread = object : Thread() {
                override fun run() {
                    val say = diceConfig.DICE_JOIN_SAY
                    // No message is sent to the group when DICE_JOIN_SAY is empty, but the
                    // operator broadcast below still goes out.
                    if (!DiceCalculation.textIsEmpty(say)) {
                        try {
                            sleep(5000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        diceMessageSender.sendGroupMessage(say, group)
                    }
                    // Thread.run with no Runnable does nothing, so this call has no effect beyond
                    // returning.
                    super.run()
                }
            }
            joinThread.start()
            // Sent right away, so operators normally see the broadcast about five seconds before
            // the group sees the greeting.
            diceMessageSender.sendToBroadcast("骰娘已加入新群 $group，邀请人 $invitor")
        }
    }

    fun eventNudge(targetId: String, msg: MessageReceived) {
        val id: String = msg.triggerId
        val groupId: String = msg.group
        // Serialised per nudging user, like message handling.
        synchronized(DiceSynchronized.getInstance(id)) {
            //判定是否是戳骰娘
            if (targetId == botId) {
                val antiSpamManager: AntiSpamManager = diceGuard.antiSpamManager
                val blackManager: BlackListManager = diceGuard.blackListManager
                //判定用户或者群的黑名单，防刷屏策略这里也执行。
                if (antiSpamManager.detect(msg) || blackManager.findBlackUser(id.toLong()).isNotEmpty() || groupId.isNotEmpty() && blackManager.findBlackGroup(groupId.toLong()).isNotEmpty()) {
                    return
                }
                val say = diceConfig.DICE_NUDGE_QQ_SAY
                // No reply when DICE_NUDGE_QQ_SAY is empty. The source message is passed along so
                // the sender can reply in context.
                if (!DiceCalculation.textIsEmpty(say)) {
                    if (msg.isGroupMsg) {
                        diceMessageSender.sendGroupMessage(say, groupId, msg)
                    } else {
                        diceMessageSender.sendPrivateMessage(say, id, msg)
                    }
                }
            }
        }
    }

    /**
     *
     * @param msg 需要包含： <br></br>
     * - trigger id <br></br>(qq号判定) <br></br>
     * - group id  <br></br>(群号) <br></br>
     * - group member (如果是群)(nickname) <br></br>
     */
    fun eventMessageReceive(msg: MessageReceived) {
        //全局开关关闭时，消息直接堵在门口，不再处理
        if (!diceConfig.OPEN_IN_GLOBAL) {
            // With the global switch off, nothing below runs: no log entry, no forwarding and no
            // auto-reply.
            diceIntentEvent.log("$botId - 无法响应，因为“打开COC骰子”选项为关闭。")
            return
        }
        // The message is trimmed in place, so every later step sees the trimmed text. A message
        // that is only whitespace is dropped before any lock is taken.
        msg.contentMiddle = msg.contentMiddle.trim()
        if (msg.contentMiddle.isEmpty()) {
            return
        }
        // Everything below is serialised per sender. A user's commands are handled one at a time,
        // while different users can be handled in parallel.
        synchronized(
            DiceSynchronized.getInstance(
                msg.triggerId
            )
        ) {
            /*
             *获取此消息模板
             */
            val template = msg.template
            // The game log is written before protector runs, so spam and blacklisted messages
            // still appear in an active session log. The raw contentReal is used, not the trimmed
            // command text.
            if (msg.isGroupMsg) {
                //获取pc信息
                val pc = dicePlayerCardManager
                    .getCurrentPlayer(msg.triggerId, msg.group)
                /*
                 *日志记录
                 */
                diceGameLogsManager
                    .getGroupLogs(msg.group.toLong())
                    .writeToCurrent(msg.contentReal, pc.readFriendlyName(msg.groupNick), msg.triggerId)
            }
            /*
             *检查防刷屏策略
             */
            if (protector(msg)) {
                // A blocked message stops here and takes no further side effects: no group
                // tracking, no forwarding and no name update.
                return
            }
            // The user's last active group is recorded only for messages that pass the guard.
            // Other code can read it from GlobalLockManager.
            if (msg.isGroupMsg) {
                //跟踪该用户所在的组。
                GlobalLockManager.lastActivityGroup[msg.triggerId] = msg.group
            }
            // 已 link 的窗口：把消息转发到目标窗口
            diceFunctions.diceMessageForwarder.receiveAndForwarding(msg.contentMiddle, msg.group, msg.triggerId, msg.groupNick.ifEmpty { msg.nick })
            // The labelled run gives the result of command handling. It is false for non-commands,
            // and otherwise it is whatever DiceCommandDecoder.invoke returns. That result decides
            // whether keyword auto-reply runs.
            val repliedByCommand = run commandDecode@{
                // The configured prefix is normalised with DiceCalculation.toDBC and trimmed, and
                // an empty result falls back to ".". Example: a blank PREFIX means ".r 3d6" is
                // treated as a command.
                var prefix = DiceCalculation
                    .toDBC(diceConfig.PREFIX)
                    .trim()
                if (DiceCalculation.textIsEmpty(prefix)) {
                    prefix = "."
                }
                // The effective prefix is exposed to the message template as "prefix", so reply
                // sentences can show it.
                template.add("prefix", prefix)
                // "!" is always accepted in addition to the configured prefix. That is why the
                // blacklist hints quote "!black" commands.
                if (!msg.isCommand(prefix) && !msg.isCommand("!")) {
                    /*
                     * 不以<prefix>或!为前缀的消息不是命令
                     */
                    return@commandDecode false
                }
                // Evaluated once, before any plugin rewrite, and the same value is handed to every
                // roll-type handler below.
                val simplify = msg.hasSimplify() // 缓存结果
                /*
                 * 替换文本，由插件处理替换——
                 * 比如，将特定指令替换为 `.coc`
                 */
                val replaced = diceCustomFileLoader.invokeReplace(TriggerContext(msg))
                // A plugin may rewrite the whole command text. The rewrite is logged and replaces
                // contentMiddle, so DiceCommandDecoder decodes the new text instead of the
                // original.
                if (replaced != null) {
                    diceIntentEvent.log("[Plugin replaced command]: ${msg.contentMiddle} -> $replaced")
                    msg.contentMiddle = replaced
                }

                /*
                 * 各响应单独写一个方法出来
                 * 可理解为springboot的控制器分发
                 */
                DiceCommandDecoder.invoke(
                    object : DiceCommandCallback {
                        // Custom commands loaded from files are offered to the decoder as extra
                        // command names.
                        override fun extraCommands(): ArrayList<String> {
                            return diceCustomFileLoader.customCommands
                        }

                        override fun onException(exception: DiceException) {
                            // Prefers the exception's brief and falls back to its cause's text.
                            // Example: an empty brief with a null cause gives "SYSTEM ERROR:
                            // UNKNOWN ERROR".
                            val err: String = exception.brief.ifEmpty { exception.cause?.toString() } ?: "UNKNOWN ERROR"
                            msg.reply("SYSTEM ERROR: $err")
                        }

                        // Returns true only when a reply text was produced and sent. Branches that
                        // reply by themselves ("send", "dismiss") or do nothing ("warning") return
                        // false.
                        override fun onCommand(command: String, param: String, isProtected: Boolean): Boolean {
                            // From here on contentMiddle holds only the parameters after the
                            // command word, and that is what each responder parses.
                            msg.contentMiddle = param
                            var commonReplyText: String? = null
                            // 需要安全检查的情况，除非是@骰子 **
                            // 防刷屏 / 名单维护 master指令
                            when (command) {
                                "warning" -> {}
                                "backup" -> commonReplyText = this@DiceHelper.diceResponder.backup(msg)
                                "system" -> commonReplyText = this@DiceHelper.diceResponder.system(msg)
                                "recovery" -> commonReplyText = this@DiceHelper.diceResponder.recovery(msg)
                                "nolawnosky" -> commonReplyText = this@DiceHelper.diceResponder.noLawNoSky(msg)
                                "bot" -> commonReplyText = this@DiceHelper.diceResponder.robot(msg)
                                "black" -> commonReplyText = this@DiceHelper.diceResponder.black(msg)
                                "debug" -> commonReplyText = this@DiceHelper.diceResponder.debug(msg)
                                "guard" -> commonReplyText = this@DiceHelper.diceResponder.guard(msg)
                                "reply" -> commonReplyText = this@DiceHelper.diceResponder.reply(msg)
                                "robot" -> commonReplyText = this@DiceHelper.diceResponder.robot(msg)
                                "heartbeat" -> commonReplyText = this@DiceHelper.diceResponder.heartbeat(msg)
                                "link" -> commonReplyText = this@DiceHelper.diceResponder.link(msg)

                                else -> {
                                    // All remaining commands require either an @-mention of the
                                    // bot or the bot being open in this group.
                                    run {
                                        // 开关检查 / Switch check
                                        if (msg.isAtMe || isOpenInGroup(msg)) {
                                            // 非保护命令才交给插件
                                            if (!isProtected) {
                                                commonReplyText = diceCustomFileLoader.invokeCommand(
                                                    TriggerContext(msg, msg.contentReal), command, param
                                                )
                                            }
                                            // 除非插件回复状态变更，否则进行后面的默认事件
                                            if (commonReplyText.isNullOrEmpty()) {
                                                when (command) {
                                                    "r" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.R, simplify)
                                                    "w" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.WW_SIMPLE, simplify)
                                                    "dx" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.DX, simplify)
                                                    "pc" -> commonReplyText = this@DiceHelper.diceResponder.pc(msg)
                                                    "h", "hl" -> commonReplyText = "暗骰请用rh"
                                                    "ra" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RA, simplify)
                                                    "rc" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RC, simplify)
                                                    "rh" -> commonReplyText = if (msg.isGroupMsg) {
                                                        // The hidden roll is built into a full message with
                                                        // the current template, and the "roll" entry is then
                                                        // removed so it does not leak into the public reply.
                                                        // That reply is whatever
                                                        // sendHiddenRollMessageToTargets returns.
                                                        val rollText: String = this@DiceHelper.diceResponder.r(msg, RollRules.R, simplify)
                                                        val hiddenMessage: String = template.buildAll(rollText)
                                                        template.remove("roll")
                                                        this@DiceHelper.diceResponder.sendHiddenRollMessageToTargets(hiddenMessage, msg)
                                                    } else {
                                                        "请在群内发送暗骰命令"
                                                    }

                                                    "sc" -> commonReplyText = this@DiceHelper.diceResponder.sc(msg, simplify)
                                                    "ww" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.WW, simplify)
                                                    "psy" -> commonReplyText = this@DiceHelper.diceResponder.psy(msg)
                                                    "rab" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RAB, simplify)
                                                    "rap" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RAP, simplify)
                                                    "rah" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RAH, simplify)
                                                    "rcb" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RCB, simplify)
                                                    "rch" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RCH, simplify)
                                                    "rcp" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.RCP, simplify)
                                                    "who" -> commonReplyText = this@DiceHelper.diceResponder.who(msg)
                                                    "deck" -> commonReplyText = this@DiceHelper.diceResponder.deck(msg)
                                                    "dxx" -> commonReplyText = this@DiceHelper.diceResponder.r(msg, RollRules.DX_WRAPPED_LINE, simplify)
                                                    "draw" -> commonReplyText = this@DiceHelper.diceResponder.draw(msg, simplify)
                                                    "help" -> commonReplyText = this@DiceHelper.diceResponder.help(msg)
                                                    "rule" -> commonReplyText = this@DiceHelper.diceResponder.rules(msg)
                                                    "team" -> commonReplyText = this@DiceHelper.diceResponder.team(msg)
                                                    "send" -> {
                                                        // Bare "send" with no content only shows usage and
                                                        // returns false.
                                                        if (msg.contentMiddle.isEmpty()) {
                                                            msg.reply("使用范例： send {对master发的内容}")
                                                            return false
                                                        }
                                                        val content = StringBuilder()
                                                        content.append("使用send命令对你的私聊,")
                                                        if (msg.isGroupMsg) {
                                                            content.append(" 来自群：").append(msg.group)
                                                        }
                                                        content.append(" 来自联系人：").append(msg.triggerId)
                                                        content.append('\n')
                                                        content.append("内容：\n")
                                                        // The parameter text is decoded back to plain
                                                        // content before it is sent to the masters, together
                                                        // with the source group (if any) and the sender id.
                                                        content.append(MessageReceived.decodeToContent(msg.contentMiddle))
                                                        // sendToMasters returns false when no master id is
                                                        // configured, and the user is then told that no
                                                        // contact could be found.
                                                        if (diceMessageSender.sendToMasters(content.toString())) {
                                                            msg.reply("对master发送消息完成。")
                                                        } else {
                                                            msg.reply("错误，master并没有在master列表中添加qq号，因此无法找到目标联系人。")
                                                        }
                                                        // Returns false after replying directly, so keyword
                                                        // auto-reply is still evaluated afterwards for this
                                                        // message.
                                                        return false
                                                    }

                                                    "admin" -> commonReplyText = this@DiceHelper.diceResponder.admin(msg)
                                                    "group" -> commonReplyText = this@DiceHelper.diceResponder.group(msg)
                                                    "range" -> commonReplyText = this@DiceHelper.diceResponder.range(msg)
                                                    "rules" -> commonReplyText = this@DiceHelper.diceResponder.rules(msg)
                                                    "helpdoc" -> commonReplyText = this@DiceHelper.diceResponder.helpdoc(msg)
                                                    "welcome" -> commonReplyText = this@DiceHelper.diceResponder.welcome(msg)
                                                    "dismiss" -> if (!msg.isGroupMsg) {
                                                        // Dismiss is group-only. In private chat the usage
                                                        // hint is sent instead.
                                                        msg.reply(" 请在群内使用本命令. \n如：@骰娘 .dismiss ")
                                                    } else if (msg.endIsBotIdOrEmpty()) {
                                                        val selfIsOperator = diceIntentEvent.isSelfGroupOperator(msg.group)
                                                        // When the bot is an operator, only the master or
                                                        // the group owner may dismiss it. Ordinary admins
                                                        // are refused.
                                                        if (selfIsOperator && !msg.isMaster && !msg.isGroupOwner) {
                                                            msg.reply("当前骰娘是管理员/群主身份，无法退群")
                                                        } else {
                                                            // Exit rules, checked in order: in private-dice mode
                                                            // an operator bot never leaves; otherwise the caller
                                                            // must be a group admin or the master; if so, the
                                                            // agree sentence is sent and the exit thread starts.
                                                            if (!diceConfig.IS_PUBLIC_DICE && selfIsOperator) {
                                                                msg.reply("在没有开启公骰模式下,本帐号属于个人使用帐号,不能擅自退群.")
                                                            } else if (!msg.isGroupAdmin&&!msg.isMaster) {
                                                                msg.reply(diceConfig.DICE_DISMISS_DENIED)
                                                            } else {
                                                                msg.reply(diceConfig.DICE_DISMISS_AGREE)
                                                                DismissGroupThread(this@DiceHelper, msg).start()
                                                            }
                                                        }
                                                    }

                                                    else -> {
                                                        /* 以下指令先清理特殊字符串 */
                                                        msg.clearSpecialString()
                                                        // A command name that matches none of these leaves
                                                        // commonReplyText null, so onCommand returns false
                                                        // and keyword auto-reply may answer instead.
                                                        when (command) {
                                                            "init" -> commonReplyText = this@DiceHelper.diceResponder.init(msg)
                                                            "master" -> commonReplyText = this@DiceHelper.diceResponder.master(msg)
                                                            "setasn" -> commonReplyText = this@DiceHelper.diceResponder.setasn(msg)
                                                            "setcoc" -> commonReplyText = this@DiceHelper.diceResponder.setcoc(msg)
                                                            "en" -> commonReplyText = this@DiceHelper.diceResponder.en(msg)
                                                            "hp" -> commonReplyText = this@DiceHelper.diceResponder.hp(msg)
                                                            "li" -> commonReplyText = this@DiceHelper.diceResponder.li()
                                                            "nn" -> commonReplyText = this@DiceHelper.diceResponder.nn(msg)
                                                            "ob" -> commonReplyText = this@DiceHelper.diceResponder.ob(msg)
                                                            "ri" -> commonReplyText = this@DiceHelper.diceResponder.ri(msg)
                                                            "sn" -> commonReplyText = this@DiceHelper.diceResponder.sn(msg)
                                                            "st" -> commonReplyText = this@DiceHelper.diceResponder.st(msg)
                                                            "ti" -> commonReplyText = this@DiceHelper.diceResponder.ti()
                                                            "coc" -> commonReplyText = this@DiceHelper.diceResponder.coc(msg, true)
                                                            "dnd" -> commonReplyText = this@DiceHelper.diceResponder.dnd(msg)
                                                            "hiy" -> commonReplyText = this@DiceHelper.diceResponder.hiy(msg)
                                                            "log" -> commonReplyText = this@DiceHelper.diceResponder.log(msg)
                                                            "rav" -> commonReplyText = this@DiceHelper.diceResponder.racv(msg, false)
                                                            "rcv" -> commonReplyText = this@DiceHelper.diceResponder.racv(msg, true)
                                                            "set" -> commonReplyText = this@DiceHelper.diceResponder.set(msg)
                                                            "stc" -> commonReplyText = "stc 指令已过时，请使用 st 指令代替（用空格避免技能拼合出stc） \n 例如 st con+5 "
                                                            "coc6" -> commonReplyText = this@DiceHelper.diceResponder.coc(msg, false)
                                                            "jrrp" -> commonReplyText = this@DiceHelper.diceResponder.jrrp(msg)
                                                            "name" -> commonReplyText = this@DiceHelper.diceResponder.name(msg)
                                                            "about" -> commonReplyText = this@DiceHelper.diceResponder.about()
                                                            "runtime" -> commonReplyText = this@DiceHelper.diceResponder.runtime()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A reply text is sent only when it is non-null. An empty string from
                            // a responder is still sent and still counts as handled.
                            if (null != commonReplyText) {
                                msg.reply(commonReplyText!!)
                                return true
                            }
                            return false
                        }
                    },
                    msg.contentMiddle
                )
            }

            /*
             * 关键词自动回复
             */
            if (!repliedByCommand) {
                // In groups the per-group KEY_AUTO_REPLY flag applies, defaulting to true when
                // unset. Private chats always pass this check.
                val keyAutoReplyGroup = if (msg.isGroupMsg) diceConfig.getGroupBoolean(msg, "KEY_AUTO_REPLY", true) else true
                // Keyword auto-reply needs three things: the global KEY_AUTO_REPLY switch, the
                // per-group flag, and the bot being available in this group.
                if (diceConfig.KEY_AUTO_REPLY && keyAutoReplyGroup && isAvailableInGroup(msg)) {
                    val keywordReply = diceFunctions.diceKeywordsReplyManager.invoke(msg.contentReal)
                    // The keyword manager may return a non-String for "no match". Only a String
                    // result is sent.
                    if (keywordReply is String) {
                        msg.reply(keywordReply)
                    }
                    // Custom-file and script replies run on a fresh thread, outside the per-user
                    // lock. They can therefore arrive after replies to the user's later messages.
                    Thread {
                        /*
                         * 自定义文件，或者自定义脚本的自动回复
                         */
                        val result = diceCustomFileLoader.invoke(msg.contentReal.trim(), TriggerContext(msg))
                        if (null != result) {
                            msg.reply(result)
                        }
                    }.start()
                }
            }
            /*
             * 更新当前用户注册用户自身的姓名
             */
            diceFunctions.dicePlayerCardManager.updateAllPlayerName(msg.triggerId)
        }
    }

    /**
     *
     * @param msg 需要包含： <br></br>
     * - trigger id <br></br>(qq号判定) <br></br>
     * - group id  <br></br>(群号) <br></br>
     */
    fun eventNewMemberJoin(msg: MessageReceived) {
        val group = msg.group
        val id = msg.triggerId
        //获取开关
        val groupConfig = diceFunctions.getIdentityConfig(DiceMessageSource(DiceMessageSource.Type.GROUP, group))
        // Nothing happens, not even locking, when the group's welcome switch is off.
        if (groupConfig.welcomeSwitch) {
            // The lock is per new member. The shared state is the per-group GlobalLock taken from
            // GlobalLockManager.
            synchronized(DiceSynchronized.getInstance(id)) {
                //获取该群的欢迎锁
                val lock: GlobalLock = GlobalLockManager
                    .getLock(group.toLong())
                //仍在上次欢迎的时间窗口内时，不再另起发送线程
                if (!lock.inLastWelcomeTimeSeconds()) {
                    Thread {
                        // Refreshes first, so the loop below always waits at least one full window
                        // even when the refresh after the thread's start has not run yet.
                        lock.freshLastWelcomeTime()
                        while (lock.inLastWelcomeTimeSeconds()) {
                            Thread.sleep(1000)
                        }
                        // The welcome goes to the group, with the last triggering member's message
                        // passed along for context.
                        diceMessageSender.sendGroupMessage(groupConfig.welcomeString, group, msg)
                    }.start()
                }
                // Runs for every join, including the one that started the thread, and pushes the
                // pending welcome further out.
                lock.freshLastWelcomeTime()
            }
        }
    }

    /**
     * Fields are filled in from the one DiceFunctions instance before the folders are checked, so
     * a failure to create a folder aborts construction with every field already set.
     */
    init {
        this.diceIntentEvent = diceIntentEvent
        this.botId = botId
        diceFunctions = DiceFunctions(diceIntentEvent, botId)
        diceGuard = diceFunctions.diceGuard
        diceConfig = diceFunctions.diceConfig
        diceResponder = diceFunctions.diceResponder
        diceMessageSender = diceFunctions.diceInterfaceHelper
        diceGameLogsManager = diceFunctions.diceGameLogsManager
        diceCustomFileLoader = diceFunctions.diceCustomFileLoader
        dicePlayerCardManager = diceFunctions.dicePlayerCardManager
        diceMessageTemplateManager = diceFunctions.diceMessageTemplateManager
        diceGroupListStorage = diceFunctions.diceGroupListStorage
        // 初始化各路径
        for (folder in arrayOf(
            diceFunctions.file("log"),
            diceFunctions.file("draw"),
            diceFunctions.file("data"),
            diceFunctions.file("pictures"),
            diceFunctions.file("voices"),
            diceFunctions.file("custom"),
            diceFunctions.file("backup"),
            diceFunctions.file("helpDoc"),
            diceFunctions.file("rules"),
            diceFunctions.file("video"),
            diceFunctions.file("files")
        )) {
            // mkdirs returning false for a folder that does not exist stops construction with an
            // exception. Folders that already exist are left alone.
            if (!folder.exists() && !folder.mkdirs()) {
                throw Exception("Data folder create failed.")
            }
        }
    }
}
