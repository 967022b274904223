/*
 * Builds a judge rule from script text. The constructor exposes the six judge results as script
 * globals, evaluates the text, and reads its describe and name values. Each judge call then
 * invokes the script function of the same name and falls back to the standard rules if that call
 * throws.
 */
package astral.dice.diceFunction.judge.defaultRules

import astral.dice.diceFunction.judge.JudgeType
import astral.dice.diceFunction.lightScript.GetScriptEngine

import javax.script.Invocable
import javax.script.ScriptEngine

class RoomCustom(text: String): RoomStandard() {
    private val jsEngine: ScriptEngine
    private var jsDescribe = ""
    private var jsName = ""
    init {
        val engine = GetScriptEngine.get() ?: throw IllegalStateException("GetScriptEngine Failure")
        engine.put("BIG_SUCCESS", JudgeType.JUDGE_BIG_SUCCESS)
        engine.put("VERY_HARD_SUCCESS", JudgeType.JUDGE_VERY_HARD_SUCCESS)
        engine.put("HARD_SUCCESS", JudgeType.JUDGE_HARD_SUCCESS)
        engine.put("SUCCESS", JudgeType.JUDGE_SUCCESS)
        engine.put("FAILURE", JudgeType.JUDGE_FAILURE)
        engine.put("BIG_FAILURE", JudgeType.JUDGE_BIG_FAILURE)
        engine.eval(text)
        // The script must define describe and name as strings, or the cast throws and construction
        // fails.
        jsDescribe = engine["describe"] as String
        jsName = engine["name"] as String
        jsEngine = engine
    }
    override fun onJudgeExtremeLevel(rand: Int, ability: Int): JudgeType? {
        return try {
            (jsEngine as Invocable).invokeFunction("onJudgeExtremeLevel", rand, ability) as JudgeType?
        } catch (ignored: Throwable) {
            // Any failure, such as a missing function or a result that is not a JudgeType, falls
            // back to the standard room.
            super.onJudgeExtremeLevel(rand, ability)
        }
    }

    override fun onJudgeNormalLevel(rand: Int, ability: Int): JudgeType? {
        return try {
            (jsEngine as Invocable).invokeFunction("onJudgeNormalLevel", rand, ability) as JudgeType?
        } catch (ignored: Throwable) {
            super.onJudgeNormalLevel(rand, ability)
        }
    }

    override val describe: String
        get() = jsDescribe

    override val name: String
        get() = jsName


    override val system: Boolean = false
}
