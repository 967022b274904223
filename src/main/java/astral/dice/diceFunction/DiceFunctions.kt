/*
 * Bundles every per-bot service behind one object, each built with a reference back to this
 * instance so they can reach one another and the bot's data folder. The database manager and
 * config are built eagerly; the rest are lazy and only built on first access. The template manager
 * is given a handler that expands template commands: deck draws, today's luck, rolls, global
 * config, mentions, hidden text, and media fetched from web links into the bot's folder. The init
 * block then forces a few lazy services into existence, and root() and file() map relative paths
 * into this bot's data directory.
 */
package astral.dice.diceFunction

import astral.dice.DiceIntentEvent
import astral.dice.DiceManager
import astral.dice.DiceMessageSource
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.censorship.DiceBigBrother
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.deck.DeckMemoryManager
import astral.dice.diceFunction.draw.DiceDrawFileManager
import astral.dice.diceFunction.firstlyAttacking.FirstlyAttackingValuesManager
import astral.dice.diceFunction.gameLog.DiceGameLogsManager
import astral.dice.diceFunction.groupListStorage.DiceGroupListStorage
import astral.dice.diceFunction.helpDoc.DiceHelpDocManager
import astral.dice.diceFunction.judge.DiceJudgesManager
import astral.dice.diceFunction.lightScript.DiceCustomFileLoader
import astral.dice.diceFunction.messageForwarder.DiceMessageForwarder
import astral.dice.diceFunction.name.DiceNameGen
import astral.dice.diceFunction.networkApi.DiceCloudPlayerCard
import astral.dice.diceFunction.networkApi.DiceServer
import astral.dice.diceFunction.observer.DiceObserversManager
import astral.dice.diceFunction.responder.DiceResponder
import astral.dice.diceFunction.skillVS.DiceVSValueManager
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.diceFunction.storage.DiceIdentityConfig
import astral.dice.diceFunction.storage.DicePlayerCardManager
import astral.dice.diceFunction.team.DiceTeamManager
import astral.dice.diceFunction.template.DiceMessageTemplate
import astral.dice.diceFunction.template.DiceMessageTemplateInvoke
import astral.dice.diceFunction.template.DiceMessageTemplateManager
import astral.dice.file.TextFileOperator
import astral.dice.network.HttpHelper
import calculation.CRC64
import calculation.GetFileTypeByHead
import java.io.File
import java.util.UUID

/**
 * 骰子功能表
 */
