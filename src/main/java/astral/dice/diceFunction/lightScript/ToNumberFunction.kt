/*
 * Converts a Lua value to an integer, yielding 0 for other types or when conversion fails.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaNumber
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class ToNumberFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        try {
            return when (input.type()) {
                LuaValue.TNUMBER -> LuaNumber.valueOf(input.checkint())
                // Strings must parse as plain integers: "12" gives 12, while "1.5" or " 12" throws
                // and becomes 0.
                LuaValue.TSTRING -> LuaNumber.valueOf(input.checkjstring().toInt())
                else -> LuaNumber.valueOf(0)
            }
        }catch(ex:Throwable){
            return LuaNumber.valueOf(0)
        }
    }
}
