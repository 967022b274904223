/*
 * Keeps per-group game logs as LogData rows, each tied to a text file on disk. GroupLogs finds a
 * group's current log through the group record's currentLogger id and its enableLogging flag, and
 * appends timestamped lines to that log's file. Once a log is ended, or its file grows past a size
 * cap, endAndUpload sends the file to the group and uploads it on a background thread. It then
 * deletes the row. File writes are synchronized on the DiceGameLogsManager class object, so
 * appends from different threads or group wrappers never interleave.
 */
package astral.dice.diceFunction.gameLog

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceLogger
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.database.entity.data.LogData
import astral.dice.diceFunction.globalLock.GlobalLockManager
import astral.dice.diceFunction.networkApi.DiceServer
import astral.dice.diceFunction.storage.DiceConfig
import astral.dice.receive.MessageReceived
import com.dieselpoint.norm.Database
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import onedice.defines.DiceException

class DiceGameLogsManager(val diceFunctions: DiceFunctions) {

    private val diceConfig: DiceConfig by lazy { diceFunctions.diceConfig }
    /**
     * A getter rather than a stored value, so every access uses the database that
     * diceDatabaseManager holds at that moment.
     */
    private val database: Database get() = diceFunctions.diceDatabaseManager.database
    internal val diceServer: DiceServer by lazy { diceFunctions.diceServer }

    fun remove(gameLog: LogData): Boolean {
        //若删除的是当前日志，清除当前日志并关闭日志锁
        getGroupLogs(gameLog.groupId).apply {
            if (currentLog?.id == gameLog.id) {
                currentLog = null
                GlobalLockManager.getLock(gameLog.groupId).isLogOpen = false
            }
        }
        // Returns false when no row was deleted, for example when the log had already been
        // removed.
        return this.database.delete(gameLog).rowsAffected > 0
    }

    /**
     * Builds a new wrapper on each call; GroupLogs caches nothing and reads the database every
     * time, so any number of instances for one group agree.
     */
    fun getGroupLogs(group: Long): GroupLogs {
        return GroupLogs(group, diceFunctions)
    }


    /**
     * The method does not wait for the upload. It starts the thread, deletes the log row at once
     * and returns the file, which stays on disk. Name, path and master info are read before the
     * row is removed.
     */
    fun endAndUpload(gameLog: LogData): File {
        val customName = gameLog.name
        val relativePath = gameLog.storagePath
        val logFile = diceFunctions.file(relativePath)
        val masterInfo = diceConfig.getMastersString("|")
        val thread = object : Thread() {
            private val strGroup = gameLog.groupId.toString()
            override fun run() {
                if (logFile.exists()) {
                    // Sends the file to the group in the FILE markup, with its absolute path and
                    // the log name plus .txt, before the server upload is tried.
                    sendMsg("#{FILE-${logFile.absolutePath}***$customName.txt}")

                    val serverResponse = diceServer.logFileUpload(logFile, customName, strGroup)
                    // A null response counts as a failed upload and is queued for retry. Code 0
                    // means success, and message then holds where the file went. Any other code
                    // means the server refused, and message holds the reason.
                    if (serverResponse == null) {
                        diceServer.diceServerFailedMissionSolver.addUploadMission(strGroup, relativePath, customName)
                        sendMsg("文件《${customName}》上传失败，系统将在每个10的整数倍分钟的时间重新上传。\n骰主信息：${masterInfo}\n文件路径：$relativePath")
                    } else {
                        if (serverResponse.code == 0) {
                            sendMsg("《${customName}》已上传至: ${serverResponse.message}")
                        } else {
                            sendMsg("服务器暂停了上传服务QAQ，原因：${serverResponse.message}，可以找骰主要文件呢（${masterInfo}）")
                        }
                    }
                } else {
                    sendMsg("文件不存在（日志文件在运行过程中可能被外力删除，请询问骰主）")
                }
                super.run()
            }

            private fun sendMsg(msg: String) {
                diceFunctions.diceIntentEvent.sendMessage(
                    msg,
                    MessageReceived.buildMessageEmptyEvent(diceFunctions),
                    DiceMessageSource(DiceMessageSource.Type.GROUP, strGroup)
                )
            }
        }
        thread.start()

        // Runs while the upload thread may still be working; if this was the current log, remove
        // also clears currentLog and the group's log lock.
        remove(gameLog)
        return logFile
    }


    class GroupLogs(val group: Long, val diceFunctions: DiceFunctions) {
        private val diceDatabaseManager: DatabaseManager by lazy { diceFunctions.diceDatabaseManager }
        private val database: Database get() = diceFunctions.diceDatabaseManager.database
        private val diceGameLogsManager: DiceGameLogsManager by lazy { diceFunctions.diceGameLogsManager }

        fun find(logName: String): LogData? {
            return database.where("name=? and groupId=?", logName, group).first(LogData::class.java)
        }

