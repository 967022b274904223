/*
 * Holds one key's log flag and last welcome time, and checks whether fewer than 5000 ms have
 * passed since then.
 */
package astral.dice.diceFunction.globalLock

class GlobalLock {
    var isLogOpen = false
    var lastWelcomeTime = 0L

    fun freshLastWelcomeTime(){
        lastWelcomeTime=System.currentTimeMillis()
    }
    /**
     *
     * 距上次欢迎是否不足 5 秒
     */
    fun inLastWelcomeTimeSeconds(): Boolean = (System.currentTimeMillis() - lastWelcomeTime) < 5000
}
