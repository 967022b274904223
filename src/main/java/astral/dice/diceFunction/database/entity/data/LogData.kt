/*
 * Describes a recorded log in TABLE_LOG: its group, owner and name, two recorded counters, and
 * where its file is stored.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = LogData.TABLE_NAME)
open class LogData : Data() {
    companion object {
        const val TABLE_NAME = "TABLE_LOG"
    }

    var groupId: Long = 0

    var recordedCount: Int = 0

    var recordedSize: Int = 0

    var owner: String = ""

    /**
     * Declares a 25-character column length for the name.
     */
    @Column(length = 25)
    var name: String = ""

    var storagePath: String = ""
}
