/*
 * Keeps the GroupData table in line with the groups the bot is in. Twenty seconds after
 * construction, a background thread inserts a row for each group the API reports that has no row
 * yet. Groups idle for a given number of days can be listed and then left on another background
 * thread. That thread can send an apology first, asks the API to dismiss each group, and deletes a
 * row only when the dismiss succeeds. Every lookup goes through findGroup on the database that
 * DatabaseManager supplies.
 */
package astral.dice.diceFunction.groupListStorage

import astral.dice.DiceIntentEvent
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.DiceLogger
import astral.dice.diceFunction.database.DatabaseManager
import astral.dice.diceFunction.database.entity.data.record.GroupData

import com.dieselpoint.norm.Database

class DiceGroupListStorage(diceFunctions: DiceFunctions) {
    private val diceIntentEvent: DiceIntentEvent = diceFunctions.diceIntentEvent
    internal val diceInterfaceHelper: DiceInterfaceHelper
    /**
     * Resolved on first use, so diceFunctions.diceDatabaseManager is read only when the database
     * is first needed.
     */
    private val diceDatabaseManager: DatabaseManager by lazy {
        diceFunctions.diceDatabaseManager
    }

    init {
        diceInterfaceHelper = diceFunctions.diceInterfaceHelper
        Thread {
            // Sleeps 20000 ms and then makes one pass; if the API returns null, the pass logs and
            // ends without touching the table.
            Thread.sleep(20 * 1000)
            // 将接口返回的群中库内没有的补录入库
            val groupsInfoFromAPI = diceIntentEvent.getGroupInfo()
            if (groupsInfoFromAPI == null) {
                DiceLogger.log("Couldn't invoke api 'getGroupInfo()' ", "DiceGroupListStorage")
                return@Thread
            }
            for (group in groupsInfoFromAPI) {
                val find = findGroup(group.id)
                if (find == null) {
                    // An insert failure is logged for that group only, and the loop goes on with
                    // the rest.
                    try {
                        database.insert(
                            GroupData().apply {
                                groupId = group.id
                                groupName = group.groupName
                            }
                        )
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        DiceLogger.log("Cannot insert GroupData,group.id=" + group.id + ",group.groupName=" + group.groupName)
                    }
                }
            }
        }.start()
    }

    /**
     * Looked up through DatabaseManager on every access.
     */
    internal val database: Database
        get() = diceDatabaseManager.database


    /**
     * 获取未被使用
     *
     * @param days 天数
     * @return 群列表
     */
    fun getUnusedGroups(days: Int): ArrayList<GroupData> {
        val output = ArrayList<GroupData>()
        val now = System.currentTimeMillis()
        // days * 24 * 60 * 60 is computed as Int and then widened by 1000L; for example, days = 30
        // gives 2592000 * 1000 = 2592000000 ms.
        val delta = days * 24 * 60 * 60 * 1000L
        for (group in database.results(GroupData::class.java)) {
            // A group is listed once its idle time reaches delta exactly, but rows with lastUsage
            // 0 or below are never listed.
            if (now - group.lastUsage >= delta && group.lastUsage > 0) {
                output.add(group)
            }
        }
        return output
    }

    fun dismissGroups(sorry: String, groups: ArrayList<GroupData>) {
        Thread {
            // remain counts dismiss requests whose callback has not run yet: it goes up before
            // setDismiss and down inside the callback, both under the groups monitor.
            var remain = 0
            for (group in groups) {
                //发送致歉
                if(sorry.isNotEmpty())diceInterfaceHelper.sendGroupMessage(sorry, group.groupId.toString())
                // Waits 500 ms after the optional apology and before each dismiss request.
                Thread.sleep(500)
                synchronized(groups) { remain++ }
                diceIntentEvent.setDismiss(group.groupId.toString()) { success: Boolean ->
                    if (success) {
                        //从数据库删除
                        database.delete(group)
                        DiceLogger.log(
                            "退群 " + group.groupId + " " +
                                    "成功！"
                        )
                    } else {
                        val message =
                            "退群 " + group.groupId + " 失败，骰娘可能为群主或其他原因，请上号检查！若无需退群请添加清群白名单。"
                        DiceLogger.error(message)
                        diceInterfaceHelper.sendToMasters(message)
                    }
                    synchronized(groups) { remain-- }
                }
            }
            DiceLogger.log("正在等待清群操作完成...")
            // Polls once a second until every callback has lowered remain, so the completion line
            // is logged only after all of them.
            while (synchronized(groups) { remain } != 0) {
                Thread.sleep(1000)
            }
            DiceLogger.log("清群操作已完成。")
        }.start()
    }

    /**
     * Leaves a single group with no apology or log line; group must parse with toLong, and nothing
     * is deleted on failure or when there is no row.
     */
    fun dismiss(group: String) {
        // The row is deleted once the dismiss has succeeded.
        diceIntentEvent.setDismiss(group) { success: Boolean ->
            val groupData = if (success) findGroup(group.toLong()) else null
            groupData?.let { database.delete(it) }
        }
    }

    /**
     * Returns the first row with a matching groupId, or null when there is none.
     */
    private fun findGroup(group: Long): GroupData? = database.where("groupId=?", group).first(GroupData::class.java)

    fun updateSelfLastTalkTime(group: Long) {
        val groupData = findGroup(group)
        // Groups without a row are skipped; otherwise usage() is called on the row and it is saved
        // through DatabaseManager.update.
        if (null != groupData) {
            groupData.usage()
            diceDatabaseManager.update(groupData)
        }
    }
}
