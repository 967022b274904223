/*
 * Drives the bot through StandInHarness with scripted platform events (friend requests, invites,
 * kicks, joins, group lines) and checks the exact "-> " lines it prints. It covers request
 * handling, the blacklist guard, keyword replies, forbidden-word censorship, template codes and
 * older command spellings. The bot and its configuration are shared by every test in the JVM, so
 * each test that changes a global setting writes it back in a finally block. Each test also uses
 * its own QQ and group numbers, so state left by one cannot match another's assertions. The
 * companion makes MASTER the master first, so notices to the master appear as "-> friend 36999"
 * lines, and afterwards it removes the blacklist entries the tests added.
 */
package astral.dice

import astral.dice.diceFunction.database.entity.data.KeywordsReplyData.ReplyType
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import qq.StandInHarness
import astral.dice.diceFunction.DiceSynchronized
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/** Events (requests, kick, join, blacklist guard), auto replies, censorship, template codes and legacy spellings. */
class EventsTest {
    private val h = StandInHarness
    /**
     * A getter rather than a stored value, so it reads h.dice on every use; h.dice only resolves
     * once a first event has created the bot, which the companion's start guarantees.
     */
    private val functions get() = h.dice.diceFunction
    private val black get() = functions.diceGuard.blackListManager

    private fun say(g: Int, who: String, text: String, count: Int = 1, seconds: Long = 10) = h.say(g, who, text, count, seconds)

    private fun one(g: Int, who: String, text: String) = h.one(g, who, text)

    /**
     * The two helpers differ only in which position carries the number: a user entry passes 0 as
     * the group and a group entry passes 0 as the QQ.
     */
    private fun blackUser(qq: Long) = black.addBlack("测试", 10000, qq, 0, 0, "test")
    private fun blackGroup(g: Long) = black.addBlack("测试", 10000, 0, g, 0, "test")

    @Test
    fun friendRequestIsAgreedLaterRejectedWhenBlackIgnoredWhenPrivate() {
        // The text the bot sends to a new friend once the request is accepted, checked by the last
        // assertion.
        h.dice.writeDiceConfig("DICE_ADD_FRIEND", "你好，我是骰娘")
        // Start time of the request, used to prove that acceptance was delayed by at least 30
        // seconds.
        val asked = System.currentTimeMillis()
        // Only the notice to the master arrives at once; the accept line itself comes later and is
        // collected further down.
        assertEquals(listOf("-> friend $MASTER: 骰娘被 36101 加好友 已同意。（将会延迟操作）"), h.send("friend-request 36101 甲"))
        blackUser(36102)
        // A blacklisted requester yields two lines in no fixed order, so they are compared as a
        // set.
        val rejected = h.send("friend-request 36102 乙", count = 2)
        assertEquals(setOf("-> friend $MASTER: 骰娘被 36102 加好友 已拒绝，用户被拉黑。", "-> reject friend-request 36102"), rejected.toSet())
        h.dice.writeDiceConfig("IS_PUBLIC_DICE", "false")
        try {
            // count = 2 with a short wait shows that an ignored request produces the notice and
            // nothing else: no accept or reject line follows within 3 seconds.
            assertEquals(listOf("-> friend $MASTER: 骰娘被 36103 加好友 已忽略，当前是私骰模式。"), h.send("friend-request 36103 丙", count = 2, seconds = 3))
        } finally {
            h.dice.writeDiceConfig("IS_PUBLIC_DICE", "")
        }
        // Waits up to 70 seconds for the delayed accept of the first request; the reject and
        // ignore cases above produce no such line.
        assertEquals(listOf("-> accept friend-request 36101"), h.collect(1, 70))
        assertTrue(System.currentTimeMillis() - asked >= 30_000)
        assertEquals(listOf("-> friend 36101: 你好，我是骰娘"), h.collect(1, 10))
    }

