/*
 * Callback that, once run, removes the group ID from its pending-request queue.
 */
package astral.dice

/**
 * 入群邀请延迟回调
 */
class InviteInGroupDelayCallback(private val requests: DicePendingRequestsManager.DicePendingRequests,
                                 private val group: Long
) : () -> Unit {

    override fun invoke() {
        requests.removeQueue(group)
    }
}
