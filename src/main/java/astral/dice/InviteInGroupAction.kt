/*
 * Deferred action that, when run, records the inviter ID against the group in the blacklist
 * manager.
 */
package astral.dice

import astral.dice.diceFunction.BlackListManager

/**
 * 入群后将邀请者记录至 [BlackListManager]
 */
class InviteInGroupAction(
    private val blackListManager: BlackListManager,
    private val id: Long,
    private val group: Long
) : () -> Unit {
    override fun invoke() {
        blackListManager.addInviter(id, group)
    }
}
