/*
 * Implements the dice's DiceIntentEvent on one Mirai Bot, so the dice core can send messages,
 * manage groups and list contacts without using Mirai types. Outgoing text goes through
 * sendMessage, which looks up the target contact by id and hands the text to sendOutgoing.
 * sendOutgoing cuts the text into messages at #{SPLIT} markers and turns #{...} codes into message
 * elements or uploads. Blocking entry points wrap suspend calls in runBlocking, while setDismiss
 * runs on the plugin's coroutine scope and reports through its callback.
 */
package org.mirai.zhao.pluginLib

import astral.dice.DiceIntentEvent
import astral.dice.DiceMessageSource
import astral.dice.receive.MessageReceived
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.mamoe.mirai.Bot
import net.mamoe.mirai.console.plugin.jvm.JvmPlugin
import net.mamoe.mirai.contact.AudioSupported
import net.mamoe.mirai.contact.Contact
import net.mamoe.mirai.contact.FileSupported
import net.mamoe.mirai.contact.isOperator
import net.mamoe.mirai.event.events.UserMessageEvent
import net.mamoe.mirai.message.data.At
import net.mamoe.mirai.message.data.PlainText
import net.mamoe.mirai.message.data.buildMessageChain
import net.mamoe.mirai.utils.ExternalResource.Companion.toExternalResource
import net.mamoe.mirai.utils.ExternalResource.Companion.uploadAsImage
import java.io.File

/**
 * 以 Mirai 的 Bot 实现骰子的功能接口。
 * 必须直接声明 DiceIntentEvent：DiceManager 的代理只取本类直接实现的接口。
 */
class MiraiDiceIntent(private val bot: Bot, private val plugin: JvmPlugin) : DiceIntentEvent {

    /**
     * Blocks the caller's thread until every part has been sent. Any exception, including a failed
     * upload, is only logged together with the target id.
     */
    override fun sendMessage(sendContent: String, context: MessageReceived, target: DiceMessageSource) {
        try {
            runBlocking {
                val contact = contactOf(context, target)
                if (contact == null) {
                    log("找不到发送目标 ${target.type} ${target.id}")
                    return@runBlocking
                }
                val functions = context.diceFunctions
                sendOutgoing(contact, sendContent, functions.file("pictures"), functions.file("voices"))
            }
        } catch (e: Throwable) {
            plugin.logger.error("发送消息失败: ${target.id}", e)
        }
    }

    /**
     * 上下文可能是空事件，因此目标总是按 id 从 Bot 查找。
     */
    private fun contactOf(context: MessageReceived, target: DiceMessageSource): Contact? {
        val id = target.numberId
        return when (target.type) {
            DiceMessageSource.Type.GROUP -> bot.getGroup(id)
            // Tried in this order: friend, then the private sender of the current event when the
            // ids match, then stranger, then the first group that has a member with this id. A
            // person who is only a group member can therefore still be reached.
            DiceMessageSource.Type.PERSON -> bot.getFriend(id)
                ?: (context.context as? UserMessageEvent)?.subject?.takeIf { it.id == id }
                ?: bot.getStranger(id)
                ?: bot.groups.firstNotNullOfOrNull { it[id] }
            else -> null
        }
    }

    override fun isSelfGroupOperator(groupId: String): Boolean =
        groupId.toLongOrNull()?.let { bot.getGroup(it) }?.botPermission?.isOperator() ?: false

    override fun setGroupNumberName(nameCard: String, id: String, groupId: String): Boolean {
        // Returns false without any call when the group or the member is missing or either id
        // string is not a number.
        val member = groupId.toLongOrNull()?.let { bot.getGroup(it) }?.get(id.toLongOrNull() ?: return false) ?: return false
        return runCatching { member.nameCard = nameCard }.isSuccess
    }

    override fun setDismiss(groupId: String, callback: ((Boolean) -> Unit)?) {
        plugin.launch {
            // A false result from quit, an unknown or non-numeric group id and any exception all
            // end as false, so the callback gets false instead of no call.
            val ok = runCatching { groupId.toLongOrNull()?.let { bot.getGroup(it) }?.quit() ?: false }.getOrDefault(false)
            callback?.invoke(ok)
        }
    }

