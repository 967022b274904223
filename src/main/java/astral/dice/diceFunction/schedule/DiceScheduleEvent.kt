/*
 * Listener a schedule calls, with its name and expression, when due.
 */
package astral.dice.diceFunction.schedule

interface DiceScheduleEvent {
    fun onTime(schedule: DiceSchedule, name: String, expression: String)
}
