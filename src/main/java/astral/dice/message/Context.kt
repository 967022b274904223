/*
 * Bundles the sender, group, platform, body and dice functions of one message; the master check
 * applies only to a People sender.
 */
package astral.dice.message

import astral.dice.diceFunction.DiceFunctions
import astral.dice.message.group.BaseGroup
import astral.dice.message.people.BasePeople
import astral.dice.message.people.People
import astral.dice.message.plaform.BasePlatform

class Context(
	val sender: BasePeople,
	val group: BaseGroup,
	val platform: BasePlatform,
	val msgBody: ContentsPacked,
	val diceFunctions: DiceFunctions
) {
	fun senderIsMaster(): Boolean {
		return if (sender is People) diceFunctions.diceConfig.isMaster(sender.id)
		else false
	}
}
