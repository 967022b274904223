/*
 * Runs a small template language in which text may contain commands written as 【name params】, and
 * returns the text that results. findCommands splits input into literal text segments and command
 * segments, breaking each command's parameters at commas that sit outside nested brackets. eval
 * walks those segments and dispatches on the command name, and each command replaces itself with
 * final text, often by calling eval again on its parameters. runCode is the entry point: it opens
 * the values manager, evaluates, and turns an early return or an error into the reply. It then
 * records the sender's send time and closes the manager. The fields breakContent and
 * lightScriptException carry a returned value and the first wrapped error out of nested eval
 * calls.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.diceFunction.DiceRandomManager

import calculation.CalculateDouble
import calculation.CalculateInt

import java.util.Calendar

/**
 * Every command reads or writes variables, constants and sender data through the single
 * CustomBodyRuntime built from the given file.
 */
class LightScriptEngine(customFile: CustomFile) {
    private fun stopExecute(): Unit = throw Exception("Program Stop")

    /**
     * Set by the return command; while it is non-null, any failure inside eval is rethrown as
     * LightScriptStop, and runCode uses this value as the reply and then clears it.
     */
    private var breakContent: String? = null
    /**
     * Holds the first wrapped failure; enclosing eval calls rethrow it unchanged, so its trace
     * ends at the innermost command that failed.
     */
    private var lightScriptException: LightScriptException? = null

    /**
     * Tracks bracket depth character by character, so only top-level 【】 pairs become commands and
     * nested ones stay inside the parameter text. Example: "a【随取 x,【块 y】】b" gives the text "a",
     * then command 随取 with parameters " x" and "【块 y】", then the text "b".
     */
    private fun findCommands(code: String): ArrayList<SingleCommand> {
        val result = ArrayList<SingleCommand>()
        val length = code.length
        var process = 0
        var startChildCode = 0
        var endChildCode = 0
        var leftNum = 0
        while (process < length) {
            val ch = code.substring(process, process + 1)
            process++
            if (ch == "【") {
                if (leftNum == 0) {
                    val text = code.substring(endChildCode, process - 1)
                    if (text.isNotEmpty()) result.add(SingleCommand().setAsFinalText(text))
                    startChildCode = process
                }
                leftNum++
            } else if (ch == "】") {
                leftNum--
                if (leftNum == 0) {
                    endChildCode = process
                    val cmd = code.substring(startChildCode, endChildCode - 1)
                    // Names are tried in array order and the first match ends the loop; a body
                    // matching no name adds no segment, so it disappears from the output.
                    for (command in commands) {
                        if (cmd == command
                            || cmd.startsWith("$command ")
                            || cmd.startsWith("$command\r")
                            || cmd.startsWith(command.trimIndent())
                            || cmd.startsWith("$command\t")
                            || cmd.startsWith("$command【")
                        ) {
                            // The separator after the name stays in param, so the first parameter
                            // usually begins with a space; eval trims it, but commands that read a
                            // parameter raw must skip it.
                            val param = cmd.substring(command.length) //指令参数
                            val decodedParams = ArrayList<String>()

                            // Spans of top-level 【】 groups inside the parameters, used below so
                            // that commas inside them are not split points.
                            val savePositionStart = ArrayList<Int>()
                            val savePositionEnd = ArrayList<Int>()
                            //开始解析参数表，这里的双指针是[【 】]，大中括号
                            var p_startChildCode = 0
                            var p_endChildCode = 0
                            var p_leftNum = 0

                            for (p_process in 0..param.lastIndex) {
                                val pch = param.substring(p_process, p_process + 1)
                                if (pch == "【") {
                                    if (p_leftNum == 0) p_startChildCode = p_process
                                    p_leftNum++
                                } else if (pch == "】") {
                                    p_leftNum--
                                    if (p_leftNum == 0) {
                                        val lastIndex = savePositionStart.size - 1
                                        // Adjacent groups such as 【a】【b】 start exactly where the
                                        // previous one ended, so the previous span is widened
                                        // instead of a new one being added.
                                        if (savePositionStart.size > 0 && p_startChildCode == p_endChildCode) {
                                            p_endChildCode = p_process + 1
                                            savePositionEnd[lastIndex] = p_endChildCode
                                        } else {
                                            p_endChildCode = p_process + 1
                                            savePositionStart.add(p_startChildCode)
                                            savePositionEnd.add(p_endChildCode)
                                        }
                                    }
                                }
                            }
                            //第二次扫描，这里是扫描英文逗号，避免在大中括号内被识别
                            var lastFindSplit = 0
                            var findSplit = 0
                            while (findSplit != -1) {
                                findSplit = param.indexOf(",", findSplit + 1)
                                var isFind = false
                                val size = savePositionStart.size
                                for (p in 0 until size) {
                                    val s = savePositionStart[p]
                                    val e = savePositionEnd[p]
                                    // A comma counts as inside a group when it lies after the
                                    // group's 【 and before the end index just past its 】.
                                    if (s + 1 <= findSplit && findSplit < e) {
                                        isFind = true
                                        break
                                    }
                                }
                                var optStr: String? = null
                                // The last piece is always added, even when it is empty, so every
                                // command has at least one parameter; 【现行日期】 yields a single "".
                                if (findSplit == -1) optStr = param.substring(lastFindSplit)
                                else if (!isFind) {
                                    optStr = param.substring(lastFindSplit, findSplit)
                                    // lastFindSplit points at the comma itself, so every piece
                                    // after the first starts with that comma, which the next lines
                                    // remove.
                                    lastFindSplit = findSplit
                                }
                                if (optStr != null) {
                                    if (optStr.startsWith(",")) optStr = optStr.substring(1)
                                    decodedParams.add(optStr)
                                }
                            }
                            result.add(SingleCommand(command, decodedParams.toTypedArray()))
                            break
                        }
                    }
                }
            }
        }
        // Adds the literal tail after the last command, or the whole input when it holds no
        // top-level command.
        if (endChildCode != process) {
            result.add(SingleCommand().setAsFinalText(code.substring(endChildCode, process)))
        }
        return result
    }

