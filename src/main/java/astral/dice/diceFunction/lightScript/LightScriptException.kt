package astral.dice.diceFunction.lightScript

/**
 * 脚本执行异常, cause 为实际出错的原因
 */
class LightScriptException(val traceElements: LightScriptStackTraceElements, cause: Throwable) : Exception(cause)
