/*
 * Provides dice and character-sheet helpers. rollCalculation feeds an expression to the onedice
 * Roll engine with settings taken from RollOptions, then wraps the chosen value and the trace in
 * FinalResult; the attribute generators call it once per attribute. Other functions read a
 * PlayerCardData's properties to derive max HP, max sanity, damage bonus, a display name and a
 * skill listing. Text helpers turn full-width characters into ASCII and parse loosely written
 * numbers, and a daily luck value comes from an MD5 of the date, an id and a salt. Random numbers
 * come from DiceRandomManager.getRandomInstance(), and the object holds no mutable state.
 */
package astral.dice.diceFunction.calculation

import astral.dice.calculation.ZHTranslate
import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.DiceRandomManager
import astral.dice.diceFunction.database.entity.data.PlayerCardData
import astral.dice.diceFunction.responder.RollOptions
import astral.dice.diceFunction.storage.DicePlayerCardManager
import astral.dice.diceFunction.template.DiceMessageTemplate
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import onedice.Roll
import onedice.data.DiceConfigs
import onedice.data.ResRecursive
import onedice.defines.DiceProcessFormat
import org.json.JSONException

object DiceCalculation {

    fun rollCalculation(
        exp: String,
        rollOptions: RollOptions = RollOptions()
    ): FinalResult {
        val timeout = rollOptions.timeout
        val randomInstance = DiceRandomManager.getRandomInstance()
        // The engine flag is the inverse of the option, so enabling dx_ww_wrapped_line passes
        // false.
        val notWrapped = !rollOptions.dx_ww_wrapped_line
        val diceConfigs = DiceConfigs(timeout, notWrapped, randomInstance)
        diceConfigs.setDefaultDiceNumber(1, rollOptions.dxd_defaultNumber)
        diceConfigs.setDefaultFormat(DiceProcessFormat.LEVEL_1, "%s*")
        val roll: ResRecursive = Roll(exp, diceConfigs).start()
        // The dxd_mode option picks one of the three totals the engine computes: highest possible,
        // lowest possible or actually rolled.
        var number: Int = when (rollOptions.dxd_mode) {
            RollOptions.DxDModes.MAXIMIZE -> roll.resIntMax
            RollOptions.DxDModes.MINIMIZE -> roll.resIntMin
            RollOptions.DxDModes.RANDOM -> roll.resInt
        }
        // Negative totals become 0 unless the options allow them, so "1d4-10" yields 0 by default.
        if (!rollOptions.allowNegativeNumber && number < 0) {
            number = 0
        }

        return if (rollOptions.simple) {
            FinalResult(number, exp, exp + " = " + roll.resNumberDetail)
        } else {
            // Only the trace is cut to 10000 characters plus "..."; the numeric detail after " = "
            // is kept whole.
            val fixedDetail = if (roll.resDetail.length > 10000) {
                roll.resDetail.substring(0, 10000) + "..."
            } else {
                roll.resDetail
            }
            FinalResult(number, exp, fixedDetail + " = " + roll.resNumberDetail)
        }
    }

    /**
     * Trims each entry and drops blank ones, so [" a ", " ", "b"] becomes ["a", "b"].
     */
    fun notEmptyArray(sp: List<String>): kotlin.Array<String> {
        val result = ArrayList<String>()
        for (s in sp) {
            val trimmed = s.trim()
            if (trimmed.isNotEmpty()) {
                result.add(trimmed)
            }
        }
        return result.toTypedArray()
    }

    fun generatePlayerName(pc: PlayerCardData): String {
        // Placeholders are written as {key}; the lazy group makes "{pc_name}{pc_hp}" match two
        // keys rather than one.
        val template = DiceMessageTemplate(Pattern.compile("\\{(.*?)\\}"))
        template.add("pc_name", pc.playerName)
        template.add("pc_hp", pc.readProperty("体力").toString())
        template.add("pc_dex", pc.readProperty("敏捷").toString())
        template.add("pc_san", pc.readProperty("理智").toString())
        // Both key spellings get the same value, and max HP is -1 when the card lacks 体质 or 体型.
        val maxHp = abilitiesGetMaxHp(pc).toString()
        template.add("pc_coc_max_hp", maxHp)
        template.add("pc_cocmaxhp", maxHp)
        val maxSan = abilitiesGetMaxSan(pc).toString()
        template.add("pc_coc_max_san", maxSan)
        template.add("pc_cocmaxsan", maxSan)
        for (property in pc.properties) {
            template.add("pc_" + property.name, property.value.toString())
        }
        // An empty autoNameFormat falls back to the text of the COC name-card format.
        val format = pc.autoNameFormat.ifEmpty {
            DicePlayerCardManager.NameCardFormat.COC.toString()
        }
        return template.buildAll(format)
    }


