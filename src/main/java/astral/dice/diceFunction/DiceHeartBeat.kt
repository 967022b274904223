/*
 * Posts a status packet for the bot to a configured address on a background thread at a fixed
 * interval. The constructor reads the address, token and enable flag from the solver's config text
 * and starts the thread if enabled. Each setter changes one field and writes all three keys back.
 * The thread holds only a weak reference to its owner and checks each cycle that it is still the
 * owner's current thread, so stop() or garbage collection ends it at its next wake-up.
 */
package astral.dice.diceFunction

import astral.dice.ExceptionUtil
import astral.dice.network.HttpHelper
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import org.json.JSONObject

@Suppress("unused")
class DiceHeartBeat (
        private val configSolver: ConfigSolver
        ) {
    private var enable: Boolean = false
    private var postAddress: String = ""
    private var token: String = ""
    private var thread: ThreadHeartbeat? = null
    private val logBuilder = LogBuilder().limit(20)

    init {
        inputConfig()
        if (enable) {
            start()
        }
    }

    /**
     * These getters read through ConfigSolver on every access, so each packet carries the current
     * values.
     */
    private val botId:String
        get() = configSolver.botId
    private val kernelVersion:String
        get() = configSolver.diceFunctions.botVersionBrief()
    private val diceName:String
        get() = configSolver.diceName
    /**
     * A newline-separated list such as "a\nb" is sent as "a,b".
     */
    private val masters:String
        get() = configSolver.masters.replace("\n",",")

    private fun inputConfig()
    {
        logBuilder.append(3, "Loading the heartbeat config...")
        // Any failure here is only logged, and fields not yet assigned keep their defaults; enable
        // stays false, so no thread starts.
        try {
            val jsonObject = JSONObject(configSolver.readConfigText())
            postAddress = jsonObject.optString("PostAddress", "http://api.dice.center/dicestatusup/")
            token = jsonObject.optString("Token")
            enable = jsonObject.optBoolean("Enable")
        }
        catch (e: Throwable) {
            logBuilder.append(3, "A error about loading config")
        }
        logBuilder.append(3, "Done!")
    }

    private fun outputConfig()
    {
        logBuilder.append(3, "Saving the heartbeat config...")
        // The existing text is parsed and updated, so keys other than these three survive the
        // write; a parse failure is not caught and reaches the calling setter.
        val jsonObject = JSONObject(configSolver.readConfigText())
        jsonObject.run {
            put("PostAddress", postAddress)
            put("Token", token)
            put("Enable", enable)
        }
        configSolver.writeConfigText(jsonObject.toString())
        logBuilder.append(3, "Done!")
    }

    fun setPostAddress(address: String)
    {
        postAddress = address
        outputConfig()
    }

    fun setToken(key: String)
    {
        token = key
        outputConfig()
    }

    fun setEnable(en: Boolean): Boolean {
        // Enabling with an empty address or token is refused without changing any state; disabling
        // always succeeds.
        if (en) {
            if (postAddress.isEmpty())
                return false
            if (token.isEmpty())
                return false
        }
        // Only a real change of state starts or stops the thread.
        if (enable && !en) {
            stop()
        }
        else if (!enable && en) {
            start()
        }
        enable = en
        outputConfig()
        return true
    }

    @Suppress("unused")
    fun getRuntimeLog(): String {
        return logBuilder.build()
    }

    private fun start() {
        if (thread == null) {
            logBuilder.append(3, "Starting heartbeat thread...")
            thread = ThreadHeartbeat(WeakReference(this))
            Thread(thread).start()
            logBuilder.append(3, "Started heartbeat thread")
        }
    }

    private fun stop()
    {
        logBuilder.append(3, "Stopping heartbeat thread...")
        thread = null
    }

    class ThreadHeartbeat(private val context: Reference<DiceHeartBeat>) : Runnable {
        companion object {
            // Heartbeat interval in seconds
            const val INTERVAL = 300L
        }

        override fun run() {
            context.get()?.logBuilder?.append(3, "Heartbeat thread started!")
            while (true) {
                // The loop also ends once the owner has been garbage collected.
                val diceHeartBeat = context.get() ?: break
                // The owner stopped or replaced this thread
                if (diceHeartBeat.thread !== this) break
                val isGlobalOn = true //默认地球骰

                val postData: MutableMap<String, Any> = hashMapOf(
                        "token" to diceHeartBeat.token,
                        "user_id" to diceHeartBeat.botId,
                        "time_ts" to System.currentTimeMillis(),
                        "version" to diceHeartBeat.kernelVersion,
                        "name" to diceHeartBeat.diceName,
                        "masterid" to diceHeartBeat.masters,
                        "interval" to INTERVAL + 30,
                        "isGlobalon" to isGlobalOn,
                        "isPublic" to true,
                        "isVisible" to true)

                try {
                    diceHeartBeat.logBuilder.append(3, "Posting heartbeat packet...")
                    val option = HttpHelper.OptionInfo()
                    option.userAgent = "Network Util for ${diceHeartBeat.kernelVersion}"
                    option.cookies = ""
                    option.referer = ""
                    val ret = HttpHelper.postData(diceHeartBeat.postAddress, postData, option)
                    diceHeartBeat.logBuilder.append(3, "Server response:$ret")
                } catch (e: Throwable) {
                    diceHeartBeat.logBuilder.append(0, "A Error about posting heartbeat:")
                    diceHeartBeat.logBuilder.append(3, ExceptionUtil.getStackTraceString(e))
                }
                // 300 × 1000 = 300000 milliseconds between packets.
                Thread.sleep(INTERVAL * 1000)
            }
        }
    }
}
