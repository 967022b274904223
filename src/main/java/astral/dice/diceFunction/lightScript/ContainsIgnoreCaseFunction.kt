/*
 * Lets Lua test, ignoring case, whether the string in the middle field of the second argument
 * contains the first argument string.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaBoolean
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

class ContainsIgnoreCaseFunction:TwoArgFunction() {
    override fun call(subStr: LuaValue, data: LuaValue): LuaValue{
        val middle = data["middle"].checkjstring()
        return LuaBoolean.valueOf(middle.contains(subStr.checkjstring(),true))
    }
}
