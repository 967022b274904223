/*
 * Message part that mentions a user by target id, typed AT.
 */
package astral.dice.message.content

class ContentAt(val msgId: String, val target: String, val nick: String) : BaseContent {
	override val msgType: ContentTypes
		get() = ContentTypes.AT
}