    @Test
    fun inviteByBlackInviterOrToBlackGroupIsRejected() {
        blackUser(36201)
        blackGroup(26201)
        // The inviter is blacklisted; startsWith is used because the notice may continue past the
        // reason.
        val byBlack = h.send("invite 26202 36201", count = 2)
        assertTrue("-> ignore invite 26202" in byBlack, byBlack.toString())
        assertTrue(byBlack.any { it.startsWith("-> friend $MASTER: 骰娘被 36201 邀请入群 26202 已拒绝，用户在黑名单") }, byBlack.toString())
        // The inviter is clean but the target group is blacklisted, which gives a different reason
        // in the notice.
        val toBlack = h.send("invite 26201 36202", count = 2)
        assertTrue("-> ignore invite 26201" in toBlack, toBlack.toString())
        assertTrue(toBlack.any { it.startsWith("-> friend $MASTER: 骰娘被 36202 邀请入群 26201 已拒绝，该群在黑名单") }, toBlack.toString())
    }

    @Test
    fun privateInviteIgnoredIsAcceptedOnceTheGroupIsWhitelisted() {
        h.dice.writeDiceConfig("IS_PUBLIC_DICE", "false")
        try {
            // In private mode an unknown group's invite is only ignored, not rejected.
            assertTrue("-> ignore invite 28101" in h.send("invite 28101 38101", count = 2))
            h.dice.writeDiceConfig("WHITE_LIST", "28101")
            // The same invite is accepted once the group is on WHITE_LIST; the longer wait allows
            // for a delayed accept.
            assertTrue("-> accept invite 28101" in h.send("invite 28101 38101", count = 2, seconds = 20))
        } finally {
            h.dice.writeDiceConfig("IS_PUBLIC_DICE", "")
            h.dice.writeDiceConfig("WHITE_LIST", "")
        }
    }

    @Test
    fun requestLockIsOneObjectForThreadsAskingAtOnce() {
        // Each round releases four threads together through the latch and uses a fresh key, so the
        // first creation of a lock is raced 2000 times; the set of the four results must have one
        // element.
        repeat(2000) { round ->
            val start = CountDownLatch(1)
            val locks = ConcurrentHashMap.newKeySet<Any>()
            val threads = List(4) { Thread { start.await(); locks.add(DiceSynchronized.getInstance("38102-$round")) }.apply { start() } }
            start.countDown()
            threads.forEach { it.join() }
            assertEquals(1, locks.size, "round $round")
        }
    }

    @Test
    fun kickBlacklistsTheOperatorAndTellsMastersAndBroadcastGroups() {
        // A line from group 26302 is sent first without waiting for a reply, so the bot has seen
        // that group before it is named in BROADCAST_GROUPS.
        say(26302, "36302", "hi", count = 0, seconds = 0)
        h.dice.writeDiceConfig("BROADCAST_GROUPS", "26302")
        try {
            val lines = h.send("kick 26301 36301", count = 2)
            // The kick must have added exactly one blacklist entry for the operator; its uuid is
            // part of the removal command quoted in the notice.
            val uuid = black.findBlackUser(36301).single().uuid
            // The expected text keeps the newline and the leading space before "!black rm" exactly
            // as the bot prints them.
            val text = "骰娘被 用户 36301 从群 26301 踢了，已自动拉黑。\n 解除该黑名单请在私聊中使用指令：\n !black rm $uuid"
            assertEquals(setOf("-> friend $MASTER: $text", "-> group 26302: $text"), lines.toSet())
        } finally {
            h.dice.writeDiceConfig("BROADCAST_GROUPS", "")
        }
    }

    @Test
    fun joiningANewGroupGreetsIt() {
        // DICE_JOIN_SAY is posted into the group the bot has just joined.
        h.dice.writeDiceConfig("DICE_JOIN_SAY", "大家好，我是骰娘")
        try {
            assertEquals(setOf("-> friend $MASTER: 骰娘已加入新群 26401，邀请人 36401", "-> group 26401: 大家好，我是骰娘"),
                h.send("join 26401 36401", count = 2).toSet())
            // A join without an inviter names the inviter as 无.
            assertTrue("-> friend $MASTER: 骰娘已加入新群 26402，邀请人 无" in h.send("join 26402", count = 2))
        } finally {
            h.dice.writeDiceConfig("DICE_JOIN_SAY", "")
        }
    }

