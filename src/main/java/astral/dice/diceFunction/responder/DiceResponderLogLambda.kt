/*
 * Handles the log subcommands for one group as a callable that returns a reply sentence template.
 * Ending, stopping or removing acts on the current log or on the one named by logName. Otherwise
 * the call opens a new log or resumes an existing one. Placeholders such as logname and filename
 * are filled by adding values to the shared template before the sentence is returned.
 */
package astral.dice.diceFunction.responder

import astral.dice.diceFunction.database.entity.data.LogData
import astral.dice.diceFunction.gameLog.DiceGameLogsManager
import astral.dice.diceFunction.globalLock.GlobalLock
import astral.dice.diceFunction.template.DiceMessageTemplate
import astral.dice.receive.MessageReceived
import kotlin.jvm.internal.Ref
import onedice.defines.DiceException

class DiceResponderLogLambda(val currentLog: LogData?, val commandEnd: Ref.BooleanRef, val commandStop: Ref.BooleanRef, val commandRm: Ref.BooleanRef, val logName: String, private val currentLogs: DiceGameLogsManager.GroupLogs, private val template: DiceMessageTemplate, private val sentenceLogNotFound: String, private val sentenceLogNotOpen: String, private val responder: DiceResponder, private val sentenceLogEnd: String, private val sentenceLogClose: String, private val sentenceLogAlready: String, private val globalLock: GlobalLock, private val msgInput: MessageReceived, private val sentenceLogOn: String, private val sentenceLogResume: String): () -> String {
    override fun invoke(): String {
        val singleGroupLogsExceeded = "单个群最多同时开5个log哦，请使用 log list 查看，并使用log end 文件名 进行关闭，或者使用log clr 放弃所有文件。"
        var log: LogData? = currentLog
        val actsOnExistingLog =
            (commandEnd.element || commandStop.element) || (commandRm.element)
        if (actsOnExistingLog) {
            // A non-empty name overrides currentLog. An empty name falls back to the log passed
            // in.
            if (logName.isNotEmpty()) {
                log = currentLogs.find(logName)
                template.add("logname", logName)
                if (log == null) {
                    return sentenceLogNotFound
                }
            }
            if (log == null) {
                return sentenceLogNotOpen
            } else {
                // Remove is checked before end, so with both flags set the log is only removed.
                if (commandRm.element) {
                    responder.diceGameLogsManager.remove(log)
                    return "移除log {logname} 成功"
                } else if (commandEnd.element) {
                    val file = responder.diceGameLogsManager.endAndUpload(log)
                    template.add("filename", file.name)
                    return sentenceLogEnd
                } else if (currentLogs.checkEnable()) {
                    currentLogs.setEnable(false)
                    return sentenceLogClose
                } else {
                    return sentenceLogNotOpen
                }
            }
        } else {
            // Opening while recording is already enabled is refused before any other check.
            if (currentLogs.checkEnable()) {
                return sentenceLogAlready
            }
            if (globalLock.isLogOpen) {
                throw DiceException("发生系统冲突,本系统所挂载的【其他骰】在本群已经在 log on 状态！")
            }
            // Without a name, a new log is created only when no current log exists. Otherwise
            // control falls through to resume currentLog.
            if (logName.isEmpty()) {
                if (log == null) {
                    // The limit is five logs per group, checked before creating. With five logs
                    // already listed, the next create throws instead.
                    if (currentLogs.getLogDataList().size >= 5)
                        throw DiceException(singleGroupLogsExceeded)
                    log = currentLogs.create(msgInput.triggerId, null)
                    currentLogs.currentLog = log
                    template.add("logname", log.name)
                    return sentenceLogOn
                }
            } else {
                log = currentLogs.find(logName)
                if (log == null) {
                    if (currentLogs.getLogDataList().size >= 5)
                        throw DiceException(singleGroupLogsExceeded)
                    currentLogs.create(msgInput.triggerId, logName)
                    template.add("logname", logName)
                    return sentenceLogOn
                }
            }
            // Resume path: an existing log found by name, or the currentLog passed in, becomes the
            // group's current log.
            currentLogs.currentLog = log
            template.add("logname", log.name)
            return sentenceLogResume
        }
    }
}
