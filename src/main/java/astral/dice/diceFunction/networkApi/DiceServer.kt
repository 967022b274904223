/*
 * Talks to the dice cloud server over HTTP. It uploads a log file and queries rule entries, both
 * at trpg.php with an m parameter. The address comes from global config, with a system property as
 * fallback. It is trimmed and stripped of trailing slashes, so "$host/trpg.php" never has a
 * doubled slash. An empty address means there is no server.
 */
package astral.dice.diceFunction.networkApi

import astral.dice.diceFunction.DiceFunctions
import astral.dice.network.HttpHelper
import java.io.File
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 骰子云服务: 日志上传, 规则查询; 云端人物卡见 DiceCloudPlayerCard.
 */
class DiceServer(val diceFunctions: DiceFunctions) {
    /**
     * 服务器地址(无结尾斜杠), 全局配置 DICE_SERVER, 未设置时取系统属性 zhao.dice.server.
     */
    val currentServer: String
        get() = diceFunctions.diceConfig.getGlobalInfo("DICE_SERVER", System.getProperty("zhao.dice.server", ""))
            .trim().trimEnd('/')

    /**
     * Built with the server, so retries queued before a restart are picked up again.
     */
    val diceServerFailedMissionSolver = DiceServerFailedMissionSolver(this)

    /**
     * code 0 = 成功, message 为日志地址; 否则 message 为原因.
     */
    class Response(val code: Int, val message: String)

    /**
     * Sends the log text as the raw body. Returns null when the server gives no usable answer, so
     * the caller queues a retry.
     */
    fun logFileUpload(file: File, customName: String, group: String): Response? {
        val host = currentServer
        // An unset server gives a failure Response, not null, so nothing is queued for retry.
        if (host.isEmpty()) return Response(-1, "未设置骰子服务器地址(DICE_SERVER)")
        val url = "$host/trpg.php?m=log_upload&dice_id=${encode(diceFunctions.botId)}" +
                "&group=${encode(group)}&name=${encode(customName)}"
        return try {
            // Network errors, non-JSON replies and a missing code all land in the catch and return
            // null. A missing message becomes "".
            val json = JSONObject(HttpHelper.postData(url, file.readText(), null))
            Response(json.getInt("code"), json.optString("message"))
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * 联机查询规则条目, 失败或未收录时返回 null.
     */
    fun ruleQuery(rule: String, keyword: String): String? {
        val host = currentServer
        if (host.isEmpty()) return null
        return try {
            val postData = mapOf("rule" to rule, "keyword" to keyword)
            val json = JSONObject(HttpHelper.postData("$host/trpg.php?m=rules", postData, null))
            // A non-zero code gives null. A success without content throws in getString, which the
            // catch also turns into null.
            if (json.getInt("code") == 0) json.getString("content") else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Form encoding: spaces become "+", and other text is percent-encoded as UTF-8.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
