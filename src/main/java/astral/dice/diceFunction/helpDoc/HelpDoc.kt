/*
 * Holds one help document read from a JSON file: four text fields plus a "helpdoc" object of
 * keyword-to-content entries. loadFromFile fills the fields and the map, and findDoc searches the
 * map. setContent and deleteContent edit the map and then rewrite the whole file through
 * saveToFile. loadFromFile must run first, because saving reads fileObject and the four fields.
 */
package astral.dice.diceFunction.helpDoc

import astral.dice.file.TextFileOperator
import java.io.File
import java.io.Serializable
import org.json.JSONObject

class HelpDoc : Serializable {
    lateinit var mod: String
    lateinit var author: String
    lateinit var breif: String
    lateinit var comment: String

    @Transient
    lateinit var fileObject: File

    /**
     * loadFromFile adds to this map without clearing it, so a second load keeps the old keys and
     * overwrites the ones that appear again.
     */
    private val docHashMap: HashMap<String, String> = HashMap()

    /**
     * 查找一份文档中的内容, 返回list.
     */
    fun findDoc(findKeyword: String, contain: Boolean): ArrayList<DiceHelpDocManager.FindResult> {
        val results: ArrayList<DiceHelpDocManager.FindResult> = ArrayList()
        for ((key, value) in docHashMap) {
            // An exact match is case-sensitive. With contain set, any key that holds the keyword,
            // ignoring case, also matches, so "coc" finds "COC7".
            if ((findKeyword == key) || (contain && key.contains(findKeyword, true))) {
                val result = DiceHelpDocManager.FindResult()
                result.referer = this
                result.keyword = key
                result.content = value
                results.add(result)
            }
        }
        return results
    }

    /**
     * 从本地文件存储中读取.
     */
    fun loadFromFile(file: File): HelpDoc {
        fileObject = file
        // When the file is missing, nothing else is set, so mod and the other fields stay
        // uninitialized and a later save throws.
        if (file.exists()) {
            val json = TextFileOperator.read(fileObject)

            // Unparsable text becomes an empty object, which gives the "无" defaults and no entries
            // instead of an exception.
            val jsonObject = try {
                JSONObject(json)
            } catch (e: Throwable) {
                e.printStackTrace()
                JSONObject()
            }

            val helpDoc = try {
                jsonObject.getJSONObject("helpdoc")
            } catch (e: Throwable) {
                e.printStackTrace()
                JSONObject()
            }

            val docKeys = helpDoc.keys()

            mod = jsonObject.optString("mod", "无")
            author = jsonObject.optString("author", "无")
            breif = jsonObject.optString("breif", "无")
            comment = jsonObject.optString("comment", "无")

            while (docKeys.hasNext()) {
                val key = docKeys.next()
                docHashMap[key] = helpDoc.getString(key)
            }
        }
        return this
    }

    /**
     * 保存文件到本地
     */
    private fun saveToFile(): HelpDoc {
        val json = JSONObject()
        val docJson = JSONObject()

        json.put("mod", mod)
        json.put("author", author)
        json.put("breif", breif)
        json.put("comment", comment)

        for ((k, v) in docHashMap) {
            docJson.put(k, v)
        }

        json.put("helpdoc", docJson)

        // Each edit writes the whole in-memory state back to the file.
        TextFileOperator.write(fileObject, json.toString())

        return this
    }

    fun setContent(keyword: String, content: String) {
        docHashMap[keyword] = content
        saveToFile()
    }

    fun deleteContent(keyword: String) {
        docHashMap.remove(keyword)
        saveToFile()
    }

    companion object {
        private const val serialVersionUID: Long = -5573016780145749187L
    }
}
