// Stand-in for the calculation.CalculateInt evaluator, written from its caller in astral.dice
// (LightScriptEngine): integer arithmetic only, anything else throws.
package calculation

object CalculateInt {
    /** Evaluates `+ - * / %`, parentheses and signs over whole numbers; throws on any other text or overflow. */
    @JvmStatic
    fun calFinalResult(s: String): Any {
        val p = Parser(s.filterNot { it.isWhitespace() })
        val r = p.expr()
        if (p.pos < p.s.length) throw IllegalArgumentException("not an integer expression: $s")
        return r
    }

    private class Parser(val s: String) {
        var pos = 0

        fun expr(): Long {
            var a = term()
            while (pos < s.length && s[pos] in "+-") {
                a = if (s[pos++] == '+') Math.addExact(a, term()) else Math.subtractExact(a, term())
            }
            return a
        }

        fun term(): Long {
            var a = unary()
            while (pos < s.length && s[pos] in "*/%") {
                val op = s[pos++]
                val b = unary()
                a = when (op) {
                    '*' -> Math.multiplyExact(a, b)
                    '/' -> a / b
                    else -> a % b
                }
            }
            return a
        }

        fun unary(): Long {
            if (pos < s.length && s[pos] == '-') {
                pos++
                return Math.negateExact(unary())
            }
            if (pos < s.length && s[pos] == '+') {
                pos++
                return unary()
            }
            if (pos < s.length && s[pos] == '(') {
                pos++
                val a = expr()
                if (pos >= s.length || s[pos] != ')') throw IllegalArgumentException("missing ')'")
                pos++
                return a
            }
            val begin = pos
            while (pos < s.length && s[pos] in '0'..'9') pos++
            return s.substring(begin, pos).toLong()
        }
    }
}
