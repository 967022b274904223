/*
 * Identifies where a message came from, a group or a person, by its type and string ID.
 */
package astral.dice

class DiceMessageSource(val type: Type, val id: String) {
    enum class Type {
        GROUP,
        PERSON,
        UNKNOWN
    }

    /**
     * IDs that are not valid numbers become 0: "abc" gives 0, while "123" gives 123.
     */
    val numberId: Long = try {
        id.toLong()
    } catch (_: Throwable) {
        0L
    }

    fun isGroup(): Boolean {
        return type == Type.GROUP
    }

    fun isPerson(): Boolean {
        return type == Type.PERSON
    }

    override fun equals(other: Any?): Boolean {
        if(other is DiceMessageSource)
        {
            // Two sources are equal when both type and id match; hashCode uses the same fields
            // plus numberId, which follows from id.
            if(other.id == this.id && other.type == this.type)
                return true
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = result * 31 + id.hashCode()
        result = result * 31 + numberId.hashCode()
        return result
    }
}
