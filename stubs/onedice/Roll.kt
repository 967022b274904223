// Stand-in for the onedice dice-expression engine, written from its callers in astral.dice
// (DiceCalculation.rollCalculation, DiceTeamManager): one recursive-descent parser that rolls as it reads.
package onedice

import java.util.Locale
import onedice.data.DiceConfigs
import onedice.data.ResRecursive
import onedice.defines.DiceProcessFormat
import onedice.defines.ResErrorException

/**
 * Integer `+ - * /`, parentheses and signs over these terms (case and spaces ignored):
 * `XdY[kZ|qZ]` keep highest/lowest Z, `XdF`/`Nf` fate dice (4 by default), `bN`/`pN` CoC bonus/penalty,
 * `XaY[kZ][mW]` pool (each die >= Y adds a die, counts dice >= Z, default 10/8/10 faces),
 * `XcY[mW]` crit dice (dice >= Y roll again; W per extra round + highest die of the last round).
 */
class Roll(private val exp: String, private val configs: DiceConfigs) {
    // v is the rolled value; min..max what the expression can give; detail and number as in ResRecursive.
    private class Part(val v: Long, val min: Long, val max: Long, val detail: String, val number: String)

    private var s = ""
    private var pos = 0
    private var startTime = 0L
    private var rolled = 0

    fun start(): ResRecursive {
        s = exp.filterNot { it.isWhitespace() }.lowercase(Locale.ROOT)
        pos = 0
        rolled = 0
        startTime = System.currentTimeMillis()
        val r = expr()
        if (pos < s.length) illegal()
        return ResRecursive(
            resInt = r.v.toInt(), resIntMax = r.max.toInt(), resIntMin = r.min.toInt(),
            resDetail = r.detail, resNumberDetail = r.number
        )
    }

    private fun illegal(): Nothing = throw ResErrorException("看不懂的表达式：$exp")

    private fun tooMuch(why: String): Nothing = throw ResErrorException("$why：$exp", true)

    private fun peek(c: Char) = pos < s.length && s[pos] == c

    private fun fit(p: Part): Part {
        for (x in longArrayOf(p.v, p.min, p.max)) {
            if (x > Int.MAX_VALUE || x < Int.MIN_VALUE) tooMuch("结果太大")
        }
        return p
    }

    private fun join(a: Part, op: Char, b: Part, v: Long, min: Long, max: Long) =
        fit(Part(v, min, max, a.detail + op + b.detail, a.number + op + b.number))

    private fun expr(): Part {
        var a = term()
        while (peek('+') || peek('-')) {
            val op = s[pos++]
            val b = term()
            a = if (op == '+') join(a, op, b, a.v + b.v, a.min + b.min, a.max + b.max)
            else join(a, op, b, a.v - b.v, a.min - b.max, a.max - b.min)
        }
        return a
    }

    private fun term(): Part {
        var a = unary()
        while (peek('*') || peek('/')) {
            val op = s[pos++]
            val b = unary()
            a = if (op == '*') {
                val c = listOf(a.min * b.min, a.min * b.max, a.max * b.min, a.max * b.max)
                join(a, op, b, a.v * b.v, c.minOrNull()!!, c.maxOrNull()!!)
            } else {
                if (b.v == 0L) throw ResErrorException("除数不能为0：$exp")
                // Truncating division is extreme at the ends of each sign's part of the divisor.
                val c = listOf(b.min, b.max, -1L, 1L).filter { it != 0L && it in b.min..b.max }
                    .flatMap { listOf(a.min / it, a.max / it) }
                join(a, op, b, a.v / b.v, c.minOrNull()!!, c.maxOrNull()!!)
            }
        }
        return a
    }

    private fun unary(): Part {
        if (peek('+')) {
            pos++
            val a = unary()
            return Part(a.v, a.min, a.max, "+" + a.detail, "+" + a.number)
        }
        if (peek('-')) {
            pos++
            val a = unary()
            return fit(Part(-a.v, -a.max, -a.min, "-" + a.detail, "-" + a.number))
        }
        return primary()
    }

    private fun primary(): Part {
        if (peek('(')) {
            pos++
            val a = expr()
            if (!peek(')')) illegal()
            pos++
            return Part(a.v, a.min, a.max, "(${a.detail})", "(${a.number})")
        }
        val count = num()
        val op = if (pos < s.length) s[pos] else ' '
        if (op !in "dfbpac") {
            count ?: illegal()
            return Part(count.toLong(), count.toLong(), count.toLong(), "$count", "$count")
        }
        pos++
        return when (op) {
            'd' -> if (peek('f')) {
                pos++
                fate(count ?: 4)
            } else dice(count ?: configs.defaultCount, num() ?: configs.defaultFaces)
            'f' -> fate(count ?: 4)
            'b', 'p' -> if (count != null) illegal() else bonus(op == 'b', num() ?: 1)
            'a' -> pool(count ?: configs.defaultCount)
            else -> crit(count ?: configs.defaultCount)
        }
    }

