/*
 * Hooks the dice into Mirai Console. register prepares the data folders and the admin page, then
 * subscribes to Mirai events and hands each one to the DiceHelper of the bot that raised it. Every
 * handler goes through dice, which moves to the IO dispatcher, creates the bot's dice on its first
 * event and logs any failure. received converts message events into MessageReceived first.
 * Requests are answered through DiceRequestCallback objects from callback, which bridge the dice's
 * blocking answers to Mirai's suspend calls.
 */
@file:OptIn(MiraiExperimentalApi::class)

package org.mirai.zhao.pluginLib

import astral.dice.DiceHelper
import astral.dice.DiceManager
import astral.dice.DiceRequestCallback
import astral.dice.file.ZipFileUtil
import astral.dice.receive.MessageReceived
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.mamoe.mirai.Bot
import net.mamoe.mirai.console.plugin.jvm.JvmPlugin
import net.mamoe.mirai.contact.Group
import net.mamoe.mirai.contact.Member
import net.mamoe.mirai.contact.MemberPermission
import net.mamoe.mirai.contact.isOperator
import net.mamoe.mirai.contact.nameCardOrNick
import net.mamoe.mirai.event.events.*
import net.mamoe.mirai.event.globalEventChannel
import net.mamoe.mirai.message.data.At
import net.mamoe.mirai.message.data.MessageSource
import net.mamoe.mirai.message.data.toMessageChain
import net.mamoe.mirai.utils.MiraiExperimentalApi
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 把骰子接入 Mirai Console：准备数据目录与管理页面，并把 Mirai 事件交给每个 Bot 的 DiceHelper。
 */
object PluginUtil {
    fun register(plugin: JvmPlugin) {
        // DiceManager 初始化前必须先设置内部目录
        val internal = plugin.dataFolder.resolve("internal").apply { mkdirs() }
        System.setProperty("zhao.dice.data.internal", internal.absolutePath)
        writeAdminPage(internal)
        DiceManager.setBasePath(plugin.dataFolder.absolutePath)
        plugin.logger.info("骰子管理接口: ${DiceManager.getRPC()}  管理页面: ${DiceManager.getRPC()}/Admin/")

        val channel = plugin.globalEventChannel()
        // Group messages and private messages share one path. UserMessageEvent covers friend,
        // stranger and group-temporary chats.
        channel.subscribeAlways<GroupMessageEvent> { dice(plugin, bot) { eventMessageReceive(received(it, this)) } }
        channel.subscribeAlways<UserMessageEvent> { dice(plugin, bot) { eventMessageReceive(received(it, this)) } }
        channel.subscribeAlways<NewFriendRequestEvent> {
            // Mirai 没有“忽略好友申请”的操作，忽略即不作应答
            dice(plugin, bot) { eventAddFriend(fromId, callback(plugin, { accept() }, { reject(false) }, {})) }
        }
        channel.subscribeAlways<BotInvitedJoinGroupRequestEvent> {
            // Passing null for reject makes the callback fall back to DiceRequestCallback's own
            // reject.
            dice(plugin, bot) { eventInviteInGroup(invitorId, groupId, callback(plugin, { accept() }, null, { ignore() })) }
        }
        channel.subscribeAlways<BotMuteEvent> { dice(plugin, bot) { eventMute(operator.id, group.id) } }
        channel.subscribeAlways<BotLeaveEvent.Kick> { dice(plugin, bot) { eventKick(operator.id, group.id) } }
        channel.subscribeAlways<BotJoinGroupEvent> {
            // A join that did not come from an invitation reports 0 as the inviter.
            val invitor = (this as? BotJoinGroupEvent.Invite)?.invitor?.id ?: 0L
            dice(plugin, bot) { eventJoinNewGroup(group.id, invitor) }
        }
        channel.subscribeAlways<NudgeEvent> {
            // This is null for a nudge in a private chat, which also makes isGroupMsg false.
            val group = (subject as? Group)?.id?.toString()
            dice(plugin, bot) {
                eventNudge(target.id.toString(), MessageReceived.buildMessageEvent(
                    diceFunction, group = group, triggerId = from.id.toString(), nick = from.nick,
                    groupNick = (from as? Member)?.nameCardOrNick ?: from.nick, isGroupMsg = group != null, context = this@subscribeAlways
                ))
            }
        }
        channel.subscribeAlways<MemberJoinEvent> {
            dice(plugin, bot) {
                eventNewMemberJoin(MessageReceived.buildMessageEvent(
                    diceFunction, group = group.id.toString(), triggerId = member.id.toString(),
                    nick = member.nick, groupNick = member.nameCard, isGroupMsg = true, context = this@subscribeAlways
                ))
            }
        }
    }

