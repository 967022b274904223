package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaBoolean
import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

/**
 * Example: middle "roll 3d6", exp "(\d+)d(\d+)" gives finds 0="3d6", 1="3", 2="6" and middle "roll
 * ".
 */
class RegexFindFunction: TwoArgFunction() {
    // Finds the first match in data.middle, removes it from there and stores its groups in data.finds
    override fun call(exp: LuaValue, data: LuaValue): LuaValue{
        val middle= data["middle"].checkjstring()
        val expression = Regex(exp.checkjstring())
        // No match returns false and leaves data untouched.
        val result=expression.find(middle)?:return LuaBoolean.FALSE
        val finds=LuaTable()
        // Index 0 holds the whole match, so the table starts at 0, not 1.
        result.groupValues.forEachIndexed { i, item ->
            finds[i] = LuaString.valueOf(item)
        }
        data["middle"] = middle.removeRange(result.range).toString()
        data["finds"] = finds
        return LuaBoolean.TRUE
    }
}
