/*
 * Prints a script stack entry with its line number shown one-based, so 0 prints as 第1句.
 */
package astral.dice.diceFunction.lightScript

/**
 * 脚本堆栈信息
 *
 * @param line 指令在所在代码块中的序号, 从0开始
 * @param code 指令文本
 */
class LightScriptStackTraceElement(val line: Int, val code: String) {
    override fun toString(): String = "第${line + 1}句 $code"
}
