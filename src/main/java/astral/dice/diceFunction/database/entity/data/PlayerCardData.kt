/*
 * Defines the persisted player card, one row per card in TABLE_PLAYER_CARD, with plain columns
 * plus nested objects (cloud settings, dice parameters, buffers, statistics, skill properties)
 * stored through ComplexSerializer in columns up to 1000000 long. A card starts from create; skill
 * values then go in through setProperty or merge and come out through readProperty, which falls
 * back to defaults when a skill is absent. The rule field decides which dice parameters
 * readDiceParams builds when none are stored. Statistics counts judgment outcomes through log and
 * recent d100 rolls through log1d100, and toString turns them into a Chinese summary.
 */
package astral.dice.diceFunction.database.entity.data

import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.DiceLogger
import astral.dice.diceFunction.database.ComplexSerializer
import astral.dice.diceFunction.database.NoArg
import astral.dice.diceFunction.database.entity.Data
import astral.dice.diceFunction.judge.JudgeType
import astral.dice.diceFunction.storage.DicePlayerCardManager

import com.dieselpoint.norm.serialize.DbSerializer

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Table
import javax.util.ReplaceArray

@NoArg
@Entity
@Table(name = PlayerCardData.TABLE_NAME)
open class PlayerCardData : Data() {
    companion object {
        const val TABLE_NAME = "TABLE_PLAYER_CARD"

        /**
         * Only owner and playerName are set; the default name "{player}" is the placeholder that
         * readFriendlyName later swaps for a display name.
         */
        fun create(owner: String, playerName: String = "{player}"): PlayerCardData {
            val data=PlayerCardData()
            data.owner = owner
            data.playerName = playerName
            return data
        }
    }

    var autoNameStatus = false
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var cloudConfig: CloudConfig? = null
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var diceParams: DiceDefaultParams? = null
    var owner: String = ""
    @Column(length = 20)
    var playerName: String= ""
    var brief: String = ""
    /**
     * Stored as the enum's ordinal, so reordering or inserting RuleType constants changes how
     * existing rows are read back.
     */
    @get:Enumerated(EnumType.ORDINAL)
    var rule: RuleType = RuleType.COC7
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var buffers: ReplaceArray<Buffers> = ReplaceArray()
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var statistics: Statistics = Statistics()
    @get:DbSerializer(ComplexSerializer::class)
    @get:Column(length = 1000000)
    var properties: ReplaceArray<Property> = ReplaceArray()
    @get:Column(length = 512)
    var autoNameFormat: String = DicePlayerCardManager.NameCardFormat.COC.toString()

    /**
     * Copies each skill of the other card through setProperty, so names longer than 8 characters
     * are logged and skipped; this card's other fields stay as they are.
     */
    fun merge(data: PlayerCardData) {
        for (property in data.properties) {
            setProperty(property.name, property.value)
        }
    }

    fun hasProperty(name: String): Boolean {
        for (property in properties)
            if (property.name == name)
                return true
        return false
    }

    fun setProperty(name: String, value: Int): Boolean {
        // Names over 8 characters are refused with false, and the log shows only their first 8
        // characters followed by an ellipsis.
        if (name.length > 8) {
            DiceLogger.error( "过长的技能长度 , 非法技能【" + name.subSequence(0, 8) + "...】 ")
            return false
        }
        properties.add(Property(name, value))
        return true
    }

    fun readProperty(name: String?): Int {
        // When the card lacks the skill, the default comes from DiceConstant.defaultAbilities,
        // passing 1 as that lookup's own fallback.
        return readProperty(name, DiceConstant.defaultAbilities.optInt(name, 1))
    }

    //读取人物卡属性值
    fun readProperty(name: String?, defaultValue: Int): Int {
        if (name == null)
            return defaultValue
        // Linear scan in list order; the first property whose name matches wins, and no match
        // yields defaultValue.
        for (property in properties) {
            if (property.name == name)
                return property.value
        }
        return defaultValue
    }

