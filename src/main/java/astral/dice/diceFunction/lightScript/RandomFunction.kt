/*
 * Returns to Lua a random integer from the inclusive range lower..upper.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaInteger
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

class RandomFunction : TwoArgFunction() {
    override fun call(lower: LuaValue, upper: LuaValue): LuaValue {
        // A missing or non-numeric bound becomes 0, so random(nil, 6) draws from 0..6; if lower
        // exceeds upper, the empty range makes random() throw.
        val u = try {
            upper.checkint()
        } catch (ex: Throwable) {
            0
        }
        val l = try {
            lower.checkint()
        } catch (ex: Throwable) {
            0
        }
        return LuaInteger.valueOf((l..u).random())
    }
}
