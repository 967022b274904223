/*
 * Holds one group's observers as a list of name/id entries that can be converted to and from JSON.
 * add keeps ids unique, and lookups scan the list in order.
 */
package astral.dice.diceFunction.observer

import org.json.JSONArray
import org.json.JSONObject

class Observers() {
    val observerList = ArrayList<Observer>()
    constructor(json: JSONArray) : this() {
        json.forEach{
            observerList.add(Observer(it as JSONObject))
        }
    }
    fun toJSON(): JSONArray{
        return JSONArray().apply {
            observerList.forEach{
                put(it.toJSON())
            }
        }
    }
    /**
     * Returns false without any change when the id is already present, so adding id "42" twice
     * leaves one entry.
     */
    fun add(name:String,id:String) : Boolean{
        if(find(id) == null){
            observerList.add(Observer(name, id))
            return true
        }else{
            return false
        }
    }
    fun remove(id: String): Boolean{
        val observer = find(id) ?: return false
        return remove(observer)
    }

    /**
     * Observer does not override equals, so this removes only this exact instance.
     */
    fun remove(observer:Observer): Boolean {
        return observerList.remove(observer)
    }

    fun removeAll(){
        observerList.clear()
    }
    fun size() : Int{
        return observerList.size
    }
    fun find(id:String): Observer?{
        observerList.forEach{
            if (it.id == id)return it
        }
        return null
    }
    class Observer{
        val name:String
        val id:String
        private val addTime:Long = System.currentTimeMillis()
        constructor(name:String,id:String){
            this.name = name
            this.id = id
        }
        /**
         * addTime is not read from the JSON, so a loaded observer takes the load time as its
         * addTime.
         */
        constructor(json: JSONObject){
            name = json.getString("name")
            id = json.getString("id")
        }
        fun toJSON():JSONObject{
            return JSONObject().apply {
                put("name",name)
                put("id",id)
                put("addTime",addTime)
            }
        }
    }
}
