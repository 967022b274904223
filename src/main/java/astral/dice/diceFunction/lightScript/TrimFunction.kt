/*
 * Returns the Lua string argument with leading and trailing whitespace removed by Kotlin's trim.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class TrimFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        return LuaString.valueOf(input.checkjstring().trim())
    }
}