class DiceFunctions(
    val diceIntentEvent: DiceIntentEvent,
    val botId: String,
) {
    /**
     * Kotlin runs property initializers and init blocks in source order, so this and diceConfig
     * already exist when the init block further down runs.
     */
    val diceDatabaseManager = DatabaseManager(this)
    val diceConfig = DiceConfig(this)
    val diceVSValueManager by lazy { DiceVSValueManager() }
    val firstlyAttackingValuesManager by lazy { FirstlyAttackingValuesManager() }
    val diceGuard by lazy { DiceGuard(this) }
    val diceServer by lazy { DiceServer(this) }
    val diceNameGen by lazy { DiceNameGen(this) }
    val diceResponder by lazy { DiceResponder(this) }
    val diceBigBrother by lazy { DiceBigBrother(this) }
    val diceTeamManager by lazy { DiceTeamManager(this) }
    val diceJudgesManager by lazy { DiceJudgesManager(this) }
    val diceInterfaceHelper by lazy { DiceInterfaceHelper(this) }
    val diceHelpDocManager by lazy { DiceHelpDocManager(this) }
    val diceDrawFileManager by lazy { DiceDrawFileManager(this) }
    val diceKeywordsReplyManager by lazy { DiceKeywordsReplyManager(this) }
    val diceDeckMemoryManager by lazy { DeckMemoryManager(this) }
    val diceCloudPlayerCard by lazy { DiceCloudPlayerCard(this) }
    val diceGameLogsManager by lazy { DiceGameLogsManager(this) }
    val diceCustomFileLoader by lazy { DiceCustomFileLoader(this) }
    val dicePlayerCardManager by lazy { DicePlayerCardManager(this) }
    val diceObserversManager by lazy { DiceObserversManager(this) }
    val diceGroupListStorage by lazy { DiceGroupListStorage(this) }
    val diceDataBackupManager by lazy { DiceDataBackupManager(this) }
    val diceMessageForwarder by lazy { DiceMessageForwarder(this) }
    val diceMessageTemplateManager by lazy { DiceMessageTemplateManager(object : DiceMessageTemplateInvoke {
        // Maps the CRC64 of a URL to the file name its download was saved under. It lives only in
        // memory inside this handler object, and entries are never removed.
        val networkCachePool = HashMap<Long, String>()
        // The first name stored for a URL is kept, so a later download with a different detected
        // type still reuses it. For example, a URL whose key is K and whose detected type is "png"
        // gives "K.png", and an empty type gives "K.raw".
        fun setCachePool(url: String, ext: String): String {
            val key = CRC64.crc64Long(url)
            if(networkCachePool[key] == null) {
                if (ext.isEmpty()) {
                    networkCachePool[key] = "$key.raw"
                } else {
                    networkCachePool[key] = "$key.$ext"
                }
            }
            return networkCachePool[key]!!
        }
        fun getCachePool(url: String): String? {
            val key = CRC64.crc64Long(url)
            return networkCachePool[key]
        }
        // Only http or https links are accepted; anything else returns null before any file work
        // is done.
        fun networkCode(command: String, param: String): String? {
            //检查URL是否合法
            if (!param.startsWith("http://") && !param.startsWith("https://")) {
                return null
            }
            //尝试连接并下载地址
            val prefix = "networkCache"
            // PICTURE saves under pictures/networkCache and VOICE under voices/networkCache; any
            // other command returns null here.
            val resDirFull = file((if (command == "PICTURE") {
                    "pictures"
                } else if (command == "VOICE") {
                    "voices"
                } else return null) + "/" + prefix)
            resDirFull.mkdirs()
            val cacheDir = file("cache")
            // The cache is read before downloading because an entry only exists after an earlier
            // successful download, which makes it the fallback if this one fails.
            val cacheInfo = getCachePool(param)
            // A random UUID keeps simultaneous downloads from writing to the same temporary file.
            val tmpFile = "$cacheDir/${UUID.randomUUID()}.downloading"
            val downloaded =  HttpHelper.saveUrlAs(param, tmpFile)
            if(downloaded) {
                val ext = GetFileTypeByHead.getFileType(tmpFile)
                val newName = setCachePool(param, ext) //文件缓存
                //将tmpFile移动到resDirFull/newName
                val newPath = "$resDirFull/$newName"
                val original = File(tmpFile)
                val target = File(newPath)
                // A URL always maps to the same name, so a repeated download replaces the earlier
                // file here.
                if(target.exists()) {
                    target.delete()
                }
                original.renameTo(target)
                // For example, "#{PICTURE-networkCache/K.png}", a path relative to the pictures
                // directory.
                return "#{$command-$prefix/${newName}}"
            } else { // 读的缓存
                // If the download fails and this URL has never been saved, an error text is
                // returned instead of a file reference.
                if(cacheInfo == null) {
                    return "<联网读取数据失败>"
                } else {
                    return "#{$command-$prefix/${cacheInfo}}"
                }
            }
        }
        // Returns the text that replaces the command. Null means the command was not handled, and
        // that includes AT with any parameter other than YOU.
        override operator fun invoke(
            template: DiceMessageTemplate,
            command: String,
            param: String
        ): String? {
            when (command) {
                "DRAW", "HTMLDRAW" -> {
                    val drawn = diceDrawFileManager.draw(param)
                    // A missing deck yields a placeholder message, and that message is passed
                    // through decodeXdX just like a real draw.
                    val draw = with(DiceMessageTemplate) { (drawn ?: "<牌堆【${param}】不存在>").decodeXdX() }
                    // The HTMLDRAW form is HTML-escaped so drawn text cannot inject markup.
                    return if (command.startsWith("HTML"))
                        DiceMessageTemplate.htmlEscape(draw)
                    else draw
                }
                "JRRP" -> {
                    // If the template has an entry named "jrrp", it is told not to append its
                    // tail, then the luck value is computed from the template's "id" and the
                    // parameter.
                    template.find("jrrp")?.addTailIfNotExist = false
                    return DiceCalculation.calculationTodayLuck(template["id"], param).toString()
                }
                "ROLL" -> {
                    return DiceCalculation.rollCalculation(param).intNumber.toString()
                }
                "GLOBAL_CONFIG" -> {
                    // An empty config value counts as missing.
                    return diceConfig.getGlobalInfo(param).ifEmpty { "<配置 【$param】 不存在>" }
                }
                "AT" -> {
                    if(param == "YOU") {
                        // The mention is rewritten to point at the template's "id" value.
                        return "#{$command-${template["id"]}}"
                    }
                }
                "VOICE", "PICTURE" -> {
                    return networkCode(command, param)
                }
                "HIDDEN" -> {
                    return ""
                }
            }
            return null
        }
    }) }
    /**
     * Looks the bot up in its own friend list and falls back to botId when the list is null or has
     * no match.
     */
    val botNick get() = diceIntentEvent.getFriendsInfo()?.find { it.id == botId }?.nick ?: botId
    /**
     * Any exception thrown while reading the configured name falls back to botId.
     */
    val botName: String get() = runCatching { diceConfig.botName }.getOrDefault(botId)

    fun fresh() {
        // Flush runs before clear; after that, the draw, help, custom-file and judge managers
        // reload from disk.
        TextFileOperator.flush()
        TextFileOperator.clear()
        diceDrawFileManager.reload()
        diceHelpDocManager.reload()
        diceCustomFileLoader.reload()
        diceJudgesManager.reload()
    }

    fun botVersionAll() : String {
        return "AstralDice H(2024.12.16+17:30:53(No13655) (${diceIntentEvent.botFrame()}.${DiceConstant.OS}))"
    }

    fun botVersionBrief() : String {
        return "AstralDice No13655"
    }

    fun getIdentityConfig(id: DiceMessageSource): DiceIdentityConfig {
        return DiceIdentityConfig(id, this)
    }

    /**
     * Referencing a lazy property is what constructs it, so these lines force the draw files,
     * backup manager and server to exist at startup.
     */
    init {
        diceDrawFileManager.reload()
        diceDataBackupManager.init()
        // 启动时即建立服务器连接，排队中的失败任务由其定时重试
        diceServer
    }

    fun root(): String {
        // For botId "123", this gives "<base>/AstralData_123/", with a trailing slash so that
        // file() can append its path directly.
        return "${DiceManager.getBasePath()}/AstralData_${botId}/"
    }

    fun file(path: String): File {
        // file("cache") resolves to "<base>/AstralData_123/cache"; the path is joined as given,
        // with no checks.
        return File("${root()}${path}")
    }
}
