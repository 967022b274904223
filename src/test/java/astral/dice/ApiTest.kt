/*
 * Calls the dice's admin HTTP API at DiceManager.getRPC() and checks the JSON answers together
 * with their effects on the running dice. api adds bid=10000 and URL-encodes every value. data
 * asserts success with code 0 and returns the data object. Messages in group 26951 show that
 * changes made over HTTP reach chat replies. start sends one group message first, allowing up to
 * 60 seconds, so the dice is running before any API call.
 */
package astral.dice

import astral.dice.diceFunction.storage.DiceConfig
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.mirai.zhao.pluginLib.PluginUtil
import qq.StandInHarness
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The admin HTTP API: settings list, keyword table, file manager and the admin page. */
class ApiTest {
    private val h = StandInHarness

    private fun api(path: String, vararg params: Pair<String, String>): JSONObject {
        // Example: api("X", "sub" to "a b") requests X?bid=10000&sub=a+b.
        val query = (listOf("bid" to "10000") + params).joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        return JSONObject(URL("${DiceManager.getRPC()}/$path?$query").readText())
    }

    private fun data(answer: JSONObject): JSONObject {
        assertTrue(answer.getBoolean("success") && answer.getInt("code") == 0, answer.toString())
        return answer.getJSONObject("data")
    }

    /**
     * Speaks in group 26951 as user 36951 with the nick Api and waits for one line.
     */
    private fun say(text: String, seconds: Long = 10) = h.send("group 26951 36951 Api $text", 1, seconds)

    @Test
    fun configListNamesOnlyRealSettings() {
        val sections = data(api("DiceConfig", "sub" to "list")).getJSONObject("configs")
        // Each section is an array of rows, and the first element of each row is the setting's
        // key.
        val keys = sections.keySet().flatMap { s -> sections.getJSONArray(s).map { (it as org.json.JSONArray).getString(0) } }
        assertTrue("MASTER_QQ" in keys && "DICE_ADD_FRIEND" in keys, keys.toString())
        // getMethod throws NoSuchMethodException when DiceConfig has no getter for a listed key,
        // which fails the test.
        keys.forEach { DiceConfig::class.java.getMethod("get$it") }
        // Without bid the call is not successful.
        assertFalse(JSONObject(URL("${DiceManager.getRPC()}/DiceConfig?sub=list").readText()).getBoolean("success"))
    }

    @Test
    fun keywordsAreListedAddedChangedAndDeleted() {
        fun set(uuid: String, content: String, vararg more: Pair<String, String>) = data(api("DiceKeywords", "sub" to "set", "uuid" to uuid,
            "mode" to "MATCH_BLUR", "weight" to "0", "keyword" to "接口词", "content" to content, "legacy" to "false", *more))
        // An empty uuid creates a new entry, and the modified field returns its uuid.
        val uuid = set("", "接口回").getString("modified")
        try {
            assertEquals(listOf("-> group 26951: 接口回"), say("说个接口词"))
            val row = data(api("DiceKeywords", "sub" to "list")).getJSONArray("list").map { it as JSONObject }.single { it.getString("uuid") == uuid }
            assertEquals("接口词|接口回|MATCH_BLUR", "${row["keyword"]}|${row["content"]}|${row["mode"]}")
            // Adding the same keyword again is refused and returns no modified field.
            assertFalse(set("", "重复").has("modified"))
            assertEquals(uuid, set(uuid, "改了").getString("modified"))
            assertEquals(listOf("-> group 26951: 改了"), say("说个接口词"))
            // An unknown mode makes the call fail.
            assertFalse(api("DiceKeywords", "sub" to "set", "uuid" to "", "mode" to "NO_MODE", "weight" to "0").getBoolean("success"))
        } finally {
            // Runs in finally, so a failed assertion still leaves no keyword behind.
            assertEquals(uuid, set(uuid, "", "delete" to "true").getString("modified"))
        }
        assertEquals(emptyList<String>(), say("说个接口词", seconds = 3))
    }

