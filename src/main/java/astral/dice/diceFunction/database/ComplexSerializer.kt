/*
 * Converts any Serializable value to text for norm columns and back, using Java object
 * serialization, then raw deflate compression, then Base64. serialize and deserialize are the pair
 * norm calls. Each delegates to a private byte-level method, which uses the companion's compress
 * and decompress helpers. Every stage catches its own exceptions and yields null, so a failure
 * shows up only as null output or, when reading, as a freshly created target-class instance.
 */
package astral.dice.diceFunction.database

import com.dieselpoint.norm.serialize.DbSerializable

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterOutputStream

import javax.persistence.MappedSuperclass

import kotlin.reflect.full.createInstance

@MappedSuperclass
@NoArg
class ComplexSerializer : DbSerializable {
    /**
     * norm stores the text form: Base64 of the deflated bytes.
     */
    override fun serialize(any: Any): String? =
        serializeBytes(any)?.let { Base64.getEncoder().encodeToString(it) }

    /**
     * Null input stays null through the Base64 step, so deserializeBytes falls through to building
     * a new instance.
     */
    override fun deserialize(input: String?, targetClass: Class<*>?): Any? =
        deserializeBytes(input?.let { Base64.getDecoder().decode(it) }, targetClass)

    private fun serializeBytes(any: Any): ByteArray? {
        // Empty maps and lists skip serialization and give zero-length bytes; when read back,
        // unGzip returns null for them, the stream setup throws, and deserializeBytes creates a
        // new target-class instance instead.
        if (any is Map<*, *> && any.isEmpty()) return ByteArray(0)
        else if (any is List<*> && any.isEmpty()) return ByteArray(0)

        return run {
            // Any exception, such as a value that is not Serializable, makes the whole method
            // return null.
            kotlin.runCatching {
                val baos = ByteArrayOutputStream()
                val oos = ObjectOutputStream(baos)
                oos.writeObject(any)
                val result = baos.toByteArray()
                oos.close()
                baos.close()

                gzip(result)
            }.getOrNull()

        }
    }

    private fun deserializeBytes(input: Any?, targetClass: Class<*>?): Any? {
        return (kotlin.runCatching {
            // Input that is not a ByteArray, null included, yields null and reaches the fallback
            // after getOrNull.
            when (input) {
                is ByteArray -> {
                    val bais = ByteArrayInputStream(unGzip(input))
                    val ois = ObjectInputStream(bais)
                    val out = ois.readObject()
                    ois.close()
                    bais.close()
                    out
                }
                else -> null
            }
            // without a target class, a factory function is returned instead of an instance
        }.getOrNull()) ?: targetClass?.kotlin?.createInstance() ?: { targetClass?.getDeclaredConstructor()?.newInstance() }
    }

    companion object {

        /**
         * Writes a raw deflate stream at best compression, with nowrap true, so there is no zlib
         * header or checksum; returns null for empty input or on any error.
         */
        private fun gzip(rawBytes: ByteArray): ByteArray? {
            return runCatching {
                if (rawBytes.isEmpty()) null else run {
                    val baos = ByteArrayOutputStream()
                    val gzipOut = DeflaterOutputStream(baos, Deflater(Deflater.BEST_COMPRESSION, true))
                    gzipOut.write(rawBytes)
                    // finish must run before toByteArray, or trailing compressed bytes would still
                    // be held inside the deflater.
                    gzipOut.finish()
                    val result = baos.toByteArray()
                    baos.close()
                    gzipOut.close()
                    result
                }
            }.getOrNull()
        }

        private fun unGzip(gzipBytes: ByteArray): ByteArray? {
            return runCatching {
                if (gzipBytes.isEmpty()) null else run {
                    val bais = ByteArrayInputStream(gzipBytes)
                    val baos = ByteArrayOutputStream()
                    // Inflater(true) matches the headerless stream that gzip writes; the input is
                    // copied across in 1024-byte chunks.
                    val ios = InflaterOutputStream(baos, Inflater(true))
                    val b = ByteArray(1024)
                    var len = 0
                    while (bais.read(b).also { len = it } != -1) {
                        ios.write(b, 0, len)
                    }

                    bais.close()
                    // Closing the inflater stream flushes the remaining decompressed bytes into
                    // baos, so it must come before baos.toByteArray.
                    ios.close()
                    val result = baos.toByteArray()
                    baos.close()
                    result
                }
            }.getOrNull()
        }
    }
}