    @Test
    fun blacklistedAdminOrGroupMakesTheBotLeave() {
        blackUser(36501)
        blackGroup(26502)
        // The ":admin" suffix gives the sender a higher role than the bot's, which is what turns a
        // blacklisted member into a reason to leave; three lines are expected: group notice,
        // master notice and the leave.
        val byUser = say(26501, "36501:admin", "hi", count = 3)
        // The double space before 且 is part of the bot's sentence and must be kept.
        val sentence = "检测到黑名单用户 36501  且权限比自己更高，正在预防性退群 26501"
        assertEquals(setOf("-> group 26501: $sentence", "-> friend $MASTER: $sentence", "-> left group 26501"), byUser.toSet())
        // For a blacklisted group the order is fixed: the notice is sent before the bot leaves.
        assertEquals(listOf("-> group 26502: 检测到本群被列入黑名单，正在预防性退群", "-> left group 26502"), say(26502, "36502", "hi", count = 2))
    }

    @Test
    fun keywordRepliesFollowModeWeightAndRemoval() {
        val m = functions.diceKeywordsReplyManager
        // The legacy entry packs keyword and replies into one string, keyword before the slash and
        // alternatives split by "|", so "晚" answers with either 晚上好 or 晚安.
        val added = listOf(
            m.add(ReplyType.MATCH_BLUR, 0, "在吗", "在的"),
            m.add(ReplyType.MATCH_FULL, 5, "骰娘在吗", "一直在"),
            m.add(ReplyType.MATCH_REGEX, 0, "\\d+点", "报时"),
            m.add(ReplyType.MATCH_FULL, 0, "", "晚/晚上好|晚安", legacy = true)
        ).map { it!!.uuid }
        try {
            // Adding a blur keyword that already exists returns null instead of a second entry.
            assertEquals(null, m.add(ReplyType.MATCH_BLUR, 0, "在吗", "重复"))
            // The text also contains the blur keyword 在吗, yet the full-match entry with weight 5
            // is the one that answers.
            assertEquals("一直在", one(26601, "36601", "骰娘在吗"))
            assertEquals("在的", one(26601, "36601", "你在吗"))
            // The regex entry matches "12点" through \d+点.
            assertEquals("报时", one(26601, "36601", "12点"))
            assertTrue(one(26601, "36601", "晚") in setOf("晚上好", "晚安"))
            assertTrue(m.remove(added[2]))
            // After the regex entry is removed, the same text gets no reply within 3 seconds.
            assertEquals(emptyList<String>(), say(26601, "36601", "12点", seconds = 3))
        } finally {
            // Removes every entry, including the one already removed above, so nothing leaks into
            // other tests.
            added.forEach { m.remove(it) }
        }
    }

    @Test
    fun brokenLegacyRegexLeavesOtherKeywordsAnswering() {
        val m = functions.diceKeywordsReplyManager
        // In legacy form the keyword is the part before the slash, "[", which is not a valid
        // pattern; the test checks that this entry does not stop the full-match entry from
        // answering.
        val added = listOf(
            m.add(ReplyType.MATCH_REGEX, 9, "", "[/坏", legacy = true),
            m.add(ReplyType.MATCH_FULL, 0, "正则坏了吗", "没坏")
        ).map { it!!.uuid }
        try {
            assertEquals("没坏", one(28402, "38402", "正则坏了吗"))
        } finally {
            added.forEach { m.remove(it) }
        }
    }

    @Test
    fun forbiddenWordsAreReplacedLongestFirstOrDropped() {
        // Saved so the finally block can restore the previous reply rules exactly.
        val equ = h.dice.readDiceConfig("REPLY_EQU")
        h.dice.writeDiceConfig("REPLY_EQU", "骂我/你是坏蛋")
        // Both 坏 and 坏蛋 are forbidden; the reply "你是坏蛋" must become "你是喵", which only happens if
        // the longer word 坏蛋 is replaced whole before 坏 is tried.
        h.dice.writeDiceConfig("FORBIDDEN_WORDS", "坏|坏蛋")
        try {
            val replaced = say(26701, "36701", "骂我", count = 2)
            assertTrue("-> group 26701: 你是喵" in replaced, replaced.toString())
            assertTrue(replaced.any { it.startsWith("-> friend $MASTER: ") && "用户级禁词" in it }, replaced.toString())
            // With "-" as the replacement the censored reply is dropped, so only the master's
            // notice arrives.
            h.dice.writeDiceConfig("REPLACE_FORBIDDEN_WORDS", "-")
            val dropped = say(26701, "36701", "骂我", count = 2, seconds = 3)
            assertTrue(dropped.single().startsWith("-> friend $MASTER: "), dropped.toString())
        } finally {
            h.dice.writeDiceConfig("REPLACE_FORBIDDEN_WORDS", "")
            h.dice.writeDiceConfig("FORBIDDEN_WORDS", "")
            h.dice.writeDiceConfig("REPLY_EQU", equ)
        }
    }

