/*
 * Keeps a blacklist of users and groups plus an inviter record per group, held in memory and
 * mirrored to one JSON file. The file is read once at construction, and every change rewrites the
 * whole file from the in-memory lists. A new entry copies the inviter recorded for its group.
 * Lookups scan the lists linearly.
 */
package astral.dice.diceFunction

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class BlackListManager(diceFunctions: DiceFunctions) {
    private val blackListFile = diceFunctions.file("data/blackList.json")
    private var blackList = ArrayList<BlackList>()
    private var inviterList = ArrayList<InviterList>()

    init {
        // If loading fails, the lists start empty, and the next change writes only what was added
        // after that.
        inputConfig()
    }

    fun count(): Int {
        return blackList.size
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect this manager but are saved
     * only at the next write.
     */
    fun getAll(): ArrayList<BlackList> {
        return blackList
    }

    @Suppress("DuplicatedCode")
    private fun inputConfig()
    {
        // If the file is missing or malformed, the error is swallowed. An entry that fails to parse
        // is skipped, and the entries after it still load.
        try {
            val json = JSONObject(blackListFile.readText())
            var list = json.optJSONArray("blackList")
            // A missing key counts as an empty array, so the inviter section still loads.
            if (list == null) list = JSONArray()

            for (i in 0..list.length() - 1)
            {
                try {
                    val obj = list.getJSONObject(i)
                    val black = BlackList()
                    black.fromJSON(obj)
                    blackList.add(black)
                } catch (ignored: Throwable) { }
            }

            list = json.optJSONArray("inviterList")
            if (list == null) list = JSONArray()
            for (i in 0..list.length() - 1) {
                try {
                    val obj = list.getJSONObject(i)
                    val inviter = InviterList()
                    inviter.fromJSON(obj)
                    inviterList.add(inviter)
                } catch (ignored: Throwable) { }
            }
        }
        catch (ignored: Throwable) { }
    }

    @Suppress("DuplicatedCode")
    private fun outputConfig() {
        val json = JSONObject()

        val blackArray = JSONArray()
        blackList.forEach {
            blackArray.put(it.toJSON()) }
        val inviterArray = JSONArray()

        inviterList.forEach {
            inviterArray.put(it.toJSON()) }
        json.put("inviterList", inviterArray)
        json.put("blackList", blackArray)

        // Overwrites the file with the full contents each time; a write error propagates to the
        // calling add or delete method.
        blackListFile.writeText(json.toString())
    }

    /**
     * Returns the first record whose group matches, or null; addInviter reuses the found record,
     * so it adds only one per new group.
     */
    private fun findInviter(group: Long): InviterList? {
        inviterList.forEach {
            if (it.group == group) {
                return it
            }
        }
        return null
    }

    /**
     * A record that already exists for the group is reused and updated; only a new one is appended.
     * time is not set here.
     */
    fun addInviter(inviter: Long, group: Long) {
        val inviterInfo = findInviter(group) ?: InviterList()
        inviterInfo.inviter = inviter
        inviterInfo.group = group
        // The check uses reference equality, since InviterList does not override equals, so only a
        // newly created record is appended.
        if (inviterInfo !in inviterList) inviterList.add(inviterInfo)
        outputConfig()
    }
    fun findBlackGroup(group: Long): ArrayList<BlackList>
    {
        val result = ArrayList<BlackList>()
        // Group 0 marks an entry with no group, so it matches nothing rather than every user-only
        // entry.
        if (group == 0L) return result
        for (item in blackList) {
            if (item.blackGroup == group) {
                result.add(item)
            }
        }
        return result
    }

    fun findUUID(uuid: String): BlackList? {
        for (item in blackList) {
            if (item.uuid == uuid) return item
        }
        return null
    }
    fun findBlackUser(qq: Long): ArrayList<BlackList>
    {
        val result = ArrayList<BlackList>()
        if (qq == 0L) return result
        for (item in blackList) {
            if (item.blackQQ == qq) {
                result.add(item)
            }
        }
        return result
    }
    fun deleteBlack(black: BlackList): Boolean
    {
        // remove matches by reference, since BlackList has no equals override; the file is
        // rewritten even when nothing was removed.
        val result = blackList.remove(black)
        outputConfig()
        return result
    }

    fun deleteBlack(uuid: String): Boolean
    {
        // Returns false only when no entry has this UUID.
        val black = findUUID(uuid) ?: return false

        deleteBlack(black)
        return true
    }

    fun deleteBlackUser(blackQQ: Long): Boolean {
        // Each removal rewrites the file, so deleting n entries writes it n times.
        val list = findBlackUser(blackQQ)
        if (list.size == 0) return false
        for (item in list) {
            deleteBlack(item)
        }
        return true
    }
    fun deleteBlackGroup(blackGroup: Long): Boolean {
        val list = findBlackGroup(blackGroup)
        if (list.size == 0) return false
        for (item in list){
            deleteBlack(item)
        }
        return true
    }

    fun addBlack(
        reason: String?,
        selfQQ: Long,
        blackQQ: Long,
        blackGroup: Long,
        fromGroup: Long,
        operator: String
    ): BlackList
    {
        // The inviter is looked up by the blacklisted group, so an entry with group 0 gets an
        // inviter only if one was recorded for group 0.
        val inviterInfo = findInviter(blackGroup)
        val black = BlackList()
        // A null reason is stored as the fixed placeholder that blackListToString leaves out of
        // its output.
        black.reason = reason ?: "无理由"
        black.selfQQ = selfQQ
        black.blackQQ = blackQQ
        black.blackGroup = blackGroup
        black.fromGroup = fromGroup
        black.operator = operator
        if (inviterInfo != null) {
            black.fromInviter = inviterInfo.inviter
        }

        blackList.add(black)
        outputConfig()
        return black
    }

    /**
     * One record per group naming its inviter; time stays 0 unless it is read from the file.
     */
    class InviterList {
        var inviter: Long = 0
        var group: Long = 0
        var time: Long = 0

        fun toJSON(): JSONObject {
            val obj = JSONObject()
            obj.put("time", this.time)
            obj.put("inviter", this.inviter)
            obj.put("group", this.group)
            return obj
        }
        fun fromJSON(obj: JSONObject) {
            this.time = obj.getLong("time")
            this.inviter = obj.getLong("inviter")
            this.group = obj.getLong("group")
        }
    }

    class BlackList {
        /**
         * Creation time in epoch milliseconds and a random UUID are set when the object is built;
         * fromJSON overwrites both with stored values.
         */
        var time: Long = System.currentTimeMillis()
        var uuid: String = UUID.randomUUID().toString()
        var reason: String = "无"
        var blackQQ: Long = 0
        var blackGroup: Long = 0
        var selfQQ: Long = 0
        var fromGroup: Long = 0
        var fromInviter: Long = 0
        var operator: String? = null

        /**
         * Key names must match fromJSON exactly, including the capitalised UUID and Reason, or
         * saved entries fail to load.
         */
        fun toJSON(): JSONObject {
            val obj = JSONObject()
            obj.put("time", this.time)
            obj.put("UUID", this.uuid)
            obj.put("Reason", this.reason)
            obj.put("blackQQ", this.blackQQ)
            obj.put("blackGroup", this.blackGroup)
            obj.put("fromGroup", this.fromGroup)
            obj.put("fromInviter", this.fromInviter)
            obj.put("operator", this.operator)
            obj.put("selfQQ", this.selfQQ)
            return obj
        }
        /**
         * Every key is required; a missing key throws, which skips this entry.
         */
        fun fromJSON(obj: JSONObject) {
            this.time = obj.getLong("time")
            this.uuid = obj.getString("UUID")
            this.reason = obj.getString("Reason")
            this.blackQQ = obj.getLong("blackQQ")
            this.blackGroup = obj.getLong("blackGroup")
            this.fromGroup = obj.getLong("fromGroup")
            this.fromInviter = obj.getLong("fromInviter")
            this.operator = obj.getString("operator")
            this.selfQQ = obj.getLong("selfQQ")
        }
    }

    companion object {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US)
        /**
         * Builds one line per entry: the time in the default zone, the group and the user when
         * positive, the reason unless empty or the placeholder, then the removal command with the
         * UUID. The newline is joined like a field, so each line ends with a space before it.
         */
        fun blackListToString(blackList: ArrayList<BlackList>): String
        {
            val sb = StringBuilder()
            for (black in blackList) {
                val print = ArrayList<String>()

                print.add(formatter.format(black.time))
                if (black.blackGroup > 0L) {
                    print.add("黑群【${black.blackGroup}】")
                }
                if (black.blackQQ > 0L) {
                    print.add("黑用户【${black.blackQQ}】")
                }
                if (black.reason.isNotEmpty() && black.reason != "无理由") {
                    print.add("理由【${black.reason}】")
                }
                print.add("解黑指令【!black rm ${black.uuid}】")
                print.add("\n")
                sb.append(print.joinToString(" "))
            }
            return sb.toString()
        }
    }
}
