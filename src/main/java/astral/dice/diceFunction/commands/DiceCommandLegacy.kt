/*
 * Rewrites legacy command spellings into current ones for the decoder. Each fixer first strips all
 * whitespace and lower-cases the input, then tries its patterns in order and returns the first
 * rewrite, or null. EFFECT_COMMANDS maps a matched prefix to its fixer. The decoder dispatches any
 * changed result again, so a rewrite must land on a form that its own fixer leaves unchanged or
 * returns null for.
 */
package astral.dice.diceFunction.commands

import astral.dice.diceFunction.calculation.DiceCalculation
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

object DiceCommandLegacy {

    /**
     * "help draw tarot cards" trims to "helpdrawtarotcards" and becomes "draw help tarotcards",
     * because spaces inside the argument are lost.
     */
    private val COMMAND_FIXER_HELP = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val helpDraw = Pattern.compile("^helpdraw(.*)?$")
            val mh = helpDraw.matcher(trimmed)
            if (mh.find()) {
                return String.format("draw help %s", mh.group(1))
            }
            return null
        }
    }
    /**
     * "hl 60" becomes "rah 60"; only digits may follow, so "hl" on its own or followed by text
     * gives null.
     */
    private val COMMAND_FIXER_HL = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val hlNumber = Pattern.compile("^hl(\\d+)$")
            val mh = hlNumber.matcher(trimmed)
            if (mh.find()) {
                return String.format("rah %s", mh.group(1))
            }
            return null
        }
    }
    /**
     * The patterns run in order and the first one that produces a rewrite wins.
     */
    private val COMMAND_FIXER_R = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            var mh: Matcher

            //rb2#3x -> rab2#3x
            val shikiRoll = Pattern.compile("^r([bp])([0-9]+)#([0-9]+)?(.*)?$")
            mh = shikiRoll.matcher(trimmed)
            if (mh.find()) {
                val a = mh.group(1)
                val b = mh.group(2)
                var c = mh.group(3)
                var d = mh.group(4)
                // Optional groups can come back null, and empty strings keep the text "null" out
                // of the result.
                if (c == null) c = ""
                if (d == null) d = ""
                return String.format("ra%s%s#%s%s", a, b, c, d)
            }

            //rb50skill -> rabskill50
            val rbpNumberSkillName = Pattern.compile("^r[a]?([bp])(\\d+)(.*)$")
            mh = rbpNumberSkillName.matcher(trimmed)
            if (mh.find()) {
                val a = mh.group(1)
                val b = mh.group(2)
                val c = mh.group(3)
                var isOK = true
                // Values of 9 or less are not handled here; "rb5x" falls through and the next
                // pattern turns it into "rab5x".
                if (DiceCalculation.stringToInt(b, 1) <= 9) isOK = false
                // A tail that ends in digits, such as "rb50skill20", is left alone, so no second
                // number is appended.
                if (Pattern.matches(".*\\d+$", c)) isOK = false
                if (isOK) {
                    return String.format("ra%s%s%s", a, c, b)
                }
            }

            //rbskill50 -> rabskill50
            val rbpSkillNameNumber = Pattern.compile("^r([bp])(.*)$")
            mh = rbpSkillNameNumber.matcher(trimmed)
            if (mh.find()) {
                val a = mh.group(1)
                val b = mh.group(2)
                // b must hold a run of characters that are neither digits nor operators, so "rb"
                // or "rb2+3" get no rewrite, while "rbskill50" becomes "rabskill50".
                val cg = Pattern.compile("[0-9]?[^0-9+\\-*/]+[0-9]+|[0-9]?[^0-9+\\-*/]+")
                if (cg.matcher(b).find()) {
                    return String.format("ra%s%s", a, b)
                }
            }

            //ra50skill -> ra skill50
            val rollFix = Pattern.compile("^(r[ac])(\\d+)([^\\d]+)$")
            mh = rollFix.matcher(trimmed)
            if (mh.find()) {
                var a = mh.group(1)
                if (a == "rb") {
                    a = "rab"
                } else if (a == "rp") {
                    a = "rap"
                }

                val sk = mh.group(3)
                // A tail that begins with "#" gets no rewrite here, and the method returns null.
                if (sk != null && !sk.startsWith("#")) {
                    return String.format("%s %s%s", a, sk, mh.group(2))
                }
            }
            return null
        }
    }
    /**
     * "nn show x" becomes "pc list x".
     */
    private val COMMAND_FIXER_NN = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val nnShow = Pattern.compile("^nnshow(.*)?$")
            val mh = nnShow.matcher(trimmed)
            if (mh.find()) {
                return String.format("pc list %s", mh.group(1))
            }

            return null
        }
    }
    /**
     * The three subcommands map to list, rename and delete; for example, "st rm my pc" becomes "pc
     * del mypc".
     */
    private val COMMAND_FIXER_ST = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val stList = Pattern.compile("^stlist(.*)?$")
            var mh = stList.matcher(trimmed)
            if (mh.find()) {
                return String.format("pc list %s", mh.group(1))
            }

            val stRename = Pattern.compile("^strename(.*)?$")
            mh = stRename.matcher(trimmed)
            if (mh.find()) {
                return String.format("nn %s", mh.group(1))
            }

            val stRm = Pattern.compile("^strm(.*)?$")
            mh = stRm.matcher(trimmed)
            if (mh.find()) {
                return String.format("pc del %s", mh.group(1))
            }

            return null
        }
    }
    /**
     * Any input starting with "del" becomes "pc del" followed by the rest; "pc" has no fixer, so
     * the redirect stops there.
     */
    private val COMMAND_FIXER_DEL = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val del = Pattern.compile("^del(.*)?$")
            val mh = del.matcher(trimmed)
            if (mh.find()) {
                return String.format("pc del %s", mh.group(1))
            }

            return null
        }
    }
    /**
     * Only an input that is exactly "draw reload" after trimming is redirected; other draw
     * commands pass through unchanged.
     */
    private val COMMAND_FIXER_DRAW = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val drawReload = Pattern.compile("^drawreload$")
            val mh = drawReload.matcher(trimmed)
            if (mh.find()) {
                return "system load"
            }

            return null
        }
    }
    /**
     * Only a bare "gas" is redirected, to a draw with a fixed argument.
     */
    private val COMMAND_FIXER_GAS = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val gas = Pattern.compile("^gas$")
            val mh = gas.matcher(trimmed)
            if (mh.find()) {
                return "draw 煤气灯"
            }

            return null
        }
    }
    /**
     * "system state" becomes "runtime"; any other system command passes through.
     */
    private val COMMAND_FIXER_SYSTEM = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val systemState = Pattern.compile("^systemstate$")
            val mh = systemState.matcher(trimmed)
            if (mh.find()) {
                return "runtime"
            }

            return null
        }
    }
    private val COMMAND_FIXER_GROUP = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val group = Pattern.compile("^group([+\\-])(停用指令|禁用回复|禁用ob)$")
            val mh = group.matcher(trimmed)
            if (mh.find()) {
                var sig = mh.group(1)
                val command = mh.group(2)
                // "+" maps to "off" and "-" to "on", so "group+" switches the target feature off.
                sig = if (sig == "+") {
                    "off"
                } else {
                    "on"
                }
                // The regex admits only these three option texts, so every match here returns one
                // of the three rewrites.
                when (command) {
                    "停用指令" -> return String.format(Locale.US, "bot %s", sig)
                    "禁用ob" -> return String.format(Locale.US, "ob %s", sig)
                    "禁用回复" -> return String.format(Locale.US, "reply %s this", sig)
                }
            }

            return null
        }
    }
    /**
     * "san" alone becomes "st show san", and "san -1d6" becomes "st san-1d6".
     */
    private val COMMAND_FIXER_HP_SAN_MP = object : DiceCommandFixer {
        override fun onFix(s: String): String? {
            val trimmed = trimCommand(s)
            val hp_san_mp = Pattern.compile("^(hp|san|mp|sp)(.*)?$")
            val mh = hp_san_mp.matcher(trimmed)
            if (mh.find()) {
                return if (mh.group(2).isNullOrEmpty()) {
                    String.format("st show %s", mh.group(1))
                } else "st ${mh.group(1)}${mh.group(2)}"
            }

            return null
        }
    }
    /**
     * Keyed by the exact lower-case prefix that the decoder matched; a prefix missing from this
     * map is dispatched without any rewrite.
     */
    val EFFECT_COMMANDS = HashMap<String, DiceCommandFixer>()

    init {
        EFFECT_COMMANDS["help"] = COMMAND_FIXER_HELP
        EFFECT_COMMANDS["hl"] = COMMAND_FIXER_HL
        EFFECT_COMMANDS["r"] = COMMAND_FIXER_R
        EFFECT_COMMANDS["nn"] = COMMAND_FIXER_NN
        EFFECT_COMMANDS["st"] = COMMAND_FIXER_ST
        EFFECT_COMMANDS["del"] = COMMAND_FIXER_DEL
        EFFECT_COMMANDS["draw"] = COMMAND_FIXER_DRAW
        EFFECT_COMMANDS["system"] = COMMAND_FIXER_SYSTEM
        EFFECT_COMMANDS["group"] = COMMAND_FIXER_GROUP
        EFFECT_COMMANDS["san"] = COMMAND_FIXER_HP_SAN_MP
        EFFECT_COMMANDS["mp"] = COMMAND_FIXER_HP_SAN_MP
        EFFECT_COMMANDS["sp"] = COMMAND_FIXER_HP_SAN_MP
        EFFECT_COMMANDS["gas"] = COMMAND_FIXER_GAS
    }


    /**
     * With whitespace and case removed, the patterns need not allow for spaces or capitals, but
     * spaces inside arguments do not survive a rewrite.
     */
    fun trimCommand(s: String): String {
        return s.replace("\\s".toRegex(), "").lowercase()
    }
}
