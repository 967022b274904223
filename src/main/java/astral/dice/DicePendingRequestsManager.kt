/*
 * Hands out one pending-request list per key, creating it on the first get while holding a lock on
 * the shared map.
 */
package astral.dice

import javax.util.AutoRecycleHashMap

object DicePendingRequestsManager {

    private val requests = AutoRecycleHashMap<Long, DicePendingRequests>(300)

    /**
     * 根据ID获取请求列表, 不存在则创建
     */
    fun get(key: Long): DicePendingRequests {

        synchronized(requests){
            if(!requests.containsKey(key)) requests[key] = DicePendingRequests()
            return requests[key] as DicePendingRequests
        }
    }

    /**
     * 待处理请求列表
     */
    class DicePendingRequests {

        /**
         * Duplicates are allowed; removeQueue drops one matching ID by value, not by index, and an
         * absent ID is ignored.
         */
        private val pendingHandleList = ArrayList<Long>()

        fun addQueue(id: Long) {
            pendingHandleList.add(id)
        }

        fun removeQueue(id: Long) {
            pendingHandleList.remove(id)
        }

        fun findQueue(id: Long): Boolean{
            return pendingHandleList.indexOf(id)!=-1
        }
    }
}
