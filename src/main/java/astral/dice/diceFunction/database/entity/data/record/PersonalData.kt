/*
 * Persistent per-owner record in TABLE_PERSONAL. Each row is keyed by a unique owner string and
 * carries a map of string keys to long values.
 */
package astral.dice.diceFunction.database.entity.data.record

import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.data.RecordData

import com.dieselpoint.norm.serialize.DbSerializer

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = "TABLE_PERSONAL")
@Suppress("unused")
class PersonalData : RecordData() {

    @get:Column(unique = true)
    var owner: String = ""

    /**
     * ComplexSerializer stores the whole map in this single wide column.
     */
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var bindInfo = hashMapOf<String, Long>()
}
