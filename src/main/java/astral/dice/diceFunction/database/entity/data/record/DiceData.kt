/*
 * Persistent record in TABLE_DICE, one row per bot, built on the shared record base.
 */
package astral.dice.diceFunction.database.entity.data.record

import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.data.RecordData

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = "TABLE_DICE")
@Suppress("unused")
class DiceData : RecordData() {
    /**
     * The unique column means no two rows can share a bot id.
     */
    @get:Column(unique = true)
    var botId: String = ""
}
