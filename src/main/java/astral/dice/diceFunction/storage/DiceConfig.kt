/*
 * Exposes the bot's global settings as typed, read-only properties and adds a few list and
 * per-group checks on top of them. Each property is delegated to Text or Switch, which use the
 * Kotlin property name as the storage key. Renaming a property therefore changes which stored
 * value it reads. Nothing is cached, so every access queries storage again. List-style settings
 * are split into entries on each call.
 */
package astral.dice.diceFunction.storage

import astral.dice.diceFunction.DiceFunctions

import kotlin.reflect.KProperty

/**
 * The bot's settings: every UPPER_CASE property reads the global key of the same name, so a value
 * written through saveGlobalInfo (web API or command) is what the next read returns.
 */
class DiceConfig(diceFunctions: DiceFunctions) : DiceStorage(diceFunctions) {
    /**
     * Uses property.name as the global key, so MASTER_QQ reads the global key "MASTER_QQ" on every
     * access.
     */
    private object Text {
        operator fun getValue(config: DiceStorage, property: KProperty<*>): String =
            config.getGlobalInfo(property.name)
    }

    /**
     * Stored Booleans and the strings "true"/"false" both work; every key here has a default.
     */
    private object Switch {
        /**
         * Uses the same name-as-key rule as Text, but reads through getGlobalInfoBoolean.
         */
        operator fun getValue(config: DiceStorage, property: KProperty<*>): Boolean =
            config.getGlobalInfoBoolean(property.name)
    }

    val OPEN_IN_GLOBAL by Switch
    val IS_PUBLIC_DICE by Switch
    val KEY_AUTO_REPLY by Switch
    val NO_LAW_NO_SKY by Switch
    val USE_SYSTEM_FORBIDDEN_WORDS by Switch
    val DICE_SYSTEM_SPLIT_SWITCH by Switch
    val AUTO_BACKUP by Switch

    // Text settings, one per key of DiceHelper.diceConfigsIndicator
    val MASTER_INFO by Text
    /**
     * Only ever read through list(), so "111, 222\n333" counts as three ids.
     */
    val MASTER_QQ by Text
    val DICE_NAME by Text
    val WHITE_LIST by Text
    val REPLACE_FORBIDDEN_WORDS by Text
    val FORBIDDEN_WORDS by Text
    val AVOID_CLEARING_GROUP_LIST by Text
    val BROADCAST_GROUPS by Text
    val REPLY_EQU by Text
    val PREFIX by Text
    val SENTENCE_ILLEGAL_TOO_MUCH by Text
    val SENTENCE_ILLEGAL by Text
    val DICE_SPAM_WARNING by Text
    val DICE_NUDGE_QQ_SAY by Text
    val DICE_JOIN_SAY by Text
    val DICE_ADD_FRIEND by Text
    val PLAYER_COUNT_TOO_MUCH by Text
    val GROUP_CLEANED_SORRY_REPLY by Text
    val SENTENCE_RULE_QUERY_FAILURE by Text
    val SENTENCE_SETCOC_DENIED by Text
    val SENTENCE_NAME by Text
    val DICE_DISMISS_AGREE by Text
    val DICE_DISMISS_DENIED by Text
    val SENTENCE_LOG_OPEN by Text
    val SENTENCE_LOG_CLOSE by Text
    val SENTENCE_LOG_DENIED by Text
    val SENTENCE_LOG_END by Text
    val SENTENCE_LOG_NOT_FOUND by Text
    val SENTENCE_LOG_NOT_OPEN by Text
    val SENTENCE_LOG_ALREADY by Text
    val SENTENCE_LOG_RESUME by Text
    val SENTENCE_DRAW_FAILURE by Text
    val SENTENCE_DRAW_SUCCESS by Text
    val SENTENCE_DICE_ROBOT_TEXT by Text
    val SENTENCE_DICE_DENIED by Text
    val SENTENCE_DICE_OPEN by Text
    val SENTENCE_DICE_CLOSE by Text
    val SENTENCE_OPEN_ALREADY by Text
    val SENTENCE_CLOSE_ALREADY by Text
    val SENTENCE_DICE_OPEN_ALREADY by Text
    val SENTENCE_DICE_HELP_TEXT by Text
    val SENTENCE_RABP by Text
    val SENTENCE_RABP_WITH_REASON by Text
    val SENTENCE_RABP_MUTI by Text
    val SENTENCE_RABP_MUTI_WITH_REASON by Text
    val SENTENCE_BIG_FAILURE by Text
    val SENTENCE_FAILURE by Text
    val SENTENCE_BIG_SUCCESS by Text
    val SENTENCE_VERY_HARD_SUCCESS by Text
    val SENTENCE_HARD_SUCCESS by Text
    val SENTENCE_SUCCESS by Text
    val SENTENCE_ROLL by Text
    val SENTENCE_ROLL_WITH_REASON by Text
    val SENTENCE_HIDDEN_ROLL by Text
    val FIRST_ATTACKING_SENTENCE by Text
    val SENTENCE_RACV_START by Text
    val SENTENCE_RACV_FIRST_WIN by Text
    val SENTENCE_RACV_LAST_WIN by Text
    val SENTENCE_RACV_EQUAL by Text
    val SENTENCE_RACV_ALL_FAILURE by Text
    val SENTENCE_CHANGE_NAME by Text
    val SENTENCE_CHANGE_CARD by Text
    val SENTENCE_GET_PAYER_INFO by Text
    val SENTENCE_SET_PAYER_INFO by Text
    val SENTENCE_JRRP by Text
    val SENTENCE_PROMOTION_SUCCESS by Text
    val SENTENCE_PROMOTION_FAILURE by Text
    val SC_FAILURE by Text
    val SC_SUCCESS by Text
    val SC_BIG_FAILURE by Text
    val SC_BIG_SUCCESS by Text
    val SC_PRE_SENTENCE by Text
    val SC_INNOCENT_CRAZY by Text
    val SC_TEMPORARY_CRAZY by Text
    val SC_RANDOM_CRAZY by Text
    val SC_PERMANENT_CRAZY by Text
    val SENTENCE_OB_JOIN by Text
    val SENTENCE_OB_JOIN_FAILURE by Text
    val SENTENCE_OB_EXIT by Text
    val SENTENCE_OB_EXIT_FAILURE by Text

