// Stand-in for the dice cloud server that the DICE_SERVER setting points at, written from its
// callers in astral.dice (DiceServer, DiceCloudPlayerCard). It answers POST /trpg.php with
// m=cloud_pc (cloud player cards), m=log_upload (raw log body, served back under /logs/) and
// m=rules (lookup in a few CoC 7 entries below). Cards and logs are kept in the data folder.
// Usage: DiceServerStandIn <port, 0 = any> <data folder>
package diceserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

object DiceServerStandIn {
    private val rules = mapOf(
        "coc7" to mapOf(
            "成功等级" to "掷出不高于技能值为常规成功，不高于技能值一半为困难成功，不高于五分之一为极难成功。",
            "大成功" to "掷出01即为大成功，是最好的结果，通常带来额外的好处。",
            "大失败" to "技能值低于50时掷出96-100为大失败，技能值50及以上时只有100为大失败。",
            "奖励骰" to "多掷一个十位骰，取较小的十位组成结果；惩罚骰则取较大的十位。两者一一抵消。",
            "孤注一掷" to "检定失败后，玩家说明如何更努力地再试，可以再掷一次；若再次失败，后果更严重。战斗和理智检定不能孤注一掷。",
            "理智检定" to "掷d100与当前理智比较，成功时损失斜杠前的数值，失败时损失斜杠后的数值。",
            "临时疯狂" to "一次损失5点或更多理智时进行智力检定，成功则意识到恐怖的真相，陷入临时疯狂。",
            "幸运" to "非理智、非幸运的检定失败后，可以花费幸运点数一比一地降低掷骰结果。",
        )
    )

    private lateinit var cards: File
    private lateinit var logs: File

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 0
        val data = File(args.getOrNull(1) ?: "diceserver-data")
        cards = File(data, "cards").apply { mkdirs() }
        logs = File(data, "logs").apply { mkdirs() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/trpg.php") { ex ->
            val body = ex.requestBody.readBytes()
            val params = parse(ex.requestURI.rawQuery)
            val answer = try {
                when (params["m"]) {
                    "cloud_pc" -> cloudCard(params + parse(String(body, Charsets.UTF_8)))
                    "log_upload" -> logUpload(ex, body)
                    "rules" -> ruleQuery(params + parse(String(body, Charsets.UTF_8)))
                    else -> fail("未知接口")
                }
            } catch (e: Exception) {
                fail(e.toString())
            }
            reply(ex, 200, "application/json; charset=utf-8", answer.toString().toByteArray())
        }
        server.createContext("/logs/") { ex ->
            val file = File(logs, ex.requestURI.path.substringAfterLast('/'))
            if (file.name.matches(Regex("[0-9a-f-]+\\.txt")) && file.isFile) {
                reply(ex, 200, "text/plain; charset=utf-8", file.readBytes())
            } else reply(ex, 404, "text/plain", "not found".toByteArray())
        }
        server.start()
        println("DICE_SERVER http://127.0.0.1:${server.address.port}")
    }

    private fun cloudCard(params: Map<String, String>): JSONObject {
        val key = listOf("dice_id", "pc_id", "pc_name").joinToString("\n") { params[it] ?: error("缺少参数 $it") }
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        val file = File(cards, digest.joinToString("") { "%02x".format(it) } + ".json")
        val stored = if (file.isFile) JSONObject(file.readText()) else null
        return when (params["type"]) {
            "upload" -> {
                val time = System.currentTimeMillis() / 1000
                val content = JSONObject(params["pc_data"] ?: error("缺少参数 pc_data")).toString()
                file.writeText(JSONObject().put("time", time).put("content", content).toString())
                ok().put("time", time)
            }
            "download" -> stored?.let { ok().put("time", it.getLong("time")).put("content", it.getString("content")) }
            "lastTime" -> stored?.let { ok().put("time", it.getLong("time")) }
            "delete" -> stored?.let { file.delete(); ok() }
            else -> fail("未知操作")
        } ?: fail("人物卡不存在")
    }

    private fun logUpload(ex: HttpExchange, body: ByteArray): JSONObject {
        if (body.isEmpty()) return fail("日志为空")
        val name = "${UUID.randomUUID()}.txt"
        File(logs, name).writeBytes(body)
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
        return ok().put("message", "http://$host/logs/$name")
    }

    private fun ruleQuery(params: Map<String, String>): JSONObject {
        val rule = params["rule"].orEmpty().lowercase().replace(" ", "")
        val keyword = params["keyword"].orEmpty().trim()
        if (keyword.isEmpty()) return fail("缺少关键词")
        val entries = rules.filterKeys { it.startsWith(rule) }.values.flatMap { it.entries }
        val exact = entries.firstOrNull { it.key.equals(keyword, true) }
        val similar = entries.filter { it.key.contains(keyword, true) || keyword.contains(it.key, true) }
        return when {
            exact != null -> ok().put("content", "【${exact.key}】${exact.value}")
            similar.size == 1 -> ok().put("content", "【${similar[0].key}】${similar[0].value}")
            similar.isNotEmpty() -> ok().put("content", "找到多个条目：" + similar.joinToString("、") { it.key })
            else -> fail("未收录")
        }
    }

    private fun parse(query: String?): Map<String, String> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun ok() = JSONObject().put("code", 0)

    private fun fail(message: String) = JSONObject().put("code", 1).put("message", message)

    private fun reply(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
