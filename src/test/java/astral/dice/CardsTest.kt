/*
 * Drives the bot's card, team, observer, log, deck, help, room-rule and welcome commands end to
 * end by sending group and friend messages through StandInHarness and asserting on the exact reply
 * text. Each test uses its own group and user numbers, because every test talks to the one shared
 * running bot and its saved cards. The companion's start runs once before all tests: it sets a
 * master, turns the anti-spam limit off, launches DiceServerStandIn on a free local port with a
 * fresh temporary folder, and points DICE_SERVER at it. The cloud-card, log-upload and rules tests
 * depend on that server. stop clears the two config values and turns the limit back on.
 */
package astral.dice

import astral.dice.diceFunction.globalLock.GlobalLockManager
import astral.dice.network.HttpHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import qq.StandInHarness
import java.net.ServerSocket
import java.nio.file.Files

/** Issue 6: cards, teams, observers, logs, decks, help, room rules and welcome (DiceResponder part 2) through the QQ stand-in. */
class CardsTest {
    /**
     * h is the singleton harness object, so every test instance drives the same bot.
     */
    private val h = StandInHarness
    /**
     * These are getters rather than stored values, so diceFunction and its config are read from
     * the bot on every access instead of once when the test instance is built.
     */
    private val functions get() = h.dice.diceFunction
    private val config get() = functions.diceConfig

    /** `.text` from [who] (qq[:admin]) in group [g]; all "-> " lines printed. */
    private fun say(g: Int, who: String, text: String, count: Int = 1, seconds: Long = 10) = h.say(g, who, ".$text", count, seconds)

    /**
     * one returns the bare reply text that assertions compare directly, without the "-> group"
     * prefix that the lines from say carry.
     */
    private fun one(g: Int, who: String, text: String) = h.one(g, who, ".$text")

    /**
     * The reply is passed as the failure message, so a wrong answer shows up in the test report.
     */
    private fun error(reply: String) = assertTrue(reply.startsWith("SYSTEM ERROR: "), reply)

    @Test
    fun stSetsChangesAndShows() {
        // The input mixes spaced and unspaced pairs and the alias hp, and the echo lists them in
        // the given order with hp shown as 体力.
        val set = one(22001, "34001", "st 力量60敏捷50 体质55体型65 理智60 hp12")
        assertTrue(set.endsWith("力量:60 敏捷:50 体质:55 体型:65 理智:60 体力:12"), set)
        // san-1d6 rolls the loss, and the regex captures the single die face and the new value; a
        // roll of 4 gives "理智:60-(1d6=4)=56/99", and the next line checks 60-4 = 56.
        val (loss, san) = Regex("理智:60-\\(1d6=(\\d)\\)=(\\d+)/99$").find(one(22001, "34001", "st san-1d6"))!!.destructured
        assertEquals(60 - loss.toInt(), san.toInt())
        // The user never set a name, so the reply calls the card N plus the user number.
        assertEquals("N34001的信息:体力:12/12 理智:$san/99", one(22001, "34001", "st show hp san"))
        assertTrue(one(22001, "34001", "st show").contains("力量60 敏捷50"))
        // A key with no value is an error, not a silent no-op.
        error(one(22001, "34001", "st 力量"))
    }

    @Test
    fun hpIsClampedAndAnUnsignedValueIsALoss() {
        // With these values the maximum hp shows as 10, which bounds the changes below.
        one(22002, "34002", "st 体质50体型50体力10")
        // +5 is echoed in full, but the result is capped at the maximum: 10+5 leaves 10/10.
        assertTrue(one(22002, "34002", "hp +5").endsWith("体力:10+5=10/10"))
        // A value with no sign counts as a loss: 10-3=7.
        assertTrue(one(22002, "34002", "hp 3").endsWith("体力:10-3=7/10"))
        // A loss larger than the current hp bottoms out at 0.
        assertTrue(one(22002, "34002", "hp -20").endsWith("体力:7-20=0/10"))
        assertEquals("N34002的信息:体力:0/10", one(22002, "34002", "hp"))
        // A malformed dice expression yields SENTENCE_ILLEGAL rather than a SYSTEM ERROR reply.
        assertEquals(config.SENTENCE_ILLEGAL, one(22002, "34002", "hp 1d)"))
    }

