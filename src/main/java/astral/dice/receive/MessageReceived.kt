/*
 * MessageReceived wraps one incoming chat message: it records the sender and group, builds a
 * per-sender template filled with player variables, and keeps a mutable contentMiddle that the
 * matching methods trim as they recognise parts of the text. Callers chain isCommand or
 * isRegExpCommand, then normalise and split what is left, and finally call reply. Reply sends to
 * the group or privately and records the event with the anti-spam manager. Property order matters:
 * isMaster must exist before contentMiddle, and the template is built before nick and groupNick
 * are masked, so it sees the unmasked names.
 */
package astral.dice.receive

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceGuard
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.template.DiceMessageTemplate
import astral.dice.diceFunction.template.DiceMessageTemplateInvoke
import java.util.regex.Pattern

class MessageReceived(
    val diceFunctions: DiceFunctions,
    val contentReal: String = "",
    val group: String = "",
    val triggerId: String = "",
    var nick: String = "",
    var groupNick: String = "",
    val isGroupAdmin: Boolean = false,
    val isGroupOwner: Boolean = false,
    val isGroupMsg: Boolean = false,
    val isAtMe: Boolean = false,
    val time: Int = 0,
    val context: Any? = null,
) {

    // 首先，判定是否是来自Master
    val isMaster = diceFunctions.diceConfig.isMaster(triggerId)

    /**
     * 获得该BOT所在rootPath
     */
    val rootPath = diceFunctions.root()

    /**
     * 当前消息使用的模板
     */
    val template = initTemplate(diceFunctions, triggerId, group, groupNick, nick)

    /**
     * 指令字符串匹配后，剩余的部分
     */
    // 如果不是来自Master，昵称与内容中的CODE会被替换为*CODE*
    var contentMiddle: String = contentReal.let {
        // Master messages keep their content, nick and groupNick exactly as received.
        if (isMaster) return@let it
        // A throwaway template whose invoke returns "*CODE*" for every code, so buildAll replaces
        // each code instead of expanding it.
        val noCode = DiceMessageTemplate().apply {
            diceMessageTemplateInvoke = object : DiceMessageTemplateInvoke {
                override fun invoke(template: DiceMessageTemplate, command: String, param: String): String {
                    return "*CODE*"
                }
            }
        }
        // This reassigns the nick and groupNick properties as a side effect of computing
        // contentMiddle.
        groupNick = noCode.buildAll(groupNick)
        nick = noCode.buildAll(nick)
        noCode.buildAll(it)
    }

    private val diceInterfaceHelper: DiceInterfaceHelper
        get() = diceFunctions.diceInterfaceHelper

    private val diceGuard: DiceGuard
        get() = diceFunctions.diceGuard

    /**
     * The group takes precedence over the sender. UNKNOWN is reached only when triggerId is empty,
     * which buildMessageEvent never produces because it defaults triggerId to "0".
     */
    fun getIdentity(): DiceMessageSource {
        return if (isGroupMsg) {
            DiceMessageSource(DiceMessageSource.Type.GROUP, group)
        } else if (triggerId.isNotEmpty()) {
            DiceMessageSource(DiceMessageSource.Type.PERSON, triggerId)
        } else {
            DiceMessageSource(DiceMessageSource.Type.UNKNOWN, "UNKNOWN")
        }
    }

    /**
     * The test runs on a lowercased, toDBC-converted copy, but the cut is made on the original
     * text by command.length. Matching is by prefix only, so ".r" also matches ".rd 3"; callers
     * must test longer commands first. Example: ".R 1d6" with ".r" returns true and leaves "1d6".
     */
    fun isCommand(command: String): Boolean {
        val content = contentMiddle
        if (DiceCalculation.toDBC(content.lowercase())
                .startsWith(command.lowercase())
        ) {
            contentMiddle = content.substring(command.length).trim()
            return true
        }
        return false
    }

    /**
     * Example: with botId "123456789", "6789" and "" return true, and "89" returns false because
     * it is shorter than four characters.
     */
    fun endIsBotIdOrEmpty(): Boolean {
        val content = contentMiddle.trim()
        return (content.length >= 4 && diceFunctions.botId.endsWith(content))
                || content.isEmpty()
    }

    /**
     * When the prefix matches but arguments remain, this returns false, yet the prefix has already
     * been removed from contentMiddle.
     */
    fun isAbsCommand(command: String): Boolean {
        return isCommand(command) && contentMiddle.isEmpty()
    }

    /**
     * Maps the multiplication and division signs to the ASCII operators * and /, drops line breaks
     * and turns tabs into spaces.
     */
    fun clearSpecialString() {
        contentMiddle = contentMiddle.replace("\r", "")
            .replace("\n", "")
            .replace("×", "*")
            .replace("÷", "/")
            .replace("\t", " ")
    }

    fun split(delimiter: String, limit: Int = 0): Array<String> {
        return DiceCalculation.notEmptyArray(
            contentMiddle.split(delimiter, limit = limit)
        )
    }

    fun split(delimiter: Char, limit: Int = 0): Array<String> {
        return DiceCalculation.notEmptyArray(
            contentMiddle.split(delimiter, limit = limit)
        )
    }

    /**
     * The regex must define a capturing group; Matcher.group(1) throws otherwise. Group 1 is
     * returned and removed from the start when the regex begins with ^, or from the end when it
     * ends with $. This assumes the group sits at that edge. Example: "^(\.r)" on ".r 2d6" returns
     * ".r" and leaves "2d6".
     */
    fun isRegExpCommand(regex: String): String? {
        val pattern: Pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(contentMiddle)
        if (matcher.find()) {
            val exp = matcher.group(1)
            // An unmatched group 1 returns null and leaves contentMiddle untouched, even though
            // the regex found a match.
            if (exp != null) {
                if (regex.startsWith("^")) {
                    contentMiddle = contentMiddle.substring(exp.length)
                } else if (regex.endsWith("$")) {
                    contentMiddle =
                        contentMiddle.substring(0, contentMiddle.length - exp.length)
                }
                contentMiddle = contentMiddle.trim()
            }
            return exp
        }
        return null
    }

    fun clearSpace() {
        contentMiddle = contentMiddle.replace(" ", "")
    }

    fun toLowerCase() {
        contentMiddle = contentMiddle.lowercase()
    }

    /**
     * Consumes a leading "x" when present.
     */
    fun hasSimplify(): Boolean {
        return isCommand("x")
    }

    /**
     * publicSay defaults to the channel the message came from. Every reply is committed to the
     * anti-spam manager, private ones included.
     */
    fun reply(
        text: String,
        publicSay: Boolean = isGroupMsg
    ) {
        if (publicSay) {
            diceInterfaceHelper.sendGroupMessage(text, group, this)
        } else {
            diceInterfaceHelper.sendPrivateMessage(text, triggerId, this)
        }
        diceGuard.antiSpamManager.commit(this)
    }

    companion object {

        /**
         * 为发送者准备模板，并填入玩家、昵称、ID等基础变量
         */
        private fun initTemplate(
            instance: DiceFunctions,
            senderId: String,
            groupId: String,
            groupNick: String,
            nick: String
        ): DiceMessageTemplate {
            return instance.diceMessageTemplateManager.getTemplate(senderId).apply {
                // Clears any variables the returned template already holds before the per-message
                // values are added.
                removeAll()
                // The display name falls back from groupNick to nick, then to a fixed placeholder.
                var senderNick = groupNick
                if (DiceCalculation.textIsEmpty(senderNick)) {
                    senderNick = nick
                }
                if (DiceCalculation.textIsEmpty(senderNick)) {
                    senderNick = "未知昵称"
                }
                val pc: PlayerCardData = instance.dicePlayerCardManager.getCurrentPlayer(senderId, groupId)
                add("player", pc.readFriendlyName(senderNick))
                add("playerCardinal", pc.readFriendlyName())
                // "nick" holds the bot's name, while "user" holds the sender's name.
                add("nick", instance.botName)
                add("user", senderNick)
                add("id", senderId)
                add("group", groupId)
                add("FormFeed", "#{SPLIT}")
            }
        }

        /**
         * 设置一个空的fakeEvent，用于初始化函数使用
         */
        fun buildMessageEmptyEvent(
            instance: DiceFunctions,
            group: String? = null,
            triggerId: String? = instance.botId
        ): MessageReceived {
            // The bot's own nickname is used only when the trigger is the bot itself; other ids
            // get the "undefined" names.
            val simNick = if (triggerId == instance.botId) instance.botNick else null
            return buildMessageEvent(
                instance,
                group = group,
                triggerId = triggerId,
                nick = simNick,
                groupNick = simNick
            )
        }

        /**
         * 构造一个MessageEvent
         * @param instance
         * @param content
         * @param triggerId
         * @param group
         * @param nick
         * @param groupNick
         * @param isGroupAdmin
         * @param isGroupOwner
         */
        fun buildMessageEvent(
            instance: DiceFunctions,
            content: String? = "",
            group: String? = null,
            triggerId: String? = null,
            nick: String? = null,
            groupNick: String? = null,
            time: Int = 0,
            isGroupAdmin: Boolean = false,
            isGroupOwner: Boolean = false,
            isGroupMsg: Boolean = false,
            isAtMe: Boolean = false,
            context: Any? = null,
        ): MessageReceived {
            // Null arguments become "", "0" or "undefined", so the constructor never receives
            // nulls.
            return MessageReceived(
                instance,
                contentReal = content ?: "",
                group = group ?: "",
                triggerId = triggerId ?: "0",
                nick = nick ?: "undefined",
                groupNick = groupNick ?: "undefined",
                isGroupAdmin = isGroupAdmin,
                isGroupOwner = isGroupOwner,
                isGroupMsg = isGroupMsg,
                isAtMe = isAtMe,
                time = time,
                context = context
            )
        }

        /**
         * Unescapes backslash sequences: \n becomes a newline, \r a carriage return, and any other
         * escaped character is kept literally. Example: the characters a, \, n, b give "a", a
         * newline, then "b".
         */
        fun decodeToContent(text: String): String = with(text) {
            if (isEmpty()) return ""
            val sb = StringBuilder()
            // i counts the escape characters consumed, so it + i is the real read position. Passes
            // beyond the end are skipped.
            var i = 0
            repeat(length) {
                if (it + i >= this.length) return@repeat
                val tempChar = this[it + i]
                if (tempChar == '\\') {
                    // A lone trailing backslash is dropped.
                    if (it + i + 1 >= this.length) return@repeat
                    when (this[it + i + 1]) {
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        else -> sb.append(this[it + i + 1])
                    }
                    i++
                } else {
                    sb.append(tempChar)
                }
            }
            return sb.toString()
        }

    }
}
