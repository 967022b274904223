/*
 * Types dice commands into group chats through StandInHarness and checks the bot's replies to
 * rolls, skill checks, bonus and penalty dice, hidden checks, sanity checks, insanity tables,
 * skill growth, opposed checks, initiative, character generation and daily luck. Most tests go
 * through say, which adds the leading dot, posts the text to group 20201 and insists on exactly
 * one reply in that group. Random results are never compared exactly: num pulls a number out of
 * the reply and the test checks it against the range the dice allow. Each test uses its own user
 * number, so card values written with st in one test are not read by another.
 */
package astral.dice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import qq.StandInHarness

/** Issue 5: rolls and checks (DiceResponder part 1) typed into a group through the QQ stand-in. */
class RollsTest {
    private val h = StandInHarness

    /** Sends `.text` from [user] in group 20201 and returns the reply (the first "-> " line without its target). */
    private fun say(user: String, text: String): String {
        // A long wait allows for the bot's first start when this test runs first; one reply line
        // is expected.
        val lines = h.send("group 20201 $user .$text", seconds = 60)
        assertEquals(1, lines.size, "$text -> $lines")
        assertTrue(lines[0].startsWith("-> group 20201: "), lines[0])
        return lines[0].removePrefix("-> group 20201: ")
    }

    /**
     * Returns the regex's first group as an Int; when the pattern does not match, the
     * AssertionError names the pattern and the whole reply.
     */
    private fun num(text: String, regex: String) = Regex(regex).find(text)?.groupValues?.get(1)?.toInt()
        ?: throw AssertionError("'$regex' not in: $text")

    @Test
    fun plainRollWithReasonAndRepeat() {
        val one = say("32001 Alice", "r 3d6 攻击")
        assertTrue(one.startsWith("由于攻击，Alice进行的骰点结果:3d6="), one)
        // Three six-sided dice sum to 3..18.
        assertTrue(num(one, "=(\\d+)$") in 3..18, one)
        // "2#" repeats the roll twice: a header line plus one line per roll gives three lines.
        val two = say("32001 Alice", "r 2#1d6").lines()
        assertEquals(3, two.size, two.toString())
        two.drop(1).forEach { assertTrue(num(it, "^1d6=(\\d)$") in 1..6, it) }
        // A bare roll uses 1d100.
        assertTrue(num(say("32001 Alice", "r"), "1d100=(\\d+)$") in 1..100)
        // the card's default die (set) applies to a bare roll and to a bare d
        say("32001 Alice", "set 20")
        assertTrue(num(say("32001 Alice", "r"), "1d20=(\\d+)$") in 1..20)
        // With the default die set to 20, "2d" means 2d20, so the total lies in 2..40.
        assertTrue(num(say("32001 Alice", "r 2d"), "2d=.*=(\\d+)$") in 2..40)
    }

    @Test
    fun poolAndCritDice() {
        assertTrue(say("32002 Bob", "ww 5a8").contains("5a8={"))
        // The total of the pool roll is checked only against 0..50.
        assertTrue(num(say("32002 Bob", "w 5"), "5a=(\\d+)$") in 0..50)
        // The number in parentheses after the dice list must be at least 1.
        assertTrue(num(say("32002 Bob", "dx 3c8"), "3c8=\\{.*}\\((\\d+)\\)") >= 1)
    }

    @Test
    fun badExpressionAndTooManyRepeatsAreRefused() {
        // An unbalanced parenthesis and a pool roll with no dice both get the illegal-command
        // sentence.
        assertEquals("看不懂的指令呢", say("32003 Carl", "r 3d6)"))
        assertEquals("看不懂的指令呢", say("32003 Carl", "ww"))
        // Eleven repeats and 1001 dice are both refused with the same sentence.
        assertEquals("呃，太多啦，丢不出来QAQ", say("32003 Carl", "r 11#d6"))
        assertEquals("呃，太多啦，丢不出来QAQ", say("32003 Carl", "r 1001d6"))
    }

