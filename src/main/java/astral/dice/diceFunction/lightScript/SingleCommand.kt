/*
 * Holds one script instruction as a name plus string arguments. Plain text is stored as a command
 * under a reserved tag, with the text as its only argument, so isFinalText is just a name
 * comparison.
 */
package astral.dice.diceFunction.lightScript

/**
 * 脚本指令
 *
 * @param command 指令名称
 * @param param 指令参数
 */
class SingleCommand {
    lateinit var command: String
    lateinit var param: Array<String>

    /**
     * 设置为完全文本
     */
    fun setAsFinalText(str: String): SingleCommand {
        command = FINAL_TEXT_TAG
        param = arrayOf(str)
        return this
    }

    /**
     * 是否是最终文本
     */
    fun isFinalText(): Boolean {
        return isCommand(FINAL_TEXT_TAG)
    }

    /**
     * 获取最终文本
     */
    fun getFinalText(): String {
        // Covers an instance from the empty constructor that was never given parameters, since
        // reading an unset lateinit throws.
        if (this::param.isInitialized) return param[0]
        return ""
    }

    /**
     * 判断当前指令是否是此指令
     */
    fun isCommand(command: String): Boolean {
        return command == this.command
    }

    constructor() {}

    constructor(command: String, param: Array<String>) {
        this.command = command
        this.param = param
    }

    companion object {
        /** 固定的一般文本标签 */
        const val FINAL_TEXT_TAG = "__normal_text__"
    }
}
