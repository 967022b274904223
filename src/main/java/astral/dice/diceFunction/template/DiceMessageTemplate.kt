/*
 * Keeps a map of named text templates and expands a message against it. buildAll runs the
 * recursive build, which first replaces "#{command-param}" invocations through the attached
 * DiceMessageTemplateInvoke. It then replaces "{name}" references with the stored, decoded values.
 * Finally it prepends or appends any template flagged for head or tail that the message did not
 * reference. The companion holds helpers for bracketed dice expressions and character escaping,
 * and every mutation or iteration of the template map synchronizes on the map itself.
 */
package astral.dice.diceFunction.template

import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.calculation.DiceCalculation
import java.util.UUID
import java.util.regex.Pattern

class DiceMessageTemplate(
    private val referer: Pattern = Pattern.compile("\\{([a-z_]+)\\}", Pattern.CASE_INSENSITIVE),
    private val invoke: Pattern = Pattern.compile("#[{](.*?)[}]")
) {
    companion object {
        /**
         * A bracket body counts as a dice expression only when it is non-empty and consists
         * entirely of characters from this set, matched case-insensitively; anything else in
         * square brackets is left alone.
         */
        private val diceExpression = Pattern.compile("^([0-9)(*/\\sacdkqbpef\\?:;m!^\\|&=><$+\\-]+)$", Pattern.CASE_INSENSITIVE)
        /**
         * Reluctant match, so "[1d6] and [2d4]" yields two separate matches rather than one span.
         */
        private val diceExpressionExecPattern = Pattern.compile("\\[(.*?)[]]")

        /**
         * Turns markup-significant characters into numeric character references, e.g. '<' becomes
         * "&#60;" and '\n' becomes "&#10;".
         */
        fun htmlEscape(text: String): String {
            val buffer = StringBuilder()
            val length = text.length
            for (index in 0 until length) {
                val char = text[index]
                val escape = when (char) {
                    '<', '>', '"', '\'', '&', '[', ']', ':', ',', '\\', '\n', '#', '*' -> true
                    else -> false
                }

                if (escape) {
                    buffer.append("&#").append(char.code).append(";")
                } else {
                    buffer.append(char)
                }
            }
            // '#' is escaped above while braces pass through, so a "#{SPLIT}" marker arrives here
            // as "&#35;{SPLIT}"; that form and DiceConstant.SYSTEM_SPLIT_STRING both become
            // "&#10;".
            return buffer.toString().replace(DiceConstant.SYSTEM_SPLIT_STRING, "&#10;").replace("&#35;{SPLIT}", "&#10;")
        }

        /**
         * Evaluates each dice bracket in place with DiceCalculation.rollCalculation and
         * substitutes its numberString; brackets whose body is not a dice expression, or whose
         * evaluation throws, stay as written.
         */
        fun String.decodeXdX(): String {
            var text = this
            // The matcher stays bound to the original string, so substitutions made into text
            // never shift or add matches.
            val xdxMatcher = diceExpressionExecPattern.matcher(text)
            while (xdxMatcher.find()) {
                try {
                    val xdxReplacement = xdxMatcher.group(0)
                    val xdxExpression = xdxMatcher.group(1)
                    val isXdX = diceExpression.matcher(xdxExpression).find()
                    if (isXdX) {
                        text = text.replaceFirst(xdxReplacement, DiceCalculation.rollCalculation(xdxExpression).numberString)
                    }
                } catch (_: Throwable) {
                }
            }
            return text
        }

        /**
         * Like decodeXdX but rolls nothing: each dice bracket is swapped for a fresh UUID and
         * recorded with its expression, so a caller can evaluate later and put results back by
         * UUID, while origStr keeps the untouched input.
         */
        fun decodeDxDLazy(text: String): DXDFindResult {
            val ret = mutableListOf<DXDFindElement>()
            var change = text
            val xdxMatcher = diceExpressionExecPattern.matcher(change)
            while (xdxMatcher.find()) {
                try {
                    val xdxReplacement = xdxMatcher.group(0)
                    val xdxExpression = xdxMatcher.group(1)
                    val isXdX = diceExpression.matcher(xdxExpression).find()
                    if (isXdX) {
                        val result = DXDFindElement(xdxExpression, xdxReplacement)
                        change = change.replaceFirst(xdxReplacement, result.dxdUUID)
                        ret += result
                    }
                } catch (_: Throwable) {
                }
            }
            return DXDFindResult(ret, change, text)
        }
    }

    class DXDFindElement(val dxdExpression: String, val origStr: String, val dxdUUID: String = UUID.randomUUID().toString())
    class DXDFindResult(val result: List<DXDFindElement>, val replacedStr: String, val origStr: String)

    lateinit var diceMessageTemplateInvoke: DiceMessageTemplateInvoke
    /**
     * Collects, across the whole recursion of one build, every template that was substituted by
     * reference, so buildAll can skip adding it again at head or tail.
     */
    private class BuildResult {
        val replacedCumulativeTemplates = HashMap<SingleTemplateKey, String>()
        lateinit var builtText: String
        override fun toString(): String = builtText
    }

    private var templates = HashMap<SingleTemplateKey, String>()
    /**
     * The copy is taken under the lock, so one expansion works on a map that concurrent add or
     * remove calls do not touch.
     */
    private fun cloneTemplates() = synchronized(templates) { cloneTemplates(templates) }
    private fun cloneTemplates(templates: HashMap<SingleTemplateKey, String>): HashMap<SingleTemplateKey, String> {
        val cloneMap = HashMap<SingleTemplateKey, String>()
        templates.entries.forEach {
            cloneMap[it.key] = it.value
        }
        return cloneMap
    }

    /**
     * Depth starts at 0 and every nested expansion passes deep + 1; templates is the snapshot this
     * level may expand from, and buildResult is shared by all levels.
     */
    private fun build(
        text: String,
        deep: Int,
        templates: HashMap<SingleTemplateKey, String>,
        buildResult: HashMap<SingleTemplateKey, String>
    ): String {
        // Recursion depth limit for nested templates and invocations
        if (deep == 10) {
            return text
        }
        var templateText = text

        // Invocations are expanded only once a DiceMessageTemplateInvoke has been set; otherwise
        // "#{...}" markers stay literal.
        if (this::diceMessageTemplateInvoke.isInitialized) {
            val fMatcher = invoke.matcher(templateText)
            while (fMatcher.find()) {
                val fReplacement = fMatcher.group(0)
                val fText = fMatcher.group(1)
                // Splits on the first '-' only: "#{roll-1-2}" gives command "roll" and param
                // "1-2"; a body with no '-' is left unchanged.
                val fSplit = fText.split("-", limit = 2)
                if (fSplit.size == 2) {
                    val command = fSplit[0]
                    val param = fSplit[1]
                    // The parameter is expanded before the call and the returned text is expanded
                    // again, each on a fresh snapshot, so templates and invocations may nest in
                    // both; a null result leaves the marker in place.
                    val parsedParam = build(param, deep + 1, cloneTemplates(templates), buildResult)
                    val result = diceMessageTemplateInvoke.invoke(this, command, parsedParam)
                    if (result != null) {
                        templateText = templateText.replaceFirst(
                            fReplacement,
                            build(
                                result,
                                deep + 1,
                                cloneTemplates(templates),
                                buildResult
                            )
                        )
                    }
                }
            }
        }

        val referMatcher = referer.matcher(templateText)
        while (referMatcher.find()) {
            val referenceName = referMatcher.group(1)
            // The key is looked up in the live map, but the value is read from the snapshot passed
            // down, from which each recursion removes the key it is expanding; a template
            // referring to itself therefore finds no value and its reference stays literal instead
            // of looping.
            val foundTemplate = find(referenceName)
            if (foundTemplate != null) {
                val template = templates[foundTemplate]
                if (template != null) {
                    val recursionRemoveFromParentCloneMap = cloneTemplates(templates)
                    recursionRemoveFromParentCloneMap.remove(foundTemplate)
                    val interpretedTemplate = build(
                        template,
                        deep + 1,
                        recursionRemoveFromParentCloneMap,
                        buildResult
                    )
                    // Decoding runs on the already expanded value, so dice evaluation and
                    // unescaping also apply to text produced by nested templates.
                    val decodeFoundTemplate = foundTemplate.decode(interpretedTemplate)
                    // Referring through the escape name, e.g. "{html_name}" with value "<b>",
                    // inserts "&#60;b&#62;"; the plain "{name}" inserts "<b>".
                    val replacement = if (foundTemplate.escapeMatch(referenceName)) htmlEscape(decodeFoundTemplate) else decodeFoundTemplate
                    // Replaces every occurrence of this reference, case-insensitively, in one
                    // step; later matches of the same reference then replace nothing.
                    templateText = templateText.replace(referMatcher.group(0), replacement, true)
                    buildResult[foundTemplate] = template
                }
            }
        }

        return templateText
    }

    private fun build(text: String): BuildResult {
        val ret = BuildResult()
        ret.builtText = build(text, 0, cloneTemplates(), ret.replacedCumulativeTemplates)
        return ret
    }

    /**
     * After the main expansion, each template not referenced anywhere is built from its decoded
     * value and prepended with a following space if addHeadIfNotExist is set, otherwise appended
     * with a following space if addTailIfNotExist is set.
     */
    fun buildAll(text: String): String {
        var ret = text
        val buildResult = build(ret)
        ret = buildResult.builtText
        val appliedTemplates = buildResult.replacedCumulativeTemplates
        synchronized(templates) {
            templates.entries.forEach {
                val key = it.key
                val value = it.value
                if (!appliedTemplates.containsKey(key)) {
                    // Unlike references inside build, the value here is decoded before it is
                    // expanded.
                    val extraReferBuild = build(key.decode(value))
                    if (key.addHeadIfNotExist) {
                        ret = "$extraReferBuild $ret"
                    } else if (key.addTailIfNotExist) {
                        ret = "$ret$extraReferBuild "
                    }
                }
            }
        }

        return ret
    }

    fun removeAll() {
        synchronized(templates) {
            templates.clear()
        }
    }

    /**
     * Reuses an existing key matched by keyword or escape name, keeping its flags; a null or empty
     * value falls back to def, which defaults to value, so add("a", null) stores nothing and
     * add("a", "") stores "", and a new key is kept only when some text is stored.
     */
    fun add(key: String, value: String?, def: String? = value): SingleTemplateKey {
        val singleTemplate = find(key) ?: SingleTemplateKey(key)
        val replaceText = if (value.isNullOrEmpty()) def else value
        synchronized(templates) {
            replaceText?.let { replaceValue -> templates[singleTemplate] = replaceValue }
        }
        return singleTemplate
    }

    /**
     * Accepts the escape name too, but returns the raw stored value without escaping or decoding.
     */
    operator fun get(key: String): String {
        val singleTemplate = find(key) ?: return ""
        return templates[singleTemplate] ?: ""
    }

    /**
     * Matches the keyword or its "html_" form ignoring case; when several keys match, the first in
     * map iteration order wins.
     */
    fun find(key: String): SingleTemplateKey? {
        synchronized(templates) {
            return templates.entries.find { it.key.keyword.equals(key, true) || it.key.escapeKey.equals(key, true) }?.key
        }
    }

    fun remove(key: String): Boolean {
        val singleTemplate = find(key) ?: return false
        synchronized(templates) {
            return templates.remove(singleTemplate) != null
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        synchronized(templates) {
            templates.entries.forEach {
                val key = it.key
                val value = it.value
                sb.append("{${key.keyword}}=$value,")
            }
        }
        return "$sb OBJ=${super.toString()}"
    }
}
