/*
 * Orders strings longest first, and equal lengths compare equal, so a stable sort keeps their
 * order.
 */
package astral.dice.diceFunction.commands

class SortByLengthComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        return if (first.length > second.length) {
            -1
        } else if (first.length == second.length) {
            0
        } else {
            1
        }
    }
}
