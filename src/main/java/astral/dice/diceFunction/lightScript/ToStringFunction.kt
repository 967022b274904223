/*
 * Converts numbers to Lua strings, dropping a trailing ".0" so that whole numbers print without a
 * fraction.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class ToStringFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        var str=""
        // Types not matched here leave str empty, so they return an empty string.
        when(input.type()){
            LuaValue.TINT->{str=input.checkint().toString()}
            LuaValue.TSTRING->{return input}
            // 3.0 gives "3.0" here and then "3" below, while 2.5 stays "2.5".
            LuaValue.TNUMBER->{str=input.checkdouble().toString()}
        }
        if(str.endsWith(".0")){
            str=str.substring(0 until str.length-2)
        }
        return LuaString.valueOf(str)
    }
}