    @Test
    fun skillCheckInBothOrdersAndFromCard() {
        // Skill name before value; the trailing text after the value is the result level.
        assertTrue(say("32004 Dan", "ra 侦查50").matches(Regex("Dan进行的侦查鉴定结果:1d100=\\d+/50 +\\S+")))
        // Value before skill name, with a reason that is put in front of the reply.
        assertTrue(say("32004 Dan", "rc 50侦查 潜入").startsWith("由于潜入，Dan进行的侦查鉴定结果:1d100="))
        // Skills can be stored without separators; the following check reads 60 from the card.
        say("32004 Dan", "st 侦查60理智45")
        assertTrue(say("32004 Dan", "ra 侦查").contains("/60 "))
        // alias: san -> 理智
        val san = say("32004 Dan", "ra san")
        assertTrue(san.contains("理智鉴定结果:1d100="), san)
        val missing = say("32004 Dan", "ra 不存在的技能")
        // A skill neither given nor on the card is an error naming the skill.
        assertTrue(missing.startsWith("SYSTEM ERROR: ") && "没有技能【不存在的技能】" in missing, missing)
        // A check with nothing to check is an error as well.
        assertTrue(say("32004 Dan", "ra").startsWith("SYSTEM ERROR: "))
    }

    @Test
    fun checkResultFollowsValueAndRepeats() {
        // under the default room rule, 0 always fails and 100 always succeeds
        val lines = say("32005 Eve", "ra 3#侦查0").lines()
        assertEquals("Eve进行的 侦查 多重鉴定结果:", lines[0])
        // All three repeated checks must fail, either as plain failure or as 大失败.
        assertEquals(3, lines.drop(1).count { it.matches(Regex("1d100=\\d+/0 大?失败")) }, lines.toString())
        // At value 100 the check never reports a failure.
        assertFalse(say("32005 Eve", "rc 侦查100").contains("失败"))
    }

    @Test
    fun bonusAndPenaltyDice() {
        val b = say("32006 Fay", "rab2 侦查50")
        // Two bonus dice are listed in b2={...} and the reply names them as 奖励骰.
        assertTrue(b.contains("b2={") && b.contains("奖励骰"), b)
        // the bonus die keeps the lowest of the tens: the result never exceeds the first d100
        assertTrue(num(b, "=(\\d+)/50") <= num(b, "\\{(\\d+)}"), b)
        val p = say("32006 Fay", "rcp 侦查50")
        // The penalty die works the other way: the result is never below the first d100.
        assertTrue(num(p, "=(\\d+)/50") >= num(p, "\\{(\\d+)}"), p)
    }

    @Test
    fun hiddenCheckGoesPrivately() {
        // Both a hidden check and a hidden roll with a value go to the sender privately, while the
        // group only gets the notice.
        for (text in listOf("rah 侦查50", "hl20")) {
            val lines = h.send("group 20201 32007 Gus .$text", count = 2, seconds = 60)
            assertTrue(lines.any { it.startsWith("-> friend 32007: Gus进行的") && "1d100=" in it }, lines.toString())
            assertTrue("-> group 20201: 有人进行了一次暗骰，会是啥捏？" in lines, lines.toString())
        }
    }

    @Test
    fun sanCheckUpdatesCardOnlyFromCard() {
        // with hp and sanity the card could make a group card, but an unnamed card leaves it alone
        say("32008 Hal", "st 体力10理智60")
        // From the card: 60 minus 1 gives 59, and the card is updated.
        assertTrue(say("32008 Hal", "sc 1/1").contains("理智:60-1=59"))
        // a given value is checked but leaves the card alone; 100 succeeds, so the success loss applies
        assertTrue(say("32008 Hal", "sc 2/9 100").contains("理智:100-2=98"))
        // Still 59 on the card after the checked value above, so a given value did not change it.
        assertTrue(say("32008 Hal", "sc 1/1").contains("理智:59-1=58"))
        // 0 fails: the failure loss applies, clamped at 0, with the insanity notes
        val zero = say("32008 Hal", "sc 1/9 0")
        assertTrue("理智:0-9=0" in zero && "不定时疯狂" in zero && "永久疯狂" in zero && "灵感" in zero, zero)
        // Arguments that are not a loss expression give an error that quotes the expected format.
        assertTrue(say("32008 Hal", "sc abc").startsWith("SYSTEM ERROR: 格式：sc"))
        // once named, a loss sets the group card
        say("32008 Hal", "nn 哈尔")
        // A second line is expected: the group card update, here san 58 minus 1 giving 57.
        val named = h.send("group 20201 32008 Hal .sc 1/1", count = 2, seconds = 60)
        assertTrue(named.any { it.startsWith("-> name card 20201 32008: 哈尔 hp10/-1 san57/99") }, named.toString())
    }

