/*
 * Persistent per-group record in TABLE_GROUP. It holds a unique group id, a logging flag, a group
 * name, and a list of observers stored in one wide column. It also keeps a last-usage timestamp,
 * which usage() resets to the current time.
 */
package astral.dice.diceFunction.database.entity.data.record

import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.data.RecordData

import com.dieselpoint.norm.serialize.DbSerializer

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = "TABLE_GROUP")
@Suppress("unused")
open class GroupData : RecordData() {
    var currentLogger = 0L

    /**
     * ComplexSerializer packs the whole observer list into this single column instead of a child
     * table.
     */
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var observers = arrayListOf<ObserverData>()

    @get:Column(unique = true)
    var groupId: Long = 0
    var enableLogging: Boolean = false

    @Column(length = 50)
    var groupName: String = ""

    var lastUsage: Long = System.currentTimeMillis()

    fun usage() {
        lastUsage = System.currentTimeMillis()
    }

    /**
     * This is Serializable with a fixed serialVersionUID, so values already stored stay readable
     * after the class changes.
     */
    class ObserverData(
        val observer: Long,
        @Column(length = 50)
        val name: String
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 5776697908583105267L
        }
    }
}
