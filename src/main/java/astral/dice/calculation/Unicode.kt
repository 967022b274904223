package astral.dice.calculation

import java.util.regex.Matcher
import java.util.regex.Pattern

/** @noinspection unused*/
object Unicode {
    private val unicodePattern = Pattern.compile("\\\\u([0-9A-Fa-f]{4})")
    fun unicodeToCn(unicode: String): String {
        var result = unicode

        val m = unicodePattern.matcher(result)
        while (m.find()) {
            // Only the first occurrence of the matched text is replaced; the matcher still scans
            // the original string.
            result = result.replaceFirst(Pattern.quote(m.group(0)).toRegex(), Matcher.quoteReplacement(m.group(1).toInt(16).toChar().toString()));
        }

        return result
    }
}
