/*
 * Plain text message part, which ContentsPacked checks for command prefixes.
 */
package astral.dice.message.content

class ContentText(val msgId: String, val msgText: String) : BaseContent {
	override val msgType: ContentTypes
		get() = ContentTypes.TEXT
	
}
