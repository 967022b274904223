/*
 * Opens an H2 database under the bot's data folder through norm, creates the entity tables and
 * keeps a compressed SQL-script backup beside it. Construction runs initDatabase, which opens the
 * connection, creates each table, then calls ensureSecurity. A failed integrity check closes the
 * database, deletes its file, opens a fresh one and replays the backup; a passing check rewrites
 * the backup. The getters look rows up by key and insert a default row when none exists, and
 * update falls back to delete plus insert on a constraint violation.
 */
package astral.dice.diceFunction.database

import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.database.entity.Data
import astral.dice.diceFunction.database.entity.data.BlackListData
import astral.dice.diceFunction.database.entity.data.FailedMissionData
import astral.dice.diceFunction.database.entity.data.KeywordsReplyData
import astral.dice.diceFunction.database.entity.data.LogData
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.database.entity.data.TeamData
import astral.dice.diceFunction.database.entity.data.record.DiceData
import astral.dice.diceFunction.database.entity.data.record.GroupData
import astral.dice.diceFunction.database.entity.data.record.PersonalData

import com.dieselpoint.norm.Database
import com.dieselpoint.norm.sqlmakers.StandardSqlMaker

import java.io.File

import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException

open class DatabaseManager(diceFunctions: DiceFunctions) {
    private val dataRoot: File = diceFunctions.file("data")
    /**
     * lazy, so botId is read from diceFunctions only on first use rather than during construction.
     */
    private val botId: String by lazy { diceFunctions.botId }

    private val databaseInfo = DatabaseInfo("DiceData", dataRoot)

    /**
     * lateinit lets reloadDatabase tell whether an earlier instance exists that must be closed
     * first.
     */
    lateinit var database: Database
        private set

    /**
     * Set once the column-adding statements in checkIntegrity have succeeded, so later checks skip
     * them for this manager's lifetime.
     */
    private var integrityChecked = false

    fun close() {
        // Any failure to close is ignored, including the case where database was never
        // initialised.
        kotlin.runCatching { database.close() }
    }


    private fun reloadDatabase(createNew: Boolean) {
        // On the first call nothing exists yet, so the instance is created at the end; with
        // createNew false, an existing instance is closed and reopened on the same file.
        if (this::database.isInitialized) {
            close()
            if (createNew) {
                databaseInfo.deleteFile()
                // The damaged file is deleted before the backup script is replayed into the fresh
                // database, which takes the place of the closed one.
                database = createDatabaseInstance()
                recoveryBackupGz()
                return
            }
        }
        database = createDatabaseInstance()
    }

