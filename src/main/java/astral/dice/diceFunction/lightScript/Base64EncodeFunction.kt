/*
 * Exposes base64 encoding to Lua, encoding the UTF-8 bytes of the string argument with
 * BASE64.encode.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.calculation.BASE64

import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class Base64EncodeFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        return LuaValue.valueOf(BASE64.encode(input.checkjstring().toByteArray()))
    }
}
