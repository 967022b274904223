/*
 * Runs one Mirai Console in terminal mode, without a console, inside the test JVM, then loads and
 * enables the dice plug-in and creates the QQStandIn for bot 10000; all of this happens lazily on
 * the first access to standIn. Each "-> " line the QQStandIn prints goes into the output queue.
 * send clears that queue, hands one line to the QQStandIn and then waits in collect, so it returns
 * only lines produced after the call. dice works only after some event has created the bot, which
 * is why master sends a friend message before writing MASTER_QQ.
 */
@file:OptIn(ConsoleExperimentalApi::class, ConsoleTerminalExperimentalApi::class)

package qq

import astral.dice.DiceHelper
import astral.dice.DiceManager
import astral.dice.mirai.MiraiPluginLoader
import kotlinx.coroutines.runBlocking
import net.mamoe.mirai.console.plugin.PluginManager
import net.mamoe.mirai.console.terminal.ConsoleTerminalExperimentalApi
import net.mamoe.mirai.console.terminal.ConsoleTerminalSettings
import net.mamoe.mirai.console.terminal.MiraiConsoleImplementationTerminal
import net.mamoe.mirai.console.terminal.MiraiConsoleTerminalLoader
import net.mamoe.mirai.console.util.ConsoleExperimentalApi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Mirai Console with the plug-in and the QQ stand-in in the test JVM, started once on first use
 * (the console is a per-JVM singleton). [send] takes the same lines as run.sh's standard input.
 */
object StandInHarness {
    /**
     * Unbounded and filled from the QQStandIn's callback, so lines produced while no test is
     * collecting wait here until the next clear.
     */
    private val output = LinkedBlockingQueue<String>()

    private val standIn: QQStandIn by lazy {
        // A fresh temporary root, prepared before the console starts.
        val root = Files.createTempDirectory("console").toFile()
        seedConsoleRoot(root)
        // Must be set before the console starts; the plug-in can only be loaded and enabled once
        // the console is running.
        ConsoleTerminalSettings.noConsole = true
        MiraiConsoleTerminalLoader.startAsDaemon(MiraiConsoleImplementationTerminal(root.toPath()))
        PluginManager.loadPlugin(MiraiPluginLoader)
        PluginManager.enablePlugin(MiraiPluginLoader)
        QQStandIn(10000) { output.add(it) }
    }

    val bot get() = standIn.bot

    /** The bot's DiceHelper, as the plug-in created it (after the first event). */
    val dice: DiceHelper get() = DiceManager.getDice(standIn.botId)!!

    /** Runs one line, then returns the "-> " lines printed until [count] arrived or [seconds] passed. */
    fun send(line: String, count: Int = 1, seconds: Long = 20): List<String> {
        // Drops late lines from earlier commands so they are not taken as replies to this one.
        output.clear()
        runBlocking { standIn.handle(line) }
        return collect(count, seconds)
    }

    fun collect(count: Int, seconds: Long = 20): List<String> {
        val lines = ArrayList<String>()
        // One deadline for the whole wait: each poll waits only for the time left, and a poll that
        // returns null at the deadline stops the loop; with count 0 the loop is skipped and an
        // empty list is returned at once.
        val end = System.currentTimeMillis() + seconds * 1000
        while (lines.size < count) {
            lines.add(output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break)
        }
        return lines
    }

    fun clear() = output.clear()

    /** Makes [qq] the bot's master, after a first message has created the bot. */
    fun master(qq: String) {
        // A long wait, since this may be the event that first creates the bot.
        send("friend $qq Boss .r 1d6", seconds = 60)
        dice.writeDiceConfig("MASTER_QQ", qq)
    }

    /** A line from [who] (qq[:admin|:owner]) in group [g]; the "-> " lines printed. */
    fun say(g: Int, who: String, text: String, count: Int = 1, seconds: Long = 10) =
        send("group $g $who N${who.substringBefore(':')} $text", count, seconds)

    /** The single line of [lines], sent to [to] (`group g` or `friend qq`), without its "-> to: " prefix. */
    fun only(lines: List<String>, to: String): String {
        // Exactly one line, addressed to the expected target, or the test fails with the lines it
        // got.
        assertEquals(1, lines.size, lines.toString())
        assertTrue(lines[0].startsWith("-> $to: "), lines.toString())
        return lines[0].removePrefix("-> $to: ")
    }

    /** The single reply in group [g] to a line from [who]. */
    fun one(g: Int, who: String, text: String) = only(say(g, who, text), "group $g")
}
