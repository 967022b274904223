/*
 * Keeps script stack entries newest-first: every append inserts at index 0, so toString prints the
 * latest entry on top and last() returns that newest entry. clone() replays the list in reverse to
 * keep the same order.
 */
package astral.dice.diceFunction.lightScript

/**
 * 脚本堆栈信息集合
 */
class LightScriptStackTraceElements {
    private val elements = ArrayList<LightScriptStackTraceElement>()

    /**
     * 添加一条堆栈信息
     */
    fun append(line: Int, code: String) {
        append(LightScriptStackTraceElement(line, code))
    }

    /**
     * 添加一条堆栈信息
     */
    fun append(element: LightScriptStackTraceElement) {
        elements.add(0, element)
    }

    /**
     * 克隆一个对象
     */
    fun clone(): LightScriptStackTraceElements {
        val copy = LightScriptStackTraceElements()
        // append inserts at the front, so walk backwards to keep the order
        for (element in elements.asReversed()) {
            copy.append(element)
        }
        return copy
    }

    override fun toString(): String {
        val text = StringBuilder()
        for (element in elements) {
            text.append(element).append("\n")
        }
        return text.toString()
    }

    /**
     * 获取最后一条堆栈信息
     */
    fun last(): String {
        // An empty collection yields an empty string instead of failing on index 0.
        if (elements.size == 0) return ""
        return elements[0].toString()
    }

}
