/*
 * Callback for loading draw files: a failure reports the source File and its error, and a success
 * hands over the parsed DrawFile.
 */
package astral.dice.diceFunction.draw

import java.io.File

interface DrawLoadEvent {
    fun loadFailure(file: File, e:Throwable)
    fun loadSuccess(file:DrawFile)
}
