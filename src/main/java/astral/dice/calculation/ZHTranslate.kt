/*
 * Folds traditional Chinese text to simplified form and to lower case, so that keyword tests match
 * across scripts and letter case.
 */
package astral.dice.calculation

import com.github.houbb.opencc4j.util.ZhConverterUtil

import java.util.Locale

/**
 * Traditional (HK/TW) to simplified Chinese, one way only. The comparisons convert both sides
 * and ignore case.
 */
object ZHTranslate {
    /**
     * Both null and "" give "", so the converter is never called with empty input.
     */
    fun hk2zh(text: String?): String = if (text.isNullOrEmpty()) "" else ZhConverterUtil.toSimple(text)

    /**
     * Locale.ROOT keeps the lowercasing the same on every system locale.
     */
    private fun normalize(text: String): String = hk2zh(text).lowercase(Locale.ROOT)

    fun equal(a: String, b: String): Boolean = normalize(a) == normalize(b)

    fun contained(input: String, keyword: String): Boolean = normalize(input).contains(normalize(keyword))

    fun startsWith(input: String, prefix: String): Boolean = normalize(input).startsWith(normalize(prefix))
}
