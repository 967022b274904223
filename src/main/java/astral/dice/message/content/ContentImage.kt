/*
 * Image message part carrying its URL and raw bytes, typed IMAGE.
 */
package astral.dice.message.content

class ContentImage(val msgId: String, val msgUrl: String, val imageData: ByteArray) : BaseContent {
	override val msgType: ContentTypes
		get() = ContentTypes.IMAGE
}
