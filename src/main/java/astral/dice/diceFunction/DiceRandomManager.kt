/*
 * Keeps a pool of seed groups, each made of two ints built from random.org bytes, and hands out
 * random generators. getRandomInstance first calls supplementChaosPool, which uses the class lock
 * to allow at most one fetch per 30 minutes and runs that fetch on a background thread. It then
 * takes one group to seed a new MersenneTwister, or returns the shared SecureRandom when the pool
 * is empty. Callers and the fetch thread share the pool, the loading flag and the timestamp.
 */
package astral.dice.diceFunction

import calculation.MersenneTwister
import java.net.URL
import java.security.SecureRandom
import java.util.LinkedList
import java.util.Random

// 蓄水池
object DiceRandomManager {
    private const val maxChaosPool: Int = 100
    private const val singleChaosArrayLength = 2

    // 是真随机还是伪随机(是否有蓄水池)
    fun isTrueRandom(): Boolean = !chaosPool.isEmpty()

    val chaosPoolSize: Int
        get() = chaosPool.size

    // 4 个 byte 按小端序转化为 int
    private fun bytesToInt(src: ByteArray, offset: Int): Int {
        var value = 0
        for (i in 0 until 4) {
            // Little-endian: the bytes 01 02 00 00 give 0x0201 = 513. Masking with 0xFF stops
            // negative bytes from sign-extending into the higher bits.
            value = value or ((src[i + offset].toInt() and 0xFF) shl (8 * i))
        }
        return value
    }

    // 蓄水池
    private val chaosPool = LinkedList<IntArray>()

    // 如果当前池子的元素不足 , 将会尝试请求 random.org 获取真随机字节 , 并解析成 MersenneTwister 的种子
    fun supplementChaosPool() {
        synchronized(DiceRandomManager::class.java) {
            if (isLoadingChaos) return // 已经在加载中不用再次加载了

            val current = System.currentTimeMillis()

            // 30 分钟内只允许请求 1 次混沌种子
            if ((current - lastLoadingChaosTime) <= (30 * 60 * 1000)) return

            isLoadingChaos = true

            // The time is recorded before fetching, so a skipped or failed fetch still blocks
            // another attempt for 30 minutes.
            lastLoadingChaosTime = current
        }

        Thread {
            run {
                // A fetch happens only when fewer than 50 groups remain; the request asks for 100
                // groups × 2 ints × 4 bytes = 800 bytes.
                if (chaosPool.size < (maxChaosPool / 2)) {
                        try {
                            // 真随机数
                            val bytes =
                                URL("https://www.random.org/cgi-bin/randbyte?nbytes=${(maxChaosPool * singleChaosArrayLength * 4)}&format=f").readBytes()

                            addChaosBytesToPool(bytes)

                            log("Chaos poor supplemented successfully")
                        } catch (t: Throwable) {
                            log("Chaos poor supplemented unsuccessfully")
                            // return@run leaves only the run block, so isLoadingChaos is still
                            // reset below.
                            return@run
                        }
                }
            }

            isLoadingChaos = false
        }.start()
    }

    private fun addChaosBytesToPool(bytes: ByteArray): Boolean {
        try {
            val chaosReceiver: ArrayList<IntArray> = ArrayList()

            for (offset in bytes.indices) {
                // A group starts at every 8th offset (0, 8, 16…). If the length is not divisible
                // by 8, the last read throws and the whole batch is dropped.
                if (offset % (singleChaosArrayLength * 4) == 0) {
                    val ints = IntArray(singleChaosArrayLength)

                    for (i in 0 until singleChaosArrayLength) {
                        ints[i] = bytesToInt(
                            bytes, offset + i * 4
                        )
                        // 一组 8 个 byte , 转化为 int[2]
                    }

                    chaosReceiver.add(ints)
                }
            }

            synchronized(DiceRandomManager::class.java) {
                chaosPool.addAll(chaosReceiver)
            }
            return true
        } catch (t: Throwable) {
            return false
        }
    }

    var lastLoadingChaosTime: Long = 0
    private var isLoadingChaos: Boolean = false
    private val defaultSecureRandomInstance: Random = SecureRandom()

    // 尝试获取真随机 , 构造随机数构造器
    fun getRandomInstance(): Random {
        supplementChaosPool()

        synchronized(DiceRandomManager::class.java) {
            // Each seed group is consumed once and seeds a generator of its own, so no other caller
            // reseeds it while it draws; an empty pool falls back to SecureRandom.
            val seed: IntArray = chaosPool.poll() ?: return defaultSecureRandomInstance

            val mersenneTwisterInstance = MersenneTwister()
            mersenneTwisterInstance.setSeed(seed)

            return mersenneTwisterInstance
        }
    }

    private const val tag: String = "DiceRandomManager"

    private fun log(text: String) {
        DiceLogger.log(text, tag)
    }
}
