/*
 * Checks the dice expression engine directly through DiceCalculation.rollCalculation, and a few
 * commands end to end in group 25301. Random rolls are checked by working the result out again
 * from the detail text: rounds parses the dice of the first braced term and face strips its
 * marker, so a test can recompute sums, kept dice or counts and compare them with result. Outcomes
 * are made fixed with DxDModes MAXIMIZE and MINIMIZE, and errors are told apart by
 * ResErrorException.tooMuch.
 */
package astral.dice

import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.commands.DiceCommandCallback
import astral.dice.diceFunction.commands.DiceCommandDecoder
import astral.dice.diceFunction.responder.RollOptions
import astral.dice.diceFunction.responder.RollOptions.DxDModes
import onedice.defines.DiceException
import onedice.defines.ResErrorException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import qq.StandInHarness

/** Issue 3: dice expressions through DiceCalculation.rollCalculation, and `.r` / `.st` in a group. */
class EngineTest {
    private fun roll(exp: String, options: RollOptions = RollOptions()) = DiceCalculation.rollCalculation(exp, options)

    /**
     * The mode applies to the whole expression, and negatives are clamped to 0 unless negative is
     * true.
     */
    private fun mode(exp: String, m: DxDModes, negative: Boolean = false) =
        roll(exp, RollOptions(dxd_mode = m, allowNegativeNumber = negative)).result

    /** Dice of the first `{...}` term, one list per round; `*` marks a die the term singles out. */
    private fun rounds(detail: String): List<List<String>> =
        Regex("\\{([^}]*)}").find(detail)!!.groupValues[1].split(",").map { it.trim().split("+") }

    /**
     * Strips the marker, so "6*" gives 6.
     */
    private fun face(d: String) = d.trimEnd('*').toInt()

    /**
     * Waits up to 60 seconds and requires exactly one reply line.
     */
    private fun say(text: String) = StandInHarness.send("group 25301 35301 Carol $text", seconds = 60).single()

    @Test
    fun rollCommandAnswersOrRefuses() {
        val reply = say(".r 3d6")
        // Captures the three faces, the bracketed sum and the total, so the reply's own arithmetic
        // can be checked.
        val m = Regex("3d6=\\{(\\d)\\+(\\d)\\+(\\d)}\\((\\d+)\\)=(\\d+)").find(reply)
        assertTrue(reply.startsWith("-> group 25301: ") && m != null, reply)
        val (a, b, c, sum, total) = m!!.destructured.toList().map { it.toInt() }
        assertTrue(a + b + c == sum && sum == total && total in 3..18, reply)
        // 1001 dice is over the limit and gets the too-many reply.
        assertEquals("-> group 25301: 呃，太多啦，丢不出来QAQ", say(".r 1001d6"))
        assertTrue("看不懂" in say(".r 3d6+"))
    }

    @Test
    fun rewrittenCommandReportsTheCallbacksResult() {
        val handled = ArrayList<String>()
        val callback = object : DiceCommandCallback {
            // onCommand records each decoded command, and onException rethrows, so any decoding
            // error fails the test.
            override fun onCommand(command: String, param: String, isProtected: Boolean) = handled.add("$command $param")
            override fun onException(exception: DiceException) = throw exception
        }
        // "hl20" decodes to the command rah with parameter 20, and the decoder reports that it
        // handled it.
        assertTrue(DiceCommandDecoder(callback, "hl20"))
        assertEquals(listOf("rah 20"), handled)
    }

    @Test
    fun cardPropertySetTwiceKeepsTheLast() {
        say(".st 力量60")
        say(".st 力量70")
        val shown = say(".st show 力量")
        // Both the old value being gone and the new one shown are checked.
        assertTrue("力量:70" in shown && "60" !in shown, shown)
    }

    @Test
    fun diceWithDefaultsAndArithmetic() {
        repeat(50) {
            val r = roll("3d6")
            assertTrue(r.result in 3..18)
            // The result must equal the sum of the first round's faces.
            assertEquals(r.result, rounds(r.detail)[0].sumOf { face(it) }, r.toString())
            // A bare d defaults to 100 faces, and dxd_defaultNumber replaces that default.
            assertTrue(roll("d").result in 1..100)
            assertTrue(roll("d", RollOptions(dxd_defaultNumber = 20)).result in 1..20)
            assertTrue(roll("2d", RollOptions(dxd_defaultNumber = 4)).result in 2..8)
            // 2d6 gives 2..12, so (2d6+6)*5 ranges over 40..90 in steps of 5.
            val coc = roll("(2d6+6)*5").result
            assertTrue(coc in 40..90 && coc % 5 == 0)
        }
        // Division is integer division: 7/2 gives 3.
        assertEquals(3, roll("7/2").result)
        // A leading + and a negative operand parse; -6 survives only with allowNegativeNumber.
        assertEquals(-6, roll("+2*-3", RollOptions(allowNegativeNumber = true)).result)
        assertTrue(roll("3d6").toString().matches(Regex("3d6=\\{[0-9+]+}\\(\\d+\\)=\\d+")))
    }

