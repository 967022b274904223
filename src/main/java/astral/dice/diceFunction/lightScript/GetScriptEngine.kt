/*
 * Creates a fresh Nashorn engine on each call. Any Throwable raised while creating it is printed
 * and turned into null.
 */
package astral.dice.diceFunction.lightScript

import javax.script.ScriptEngine
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

/**
 * 获取JS脚本引擎
 */
object GetScriptEngine {
    /**
     * Each call gives a new engine with its own globals. The plug-in's class loader is passed, since
     * the thread context loader inside the console may not see the plug-in's jars. null on failure.
     */
    fun get(): ScriptEngine? = try {
        NashornScriptEngineFactory().getScriptEngine(GetScriptEngine::class.java.classLoader)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
