/*
 * Rewrites CQ-style image, record and at codes into "#{PICTURE-…}", "#{VOICE-…}" and "#{AT-…}"
 * placeholders that carry the captured file or numeric id. The public translate runs the three
 * patterns in a fixed order, and the private overload handles each pass.
 */
package astral.dice.diceFunction.template

import java.util.regex.Matcher
import java.util.regex.Pattern

object CQLegacy {
    private val CQVoice: Pattern = Pattern.compile("\\[CQ:record,file=(.*?)[]]")
    private val CQImage: Pattern = Pattern.compile("\\[CQ:image,file=(.*?)[]]")
    private val CQAt: Pattern = Pattern.compile("\\[CQ:at,qq=(\\d+)[]]")

    fun translate(str: String): String {
        var outText = str
        outText = translate(CQImage, "PICTURE", outText)
        outText = translate(CQVoice, "VOICE", outText)
        outText = translate(CQAt, "AT", outText)
        return outText
    }

    private fun translate(cqPattern: Pattern, command: String, input: String): String {
        var outText = input
        val matcher: Matcher = cqPattern.matcher(outText)
        // For example, "[CQ:at,qq=123]" becomes "#{AT-123}". The matcher scans the unchanged
        // input, and each match replaces the first remaining literal copy in outText, so repeated
        // identical codes are replaced one per match.
        while (matcher.find()) {
            val s = matcher.group(0)
            outText = outText.replaceFirst(s, "#{" + command + "-" + matcher.group(1) + "}", false)
        }
        return outText
    }
}
