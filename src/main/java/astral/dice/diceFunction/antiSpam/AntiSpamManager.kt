/*
 * Keeps one AntiSpam counter per sender-and-group pair, and every counter shares a single
 * AntiSpamConfig, so changing a limit affects all of them at once. commit creates the counter on
 * first use and records the message. detect asks that counter whether it is over the limit. It
 * returns false when the global switch is off or no counter exists yet. Settings are read from the
 * config text once at construction and written back after each setter.
 */
package astral.dice.diceFunction.antiSpam

import astral.dice.diceFunction.ConfigSolver
import astral.dice.receive.MessageReceived
import javax.util.AutoRecycleHashMap
import org.json.JSONObject

class AntiSpamManager(private val configSolver: ConfigSolver) {

    companion object {
        const val MAX_ANTI_SPAM_DURING = 300
        private fun getId(msg : MessageReceived) : String {
            // triggerId 42 in group 7 gives "42_7", so one sender is limited separately in each
            // group.
            return "${msg.triggerId}_${msg.group}"
        }
    }

    private var messageReceivedLimitationEnabled = true//全局开关
    /**
     * 每个人的每个群
     */
    private val messageReceivedLimitedForEveryone = AutoRecycleHashMap<String, AntiSpam>(300)
    private val antiSpamConfig = AntiSpamConfig()

    /**
     * 注册
     */
    fun commit(msg : MessageReceived) {
        val identity = getId(msg)
        val antiSpam = messageReceivedLimitedForEveryone[identity] ?: AntiSpam(antiSpamConfig).apply {
            messageReceivedLimitedForEveryone[identity] = this
        }
        antiSpam.commit()
    }

    /**
     * 用于检测是否被限制
     */
    fun detect(msg : MessageReceived) : Boolean {
        val identity = getId(msg)
        return if (messageReceivedLimitationEnabled) {
            // AntiSpam.detect() increments detectNum when limited, so every call here changes what
            // isLimitedFirst later reports.
            messageReceivedLimitedForEveryone[identity]?.detect() == true
        }else {
            false
        }
    }

    fun getAntiSpamObject(msg : MessageReceived) : AntiSpam? {
        val identity = getId(msg)
        return messageReceivedLimitedForEveryone[identity]
    }
    private fun inputConfig(){
        try {
            val json = JSONObject(configSolver.readConfigText())
            antiSpamConfig.limitedTimes = json.optInt("AntiSpamLimitedTimes", antiSpamConfig.limitedTimes)
            // The duration is kept in milliseconds, the same unit outputConfig writes. Any read or
            // parse failure is swallowed and keeps the current values.
            antiSpamConfig.limitedDuring = json.optLong("AntiSpamLimitedDuring", antiSpamConfig.limitedDuring)
            messageReceivedLimitationEnabled = json.optBoolean("messageReceivedLimitationEnabled", true)
        } catch (_: Throwable) {
        }
    }
    private fun outputConfig(){
        // Starts from the existing config text so that keys belonging to other settings survive
        // the rewrite.
        val json = JSONObject(configSolver.readConfigText())
        json.put("AntiSpamLimitedTimes", antiSpamConfig.limitedTimes)
        json.put("AntiSpamLimitedDuring", antiSpamConfig.limitedDuring)
        json.put("messageReceivedLimitationEnabled", messageReceivedLimitationEnabled)
        configSolver.writeConfigText(json.toString())
    }
    /**
     * 设置开关
     */
    fun setMessageReceivedLimitationEnabled(enable : Boolean) {
        messageReceivedLimitationEnabled = enable
        outputConfig()
    }
    fun setAntiSpamLimitedTimes(times : Int) {
        antiSpamConfig.limitedTimes = times
        outputConfig()
    }
    fun setAntiSpamLimitedDuring(during : Int) {
        // Takes seconds; AntiSpamConfig converts them to milliseconds before saving.
        antiSpamConfig.setLimitedDuring(during)
        outputConfig()
    }
    init {
        inputConfig()
    }
}
