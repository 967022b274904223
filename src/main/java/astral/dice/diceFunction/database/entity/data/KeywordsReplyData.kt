/*
 * Stores a keyword-triggered reply in KEYWORDS_REPLY with its keyword, reply content, weight and
 * matching mode.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Table

@NoArg
@Entity
@Table(name = KeywordsReplyData.TABLE_NAME)
class KeywordsReplyData : Data() {
    enum class ReplyType {
        MATCH_FULL, MATCH_BLUR, MATCH_REGEX
    }

    companion object {
        const val TABLE_NAME = "KEYWORDS_REPLY"
    }

    var legacy: Boolean = false

    var weight: Int = 0

    /**
     * Saved by ordinal, so MATCH_FULL, MATCH_BLUR and MATCH_REGEX are 0, 1 and 2, and inserting
     * constants shifts stored values.
     */
    @get:Enumerated(EnumType.ORDINAL)
    var mode: ReplyType = ReplyType.MATCH_FULL

    var keyword: String = ""

    var content: String = ""

    /**
     * Starts equal to the createTime inherited from Data, as read during construction.
     */
    var modifyTime: Long = this.createTime
}