    @Test
    fun templateCodesAreFilledInReplies() {
        // The single card holds [1d1+2]; 1d1 is always 1, so the card reads 掷出3 and ROLL-1d1+4
        // gives 5, which keeps the expected reply exact.
        functions.diceDrawFileManager.loadRaw("{\"事件牌\":[\"掷出[1d1+2]\"]}")
        val equ = h.dice.readDiceConfig("REPLY_EQU")
        h.dice.writeDiceConfig("REPLY_EQU",
            "模板/{player}抽到#{DRAW-事件牌}，再掷#{ROLL-1d1+4}，#{GLOBAL_CONFIG-SENTENCE_ILLEGAL}#{GLOBAL_CONFIG-NO_SUCH}[CQ:at,qq=36801]")
        try {
            // {player} becomes N36801, the name the harness gives this sender; a known
            // GLOBAL_CONFIG key is replaced by its sentence, an unknown one by a not-found note,
            // and the at-code by @36801.
            assertEquals("N36801抽到掷出3，再掷5，看不懂的指令呢<配置 【NO_SUCH】 不存在>@36801", one(26801, "36801", "模板"))
        } finally {
            h.dice.writeDiceConfig("REPLY_EQU", equ)
        }
    }

    @Test
    fun legacySpellingsAreRewritten() {
        // Stores 侦查 50 and 理智 60 on the sender's card for the checks below.
        one(26901, "36901", ".st 侦查50 理智60")
        assertEquals("N36901的信息:侦查50 理智60", one(26901, "36901", ".stshow"))
        // The older ".san-1" form subtracts 1 from the stored 60.
        assertTrue(one(26901, "36901", ".san-1").endsWith("理智:60-1=59/99"))
        // Without a value the check uses the card's 50; with ".rb60" the given 60 is used instead.
        assertTrue(Regex("N36901进行的侦查鉴定结果:b1=.*/50 .+").matches(one(26901, "36901", ".rb侦查")))
        assertTrue(Regex("N36901进行的侦查鉴定结果:b1=.*/60 .+").matches(one(26901, "36901", ".rb60侦查")))
        assertEquals("已从N36901改名为新名", one(26901, "36901", ".strename 新名"))
        assertTrue(one(26901, "36901", ".helpdraw").startsWith("牌堆文件"))
        // An admin turns auto replies off with the older ".group+" form; the group setting is then
        // read directly, with true as its default.
        assertEquals("已关闭本群自动回复", one(26901, "36902:admin", ".group+禁用回复"))
        assertFalse(functions.diceConfig.getGroupBoolean("26901", "KEY_AUTO_REPLY", true))
        assertEquals("已开启本群自动回复", one(26901, "36902:admin", ".group-禁用回复"))
    }

    companion object {
        /**
         * Notices to the master are matched as "-> friend 36999" lines.
         */
        const val MASTER = "36999"

        @BeforeAll
        @JvmStatic
        fun start() {
            // Runs before any test, so every notice to the master has a fixed target.
            StandInHarness.master(MASTER)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            val black = StandInHarness.dice.diceFunction.diceGuard.blackListManager
            // Clears the blacklist entries the tests added, so a later run or another class can
            // use these numbers.
            listOf(36102L, 36201L, 36301L, 36501L).forEach { black.deleteBlackUser(it) }
            listOf(26201L, 26502L).forEach { black.deleteBlackGroup(it) }
            StandInHarness.dice.writeDiceConfig("MASTER_QQ", "")
        }
    }
}