    /**
     * DICE_NAME, or the bot id while no name is set.
     */
    val botName: String get() = DICE_NAME.ifBlank { diceFunctions.botId }

    /**
     * Lists are entered one per line; commas and spaces also separate entries.
     */
    private fun list(text: String): List<String> = text.split(listSeparator).filter { it.isNotEmpty() }

    /**
     * Matches whole entries exactly and re-splits MASTER_QQ on every call. A blank MASTER_QQ
     * becomes an empty list after filtering, so no id, including "", is a master.
     */
    fun isMaster(id: String): Boolean = id in list(MASTER_QQ)

    /**
     * Callers may pass another separator, e.g. ", " to get "111, 222" for two masters.
     */
    fun getMastersString(sep: String = "\n"): String = list(MASTER_QQ).joinToString(sep)

    /**
     * Normalises any mix of separators to one entry per line.
     */
    fun getBroadcastGroupsString(): String = list(BROADCAST_GROUPS).joinToString("\n")

    /**
     * Compares whole entries exactly, so a group id that is only a substring of a listed id does
     * not match.
     */
    fun isWhiteGroup(group: String): Boolean = group in list(WHITE_LIST)

    /**
     * The group's "bot on/off" switch; private chats are always open.
     */
    fun isOpenInGroup(group: String, isGroupMsg: Boolean): Boolean =
        !isGroupMsg || getGroupBoolean(group, OPEN_IN_GROUP, true)

    /**
     * Writes the per-group key that isOpenInGroup reads. A group with no saved value counts as
     * open because of that method's default of true.
     */
    fun setOpenInGroup(group: String, open: Boolean) = saveGroupInfo(group, OPEN_IN_GROUP, open)

    /**
     * Auto replies: the group is open and the dice is public or the group is whitelisted.
     */
    fun isAvailableInGroup(group: String, isGroupMsg: Boolean): Boolean =
        !isGroupMsg || (isOpenInGroup(group, true) && (IS_PUBLIC_DICE || isWhiteGroup(group)))

    companion object {
        // This is a group-level key that setOpenInGroup and isOpenInGroup both use. Private chats
        // never read it.
        private const val OPEN_IN_GROUP = "OPEN_IN_GROUP"
        // Matches a run of whitespace, ASCII commas or full-width commas, so "a, ，b" splits into
        // [a, b]. A leading separator yields an empty first element, which list() filters out.
        private val listSeparator = Regex("[\\s,，]+")
    }
}
