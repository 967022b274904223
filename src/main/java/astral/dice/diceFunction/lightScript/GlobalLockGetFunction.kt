/*
 * Lets Lua read GlobalLockManager.lastActivityGroup by string key, returning the stored value as a
 * string, or nil when the key is absent.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.diceFunction.globalLock.GlobalLockManager

import org.luaj.vm2.LuaString
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.OneArgFunction

class GlobalLockGetFunction:OneArgFunction() {
    override fun call(input: LuaValue): LuaValue {

        return LuaString.valueOf(GlobalLockManager.lastActivityGroup[input.checkjstring()]?: return LuaValue.NIL)
    }
}
