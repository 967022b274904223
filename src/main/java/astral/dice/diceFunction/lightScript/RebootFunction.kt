/*
 * Lets Lua start DiceManager.reboot on a new thread, ignoring its argument and returning true at
 * once.
 */
package astral.dice.diceFunction.lightScript

import org.luaj.vm2.LuaBoolean
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class RebootFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {
        RebootThread().start()
        return LuaBoolean.TRUE
    }
}