    fun removeProperty(skillName: String) {
        val iterator = properties.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Only the first entry with this name is removed; a missing name leaves the list
            // unchanged.
            if (item.name == skillName) {
                iterator.remove()
                break
            }
        }
    }

    /**
     * Returns defaultName while the card still carries the "{player}" placeholder from create,
     * otherwise the stored name.
     */
    fun readFriendlyName(defaultName: String = "默认人物卡"): String {
        playerName.let {
            if (it == "{player}")
                return defaultName
            else
                return it
        }
    }

    override fun toString(): String {
        return readFriendlyName()
    }

    /**
     * The rule-based fallback is built fresh on each call and is not written to diceParams, so
     * changes made to it are not kept.
     */
    fun readDiceParams(): DiceDefaultParams {
        return diceParams ?: DiceDefaultParams(rule)
    }

    @NoArg
    class DiceDefaultParams(rule: RuleType = RuleType.COC7) :
        Serializable {

        companion object {
            private const val serialVersionUID: Long = -9129521391224225821
        }

        class MainParam(val name: String, val right: Int, val left: Int) :
            Serializable {

            companion object {
                private const val serialVersionUID: Long = 1301298036335516193
            }
        }

        class SubParam(val name: String, val value: Int) : Serializable {
            companion object {
                private const val serialVersionUID: Long = 9091052606378713390
            }
        }

        val mainParams = HashMap<String, MainParam>()
        val subParams = HashMap<String, SubParam>()

        /**
         * Seeds one main parameter from the rule, e.g. COC7 gives mainParams["d"] = MainParam("d",
         * right 1, left 100) and DX gives key "c" with right 10, left 8; each RuleType constant
         * has a branch.
         */
        init {
            when (rule) {
                RuleType.COC6, RuleType.COC7 -> {
                    addMainParam("d", 1, 100)
                }
                RuleType.DND3R, RuleType.DND5E -> {
                    addMainParam("d", 1, 20)
                }
                RuleType.FATE -> {
                    addMainParam("f", 1, 4)
                }
                RuleType.DX -> {
                    addMainParam("c", 10, 8)
                }
            }
        }

        /**
         * A second call with the same name replaces the earlier entry in the map.
         */
        private fun addMainParam(name: String, right: Int, left: Int) {
            mainParams[name] = MainParam(name, right, left)
        }

    }

    @NoArg
    class Property(val name: String,  val value: Int) : Serializable {
        /**
         * Two properties with the same name are equal whatever their values; otherwise equality
         * falls back to identity.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Property)
                return super.equals(other)
            if (other.name == name) {
                return true
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + value
            return result
        }

        companion object {
            private const val serialVersionUID: Long = 6271263239017737668
        }
    }


    @NoArg
    class CloudConfig() : Serializable {
        // an update also counts as a check
        var lastUpdateTime: Long = 0
            set(value) {
                lastCheckTime = value
                field = value
            }
        var lastCheckTime: Long = 0

        companion object {
            private const val serialVersionUID: Long = 4806218369922703664
        }
    }


    @NoArg
    class Buffers(val name: String, val value: Int) : Serializable {
        /**
         * Same rule as Property: a matching name alone is enough for equality.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Buffers)
                return super.equals(other)
            if (other.name == name) {
                return true
            }
            return super.equals(other)
        }

        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + value
            return result
        }

        companion object {
            private const val serialVersionUID: Long = 4683195230252447809
        }
    }

    @NoArg
    class Statistics(var cardCount: Int = 1) : Serializable {
        var countSuccess: Int = 0

        var countHardSuccess: Int = 0

        var countVaryHardSuccess: Int = 0

        var countBigFailure: Int = 0
        var countBigSuccess: Int = 0

        var countFailure: Int = 0

        var lastUsage: Long = 0

        var sum1d100 = ArrayList<Int>()


        override fun toString(): String {
            return "\n   骰点:\t" + getSum() + "次\n   大成功:\t" + countBigSuccess + "次\n   大失败:\t" + countBigFailure + "次\n   极难成功:\t" + countVaryHardSuccess +
                    "次\n   困难成功:\t" + countHardSuccess + "次\n   成功:\t" + countSuccess + "次\n   失败:\t" + countFailure +
                    "次\n   平均值:\t" + getAverage() + "\n   总成功数:\t" + getSumSuccess() + "次" + "\n   总失败数:\t" + getSumFailure() +
                    "次" + "\n   成功率:\t" + getSuccessRate() + "%\n   "
        }

        fun add(other: Statistics) {
            countSuccess += other.countSuccess
            countHardSuccess += other.countHardSuccess
            countVaryHardSuccess += other.countVaryHardSuccess
            countBigSuccess += other.countBigSuccess
            countFailure += other.countFailure
            countBigFailure += other.countBigFailure
            // Keeps the later of the two timestamps. cardCount grows by one per merge, not by
            // other.cardCount.
            lastUsage = other.lastUsage.coerceAtLeast(lastUsage)
            // The roll history is appended without the 100-entry cap that log1d100 applies, so
            // after a merge it can hold more than 100 values.
            sum1d100.addAll(other.sum1d100)
            cardCount++
        }

        /**
         * Each listed judgment bumps one counter; any other JudgeType only refreshes lastUsage,
         * which every call sets to the current time.
         */
        fun log( type: JudgeType) {
            when (type) {
                JudgeType.JUDGE_BIG_FAILURE -> {
                    countBigFailure++
                }
                JudgeType.JUDGE_BIG_SUCCESS -> {
                    countBigSuccess++
                }
                JudgeType.JUDGE_FAILURE -> {
                    countFailure++
                }
                JudgeType.JUDGE_HARD_SUCCESS -> {
                    countHardSuccess++
                }
                JudgeType.JUDGE_SUCCESS -> {
                    countSuccess++
                }
                JudgeType.JUDGE_VERY_HARD_SUCCESS -> {
                    countVaryHardSuccess++
                }
                else -> {

                }
            }
            lastUsage = System.currentTimeMillis()
        }

        // keeps only the latest 100 rolls
        fun log1d100(num: Int) {
            sum1d100.add(num)
            // Dropping index 0 removes the oldest roll, e.g. the 101st roll evicts the first.
            if (sum1d100.size > 100) {
                sum1d100.removeAt(0)
            }
        }


        /**
         * Integer mean of the kept rolls, truncated: rolls 3 and 4 give 7 / 2 = 3; an empty
         * history gives 0.
         */
        private fun getAverage(): Int {
            var sum = 0
            val sz = sum1d100.size
            for (i in 0 until sz)
                sum += sum1d100[i]
            if (sz == 0)
                return 0
            return sum / sz
        }

        private fun getSum(): Int {
            // Covers all six counted outcomes; getSumSuccess and getSumFailure split this same
            // total between them.
            return countSuccess + countHardSuccess + countVaryHardSuccess + countBigSuccess + countFailure + countBigFailure
        }

        private fun getSumSuccess(): Int {
            return countSuccess + countHardSuccess + countVaryHardSuccess + countBigSuccess
        }

        /**
         * Percentage of successful judgments: 3 successes among 4 judgments give 3 / 4 * 100 =
         * 75.0; with no judgments it returns 0 instead of dividing by zero.
         */
        private fun getSuccessRate(): Float {
            if (getSum() == 0)
                return 0f
            return getSumSuccess().toFloat() / getSum() * 100
        }

        private fun getSumFailure(): Int {
            return countFailure + countBigFailure
        }
    }


    /**
     * Order matters, because rule is persisted by ordinal.
     */
    enum class RuleType {
        COC6, COC7, DND3R, DND5E, DX, FATE
    }
}