    /** 已把功能接口交给 DiceManager 的 Bot（按 id） */
    private val bots = ConcurrentHashMap<Long, Bot>()

    /**
     * 取得该 Bot 的骰子，在 IO 线程上执行；出错只记录日志。
     * 每个 Bot 第一次来事件时交入功能接口：管理接口可能已用空接口先建了这个骰子。
     */
    private suspend fun dice(plugin: JvmPlugin, bot: Bot, block: DiceHelper.() -> Unit) = withContext(Dispatchers.IO) {
        // An existing dice is reused only when this same Bot object has already handed in its
        // interface. A dice that the admin API created first, or a different Bot object with the
        // same id, leads to createDice with a new MiraiDiceIntent.
        try {
            (DiceManager.getDice(bot.id)?.takeIf { bots[bot.id] === bot }
                ?: DiceManager.createDice(bot.id, MiraiDiceIntent(bot, plugin)).also { bots[bot.id] = bot }).block()
        } catch (e: Throwable) {
            plugin.logger.error("处理事件失败", e)
        }
    }

    private fun received(event: MessageEvent, dice: DiceHelper): MessageReceived {
        val botId = event.bot.id
        // An @ of the bot sets isAtMe and is then removed from the text, so a command written
        // after the @ still starts the content.
        val isAtMe = event.message.any { it is At && it.target == botId }
        val content = event.message.filterNot { it is MessageSource || (it is At && it.target == botId) }
            .toMessageChain().contentToString().trim()
        val member = event as? GroupMessageEvent
        return MessageReceived(
            dice.diceFunction,
            contentReal = content,
            group = member?.group?.id?.toString() ?: "",
            triggerId = event.sender.id.toString(),
            nick = event.sender.nick,
            groupNick = event.senderName,
            isGroupAdmin = member?.permission?.isOperator() ?: false,
            isGroupOwner = member?.permission == MemberPermission.OWNER,
            isGroupMsg = member != null,
            isAtMe = isAtMe,
            time = event.time,
            context = event
        )
    }

    /**
     * 请求的应答在普通线程上到来；Mirai 的应答是挂起函数，失败只记录日志。
     */
    private fun callback(
        plugin: JvmPlugin,
        onAgree: suspend () -> Unit,
        onReject: (suspend () -> Unit)?,
        onIgnore: suspend () -> Unit
    ) = object : DiceRequestCallback {
        // Blocks the dice's calling thread until Mirai has answered. A failure is logged and not
        // rethrown, so the dice sees the answer as done.
        private fun answer(block: suspend () -> Unit) = runBlocking {
            runCatching { block() }.onFailure { plugin.logger.warning("请求应答失败", it) }
            Unit
        }

        override fun agree() = answer(onAgree)
        override fun ignore() = answer(onIgnore)
        override fun reject() = if (onReject == null) super.reject() else answer(onReject)
    }

    /**
     * /Admin/ 读取内部目录下的 web.zip；没有时用内置的页面生成一个。
     */
    private fun writeAdminPage(internal: File) {
        val zip = internal.resolve("web.zip")
        // An existing web.zip is never rebuilt, so a page put there by hand survives restarts.
        if (zip.exists()) return
        val root = internal.resolve("wwwroot").apply { mkdirs() }
        val index = root.resolve("index.html")
        // An existing index.html is kept. When there is no index.html and no bundled resource
        // either, nothing is zipped and /Admin/ has no page.
        if (!index.exists()) {
            PluginUtil::class.java.getResourceAsStream("wwwroot/index.html")?.use { input ->
                index.outputStream().use { input.copyTo(it) }
            } ?: return
        }
        ZipFileUtil.ZipFiles(root, zip.outputStream(), true)
    }
}
