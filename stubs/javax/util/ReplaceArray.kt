// Stand-in for the javax.util.ReplaceArray list, written from its callers in astral.dice
// (PlayerCardData, DiceCloudPlayerCard): card properties and buffers, Java-serialized with the card.
package javax.util

/** An ArrayList whose add(e) replaces in place the element that equals e, else appends. */
class ReplaceArray<E> : ArrayList<E>() {
    override fun add(element: E): Boolean {
        // indexOf scans with equals, which the card items define by name only.
        val i = indexOf(element)
        if (i >= 0) set(i, element) else super.add(element)
        return true
    }

    private companion object {
        private const val serialVersionUID = 1L
    }
}
