/*
 * Request handler where only agree is required; reject defaults to ignore.
 */
package astral.dice

/**
 * 骰娘请求回调
 */
interface DiceRequestCallback {
    fun agree()
    fun ignore() {  }
    fun reject() {
        ignore()
    }
}
