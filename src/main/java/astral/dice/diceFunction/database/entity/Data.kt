/*
 * Gives each stored row a database id, a random uuid and a creation time in epoch milliseconds,
 * set when the object is built. ANDing the UUID's high bits with Long.MAX_VALUE clears the sign
 * bit, so uuid is never negative.
 */
package astral.dice.diceFunction.database.entity

import astral.dice.diceFunction.database.NoArg

import java.io.Serializable
import java.util.UUID

import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.MappedSuperclass

/**
 * Base of every stored row. norm reads the annotations from the public getters, hence the @get:
 * targets.
 */
@NoArg
@MappedSuperclass
abstract class Data : Serializable {
    /**
     * auto_increment key; 0 until the row is inserted.
     */
    @get:Id
    @get:GeneratedValue
    var id: Long = 0

    /**
     * Random key that stays the same across restarts, for outside callers such as the web API.
     */
    var uuid: Long = UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE

    var createTime: Long = System.currentTimeMillis()

    companion object {
        private const val serialVersionUID = 1L
    }
}
