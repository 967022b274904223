/*
 * Lets Lua roll a dice expression with DiceCalculation.rollCalculation, flagged as coming from a
 * script, and returns a table holding the result as number and the detail as process.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.responder.RollOptions

import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.TwoArgFunction

class RollFunction:TwoArgFunction() {
    override fun call(expression: LuaValue, options: LuaValue): LuaValue {
        // The second argument must be an integer and is passed on as the count.
        val lastResult=DiceCalculation.rollCalculation(expression.checkjstring(), RollOptions(
            count = options.checkint(),
            fromScript = true
        ))
        return LuaTable().also {
            it["number"] = lastResult.result
            it["process"] = lastResult.detail
        }
    }
}
