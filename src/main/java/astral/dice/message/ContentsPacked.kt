/*
 * Holds the ordered parts of one message and peels matched parts off it: a command prefix at the
 * start, or an @ of a given id in first or last place. Each matcher returns a new wrapper on a
 * match and null otherwise. With fork true it works on a copy; with fork false it removes the part
 * from this object's own list, and the result shares that list.
 */
package astral.dice.message

import astral.dice.message.content.BaseContent
import astral.dice.message.content.ContentAt
import astral.dice.message.content.ContentText

class ContentsPacked(val context: Context, private val contents: ArrayList<BaseContent>) {
	private val selfId = context.diceFunctions.botId// 机器人本人id
	
	/**
	 * 判断是否命令
	 * */
	fun isCommand(command: String, fork: Boolean): ContentsPacked? {
		// Throws if contents is empty, and only a leading text part can match.
		val msg = contents.first()
		if (msg !is ContentText) return null
		var msgText = msg.msgText.trim()
		if (!msgText.lowercase().startsWith(command.lowercase())) return null
		val newContents = getContentExcept(msg, fork)
		
		// Example: the text ".R 1d6" with the command ".r" leaves " 1d6", which is appended as a
		// new text part.
		msgText = msgText.removeRange(0 until command.length)
		if (msgText.isNotBlank()) newContents.add(ContentText(msg.msgId, msgText))
		return ContentsPacked(context, newContents)
	}
	
	/**
	 * 检测是否提到了机器人
	 * */
	fun isCalledMe(): Boolean {
		if (isFirstAt(selfId, false) != null) return true
		if (isLastAt(selfId, false) != null) return true
		// Uses the first four characters of the bot id as a text prefix, and throws if the id is
		// shorter than that.
		if (isCommand(selfId.substring(0, 4), false) != null) return true
		return false
	}
	
	/**
	 * 判断首位是否at特定用户
	 * */
	fun isFirstAt(id: String, fork: Boolean): ContentsPacked? {
		val msg = contents.first()
		if (msg !is ContentAt) return null
		if (msg.target != id) return null
		val newContents = getContentExcept(msg, fork)
		return ContentsPacked(context, newContents)
	}
	
	/**
	 * 判断末尾是否at特定用户
	 * */
	fun isLastAt(id: String, fork: Boolean): ContentsPacked? {
		val msg = contents.last()
		if (msg !is ContentAt) return null
		if (msg.target != id) return null
		val newContents = getContentExcept(msg, fork)
		return ContentsPacked(context, newContents)
	}
	
	/***
	 * 获取除某一项外剩下的全部
	 * */
	fun except(except: BaseContent, fork: Boolean): ContentsPacked? {
		if (! contents.contains(except)) return null
		val newContents = getContentExcept(except, fork)
		return ContentsPacked(context, newContents)
	}
	
	/***
	 * 获取除某一项外剩下的全部
	 * @param except 要排除的内容
	 * @param fork 是否复制一份后再操作
	 * */
	private fun getContentExcept(except: BaseContent, fork: Boolean): ArrayList<BaseContent> {
		val newContents =
			if (fork) ArrayList<BaseContent>().also { it.addAll(contents) } // 复制一份
			else contents// 否则直接操作
		newContents.remove(except) // 移除
		return newContents
	}
}
