/*
 * Keeps the registry of active schedules and one shared clock thread that polls them once per
 * second. create builds a schedule, replaces any earlier one with an equal callback, and starts
 * the clock when the list goes from empty to one entry. remove stops the clock when the list
 * empties. The list is guarded by locking the manager object, and the clock iterates over a copy
 * so checkTime runs outside the lock.
 */
package astral.dice.diceFunction.schedule

import astral.dice.diceFunction.DiceLogger

object DiceScheduleManager {
    private val diceSchedules= ArrayList<DiceSchedule>()
    private val scheduleClock = ScheduleClock()
    /**
     * 创建一个事件。
     * @param name       事件名。
     * @param expression cron表达式。
     * @param callback   对应回调事件，监听器。
     * @param runFirstly 是否现在就马上运行一次这个事件。
     * @return 返回创建的事件。
     */
    fun create(name: String, expression: String, callback: DiceScheduleEvent, runFirstly: Boolean = false): DiceSchedule?
    {
        var diceSchedule: DiceSchedule?
        try
        {
            // An invalid cron expression makes the constructor throw IllegalArgumentException,
            // which is caught below, so create returns null.
            diceSchedule = DiceSchedule(name, expression, callback)
            synchronized(this@DiceScheduleManager)
            {
                // Iterating over a copy lets matching entries be removed from the real list inside
                // the loop.
                for (schedule in diceSchedules.toList())
                {
                    if (schedule.callback.equals(callback))
                    { // 同一个监听器，只保留最后一个。
                        diceSchedules.remove(schedule)
                    }
                }
                diceSchedules.add(diceSchedule!!)
                if (diceSchedules.size == 1)
                { // 第一个事件，启动时钟。
                    scheduleClock.start(this)
                }
            }
            // runOnce fires one extra run now, outside the lock, in addition to the cron-driven
            // runs.
            if (runFirstly)
            { // 现在就立即运行一次
                diceSchedule.runOnce()
            }
            logger("创建调度器成功: [" + name + "@" + diceSchedule.hashCode() + "] 表达式:[" + expression + "]")
        }
        catch (e: IllegalArgumentException)
        {
            logger("创建调度器失败: [" + name + "] ")
            diceSchedule = null
            e.printStackTrace()
        }
        return diceSchedule
    }

    fun remove(diceSchedule: DiceSchedule?): Boolean
    {
        if (diceSchedule == null)
        {
            return false
        }
        synchronized(this@DiceScheduleManager) {
            val removed = diceSchedules.remove(diceSchedule)
            if (diceSchedules.size == 0)
            { // 没有事件，停止时钟。
                scheduleClock.stop()
            }
            return removed
        }
    }

    /**
     * 内部时钟类，定时去判断是否有已安排事件需要触发。
     */
    class ScheduleClock
    {
        var thread: Thread? = null
        private var mContext: DiceScheduleManager? = null

        fun start(manager: DiceScheduleManager)
        {
            mContext = manager
            synchronized(ScheduleClock::class) {
                // thread stays non-null while the clock runs, so a second start only refreshes
                // mContext.
                if (thread == null)
                { // 当前线程还没有启动
                    thread = Thread(Runnable
                    {
                        try
                        {
                            // stop clears mContext, which ends this loop. The interrupt also
                            // breaks the sleep, and the catch swallows that exception.
                            while (mContext != null)
                            {
                                for (diceSchedule in synchronized(DiceScheduleManager) { diceSchedules.toList() })
                                {
                                    diceSchedule.checkTime()
                                }
                                Thread.sleep(1000)
                            }
                        }
                        catch (ignored: Throwable)
                        {
                        }
                    }).apply {  isDaemon = true;start() }
                    logger("启动时间调度管理器时钟成功")
                }
            }
        }

        fun stop()
        {
            synchronized(ScheduleClock::class) {
                if (thread != null)
                {
                    thread?.interrupt()
                    // Resetting thread to null lets a later start create a fresh clock thread.
                    thread = null
                    mContext = null
                }
            }
            logger("停止时间调度管理器时钟成功")
        }
    }

    fun logger(msg:String)
    {
        DiceLogger.log(msg, "Schedule")
    }
}