    @Test
    fun minMaxModesAndNegativeClamp() {
        // The modes drive the whole expression to its extreme, so a subtracted or dividing die
        // takes its opposite face: 6-1=5 when maximizing, and 1-6=-5 when minimizing with
        // negatives allowed.
        assertEquals(19, mode("3d6+1", DxDModes.MAXIMIZE))
        assertEquals(4, mode("3d6+1", DxDModes.MINIMIZE))
        assertEquals(5, mode("1d6-1d6", DxDModes.MAXIMIZE))
        assertEquals(-5, mode("1d6-1d6", DxDModes.MINIMIZE, negative = true))
        // clamped to 0 in every mode unless negatives are allowed
        assertEquals(0, mode("1d6-1d6", DxDModes.MINIMIZE))
        assertEquals(0, roll("-1d6").result)
        assertTrue(roll("-1d6", RollOptions(allowNegativeNumber = true)).result in -6..-1)
        // Maximizing takes the divisor die low (10/1=10); minimizing takes it high (10/2=5).
        assertEquals(10, mode("10/1d2", DxDModes.MAXIMIZE))
        assertEquals(5, mode("10/1d2", DxDModes.MINIMIZE))
    }

    @Test
    fun keepHighestOrLowest() {
        // Keeping 3 of 4 dice gives 3*6=18 at best and 3*1=3 at worst.
        assertEquals(18, mode("4d6k3", DxDModes.MAXIMIZE))
        assertEquals(3, mode("4d6k3", DxDModes.MINIMIZE))
        repeat(30) {
            val high = roll("4d6k3")
            val dice = rounds(high.detail)[0]
            assertEquals(4, dice.size)
            // The kept dice are the ones marked *, and the result is the sum of the three highest
            // faces.
            assertEquals(3, dice.count { it.endsWith("*") })
            assertEquals(dice.map { face(it) }.sortedDescending().take(3).sum(), high.result)
            val low = roll("4d6q1")
            // q keeps the lowest dice, so q1 gives the smallest face.
            assertEquals(rounds(low.detail)[0].minOf { face(it) }, low.result)
        }
        // Keeping more dice than were rolled keeps them all.
        assertTrue(roll("2d6k5").result in 2..12)
    }

    @Test
    fun bonusAndPenaltyDice() {
        repeat(50) {
            for (exp in listOf("b2", "p2", "b", "p")) {
                val r = roll(exp)
                // The detail holds the first roll in braces, then the list of extra tens dice; b2
                // and p2 add two, b and p add one.
                val m = Regex("\\{(\\d+)}\\[(奖励骰|惩罚骰):([\\d ]+)]").find(r.detail)!!
                assertEquals(if (exp.length == 2) 2 else 1, m.groupValues[3].split(" ").size)
                val first = m.groupValues[1].toInt()
                assertTrue(r.result in 1..100)
                // A bonus die can only lower the result below the first roll, and a penalty die
                // can only raise it.
                assertTrue(if (exp[0] == 'b') r.result <= first else r.result >= first, r.toString())
            }
        }
    }

    @Test
    fun poolAndCritDice() {
        repeat(30) {
            // 6 pool dice of 10 faces: a die >= 6 rolls again, a die >= 8 counts
            val pool = roll("6a6")
            val rs = rounds(pool.detail)
            assertEquals(6, rs[0].size)
            // Each later round rolls as many dice as the earlier round had faces of 6 or more.
            for (i in 1 until rs.size) assertEquals(rs[i - 1].count { face(it) >= 6 }, rs[i].size)
            assertEquals(rs.flatten().count { face(it) >= 8 }, pool.result)
            // Every counted die, 8 or more, is marked *.
            assertEquals(rs.flatten().count { it.endsWith("*") }, pool.result)
            // crit dice: each round past the first adds the faces (10), then the best die of the last round
            val crit = roll("3c8")
            val cs = rounds(crit.detail)
            // For rounds [[9,3,8],[8,2],[5]], the result is 2*10+5=25.
            assertEquals((cs.size - 1) * 10 + cs.last().maxOf { face(it) }, crit.result)
            // Each round has as many dice as the faces of 8 or more in the round before; with one
            // round there are 3 dice.
            assertEquals(cs.last().size, cs.dropLast(1).lastOrNull()?.count { face(it) >= 8 } ?: 3)
            // Four fudge dice each give -1..1, and a bare f gives the same -4..4 range.
            assertTrue(roll("4df").result in -4..4 && roll("f").result in -4..4)
        }
        assertEquals(4, mode("4df", DxDModes.MAXIMIZE))
        assertEquals(-4, mode("4df", DxDModes.MINIMIZE, negative = true))
    }

    @Test
    fun badOrHugeExpressionsAreRejected() {
        // Syntax errors, division by zero, zero-face dice and 5a1 raise errors whose tooMuch flag
        // is false.
        for (exp in listOf("3d6+", "abc", "(1d6", "2b", "1d6/0", "1d0", "5a1", "1d6)"))
            assertTrue(!assertThrows<ResErrorException>(exp) { roll(exp) }.tooMuch, exp)
        // Too many dice, too many faces, a huge constant or a huge product set tooMuch instead.
        for (exp in listOf("1001d6", "1d10001", "99999999999", "1000d10000*1000d10000*1000d10000"))
            assertTrue(assertThrows<ResErrorException>(exp) { roll(exp) }.tooMuch, exp)
    }

    @Test
    fun byteAdderSkipsEmptyParts() {
        // Appending an empty string and an empty array adds nothing, so the bytes join to "abc".
        val bytes = astral.dice.calculation.ByteAdder().append("ab").append("").append(ByteArray(0)).append("c").build()
        assertEquals("abc", String(bytes))
    }
}