    private fun num(): Int? {
        val begin = pos
        while (pos < s.length && s[pos] in '0'..'9') pos++
        if (begin == pos) return null
        val n = s.substring(begin, pos).toLongOrNull() ?: tooMuch("数字太大")
        if (n > Int.MAX_VALUE) tooMuch("数字太大")
        return n.toInt()
    }

    /** Reads `<letter>N` when the letter comes next, else gives null. */
    private fun option(letter: Char): Int? {
        if (!peek(letter)) return null
        pos++
        return num() ?: illegal()
    }

    private fun check(count: Int, faces: Int) {
        if (count < 1 || faces < 1) throw ResErrorException("骰子个数和面数必须大于0：$exp")
        if (count > MAX_DICE || faces > MAX_FACES) tooMuch("骰子太多或面数太大")
    }

    private fun die(faces: Int): Int {
        if (++rolled > MAX_ROLLS) tooMuch("骰子太多")
        if (configs.timeout > 0 && System.currentTimeMillis() - startTime > configs.timeout) tooMuch("骰点超时")
        return configs.random.nextInt(faces) + 1
    }

    private fun mark(face: Int) = configs.format(DiceProcessFormat.LEVEL_1, face)

    private fun dice(count: Int, faces: Int): Part {
        val keepHigh = peek('k')
        val keep = (if (keepHigh) option('k') else option('q')) ?: count
        check(count, faces)
        val rolls = List(count) { die(faces) }
        val order = rolls.indices.sortedBy { if (keepHigh) -rolls[it] else rolls[it] }
        val kept = order.take(keep).toSet()
        val total = kept.sumOf { rolls[it].toLong() }
        val shown = rolls.mapIndexed { i, r -> if (keep < count && i in kept) mark(r) else "$r" }
        val n = minOf(keep, count).toLong()
        return Part(total, n, n * faces, "{${shown.joinToString("+")}}($total)", "$total")
    }

    private fun fate(count: Int): Part {
        check(count, 3)
        val rolls = List(count) { die(3) - 2 }
        val total = rolls.sum().toLong()
        val shown = rolls.joinToString("") { if (it < 0) "$it" else "+$it" }
        return Part(total, -count.toLong(), count.toLong(), "{$shown}($total)", "$total")
    }

    private fun bonus(isBonus: Boolean, extra: Int): Part {
        check(extra + 1, 10)
        val units = die(10) - 1
        val tens = List(extra + 1) { die(10) - 1 }
        // Tens 0 with units 0 reads as 100.
        val values = tens.map { if (it == 0 && units == 0) 100L else it * 10L + units }
        val total = if (isBonus) values.minOrNull()!! else values.maxOrNull()!!
        val name = if (isBonus) "奖励骰" else "惩罚骰"
        val detail = "{${values[0]}}[$name:${tens.drop(1).joinToString(" ")}]($total)"
        return Part(total, 1, 100, detail, "$total")
    }

    /** Rolls [count] dice, then one die again for each die >= [again], round by round; [marked] dice are marked. */
    private fun rounds(count: Int, faces: Int, again: Int, marked: Int, each: (List<Int>) -> Unit): String {
        if (again < 2) throw ResErrorException("加骰线必须大于1：$exp")
        check(count, faces)
        val lines = ArrayList<String>()
        var n = count
        while (n > 0) {
            val rolls = List(n) { die(faces) }
            each(rolls)
            lines.add(rolls.joinToString("+") { if (it >= marked) mark(it) else "$it" })
            n = rolls.count { it >= again }
        }
        return lines.joinToString(if (configs.notWrapped) "," else ",\n")
    }

    private fun pool(count: Int): Part {
        val again = num() ?: 10
        var success = 8
        var faces = 10
        while (peek('k') || peek('m')) {
            if (peek('k')) success = option('k')!! else faces = option('m')!!
        }
        var total = 0L
        val shown = rounds(count, faces, again, success) { rolls -> total += rolls.count { it >= success } }
        // Further rounds are unbounded, so max counts them only as rolled.
        val max = maxOf(total, if (success <= faces) count.toLong() else 0L)
        return Part(total, 0, max, "{$shown}($total)", "$total")
    }

    private fun crit(count: Int): Part {
        val again = num() ?: 10
        val faces = option('m') ?: 10
        var round = 0
        var last = 0
        val shown = rounds(count, faces, again, again) { rolls ->
            round++
            last = rolls.maxOrNull()!!
        }
        val total = (round - 1).toLong() * faces + last
        return fit(Part(total, 1, maxOf(total, faces.toLong()), "{$shown}($total)", "$total"))
    }

    private companion object {
        const val MAX_DICE = 1000
        const val MAX_FACES = 10000
        const val MAX_ROLLS = 100000
    }
}
