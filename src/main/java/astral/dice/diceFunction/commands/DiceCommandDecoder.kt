/*
 * Dispatches a text command to a callback by matching the start of the input against known
 * prefixes. The built-in prefixes and the callback's extra ones are merged and sorted longest
 * first, so the first case-insensitive match wins. A legacy fixer for that prefix may rewrite the
 * input, and the rewrite is dispatched again with a raised depth. If there is no rewrite, the
 * callback gets the prefix, the trimmed remainder and a protected flag, and errors go to the
 * callback or the log.
 */
package astral.dice.diceFunction.commands

import astral.dice.diceFunction.DiceLogger
import onedice.defines.DiceException

object DiceCommandDecoder {

    /**
     * Built-in prefixes, kept free of case-insensitive duplicates by register.
     */
    private val registerCommands = ArrayList<String>()
    /**
     * Checked case-sensitively against the matched prefix to set the protected flag passed to
     * onCommand.
     */
    private val protectedCommands = arrayListOf("dismiss")

    private fun register(vararg commands: String) {
        commands.forEach {
            // A prefix already present in any letter case is skipped, so a repeated name adds
            // nothing.
            if (!registerCommands.any { s -> s.equals(it, true) })
                registerCommands.add(it)
        }
    }

    init {
        register(
            "recovery",
            "bot",
            "robot",
            "warning",
            "reply",
            "guard",
            "black",
            "system",
            "backup",
            "heartbeat",
            "group",
            "admin",
            "draw",
            "deck",
            "pc",
            "sc",
            "who",
            "send",
            "helpdoc",
            "help",
            "team",
            "welcome",
            "runtime",
            "master",
            "about",
            "setcoc",
            "setasn",
            "dismiss",
            "init",
            "name",
            "jrrp",
            "log",
            "set",
            "coc",
            "dnd",
            "sn",
            "nn",
            "en",
            "st",
            "ob",
            "li",
            "ti",
            "www",
            "hiy",
            "diff",
            "coc6",
            "rules",
            "rule",
            "psy",
            "nolawnosky",
            "debug",
            "link",
            "r",
            "rah",
            "rch",
            "rab",
            "rap",
            "rcb",
            "rcp",
            "ra",
            "rc",
            "ri",
            "rav",
            "rcv",
            "ww",
            "w",
            "dxx",
            "dx",
            "rh",
            "hl",
            "h",
            "range",
            "hp",
            "san",
            "mp",
            "sp",
            "del",
            "gas",
            "stc"
        )
    }

    /**
     * Returns the callback's result, or false when no prefix matches or handling throws; deep
     * counts redirects taken so far.
     */
    operator fun invoke(diceCommandCallback: DiceCommandCallback, input: String, deep:Int=0): Boolean {
        // The recursive invoke sits outside the try, so a redirect chain reaching depth 5 throws
        // out of the outermost call.
        if (deep >= 5) throw Exception("CommandManager.invoke() unlimited deep! >5 ")
        val commands = ArrayList<String>()
        commands.addAll(registerCommands)
        commands.addAll(diceCommandCallback.extraCommands())
        // Longest first, so "rah" is tried before "ra" and "r"; sortWith is stable, so built-ins
        // stay ahead of extras of equal length.
        commands.sortWith(SortByLengthComparator())

        commands.forEach { c ->
            if (input.startsWith(c, true)) {
                // Fixers are looked up by the registered prefix itself, not by the input's own
                // letter case.
                val fixer = DiceCommandLegacy.EFFECT_COMMANDS[c]
                val fixed = fixer?.onFix(input)
                // A rewrite equal to the input ignoring case counts as no rewrite, which ends the
                // redirect loop.
                if (fixed != null && !input.equals(fixed, true)) {
                    logger("Redirected command: $input -> $fixed")
                    return invoke(diceCommandCallback, fixed, deep + 1)
                } else {
                    return try {
                        // For example, "ra 50" matches "ra" and the callback gets "50" as the
                        // parameter.
                        diceCommandCallback.onCommand(c, input.substring(c.length).trim(), protectedCommands.contains(c))
                    } catch (e: DiceException) {
                        diceCommandCallback.onException(e)
                        false
                    } catch (e: Throwable) {
                        logger("some wrong with command!!!")
                        e.printStackTrace()
                        false
                    }
                }
            }
        }
        // Reached when no prefix matches the start of the input.
        return false
    }

    private fun logger(msg: String) {
        DiceLogger.log(msg, "DiceCommand")
    }
}
