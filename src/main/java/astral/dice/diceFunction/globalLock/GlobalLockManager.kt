/*
 * Gives out one GlobalLock per id, each created on its first request and reused after that, and
 * also exposes a shared AutoRecycleHashMap built with 60 * 60.
 */
package astral.dice.diceFunction.globalLock

import javax.util.AutoRecycleHashMap

/**
 *
 * @Description 一些锁
 */
object GlobalLockManager {
    private val LastActivityGroup: AutoRecycleHashMap<String, String> = AutoRecycleHashMap(60 * 60)
    private val lockData: HashMap<Long,GlobalLock> = HashMap()

    val lastActivityGroup: AutoRecycleHashMap<String, String>
        get() = LastActivityGroup

    // 不存在时创建
    fun getLock(id:Long=0):GlobalLock{
        // The id defaults to 0, and the same instance comes back on every later call with that id.
        if (lockData[id]==null){
            lockData[id]= GlobalLock()
        }
        return lockData[id]!!
    }
}
