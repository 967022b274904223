/*
 * Drives administrative commands through StandInHarness and checks the exact replies, who may use
 * each command, and the state left in the config, blacklist, database and files. say speaks in a
 * group and boss speaks as the master in a private chat. Both return lines shaped like "-> target:
 * text", and only gives the reply text for one target. Each test uses its own group and user
 * numbers so that their state does not collide. Tests that change shared settings restore them in
 * finally blocks.
 */
package astral.dice

import astral.dice.diceFunction.database.entity.data.record.GroupData
import astral.dice.diceFunction.ConfigSolver
import astral.dice.diceFunction.DiceHeartBeat
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import qq.StandInHarness
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.zip.ZipFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Switches and administration (bot, reply, master, black, guard, heartbeat, system, backup, link…) through the QQ stand-in. */
class AdminTest {
    private val h = StandInHarness
    private val functions get() = h.dice.diceFunction
    private val config get() = functions.diceConfig

    /**
     * who may carry a :admin or :owner suffix that sets the sender's group role. Checks for
     * silence pass a short seconds value and expect an empty list, and seeding calls pass count =
     * 0.
     */
    private fun say(g: Int, who: String, text: String, count: Int = 1, seconds: Long = 10) = h.say(g, who, text, count, seconds)

    /**
     * Sends in the form "friend <id> <nick> <text>" as MASTER with the nick Boss.
     */
    private fun boss(text: String, count: Int = 1, seconds: Long = 10) = h.send("friend $MASTER Boss $text", count, seconds)

    private fun only(lines: List<String>, to: String) = h.only(lines, to)

    @Test
    fun botSwitchesCommandsInTheGroup() {
        assertEquals("没有权限", only(say(20101, "30101", ".bot off"), "group 20101"))
        // An admin may switch the bot off, and while it is off even a plain roll goes unanswered.
        assertEquals("关闭成功", only(say(20101, "30102:admin", ".bot off"), "group 20101"))
        assertEquals(emptyList<String>(), say(20101, "30101", ".r 3d6", seconds = 3))
        assertEquals("骰已经关闭，不能重复关闭", only(say(20101, "30102:admin", ".bot off"), "group 20101"))
        assertEquals("打开成功", only(say(20101, "30103:owner", ".bot on 0000"), "group 20101"))
        assertTrue("3d6" in only(say(20101, "30101", ".r 3d6"), "group 20101"))
        assertTrue("13655" in only(say(20101, "30101", ".bot"), "group 20101"))
    }

    @Test
    fun botAimedAtAnotherBotIsLeftAlone() {
        // A .bot off that names a different bot id gets no reply, and the group stays open.
        assertEquals(emptyList<String>(), say(20102, "30102:admin", ".bot off 99999", seconds = 3))
        assertTrue(config.isOpenInGroup("20102", true))
    }

    @Test
    fun replyTurnsKeywordRepliesOffForTheGroupOrEverywhere() {
        h.dice.writeDiceConfig("REPLY_EQU", "早安/早呀")
        assertEquals("早呀", only(say(20201, "30201", "早安"), "group 20201"))
        assertEquals("没有权限", only(say(20201, "30201", ".reply off this"), "group 20201"))
        // Switching replies off for this group still leaves group 20202 answering. Switching them
        // off everywhere needs the master.
        assertEquals("已关闭本群自动回复", only(say(20201, "30202:admin", ".reply off this"), "group 20201"))
        assertEquals(emptyList<String>(), say(20201, "30201", "早安", seconds = 3))
        assertEquals("早呀", only(say(20202, "30201", "早安"), "group 20202"))
        assertEquals("没有权限", only(say(20202, "30202:admin", ".reply off"), "group 20202"))
        // The this form needs a group, so it is refused in the master's private chat.
        assertEquals("请在群内使用本指令", only(boss(".reply off this"), "friend $MASTER"))
        assertEquals("已关闭全局自动回复", only(boss(".reply off"), "friend $MASTER"))
        assertEquals(emptyList<String>(), say(20202, "30201", "早安", seconds = 3))
        assertEquals("已开启全局自动回复", only(boss(".reply on"), "friend $MASTER"))
    }