    /**
     * Overwrites each parameter in the command's own array with its evaluated text. Non-blank
     * results are then passed to CalculateInt.calFinalResult, and its result is kept only when
     * that call does not throw.
     */
    private fun executeAllParam(p: Array<String>, traceElements: LightScriptStackTraceElements) {
        for (i in p.indices) {
            p[i] = eval(p[i], traceElements)
            if (p[i].trim().isNotEmpty()) try {
                p[i] = CalculateInt.calFinalResult(p[i]).toString()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Rebuilds the parameter list for trace entries by joining with commas; commas inside
     * parameters are not escaped.
     */
    fun paramString(params: Array<String>): String {
        val text = StringBuilder()
        for (i in params.indices) {
            val s = params[i]
            text.append(s)
            if (i != params.size - 1) text.append(",")
        }
        return text.toString()
    }

    /**
     * Commands turn into text through setAsFinalText, and only final-text segments are joined, so
     * commands that set no text, such as the variable setters, add nothing. The joined result is
     * trimmed.
     */
    private fun eval(code: String, traceElements: LightScriptStackTraceElements = LightScriptStackTraceElements()): String {
        val result = findCommands(code.trim())

        // n is the segment index within this call; literal segments pass through every branch and
        // count as well.
        var n = 0
        for (cmd in result) {
            // Each segment extends its own copy of the trace, so nested evals build a path without
            // touching their siblings.
            val cloneTraceElements = traceElements.clone()
            cloneTraceElements.append(n, "【${cmd.command} ${paramString(cmd.param)}】")
            try {
                if (cmd.isCommand("返回")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // The value unwinds every enclosing eval through LightScriptStop, and runCode
                    // then returns it as the whole reply.
                    breakContent = if (cmd.param.isNotEmpty()) cmd.param[0] else ""
                    throw LightScriptStop()
                } else if (cmd.isCommand("骰点计算")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // Only the integer result of the evaluated first parameter is kept.
                    cmd.setAsFinalText(runtime.call.roll(cmd.param[0]).intNumber.toString())
                } else if (cmd.isCommand("详细骰点计算")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    val rollResult = runtime.call.roll(cmd.param[0])
                    cmd.setAsFinalText("${rollResult.detail}=${rollResult.intNumber}")
                } else if (cmd.isCommand("10位时间戳")) {
                    cmd.setAsFinalText((System.currentTimeMillis() / 1000).toString())
                } else if (cmd.isCommand("执行脚本")) {
                    val jsEngine = GetScriptEngine.get()
                    if (jsEngine == null) {
                        cmd.setAsFinalText("[JS_ERROR] JSEngine==NULL 脚本引擎初始化失败，升级APP可能会解决问题")
                    } else {
                        CustomJSFunctionLib.init(runtime, jsEngine)
                        executeAllParam(cmd.param, cloneTraceElements)
                        // Evaluated parameters are exposed to the script as v0, v1 and so on, and
                        // v0 is also the script text that gets run.
                        for ((i, item) in cmd.param.withIndex()) jsEngine.put("v${i}", item)
                        try {
                            val evalResult = jsEngine.eval(cmd.param[0])
                            if (evalResult == null) cmd.setAsFinalText("")
                            else {
                                val str = evalResult.toString()
                                if (evalResult is Double || evalResult is Float) {
                                    // Double and Float results drop a trailing ".0", so 3.0
                                    // becomes "3".
                                    cmd.setAsFinalText(removeUselessFloatDot(str))
                                } else cmd.setAsFinalText(str)
                            }
                        } catch (e: Throwable) {
                            // Script failures become text rather than exceptions, so the rest of
                            // the template still runs.
                            cmd.setAsFinalText("[JS_ERROR]${e.message}")
                        }
                    }
                } else if (cmd.isCommand("常量")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // An unknown constant name throws here and ends the run with the error reply.
                    cmd.setAsFinalText(runtime.constantValues[cmd.param[0]]!!)
                } else if (cmd.isCommand("执行变量")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // The variable's stored string is run as template code with the current trace,
                    // so stored templates expand in place.
                    val runResult = eval(runtime.valuesManager.getValueString(cmd.param[0]), cloneTraceElements)
                    cmd.setAsFinalText(runResult)
                } else if (cmd.isCommand("分割随取")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // The first parameter is the separator and the second is the text; for example
                    // "|" and "a|b|c" give three parts, and getRandomInt(0, 2) picks one.
                    val parts = cmd.param[1].split(cmd.param[0])
                    cmd.setAsFinalText(parts[getRandomInt(0, parts.lastIndex)])
                } else if (cmd.isCommand("正则匹配到的")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    cmd.setAsFinalText(runtime.regexList[toInt(cmd.param[0])]!!)
                } else if (cmd.isCommand("最后激活时间")) {
                    // Stored send times are in milliseconds, and a missing entry gives 0; the
                    // result is in seconds.
                    var lastReplyTime = try {
                        runtime.lastSendTime[runtime.qq]!!.toLong()
                    } catch (e: Throwable) {
                        0L
                    }
                    lastReplyTime /= 1000
                    cmd.setAsFinalText("$lastReplyTime")
                } else if (cmd.isCommand("距离上次激活时长")) {
                    val time = try {
                        runtime.lastSendTime[runtime.qq]!!.toLong()
                    } catch (e: Throwable) {
                        0L
                    }
                    // With no stored time this measures from zero, so it yields seconds since the
                    // epoch.
                    var elapsed = System.currentTimeMillis() - time
                    elapsed /= 1000
                    cmd.setAsFinalText(elapsed.toString())
                } else if (cmd.isCommand("读项目")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    try {
                        val v = runtime.configInfo[cmd.param[0]]
                        // A missing key leaves the segment without final text, so it adds nothing
                        // to the output.
                        if (v != null) cmd.setAsFinalText(v)
                    } catch (e: Throwable) {
                        cmd.setAsFinalText("")
                    }
                } else if (cmd.isCommand("隐藏")) {
                    // Parameters are still evaluated for their side effects, but their output is
                    // dropped.
                    executeAllParam(cmd.param, cloneTraceElements)
                    cmd.setAsFinalText("")
                } else if (cmd.isCommand("设置变量针对个人")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    runtime.valuesManager.setAsPersonValue(runtime.qq, cmd.param[0])
                } else if (cmd.isCommand("设置变量针对群")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    runtime.valuesManager.setAsGroupValue(runtime.group, cmd.param[0])
                } else if (cmd.isCommand("设置固态变量")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    runtime.valuesManager.setAsSolidValue(cmd.param[0])
                } else if (cmd.isCommand("一天")) {
                    cmd.setAsFinalText("86400")
                } else if (cmd.isCommand("分隔") || cmd.isCommand("换行")) {
                    cmd.setAsFinalText("\n")
                } else if (cmd.isCommand("赋值变量")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // Needs two parameters, name then value; with only one, the index access fails
                    // and the run ends with the error reply.
                    runtime.valuesManager.setValueString(cmd.param[0], cmd.param[1])
                    cmd.setAsFinalText("")
                } else if (cmd.isCommand("当前群号")) {
                    cmd.setAsFinalText(runtime.group)
                } else if (cmd.isCommand("发送者QQ")) {
                    cmd.setAsFinalText(runtime.qq)
                } else if (cmd.isCommand("现行日期")) {
                    val cal = Calendar.getInstance()
                    val year = cal.get(Calendar.YEAR).toString()
                    // Calendar.MONTH starts at 0, so 1 is added; DAY_OF_WEEK starts at 1 for
                    // Sunday, which matches index 0 of weekdays.
                    val month = (cal.get(Calendar.MONTH) + 1).toString()
                    val date = cal[Calendar.DATE].toString()
                    val weekdays = arrayOf("日", "一", "二", "三", "四", "五", "六")
                    val weekday = "周" + weekdays[cal[Calendar.DAY_OF_WEEK] - 1]
                    val type = cmd.param[0]
                    if (type.isEmpty()) {
                        cmd.setAsFinalText("${year}_${month}_${date}")
                    } else when (type.substring(1)) {
                        "年" -> cmd.setAsFinalText(year)
                        "月" -> cmd.setAsFinalText(month)
                        "日" -> cmd.setAsFinalText(date)
                        "星期" -> cmd.setAsFinalText(weekday)
                    }
                } else if (cmd.isCommand("变量")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    cmd.setAsFinalText(runtime.valuesManager.getValueString(cmd.param[0]))
                } else if (cmd.isCommand("比较")) {
                    // Operands that do not parse as floats count as 0, and only the chosen branch
                    // is evaluated, so the other branch's side effects never run.
                    val a = eval(cmd.param[0], cloneTraceElements).toFloatOrNull() ?: 0f
                    val b = eval(cmd.param[1], cloneTraceElements).toFloatOrNull() ?: 0f
                    if (a >= b) {
                        cmd.setAsFinalText(eval(cmd.param[2], cloneTraceElements))
                    } else {
                        cmd.setAsFinalText(eval(cmd.param[3], cloneTraceElements))
                    }
                } else if (cmd.isCommand("判断")) {
                    val a = eval(cmd.param[0], cloneTraceElements)
                    val b = eval(cmd.param[1], cloneTraceElements)
                    // The branches are ordered unequal first, then equal: the third parameter runs
                    // when the texts differ.
                    if (a != b) {
                        cmd.setAsFinalText(eval(cmd.param[2], cloneTraceElements))
                    } else {
                        cmd.setAsFinalText(eval(cmd.param[3], cloneTraceElements))
                    }
                } else if (cmd.isCommand("判空")) {
                    val a = eval(cmd.param[0], cloneTraceElements)
                    if (a.isEmpty()) {
                        cmd.setAsFinalText(eval(cmd.param[1], cloneTraceElements))
                    } else cmd.setAsFinalText(eval(a, cloneTraceElements))
                } else if (cmd.isCommand("随机数")) {
                    if (cmd.param.size == 1) {
                        // The one-parameter form is split raw without evaluation, so "1-6" gives
                        // bounds 1 and 6; a string without exactly one hyphen gives "0".
                        val bounds = cmd.param[0].trim().split("-")
                        if (bounds.size == 2) {
                            cmd.setAsFinalText(getRandomInt(toInt(bounds[0]), toInt(bounds[1])).toString())
                        } else cmd.setAsFinalText("0")
                    } else {
                        executeAllParam(cmd.param, cloneTraceElements)
                        cmd.setAsFinalText(getRandomInt(toInt(cmd.param[0]), toInt(cmd.param[1])).toString())
                    }
                } else if (cmd.isCommand("到整数")) {
                    val text = eval(cmd.param[0], cloneTraceElements)
                    val number = try {
                        // The conversion truncates toward zero: "3.9" gives 3 and "-3.9" gives -3;
                        // unparsable text gives 0.
                        text.toDouble().toLong()
                    } catch (e: Throwable) {
                        0L
                    }
                    cmd.setAsFinalText(number.toString())
                } else if (cmd.isCommand("计算")) {
                    val expression = eval(cmd.param[0], cloneTraceElements)
                    var value = "0"
                    try {
                        // If CalculateDouble throws, the value stays "0"; a result of "2.0"
                        // becomes "2".
                        value = removeUselessFloatDot(CalculateDouble.getResult(expression))
                    } catch (e: Throwable) {
                    }
                    cmd.setAsFinalText(value)
                } else if (cmd.isCommand("随取")) {
                    // The option is picked before evaluation, so only the chosen option runs.
                    var chosen: String = cmd.param[getRandomInt(0, cmd.param.lastIndex)]
                    chosen = eval(chosen, cloneTraceElements)
                    cmd.setAsFinalText(chosen)
                } else if (cmd.isCommand("艾特")) {
                    cmd.setAsFinalText(" @艾特你 ")
                } else if (cmd.isCommand("块")) {
                    // Only the first parameter is used, so 【块 a,b】 yields "a"; literal commas need
                    // the #ywdh escape, which runCode restores.
                    cmd.setAsFinalText(eval(cmd.param[0], cloneTraceElements))
                } else if (cmd.isCommand("设置变量有效期")) {
                    executeAllParam(cmd.param, cloneTraceElements)
                    // The lifetime is given in seconds; multiplying by 1000L keeps the arithmetic
                    // in Long.
                    runtime.valuesManager.setValueExpireTime(cmd.param[0], System.currentTimeMillis() + toInt(cmd.param[1]) * 1000L)
                    cmd.setAsFinalText("")
                } else if (!cmd.isFinalText()) throw Exception("未解析的指令" + cmd.command)
                n++
            } catch (e: Throwable) {
                // Only foreign throwables are wrapped; a LightScriptException from an inner eval
                // keeps its deeper trace.
                if (e !is LightScriptException) lightScriptException = LightScriptException(cloneTraceElements, e)

                throw if (breakContent != null) LightScriptStop() else lightScriptException!!
            }
        }
        val finalString = StringBuilder()
        // Command segments that set no text are left out here.
        for (segment in result) if (segment.isFinalText()) finalString.append(segment.getFinalText())
        return finalString.toString().trim()
    }

    /**
     * Replacing this swaps the values manager, constants and sender data used by later runs.
     */
    var runtime: CustomBodyRuntime = CustomBodyRuntime(customFile)

    fun runCode(code: String): String {
        // Holds the values manager's lock for the whole run, so open, evaluation and close are not
        // interleaved with other code that locks the same manager.
        synchronized(runtime.valuesManager) {
            runtime.valuesManager.open()
            var result = ""
            // Only the error is reset here; breakContent is cleared after each run instead.
            lightScriptException = null
            try {
                // Both unwinding exceptions are swallowed, and the reply is then taken from the
                // two fields.
                result = eval(code)
            } catch (_: LightScriptException) {
            } catch (_: LightScriptStop) {
            }
            val e = lightScriptException
            if (e != null) {
                // A return takes precedence over an error. Otherwise the cause and full trace are
                // printed, and the reply quotes the last trace entry, which belongs to the
                // innermost failing command.
                if (breakContent != null) result = breakContent!! else {
                    val cause = e.cause
                    val traceElements = e.traceElements
                    println("<类玲心语法异常>\nNATIVE $cause \n---\n${traceElements}")
                    result = "无法执行！你这行写错了：\n${e.traceElements.last()}"
                }
            }
            breakContent = null
            // Only non-empty replies update the send time that 最后激活时间 and 距离上次激活时长 read.
            if (result.isNotEmpty()) runtime.lastSendTime[runtime.qq] = System.currentTimeMillis()

            // The escapes are turned back into brackets and commas only after evaluation, so text
            // produced this way is never parsed as a command.
            val s = result.replace("#zzk", "【")
                .replace("#yzk", "】")
                .replace("#ywdh", ",")
            runtime.valuesManager.close()
            return s
        }
    }

    /**
     * Only an exact ".0" suffix is removed: "5.0" becomes "5", while "5.50" and "1.0E10" are
     * unchanged.
     */
    private fun removeUselessFloatDot(str: String): String =
        if (str.endsWith(".0")) str.substring(0, str.length - 2) else str

    companion object {
        /**
         * Both bounds are inclusive: (1, 6) calls nextInt(6), which gives 0 to 5, and adding 1
         * gives 1 to 6.
         */
        private fun getRandomInt(min: Int, max: Int): Int = DiceRandomManager.getRandomInstance().nextInt(max - min + 1) + min

        /**
         * No trimming is done, so " 5" gives 0, as do null, empty and unparsable input.
         */
        private fun toInt(str: String?): Int {
            if (str.isNullOrEmpty()) return 0
            return try {
                str.toInt()
            } catch (e: Throwable) {
                0
            }
        }

        /**
         * The array order sets matching priority in findCommands.
         */
        private val commands = arrayOf(
            "块",
            "一天",
            "隐藏",
            "计算",
            "变量",
            "常量",
            "分隔",
            "艾特",
            "换行",
            "随取",
            "比较",
            "判断",
            "判空",
            "返回",
            "到整数",
            "分割随取",
            "读项目",
            "骰点计算",
            "详细骰点计算",
            "赋值变量",
            "执行变量",
            "发送者QQ",
            "插入一行",
            "取出一行",
            "随机数",
            "当前群号",
            "现行日期",
            "执行脚本",
            "10位时间戳",
            "设置固态变量",
            "设置变量针对个人",
            "设置变量有效期",
            "最后激活时间",
            "正则匹配到的",
            "设置变量针对群",
            "距离上次激活时长"
        )
    }
}
