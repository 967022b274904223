/*
 * Lets Lua POST a string body to a URL, copying each header-table entry into
 * HttpHelper.OptionInfo.others before calling HttpHelper.postData.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.network.HttpHelper

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.ThreeArgFunction

class HttpPostFunction:ThreeArgFunction() {
    override fun call(url: LuaValue, body: LuaValue, headers: LuaValue): LuaValue {
        try{
            val info=HttpHelper.OptionInfo()
            val httpOptions = headers.checktable()
            // Keys and values must both be strings; a non-string raises inside the try.
            httpOptions.keys().forEach {
                val key = it.checkjstring()
                info.others[key] = httpOptions[key].checkjstring()
            }
            return LuaValue.valueOf(HttpHelper.postData(url.checkjstring(),body.checkjstring(),info))
        }catch (ex:Throwable){
            ex.printStackTrace()
            return LuaValue.NIL
        }
    }
}