    @Test
    fun masterInfoAndGroupClearingSkipTheAvoidList() {
        assertEquals(config.MASTER_INFO, only(say(20301, "30301", ".master"), "group 20301"))
        assertEquals("没有权限", only(say(20301, "30301", ".master groupclr 30"), "group 20301"))
        // A day count that is not a number ends in the generic SYSTEM ERROR reply.
        assertTrue("SYSTEM ERROR" in only(boss(".master groupclr 三十"), "friend $MASTER"))
        say(20302, "30301", "hi", count = 0, seconds = 0)
        say(20303, "30301", "hi", count = 0, seconds = 0)
        // 40 days in milliseconds is 40*24*3600*1000 = 3,456,000,000. That is above Int.MAX_VALUE,
        // so the 40L literal keeps the product a Long.
        val old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000
        val db = functions.diceDatabaseManager
        // Both seeded groups are backdated past the 30-day limit directly in their GroupData rows.
        for (g in listOf(20302L, 20303L)) db.update(db.database.where("groupId=?", g).first(GroupData::class.java).apply { lastUsage = old })
        h.dice.writeDiceConfig("AVOID_CLEARING_GROUP_LIST", "20303")
        // With 20303 exempt, only 20302 is cleared, and {days} is filled with the command's 30.
        h.dice.writeDiceConfig("GROUP_CLEANED_SORRY_REPLY", "{days}天没用了，再见")
        // the reply and the leaving run on different threads, so their order is free
        assertEquals(
            setOf("-> friend $MASTER: 正在退出1个群：20302", "-> group 20302: 30天没用了，再见", "-> left group 20302"),
            boss(".master groupclr 30", count = 3).toSet()
        )
        // A repeat run finds no group left to clear.
        assertEquals("没有超过30天未使用的群", only(boss(".master groupclr 30"), "friend $MASTER"))
    }

    @Test
    fun blackAddsFindsAndRemoves() {
        assertEquals("没有权限", only(say(20401, "30401", ".black list"), "group 20401"))
        // add takes a user id with an optional reason, or group followed by a group id.
        assertTrue("黑用户【30444】" in only(boss(".black add 30444 捣乱"), "friend $MASTER"))
        assertTrue("黑群【20444】" in only(boss(".black add group 20444"), "friend $MASTER"))
        assertTrue("理由【捣乱】" in only(boss(".black find 30444"), "friend $MASTER"))
        assertTrue("SYSTEM ERROR" in only(boss(".black find abc"), "friend $MASTER"))
        assertEquals(emptyList<String>(), say(20401, "30444", ".r 3d6", seconds = 3))
        // Group entries are removed by their uuid, while user entries can be removed by number.
        val uuid = functions.diceGuard.blackListManager.findBlackGroup(20444).single().uuid
        assertEquals("已移出黑名单：$uuid", only(boss(".black rm $uuid"), "friend $MASTER"))
        assertEquals("已移出黑名单：30444", only(boss(".black rm 30444"), "friend $MASTER"))
        assertEquals("黑名单中没有：30444", only(boss(".black rm 30444"), "friend $MASTER"))
        assertTrue("3d6" in only(say(20401, "30444", ".r 3d6"), "group 20401"))
    }

    @Test
    fun blackListFileLoadsTheEntriesAfterABrokenOne() {
        // The file is written before this bot id's dice exists, so it is read when the dice is
        // created. The first entry lacks most fields, and the second entry must still load.
        val file = File(DiceManager.getBasePath(), "AstralData_38151/data/blackList.json").apply { parentFile.mkdirs() }
        file.writeText("""{"blackList":[{"UUID":"broken"},{"time":1,"UUID":"kept","Reason":"r","blackQQ":38152,"blackGroup":0,
            "fromGroup":0,"fromInviter":0,"operator":"t","selfQQ":38151}],"inviterList":[]}""")
        val manager = DiceManager.createDice("38151", null).diceFunction.diceGuard.blackListManager
        assertEquals("kept", manager.findBlackUser(38152).single().uuid)
    }

    @Test
    fun guardLimitsSpamAndChecksTheDuring() {
        assertEquals("没有权限", only(say(20501, "30501", ".guard off"), "group 20501"))
        // A during of 999 is refused, while 60 is accepted.
        assertTrue("SYSTEM ERROR" in only(boss(".guard during 999"), "friend $MASTER"))
        assertEquals("防刷屏时长已设为60秒", only(boss(".guard during 60"), "friend $MASTER"))
        assertEquals("防刷屏次数已设为2", only(boss(".guard times 2"), "friend $MASTER"))
        assertEquals("刷屏警告语已修改", only(boss(".guard warning 慢点！"), "friend $MASTER"))
        try {
            // With times 2 in 60 seconds, the first two rolls are answered. The third brings the
            // warning in the group and a report to the master, and the fourth gets nothing.
            repeat(2) { assertTrue("1d6" in only(say(20501, "30502", ".r 1d6"), "group 20501")) }
            val warned = say(20501, "30502", ".r 1d6", count = 2)
            assertTrue("-> group 20501: 慢点！" in warned && "-> friend $MASTER: 检测到 30502 在群 20501 的刷屏行为！" in warned, warned.toString())
            assertEquals(emptyList<String>(), say(20501, "30502", ".r 1d6", seconds = 3))
        } finally {
            // Loosens the limits again so that later tests are not throttled.
            boss(".guard times 10")
            boss(".guard during 30")
        }
    }

