/*
 * Caches draw state for each message source in memory. A miss is filled from the source's stored
 * identity config. Each change is written back through the database manager before the cache is
 * updated.
 */
package astral.dice.diceFunction.deck

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.draw.DrawData
import astral.dice.diceFunction.storage.DiceIdentityConfig

class DeckMemoryManager(val diceFunctions: DiceFunctions) {
    private val storage = hashMapOf<DiceMessageSource, DrawData>()
    operator fun get(id: DiceMessageSource): DrawData? {
        // A miss triggers a load from storage. If nothing is stored, the result stays null and the
        // next get tries again.
        if (storage[id] == null) reset(id)
        return storage[id]
    }

    operator fun set(id: DiceMessageSource, drawData: DrawData?) {
        // A null value clears the stored draw data and also evicts the cached entry.
        if (drawData == null) {
            writeData(id, null)
            storage.remove(id)
        } else {
            writeData(id, drawData)
            storage[id] = drawData
        }
    }

    fun reset(id: DiceMessageSource) {
        readData(id)?.let {
            storage[id] = it
        }
    }

    private fun writeData(id: DiceMessageSource, drawData: DrawData? = null) {
        DiceIdentityConfig(id, diceFunctions).data.apply {
            this.drawData = drawData
        }.let(diceFunctions.diceDatabaseManager::update)
    }

    private fun readData(id: DiceMessageSource): DrawData? =
        DiceIdentityConfig(id, diceFunctions).data.drawData
}