    @Test
    fun insanityTables() {
        val li = say("32009 Ivy", "li")
        // Both tables must come back with their "%s" placeholders filled.
        assertTrue(li.startsWith("疯狂发作-总结症状：\n") && "%s" !in li, li)
        val ti = say("32009 Ivy", "ti")
        assertTrue(ti.startsWith("疯狂发作-即时症状：\n") && "%s" !in ti, ti)
    }

    @Test
    fun skillGrowthWritesCard() {
        // At value 0 the growth check succeeds, and the gain must lie in 1..10.
        val en = say("32010 Jay", "en 侦查0")
        assertTrue(en.startsWith("升级成功\n侦查 1d100="), en)
        val grown = num(en, "→ (\\d+)")
        assertTrue(grown in 1..10, en)
        // The next check reads the grown value from the card, which proves the card was written.
        assertTrue(say("32010 Jay", "ra 侦查").contains("/$grown "))
    }

    @Test
    fun opposedChecks() {
        // The first opposed check only opens the contest.
        assertEquals("先手Kim发起了侦查对抗", say("32011 Kim", "rav 侦查100"))
        // A second player's check closes it: 100 against 0 gives the first player the win.
        val first = say("32012 Lee", "rav 侦查0")
        assertTrue(first.startsWith("先手胜利\nKim: 侦查 ") && "\nLee: 侦查 " in first, first)
        say("32011 Kim", "rcv 0")
        // Two checks at 0 both fail.
        assertTrue(say("32012 Lee", "rcv 0").startsWith("全部失败"))
    }

    @Test
    fun initiativeList() {
        val me = say("32013 Max", "ri +2")
        // 1d20 plus 2 lies in 3..22.
        assertTrue(num(me, "^Max的先攻点为: 1d20\\+2=.*=(\\d+)$") in 3..22, me)
        assertTrue(say("32013 Max", "ri 30 哥布林").startsWith("哥布林的先攻点为: 30"))
        // The list is sorted by initiative, and the arrow marks the current entry, which starts at
        // the top.
        assertEquals(listOf("先攻列表（第1轮）：", "→1. 哥布林 先攻:30"), say("32013 Max", "init").lines().take(2))
        // The sender's own entry, below 30, is second, so the first "next" moves to it.
        assertTrue(say("32013 Max", "init next").startsWith("第1轮，轮到 Max"))
        assertEquals("已从先攻列表移除【哥布林】", say("32013 Max", "init del 哥布林"))
        // Deleting a name that is no longer in the list is an error.
        assertTrue(say("32013 Max", "init del 哥布林").startsWith("SYSTEM ERROR: "))
        say("32013 Max", "init clr")
        assertTrue(say("32013 Max", "init").startsWith("先攻列表为空"))
    }

