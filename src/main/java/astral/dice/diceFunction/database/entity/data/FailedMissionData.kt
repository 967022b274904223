/*
 * Records a failed task in FAILED_MISSIONS: which task it was, a count, and string parameters
 * serialized by ComplexSerializer into one long column.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data

import com.dieselpoint.norm.serialize.DbSerializer

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Table

@NoArg
@Entity
@Table(name = FailedMissionData.TABLE_NAME)
open class FailedMissionData : Data() {
    enum class DiceFailedMissionID {
        UPLOAD_LOG_FILE,
        UNKNOWN;

        companion object {
            /**
             * Maps a stored ordinal back to its constant: 0 gives UPLOAD_LOG_FILE and 1 gives
             * UNKNOWN, while any other value makes first throw NoSuchElementException.
             */
            fun fromInt(value: Int) = values().first { it.ordinal == value }
        }
    }

    companion object {
        const val TABLE_NAME = "FAILED_MISSIONS"
    }

    var times: Int = 0

    /**
     * Stored as the ordinal, so reordering the constants changes the meaning of existing rows.
     */
    @get:Enumerated(EnumType.ORDINAL)
    var taskID: DiceFailedMissionID = DiceFailedMissionID.UNKNOWN

    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var param: HashMap<String, String> = hashMapOf()
}
