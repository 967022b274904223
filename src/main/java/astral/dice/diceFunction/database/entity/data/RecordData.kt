/*
 * Declares a mapped superclass with no table of its own: entities extending it inherit two
 * columns, an optional DrawData and a string-keyed map, both stored through ComplexSerializer in
 * columns up to 1000000 long.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data
import astral.dice.diceFunction.draw.DrawData

import com.dieselpoint.norm.serialize.DbSerializer

import javax.persistence.Column
import javax.persistence.MappedSuperclass

@NoArg
@MappedSuperclass
open class RecordData : Data() {
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var drawData: DrawData? = null
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var data = HashMap<String, Any>()

}
