/*
 * Loads the TOML files in custom/ into CustomFile objects and runs their auto replies and Lua
 * plug-ins on incoming messages. reload and files() both lock customCommonData, so a reload
 * replaces constants and files in one step while callers iterate a sorted snapshot. Every call
 * into a file locks that file's ValuesManager. The first non-empty reply from any item, in file
 * order, is returned, and null means there is no custom reply. customAPI is the bridge handed to
 * scripts for rolling, drawing and sending messages.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.DiceIntentEvent
import astral.dice.diceFunction.DiceFileOperation
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.file.TextFileOperator
import astral.dice.receive.MessageReceived
import com.moandjiezana.toml.Toml

/**
 * 自定义文件加载器: custom/ 下的每个 TOML 文件含 [constant] 常量表、[[auto]] 自动回复、
 * [[schedule]] 定时脚本与 [[lua]] 插件; 值存于 data/custom_<文件名>.json
 */
class DiceCustomFileLoader(private val diceFunctions: DiceFunctions) {
    /**
     * Also serves as the lock for reload and files().
     */
    val customCommonData = CustomCommonData()

    /**
     * Command names of all Lua plug-ins. Replaced as a whole on reload, so readers never see a
     * half-built list.
     */
    @Volatile
    var customCommands = ArrayList<String>()
        private set

    val customAPI: CustomAPI = object : CustomAPI {
        override val diceIntentEvent: DiceIntentEvent
            get() = diceFunctions.diceIntentEvent

        override fun roll(cmd: String): DiceCalculation.FinalResult = DiceCalculation.rollCalculation(cmd)

        // A missing deck gives a visible placeholder text instead of null.
        override fun draw(name: String): String = diceFunctions.diceDrawFileManager.draw(name) ?: "<牌堆【${name}】不存在>"

        override fun sendGroupMessage(context: CustomBodyRuntime, msg: String, group: String) =
            diceFunctions.diceInterfaceHelper.sendGroupMessage(msg, group)

        override fun sendPrivateMessage(context: CustomBodyRuntime, msg: String, id: String) =
            diceFunctions.diceInterfaceHelper.sendPrivateMessage(msg, id)

        // Sending privately from a group context builds an empty event for that group and id.
        override fun sendPrivateMessage(context: CustomBodyRuntime, msg: String, group: String, id: String) =
            diceFunctions.diceInterfaceHelper.sendPrivateMessage(
                msg, id, MessageReceived.buildMessageEmptyEvent(diceFunctions, group, id)
            )
    }

    init {
        // Nothing else triggers the first load. custom/ may not exist yet; it then lists empty.
        reload()
    }

    /**
     * 重新载入所有自定义文件; 出错的文件记录日志后跳过
     */
    fun reload() = synchronized(customCommonData) {
        // Cleared first, so constants and files from removed TOML files disappear.
        customCommonData.clear()
        // The LinkedHashSet drops command names repeated across plug-ins but keeps the order they
        // were first seen in.
        val commands = LinkedHashSet<String>()
        val files = DiceFileOperation.listFiles(diceFunctions, "custom")
            .filter { it.isFile && it.name.endsWith(".toml", true) }.sortedBy { it.name }
        // index is the position in the name-sorted list. A file that fails leaves its index
        // unused, and files() still sorts by key.
        for ((index, f) in files.withIndex()) {
            try {
                val toml = Toml().read(TextFileOperator.read(f))
                // Each file stores its values in data/custom_<name>.json. Both unescape flags
                // default to false.
                val cf = CustomFile(
                    ArrayList(), ArrayList(), ArrayList(),
                    ValuesManager(diceFunctions.file("data"), "custom_${f.nameWithoutExtension}.json"), this,
                    toml.getBoolean("receiveUnescape", false), toml.getBoolean("sendUnescape", false)
                )
                toml.getTables("auto")?.forEach { cf.autoItems.add(CustomAutoItem(it, cf)) }
                toml.getTables("schedule")?.forEach { cf.scheduleItems.add(CustomScheduleItem(it)) }
                toml.getTables("lua")?.forEach {
                    cf.luaPluginItems.add(CustomLuaPluginItem(it, diceFunctions, cf.valuesManager))
                }
                // All constants go into one shared table, so a later file in name order overrides
                // an earlier file's key.
                toml.getTable("constant")?.toMap()?.forEach { (k, v) ->
                    customCommonData.customConstantItems[k] = v.toString()
                }
                cf.apply()
                customCommonData.customFiles[index] = cf
                cf.luaPluginItems.forEach { commands.addAll(it.commands.keys) }
            } catch (e: Throwable) {
                diceFunctions.diceIntentEvent.log("自定义文件 ${f.name} 载入失败: $e")
            }
        }
        customCommands = ArrayList(commands)
    }

    /**
     * Snapshot in file order, so a reload during a call does not disturb the iteration.
     */
    private fun files(): List<CustomFile> = synchronized(customCommonData) {
        customCommonData.customFiles.entries.sortedBy { it.key }.map { it.value }
    }

    private fun output(cf: CustomFile, text: String?): String? {
        // An empty reply counts as no reply, so the next item gets a chance.
        if (text.isNullOrEmpty()) return null
        return if (cf.sendUnescape) MessageReceived.decodeToContent(text) else text
    }

    /**
     * Every call into one file holds its values manager: auto items share a runtime, a Lua VM is
     * not thread-safe, and all of them open and close the same stored values.
     */
    fun invokeReplace(context: TriggerContext): String? {
        for (cf in files()) synchronized(cf.valuesManager) {
            // Returning from inside synchronized releases the file's lock on the way out.
            for (lua in cf.luaPluginItems) output(cf, lua.invokeReplace(context))?.let { return it }
        }
        return null
    }

    fun invokeCommand(context: TriggerContext, command: String, params: String): String? {
        for (cf in files()) synchronized(cf.valuesManager) {
            for (lua in cf.luaPluginItems) output(cf, lua.invokeCommand(command, context, params))?.let { return it }
        }
        return null
    }

    /**
     * 自动回复: 先 [[auto]] 条目, 再 Lua 的 msg_order
     */
    fun invoke(input: String, context: TriggerContext): String? {
        val msg = context.context
        for (cf in files()) synchronized(cf.valuesManager) {
            // Decoding happens per file, so each file sees the input in the form it asked for.
            val text = if (cf.receiveUnescape) MessageReceived.decodeToContent(input) else input
            for (item in cf.autoItems) {
                // The sender and group are set on the item right before it runs.
                item.updateInfo(msg.triggerId, msg.group, msg.isGroupMsg)
                output(cf, item.invoke(text))?.let { return it }
            }
            for (lua in cf.luaPluginItems) output(cf, lua.invoke(text, context))?.let { return it }
        }
        return null
    }
}
