package astral.dice.message.content

/**
 * The value reported by BaseContent.msgType, one per content kind.
 */
enum class ContentTypes {
	TEXT, // 文字
	IMAGE, // 图片
	VOICE, // 语音
	NUDGE, // 戳一戳
	FILE, // 文件
	AT// @
}