        fun writeToCurrent(
            contentReal: String,
            senderNick: String = diceFunctions.botName,
            senderId: String = diceFunctions.botId
        ) {
            if (checkEnable()) {
                // checkEnable already read currentLog, but the getter queries again, so a log
                // cleared in between ends the call here.
                val log = currentLog ?: return
                val trimmed = contentReal.trim()
                if (trimmed.isNotEmpty()) {
                    val simpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                    val time = simpleDateFormat.format(Date(System.currentTimeMillis()))

                    // For nick Bot, id 42 and content "hi\nyo" written at 14:05:09, this builds
                    // "Bot(42) 14:05:09 \r\nhi\r\nyo".
                    val appendStr = senderNick + "(" + senderId + ") " + time +
                            " \r\n" + trimmed.replace("\n", "\r\n")

                    writeTo(log, appendStr)
                }
            }
        }

        private fun writeTo(log: LogData, content: String) {
            synchronized(DiceGameLogsManager::class.java) {
                //写入日志
                val writeFile = diceFunctions.file(log.storagePath)

                // The 3 * 1024 * 1024 = 3,145,728-byte cap is checked before appending, so one
                // entry can push a file past it. The next write then ends and uploads the log and
                // drops its own content. A missing file has length 0 and passes.
                if (writeFile.length() > 3 * 1024 * 1024) {
                    diceFunctions.diceIntentEvent.sendMessage(
                        "警告，文件过大，已自动强制停止log并上传！",
                        MessageReceived.buildMessageEmptyEvent(diceFunctions),
                        DiceMessageSource(DiceMessageSource.Type.GROUP, log.groupId.toString())
                    )
                    diceGameLogsManager.endAndUpload(log)
                    return
                }

                try {
                    if (!writeFile.exists()) {
                        writeFile.parentFile.mkdirs()

                        if (writeFile.createNewFile()) {
                            //新建文件时先写入UTF-8 BOM，之后再以UTF-8追加内容
                            val fos = FileOutputStream(writeFile)
                            fos.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
                            fos.close()
                        } else {
                            // When the file cannot be created, the content is dropped and no error
                            // is logged.
                            return
                        }
                    }
                    // Opens in append mode so earlier entries stay; each entry is followed by
                    // CRLF.
                    val fw = FileOutputStream(writeFile, true)
                    val out = OutputStreamWriter(fw, StandardCharsets.UTF_8)
                    out.write(content)
                    out.write("\r\n")
                    out.close()
                    fw.flush()
                    fw.close()
                } catch (e: Exception) {
                    // Failures are logged and swallowed, and the caller is not told.
                    DiceLogger.error("日志写入失败: ${writeFile.path} ${e.message}", "Log")
                }
            }
        }

        fun getLogDataList(): List<LogData> {
            return this.database.where("groupId=?", group).results(LogData::class.java)
        }

        fun removeLogDataList() {
            // Deletes every row for the group by table name; files on disk and the group's
            // currentLogger id are left unchanged.
            this.database.where("groupId=?", group).table(LogData.TABLE_NAME).delete()
        }

        fun checkEnable(): Boolean {
            // With no current log, this also stores enableLogging=false, so the flag is never left
            // on without a log.
            if (currentLog == null) {
                setEnable(false)
                return false
            }
            // The flag can be false while a log is still current, since setEnable changes it
            // without touching currentLog.
            return diceDatabaseManager.getGroupData(group).enableLogging
        }

        fun setEnable(enable: Boolean) {
            this.diceDatabaseManager.getGroupData(group).also {
                it.enableLogging = enable
                diceDatabaseManager.update(it)
            }
        }

        fun create(owner: String, name: String?): LogData {
            val logName = if (name.isNullOrEmpty()) "新建日志文档" else name
            // Any existing log in the group with the same name is rejected, whether the name was
            // given or is the default.
            if (diceGameLogsManager.getGroupLogs(group).find(logName) != null) {
                throw DiceException("日志缺省自动命名失败，‘${logName}’ 已经存在，请明确日志名称。")
            }
            val newLog = LogData().apply {
                this.owner = owner
                this.name = logName
                this.groupId = group
                // For group 42 and name "a/b:c" this gives log/42/a_b_c_<uuid>.txt. The UUID keeps
                // paths apart when cleaned names collide.
                this.storagePath = "log/$group/${adaptedLogName(logName)}_${UUID.randomUUID()}.txt"
            }
            database.insert(newLog)
            currentLog = newLog
            return newLog
        }

        /**
         * Not cached: each read follows the group's stored currentLogger id. Assigning null stores
         * id 0 and turns logging off; assigning a log stores its id and turns logging on.
         */
        var currentLog: LogData?
            get() = diceDatabaseManager.getLogData(diceDatabaseManager.getGroupData(group).currentLogger)
            set(logData) {
                val groupData = diceDatabaseManager.getGroupData(group)
                if (logData == null) {
                    groupData.currentLogger = 0
                    groupData.enableLogging = false
                } else {
                    groupData.currentLogger = logData.id
                    groupData.enableLogging = true
                }
                diceDatabaseManager.update(groupData)
            }

        private fun adaptedLogName(logName: String): String {
            // Replaces characters that are invalid in Windows file names with underscores, then
            // trims surrounding whitespace; " x?y " becomes "x_y".
            return logName
                .replace('/', '_')
                .replace('\\', '_')
                .replace('?', '_')
                .replace(':', '_')
                .replace('*', '_')
                .replace('<', '_')
                .replace('>', '_')
                .replace('|', '_')
                .replace('"', '_').trim()
        }
    }

}
