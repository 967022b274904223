/*
 * Writes zipped backups of a bot's data folder and restores them. backup flushes cached text
 * files, refreshes the database script and copies the chosen folders into a timestamped staging
 * folder. It then zips that folder and prunes old archives. recover unzips an archive into a temp
 * folder, merges it over the data root and reloads the database from the restored script. Both
 * methods are @Synchronized on this manager, so a scheduled backup never runs at the same time as
 * a restore.
 */
package astral.dice.diceFunction

import astral.dice.diceFunction.schedule.DiceSchedule
import astral.dice.diceFunction.schedule.DiceScheduleEvent
import astral.dice.diceFunction.schedule.DiceScheduleManager
import astral.dice.file.TextFileOperator
import astral.dice.file.ZipFileUtil
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 数据备份: backup/<时间>.zip 内含 data 文件夹（数据库以脚本备份代替）、旁观者名单与 custom/draw/helpDoc/rules 文件夹.
 */
class DiceDataBackupManager(private val diceFunctions: DiceFunctions) {
    private val backupDir: File get() = diceFunctions.file("backup")

    private val autoBackupEvent = object : DiceScheduleEvent {
        override fun onTime(schedule: DiceSchedule, name: String, expression: String) {
            // AUTO_BACKUP is checked again each time the job runs, so switching it off stops later
            // backups without removing the job.
            if (!diceFunctions.diceConfig.getGlobalInfoBoolean("AUTO_BACKUP", true)) return
            // A failure is only logged and is never rethrown to the scheduler.
            runCatching { logger("自动备份完成: ${backup().name}") }
                .onFailure { DiceLogger.error("自动备份失败: ${it.message}", "Backup") }
        }
    }

    /**
     * Only registers the daily job (04:00); the backup itself runs on the schedule thread.
     */
    fun init() {
        if (diceFunctions.diceConfig.getGlobalInfoBoolean("AUTO_BACKUP", true)) {
            // Six-field cron with seconds first: second 0, minute 0, hour 4, every day. The job
            // name carries the bot id.
            DiceScheduleManager.create("autoBackup_${diceFunctions.botId}", "0 0 4 * * *", autoBackupEvent)
        }
    }

    /**
     * Stages the files under backup/<time>/ and zips that folder, so every entry starts with
     * "<time>/". Only the newest KEEP archives are kept.
     */
    @Synchronized
    fun backup(): File {
        // Cached file writes are flushed first, so the copies see current contents.
        TextFileOperator.flush()
        // Refreshes data/DiceDataBackup.gz from the live database; the live data/DiceData.* files are not copied.
        if (!diceFunctions.diceDatabaseManager.ensureSecurity()) logger("数据库校验失败, 使用上一份数据库备份")
        // This timestamp pattern sorts lexically in time order, which list() and the pruning step
        // rely on.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
        val stage = File(backupDir, name)
        val target = File(backupDir, "$name.zip")
        try {
            // Clears a leftover stage folder that has the same second's name.
            stage.deleteRecursively()
            val root = File(diceFunctions.root())
            for (path in arrayOf("data", "Observer_${diceFunctions.botId}.json", "custom", "draw", "helpDoc", "rules")) {
                // A missing path contributes nothing, because only existing files pass the filter.
                // relativeTo(root) keeps each file's place, so data/x.json lands at
                // stage/data/x.json, and copyTo creates the folders it needs.
                diceFunctions.file(path).walk().filter { it.isFile && !it.name.startsWith("DiceData.") }
                    .forEach { it.copyTo(File(stage, it.relativeTo(root).path), true) }
            }
            // Created even when nothing was copied, so the zip step always has a folder to work
            // on.
            stage.mkdirs()
            // recover later copies each of these "<time>/" top folders over the data root.
            FileOutputStream(target).use { ZipFileUtil.ZipFiles(stage, it, true) }
        } finally {
            // The stage folder is removed after both success and failure.
            stage.deleteRecursively()
        }
        // With 9 archives, the two oldest are deleted. Any .zip file in backup/ counts toward the
        // seven.
        list().drop(KEEP).forEach { it.delete() }
        return target
    }

    /**
     * Backup archives, newest first.
     */
    fun list(): List<File> =
        backupDir.listFiles()?.filter { it.isFile && it.name.endsWith(".zip") }?.sortedByDescending { it.name }
            ?: emptyList()

    /**
     * Unzips a backup over the data root and reloads the database from its script backup right
     * away, since a start with an intact database would overwrite that script. The caller reboots.
     */
    @Synchronized
    fun recover(name: String): Boolean {
        // Accepts the archive name with or without ".zip". An unknown name returns false before
        // anything is touched.
        val zip = list().firstOrNull { it.name == name || it.name == "$name.zip" } ?: return false
        TextFileOperator.flush()
        // The temp folder under backup/ is named by milliseconds and is always removed in finally.
        val temp = File(backupDir, "recover_${System.currentTimeMillis()}")
        try {
            // The archive's top folders are merged over the data root, so files that are not in
            // the backup stay in place.
            ZipFileUtil.unzip(zip.absolutePath, temp.absolutePath)
            // Each top folder is "<time>/", holding data/, custom/ ... as under the data root.
            temp.listFiles()?.filter { it.isDirectory }?.forEach { it.copyRecursively(File(diceFunctions.root()), true) }
            // Cached contents of replaced files must not be written back.
            TextFileOperator.clear()
            val script = diceFunctions.file("data/DiceDataBackup.gz")
            // When the backup has no script, the live database is left as it is.
            if (script.exists()) {
                // Drops every database object and then replays the compressed script on the same
                // connection, which use closes.
                diceFunctions.diceDatabaseManager.database.connection.use { connection ->
                    connection.createStatement().use { it.execute("DROP ALL OBJECTS") }
                    connection.prepareStatement("RUNSCRIPT FROM ? COMPRESSION ZIP").use {
                        it.setString(1, script.absolutePath)
                        it.execute()
                    }
                }
            }
            logger("已从 ${zip.name} 恢复")
            return true
        } catch (e: Throwable) {
            // Any Throwable, database errors included, is logged and reported as false.
            DiceLogger.error("恢复失败: ${e.message}", "Backup")
            return false
        } finally {
            temp.deleteRecursively()
        }
    }

    private fun logger(msg: String) = DiceLogger.log(msg, "Backup")

    companion object {
        private const val KEEP = 7
    }
}
