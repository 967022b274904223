/*
 * Turns one [[auto]] TOML table into a keyword-triggered reply. The constructor reads keyword
 * lists, chat toggles and either fixed content or a program. It copies each string field into the
 * script runtime's config and rejects tables that lack a reply or a trigger. Callers set the
 * sender with updateInfo. Then invoke tries full-match keywords, then contained keywords, then
 * regex patterns, and on the first hit runs the program or picks a random content line.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.calculation.ZHTranslate

import com.moandjiezana.toml.Toml

import java.util.regex.Pattern

class CustomAutoItem(data: Toml, customFile: CustomFile) {
    private val lightScriptEngine = LightScriptEngine(customFile)
    private val keywordContained = getMultiString(data, "keywordContained")
    private val keywordFull = getMultiString(data, "keywordFull")
    private val disableGroup: Boolean = data.getBoolean("disableGroup", false)
    private val disableDialog: Boolean = data.getBoolean("disableDialog", false)
    /**
     * Patterns that fail to compile are dropped silently, so a table whose only trigger is an
     * invalid regex fails the trigger check in init.
     */
    private val keywordRegexp = ArrayList<Pattern>().apply {
        getMultiString(data, "keywordRegexp").forEach { regexp ->
            try {
                this.add(Pattern.compile(regexp))
            } catch (ignored: Throwable) {
            }
        }
    }.toTypedArray()
    private val content = getMultiString(data, "content")
    private val program = data.getString("program", null)

    init {
        data.entrySet().forEach { entry ->
            val key = entry.key
            val value = entry.value
            // Only string-valued entries are copied; numbers, booleans, lists and subtables are
            // skipped.
            if (value.javaClass == String::class.java) {
                lightScriptEngine.runtime.configInfo[key] = (value as String)
            }
        }
        if (content.isEmpty() && program == null) {
            throw IllegalStateException("content and program must have at least one non-null value in [[auto]]")
        }
        if (keywordContained.isEmpty() && keywordFull.isEmpty() && keywordRegexp.isEmpty()) {
            throw IllegalStateException("keywordContained and keywordFull and keywordRegexp must have at least one non-null value in [[auto]]")
        }
    }

    private val groupChat: Boolean
        get() = lightScriptEngine.runtime.groupChat

    /**
     * Accepts either an array under the key, converting each element with toString, or a single
     * string; an absent key gives an empty array.
     */
    private fun getMultiString(data: Toml, key: String): Array<String> {
        return if (data.containsTableArray(key)) data.getList<Any>(key).let { list ->
            Array(list.size) {
                list[it].toString()
            }
        } else if (data.contains(key)) {
            arrayOf(data.getString(key))
        } else {
            arrayOf()
        }
    }

    private fun exec(): String? {
        // A non-empty program takes priority over content.
        return if (program != null && program.isNotEmpty()) {
            lightScriptEngine.runCode(program)
        } else if (content.isNotEmpty()) {
            content[random(content.size - 1)]
        } else null
    }

    fun updateInfo(qq: String, group: String?, groupChat: Boolean) {
        lightScriptEngine.runtime.qq = qq
        lightScriptEngine.runtime.group = group ?: ""
        lightScriptEngine.runtime.groupChat = groupChat
    }

    fun invoke(input: String): String? {
        if (groupChat && disableGroup) {
            return null
        }
        if (!groupChat && disableDialog) {
            return null
        }
        for (keyword in keywordFull) {
            if (ZHTranslate.equal(input, keyword)) {
                return exec()
            }
        }
        for (keyword in keywordContained) {
            if (ZHTranslate.contained(input, keyword)) {
                return exec()
            }
        }
        for (keyword in keywordRegexp) {
            val m = keyword.matcher(input)
            var matchCount = 0
            // Each find writes capture groups 1 and up into slots 0 and up, so after several
            // matches the runtime keeps the last match's groups.
            while (m.find()) {
                val groupCount = m.groupCount()
                for (n in 0 until groupCount) {
                    lightScriptEngine.runtime.regexList[n] = m.group(n + 1)
                }
                matchCount++
            }
            if (matchCount > 0) {
                return exec()
            }
        }
        return null
    }

    companion object {
        private fun random(end: Int): Int {
            // Returns 0 to end inclusive: with three content lines end is 2 and the result is 0, 1
            // or 2.
            return (Math.random() * (end + 1)).toInt()
        }
    }
}
