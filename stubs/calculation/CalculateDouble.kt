// Stand-in for the calculation.CalculateDouble evaluator, written from its caller in astral.dice
// (LightScriptEngine): hands the work on to exp4j.
package calculation

import net.objecthunter.exp4j.ExpressionBuilder

object CalculateDouble {
    /** The value of a floating-point expression in Double.toString() form; throws when it does not parse. */
    @JvmStatic
    fun getResult(s: String): String = ExpressionBuilder(s).build().evaluate().toString()
}
