/*
 * Lists the entries of a directory resolved through DiceFunctions, giving an empty array instead
 * of null.
 */
package astral.dice.diceFunction

import java.io.File

object DiceFileOperation {

    fun listFiles(diceFunctions: DiceFunctions, file: String): Array<File> {
        return diceFunctions.file(file).listFiles() ?: arrayOf()
    }
}
