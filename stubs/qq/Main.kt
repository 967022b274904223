// Start of the QQ stand-in run (see QQStandIn.kt for what it stands in for): starts Mirai Console in
// this process, in the current folder as console root, lets it load the plug-ins in plugins/, then
// reads one line at a time from standard input and feeds it to the stand-in bot.
// System properties: qq.bot (bot id, default 10000), qq.wait (seconds to wait for delayed replies
// at end of input, default 10).
@file:OptIn(ConsoleExperimentalApi::class, ConsoleTerminalExperimentalApi::class)

package qq

import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import net.mamoe.mirai.console.MiraiConsole
import net.mamoe.mirai.console.plugin.PluginManager
import net.mamoe.mirai.console.plugin.id
import net.mamoe.mirai.console.terminal.ConsoleTerminalExperimentalApi
import net.mamoe.mirai.console.terminal.ConsoleTerminalSettings
import net.mamoe.mirai.console.terminal.MiraiConsoleTerminalLoader
import net.mamoe.mirai.console.util.ConsoleExperimentalApi
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import kotlin.system.exitProcess

/**
 * Pre-seeds the console root: the end-user notice already read (else the first start waits for
 * it), and plug-in libraries fetched only from the local Maven repository.
 */
fun seedConsoleRoot(root: File) {
    val config = root.resolve("config/Console").apply { mkdirs() }
    config.resolve("EndUserReadme.yml").takeUnless { it.exists() }?.writeText(
        """
        |data: 
        |  'mirai-console.greeting': 7E D1 E0 3A 02 7C 87 F4 DC 0F 77 22 A7 C4 AE 3C 87 72 99 10 90 44 5A DB A1 EB 5E 99 BF 6F 42 EB
        |  'mirai-console.usage': E2 C1 07 D4 DC F2 F0 82 C9 67 63 E5 8B 7C AD E0 C2 DC 92 EA 6E C2 1A 48 BD 41 1E A5 4B 35 08 89
        |  'mirai-console.issuing': F3 21 05 BE 1A 39 30 7C AC 66 C9 11 E5 4B 92 6E 8E 1A 12 E5 A8 D0 F6 1A 3A 5E D7 CC AF E0 48 2D
        |  'mirai-core.EncryptService.alert': 5F 2C 65 52 BA BD C5 32 26 8A D6 EE 9A 84 84 FA DD 98 3E 0F 99 14 00 C3 8A C5 B9 5D 79 A0 50 E3
        |""".trimMargin()
    )
    config.resolve("PluginDependencies.yml").takeUnless { it.exists() }?.writeText("repoLoc: \n  - 'http://127.0.0.1:9/'\n")
}

fun main() {
    // taken before the console starts, which replaces System.out; standard input is read a byte at a
    // time, so the lines after a reboot stay there for the next console (see run.sh)
    val input = FileInputStream(FileDescriptor.`in`)
    val readLine = {
        val line = ByteArrayOutputStream()
        var b = input.read()
        while (b >= 0 && b != '\n'.code) {
            line.write(b)
            b = input.read()
        }
        if (b < 0 && line.size() == 0) null else line.toString(Charsets.UTF_8)
    }
    val stdout = System.out
    val print: (String) -> Unit = { synchronized(stdout) { stdout.println(it); stdout.flush() } }

    seedConsoleRoot(File("."))
    ConsoleTerminalSettings.noConsole = true
    MiraiConsoleTerminalLoader.startAsDaemon()

    val standIn = QQStandIn(System.getProperty("qq.bot")?.toLong() ?: 10000, print)
    // the plug-in lives in its own class loader; ask it for the admin address it started
    PluginManager.plugins.firstOrNull { it.id == "zhao.dice" }?.let {
        runCatching { it.javaClass.classLoader.loadClass("astral.dice.DiceManager").getMethod("getRPC").invoke(null) }
            .onSuccess { url -> print("-> admin $url/Admin/") }
            .onFailure { e -> print("-> admin address unavailable: $e") }
    } ?: print("-> plug-in zhao.dice is not loaded")

    runBlocking {
        for (line in generateSequence(readLine)) standIn.handle(line)
    }
    Thread.sleep(((System.getProperty("qq.wait")?.toDouble() ?: 10.0) * 1000).toLong())
    MiraiConsole.job.cancel()
    Thread.sleep(1000)
    exitProcess(0)
}
