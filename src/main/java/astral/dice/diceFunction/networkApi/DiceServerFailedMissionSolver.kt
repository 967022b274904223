/*
 * Keeps a database-backed queue of failed log-file uploads and retries them every ten minutes.
 * addUploadMission stores a row with the group, file path and display name. Each scheduled tick
 * reads every row and either retries the upload, counts the failure, reports the outcome to the
 * group, or drops the row. Constructing an instance logs the queue size and registers the
 * schedule, so retries start as soon as one exists.
 */
package astral.dice.diceFunction.networkApi

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.DiceLogger
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.database.entity.data.FailedMissionData
import astral.dice.diceFunction.database.entity.data.FailedMissionData.DiceFailedMissionID
import astral.dice.diceFunction.schedule.DiceSchedule
import astral.dice.diceFunction.schedule.DiceScheduleEvent
import astral.dice.diceFunction.schedule.DiceScheduleManager
import astral.dice.receive.MessageReceived

import com.dieselpoint.norm.Database

class DiceServerFailedMissionSolver(private val diceServer: DiceServer) {
    private val diceInterfaceHelper: DiceInterfaceHelper = diceServer.diceFunctions.diceInterfaceHelper
    private val databaseManager: DatabaseManager by lazy {
        diceServer.diceFunctions.diceDatabaseManager
    }
    private val database: Database
        get() = databaseManager.database

    /**
     * Runs once per tick over the whole table, and each row ends the tick either deleted or with
     * its times counter raised by one.
     */
    private val diceFailedMissionScheduleEvent = object : DiceScheduleEvent{
        override fun onTime(schedule: DiceSchedule, name: String, expression: String) {
            val tasks = database.results(FailedMissionData::class.java)
            for (task in tasks){
                // This check runs before dispatch, so a row whose count has reached 433 is dropped
                // without one more attempt.
                if(task.times > 72 * 6){ //每 10 分钟一次，约 72 小时
                    database.delete(task)
                    continue
                }
                when (task.taskID) {
                    DiceFailedMissionID.UPLOAD_LOG_FILE -> {
                        logger("重试一个失败的任务,ID:${task.taskID}")
                        val param = task.param
                        val group = param["group"]
                        val logFilePath = param["logFilePath"]
                        val customFileName = param["customFileName"]
                        // A row missing any of the three keys can never succeed, so it is removed
                        // rather than retried.
                        if(group == null || logFilePath == null || customFileName == null){
                            database.delete(task)
                            continue
                        }
                        val file = diceServer.diceFunctions.file(logFilePath)
                        if(!file.exists()){
                            database.delete(task)
                            continue
                        }
                        val result = diceServer.logFileUpload(file,customFileName,group)
                        // A null result counts as a transient failure, and only this case keeps
                        // the row for a later tick.
                        if(result == null){
                            task.times++
                            databaseManager.update(task)
                            logger("任务重试失败，未来再次尝试...")
                        }else{
                            // Code 0 means the upload worked, so the local file is deleted and
                            // result.message is sent to the group as its location. Any other code
                            // is final, and the row is removed in both branches.
                            if(result.code == 0){
                                file.delete()
                                sendMsg("【重试上传成功】日志文件《${customFileName}》已上传至:${result.message}",group)
                                logger("任务重试成功")
                            }else{
                                sendMsg("【重试上传失败】服务器上传功能暂时关闭，找骰主要文件吧QAQ",group)
                                logger("任务失败，无法继续尝试")
                            }
                            database.delete(task)
                        }
                    }
                    else -> {
                        database.delete(task)
                    }
                }
            }
        }
        // Sends a group message built on an empty received-message event, since no incoming
        // message triggered the retry.
        private fun sendMsg(msg:String,group: String){
            val diceFunctions: DiceFunctions = diceServer.diceFunctions
            diceFunctions.diceIntentEvent.sendMessage(
                msg,
                MessageReceived.buildMessageEmptyEvent(diceFunctions),
                DiceMessageSource(DiceMessageSource.Type.GROUP, group)
            )
        }
    }



    init {
        logger("失败队列数量: ${database.results(FailedMissionData::class.java).size}")
        // The expression has a seconds field, so it fires at second 0 of every tenth minute.
        DiceScheduleManager.create(
            "failedMissionSolver",
            "0 */10 * * * *",
            diceFailedMissionScheduleEvent,true
        )
    }
    fun addUploadMission(group:String,logFilePath:String,customFileName:String){
        database.insert(FailedMissionData().apply {
            taskID = DiceFailedMissionID.UPLOAD_LOG_FILE
            param = hashMapOf(
                "group" to group,
                "logFilePath" to logFilePath,
                "customFileName" to customFileName
            )
        })
        logger("一个失败任务队列被添加,ID: UPLOAD_LOG_FILE")
    }

    fun logger(msg: String){
        DiceLogger.log(msg, "FiledMissions")
    }
}