    override fun log(message: String) = plugin.logger.info(message)

    override fun botFrame(): String = "Mirai-Console 2.16.0"

    override fun getGroupInfo(): ArrayList<DiceIntentEvent.GroupInfo>? =
        ArrayList(bot.groups.map { DiceIntentEvent.GroupInfo(it.id, it.name, it.botAsMember.lastSpeakTimestamp) })

    override fun getFriendsInfo(): ArrayList<DiceIntentEvent.FriendsInfo>? =
        ArrayList(bot.friends.map { DiceIntentEvent.FriendsInfo(it.id.toString(), it.nick) })
            .apply { add(DiceIntentEvent.FriendsInfo(bot.id.toString(), bot.nick)) }

    override fun hasInitialed(): Boolean = bot.isOnline

    companion object {
        /**
         * Group 1 is the code kind and group 2 its argument. The lazy .*? stops at the first
         * closing brace, so an argument cannot contain one.
         */
        private val CODE = Regex("#\\{(PICTURE|VOICE|AT|FILE)-(.*?)}")
        /**
         * Each match is wrapped in #{SPLIT} markers before the split, so every voice or file code
         * becomes a message part of its own.
         */
        private val SINGLE = Regex("#\\{(VOICE|FILE)-.*?}")

        /**
         * 把发送文本拆成消息依次发出：#{SPLIT} 分条，#{AT-qq}、#{PICTURE-p} 变成消息元素，
         * #{VOICE-p} 语音单独成条（语音不能与其他内容同在一条消息），#{FILE-绝对路径***文件名} 在原位置上传为群文件；
         * 无法处理的代码原样保留。
         */
        suspend fun sendOutgoing(contact: Contact, text: String, pictures: File, voices: File) =
            text.replace(SINGLE) { "#{SPLIT}${it.value}#{SPLIT}" }.split("#{SPLIT}").filter { it.isNotBlank() }.forEach { part ->
                buildMessageChain {
                    // Tracks how far part has been emitted. Example: for "hi #{AT-12}!" the loop
                    // adds PlainText("hi ") and At(12), and the tail step adds PlainText("!").
                    var last = 0
                    for (m in CODE.findAll(part)) {
                        if (m.range.first > last) +PlainText(part.substring(last, m.range.first))
                        val (kind, arg) = m.destructured
                        when (kind) {
                            "AT" -> arg.toLongOrNull()?.let { +At(it) } ?: +PlainText(m.value)
                            "PICTURE" -> {
                                val f = File(arg).let { if (it.isAbsolute) it else pictures.resolve(arg) }
                                // The resource is closed after the upload. A missing file keeps
                                // the code as literal text.
                                if (f.isFile) f.toExternalResource().use { +it.uploadAsImage(contact) } else +PlainText(m.value)
                            }
                            "VOICE" -> {
                                val f = File(arg).let { if (it.isAbsolute) it else voices.resolve(arg) }
                                if (f.isFile && contact is AudioSupported) f.toExternalResource().use { +contact.uploadAudio(it) }
                                else +PlainText(m.value)
                            }
                            "FILE" -> {
                                val path = arg.substringBefore("***")
                                // Without *** the whole argument is the path, and the upload is
                                // named after its last segment. Example: /d/a.txt***b.txt uploads
                                // /d/a.txt as /b.txt.
                                val name = arg.substringAfter("***", File(path).name)
                                val f = File(path)
                                // The upload goes to the root folder and adds nothing to the
                                // chain. A part holding only a FILE code therefore gives an empty
                                // chain, which is not sent.
                                if (f.isFile && contact is FileSupported) f.toExternalResource().use { contact.files.uploadNewFile("/$name", it) }
                                else +PlainText(name)
                            }
                        }
                        last = m.range.last + 1
                    }
                    if (last < part.length) +PlainText(part.substring(last))
                }.takeIf { it.isNotEmpty() }?.let { contact.sendMessage(it) }
            }
    }
}
