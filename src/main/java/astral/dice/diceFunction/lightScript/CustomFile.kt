/*
 * Turns the loaded schedule items into timed jobs that run each item's JavaScript. apply registers
 * one job per item with DiceScheduleManager under a "Custom_" prefixed name and keeps the handles
 * it gets back, so a later apply or clear can unregister them. Each firing locks valuesManager,
 * opens it, binds the Lib helpers for this file into the engine, evaluates the script and closes
 * it again.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.diceFunction.schedule.DiceSchedule
import astral.dice.diceFunction.schedule.DiceScheduleEvent
import astral.dice.diceFunction.schedule.DiceScheduleManager

class CustomFile(
    val autoItems: ArrayList<CustomAutoItem>,
    val scheduleItems: ArrayList<CustomScheduleItem>,
    val luaPluginItems: ArrayList<CustomLuaPluginItem>,

    val valuesManager: ValuesManager,

    val diceCustomFileLoader: DiceCustomFileLoader,
    val receiveUnescape: Boolean,
    val sendUnescape: Boolean
) {
    val commonData = diceCustomFileLoader.customCommonData
    /**
     * These are the handles created by apply; clearSchedules removes exactly these from the
     * manager and nothing else.
     */
    private val schedules = ArrayList<DiceSchedule>()

    private fun clearSchedules() {
        schedules.forEach { DiceScheduleManager.remove(it) }
        schedules.clear()
    }

    fun apply() {
        // Dropping the earlier jobs first keeps repeated apply calls from leaving duplicate jobs
        // running for the same item.
        clearSchedules()

        for (scheduleItem in this.scheduleItems) {
            val diceSchedule = DiceScheduleManager.create("Custom_${scheduleItem.name}", scheduleItem.expression, object : DiceScheduleEvent {
                override fun onTime(schedule: DiceSchedule, name: String, expression: String) {
                    // The lock keeps scripts that share this valuesManager from overlapping
                    // between its open and close calls.
                    synchronized(valuesManager) {
                        val jsEngine = GetScriptEngine.get()
                        if (jsEngine != null) {
                            valuesManager.open()
                            CustomJSFunctionLib.init(CustomBodyRuntime(this@CustomFile), jsEngine)

                            // A script error is only printed, so close below still runs and later
                            // firings keep working.
                            try {
                                jsEngine.eval(scheduleItem.js)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                            }
                            valuesManager.close()
                        }
                    }
                }
            })
            // A null result registers nothing, so the item is simply not tracked.
            if (diceSchedule != null) schedules.add(diceSchedule)
        }
    }

    fun clear() {
        this.autoItems.clear()
        this.scheduleItems.clear()
        clearSchedules()
    }
}