    @Test
    fun heartbeatNeedsAddressAndToken() {
        assertEquals("没有权限", only(say(20601, "30601", ".heartbeat log"), "group 20601"))
        // on is refused until both the address and the token are set.
        assertEquals("请先设置 heartbeat address 与 heartbeat token", only(boss(".heartbeat on"), "friend $MASTER"))
        assertEquals("心跳地址已设为 http://127.0.0.1:9/beat", only(boss(".heartbeat address http://127.0.0.1:9/beat"), "friend $MASTER"))
        assertTrue("Saving the heartbeat config" in only(boss(".heartbeat log"), "friend $MASTER"))
        // an enabled heartbeat posts its packet to the configured address at once
        val posts = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Records each POST body and answers 200 with length -1, meaning no response body.
            createContext("/beat") { ex -> posts.add(ex.requestBody.readBytes().decodeToString()); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
        try {
            boss(".heartbeat address http://127.0.0.1:${server.address.port}/beat")
            boss(".heartbeat token t0k")
            boss(".heartbeat on")
            // Waits up to 20 seconds for the first packet, which must carry the token and
            // user_id=10000.
            val post = posts.poll(20, TimeUnit.SECONDS)
            assertTrue(post != null && "token=t0k" in post && "user_id=10000" in post, post.toString())
        } finally {
            // Turns the heartbeat off before the server stops.
            boss(".heartbeat off")
            server.stop(0)
        }
    }

    @Test
    fun heartbeatWithUnreadableConfigRefusesToStart() {
        // Stores text that is not JSON under a fresh key, and setEnable must then return false
        // instead of throwing.
        config.saveGlobalInfo("GUARD_38153", "不是JSON")
        assertFalse(DiceHeartBeat(ConfigSolver(config, "GUARD_38153")).setEnable(true))
    }

    @Test
    fun noLawNoSkyStopsAutoBlacklisting() {
        assertEquals("没有权限", only(say(20701, "30701", ".nolawnosky on"), "group 20701"))
        // NoLawNoSky and nolawnosky both work, so command words match regardless of case.
        assertEquals("无法无天模式：开启", only(boss(".NoLawNoSky on"), "friend $MASTER"))
        // Sends the harness's mute event for group 20701 and user 30777. With the mode on, that
        // user must not be blacklisted.
        h.send("mute 20701 30777", count = 0)
        h.send("wait 1", count = 0)
        assertTrue(functions.diceGuard.blackListManager.findBlackUser(30777).isEmpty())
        assertEquals("无法无天模式：关闭", only(boss(".nolawnosky off"), "friend $MASTER"))
        h.send("mute 20701 30778", count = 0)
        h.send("wait 1", count = 0)
        // With the mode off, the same kind of event blacklists the user.
        assertFalse(functions.diceGuard.blackListManager.findBlackUser(30778).isEmpty())
    }

    @Test
    fun systemReloadsAndSwitchesCensorship() {
        assertEquals("没有权限", only(say(20801, "30801", ".system load"), "group 20801"))
        assertTrue(only(boss(".system load"), "friend $MASTER").startsWith("重载完成"))
        assertTrue(only(boss(".drawreload"), "friend $MASTER").startsWith("重载完成"))
        assertEquals("系统级敏感词检查已关闭", only(boss(".system censorship off"), "friend $MASTER"))
        // The censorship switch is visible in the config right away.
        assertFalse(config.USE_SYSTEM_FORBIDDEN_WORDS)
        assertTrue("SYSTEM ERROR" in only(boss(".system censorship maybe"), "friend $MASTER"))
        assertEquals("系统级敏感词检查已开启", only(boss(".system censorship on"), "friend $MASTER"))
    }

    @Test
    fun backupIsListedForRecovery() {
        assertEquals("没有权限", only(say(20901, "30901", ".backup"), "group 20901"))
        boss(".black add 30911 备份")
        only(say(20901, "30902", ".ob"), "group 20901")
        // Backing up can take longer, hence the 30-second wait. The file name is the text after
        // 备份完成：.
        val name = only(boss(".backup", seconds = 30), "friend $MASTER").substringAfter("备份完成：")
        assertTrue(name.endsWith(".zip") && name in only(boss(".recovery"), "friend $MASTER"))
        // the blacklist and the observers go along; the live database stands there as its script backup
        val files = ZipFile(functions.file("backup/$name")).use { zip ->
            zip.entries().toList().associate { it.name.substringAfter('/') to zip.getInputStream(it).readBytes() }
        }
        // Keys have the zip's top folder cut off, so a/data/blackList.json becomes
        // data/blackList.json.
        assertTrue("30911" in String(files.getValue("data/blackList.json")))
        assertTrue("30902" in String(files.getValue("Observer_10000.json")))
        assertTrue("data/DiceDataBackup.gz" in files && files.keys.none { it.startsWith("data/DiceData.") }, files.keys.toString())
        // Removes the entry so that other tests do not see it.
        boss(".black rm 30911")
        assertTrue("SYSTEM ERROR" in only(boss(".recovery nosuch.zip"), "friend $MASTER"))
    }

    @Test
    fun linkForwardsTheWindowUntilOff() {
        // Makes group 21002 known to the dice before a link to it is made.
        say(21002, "31002", "hi", count = 0, seconds = 0)
        assertEquals("没有权限", only(say(21001, "31001", ".link to group 21002"), "group 21001"))
        // Only the master may create a link, even when speaking as a plain group member.
        assertEquals("已建立转发：to group 21002", only(say(21001, MASTER, ".link to group 21002"), "group 21001"))
        assertEquals(listOf("-> group 21002: N31001(31001): 有人吗"), say(21001, "31001", "有人吗"))
        // Linking a window to itself is refused.
        assertTrue("SYSTEM ERROR" in only(say(21003, MASTER, ".link to group 21003"), "group 21003"))
        // Two lines are expected, one of them the stop notice in 21001. After that the group's
        // messages are no longer forwarded.
        assertTrue("-> group 21001: 本窗口的转发已停止" in say(21001, MASTER, ".link off", count = 2))
        assertEquals(emptyList<String>(), say(21001, "31001", "还有人吗", seconds = 3))
    }

    @Test
    fun groupAndInfoCommandsAnswer() {
        assertTrue("指令：开启" in only(say(21101, "31101", ".group"), "group 21101"))
        assertTrue("后台管理：http://localhost:" in only(boss(".admin"), "friend $MASTER"))
        assertEquals("没有权限", only(say(21101, "31101", ".admin"), "group 21101"))
        assertTrue("id=31101 group=21101 master=false" in only(say(21101, "31101", ".debug"), "group 21101"))
        assertTrue(functions.botVersionAll() in only(say(21101, "31101", ".about"), "group 21101"))
        assertTrue("内存：" in only(say(21101, "31101", ".systemstate"), "group 21101"))
        assertTrue("骰点:" in only(say(21101, "31101", ".hiy"), "group 21101"))
    }

    @Test
    fun rangeAndWhoAreRandomButComplete() {
        repeat(5) {
            // The number after "[3,5]=" must lie in 3..5 on all five tries.
            val v = only(say(21201, "31201", ".range 3 5"), "group 21201").substringAfter("[3,5]=").trim().toInt()
            assertTrue(v in 3..5, v.toString())
        }
        assertTrue("SYSTEM ERROR" in only(say(21201, "31201", ".range 5 3"), "group 21201"))
        // The first line is a header. Every other line ends in ". name", and together the names
        // must be exactly the three given.
        val order = only(say(21201, "31202", ".who 甲 乙 丙"), "group 21201").lines().drop(1)
        assertEquals(3, order.size)
        assertEquals(setOf("甲", "乙", "丙"), order.map { it.substringAfter(". ") }.toSet())
    }

    @Test
    fun psyIsRolledInSecret() {
        val lines = say(21301, "31301", ".psy 60", count = 2)
        // The group sees only the hidden-roll sentence, while the result goes to the roller
        // privately.
        assertTrue("-> group 21301: ${config.SENTENCE_HIDDEN_ROLL}" in lines, lines.toString())
        assertTrue(lines.any { it.startsWith("-> friend 31301: ") && "心理学" in it }, lines.toString())
    }

    @Test
    fun sendReachesTheMastersOrSaysThereAreNone() {
        val sent = h.send("friend 30801 Sam .send 你好", count = 2)
        assertTrue("-> friend 30801: 对master发送消息完成。" in sent, sent.toString())
        assertTrue(sent.any { it.startsWith("-> friend $MASTER: 使用send命令对你的私聊, 来自联系人：30801") }, sent.toString())
        // With no master configured, .send reports that no contact can be found. MASTER is
        // restored afterwards for the remaining tests.
        h.dice.writeDiceConfig("MASTER_QQ", "")
        try {
            assertEquals("错误，master并没有在master列表中添加qq号，因此无法找到目标联系人。", only(h.send("friend 30801 Sam .send 你好"), "friend 30801"))
        } finally {
            h.dice.writeDiceConfig("MASTER_QQ", MASTER)
        }
    }

    companion object {
        const val MASTER = "39999"

        @BeforeAll
        @JvmStatic
        fun start() {
            StandInHarness.master(MASTER)
        }

        @AfterAll
        @JvmStatic
        fun stop() = StandInHarness.dice.writeDiceConfig("MASTER_QQ", "")
    }
}
