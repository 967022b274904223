/*
 * Packs files into a ZIP stream and extracts ZIP archives into a directory. The single-source
 * ZipFiles hands its root to compress, which recurses through directories and names each entry
 * either by its path below the root or by its bare file name. The list variant writes each file as
 * one flat entry. Both wrap any failure in a RuntimeException and close the ZipOutputStream, and
 * with it the caller's stream, in finally. unzip streams every entry to disk and sends each entry
 * name through resolveEntry, which rejects targets that would land outside the destination
 * directory.
 */
package astral.dice.file

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * 压缩工具类
 *
 */
object ZipFileUtil {
    /**
     * 缓冲区大小
     */
    private const val BUFFER_SIZE = 2048

    /**
     * 压缩
     *
     * @param sourceFile       源文件
     * @param out              压缩文件输出流
     * @param KeepDirStructure 是否保留原来的目录结构,
     * true:保留目录结构,
     * false:所有文件跑到压缩包根目录下(注意：不保留目录结构可能会出现同名文件,会压缩失败)
     */
    @Throws(RuntimeException::class)
    fun ZipFiles(sourceFile: File, out: OutputStream, KeepDirStructure: Boolean) {
        // Nullable so that finally closes only a stream that was created; close failures are
        // printed, not thrown.
        var zos: ZipOutputStream? = null
        try {
            zos = ZipOutputStream(out)
            // The source's own name becomes the top-level entry or folder in the archive.
            val sourceFileName = sourceFile.name
            compress(sourceFile, zos, sourceFileName, KeepDirStructure)
        } catch (e: Exception) {
            throw RuntimeException("zip error from ZipUtils", e)
        } finally {
            try {
                zos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 多文件压缩
     */
    @Throws(RuntimeException::class)
    fun ZipFiles(srcFiles: List<File>, out: OutputStream) {
        var zos: ZipOutputStream? = null
        try {
            zos = ZipOutputStream(out)
            for (srcFile in srcFiles) {
                val buf = ByteArray(BUFFER_SIZE)
                // Entries use only the file name, so two files with the same name in the list make
                // putNextEntry throw, which ends the whole archive with a RuntimeException.
                zos.putNextEntry(ZipEntry(srcFile.name))
                var len: Int
                val `in` = FileInputStream(srcFile)
                // read returns -1 at end of file; each pass copies at most BUFFER_SIZE bytes.
                while (`in`.read(buf).also { len = it } != -1) {
                    zos.write(buf, 0, len)
                }
                zos.closeEntry()
                `in`.close()
            }
        } catch (e: Exception) {
            throw RuntimeException("zip error from ZipUtils", e)
        } finally {
            try {
                zos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 递归压缩方法
     *
     * @param sourceFile       源文件
     * @param zos              zip输出流
     * @param name             压缩后的名称
     * @param KeepDirStructure 是否保留原来的目录结构,
     * true:保留目录结构,
     * false:所有文件跑到压缩包根目录下(注意：不保留目录结构可能会出现同名文件,会压缩失败)
     */
    @Throws(Exception::class)
    private fun compress(sourceFile: File, zos: ZipOutputStream, name: String, KeepDirStructure: Boolean) {
        val buf = ByteArray(BUFFER_SIZE)
        if (sourceFile.isFile) {
            // 压缩单个文件
            zos.putNextEntry(ZipEntry(name))
            // copy文件到zip输出流中
            var len: Int
            val `in` = FileInputStream(sourceFile)
            while (`in`.read(buf).also { len = it } != -1) {
                zos.write(buf, 0, len)
            }
            zos.closeEntry()
            `in`.close()
        } else {
            val listFiles = sourceFile.listFiles()
            // listFiles returns null when the path is not a readable directory, so such a path is
            // handled like an empty folder.
            if (listFiles == null || listFiles.isEmpty()) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (KeepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(ZipEntry("$name/"))
                    // 没有文件，不需要文件的copy
                    zos.closeEntry()
                }
            } else {
                // Compressing folder data that holds a/b.txt gives the entry data/a/b.txt when
                // structure is kept, or just b.txt when it is not.
                for (file in listFiles) {
                    // 判断是否需要保留原来的文件结构
                    if (KeepDirStructure) {
                        // 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
                        // 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
                        compress(file, zos, name + "/" + file.name, KeepDirStructure)
                    } else {
                        compress(file, zos, file.name, KeepDirStructure)
                    }
                }
            }
        }
    }

    /**
     * Extracts every entry of the archive at zipFilePath below destinationDirectoryPath, creating
     * directories as needed, and throws IOException on any read, write or path failure.
     */
    @Throws(IOException::class)
    fun unzip(zipFilePath: String, destinationDirectoryPath: String) {
        // Closing the zip file also closes an entry stream left open by a failure.
        ZipFile(zipFilePath).use { zipFile ->
            val entries = zipFile.entries()
            // The canonical form resolves .. and symbolic links, giving the base that each entry's
            // canonical target is compared against.
            val destinationDirectory = File("$destinationDirectoryPath/").canonicalFile

            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) {
                    // 创建目录
                    val directory = resolveEntry(destinationDirectory, destinationDirectoryPath, entry.name)
                    directory.mkdirs()
                    continue
                }

                val inputStream = zipFile.getInputStream(entry)
                val target = resolveEntry(destinationDirectory, destinationDirectoryPath, entry.name)
                // Creates parent folders for files whose directory entries are absent or come
                // later in the archive.
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var length: Int

                    while (inputStream.read(buffer).also { length = it } != -1) {
                        outputStream.write(buffer, 0, length)
                    }
                }

                // Closes this entry's stream before the next entry is opened.
                inputStream.close()
            }
        }
    }

    @Throws(IOException::class)
    private fun resolveEntry(destinationDirectory: File, destinationDirectoryPath: String, entryName: String): File {
        val target = File("$destinationDirectoryPath/$entryName").canonicalFile
        if (!target.toPath().startsWith(destinationDirectory.toPath())) {
            throw IOException("Zip entry is outside of the target directory: $entryName")
        }
        return target
    }

}
