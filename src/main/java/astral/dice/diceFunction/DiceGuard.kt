/*
 * Builds the guard features around one ConfigSolver made with the "GUARD" key: the anti-spam
 * manager and heartbeat share that solver, while the blacklist manager takes the whole
 * DiceFunctions.
 */
package astral.dice.diceFunction

import astral.dice.diceFunction.antiSpam.AntiSpamManager
import astral.dice.diceFunction.storage.DiceConfig

class DiceGuard(diceFunctions: DiceFunctions) {
    private val diceConfig: DiceConfig = diceFunctions.diceConfig
    private val configSolver: ConfigSolver = ConfigSolver(diceConfig, "GUARD")
    val antiSpamManager: AntiSpamManager = AntiSpamManager(configSolver)
    val networkBeatMaker: DiceHeartBeat = DiceHeartBeat(configSolver)
    val blackListManager: BlackListManager = BlackListManager(diceFunctions)
}
