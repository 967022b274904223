/*
 * Collects byte arrays in a list, with strings and UUIDs added as UTF-8 text, and joins them in
 * order on build. Each append returns the same instance, so calls can chain.
 */
package astral.dice.calculation

import java.util.UUID

import kotlin.text.Charsets

class ByteAdder {
    private val bytesList = ArrayList<ByteArray>()

    fun append(bytes: ByteArray): ByteAdder {
        bytesList.add(bytes)
        return this
    }

    fun append(str: String): ByteAdder {
        val bytes = str.toByteArray(Charsets.UTF_8)
        bytesList.add(bytes)
        return this
    }

    fun append(uuid: UUID): ByteAdder {
        return this.append(uuid.toString())
    }

    fun build(): ByteArray {
        var currentIndex = 0
        // With nothing appended, this lookup throws IndexOutOfBoundsException instead of returning
        // an empty array.
        var currentBytes = bytesList[currentIndex]
        var currentByteIndex = 0

        val size = size()
        val bytes = ByteArray(size)

        for (i in 0 until size) {
            // When the current array is used up, copying moves on to the next non-empty one.
            while (currentBytes.size == currentByteIndex) {
                currentByteIndex = 0
                currentBytes = bytesList[++currentIndex]
            }
            bytes[i] = currentBytes[currentByteIndex++]
        }

        return bytes
    }

    /**
     * Sum of all appended lengths; for example, arrays of 3 and 5 bytes give 8.
     */
    fun size(): Int {
        var size = 0
        for (bytes in bytesList) {
            size += bytes.size
        }
        return size
    }
}
