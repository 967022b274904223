/*
 * Finds forbidden words in a message and builds a censored copy. Words come from the user's
 * FORBIDDEN_WORDS list, split on "|". When USE_SYSTEM_FORBIDDEN_WORDS is on, the built-in
 * DEFAULT_FORBIDDEN_WORDS are checked too. Matching ignores case. checkWords gathers every match,
 * then takeDown replaces them with REPLACE_FORBIDDEN_WORDS. The Result carries the block type, the
 * matched words and the replaced text.
 */
package astral.dice.diceFunction.censorship

import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.DiceFunctions

class DiceBigBrother(val diceFunctions: DiceFunctions) {

    /**
     * 用户自定义的敏感词汇
     * @return 敏感词列表
     * */
    private fun getCustomWords(): List<String> {
        return diceFunctions.diceConfig.FORBIDDEN_WORDS.split("|")
    }

    /**
     * 尝试过滤
     * @param input 输入值
     * @param removeWords 需过滤掉的敏感词汇
     * */
    private fun takeDown(input: String, removeWords: List<String>): String {
        // A replacement of "-" drops the whole message, so an empty string is returned.
        if (diceFunctions.diceConfig.REPLACE_FORBIDDEN_WORDS == "-") return ""
        var result = input
        val sortedRemoveWords = removeWords.sortedByDescending { it.length } // 较长的屏蔽词先替换，比如“不可能吧”和“不可”，前者长先被替换掉。
        for (word in sortedRemoveWords){
            result = result.replace(word,diceFunctions.diceConfig.REPLACE_FORBIDDEN_WORDS, true)
        }
        return result
    }


    class Result(val type: WordType, val word: List<String>, val replacement : String)


    /**
     * 检测出是否有敏感词汇
     * @return 敏感词汇和替换品的结果
     * */
    fun checkWords(input: String): Result {
        if (!input.isBlank()) {
            val words = ArrayList<String>()
            checkWords(input, getCustomWords()).apply { if (isNotEmpty()) words.addAll(this) }
            // While system words are enabled, the type is BLOCK_BY_SYSTEM even when only user
            // words matched.
            val type = if (diceFunctions.diceConfig.USE_SYSTEM_FORBIDDEN_WORDS) {
                checkWords(input, DiceConstant.DEFAULT_FORBIDDEN_WORDS).apply { if (isNotEmpty()) words.addAll(this) }
                WordType.BLOCK_BY_SYSTEM
            }else {
                WordType.BLOCK_BY_USER
            }
            if (words.isNotEmpty()) {
                return Result(type, words, takeDown(input, words))
            }
        }
        /**
         * Blank input or no match returns PASSED with the input unchanged.
         */
        return Result(WordType.PASSED, emptyList(), input)
    }

    enum class WordType {
        PASSED,
        /**
         * 通过用户定义的敏感词库自动拦截
         * */
        BLOCK_BY_USER,
        /**
         * 通过系统定义的敏感词库自动拦截
         * */
        BLOCK_BY_SYSTEM;

        override fun toString(): String {
            return when(this) {
                BLOCK_BY_USER -> "用户级禁词"
                BLOCK_BY_SYSTEM -> "系统级禁词"
                else -> super.toString()
            }
        }
        fun isBlocked() = this != PASSED
    }

    companion object {
        /**
         * 检测出文中敏感词汇
         * @param input 要检测的输入值
         * @param words 敏感词库
         */
        fun checkWords(input: String, words : List<String>): List<String> {
            // Empty entries, such as those from a trailing "|" in the user list, are skipped
            // because every string contains the empty string.
            return words.filter { it.isNotEmpty() && input.contains(it, true) }
        }
    }
}
