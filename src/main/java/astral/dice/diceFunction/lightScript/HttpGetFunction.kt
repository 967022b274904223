package astral.dice.diceFunction.lightScript

import astral.dice.network.HttpHelper

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

/**
 * Lets Lua fetch a URL through HttpHelper.getData with no options, returning the result as a Lua
 * value.
 */
class HttpGetFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        return LuaValue.valueOf(HttpHelper.getData(input.checkjstring(), null))
    }
}