    @Test
    fun fileManagerStaysInTheBotFolder() {
        val root = File(h.dice.diceFunction.root())
        assertEquals(0, api("DiceFileManager", "sub" to "write", "path" to "files/api.txt", "content" to "内容").getInt("code"))
        assertTrue(data(api("DiceFileManager", "sub" to "list", "path" to "files")).getJSONArray("files").any { (it as JSONObject)["name"] == "api.txt" })
        assertEquals("内容", data(api("DiceFileManager", "sub" to "read", "path" to "files/api.txt")).getString("content"))
        // A path that climbs out of the bot folder with .. is refused, and the check that follows
        // confirms nothing was written outside.
        val outside = api("DiceFileManager", "sub" to "write", "path" to "../api-outside.txt", "content" to "x")
        assertFalse(outside.getBoolean("success"))
        assertTrue("路径不在骰娘数据目录内" in outside.getString("errorBrief"))
        assertFalse(File(root.parentFile, "api-outside.txt").exists())
        assertEquals(114516, api("DiceFileManager", "sub" to "delete", "path" to "").getInt("code"))
        assertTrue(data(api("DiceFileManager", "sub" to "delete", "path" to "files/api.txt")).getBoolean("deleted"))
        assertFalse(api("DiceFileManager", "sub" to "read", "path" to "files/api.txt").getBoolean("success"))
    }

    @Test
    fun reloadLoadsNewDeckFiles() {
        api("DiceFileManager", "sub" to "write", "path" to "draw/api.json", "content" to "{\"接口牌\":[\"接口卡\"]}")
        try {
            // A deck file that has been written but not reloaded is unknown to .draw. After reload
            // the deck can be drawn.
            assertTrue(say(".draw 接口牌").single().startsWith("-> group 26951: 找不到指定牌堆"))
            data(api("DiceFileManager", "sub" to "reload"))
            assertTrue("接口卡" in say(".draw 接口牌").single())
        } finally {
            // Deleting and reloading again keeps the deck out of other tests.
            api("DiceFileManager", "sub" to "delete", "path" to "draw/api.json")
            api("DiceFileManager", "sub" to "reload")
        }
    }

    @Test
    fun adminPageIsServedFromWebZip() {
        val page = URL("${DiceManager.getRPC()}/Admin/").openConnection() as HttpURLConnection
        assertEquals(200, page.responseCode)
        assertTrue(page.contentType.startsWith("text/html"), page.contentType)
        val shipped = PluginUtil::class.java.getResourceAsStream("wwwroot/index.html")!!.readBytes()
        // The served page must equal the bundled index.html text, which shows that /Admin/ serves
        // the page packed by PluginUtil.
        assertEquals(shipped.decodeToString(), page.inputStream.readBytes().decodeToString())
    }

    @Test
    fun apiIsReadableOnlyFromItsOwnOrigin() {
        val answer = URL("${DiceManager.getRPC()}/DiceConfig?bid=10000&sub=list").openConnection() as HttpURLConnection
        answer.setRequestProperty("Origin", "http://other.example")
        // Whatever Origin is sent, the allowed origin is the API's own address, so browsers on
        // other sites cannot read the answers.
        assertEquals(DiceManager.getRPC(), answer.getHeaderField("Access-Control-Allow-Origin"))
        val before = data(api("DiceConfig", "sub" to "read", "key" to "DICE_NUDGE_QQ_SAY")).toString()
        val write = java.net.http.HttpRequest.newBuilder(java.net.URI("${DiceManager.getRPC()}/DiceConfig?bid=10000&sub=write&key=DICE_NUDGE_QQ_SAY&value=x"))
            .header("Sec-Fetch-Site", "cross-site").build()
        // A write marked cross-site by Sec-Fetch-Site gets 403, and the read before and after
        // shows the value did not change.
        assertEquals(403, java.net.http.HttpClient.newHttpClient().send(write, java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode())
        assertEquals(before, data(api("DiceConfig", "sub" to "read", "key" to "DICE_NUDGE_QQ_SAY")).toString())
    }

    companion object {
        @BeforeAll
        @JvmStatic
        fun start() {
            StandInHarness.send("group 26951 36951 Api hi", count = 0, seconds = 60)
        }
    }
}
