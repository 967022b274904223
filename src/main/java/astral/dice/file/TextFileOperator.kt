/*
 * Keeps UTF-8 text files in a process-wide cache keyed by the CRC64 of each file's absolute path,
 * storing each text gzip-compressed in a DataUnit. read and write find or create the unit, and
 * first replace it when its file differs from the requested one. read reloads from disk when the
 * file's timestamp changed, while write only marks the unit modified. Modified content reaches
 * disk when contentModified is set back to false, which flush does for every unit on a schedule
 * and releaseDataUnit does before dropping one. All cache access is serialized on the object's
 * class lock.
 */
package astral.dice.file

import astral.dice.calculation.GZIP
import astral.dice.diceFunction.DiceLogger
import astral.dice.diceFunction.schedule.DiceSchedule
import astral.dice.diceFunction.schedule.DiceScheduleEvent
import astral.dice.diceFunction.schedule.DiceScheduleManager
import calculation.CRC64
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

object TextFileOperator {
    private fun logger(msg: String) = DiceLogger.log(msg, "File")

    /**
     * Entries are created only by read and write, and removed by releaseDataUnit, by flush for
     * deleted files, and by clear.
     */
    private val memoryCache = HashMap<Long, DataUnit>()

    init {
        // 定时刷新文件目录： 5minute
        DiceScheduleManager.create("autoFlush", "0 */5 * * * ?", object : DiceScheduleEvent {
            // Runs flush on each trigger; the schedule is registered when the object is first
            // initialized.
            override fun onTime(schedule: DiceSchedule, name: String, expression: String) = flush()
        })
    }

    /**释放数据单元*/
    private fun releaseDataUnit(code: Long) = synchronized(javaClass) {
        // Removing the unit and then clearing the flag still writes its pending content to the
        // unit's own file through the contentModified setter, so pending edits of a replaced unit
        // are saved before it is dropped.
        memoryCache[code]?.also {
            memoryCache.remove(code)
            it.contentModified = false
        }
    }

    /**刷新内存到文件*/
    fun flush() = synchronized(javaClass) {
        val iterator = memoryCache.iterator()
        while (iterator.hasNext()) {
            iterator.next().value.also {
                // A unit whose file was deleted is dropped without writing, so its unflushed
                // content is discarded rather than recreating the file.
                if (!it.file.exists()) iterator.remove()
                else if (it.contentModified) {
                    // The setter writes the content to disk and records the new timestamp, so the
                    // next freshFile does not reload this same write.
                    it.contentModified = false
                }
            }
        }
    }

    /**不缓存读取*/
    fun readNoCache(f: File): String {
        if (!f.canRead()) throw Exception("Can't read file content!")
        val sb = StringBuilder()
        val fis = FileInputStream(f)
        val isr = InputStreamReader(fis, StandardCharsets.UTF_8)
        val br = BufferedReader(isr)
        var line = br.readLine()
        while (line != null) {
            sb.append(line).append("\n")
            line = br.readLine()
        }
        br.close(); isr.close(); fis.close()
        // The pattern is the regex escape for U+FEFF, so a leading byte-order mark is dropped. The
        // loop has already turned every line ending into \n and added one after the last line, and
        // trim then removes leading and trailing whitespace.
        val str = "\\ufeff".toRegex().replaceFirst(sb.toString(), "")
        return str.trim()
    }

    /**不缓存写入，无原则覆盖写*/
    fun writeNoCache(f: File, s: String) {
        // Parent directories and the file are created as needed; the FileOutputStream then
        // truncates any old content.
        if (!f.parentFile.exists()) f.parentFile.mkdirs()
        if (!f.exists()) if (!f.createNewFile()) throw Exception("Can't create file!")
        if (!f.canWrite()) throw Exception("Can't write file content!")
        FileOutputStream(f).also {
            OutputStreamWriter(it, "UTF-8").also { writer ->
                BufferedWriter(writer).let { bufferedWriter ->
                    bufferedWriter.write(s)
                    bufferedWriter.flush()
                    bufferedWriter.close()
                }
                writer.close()
            }
            it.close()
        }
    }

