/*
 * Voice message part carrying its URL and raw audio bytes.
 */
package astral.dice.message.content

class ContentVoice(val msgId: String, val msgUrl: String, val voiceData: ByteArray) : BaseContent {
	override val msgType: ContentTypes
		get() = ContentTypes.VOICE
}