    private fun createBackupGz() {
        database.connection.use {
            // create by script
            val file = databaseInfo.getColdFile() + ".dump"
            kotlin.runCatching {
                it.createStatement().execute("SCRIPT TO '$file' COMPRESSION ZIP")
                val targetFile = File(databaseInfo.getColdFile())
                targetFile.delete()
                File(file).renameTo(targetFile)
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    private fun recoveryBackupGz() {
        database.connection.use { connect ->
            kotlin.runCatching {
                // Replays the script into whatever database is open; reloadDatabase calls this
                // right after creating the fresh instance.
                connect.createStatement().execute("RUNSCRIPT FROM '${databaseInfo.getColdFile()}' COMPRESSION ZIP")
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    private fun createDatabaseInstance() = Database().apply {
        val databaseUrl =
            "jdbc:h2:${databaseInfo.databaseUrl()};database_to_upper=false;TRACE_LEVEL_FILE=0;TRACE_LEVEL_SYSTEM_OUT=0;"
        Class.forName("org.h2.Driver")
        setJdbcUrl(databaseUrl)
        setUser("sa")
        setPassword("")
        // norm 默认把 Boolean 与枚举建成 varchar，读回时无法转换
        setSqlMaker(object : StandardSqlMaker() {
            override fun getColType(dataType: Class<*>, length: Int, precision: Int, scale: Int): String = when {
                dataType == java.lang.Boolean.TYPE || dataType == java.lang.Boolean::class.java -> "boolean"
                dataType.isEnum -> "integer"
                else -> super.getColType(dataType, length, precision, scale)
            }
        })
    }

    init {
        ComplexSerializer()
        initDatabase()
    }

    fun initDatabase() {
        reloadDatabase(false)
        // create table
        kotlin.runCatching { database.createTable(PlayerCardData::class.java) }
        kotlin.runCatching { database.createTable(BlackListData::class.java) }
        kotlin.runCatching { database.createTable(GroupData::class.java) }
        kotlin.runCatching { database.createTable(DiceData::class.java) }
        kotlin.runCatching { database.createTable(TeamData::class.java) }
        kotlin.runCatching { database.createTable(PersonalData::class.java) }
        kotlin.runCatching { database.createTable(LogData::class.java) }
        kotlin.runCatching { database.createTable(FailedMissionData::class.java) }
        kotlin.runCatching { database.createTable(KeywordsReplyData::class.java) }

        ensureSecurity()
    }

    /**
     * Restores from the backup when the integrity check fails, and refreshes the backup when it passes.
     * */
    fun ensureSecurity(): Boolean {
        if (!checkIntegrity()) {
            reloadDatabase(true)
        }
        // The second check decides the result: if the restore still leaves the database
        // unreadable, false is returned and no backup is written, so a broken database does not
        // overwrite the last backup.
        return checkIntegrity().also {
            if (it) createBackupGz()
        }
    }

    private fun checkIntegrity(): Boolean {
        // A missing or zero-length .mv.db file fails at once, without opening a connection.
        if (!databaseInfo.simpleCheck()) return false
        val connection = kotlin.runCatching { database.connection }.getOrElse { return false }
        return connection.use {
            kotlin.runCatching {
                if (!it.isValid(1)) error("Data is invalid!")
                // The IF NOT EXISTS columns make these statements harmless on an already upgraded
                // schema; if either throws, the flag stays unset and the check returns false.
                if (!integrityChecked) {
                    //PATCH
                    database.sql("ALTER TABLE KEYWORDS_REPLY ADD IF NOT EXISTS modifyTime BIGINT").execute()
                    database.sql("ALTER TABLE TABLE_PLAYER_CARD ADD IF NOT EXISTS autoNameStatus BOOLEAN").execute()

                    integrityChecked = true
                }
                //check read
                database.where("id=?", 0).first(GroupData::class.java)
                database.where("id=?", 0).first(DiceData::class.java)
                database.where("id=?", 0).first(PersonalData::class.java)
                database.where("id=?", 0).first(BlackListData::class.java)
                database.where("id=?", 0).first(FailedMissionData::class.java)
                database.where("id=?", 0).first(KeywordsReplyData::class.java)
                database.where("id=?", 0).first(LogData::class.java)
                database.where("id=?", 0).first(PlayerCardData::class.java)
                database.where("id=?", 0).first(TeamData::class.java)
                true
            }.onFailure {
                it.printStackTrace()
            }.getOrDefault(false)
        }
    }

    class DatabaseInfo(val name: String, val root: File) {
        /**
         * databaseName is the H2 path without an extension, which H2 extends to name.mv.db; that
         * is why databaseFile is resolved separately, and mkdirs makes sure root exists.
         */
        private val databaseName = root.resolve(name).also { it.parentFile.mkdirs() }
        private val databaseFile = root.resolve("$name.mv.db")
        private val coldFile = root.resolve("${name}Backup.gz")

        fun deleteFile() {
            databaseFile.delete()
        }

        fun databaseUrl(): String = databaseName.absolutePath

        fun simpleCheck() = databaseFile.exists() && databaseFile.length() > 0

        fun getColdFile(): String = coldFile.absolutePath
    }

    //-----------------get data------------------
    fun getHistoryDiceData(): List<DiceData> = database.results(DiceData::class.java)

    /**
     * Finds this bot's row by botId; if there is none, it inserts a new DiceData carrying that id
     * and returns it.
     */
    fun getDiceData(): DiceData =
        database.where("botId=?", botId).first(DiceData::class.java) ?: DiceData().apply {
            this.botId = this@DatabaseManager.botId
            database.insert(this)
        }

    /**
     * The same find-or-insert pattern, keyed by owner; a new row carries only the holder.
     */
    fun getPersonalData(holder: String): PersonalData =
        database.where("owner=?", holder).first(PersonalData::class.java) ?: PersonalData()
            .let {
                it.owner = holder
                database.insert(it)
                it
            }

    fun getGroupData(group: Long): GroupData =
        database.where("groupId=?", group).first(GroupData::class.java) ?: GroupData()
            .let {
                it.groupId = group
                database.insert(it)
                it
            }

    /**
     * Unlike the other getters, this returns null when no log has the id instead of inserting one.
     */
    fun getLogData(id: Long): LogData? = database.where("id=?", id).first(LogData::class.java)

    //-----------------get data------------------

    fun update(data: Data): Boolean = try {
        // True only when the UPDATE touched a row; data that is not yet stored gives false rather
        // than being inserted.
        0 < database.update(data).rowsAffected
    } catch (e: JdbcSQLIntegrityConstraintViolationException) {
        // On a constraint violation the stored row is deleted and data is inserted whole in its
        // place.
        database.delete(data)
        0 < database.insert(data).rowsAffected
    }

}
