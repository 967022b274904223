/*
 * Collects distinct expressions and joins them with "=" into one equation string. A purely numeric
 * input is not listed but parsed into result, which is printed only when no expression was added.
 */
package astral.dice.diceFunction.calculation

/**
 * 创建一个解方程式的字符串
 */
class EquationBuilder {
    private var result = 0
    private val expressions = ArrayList<String>()
    /**
     * An input equal to an existing expression is ignored. A non-negative position inserts at that
     * index, and ArrayList throws if it exceeds the current size.
     */
    fun add(expression:String, position: Int = -1) : EquationBuilder {
        val input = expression.trim()
        for (exp in expressions) {
            if (exp == input) return this//重复则忽略
        }
        if (DiceCalculation.isNumber(input)){
            result = DiceCalculation.stringToInt(input, result)
        }else if (position >= 0) expressions.add(position, input)
        else expressions.add(input)
        return this
    }

    override fun toString(): String {
        return if (expressions.isEmpty()) result.toString()
        else {
            val all = StringBuilder()
            for (exp in expressions) {
                all.append(exp).append("=")
            }
            val tmp = all.toString()
            // For "x" and "2y" the builder holds "x=2y=", trimmed here to "x=2y".
            tmp.substring(0, tmp.length-1)//去掉结尾的"="
        }
    }
}