    @Test
    fun pcKeepsSeveralCardsBoundPerGroup() {
        // pc new both creates the card and binds it in the group where it was asked.
        assertEquals("已新建人物卡【甲】并在此处使用", one(22003, "34003", "pc new 甲"))
        error(one(22003, "34003", "pc new 甲"))
        assertEquals("已复制人物卡为【乙】", one(22003, "34003", "pc cp 甲 乙"))
        error(one(22003, "34003", "pc cp 丙 丁"))
        // Binding 乙 from a second group makes the list below show a different binding per group
        // for the same user.
        one(22004, "34003", "pc tag 乙")
        // The list is asked from 22003, so * marks 甲, which is bound there; 乙 carries its 22004
        // binding, and the default card has no binding.
        assertEquals("N34003的人物卡（*为此处使用中）：\n  默认人物卡\n* 甲 [群 22003]\n  乙 [群 22004]", one(22003, "34003", "pc list"))
        assertEquals("已删除人物卡【乙】", one(22003, "34003", "pc del 乙"))
        // A second removal of the already-deleted card errors.
        error(one(22003, "34003", "del 乙"))
        // After 乙 is deleted, group 22004 falls back to the default card.
        assertTrue(one(22004, "34003", "pc").contains("* 默认人物卡 [群 22004]"))
        one(22003, "34003", "pc clr")
        // After pc clr, stlist lists the cards with the default card bound in this group as the
        // last line.
        assertTrue(one(22003, "34003", "stlist").endsWith("* 默认人物卡 [群 22003]"))
    }

    @Test
    fun cardLimitIsReported() {
        // The user's card list is filled directly through the card manager, bypassing chat, so the
        // next pc new hits the count limit.
        repeat(14) { functions.dicePlayerCardManager.createPlayer("34013", "卡$it") }
        assertEquals(config.PLAYER_COUNT_TOO_MUCH, one(22003, "34013", "pc new 多余"))
    }

    @Test
    fun nnRenamesOrSwitches() {
        // On the default card, nn renames it.
        assertEquals("已从N34005改名为张三", one(22005, "34005", "nn 张三"))
        one(22005, "34005", "pc new 李四")
        // When a card with the given name already exists, nn switches to it instead of renaming.
        assertEquals("已从李四切换为张三", one(22005, "34005", "nn 张三"))
        // A name containing a {player} placeholder is refused.
        error(one(22005, "34005", "nn 名字{player}"))
    }

    @Test
    fun cloudPushAndPullRoundTrip() {
        // Push fails while the card still has only its default name.
        error(one(22006, "34006", "pc push"))
        one(22006, "34006", "nn 云卡")
        one(22006, "34006", "st 力量70")
        assertEquals("人物卡【云卡】云同步(push)：设置成功", one(22006, "34006", "pc push"))
        one(22006, "34006", "st 力量10")
        // Pulling replaces the local 10 with the 70 held by the server.
        assertEquals("人物卡【云卡】云同步(pull)：设置成功", one(22006, "34006", "pc pull"))
        assertEquals("云卡的信息:力量:70", one(22006, "34006", "st show 力量"))
    }

