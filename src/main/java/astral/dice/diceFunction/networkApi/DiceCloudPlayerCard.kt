/*
 * Keeps player cards in sync with a remote card server through form POSTs to the current server's
 * trpg.php endpoint. Each POST names an action in the type field and adds the bot id, card owner
 * and card name. A card counts as online while it has a cloudConfig, which stores the last server
 * update time and when that time was last checked. registerOnline pulls, pushes or reports a
 * conflict; update downloads only when the server's time differs from the stored one, and database
 * writes go through DatabaseManager.
 */
package astral.dice.diceFunction.networkApi

import astral.dice.DiceIntentEvent
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.storage.DicePlayerCardManager
import astral.dice.network.HttpHelper

import com.google.gson.JsonParser

import org.json.JSONObject

class DiceCloudPlayerCard(private val diceFunctions: DiceFunctions) {

    private val databaseManager: DatabaseManager by lazy {
        diceFunctions.diceDatabaseManager
    }
    /**
     * This is a getter, so every request uses whichever server diceFunctions reports at that
     * moment.
     */
    private val host: String
        get() = diceFunctions.diceServer.currentServer

    private val botId: String = diceFunctions.botId
    private val diceIntentEvent: DiceIntentEvent = diceFunctions.diceIntentEvent

    private val dicePlayerCardManager: DicePlayerCardManager by lazy {
        diceFunctions.dicePlayerCardManager
    }

    private fun getOnlinePlayers(owner: String): List<PlayerCardData> {
        return dicePlayerCardManager.getPlayers(owner).filter { it.cloudConfig != null }
    }

    /**
     * 上传已有
     */
    fun registerOnline(player: PlayerCardData, mode: DiceCloudPlayerCardSyncMode): ErrorInfo {
        // Names over 20 characters are refused before the card or its cloud config is touched.
        if (player.playerName.length > 20) {
            return ErrorInfo.FAILURE_CARD_NAME_TOO_LONG
        }
        // The new config exists only on the in-memory card; a successful database update below is
        // what saves it.
        if (player.cloudConfig == null) {
            player.cloudConfig = PlayerCardData.CloudConfig()
        }
        return when (mode) {
            DiceCloudPlayerCardSyncMode.PULL -> {
                val data = download(player) ?: return ErrorInfo.FAILURE_SERVER_ERROR
                // download returns an empty card when the server answers with a non-zero code or
                // sends no properties, so an empty result is reported as not found.
                if (data.properties.size == 0) return ErrorInfo.FAILURE_CARD_NOT_FOUND
                player.merge(data)
                if (databaseManager.update(player)) ErrorInfo.SUCCESS else ErrorInfo.FAILURE
            }

            DiceCloudPlayerCardSyncMode.PUSH -> {
                // The database is written only after the upload succeeds, and a failure of either
                // step is reported as a server error.
                if (upload(player) && databaseManager.update(player)) ErrorInfo.SUCCESS
                else ErrorInfo.FAILURE_SERVER_ERROR
            }

            DiceCloudPlayerCardSyncMode.ASK -> {
                // No request is made here; the message asks the user to choose pc pull or pc push.
                ErrorInfo.FAILURE_DATA_CONFLICTED
            }
        }
    }

    /**
     * 宣布离线
     */
    fun registerOffline(player: PlayerCardData): Boolean {
        // Returns false only when the card was already offline. The result of the database update
        // is not checked.
        if (player.cloudConfig == null) return false
        player.cloudConfig = null
        databaseManager.update(player)
        return true
    }

    /**
     * 更新
     */
    fun update(player: PlayerCardData): Boolean {
        player.cloudConfig ?: return false
        val lastUpdateTime = getLastUpdateTime(player)
        // Nothing is downloaded when the server's time equals the stored one or the lookup yields
        // 0.
        if (lastUpdateTime == 0L || player.cloudConfig!!.lastUpdateTime == lastUpdateTime) {
            return true
        }
        // The merged card is not written to the database here, and the stored update time is left
        // unchanged.
        val data = download(player) ?: return false
        player.merge(data)
        return true
    }

