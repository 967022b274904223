/*
 * Sends the bot's outgoing messages and renames players' group cards. Broadcasts go to the group
 * IDs and master QQ numbers held as newline-separated lists in DiceConfig. Group and private sends
 * both pass through sendCommonMessage, which expands the context template, turns the system split
 * marker into "#{SPLIT}" or a newline, logs group output and strips leading command prefixes. It
 * then hands the text to a new thread, where a banned-word check either passes the text on or
 * substitutes the replacement and alerts the masters before the final send.
 */
package astral.dice.diceFunction

import astral.dice.DiceMessageSource
import astral.dice.calculation.BASE64
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.diceFunction.template.CQLegacy
import astral.dice.receive.MessageReceived
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiceInterfaceHelper(val diceFunctions: DiceFunctions) {

  /**
   * Lazy, so diceFunctions.diceConfig is first read on first use rather than during construction.
   */
  private val diceConfig: DiceConfig by lazy { diceFunctions.diceConfig }

  companion object {
    /**
     * SimpleDateFormat is not thread-safe, and sends run on separate threads, so every format call
     * locks on this shared instance.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
  }

  // 名片设置结果
  enum class NameCardChangeResult {
    FAILURE_PERMISSION_DENIED,
    FAILURE_NOT_GROUP,
    FAILURE_STOP,
    FAILURE_INSUFFICIENT_INFO,
    SUCCESS;

    /**
     * Only the permission and stop results carry user-facing text; the other results render as
     * empty strings.
     */
    override fun toString(): String {
      return when (this) {
        FAILURE_PERMISSION_DENIED -> "骰娘不是管理员"
        FAILURE_NOT_GROUP -> ""
        FAILURE_STOP -> "因开关设置不符合操作改名条件"
        FAILURE_INSUFFICIENT_INFO -> ""
        SUCCESS -> ""
      }
    }

    fun success(): Boolean {
      return this == SUCCESS
    }
  }

  /**
   * Each trimmed, non-blank, numeric line is sent through sendGroupMessage, and other non-blank
   * lines are only logged; true comes back once the list has been walked.
   */
  private fun sendToBroadcastGroups(content: String): Boolean {
    val groups: List<String> = diceConfig.getBroadcastGroupsString().split('\n')
    return if (groups.isEmpty()) {
      false
    }
    else {
      for (group in groups) {
        val groupTrim = group.trim()
        if (groupTrim.isNotEmpty()) {
          if (DiceCalculation.isNumber(groupTrim)) {
            sendGroupMessage(content, groupTrim)
          }
          else {
            DiceLogger.error("当前设置的BROADCAST (广播) 群 “$groupTrim")
          }
        }
      }
      true
    }
  }

  fun setGroupNameToPlayerName(group: String, pc: PlayerCardData): NameCardChangeResult {
    // Both properties fall back to -1, so a card lacking either one is reported as insufficient
    // info and no rename is attempted.
    val hp = pc.readProperty("体力", -1)
    val san = pc.readProperty("理智", -1)
    return if (hp != -1 && san != -1) {
      val newName = DiceCalculation.generatePlayerName(pc)
      if (diceFunctions.diceIntentEvent.setGroupNumberName(newName, pc.owner, group)) {
        NameCardChangeResult.SUCCESS
      }
      else {
        NameCardChangeResult.FAILURE_PERMISSION_DENIED
      }
    }
    else {
      NameCardChangeResult.FAILURE_INSUFFICIENT_INFO
    }
  }

  /**
   * Groups are sent to before masters, and both boolean results are dropped.
   */
  fun sendToBroadcast(content: String) {
    sendToBroadcastGroups(content)
    sendToMasters(content)
  }

  fun sendToMasters(content: String): Boolean {
    val relMasterQQ = diceConfig.getMastersString().split('\n')
    // Blank lines alone, such as "" or "\n \n", mean no masters are set, so nothing is sent and
    // false is returned.
    return if (relMasterQQ.all { it.isBlank() }) {
      false
    }
    else {
      for (qq in relMasterQQ) {
        val qqTrim = qq.trim()
        if (qqTrim.isNotEmpty()) {
          if (DiceCalculation.isNumber(qqTrim)) {
            // No incoming message exists here, so an empty event stands in as the context.
            diceFunctions.diceIntentEvent.sendMessage(
              content,
              MessageReceived.buildMessageEmptyEvent(diceFunctions),
              DiceMessageSource(DiceMessageSource.Type.PERSON, qqTrim)
            )
          }
          else {
            DiceLogger.error("当前设置的MASTER(骰主) QQ “$qqTrim")
          }
        }
      }
      true
    }
  }

  fun sendGroupMessage(
    sendContent: String,
    groupId: String,
    context: MessageReceived = MessageReceived.buildMessageEmptyEvent(diceFunctions, groupId)
  ) {
    sendCommonMessage(sendContent, context, DiceMessageSource(DiceMessageSource.Type.GROUP, groupId))
  }

  fun sendPrivateMessage(
    sendContent: String,
    privateId: String,
    context: MessageReceived = MessageReceived.buildMessageEmptyEvent(diceFunctions, null, privateId)
  ) {
    sendCommonMessage(sendContent, context, DiceMessageSource(DiceMessageSource.Type.PERSON, privateId))
  }

  private fun sendCommonMessage(
    sendContent: String,
    context: MessageReceived,
    target: DiceMessageSource
  ) {
    // With the switch on, the system split marker becomes "#{SPLIT}", so group logs store one
    // entry per piece; with it off, the marker becomes a plain newline.
    val useSystemSplit = diceFunctions.diceConfig.DICE_SYSTEM_SPLIT_SWITCH
    try {
      var middleContents = sendContent
      // Template expansion runs first, so markers produced by the template are converted too.
      middleContents = context.template.buildAll(middleContents)
      // 处理换行
      middleContents = middleContents.replace(
        DiceConstant.SYSTEM_SPLIT_STRING,
        if (useSystemSplit) {
          "#{SPLIT}"
        }
        else {
          "\n"
        }
      )

      // For example, "a#{SPLIT}b" gives the log pieces "a" and "b", while the text that is sent
      // stays whole.
      val spilt = middleContents.split("#{SPLIT}").toTypedArray()

      // 写入日志
      if (target.isGroup() && !DiceCalculation.textIsEmpty(target.id)) {
        // A non-numeric group id throws here; the outer catch prints the trace, and nothing is
        // logged or sent.
        val group = target.id.toLong()
        // 更新骰娘最后发言时间
        diceFunctions.diceGroupListStorage.updateSelfLastTalkTime(group)
        // 写入日志
        val diceGameLogs = diceFunctions.diceGameLogsManager.getGroupLogs(group)
        for (str in spilt) {
          diceGameLogs.writeToCurrent(str)
        }
      }

      var middleStr = middleContents.trim()
      if (middleStr.isNotEmpty()) {
        // Each prefix is removed repeatedly, in this order: "..!roll" becomes "!roll" and then
        // "roll", but "!.x" becomes ".x", because the "." pass has already run.
        middleStr = safeDeletePrefix(middleStr, ".")
        middleStr = safeDeletePrefix(middleStr, "!")
        middleStr = safeDeletePrefix(middleStr, "。")
        middleStr = safeDeletePrefix(middleStr, "！")
      }

      val finalContents = middleStr
      // The censorship check and the send run off the caller's thread, so exceptions raised there
      // never reach the catch below.
      Thread {
        sendMessageWithCensorship(finalContents, context, target)
      }.start()

      if (middleContents.isEmpty()) {
        DiceLogger.log(
          "本次发送消息为空，自动忽略发送（可能你没有设置对应的发送语句）",
          "WARNING"
        )
      }
    }
    catch (throwable: Throwable) {
      throwable.printStackTrace()
    }
  }

  private fun sendMessageWithCensorship(
    sendContent: String,
    context: MessageReceived,
    target: DiceMessageSource
  ) {
    // 此处区分是群还是私聊，进行逻辑分工
    // 在收到骰子指令的时候就可以判断是否为群消息
    // 注意：这里不能用 target 判断群私聊
    // 因为target是可以任意发送的，而context代表的是消息的真实来源
    val senderId = context.triggerId
    val groupId = context.group
    
    // Source details are added to the masters' alert only when the triggering message came from a
    // group.
    val fromInfo = if(context.isGroupMsg){
      "$groupId)"
    }else {
      ""
    }

    // 在发送消息前进行禁词检测
    val result = diceFunctions.diceBigBrother.checkWords(sendContent)
    // Blocked text is logged, reported to the masters with sender, group, time and type, and then
    // replaced by result.replacement; an empty replacement means nothing is sent.
    val sending: String =
      if (result.type.isBlocked()) {
        val op = if (result.replacement.isEmpty()) "" else ""
        DiceLogger.error(
          "错误：即将发送的消息含有敏感词‘${result.word}$op`处理，类型为${result.type}",
          "BigBrother"
        )
        // 在这里创建警告骰主的内容
        val currentTime = synchronized(simpleDateFormat) { simpleDateFormat.format(Date(System.currentTimeMillis())) }

        // The matched words are joined and sent Base64-encoded instead of as plain text.
        sendToMasters("$senderId$fromInfo$currentTime${result.type}】\n" +
            "禁词的BASE64编码（自行解码）：${BASE64.encode(result.word.joinToString("").toByteArray())}\n" +
            "其中系统级禁词可以使用 system censorship 指令进行控制"
        )
        result.replacement
      }
      else {
        sendContent
      }

    // 空消息无须发送
    if (sending.isNotEmpty()) {
      // CQLegacy translation runs after censorship, so the check sees the untranslated text.
      diceFunctions.diceIntentEvent.sendMessage(CQLegacy.translate(sending), context, target)
    }
  }

  private fun safeDeletePrefix(str: String, prefix: String): String {
    var middleContents = str
    while (middleContents.startsWith(prefix)) {
      middleContents = middleContents.substring(prefix.length)
    }
    return middleContents
  }
}
