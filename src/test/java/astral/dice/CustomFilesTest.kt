/*
 * Writes TOML and JavaScript files into the running bot's custom/ and rules/ folders, reloads them
 * with `.system load`, and checks the resulting auto replies, Lua commands, schedules and room
 * rule through group 25801. A test writes its file with put, then calls load, then checks reply.
 * load makes sender 35801 the master first, because the reload is a master command. Files stay in
 * place between tests until removeFiles deletes them, reloads once more and clears the master, so
 * entries from earlier files may still be active in later tests. The schedule retry test bypasses
 * files and uses DiceScheduleManager directly.
 */
package astral.dice

import astral.dice.diceFunction.schedule.DiceSchedule
import astral.dice.diceFunction.schedule.DiceScheduleEvent
import astral.dice.diceFunction.schedule.DiceScheduleManager
import java.util.concurrent.atomic.AtomicInteger
import net.mamoe.mirai.console.MiraiConsole
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import qq.StandInHarness

/** Issue 8: files in custom/ and rules/ of the running bot, loaded by `.system load` from a master. */
class CustomFilesTest {
    private val h = StandInHarness

    /**
     * Sends a group message from user 35801 and collects up to count output lines within the given
     * seconds.
     */
    private fun say(text: String, count: Int = 1, seconds: Long = 30) = h.send("group 25801 35801 Erin $text", count, seconds)

    /**
     * single fails unless exactly one line came back, and the group prefix is stripped so tests
     * compare the bare reply.
     */
    private fun reply(text: String) = say(text).single().removePrefix("-> group 25801: ")

    /**
     * Parent folders are created first, so a new custom/ or rules/ folder needs no setup.
     */
    private fun put(path: String, text: String) = dataFile(path).apply { parentFile.mkdirs() }.writeText(text)

    private fun load() {
        h.dice.writeDiceConfig("MASTER_QQ", "35801")
        assertTrue("重载完成" in reply(".system load"))
    }

    @Test
    fun autoRepliesProgramAndJs() {
        // The entries cover a shared constant, a list of exact keywords, a contained keyword with
        // 【...】 functions in a program, and a JavaScript call.
        put("custom/auto.toml", """
            [constant]
            owner = "Alice"
            [[auto]]
            keywordFull = ["碰一下", "碰碰"]
            content = "pong"
            [[auto]]
            keywordContained = "幸运数字"
            program = "今天的幸运数字是【随机数 1-100】，骰主是【常量 owner】"
            [[auto]]
            keywordFull = "js测试"
            program = "【执行脚本 'Hello ' + Lib.getSender()】"
        """.trimIndent())
        load()
        assertEquals("pong", reply("碰碰"))
        // matchEntire requires the whole reply to fit the pattern, so stray text fails the test.
        val lucky = Regex("今天的幸运数字是(\\d+)，骰主是Alice").matchEntire(reply("我的幸运数字呢"))
        assertTrue(lucky!!.groupValues[1].toInt() in 1..100)
        // Lib.getSender gives the sender's number, 35801.
        assertEquals("Hello 35801", reply("js测试"))
    }

    @Test
    fun luaPluginCommandPrefixAndReplacement() {
        // msg_order matches a message prefix, commands handles dot commands with their parameters,
        // and replaces turns .atk into another command.
        put("custom/lua.toml", """
            [[lua]]
            name = "demo"
            lua = '''
            msg_order = { ["骰测前缀"] = "onPrefix" }
            commands  = { ["hello"] = "onHello" }
            replaces  = { ["atk"] = "onAtk" }
            function onPrefix(msg) return "收到: " .. msg.fromMsg end
            function onHello(msg) return "hello " .. msg.fromNick .. " / " .. msg.fromParams end
            function onAtk(msg) return "r 1d20 攻击" end
            '''
        """.trimIndent())
        load()
        assertEquals("hello Erin / world", reply(".hello world"))
        assertEquals("收到: 骰测前缀abc", reply("骰测前缀abc"))
        // .atk is rewritten to "r 1d20 攻击", so the reply is a real roll that carries the label.
        val atk = reply(".atk")
        assertTrue("攻击" in atk && Regex("1d20=\\d+").containsMatchIn(atk), atk)
    }

    @Test
    fun shikiLuaConvertsNumbersAndMessagesWithoutGroup() {
        // tonumber must yield a number for 41+1 to print 42, and sendToPerson must reach the
        // sender privately from a group message.
        put("custom/shiki.toml", """
            [[lua]]
            name = "shiki"
            platform = "shiki"
            lua = '''
            commands = { ["numconv"] = "onNum", ["pmsend"] = "onPm" }
            function onNum(msg) return "数" .. tostring(tonumber("41") + 1) end
            function onPm(msg) ZhaoDiceSDK.chat.sendToPerson("悄悄话", msg.fromQQ) return "已发" end
            '''
        """.trimIndent())
        try {
            load()
            assertEquals("数42", reply(".numconv"))
            // The private line and the group reply may arrive in either order, so they are
            // compared as a set.
            assertEquals(setOf("-> friend 35801: 悄悄话", "-> group 25801: 已发"), say(".pmsend", 2).toSet())
        } finally {
            // This file is not in removeFiles' list, so it is deleted here.
            dataFile("custom/shiki.toml").delete()
        }
    }