    /**
     * 上传
     */
    private fun upload(player: PlayerCardData): Boolean {
        val cloudConfig = player.cloudConfig ?: return false
        val postData = HashMap<String, String>()
        postData["type"] = "upload"
        postData["dice_id"] = botId
        postData["pc_id"] = player.owner
        postData["pc_name"] = player.playerName
        val jsonObject = JSONObject()
        player.properties.forEach {
            jsonObject.put(it.name, it.value)
        }
        postData["pc_data"] = jsonObject.toString()
        try {
            val ret = HttpHelper.postData("$host/trpg.php?m=cloud_pc", postData, null)
            val json = JSONObject(ret)
            // On code 0, the server's time becomes the stored update time. A rejection, a network
            // error or an unparsable reply instead stores the local time in seconds and returns
            // false.
            if (json.getInt("code") == 0) {
                cloudConfig.lastUpdateTime = json.getLong("time")
                return true
            }
        } catch (e: Throwable) {
            // handled below like a rejected upload
        }
        cloudConfig.lastUpdateTime = System.currentTimeMillis() / 1000
        return false
    }

    /**
     * 删除
     */
    fun delete(player: PlayerCardData): Boolean {
        // Unlike upload, this needs no cloud config, and it returns true only when the server
        // answers with code 0.
        val postData = HashMap<String, String>()
        postData["type"] = "delete"
        postData["dice_id"] = botId
        postData["pc_id"] = player.owner
        postData["pc_name"] = player.playerName
        return try {
            val ret = HttpHelper.postData("$host/trpg.php?m=cloud_pc", postData, null)
            val json = JSONObject(ret)
            json.getInt("code") == 0
        } catch (e: Throwable) {
            false
        }
    }

    private fun getLastUpdateTime(player: PlayerCardData): Long {
        val cloudConfig = player.cloudConfig ?: return 0L
        var ts = System.currentTimeMillis() / 1000
        val postData = HashMap<String, String>()
        postData["type"] = "lastTime"
        postData["dice_id"] = botId
        postData["pc_id"] = player.owner
        postData["pc_name"] = player.playerName
        // The server is asked at most once per 600 seconds per card: with lastCheckTime 1000, a
        // call at 1500 returns the stored time, while a call at 1700 queries the server.
        // lastCheckTime is set before the request, so a failed query also waits out the interval.
        return if (ts - cloudConfig.lastCheckTime > 600) {
            cloudConfig.lastCheckTime = ts
            try {
                val ret = HttpHelper.postData("$host/trpg.php?m=cloud_pc", postData, null)
                val json = JsonParser.parseString(ret).asJsonObject
                if (json["code"].asInt == 0) json["time"].asLong else cloudConfig.lastUpdateTime
            } catch (e: Throwable) {
                cloudConfig.lastUpdateTime
            }
        } else cloudConfig.lastUpdateTime
    }

    private fun download(player: PlayerCardData): PlayerCardData? { // null -> 失败
        val postData = HashMap<String, String>()
        postData["type"] = "download"
        postData["dice_id"] = botId
        postData["pc_id"] = player.owner
        postData["pc_name"] = player.playerName
        val data = PlayerCardData.create(player.owner, player.playerName)
        try {
            val ret = HttpHelper.postData("$host/trpg.php?m=cloud_pc", postData, null)
            val json = JsonParser.parseString(ret).asJsonObject
            if (json["code"].asInt == 0) {
                // content is itself a JSON string mapping property names to values. A non-integer
                // value throws, which makes download return null.
                val kvData = JsonParser.parseString(json["content"].asString).asJsonObject
                kvData.keySet().forEach {
                    data.properties.add(PlayerCardData.Property(it, kvData[it].asInt))
                }
            }
            return data
        } catch (e: Throwable) {
            return null
        }
    }

    enum class ErrorInfo {
        SUCCESS,
        FAILURE,
        FAILURE_SERVER_ERROR,
        FAILURE_DATA_CONFLICTED,
        FAILURE_CARD_NOT_FOUND,
        FAILURE_CARD_NAME_TOO_LONG,
        ;

        override fun toString(): String {
            return when (this) {
                SUCCESS -> {
                    "设置成功"
                }

                FAILURE -> {
                    "未知错误"
                }

                FAILURE_SERVER_ERROR -> {
                    "服务器通讯异常"
                }

                FAILURE_DATA_CONFLICTED -> {
                    "人物卡冲突，请手动选择 pc pull（覆盖本地），或 pc push（覆盖服务器）"
                }

                FAILURE_CARD_NAME_TOO_LONG -> {
                    "人物卡名字太长"
                }

                FAILURE_CARD_NOT_FOUND -> {
                    "人物卡无论是本地还是云端都没有找到"
                }
            }
        }
    }
}
