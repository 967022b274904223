/*
 * Keeps a bounded tail of timestamped log lines. append and limit both trim the oldest lines while
 * holding the list's lock, and build joins what remains with newlines.
 */
package astral.dice.diceFunction

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * Keeps the last lines of a runtime log, e.g. "[12:00:00][L3] msg". Level 0 is an error, 3 is
 * information.
 */
class LogBuilder {
    private val lines = LinkedList<String>()
    private var limit = 100

    fun limit(n: Int): LogBuilder {
        synchronized(lines) {
            limit = n
            trim()
        }
        return this
    }

    fun append(level: Int, msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        synchronized(lines) {
            lines.add("[$time][L$level] $msg")
            trim()
        }
    }

    fun build(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun trim() {
        // A negative limit counts as 0, so nothing is kept. With limit 2, a third append drops the
        // first line.
        while (lines.size > limit.coerceAtLeast(0)) lines.removeFirst()
    }
}