    fun toDBC(input: String): String {
        val c = input.toCharArray()
        val length = c.size
        for (i in 0 until length) {
            // Code 12288 is the ideographic space, so it becomes an ASCII space.
            if (c[i].code == 12288) {
                c[i] = ' '
                continue
            }
            // Full-width forms U+FF01..U+FF5E sit 0xFEE0 above their ASCII twins, so "１２" becomes
            // "12".
            if (c[i].code in 65281..65374) {
                c[i] = (c[i].code - 65248).toChar()
            }
        }
        return String(c).replace("。", ".")
    }

    fun textIsEmpty(text: String?): Boolean {
        // A string holding only whitespace does not count as empty.
        return text == null || "" == text
    }

    fun getRandomInt(min: Int, max: Int): Int {
        // Both bounds are inclusive: (1, 6) calls nextInt(6) and adds 1, giving 1..6.
        return DiceRandomManager.getRandomInstance().nextInt(max - min + 1) + min
    }

    /**
     * Accepts only strings made entirely of digits, so "12" is true while "-5", "1.5" and "" are
     * false.
     */
    fun isNumber(o: Any?): Boolean {
        return if (o == null || o.toString().isEmpty()) {
            false
        } else Pattern.compile("[0-9]*").matcher(
            o.toString()
        ).matches()
    }

    /**
     * The string must be non-empty because str[0] is read directly.
     */
    fun isStartWithNumber(str: String): Boolean {
        val pattern = Pattern.compile("[0-9]*")
        val isNum = pattern.matcher(str[0].toString())
        return isNum.matches()
    }

    /**
     * Keeps signs and digits, skips whitespace and stops at the first other character: "12 3abc"
     * gives 123, and "1-2" fails to parse and returns def. A value that is neither Int nor String
     * also returns def.
     */
    fun stringToInt(num: Any?, def: Int): Int {
        return if (num == null || "" == num) {
            def
        } else {
            if (num is Int) {
                return num
            }
            val toIntStr = StringBuilder()
            if (num is String) {
                val length = num.length
                for (i in 0 until length) {
                    if (
                        num[i] == '+' || num[i] == '-' || num[i].code in '0'.code..'9'.code
                    ) {
                        toIntStr.append(num[i])
                        continue
                    }
                    if (
                        num[i] == ' ' || num[i] == '\t' || num[i] == '\n' || num[i] == '\r'
                    ) continue
                    break
                }
            }
            return try {
                toIntStr.toString().toInt()
            } catch (e: Exception) {
                def
            }
        }

    }

    fun stringToLong(num: Any?): Long {
        return if (num == null || "" == num) {
            0L
        } else {
            // A Long comes back as is and an Int is widened; any other type fails the String cast,
            // which the catch turns into 0L.
            if (num is Long) {
                return num
            }
            if (num is Int) {
                num.toLong()
            } else try {
                (num as String).toLong()
            } catch (e: Exception) {
                0L
            }
        }
    }

    fun date(): String {
        // The day comes from the JVM default time zone, so the luck value changes at local
        // midnight.
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = Date(System.currentTimeMillis())
        return formatter.format(date)
    }


    /**
     * Matches ASCII punctuation, full-width punctuation and whitespace, all of which are removed
     * before a skill name is looked up.
     */
    private val expression_pattern_SpecialChars: Pattern =
        Pattern.compile("[`~!@#$%^&*()\\-+={}':;,\\[\\].<>/?￥…（）_|【】‘；：”“’。，、？\\s]")

    fun abilitiesNameTranslate(input: String?): String {
        if (input == null) {
            return "空技能"
        }
        return abilitiesNameTranslate(input, DiceConstant.similarAbilities)
    }

    /**
     * The name is stripped, passed through ZHTranslate.hk2zh and lowercased; the result becomes a
     * key in the alias map, and a name without an alias is returned in normalized form.
     */
    fun abilitiesNameTranslate(skill: String, similarList: HashMap<String, String>): String {
        val s = expression_pattern_SpecialChars.matcher(skill)
            .replaceAll("")
            .trim()
        val input = ZHTranslate.hk2zh(s).lowercase(Locale.ROOT).trim()
        return if (similarList.containsKey(input)) {
            try {
                similarList[input]!!
            } catch (e: JSONException) {
                e.printStackTrace()
                input
            }
        } else input
    }

