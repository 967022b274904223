/*
 * Exposes base64 decoding to Lua; a non-string argument raises a Lua error through checkjstring.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.calculation.BASE64

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class Base64DecodeFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        return LuaValue.valueOf(BASE64.decode(input.checkjstring()))
    }
}
