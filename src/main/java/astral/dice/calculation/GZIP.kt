/*
 * Compresses and decompresses whole byte arrays in memory with GZIP, plus string wrappers that use
 * UTF-8 on both sides. An empty input maps to an empty output in both directions, with no header
 * written, so an empty string round-trips to an empty string.
 */
package astral.dice.calculation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.text.Charsets

/** @noinspection unused*/
object GZIP {
    fun gzipString(str: String): ByteArray {
        val byteArray = str.toByteArray(Charsets.UTF_8)
        return gzip(byteArray)
    }

    fun unGzipString(gzipBytes: ByteArray): String {
        val byteArray = unGzip(gzipBytes)
        return String(byteArray,Charsets.UTF_8)

    }

    fun gzip(rawBytes: ByteArray): ByteArray {
        if (rawBytes.isEmpty()) {
            return ByteArray(0)
        }

        val baos = ByteArrayOutputStream()
        val gzipOut = GZIPOutputStream(baos)
        gzipOut.write(rawBytes)
        // finish writes the remaining deflated data and the trailer into baos, so toByteArray
        // below sees the complete stream.
        gzipOut.finish()

        val gzipBytes: ByteArray = baos.toByteArray()

        baos.close()
        gzipOut.close()

        return gzipBytes
    }

    fun unGzip(gzipBytes: ByteArray): ByteArray {
        if (gzipBytes.isEmpty()) {
            return ByteArray(0)
        }

        val baos = ByteArrayOutputStream()
        val gzipIn = GZIPInputStream(ByteArrayInputStream(gzipBytes))
        baos.reset()
        // Reads one decompressed byte at a time until the stream reports -1 at its end.
        var b = gzipIn.read()
        while (b != -1) {
            baos.write(b)
            b = gzipIn.read()
        }
        val result: ByteArray = baos.toByteArray()
        gzipIn.close()
        baos.close()

        return result
    }
}
