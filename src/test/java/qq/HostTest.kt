/*
 * Checks the plug-in's link to the platform end to end: replies in group and friend chats, nudge
 * and invite events, message codes turned into separate parts, a bot configured through the admin
 * API before its first event, and the ping endpoint. Each test sends a line through StandInHarness
 * or a second QQStandIn and reads the "-> " lines printed back.
 */
package qq

import astral.dice.DiceIntentEvent
import astral.dice.DiceManager
import astral.dice.DiceMessageSource
import astral.dice.receive.MessageReceived
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HostTest {
    private val h = StandInHarness

    @Test
    fun rollIsAnsweredInGroupAndFriendChat() {
        val group = h.send("group 20001 30001 Alice .r 3d6", seconds = 60)
        assertTrue(group.single().startsWith("-> group 20001: ") && "3d6" in group.single(), group.toString())
        val friend = h.send("friend 30002 Bob .r 3d6")
        assertTrue(friend.single().startsWith("-> friend 30002: ") && "3d6" in friend.single(), friend.toString())
    }

    @Test
    fun nudgeAndInviteAreMapped() {
        // A first line from the group, sent without waiting, before the nudge greeting is set.
        h.send("group 20001 30001 Alice hello", count = 0, seconds = 0)
        h.dice.writeDiceConfig("DICE_NUDGE_QQ_SAY", "别戳了{user}")
        // {user} in the nudge sentence becomes the nudging member's name.
        assertEquals(listOf("-> group 20001: 别戳了Alice"), h.send("nudge 20001 30001"))
        val answer = h.send("invite 20005 30001").single()
        // Either answer passes, since whether an invite is accepted depends on the settings in
        // force.
        assertTrue(answer == "-> accept invite 20005" || answer == "-> ignore invite 20005", answer)
    }

    @Test
    fun outgoingCodesBecomeMessageParts() {
        h.send("group 20001 30001 Alice hello", count = 0, seconds = 0)
        val functions = h.dice.diceFunction
        // Writes the files that the PICTURE and VOICE codes below refer to.
        functions.file("pictures").resolve("map.png").writeBytes(byteArrayOf(1, 2, 3))
        functions.file("voices").resolve("v.amr").writeBytes(byteArrayOf(4, 5, 6))
        h.clear()
        // AT with a number becomes a mention, PICTURE stays inline, SPLIT starts a new message, AT
        // with a non-number stays as text, and the voice and the text after it each go out as
        // separate messages, so four messages are expected.
        functions.diceIntentEvent.sendMessage(
            "hi #{AT-30001} look#{PICTURE-map.png}#{SPLIT}second #{AT-x}#{VOICE-v.amr}尾",
            MessageReceived.buildMessageEmptyEvent(functions, "20001"),
            DiceMessageSource(DiceMessageSource.Type.GROUP, "20001")
        )
        assertEquals(listOf("-> group 20001: hi @30001 look[image map.png]", "-> group 20001: second #{AT-x}",
            "-> group 20001: [voice v.amr]", "-> group 20001: 尾"), h.collect(4))
    }

    @Test
    fun botSetUpThroughTheAdminApiBeforeItsFirstEventAnswers() {
        h.bot
        // Bot 10001 is configured through the API before any event for it exists.
        assertTrue("\"success\":true" in URL("${DiceManager.getRPC()}/DiceConfig?bid=10001&sub=write&key=DICE_NUDGE_QQ_SAY&value=poke").readText())
        val lines = LinkedBlockingQueue<String>()
        // A second QQStandIn for bot 10001 with its own queue, separate from the harness output.
        val other = QQStandIn(10001) { lines.add(it) }
        runBlocking { other.handle("group 20001 30001 Alice .r 3d6") }
        val roll = lines.poll(60, TimeUnit.SECONDS)
        assertTrue(roll != null && roll.startsWith("-> group 20001: ") && "3d6" in roll, roll)
        runBlocking { other.handle("nudge 20001 30001") }
        assertEquals("-> group 20001: poke", lines.poll(20, TimeUnit.SECONDS))
    }

    @Test
    fun botWhoseEventClassInheritsTheInterfaceIsCreated() {
        h.bot
        // Passes if createDice accepts an event object whose class only inherits the interface.
        DiceManager.createDice(38150L, object : InheritedIntent() {})
    }

    private open class InheritedIntent : DiceIntentEvent

    @Test
    fun adminApiAnswers() {
        h.send("friend 30002 Bob hello", count = 0, seconds = 0)
        val ping = URL("${DiceManager.getRPC()}/DicePing").readText()
        // The ping answer must name bot 10000.
        assertTrue("\"botId\":10000" in ping, ping)
    }
}
