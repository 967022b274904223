package astral.dice.diceFunction

class TextDataList(
    text: String,
    val limitSize: Int = -1,
    val joinText: String = "\n"
) {
    // 用于保存 text 每一行的数据
    private val list: ArrayList<String> = ArrayList<String>().apply {

        // Lines are trimmed but blank ones stay until list() removes them.
        val array =
            text.split('\n')

        for (line in array) {
            add(line.trim())
        }

    }

    // text 每一行 , 不为空的文本数据元素
    fun list(): List<String> {
        // list 去除空值
        list.removeAll { it.isEmpty() }

        return list
    }

    // 向文本列表追加元素
    // return this 实例 ("流式调用")
    fun add(child: String): TextDataList {

        if (limitSize > -1) {
            // add() stops once size reaches limitSize - 1, e.g. limit 5 keeps at most 4; -1
            // disables the limit.
            if ((size() + 1) >= limitSize) return this // 已经超过限制了 , 不在添加新值
        }

        // Duplicates are compared after trimming, matching how elements are stored.
        if (find(child)) return this // 已经找到相同元素发生重复了 , 也不再添加
        list.add(child.trim())

        return this
    }

    // 在列表中查找指定元素,
    // return true : 有
    // return false : 没有
    fun find(child: String): Boolean {
        // 如果查找到相同元素 , 说明发生重复了

        return list.indexOf(
            child.trim()
        ) != -1
    }

    // 从列表中删除指定元素
    fun remove(child: String) {
        // 即使索引到了空格值 也没关系 , remove 不会出错 , 返回 false 而已
        list.remove(
            child.trim()
        )
    }

    fun clear() {
        list.clear()
    }

    // 将整个数据拼合成正常文本 , 每一项之间使用 joinText 隔开
    fun build(): String {
        return list.joinToString(joinText)
    }

    fun size(): Int {
        return list.size
    }

    override fun toString(): String {
        return build()
    } // 拼合数据
}
