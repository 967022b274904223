// Stand-in for the calculation.CRC64 helper, written from its callers in astral.dice
// (TextFileOperator, DiceDrawFileManager, DicePlayerCardManager, DiceFunctions, DiceSynchronized).
package calculation

/** CRC-64/XZ (ECMA-182 polynomial, reflected) of the UTF-8 bytes, as a signed Long. */
object CRC64 {
    private val table = LongArray(256) { n ->
        var c = n.toLong()
        repeat(8) { c = if (c and 1L != 0L) (c ushr 1) xor -0x3693a86a2878f0beL else c ushr 1 }
        c
    }

    @JvmStatic
    fun crc64Long(s: String): Long {
        var crc = -1L
        for (b in s.toByteArray(Charsets.UTF_8)) {
            crc = table[((crc xor b.toLong()) and 0xff).toInt()] xor (crc ushr 8)
        }
        return crc.inv()
    }
}