    @Test
    fun cloudCardFollowsTheServerUntilOffAndIsDeletedWithIt() {
        one(22019, "34019", "nn 云端")
        one(22019, "34019", "st 力量70")
        one(22019, "34019", "pc push")
        // off stops syncing, and a second off naming the same card reports that it is not synced.
        assertEquals("人物卡【云端】已停止云同步", one(22019, "34019", "pc off"))
        assertEquals("人物卡【云端】没有开启云同步", one(22019, "34019", "pc off 云端"))
        // Pulling again makes the card follow the server once more, so the upload below shows up
        // in the next st show.
        one(22019, "34019", "pc pull")
        // the card changes on the server
        val server = h.dice.readDiceConfig("DICE_SERVER")
        // The changed card data is posted straight to the server's cloud_pc endpoint, bypassing
        // the bot, under the same pc_id and pc_name.
        HttpHelper.postData("$server/trpg.php?m=cloud_pc", hashMapOf("type" to "upload", "dice_id" to "10000",
            "pc_id" to "34019", "pc_name" to "云端", "pc_data" to "{\"力量\":40}"), null)
        assertEquals("云端的信息:力量:40", one(22019, "34019", "st show 力量"))
        // Deleting the card also removes the server copy, so a fresh card with the same name has
        // nothing to pull.
        assertEquals("已删除人物卡【云端】", one(22019, "34019", "pc del 云端"))
        one(22019, "34019", "pc new 云端")
        assertEquals("人物卡【云端】云同步(pull)：人物卡无论是本地还是云端都没有找到", one(22019, "34019", "pc pull"))
    }

    @Test
    fun snOnceAndSetasnKeepsTheNameCard() {
        // sn is refused for an unnamed card.
        error(one(22007, "34007", "sn"))
        one(22007, "34007", "nn 名片卡")
        // A named card without hp or sanity cannot produce a name card.
        assertEquals("人物卡缺少体力或理智，无法生成群名片，请先用 st 录入", one(22007, "34007", "sn"))
        one(22007, "34007", "st 体力10理智50敏捷60")
        // sn produces two lines: the reply and the name-card change, which is checked by its exact
        // text.
        val sn = say(22007, "34007", "sn", count = 2)
        assertTrue("-> name card 22007 34007: 名片卡 hp10/-1 san50/99 dex60" in sn, sn.toString())
        // setasn keeps the name card updated, so every later st change sends a new one; here
        // sanity 50-5 shows as san45.
        say(22007, "34007", "setasn", count = 2)
        assertTrue("-> name card 22007 34007: 名片卡 hp10/-1 san45/99 dex60" in say(22007, "34007", "st 理智-5", count = 2))
        one(22007, "34007", "setasn off")
        // After setasn off, the same change yields only the reply line within the 3-second wait.
        assertEquals(1, say(22007, "34007", "st 理智-5", count = 2, seconds = 3).size)
    }

    @Test
    fun setChoosesTheCardsRuleAndDefaultDie() {
        // A fresh card defaults to COC7 with a 1d100 default die.
        assertTrue(one(22008, "34008", "set").endsWith("规则：COC7，默认骰：1d100"))
        assertTrue(one(22008, "34008", "set 20").endsWith("规则：COC7，默认骰：1d20"))
        // set dnd switches the rule to DND5E and keeps the 1d20 set just before.
        assertTrue(one(22008, "34008", "set dnd").endsWith("规则：DND5E，默认骰：1d20"))
        // A die of 0 faces is an error.
        error(one(22008, "34008", "set 0"))
    }

    @Test
    fun teamTracksMembersAndChangesTheirCards() {
        // team sc on an empty team is an error.
        error(one(22009, "34009", "team sc"))
        one(22009, "34009", "nn 阿甲")
        one(22009, "34010", "nn 阿乙")
        one(22009, "34010", "st 体质50体型50体力10理智50")
        // 34011 has never set a card name, so it cannot be added.
        assertTrue(one(22009, "34009", "team set 34011").startsWith("用户 34011 未正确录入人物卡名字"))
        // Members can be given as @mentions; the reply counts them and lists their card names.
        assertEquals("共添加 2 条小队信息：\n 阿甲 阿乙", one(22009, "34009", "team set @34009 @34010"))
        assertEquals("@34009 @34010", one(22009, "34009", "team call"))
        // The team form of hp uses the same unsigned-means-loss rule: 10-3=7/10.
        assertEquals("阿乙 的 体力 变化：10-3=7/10", one(22009, "34009", "team hp 34010 3"))
        assertTrue(one(22009, "34009", "team").contains("阿乙 DB[-2]: 7/10、50/99、1"))
        one(22009, "34009", "team lock")
        repeat(2) { one(22009, "34010", "ra 力量100") } // 骰出100时大失败，两次都失败的机会可以忽略
        // The regex accepts 1 or 2 recorded uses, since a roll of 100 is not counted as a success.
        assertTrue(one(22009, "34009", "team en").contains(Regex("人物 阿乙 :\n力量[12]次")))
        // rm ends its reply with the removed member's name.
        assertTrue(one(22009, "34009", "team rm 34010").endsWith("阿乙"))
        assertEquals("已清空小队成员数据", one(22009, "34009", "team clr"))
    }

