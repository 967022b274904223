// Stand-in for the calculation.GetFileTypeByHead helper, written from its callers in astral.dice
// (DiceFunctions, DiceDrawFileManager): tells a file's type from its first bytes.
package calculation

import java.io.File

object GetFileTypeByHead {
    // (offset, magic bytes, extension); signatures long enough not to match text.
    private val heads: List<Triple<Int, ByteArray, String>> = listOf(
        Triple(0, bytes(0xFF, 0xD8, 0xFF), "jpg"),
        Triple(0, bytes(0x89) + "PNG\r\n".toByteArray(), "png"),
        Triple(0, "GIF87a".toByteArray(), "gif"),
        Triple(0, "GIF89a".toByteArray(), "gif"),
        Triple(0, "BM".toByteArray(), "bmp"),
        Triple(8, "WEBP".toByteArray(), "webp"),
        Triple(8, "WAVE".toByteArray(), "wav"),
        Triple(0, "ID3".toByteArray(), "mp3"),
        Triple(0, "#!AMR".toByteArray(), "amr"),
        Triple(0, "#!SILK_V3".toByteArray(), "silk"),
        Triple(1, "#!SILK_V3".toByteArray(), "silk"),
        Triple(0, "OggS".toByteArray(), "ogg"),
        Triple(0, "fLaC".toByteArray(), "flac"),
        Triple(4, "ftyp".toByteArray(), "mp4"),
        Triple(0, "PK".toByteArray() + bytes(3, 4), "zip"),
        Triple(0, "Rar!".toByteArray() + bytes(0x1A, 0x07), "rar"),
        Triple(0, bytes(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C), "7z"),
        Triple(0, bytes(0x1F, 0x8B, 0x08), "gz"),
        Triple(0, "%PDF-".toByteArray(), "pdf"),
        Triple(0, "MZ".toByteArray(), "exe")
    )

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** The extension without a dot, or "" for text, unknown types and unreadable files. */
    @JvmStatic
    fun getFileType(path: String): String {
        val head = try {
            File(path).inputStream().use { input -> ByteArray(16).let { it.copyOf(input.read(it).coerceAtLeast(0)) } }
        } catch (e: Exception) {
            return ""
        }
        // The two-byte "BM" and "MZ" also need a zero byte among the first 16, which text lacks.
        for ((offset, magic, ext) in heads) {
            if (head.size < offset + magic.size) continue
            if (magic.indices.any { head[offset + it] != magic[it] }) continue
            if (magic.size == 2 && offset == 0 && head.none { it == 0.toByte() }) continue
            return ext
        }
        return ""
    }
}
