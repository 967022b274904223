/*
 * Looks up a draw list by title across the given files in list order and returns the first match,
 * or null when no file has it.
 */
package astral.dice.diceFunction.draw

class DrawEngine(environmentCommonData:ArrayList<DrawFile>) {
    private val environmentCommonData = environmentCommonData

    fun getDrawData(name: String):DrawData?{
        this.environmentCommonData.forEach {
            val result = it.findData(name)
            if(result != null) return result
        }
        return null
    }
}
