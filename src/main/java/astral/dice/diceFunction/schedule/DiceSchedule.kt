/*
 * Wraps one cron expression and a listener, and fires the listener each time the next computed
 * time point has passed. checkTime is polled from outside. When a point is due, it advances from
 * the previous point, not from now, and calls runOnce. runOnce starts a daemon thread for the
 * callback.
 */
package astral.dice.diceFunction.schedule

import astral.dice.DiceManager
import com.dieselpoint.norm.DbException
import java.util.Date
import org.springframework.scheduling.support.CronSequenceGenerator

/**
 * 定时器对象。
 * @param name      定时器名字。
 * @param expression cron表达式。
 * @param callback   定时回调事件，监听器。
 */
class DiceSchedule(private val name: String, private val expression: String, val callback: DiceScheduleEvent)
{

    private var isScheduleExecuting // 已安排事件正在执行吗？
    : Boolean = false
    private var cronSequenceGenerator //cron序列
            : CronSequenceGenerator = CronSequenceGenerator(expression)
    private var nextTimePoint // 下次时间点
            : Date = cronSequenceGenerator.next(Date())

    /**
     * 检查事件，如果到时间就通知监听器
     */
    fun checkTime()
    {
        val currentTime = System.currentTimeMillis()
        // Each call advances only one step, so after missed points the later polls keep firing
        // until the time point is back in the future.
        if (nextTimePoint.time < currentTime)
        {
            nextTimePoint = cronSequenceGenerator.next(nextTimePoint)
            runOnce()
        }
    }

    /**
     * 启动一个新线程运行一次本事件，不影响其它事件的运行。
     */
    fun runOnce()
    {
        // A run requested while the previous one is still executing is dropped, not queued.
        if (!isScheduleExecuting)
        {
            Thread(Runnable
            {
                isScheduleExecuting = true
                try
                {
                    callback.onTime(this@DiceSchedule, name, expression)
                }
                catch (ignored: DbException)
                {
                    // The reboot runs on its own thread, so this run still reaches the flag reset
                    // in finally.
                    Thread {
                        DiceManager.reboot()
                    }.start()
                }
                finally
                {
                    isScheduleExecuting = false
                }
            }).apply {
                isDaemon = true
                start()
            }
        }
    }
}
