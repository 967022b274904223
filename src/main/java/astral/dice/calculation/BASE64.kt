/*
 * Wraps the JDK's standard Base64 codec: bytes become padded text, and trimmed Base64 text becomes
 * a UTF-8 string.
 */
package astral.dice.calculation

import java.util.Base64

object BASE64 {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Decodes to UTF-8 text; invalid Base64 throws IllegalArgumentException.
     */
    fun decode(text: String): String = String(Base64.getDecoder().decode(text.trim()), Charsets.UTF_8)
}