    @Test
    fun brokenFileIsReportedAndSkipped() {
        // the bad cron throws while loading, so the whole file is left out
        put("custom/0broken.toml", """
            [[auto]]
            keywordFull = "坏文件"
            content = "不该出现"
            [[schedule]]
            name = "bad"
            expression = "不是cron"
            js = "1"
        """.trimIndent())
        put("custom/1good.toml", "[[auto]]\nkeywordFull = \"好文件\"\ncontent = \"好的\"\n")
        load()
        assertEquals("好的", reply("好文件"))
        // The auto entry in the broken file never answers, which shows that none of that file was
        // loaded.
        assertEquals(emptyList<String>(), say("坏文件", seconds = 3))
        // Every console log file is read and joined to find the load failure.
        val log = MiraiConsole.rootPath.resolve("logs").toFile().listFiles()!!.joinToString { it.readText() }
        assertTrue("自定义文件 0broken.toml 载入失败" in log)
    }

    @Test
    fun scheduleFiresUntilItsFileIsGone() {
        // Six fields of * fire the schedule every second.
        put("custom/tick.toml", """
            [[schedule]]
            name = "tick"
            expression = "* * * * * *"
            js = "Lib.sendGroupMessage('滴答' + Lib.roll('1d6'), '25801')"
        """.trimIndent())
        h.dice.writeDiceConfig("MASTER_QQ", "35801")
        // ticks may come before or after the reload's own answer
        val lines = say(".system load", count = 3, seconds = 10)
        assertTrue(lines.any { "重载完成" in it }, lines.toString())
        val ticks = lines.filter { "滴答" in it }
        // Ten seconds must give at least two ticks, each with a single d6 face.
        assertTrue(ticks.size >= 2 && ticks.all { it.matches(Regex("-> group 25801: 滴答[1-6]")) }, lines.toString())
        dataFile("custom/tick.toml").delete()
        // Reloading without the file must stop the schedule.
        say(".system load", count = 3, seconds = 2)
        // Lines buffered before the reload are cleared, then nothing may arrive for 3 seconds.
        h.clear()
        assertEquals(emptyList<String>(), h.collect(1, 3))
    }

    @Test
    fun scheduleRunsAgainAfterItsCallbackThrows() {
        val runs = AtomicInteger()
        // The callback counts each run and then always throws.
        val schedule = DiceScheduleManager.create("throwing", "* * * * * *", object : DiceScheduleEvent {
            override fun onTime(schedule: DiceSchedule, name: String, expression: String) {
                runs.incrementAndGet()
                throw IllegalStateException("callback failed")
            }
        })
        try {
            Thread.sleep(4000)
            // At least two runs in 4 seconds show that a throwing callback does not stop its
            // schedule; the finally block removes it either way.
            assertTrue(runs.get() >= 2, runs.toString())
        } finally {
            DiceScheduleManager.remove(schedule)
        }
    }

    @Test
    fun scriptRoomRuleJudgesAfterSetcoc() {
        // The script sets a name, a description and onJudgeExtremeLevel, which returns BIG_SUCCESS
        // for an ability of 50 or more and BIG_FAILURE otherwise.
        put("rules/test.js", """
            var name = "测试房规";
            var describe = "技能值50及以上必大成功，否则必大失败";
            function onJudgeExtremeLevel(rand, ability) { return ability >= 50 ? BIG_SUCCESS : BIG_FAILURE; }
        """.trimIndent())
        load()
        assertTrue("测试房规" in reply(".setcoc 测试房规"))
        // Repeated three times, because the rule must win over whatever the dice roll; 49 must
        // fail every time.
        repeat(3) {
            assertTrue("大成功" in reply(".ra 侦查50"))
            val low = reply(".ra 侦查49")
            assertTrue("大失败" in low && "大成功" !in low, low)
        }
    }

    companion object {
        /**
         * Paths resolve under the bot's data folder through diceFunction.file.
         */
        private fun dataFile(path: String) = StandInHarness.dice.diceFunction.file(path)

        @JvmStatic
        @BeforeAll
        fun startBot() {
            // An ordinary message is sent with no lines and no wait, before any test runs.
            StandInHarness.send("group 25801 35801 Erin 你好", 0, 0)
        }

        @JvmStatic
        @AfterAll
        fun removeFiles() {
            // Deletes every file the tests write here, then reloads so the bot drops their
            // entries, and clears the master.
            listOf("auto", "lua", "0broken", "1good", "tick").map { "custom/$it.toml" }.plus("rules/test.js")
                .forEach { dataFile(it).delete() }
            StandInHarness.send("group 25801 35801 Erin .system load")
            StandInHarness.dice.writeDiceConfig("MASTER_QQ", "")
        }
    }
}