    /**可缓存读取*/
    fun read(f: File): String = synchronized(javaClass) {
        if (f.exists()) {
            // Two File objects naming the same absolute path share one key and so share one cached
            // unit; verify detects a different file landing on the same key.
            val hashCode = CRC64.crc64Long(f.absolutePath)
            var dataUnit = memoryCache[hashCode]
            if (dataUnit != null && !dataUnit.verify(f)) {
                releaseDataUnit(hashCode)
                dataUnit = null
            }
            if (dataUnit == null) {
                dataUnit = DataUnit(f)
                memoryCache[hashCode] = dataUnit
            }
            // A newly constructed unit has already loaded in its init, so this reloads only when
            // an existing unit's file timestamp differs from the recorded one.
            dataUnit.freshFile()
            dataUnit.content
        } else ""
    }

    /**可缓存写入，无原则覆盖写*/
    @JvmStatic
    fun write(f: File, s: String) {
        synchronized(javaClass) {
            // For a new file the text goes straight to disk; the unit then loads that same text,
            // so writeContent finds an equal hash and marks nothing modified.
            if (!f.exists()) writeNoCache(f, s)
            val hashCode = CRC64.crc64Long(f.absolutePath)
            var dataUnit = memoryCache[hashCode]
            if (dataUnit != null && !dataUnit.verify(f)) {
                releaseDataUnit(hashCode)
                dataUnit = null
            }
            if (dataUnit == null) {
                dataUnit = DataUnit(f)
                memoryCache[hashCode] = dataUnit
            }
            // Content is only cached and flagged here; the file changes on the next flush or
            // release.
            dataUnit.writeContent(s)
        }
    }

    /**不缓存写入，用GBK编码写入*/
    @JvmStatic
    fun writeGBK(f: File, s: String) {
        synchronized(javaClass) {
            // Unlike writeNoCache, this creates no parent directories and leaves memoryCache
            // untouched.
            FileOutputStream(f).also {
                OutputStreamWriter(it, "GBK").also { writer ->
                    BufferedWriter(writer).let { bufferedWriter ->
                        bufferedWriter.write(s)
                        bufferedWriter.flush()
                        bufferedWriter.close()
                    }
                    writer.close()
                }
                it.close()
            }
        }
    }

    /**清空缓存（不写回文件）*/
    fun clear() {
        synchronized(javaClass) {
            memoryCache.clear()
        }
    }

    /**
     * Holds one file's text gzip-compressed, tracking the CRC64 of the text to skip unchanged
     * writes and the file timestamp to skip unneeded reloads.
     */
    class DataUnit(val file: File) {
        var contentModified = false
            set(value) {
                // Only the true-to-false transition writes; setting true, or false again, just
                // stores the flag.
                if (!value && field) {
                    writeNoCache(file, content)
                    lastModified = file.lastModified()
                }
                field = value
            }

        private var dataHashCode = 0L
        private var lastModified: Long = 0
        private var bytes: ByteArray = ByteArray(0)

        init {
            freshFile()
        }

        fun freshFile() {
            val currentFileTime = file.lastModified()
            // lastModified starts at 0, so the first call from init reads any file with a nonzero
            // timestamp.
            if (lastModified != currentFileTime) {
                initContent(readNoCache(file))
                lastModified = currentFileTime
            }
        }

        private fun initContent(str: String): Boolean {
            val tmpHash = CRC64.crc64Long(str)
            // Equal CRC64 values mean the text is treated as unchanged and the compressed bytes
            // are kept; the result tells whether they were replaced.
            if (dataHashCode != tmpHash) {
                dataHashCode = tmpHash
                bytes = GZIP.gzipString(str)
                return true
            }
            return false
        }

        fun writeContent(str: String) {
            if (initContent(str)) contentModified = true
        }

        val content: String
            get() = GZIP.unGzipString(bytes)

        /**
         * Compares path names, not file contents, so it detects a different path sharing this
         * unit's CRC64 key.
         */
        fun verify(f: File): Boolean = f.compareTo(file) == 0
    }
}
