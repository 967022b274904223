/*
 * Callback that, once run, drops the given ID from its pending-request queue.
 */
package astral.dice

/**
 * 好友添加延迟回调
 */
class AddFriendDelayCallback(private val requests: DicePendingRequestsManager.DicePendingRequests,
                             private val id: Long
) : () -> Unit {

    override fun invoke() {
        requests.removeQueue(id)
    }
}
