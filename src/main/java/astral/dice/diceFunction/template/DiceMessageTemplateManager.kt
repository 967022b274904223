/*
 * Hands out one DiceMessageTemplate per numeric id from a synchronized AutoRecycleHashMap,
 * creating one on first request and wiring it with the shared invoker.
 */
package astral.dice.diceFunction.template

import java.util.Collections
import javax.util.AutoRecycleHashMap

class DiceMessageTemplateManager(private val diceMessageTemplateInvoke: DiceMessageTemplateInvoke) {
    private var diceMessageTemplates: MutableMap<Long, DiceMessageTemplate> = Collections.synchronizedMap(AutoRecycleHashMap(60))
    fun getTemplate(id: Long): DiceMessageTemplate {
        return diceMessageTemplates[id] ?: DiceMessageTemplate().also {
            it.diceMessageTemplateInvoke = diceMessageTemplateInvoke
            diceMessageTemplates[id] = it
        }
    }

    /**
     * A null or non-numeric id, e.g. "abc", falls back to the template for id 0.
     */
    fun getTemplate(id: String?): DiceMessageTemplate {
        try {
            if (id != null) {
                return getTemplate(id.toLong())
            }
        } catch (_: Throwable) {
        }
        return getTemplate(0)
    }
}