    /**
     * The 克苏鲁神话 value is capped at 99 before subtraction: 10 gives 89 and 120 gives 0.
     */
    fun abilitiesGetMaxSan(pl: PlayerCardData): Int {
        var cthulhu = pl.readProperty("克苏鲁神话")
        if (cthulhu > 99) {
            cthulhu = 99
        }
        return 99 - cthulhu
    }

    fun abilitiesGetMaxHp(abilities: PlayerCardData): Int {
        return if (abilities.hasProperty("体质") && abilities.hasProperty("体型")) {
            val bodyQuality = abilities.readProperty("体质")
            val size = abilities.readProperty("体型")
            abilitiesGetMaxHp(bodyQuality, size)
        } else -1
    }

    fun abilitiesGetMaxHp(body_quality: Int, size: Int): Int {
        // Integer division truncates, so 65 + 70 gives 13.
        return (body_quality + size) / 10
    }

    fun abilitiesGetDB(player: PlayerCardData): String {
        val power = player.readProperty("力量")
        val size = player.readProperty("体型")
        return abilitiesGetDB(power, size)
    }


    fun abilitiesGetDB(power: Int, size: Int): String {
        // Sums past 164 give (mix-45)/80 d6: 165..204 → 1d6, 205..284 → 2d6, 285..364 → 3d6.
        val mix = power + size
        // Lower sums map to fixed bonuses: 60 gives "-2", 80 gives "-1", 100 gives "0" and 150
        // gives "1d4".
        return if (mix <= 64) {
            "-2"
        } else if (mix <= 84) {
            "-1"
        } else if (mix <= 124) {
            "0"
        } else if (mix <= 164) {
            "1d4"
        } else {
            ((mix - 45) / 80).toString() + "d6"
        }
    }

    fun generateCOC7(): IntArray {
        val values = IntArray(10)
        var total = 0
        var i: Int
        // Indices 2, 5 and 7 roll (2d6+6)*5 (40..90), the others roll 3d6*5 (15..90), and values[9]
        // holds the sum.
        for (j in 0..8) {
            // The call uses default RollOptions, so each value is a random roll with negatives
            // clamped to 0.
            i = rollCalculation(
                when (j) {
                    2, 5, 7 -> "(2d6+6)*5"
                    else -> "3d6*5"
                }
            ).intNumber
            total += i
            values[j] = i
        }
        values[9] = total
        return values
    }

    fun generateCOC6(): IntArray {
        val values = IntArray(9)
        var total = 0
        var i: Int
        // Indices 2 and 5 roll 2d6+6, index 7 rolls 3d6+3, the rest roll 3d6, and values[8] holds the
        // sum.
        for (j in 0..7) {
            // The ranges are 8..18 for 2d6+6, 6..21 for 3d6+3 and 3..18 for 3d6.
            i = when (j) {
                2, 5 -> rollCalculation(
                    "2d6+6"
                )
                    .intNumber
                7 -> rollCalculation(
                    "3d6+3"
                )
                    .intNumber
                else -> rollCalculation(
                    "3d6"
                )
                    .intNumber
            }
            total += i
            values[j] = i
        }
        values[8] = total
        return values
    }

