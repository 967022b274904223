/*
 * Common type for message parts, each reporting its kind through msgType.
 */
package astral.dice.message.content

interface BaseContent {
	val msgType: ContentTypes
}