    @Test
    fun teamChangesGoOnPastAMemberWithoutANamedCard() {
        one(28220, "38220", "nn 阿丙")
        one(28220, "38220", "st 理智60体力10")
        one(28220, "38221", "pc new 丁")
        // A strength of 100 and size 110 make the team overview show a damage bonus of 2d6.
        one(28220, "38221", "st 力量100体型110")
        one(28220, "38220", "team set @38220 @38221")
        assertTrue("丁 DB[2d6]: " in one(28220, "38220", "team"))
        // pc tag with no name leaves 38221 without a usable card here, which the next two commands
        // report as missing.
        one(28220, "38221", "pc tag")
        val missing = "找不到 38221 的人物卡 38221"
        // The sanity check still runs for 阿丙 and then reports the missing card, instead of
        // stopping at the first failing member.
        val sc = one(28220, "38220", "team sc 0/0")
        assertTrue(sc.startsWith("阿丙进行sc ") && missing in sc, sc)
        // 阿丙 has only 理智 and 体力 recorded, and its maximum hp shows as ??.
        assertEquals("阿丙 的 体力 变化：10-1=9/??\n$missing", one(28220, "38220", "team hp 1").trim())
    }

    @Test
    fun observersGetHiddenRollsUntilObIsOff() {
        // Joining puts the user on the group's observer list, and a second join is refused.
        assertEquals("已将N34022加入OB位", one(22010, "34022", "ob"))
        assertEquals("N34022已经处于OB位了,无法再次加入", one(22010, "34022", "ob"))
        // A hidden roll makes three lines: a notice in the group, the result to the roller in
        // private, and a copy to each observer.
        val hidden = say(22010, "34021", "rh 1d6", count = 3)
        assertTrue("-> group 22010: ${config.SENTENCE_HIDDEN_ROLL}" in hidden, hidden.toString())
        assertTrue(hidden.any { it.startsWith("-> friend 34021: N34021进行的骰点结果:1d6=") }, hidden.toString())
        assertTrue(hidden.any { it.startsWith("-> friend 34022: 群22010中的暗骰：") }, hidden.toString())
        // Only an admin may turn observing off in the group.
        assertEquals(config.SENTENCE_DICE_DENIED, one(22010, "34021", "ob off"))
        one(22010, "34021:admin", "ob off")
        // With observing off, the hidden roll sends only two lines and no observer copy, while
        // 34022 stays on the list until ob exit below.
        assertEquals(2, say(22010, "34021", "rah 力量50", count = 3, seconds = 3).size)
        assertEquals("N34022不再处于OB位", one(22010, "34022", "ob exit"))
        assertEquals("N34022已经不在OB位了,无法再次退出", one(22010, "34022", "ob exit"))
    }

    @Test
    fun logOpensPausesAndEnds() {
        // The per-group lock holds the isLogOpen flag: log on sets it, log off clears it.
        val lock = GlobalLockManager.getLock(22011)
        assertEquals("创建日志【第一章】成功！开始记录..", one(22011, "34031", "log on 第一章"))
        assertTrue(lock.isLogOpen)
        assertEquals("【第一章】已经是log状态了，需要执行 log off 或 log end 以释放.", one(22011, "34031", "log on"))
        assertEquals("已暂停log【第一章】，使用log on 继续，log end 结束", one(22011, "34031", "log off"))
        assertTrue(!lock.isLogOpen)
        assertEquals("本群日志：\n第一章（已暂停）", one(22011, "34031", "log list"))
        assertEquals("指定的log名字【没有这个】不存在", one(22011, "34031", "log end 没有这个"))
        // log end makes three lines: the saved timestamped file name, the uploaded file, and the
        // upload link from the local server.
        val end = say(22011, "34031", "log end", count = 3)
        assertTrue(end.any { it.matches(Regex("-> group 22011: 文件名【第一章_.*\\.txt】保存成功")) }, end.toString())
        assertTrue("-> group 22011: [file 第一章.txt]" in end && end.any { "已上传至: http://127.0.0.1:" in it }, end.toString())
    }