    fun generatePlayerSkillsInfo(player: PlayerCardData, limitation: Int): String? {
        var isEmpty = true
        val strInfo = StringBuilder()
        val trimAbilities: HashMap<Int, StringBuilder> = HashMap()
        for (kv in player.properties) {
            // Properties whose value equals the entry in defaultAbilities are skipped, so only
            // changed skills are listed.
            if (DiceConstant.defaultAbilities.optInt(kv.name) == kv.value) {
                continue
            }
            val stringBuilder: StringBuilder
            // Skills are grouped by value, and each group collects its names with a trailing
            // comma.
            if (trimAbilities.containsKey(kv.value)) {
                stringBuilder = trimAbilities[kv.value]!!
            } else {
                stringBuilder = StringBuilder()
                trimAbilities[kv.value] = stringBuilder
            }
            if (limitation > 0) {
                stringBuilder.append(kv.name).append(",")
            } else {
                val s = String.format(Locale.US, "%s%d ", kv.name, kv.value)
                strInfo.append(s)
            }
            // Any non-default property clears isEmpty, even one the limitation filter later leaves
            // out.
            isEmpty = false
        }
        if (limitation > 0) {
            // associateBy builds an insertion-ordered map, so groups come out from the highest
            // value to the lowest.
            val infoIds = trimAbilities.entries.sortedByDescending { it.key }
                .associateBy({ it.key }, { it.value })
            var append = 0
            for ((skillValue, abilitiesStringBuilder) in infoIds) {
                val abilitiesStr = abilitiesStringBuilder.toString()
                // Drops the trailing comma added above.
                val abilitiesStr1 = abilitiesStr.substring(0, abilitiesStr.length - 1)
                if (skillValue >= limitation) {
                    var longStr = false
                    // The running name length resets once it reaches 30. With groups of 12 and 20
                    // characters the total goes 12 then 32, so a split marker is written before
                    // the second line.
                    append += abilitiesStr1.length
                    if (append >= 30) {
                        append = 0
                        longStr = true
                    }
                    if (longStr) {
                        strInfo.append(DiceConstant.SYSTEM_SPLIT_STRING)
                    }
                    val s = String.format(Locale.US, "%d->%s\n", skillValue, abilitiesStr1)
                    strInfo.append(s)
                    isEmpty = false
                }
            }
            // The footer that points to "pc show 1" is added only when the limitation is greater
            // than 1.
            if (limitation > 1) {
                val s = String.format(
                    Locale.US, DiceConstant.SYSTEM_SPLIT_STRING +
                            "当前列出的是大于%d的技能,查看全部技能请使用pc show 1\n", limitation
                )
                strInfo.append(s)
            }
        }
        return if (isEmpty) null else strInfo.toString()
    }

    /**
     * The result stays the same for one id and salt within a day and returns 0 if MD5 is not
     * available.
     */
    fun calculationTodayLuck(id: String, salt: String): Int {
        var jrrp = 0
        try {
            val md = MessageDigest.getInstance("MD5")
            val bytes: ByteArray = (date() + id + salt).toByteArray(Charsets.UTF_8)
            //结果取MD5第一个字节
            jrrp = ((md.digest(bytes)[0].toInt() and 0xff).toFloat() / 255 * 99 + 1).toInt()
        } catch (ignored: NoSuchAlgorithmException) {
        }
        return jrrp
    }

    class FinalResult(val result: Int, val expression: String, inputDetail: String) {
        val detail: String =
            run {
                val builder = EquationBuilder()
                // Collapses "{n}(n)" to n when both numbers match, so "{3}(3)" becomes "3" and
                // "{3}(4)" stays as it is.
                val rgx = "\\{(\\d+)\\}\\((\\d+)\\)".toRegex()
                val output = inputDetail.replace(rgx) { match ->
                    val v1 = match.groups[1]?.value
                    val v2 = match.groups[2]?.value
                    if (v1 != null && v1 == v2) {
                        v1
                    } else {
                        match.groups[0]?.value ?: ""
                    }
                }
                // Each part between '=' signs is passed to EquationBuilder separately.
                for (part in output.split('=')) {
                    builder.add(part)
                }
                builder.toString()
            }
        val intNumber: Int by lazy { result }
        val numberString: String by lazy {
            var dat = result.toString()
            if (dat.endsWith(".0")) {
                dat = dat.substring(0, dat.length - 2)
            }
            dat
        }

        /**
         * The printed form is the expression and the detail joined by EquationBuilder, followed by
         * "=" and the result.
         */
        override fun toString(): String {
            return EquationBuilder()
                .add(expression)
                .add(detail)
                .toString() + "=" + numberString
        }
    }

    object Array {

        private fun <T> swap(a: kotlin.Array<T>, i: Int, j: Int) {
            val temp = a[i]
            a[i] = a[j]
            a[j] = temp
        }


        /**
         * A Fisher–Yates shuffle: each pass picks an index below i and swaps it into slot i-1, so
         * every order is equally likely, and an empty array is left as it is.
         */
        fun <T> shuffle(arr: kotlin.Array<T>) {
            val length = arr.size
            for (i in length downTo 1) {
                val randInd: Int = DiceRandomManager.getRandomInstance().nextInt(i)
                swap(arr, randInd, i - 1)
            }
        }
    }
}
