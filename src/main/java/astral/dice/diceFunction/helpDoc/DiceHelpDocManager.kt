/*
 * Loads every file in helpDoc/ as a HelpDoc, searches all of them, and edits keywords in the doc
 * that holds them. The docs list is built in init and replaced as a whole by reload or customDoc.
 * @Volatile lets find read the latest list without a lock, while @Synchronized serializes the
 * edits.
 */
package astral.dice.diceFunction.helpDoc

import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceLogger

/**
 * 帮助文档管理: helpDoc/ 下的每个文件是一份文档.
 */
class DiceHelpDocManager(private val diceFunctions: DiceFunctions) {
    @Volatile
    private var docs: List<HelpDoc> = emptyList()

    class FindResult {
        lateinit var referer: HelpDoc
        lateinit var keyword: String
        lateinit var content: String
    }

    init {
        reload()
    }

    fun reload() {
        val files = diceFunctions.file("helpDoc").listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
        // A file that fails to load is logged and skipped. Files load in name order, which is also
        // the search order.
        docs = files.mapNotNull { file ->
            runCatching { HelpDoc().loadFromFile(file) }
                .onFailure { DiceLogger.error("帮助文档读取失败: ${file.name} ${it.message}", "HelpDoc") }
                .getOrNull()
        }
    }

    /**
     * Searches every doc; exact keyword matches come first.
     */
    fun find(keyword: String, contain: Boolean): List<FindResult> {
        // false sorts before true and sortedBy is stable, so exact hits come first and the rest
        // keep document order.
        return docs.flatMap { it.findDoc(keyword, contain) }.sortedBy { it.keyword != keyword }
    }

    /**
     * Edits the doc that already holds the keyword, otherwise helpDoc/custom.json.
     */
    @Synchronized
    fun setContent(keyword: String, content: String): Boolean {
        if (keyword.isBlank()) return false
        val doc = docs.firstOrNull { it.findDoc(keyword, false).isNotEmpty() } ?: customDoc()
        return runCatching { doc.setContent(keyword, content) }.isSuccess
    }

    /**
     * Removes the keyword from every doc holding it; false when none did.
     */
    @Synchronized
    fun deleteContent(keyword: String): Boolean {
        val owners = docs.filter { it.findDoc(keyword, false).isNotEmpty() }
        owners.forEach { it.deleteContent(keyword) }
        return owners.isNotEmpty()
    }

    private fun customDoc(): HelpDoc {
        val file = diceFunctions.file("helpDoc/custom.json")
        // Reuses the custom doc that is already loaded when its path matches, so repeated edits go
        // to the same instance.
        docs.firstOrNull { it.fileObject.absolutePath == file.absolutePath }?.let { return it }
        val isNew = !file.exists()
        val doc = HelpDoc().loadFromFile(file)
        // A new doc has no header yet, and saving needs all four fields.
        if (isNew) {
            doc.mod = "custom"
            doc.author = diceFunctions.botName
            doc.breif = "自定义帮助"
            doc.comment = "由helpdoc指令编辑"
        }
        // Appended to docs, so find and later edits see the new doc.
        docs = docs + doc
        return doc
    }
}
