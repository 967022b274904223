/*
 * Finds an automatic reply for incoming text. A config-held list of legacy "key/reply|reply" lines
 * is tried first, using full matching only. After that come the database keyword rows, cached in
 * memory in descending weight order, and the first match wins. Legacy rows parse their content in
 * the same line format, while newer rows compare their keyword field and return their content
 * unchanged. Any add, update, remove or list call reloads the cache from the database.
 */
package astral.dice.diceFunction

import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.KeywordsReplyData
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.receive.MessageReceived
import com.dieselpoint.norm.Database
import java.util.ArrayList
import java.util.regex.PatternSyntaxException
import kotlin.text.Regex

class DiceKeywordsReplyManager(val diceFunctions: DiceFunctions) {
  private val diceConfig: DiceConfig by lazy { diceFunctions.diceConfig }

  /**
   * A getter, so the current database is fetched from the manager on every access.
   */
  private val database: Database get() = diceFunctions.diceDatabaseManager.database

  // 关键词列表
  private val keywordsReplyDataList: ArrayList<KeywordsReplyData> = ArrayList()

  /**
   * The cache is filled at construction, so the database must already be reachable.
   */
  init {
    freshList()
  }

  private fun freshList(){
    keywordsReplyDataList.clear()
    // Descending weight puts higher-weight rows earlier in the scan in invoke.
    keywordsReplyDataList.addAll(database.orderBy("weight desc")
      .results(KeywordsReplyData::class.java))
  }

  /**
   * Each line splits at the first "/": "hi/hello|hey" gives key "hi" and replies ["hello", "hey"],
   * and one reply is picked by getRandomInt(0, size - 1). Lines without "/" are skipped, and the
   * first matching line wins.
   */
  private fun invokeLegacy(content:String, replies: String, mode: KeywordsReplyData.ReplyType): String? {
    if (!DiceCalculation.textIsEmpty(replies)) {
      for (line in replies.split('\n')) {
        val parts = line.trim().split('/', limit = 2)
        if(parts.size==2){
          val replyContent = parts[1].split('|')
          val key = parts[0].trim()
          val reply = when(mode){
            KeywordsReplyData.ReplyType.MATCH_FULL -> {
              if (content.equals(key, ignoreCase = true)) {
                replyContent[DiceCalculation.getRandomInt(0, replyContent.size - 1)]
              }else null
            }
            KeywordsReplyData.ReplyType.MATCH_BLUR -> {
              if (content.contains(key, ignoreCase = true)) {
                replyContent[DiceCalculation.getRandomInt(0, replyContent.size - 1)]
              }else null
            }
            KeywordsReplyData.ReplyType.MATCH_REGEX -> {
              try {
                // The regex must match the whole content, and an invalid pattern is logged and
                // treated as no match.
                if(Regex(key).matches(content)){
                  replyContent[DiceCalculation.getRandomInt(0, replyContent.size - 1)]
                }else null
              } catch (pse: PatternSyntaxException) {
                DiceLogger.log(pse.toString(),"DiceKeywordsReplyManager")
                null
              }
            }
          }
          if (reply != null) {
            // Only legacy replies go through decodeToContent; new-style rows return their content
            // as stored.
            return MessageReceived.decodeToContent(reply)
          }
        }
      }
    }
    return null
  }

  fun invoke(content: String): String? {
    val compareContent = content.trim()
    // The config's reply list is checked before any database row, using case-insensitive full
    // matching.
    val equ = invokeLegacy(compareContent, diceConfig.REPLY_EQU.trim(), KeywordsReplyData.ReplyType.MATCH_FULL)
    if(equ != null) {
      return equ
    }
    for (keyword in keywordsReplyDataList) {
      // 遗留处理（直接使用原本回复的方式）
      if(keyword.legacy){
        val legacyReply = invokeLegacy(compareContent,keyword.content,keyword.mode)
        if (legacyReply != null) {
          return legacyReply
        }
      }
      // 新式处理
      else{
        when(keyword.mode){
          KeywordsReplyData.ReplyType.MATCH_FULL ->{
            // Both full and partial matching ignore case.
            if (compareContent.equals(keyword.keyword, ignoreCase = true)) {
              return keyword.content
            }
          }
          KeywordsReplyData.ReplyType.MATCH_BLUR ->{
            if (compareContent.contains(keyword.keyword, ignoreCase = true)) {
              return keyword.content
            }
          }
          KeywordsReplyData.ReplyType.MATCH_REGEX -> {
            try {
              // The pattern is compiled on every call and must match the whole trimmed text; a bad
              // pattern is logged and the scan moves on.
              if(Regex(keyword.keyword).matches(compareContent)){
                return keyword.content
              }
            } catch (pse: PatternSyntaxException) {
              DiceLogger.log(pse.toString(),"DiceKeywordsReplyManager")
            }
          }
        }
      }

    }
    return null
  }
  
  fun list(): ArrayList<KeywordsReplyData> {
    // The shared cache list itself is returned, so a later reload clears and refills the caller's
    // reference.
    this.freshList()
    return keywordsReplyDataList
  }
  
  fun find(mode: KeywordsReplyData.ReplyType, keyword: String): KeywordsReplyData? {
    // The mode is stored by its enum ordinal, so reordering ReplyType changes which rows match.
    return database.where("mode=? and keyword=?", mode.ordinal,keyword)
      .first(KeywordsReplyData::class.java)
  }

  fun find(uuid: Long): KeywordsReplyData? {
    return database.where("uuid=?", uuid)
      .first(KeywordsReplyData::class.java)
  }
  fun update(obj: KeywordsReplyData):Boolean{
    val updated = diceFunctions.diceDatabaseManager.update(obj)
    this.freshList()
    return updated
  }

  fun add(
    mode: KeywordsReplyData.ReplyType = KeywordsReplyData.ReplyType.MATCH_FULL,
    weight:Int = 0,
    keyword: String = "", content: String = "",legacy:Boolean = false
  ): KeywordsReplyData? {
    // Duplicate mode+keyword pairs are refused only for non-legacy rows; legacy rows may repeat.
    if(!legacy && this.find(mode, keyword) != null){
      return null
    }
    val keywordsReply = KeywordsReplyData()
    keywordsReply.mode = mode
    keywordsReply.weight = weight
    keywordsReply.keyword = keyword
    keywordsReply.content = content
    keywordsReply.legacy = legacy
    // The cache is reloaded and the object returned only when exactly one row was inserted;
    // otherwise null comes back.
    if(database.insert(keywordsReply).rowsAffected == 1) {
      freshList()
      return keywordsReply
    }
    return null
  }

  fun remove(uuid: Long): Boolean {
    // The cache is reloaded after every delete attempt, whether or not a row was removed.
    return (database.where("uuid=?",uuid)
      .table("KEYWORDS_REPLY")
      .delete()
      .rowsAffected > 0).also { freshList() }
  }
}
