/*
 * Holds shared constant strings and loaded custom files keyed by number; clear locks this object,
 * clears each file, then empties both maps.
 */
package astral.dice.diceFunction.lightScript

class CustomCommonData {
    val customConstantItems: HashMap<String, String> = HashMap()
    val customFiles: HashMap<Int, CustomFile> = HashMap()

    fun clear() {
        synchronized(this) {
            customConstantItems.clear()
            customFiles.iterator().forEach { entry ->
                entry.value.clear()
            }
            customFiles.clear()
        }
    }
}
