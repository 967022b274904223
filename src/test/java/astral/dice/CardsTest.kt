package astral.dice

import org.junit.jupiter.api.Test
import qq.StandInHarness

class CardsTest {
    private val h = StandInHarness

    @Test
    fun explore() {
        h.send("friend 34998 Someone .r 1d6", seconds = 60)
        h.dice.writeDiceConfig("MASTER_QQ", "34999")
        val lines = java.io.File("/tmp/explore/in.txt").readLines()
        val out = StringBuilder()
        for (l in lines) {
            if (l.isBlank()) continue
            val r = h.send(l, count = 5, seconds = 3)
            out.append(">> ").append(l).append('\n')
            r.forEach { out.append(it).append('\n') }
        }
        java.io.File("/tmp/explore/out.txt").writeText(out.toString())
    }
}
