/*
 * Keeps one group's initiative order, held sorted highest result first, with a turn pointer and a
 * round counter. put adds or updates an entry by name and re-sorts, next moves the pointer and
 * counts a round on wrap, and remove shifts the pointer so the same entry stays current. Each
 * entry can carry lazily created hp and status data.
 */
package astral.dice.diceFunction.firstlyAttacking

import astral.dice.diceFunction.TextDataList

class FirstlyAttackingValues(val group: Long) {
    var activeTime = 0L


    class ExtData(
        var hp: Int? = null, var maxHp: Int? = null, var status :TextDataList = TextDataList("",14," ")
    ) {
        var death = false
        private var lossHpZero = 0
        private var lossHpReal = 0
        fun addHp(det: Int) {
            // lossHpZero is damage floored at zero, while lossHpReal is the raw sum that healing
            // can drive negative: addHp(-5) then addHp(8) gives 5 then 0, and 5 then -3.
            lossHpZero -= det
            if (lossHpZero <= 0) {
                lossHpZero = 0
            }
            lossHpReal -= det

            val currentHp = hp
            if (currentHp != null) {
                val newHp = currentHp + det
                // With a maxHp, healing is capped (hp 8, max 10, det 5 gives 10); without one, the
                // next line keeps the uncapped value.
                hp = maxHp?.let { if (it < newHp) it else newHp }
                if (maxHp == null) {
                    hp = newHp
                }
                // Hitting zero or below replaces every status with the death marker; nothing here
                // clears death again.
                if (newHp <= 0) {
                    status.clear()
                    status.add("死亡")
                    death = true
                }
            }
        }

        override fun toString(): String {
            val ret = StringBuilder()
            if (hp != null || maxHp != null) {
                ret.append("血量:" + hp + "/" + maxHp)
            } else {
                if (lossHpReal != 0) {
                    // Both tallies are shown only when healing has made them differ.
                    if (lossHpZero != lossHpReal) {
                        ret.append("扣血(非负值/代数和):$lossHpZero/$lossHpReal")
                    } else {
                        ret.append("扣血:$lossHpZero")
                    }
                }
            }
            if (status.size()>0){
                ret.append(" "+status)
            }
            return ret.toString().trim()
        }

    }

    class Value(val name: String, var expression: String, var expressionResult: Int, val atId: String, var extData: ExtData? = null) : Comparable<Value> {
        override fun compareTo(other: Value): Int {
            // Reversed comparison, so sort() puts the highest result first; Java's list sort is
            // stable, so tied entries keep their relative order.
            if (other.expressionResult < expressionResult) {
                return -1
            }
            if (other.expressionResult > expressionResult) {
                return 1
            }
            return 0
        }

        override fun toString(): String {
            val ret = StringBuilder(name + " 先攻:" + expressionResult)
            if (extData != null) {
                ret.append(" ").append(extData)
            }
            return ret.toString().trim()
        }

        /**
         * Creates the ExtData on first use and stores it, so later calls share one instance.
         */
        fun extData(): ExtData {
            var ret = extData
            if (ret == null) {
                ret = ExtData()
                extData = ret
            }
            return ret
        }


    }


    private val valueArray = ArrayList<Value>()


    //删除列表中一条数据
    fun remove(value: Value) {
        //如果当前游戏为待删除项之前，则不发生变化,
        if (currentIndex > valueArray.indexOf(value)) {
            // Removing an entry before the current one steps the pointer back, so the same entry
            // stays current.
            currentIndex--
        }
        //如果当前游戏为待删除项及之后，删除数据并继续保持游戏进程
        valueArray.remove(value)
        //如果删除的是最后一项且正是当前游戏，则进入下一轮，由第一项继续
        if (currentIndex > 0 && currentIndex == valueArray.size) {
            currentIndex = 0
            currentRounds++
        }
    }

    fun put(name: String, expression: String, expressionResult: Int, atId: String): Boolean {
        // The 20-entry limit is checked before lookup, so even updating an existing name fails
        // once the list is over it.
        if (isTooMuch()) return false
        var value: Value? = null
        valueArray.forEach {
            if (it.name == name) {
                value = it
            }
        }
        if (value == null) {
            value = Value(name, expression, expressionResult, atId)
            valueArray.add(value!!)
        } else {
            value!!.expression = expression
            value!!.expressionResult = expressionResult
        }
        // Re-sorting does not adjust currentIndex, so a changed result can change which entry is
        // current.
        valueArray.sort()
        return true
    }

    fun clear() {
        valueArray.clear()
        currentIndex = 0
        currentRounds=1
    }
    fun rounds():Int{
        return currentRounds
    }
    private var currentRounds = 1
    fun toArray(): Array<Value> {
        return Array<Value>(valueArray.size) { valueArray[it] }
    }

    /**
     * With match, names equal to key ignoring case are kept; otherwise names containing it
     * ignoring case. An empty key returns an empty list.
     */
    fun search(key: String, match: Boolean = false): ArrayList<Value> {
        val result = ArrayList<Value>()
        if (key.length > 0) {
            toArray().forEach {
                if (match) {
                    if (it.name.equals(key, true)) {
                        result.add(it)
                    }
                } else {
                    if (it.name.contains(key, true)) {
                        result.add(it)
                    }
                }
            }
        }
        return result
    }

    //长度是否合法，合法是否需要预留位置
    fun isTooMuch(appendSize: Int = 0): Boolean {
        return valueArray.size + appendSize > 20
    }

    //队列大小
    fun size(): Int {
        return valueArray.size
    }

    //队列当前序号（当前游戏）
    var currentIndex = 0

    //获取当前玩家序号
    fun current(): Int {
        return currentIndex
    }

    fun next(): Int {
        // Wrapping from the last entry counts a new round: with size 3 and index 2, the index
        // becomes 0 and the round increments. At least one entry is needed, since the modulus
        // divides by size().
        if ((currentIndex + 1) == size()) {
            currentRounds++
        }
        currentIndex = (currentIndex + 1) % size()
        return currentIndex
    }

    fun prepare(): Int {
        // Peeks at the following index without moving the pointer or the round count.
        return (currentIndex + 1) % size()
    }
}