    @Test
    fun removingTheActingLastEntryPassesTheTurnToTheFirst() {
        h.one(28210, "38210", ".ri 30 哥布林")
        // A second user adds one entry, so neither sender issues too many commands in a row.
        h.one(28210, "38211", ".ri 20 兽人")
        h.one(28210, "38210", ".ri 10 狼")
        h.one(28210, "38210", ".init next")
        // Order is 30, 20, 10; the first "next" moves from 哥布林 to 兽人 and the second to 狼, the last
        // entry.
        assertTrue(h.one(28210, "38211", ".init next").startsWith("第1轮，轮到 狼"))
        h.one(28210, "38211", ".init del 狼")
        // Removing the acting last entry starts round 2 with the arrow back on the first entry.
        assertEquals("先攻列表（第2轮）：\n→1. 哥布林 先攻:30\n  2. 兽人 先攻:20", h.one(28210, "38210", ".init"))
        // The reply mentions the owner of 兽人, 38211, who added it.
        assertEquals("第2轮，轮到 兽人 @38211，下一位 哥布林", h.one(28210, "38211", ".init next"))
    }

    @Test
    fun initiativeEntriesCarryHitPointsAndStatus() {
        // two players, each under the anti-spam limit
        say("32016 Ona", "init clr")
        say("32016 Ona", "ri 30 哥布林")
        say("32017 Pia", "ri 10 兽人")
        // A bare negative amount records damage only, since no maximum is known yet.
        assertEquals("哥布林 先攻:30 扣血:5", say("32016 Ona", "init hp 哥布林 -5"))
        // "20/20" sets current and maximum hit points.
        assertEquals("哥布林 先攻:30 血量:20/20", say("32016 Ona", "init hp 哥布林 20/20"))
        // Whitespace is collapsed because the spacing before the status may vary.
        assertEquals("哥布林 先攻:30 血量:20/20 昏迷", say("32016 Ona", "init st 哥布林 昏迷").replace(Regex("\\s+"), " "))
        // Setting a status with no text clears it.
        assertEquals("哥布林 先攻:30 血量:20/20", say("32016 Ona", "init st 哥布林"))
        // From 20, a loss of 25 gives -5/20 and the entry is marked dead.
        assertEquals("哥布林 先攻:30 血量:-5/20 死亡", say("32016 Ona", "init hp 哥布林 -25"))
        assertTrue("→1. 哥布林 先攻:30 血量:-5/20 死亡" in say("32016 Ona", "init"))
        // The list still holds the dead entry at the top, and the next turn after it goes to 兽人.
        assertEquals("第1轮，轮到 兽人 @32017，下一位 哥布林", say("32017 Pia", "init next"))
        assertTrue("先攻列表中没有【龙】" in say("32017 Pia", "init hp 龙 -1"))
        say("32017 Pia", "init clr")
    }

    @Test
    fun characterGeneration() {
        val coc = say("32014 Ned", "coc 2").lines()
        // "coc 2" gives a header plus two characters.
        assertEquals(3, coc.size, coc.toString())
        for (line in coc.drop(1)) {
            val v = Regex(":(\\d+)").findAll(line).map { it.groupValues[1].toInt() }.toList()
            assertEquals(10, v.size, line)
            // Each character has ten numbers: nine attributes and a total equal to their sum.
            assertEquals(v.dropLast(1).sum(), v.last(), line)
        }
        assertEquals(9, Regex(":\\d+").findAll(say("32014 Ned", "coc6")).count())
        val dnd = Regex(":(\\d+)").findAll(say("32014 Ned", "dnd")).map { it.groupValues[1].toInt() }.toList()
        // Six attributes in 3..18 plus their sum.
        assertTrue(dnd.size == 7 && dnd.dropLast(1).all { it in 3..18 } && dnd.dropLast(1).sum() == dnd.last(), dnd.toString())
        // Eleven characters in one command is refused.
        assertTrue(say("32014 Ned", "coc 11").startsWith("SYSTEM ERROR: "))
    }

    @Test
    fun luckAndNames() {
        val luck = say("32015 Oz", "jrrp")
        assertTrue(num(luck, "今天人品：(\\d+)") in 1..100)
        // Asking twice gives the same reply, so the value is fixed for this user rather than
        // rolled anew.
        assertEquals(luck, say("32015 Oz", "jrrp"))
        val names = say("32015 Oz", "name cn 3")
        // The names follow the first line and are separated by 、.
        assertEquals(3, names.substringAfter("\n").split("、").size, names)
    }
}