    @Test
    fun logOnIsRefusedWhileAnotherBotLogsTheGroup() {
        // Setting the flag directly makes the group look as if another bot were logging it, so log
        // on is refused until the flag is cleared.
        GlobalLockManager.getLock(22012).isLogOpen = true
        one(22012, "34032", "log list")
        assertTrue(one(22012, "34032", "log on").contains("【其他骰】在本群已经在 log on 状态"))
        GlobalLockManager.getLock(22012).isLogOpen = false
        assertTrue(one(22012, "34032", "log on").startsWith("创建日志"))
        one(22012, "34032", "log clr")
        // log clr releases the group's flag.
        assertTrue(!GlobalLockManager.getLock(22012).isLogOpen)
    }

    @Test
    fun logWriteFailureIsReported() {
        // A plain file is put where the group's log folder would be, so writing the log fails.
        val folder = functions.file("log/28303").apply { parentFile.mkdirs(); writeText("") }
        one(28303, "38303", "log on")
        val err = java.io.ByteArrayOutputStream()
        val stderr = System.err
        // stderr is redirected into a buffer to capture the failure message; the finally block
        // restores it before anything else, then clears the log and removes the blocking file.
        System.setErr(java.io.PrintStream(err, true))
        try {
            one(28303, "38303", "log list")
        } finally {
            System.setErr(stderr)
            one(28303, "38303", "log clr")
            folder.delete()
        }
        assertTrue("日志写入失败" in err.toString(), err.toString())
    }

    @Test
    fun drawPutsBack() {
        val draw = one(22013, "34041", "draw 临时症状 2").lines()
        assertEquals("N34041 抽到了这个：", draw[0])
        // Two draws with put-back give a header plus two card lines.
        assertEquals(3, draw.size, draw.toString())
        assertTrue(one(22013, "34041", "draw 不存在的牌堆").startsWith("找不到指定牌堆"))
        // Asking for 11 cards from a deck that holds 10 is an error.
        error(one(22013, "34041", "draw 临时症状 11"))
        // draw with no deck name answers with the deck files.
        assertTrue(one(22013, "34041", "draw").startsWith("牌堆文件"))
    }

    @Test
    fun deckDrawsWithoutPuttingBack() {
        error(one(22014, "34042", "deck"))
        assertEquals("已设置不放回牌堆【临时症状】，共10张", one(22014, "34042", "deck set 临时症状"))
        // Drawing all 10 cards, then dropping the header and last line, must give 10 distinct
        // cards, since each card leaves the deck.
        val cards = one(22014, "34042", "deck 10").lines().drop(1).dropLast(1)
        assertEquals(10, cards.toSet().size, cards.toString())
        // Once the deck is empty, it asks for a reshuffle.
        assertEquals("牌堆【临时症状】已经抽完，请使用 deck set 临时症状 重新洗牌", one(22014, "34042", "deck"))
        one(22014, "34042", "deck clr")
        assertEquals("还没有设置牌堆，请使用 deck set 牌堆名", one(22014, "34042", "deck show"))
    }

    @Test
    fun helpFindsEntriesThatHelpdocWrites() {
        assertEquals(config.SENTENCE_DICE_HELP_TEXT, one(22015, "34051", "help"))
        // Only the master may write help entries; everyone else is denied.
        assertEquals(config.SENTENCE_DICE_DENIED, one(22015, "34051", "helpdoc 词条甲 内容"))
        // The master writes entries through a private message, and an entry may span lines.
        assertEquals(listOf("-> friend $MASTER: 已保存帮助词条【词条甲】"), h.send("friend $MASTER Boss .helpdoc 词条甲 第一行\n第二行"))
        h.send("friend $MASTER Boss .helpdoc 词条甲乙 另一条")
        assertEquals("第一行\n第二行", one(22015, "34051", "help 词条甲"))
        // A partial key matching both entries lists them instead of answering.
        assertTrue(one(22015, "34051", "help 词条").startsWith("找到多个相关词条："))
        h.send("friend $MASTER Boss .helpdoc del 词条甲")
        // After 词条甲 is deleted, only 词条甲乙 matches, so its text is returned directly.
        assertEquals("另一条", one(22015, "34051", "help 词条"))
    }

