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
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Mirai Console with the plug-in and the QQ stand-in in the test JVM, started once on first use
 * (the console is a per-JVM singleton). [send] takes the same lines as run.sh's standard input.
 */
object StandInHarness {
    private val output = LinkedBlockingQueue<String>()

    private val standIn: QQStandIn by lazy {
        val root = Files.createTempDirectory("console").toFile()
        seedConsoleRoot(root)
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
        output.clear()
        runBlocking { standIn.handle(line) }
        return collect(count, seconds)
    }

    fun collect(count: Int, seconds: Long = 20): List<String> {
        val lines = ArrayList<String>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (lines.size < count) {
            lines.add(output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: break)
        }
        return lines
    }

    fun clear() = output.clear()
}
