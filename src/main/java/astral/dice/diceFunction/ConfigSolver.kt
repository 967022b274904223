/*
 * Exposes one tag's config text, kept as global info in a DiceConfig, alongside the bot's dice
 * functions, id, name and masters, each reread from storage on every access.
 */
package astral.dice.diceFunction

import astral.dice.diceFunction.storage.DiceConfig

class ConfigSolver(
    private val diceStorage: DiceConfig,
    private val tag: String
) {
    val diceFunctions: DiceFunctions get() = diceStorage.diceFunctions
    val botId: String get() = diceStorage.diceFunctions.botId
    val diceName: String get() = diceStorage.botName

    fun readConfigText(): String {
        // Passes "{}" as the default value for this tag.
        return diceStorage.getGlobalInfo(tag,"{}")
    }

    fun writeConfigText(config: String) {
        diceStorage.saveGlobalInfo(tag,config)
    }

    val masters: String
        get() = diceStorage.getMastersString()
}
