/*
 * Keeps one DiceHelper per bot ID and sends each helper's DiceIntentEvent calls through a
 * reflection proxy, so the implementation behind a bot can be swapped without replacing the
 * helper. createDice builds or rebinds a helper under a lock, and binding a real implementation
 * records the ID in accounts.txt. getDiceList reads that history back, marks bots whose handler
 * exists as ready, and prunes entries that fail to parse. setBasePath must run before getBasePath.
 */
package astral.dice

import astral.dice.api.DiceWebsocketsServer
import astral.dice.diceFunction.TextDataList
import astral.dice.file.TextFileOperator
import onedice.defines.DiceException
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.system.exitProcess

object DiceManager {
    private var basePath = ""

    private val diceList = HashMap<Long, DiceHelper>()
    /**
     * createDice fills this map together with diceList, so a key here means a helper exists too.
     */
    private val diceInterfaces = HashMap<Long, ProxyInvocationHandler>()

    val newRobotsData by lazy { File(System.getProperty("zhao.dice.data.internal")).resolve("accounts.txt") }//新存储的骰子数据

    // 骰子在该窗口运行时的登录信息
    // 比如本次运行  QQ:1  那么在"accounts.txt"内会有 "1" 存在
    // 这里记录本次运行登录过的Bot(s)

    val botHistoryStorage by lazy {
        newRobotsData.apply {
            if (!exists()) {
                createNewFile()
            }
        }
    }
    /**
     * Loaded once from the history file; every change is saved by rewriting the whole file from
     * build().
     */
    private val botHistory by lazy { TextDataList(botHistoryStorage.readText()) }


    private val rpcAddress = DiceWebsocketsServer.initRPC()

    @JvmStatic
    fun getRPC(): String {
        return rpcAddress
    }

    /**
     * 获取存档位置
     */
    @JvmStatic
    fun getBasePath(): String {
        if (basePath.isEmpty()) {
            throw DiceException("Base path has NOT been initialized! please use 'DiceManager.setBasePath()'")
        }

        return basePath
    }

    /**
     * 设置骰子存档位置
     */
    @JvmStatic
    fun setBasePath(path: String) {
        // The base path can be set only once; a second call throws instead of moving the save
        // location.
        if (basePath.isNotEmpty())
            throw DiceException("Base path has been initialized!")
        basePath = path
    }

    class DiceBrief(val ready: Boolean, val botId: Any, val nick: String)

    /**
     * Flushes buffered text files, waits two seconds, then ends the process with a fixed exit
     * code.
     */
    fun reboot() {
        TextFileOperator.flush()
        try { Thread.sleep(2000) }
        catch (e: InterruptedException) { e.printStackTrace() }
        exitProcess(16991)
    }

    /**
     * 获取历史运行过的Bot清单
     * - Long "ID"
     * - Boolean "是否处于待用状态"
     * - String 骰娘名称
     */
    @JvmStatic
    fun getDiceList(): List<DiceBrief> {
        val list = ArrayList<DiceBrief>()

        val errorList = ArrayList<String>()

        botHistory.list().forEach {
            try {
                val id = getAnyToID(it)

                val ready = diceInterfaces.containsKey(id)

                // For a ready ID, createDice with a null event finds the existing helper and
                // returns it unchanged, so this call only reads the name.
                list.add(DiceBrief(ready, id, if (ready) createDice(id, null).readDiceConfig("DICE_NAME") else ""))
            } catch (_: Throwable) { errorList.add(it) }
        }

        // Failed entries, such as a non-numeric line, are removed after the loop so the list is
        // not changed while it is iterated; the file is then rewritten.
        if(errorList.size > 0) {  errorList.forEach { botHistory.remove(it) } ;  botHistoryStorage.writeText(botHistory.build()) }

        return list
    }

    /**
     * 创建一个新骰子
     * @param id (Long or String) 骰娘ID
     * @param diceIntentEvent 骰娘的功能接口
     */
    @JvmStatic
    fun createDice(id: Any, diceIntentEvent: DiceIntentEvent?): DiceHelper {
        val sid = getAnyToID(id)

        var diceHelper: DiceHelper? = null
        synchronized(DiceManager::class.java) {
            diceHelper = getDice(sid)
            if (diceHelper == null) {
                val handler = ProxyInvocationHandler()
                // Without an event, the placeholder target gets sid -1, which setTarget skips, so
                // the ID is not added to history.
                if (diceIntentEvent == null)
                    handler.setTarget(object : DiceIntentEvent {

                    }, -1)
                else
                    handler.setTarget(diceIntentEvent, sid)
                diceInterfaces[sid] = handler
                diceHelper =
                    DiceHelper(handler.proxy as DiceIntentEvent, sid.toString())
                synchronized(diceList) { diceList[sid] = diceHelper!! }
            } else {
                if (diceIntentEvent != null) {
                    // The helper keeps its proxy, so replacing the handler's target sends its
                    // later calls to the new event.
                    diceInterfaces[sid]?.setTarget(diceIntentEvent, sid)//设置新的
                }
            }
        }
        return diceHelper!!
    }

    @JvmStatic
    fun getDice(id: Any): DiceHelper? {
        var diceHelper: DiceHelper?
        synchronized(diceList) {
            val sid = getAnyToID(id)
            diceHelper = diceList[sid]
        }
        return diceHelper
    }

    /**
     * Only String and Long are accepted: "42" gives 42, "" throws DiceException, "abc" throws
     * NumberFormatException from toLong, and an Int such as 42 falls into the unknown-type branch.
     */
    private fun getAnyToID(id: Any): Long {
        return when(id) {
            is String -> if (id.isEmpty()) throw DiceException("id cannot be empty") else id.toLong()
            is Long -> id
            else -> throw DiceException("UNKNOWN ID TYPE")
        }
    }

    class ProxyInvocationHandler : InvocationHandler {
        private lateinit var target: Any

        fun setTarget(target: Any, sid: Long) {
            this.target = target

            // Only positive IDs are recorded, and each record rewrites the whole history file.
            if (sid > 0) {
                botHistory.add(sid.toString())
                botHistoryStorage.writeText(botHistory.build())
            }
        }

        val proxy: Any
            get() {
                val classLoader = javaClass.classLoader
                // Builds a new proxy on each read. It implements DiceIntentEvent whatever class the
                // target is.
                return Proxy.newProxyInstance(classLoader, arrayOf(DiceIntentEvent::class.java), this)
            }

        override fun invoke(proxy: Any?, method: Method, args: Array<Any>?): Any? {
            return if (args == null) {
                // Each proxied call is forwarded by reflection to whichever target is set at that
                // moment; no-argument calls arrive with null args.
                method.invoke(target)
            } else {
                method.invoke(target, *args)
            }
        }
    }
}
