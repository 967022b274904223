package astral.dice.diceFunction

import astral.dice.diceFunction.storage.DiceConfig

/**
 * Reads and writes use the same tag, so each ConfigSolver keeps its own stored config text.
 */
class ConfigSolver(
    private val diceStorage: DiceConfig,
    private val tag: String
) {
    fun getDiceFunctions(): DiceFunctions = diceStorage.diceFunctions
    fun getBotId(): String = diceStorage.diceFunctions.botId
    fun getDiceName(): String = diceStorage.getBotName()

    fun readConfigText(): String {
        return diceStorage.getGlobalInfo(tag,"{}")
    }

    fun writeConfigText(config: String) {
        diceStorage.saveGlobalInfo(tag,config)
    }

    fun getMasters():String{
        return diceStorage.getMastersString()
    }
}
