/*
 * Declares the platform operations a dice bot needs: sending messages, group actions, leaving a
 * group, logging, and listing groups and friends. Every method has a default body that does
 * nothing or returns false, null or "UNKNOWN". An implementation therefore overrides only what its
 * platform supports, and DiceManager can use an empty anonymous implementation as a placeholder.
 */
package astral.dice

import astral.dice.receive.MessageReceived

interface DiceIntentEvent {

    /**
     * 发送消息
     */
    @JvmDefault
    fun sendMessage(
        sendContent: String,
        context: MessageReceived,
        target: DiceMessageSource
    ) { }

    @JvmDefault
    fun isSelfGroupOperator(groupId: String): Boolean  {  return false  }

    @JvmDefault
    fun setGroupNumberName(nameCard: String, id: String, groupId: String): Boolean { return false }

    // 骰子退群
    @JvmDefault
    fun setDismiss(groupId: String, callback: ((Boolean) -> Unit)? = null) { }

    /**
     * 写入日志
     */
    @JvmDefault
    fun log(message: String) {  }

    /**
     * 机器人框架简介
     */
    @JvmDefault
    fun botFrame(): String {  return "UNKNOWN"  }

    class GroupInfo(var id: Long = 0, var groupName: String, var selfLastTalkTime: Int = 0)
    //获取Bot加入的群列表
    @JvmDefault
    fun getGroupInfo(): ArrayList<GroupInfo>? {
        return null
    }

    class FriendsInfo(var id: String, var nick: String)
    //获取Bot的好友列表
    @JvmDefault
    fun getFriendsInfo(): ArrayList<FriendsInfo>? {
        return null
    }

    /**
     * 机器人核心框架是否已初始化完毕
     */
    @JvmDefault
    fun hasInitialed(): Boolean { return false }
}
