/*
 * Holds one drawable list: the item strings, their priority strings as written, and integer
 * weights built from those strings. appendData fills the items and strings, and freshPriorities
 * must run afterwards to build the weights and their total. draw then picks an item at random in
 * proportion to its weight and can use it up. Format and metadata are read through from the owning
 * DrawFile.
 */
package astral.dice.diceFunction.draw

import astral.dice.diceFunction.DiceRandomManager
import astral.dice.diceFunction.calculation.DiceCalculation
import java.io.Serializable
import java.util.Random

/**
 * The default parent is a DrawFile with null text, which loads nothing and keeps format Unknown,
 * so a bare DrawData still has a format and an empty metadata map.
 */
class DrawData(parent: DrawFile = DrawFile(null,"undefined",random.nextLong(),false), title: ArrayList<String> = ArrayList(), hidden: Boolean = false) :
    Serializable {
    val parent = parent
    val hidden = hidden
    val format: DrawFileFormat get() = parent.format
    val metadata: HashMap<String,String> get() = parent.metaData

    companion object{
        /**
         * One random source is shared by every instance; if DiceRandomManager throws, a plain
         * java.util.Random is used instead.
         */
        private val random = try { DiceRandomManager.getRandomInstance() }catch (_:Throwable){ Random() }
    }

    private var prioritiesSum = 0
    private val data = ArrayList<String>()
    private val prioritiesDynamic = ArrayList<String>()
    private val priorities = ArrayList<Int>()
    val title = title

    /**
     * Returns the remaining total weight, not the number of items.
     */
    fun remain()=prioritiesSum

    fun detail() = "${prioritiesSum}个可抽取项目"

    /**
     * All weights are scaled by 10^digit, where digit is the longest fractional part among
     * priorities of the form n.m with m>0 and n>=0; e.g. "1.5" and "2" give digit 1, weights 15
     * and 20, total 35.
     */
    fun freshPriorities(){
        this.priorities.clear()
        //检查digit
        var digit = 0
        this.prioritiesDynamic.forEach {
            try {
                val ls = it.split('.', limit = 2)
                if(ls.size == 2){
                    if(ls[1].toInt() <= 0) return@forEach
                    if(ls[0].toInt() < 0) return@forEach  //不接受负数
                    if(ls[1].length>digit) digit = ls[1].length
                }
            }catch (e:Throwable){}
        }
        //计算优先级
        prioritiesDynamic.forEach {
            // A priority that is not a number is rolled as a dice expression; if that also fails
            // it counts as 1.
            var value = try { it.toDouble() }
                catch (e:Throwable){
                    try { DiceCalculation.rollCalculation(it).result.toDouble() }
                        catch (e:Throwable){ 1.0 }
                }
            //优先级的小数部分根据digit进行进位
            repeat(digit){ value *= 10 }
            // toInt truncates, so any fraction finer than digit places is dropped.
            priorities.add(value.toInt())
        }
        this.prioritiesSum = this.sum(this.priorities)
    }

    fun appendData(str:String,priority:String="1"){
        this.data.add(str)
        this.prioritiesDynamic.add(priority)
    }
    /**
     * Weights are rebuilt from the priority strings, so decrements that draw made on remaining
     * items are not carried over; the title list is passed by reference, not copied.
     */
    fun clone():DrawData{
        val new = DrawData(this.parent,this.title,this.hidden)
        this.data.forEach { new.data.add(it) }
        this.prioritiesDynamic.forEach { new.prioritiesDynamic.add(it) }
        new.freshPriorities()
        return new
    }
    /**
     * @param putBack 放回？
     * @return 抽取项
     */
    fun draw(putBack:Boolean):String{
        if(isEmpty()) throw IllegalStateException("Draw data is empty!")
        // location falls in [0, prioritiesSum); the isEmpty check above keeps nextInt from being
        // called with zero.
        val location = random.nextInt(this.prioritiesSum)
        var sum = 0
        this.priorities.forEachIndexed { index, value ->
            sum += if(index == 0) 0 else this.priorities[index-1]
            if(sum <= location && location < sum + value){
                val ret = data[index]
                if(!putBack){
                    // Without putBack each draw removes one unit of weight; an item of weight 1 is
                    // removed from all three lists together so their indices stay aligned.
                    if(this.priorities[index] != 1) this.priorities[index]--
                    else{
                        this.data.removeAt(index)
                        this.priorities.removeAt(index)
                        this.prioritiesDynamic.removeAt(index)
                    }
                    this.prioritiesSum--
                }
                return ret
            }
        }
        // Reached only when the weights and prioritiesSum disagree.
        throw IllegalStateException("Draw data error!")
    }

    fun isTitle(name:String):Boolean{
        this.title.forEach {
            if(it.equals(name, ignoreCase = true)) return true
        }
        return false
    }
    fun isEmpty() = prioritiesSum==0
    private fun sum(list:ArrayList<Int>):Int{
        var ret = 0
        list.forEach { ret += it }
        return ret
    }
}
