/*
 * Checks that settings, player cards and failed log uploads are kept in the bot's H2 database and
 * read back by a fresh DiceFunctions built over the same data folder, plus the admin HTTP config
 * API. restart is the central helper: it closes every database handle, proves with a direct JDBC
 * session that no other session is open, builds a new DiceFunctions and then reopens the old
 * handles so they keep working. restarted lists every instance built here, because each later
 * restart must close their handles too.
 */
package astral.dice

import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.database.entity.data.FailedMissionData
import diceserver.DiceServerStandIn
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import qq.StandInHarness
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.sql.DriverManager

/** Issue 4: settings, cards and failed log uploads kept in the bot's H2 file across a restart. */
class StorageTest {
    private val h = StandInHarness

    /**
     * Every line comes from user 35401 in group 25401, waiting up to 60 seconds.
     */
    private fun say(text: String, count: Int = 1) = h.send("group 25401 35401 Dave $text", count, 60)

    /**
     * Calls the DiceConfig endpoint for bot 10000 and parses the answer as JSON.
     */
    private fun api(query: String) = JSONObject(URL("${DiceManager.getRPC()}/DiceConfig?bid=10000&$query").readText())

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * A restart over the same data folder: every open handle on the bot's database (the bot's and
     * those of earlier restarts) is closed first, so the fresh functions re-read the H2 file.
     */
    private fun restart(): DiceFunctions {
        val all = listOf(h.dice.diceFunction) + restarted
        all.forEach { it.diceDatabaseManager.close() }
        // no session but this probe's: H2 has closed the file and opens it afresh
        DriverManager.getConnection("jdbc:h2:${all[0].file("data/DiceData").absolutePath};IFEXISTS=TRUE", "sa", "").use {
            val rs = it.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")
            // A count of 1 means the probe's own session is the only one.
            assertTrue(rs.next() && rs.getInt(1) == 1)
        }
        try {
            // The new instance reuses the first instance's intent event and bot id, so it reads
            // the same data folder.
            return DiceFunctions(all[0].diceIntentEvent, all[0].botId).also { restarted.add(it) }
        } finally {
            // earlier instances keep their schedules, so they stay usable
            all.forEach { it.diceDatabaseManager.initDatabase() }
        }
    }

    private companion object {
        val restarted = ArrayList<DiceFunctions>()
    }

    /**
     * Binds port 0 so the system picks a free port, then releases it; nothing listens there
     * afterwards.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun failedUploads() = h.dice.diceFunction.diceDatabaseManager.database.results(FailedMissionData::class.java)
        .filter { it.param["group"] == "25401" }

    @Test
    fun configApiWriteIsReadByTheNextMessage() {
        // A first line from the group before the API is used.
        say(".r 1")
        // Code 0 means the write was accepted; the read returns the stored value under its key.
        assertEquals(0, api("sub=write&key=SENTENCE_JRRP&value=${enc("今日运势{jrrp}点")}").getInt("code"))
        assertEquals("今日运势{jrrp}点", api("sub=read&key=SENTENCE_JRRP").getJSONObject("data").getJSONObject("results")["SENTENCE_JRRP"])
        assertTrue(say(".jrrp").single().matches(Regex("-> group 25401: 今日运势\\d+点")))
        // A write without a key answers with code 114516.
        assertEquals(114516, api("sub=write").getInt("code"))
        // A write with a key but no value brings back the default sentence, checked on the next
        // line.
        api("sub=write&key=SENTENCE_JRRP")
        assertTrue("今天人品" in say(".jrrp").single())
    }

    @Test
    fun settingAndCardSurviveARestart() {
        h.dice.writeDiceConfig("MASTER_QQ", "35401")
        say(".st 侦查65")
        say(".system censorship on")
        try {
            val fresh = restart()
            assertTrue(fresh.diceConfig.USE_SYSTEM_FORBIDDEN_WORDS)
            assertEquals("35401", fresh.diceConfig.MASTER_QQ)
            // The card value was written by the first instance and is read by the fresh one after
            // the restart.
            assertEquals(65, fresh.dicePlayerCardManager.getCurrentPlayer("35401", "25401").readProperty("侦查"))
        } finally {
            say(".system censorship off")
            h.dice.writeDiceConfig("MASTER_QQ", "")
        }
    }

    @Test
    fun importedSettingsSurviveARestart() {
        assertTrue(h.dice.diceFunction.diceConfig.import("""{"SENTENCE_JRRP":"导入{jrrp}"}"""))
        try {
            assertEquals("导入{jrrp}", restart().diceConfig.getGlobalInfo("SENTENCE_JRRP"))
        } finally {
            h.dice.writeDiceConfig("SENTENCE_JRRP", "")
        }
    }

    @Test
    fun damagedDatabaseIsRestoredFromItsBackup() {
        h.say(28301, "38301", ".st 侦查67")
        val db = h.dice.diceFunction.diceDatabaseManager
        // ensureSecurity must succeed before the schema is damaged by dropping a column.
        assertTrue(db.ensureSecurity())
        db.database.sql("ALTER TABLE TABLE_TEAM DROP COLUMN owner").execute()
        // After the restart the card value 67 must still be readable.
        assertEquals(67, restart().dicePlayerCardManager.getCurrentPlayer("38301", "28301").readProperty("侦查"))
    }

    @Test
    fun failedLogUploadIsRetriedAfterARestart() {
        say(".r 1")
        // Nothing listens on this port, so the upload at the end of the log fails and a
        // FailedMissionData row is kept.
        h.dice.writeDiceConfig("DICE_SERVER", "http://127.0.0.1:${freePort()}")
        say(".log on 存档测试")
        say("调查员推开了门", 0)
        // Three lines are collected and one of them must report the failed upload.
        val end = say(".log end", 3)
        assertTrue(end.any { "上传失败" in it }, end.toString())
        assertEquals(1, failedUploads().size)

        val port = freePort()
        // A real upload target is started on a new port before the restart, so the retry has
        // somewhere to go.
        DiceServerStandIn.main(arrayOf("$port", Files.createTempDirectory("diceserver").toString()))
        h.dice.writeDiceConfig("DICE_SERVER", "http://127.0.0.1:$port")
        h.clear()
        restart()
        // The restarted instance retries the stored upload and reports it within 30 seconds.
        val retried = h.collect(1, 30).single()
        val url = Regex("【重试上传成功】日志文件《存档测试》已上传至:(\\S+)").find(retried)!!.groupValues[1]
        // The uploaded log must contain the line typed during the session.
        assertTrue("调查员推开了门" in URL(url).readText())
        // the row is deleted right after the message is sent
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until the stored row is gone.
        while (failedUploads().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(failedUploads().isEmpty())
        h.dice.writeDiceConfig("DICE_SERVER", "")
    }
}