    @Test
    fun setcocNeedsAnAdmin() {
        // SYSTEM_RULE_2 is the default room rule; non-admins may only view it.
        assertTrue(one(22016, "34061", "setcoc").contains("当前房规：SYSTEM_RULE_2"))
        assertEquals(config.SENTENCE_SETCOC_DENIED, one(22016, "34061", "setcoc 1"))
        assertTrue(one(22016, "34061:admin", "setcoc 3").startsWith("房规已设置为 SYSTEM_RULE_3"))
        assertTrue(one(22016, "34061", "setcoc").contains("当前房规：SYSTEM_RULE_3"))
        // A rule number outside the known ones is an error, even for an admin.
        error(one(22016, "34061:admin", "setcoc 9"))
    }

    @Test
    fun rulesAreLookedUpOnTheServer() {
        // Terms are looked up on the local server, either bare or with a rule prefix before the
        // colon.
        assertTrue(one(22017, "34071", "rules 大成功").startsWith("【大成功】"))
        assertTrue(one(22017, "34071", "rules coc7:奖励骰").startsWith("【奖励骰】"))
        assertEquals(config.SENTENCE_RULE_QUERY_FAILURE, one(22017, "34071", "rules 没有的条目"))
        one(22017, "34071:admin", "rules set dnd")
        // After rules set dnd, the bare term is looked up under that rule set and is not found.
        assertEquals(config.SENTENCE_RULE_QUERY_FAILURE, one(22017, "34071", "rules 大成功"))
    }

    @Test
    fun welcomeGreetsNewMembers() {
        // Only an admin may set the welcome text.
        assertEquals(config.SENTENCE_DICE_DENIED, one(22018, "34081", "welcome 欢迎{user}"))
        assertEquals("已设置入群欢迎词并开启入群欢迎", one(22018, "34081:admin", "welcome 欢迎{user}加入"))
        // A member-join event is answered with {user} replaced by the new member's nickname.
        assertEquals(listOf("-> group 22018: 欢迎Newbie加入"), h.send("member-join 22018 34082 Newbie", seconds = 15))
        assertEquals("已关闭入群欢迎", one(22018, "34081:admin", "welcome off"))
        // With welcome off, no line arrives in 8 seconds.
        assertEquals(emptyList<String>(), h.send("member-join 22018 34083 Other", seconds = 8))
    }

    companion object {
        const val MASTER = "34999"

        @BeforeAll
        @JvmStatic
        fun start() {
            StandInHarness.master(MASTER)
            val dice = StandInHarness.dice
            // Anti-spam is turned off so the many quick commands from one user are all answered.
            dice.diceFunction.diceGuard.antiSpamManager.setMessageReceivedLimitationEnabled(false)
            // Port 0 lets the OS pick a free port; the socket is closed again so the server can
            // bind that same port.
            val port = ServerSocket(0).use { it.localPort }
            // The server gets its own temporary data folder, so cloud cards and logs start empty
            // on every run.
            diceserver.DiceServerStandIn.main(arrayOf(port.toString(), Files.createTempDirectory("diceserver").toString()))
            dice.writeDiceConfig("DICE_SERVER", "http://127.0.0.1:$port")
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            val dice = StandInHarness.dice
            // Both values are cleared so later test classes do not inherit a master or a server
            // address.
            dice.writeDiceConfig("MASTER_QQ", "")
            dice.writeDiceConfig("DICE_SERVER", "")
            dice.diceFunction.diceGuard.antiSpamManager.setMessageReceivedLimitationEnabled(true)
        }
    }
}
