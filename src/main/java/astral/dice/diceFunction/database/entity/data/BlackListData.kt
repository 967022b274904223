/*
 * Entity for TABLE_BLACK_LIST that adds no fields; each row carries only Data's inherited columns.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data

import javax.persistence.Entity
import javax.persistence.Table

@NoArg
@Entity
@Table(name = "TABLE_BLACK_LIST")
open class BlackListData : Data()
