/*
 * Exposes a script-facing helper object named "Lib" and a newline constant "LINE" to a JavaScript
 * engine. Through the helper, scripts can roll dice, read config and constant values, read and
 * write stored values with tags and expiry, draw, send messages, sleep briefly and fetch URLs.
 * Each of these goes through the CustomBodyRuntime given to init. init must be called on an engine
 * before a script that uses these names is evaluated.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.network.HttpHelper
import javax.script.ScriptEngine

class CustomJSFunctionLib {
    companion object {
        fun init(runtime: CustomBodyRuntime, js: ScriptEngine) {
            // A new Lib is bound to this runtime on every call and replaces any earlier "Lib"
            // binding in the engine.
            val lib = Lib(runtime)
            js.put("Lib", lib)
            js.put("LINE", "\n")
        }
    }

    class Lib(private val runtime: CustomBodyRuntime) {
        fun wget(url: String): String {
            return HttpHelper.getData(url, null)
        }

        fun roll(exp: String): Int {
            val fr = runtime.call.roll(exp)
            return fr.result
        }

        fun rollDetail(exp: String): String {
            val fr = runtime.call.roll(exp)
            // The result is the roll's detail text, an equals sign, then intNumber.
            return fr.detail + "=" + fr.intNumber
        }

        fun getSender(): String {
            return runtime.qq
        }

        fun getGroup(): String {
            return runtime.group
        }

        fun getConfig(key: String): String? {
            // A missing key gives null.
            return runtime.configInfo[key]
        }

        fun getConstant(key: String): String? {
            return runtime.constantValues[key]
        }

        fun getValue(key: String): String {
            return runtime.valuesManager.getValueString(key)
        }

        fun setValue(key: String, value: String) {
            runtime.valuesManager.setValueString(key, value)
        }

        fun setAsSolidValue(key: String) {
            runtime.valuesManager.setAsSolidValue(key)
        }

        fun setTag(key: String, tag: String) {
            runtime.valuesManager.setTag(key, tag)
        }

        fun setValueExpireTime(key: String, time: Long) {
            // The script gives seconds, which are turned into an absolute time in milliseconds;
            // for example, 60 expires one minute after the call.
            runtime.valuesManager.setValueExpireTime(key, System.currentTimeMillis() + time * 1000)
        }


        fun draw(name: String): String {
            return runtime.call.draw(name)
        }

        fun jrrp(salt: String?): Int {
            // A script passing null gets the same result as an empty salt.
            return if (salt == null)
                DiceCalculation.calculationTodayLuck(runtime.qq, "")
            else DiceCalculation.calculationTodayLuck(runtime.qq, salt)
        }

        fun sendGroupMessage(msg: String, group: String) {
            runtime.sendGroupMessage(msg, group)
        }

        fun sendPrivateMessage(msg: String, group: String, id: String) {
            runtime.sendPrivateMessage(msg, group, id)
        }

        fun sendPrivateMessage(msg: String, id: String) {
            // The two-argument form goes to the friend path with no group, unlike the
            // three-argument form.
            sendFriendPrivateMessage(msg, id)
        }

        fun sendFriendPrivateMessage(msg: String, id: String) {
            runtime.sendPrivateMessage(msg, id)
        }


        fun reply(msg: String) {
            // In a group chat the reply goes to the current group; otherwise it goes as a private
            // message carrying the current group and sender.
            if (runtime.groupChat) {
                runtime.sendGroupMessage(msg, runtime.group)
            } else {
                runtime.sendPrivateMessage(msg, runtime.group, runtime.qq)
            }
        }

        fun groupChat(): Boolean {
            return runtime.groupChat
        }

        // Only sleeps shorter than five seconds are performed
        fun sleep(time: Long) {
            // Requests of 5000 ms or more return at once without waiting, while a negative value
            // makes Thread.sleep throw IllegalArgumentException.
            if (time < 5000) Thread.sleep(time)
        }

        fun eval(string: String): Any {
            // When no engine is available, the script receives this text instead of a result.
            val js = GetScriptEngine.get() ?: return "JS SCRIPT ENGINE IS NULL"

            return js.eval(string)
        }

        // Text between left and right; a missing bound stands for the start or end of text
        fun getStringMiddle(text: String, left: String, right: String): String {
            // For example, text "a[b]c" with left "[" and right "]" gives start 2 and end 3, which
            // returns "b".
            var start = 0
            if(left.isNotEmpty()) {
                start = text.indexOf(left)
                if(start>-1) {
                    start += left.length
                }else{
                    start = 0
                }
            }

            // Searching from start keeps end at or after start, so substring cannot get a reversed
            // range.
            var end = text.indexOf(right,start)
            if(end < 0 || right.isEmpty())
                end = text.length

            return text.substring(start,end)
        }
    }
}
