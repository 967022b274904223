package astral.dice.diceFunction.lightScript

/**
 * Per-engine state read by scripts; constantValues is commonData's map itself, not a copy, so
 * writes reach it.
 */
class CustomBodyRuntime(customFile: CustomFile) {
    val call = customFile.diceCustomFileLoader.customAPI
    var constantValues: HashMap<String, String> = customFile.commonData.customConstantItems
    var valuesManager = customFile.valuesManager
    var group = ""
    var qq = ""
    var groupChat = false
    var lastSendTime: HashMap<String, Long> = HashMap()
    /**
     * Filled from regex groups; keys start at 0 for group 1.
     */
    var regexList: HashMap<Int, String> = HashMap()
    var configInfo: HashMap<String, String> = HashMap()

    /**
     * @param msg   消息体
     * @param group 群id
     */
    fun sendGroupMessage(msg: String, group: String) {
        call.sendGroupMessage(this, msg, group)
    }

    /**
     * @param msg   消息体
     * @param group 群id
     * @param id    私信的用户id
     */
    fun sendPrivateMessage(msg: String, group: String, id: String) {
        call.sendPrivateMessage(this, msg, group, id)
    }

    /**
     * @param msg 消息体
     * @param id  私信的用户id
     */
    fun sendPrivateMessage(msg: String, id: String) {
        call.sendPrivateMessage(this, msg, id)
    }
}
