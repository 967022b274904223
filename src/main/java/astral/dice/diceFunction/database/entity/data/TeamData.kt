/*
 * Persists teams in TABLE_TEAM, one per groupId since that column is unique, with the owner and
 * all member cards stored together in one column through ComplexSerializer.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data

import com.dieselpoint.norm.serialize.DbSerializer

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = "TABLE_TEAM")
open class TeamData : Data() {
    @get:Column(unique = true) var groupId: Long = 0

    var owner: String = ""
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var players: ArrayList<PlayerCardData> = ArrayList()

}
