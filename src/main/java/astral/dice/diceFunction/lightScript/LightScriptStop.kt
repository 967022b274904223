package astral.dice.diceFunction.lightScript

/**
 * 脚本停止异常
 */
class LightScriptStop : Throwable()
