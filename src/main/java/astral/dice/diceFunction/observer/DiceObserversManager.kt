/*
 * Loads per-group observer lists from a JSON file named after the bot id, hands them out by group,
 * and writes them all back on save. Changes stay in memory until save is called.
 */
package astral.dice.diceFunction.observer

import astral.dice.diceFunction.DiceFunctions

import org.json.JSONObject

class DiceObserversManager(diceFunctions: DiceFunctions)  {
    private val rootFile = diceFunctions.file("Observer_"+diceFunctions.botId+".json")
    private val observers = HashMap<Long,Observers>()
    /**
     * Any read or parse failure is swallowed, so a missing file gives an empty map. Entries parsed
     * before a failure stay in the map.
     */
    init {
    try{
        val data = JSONObject(rootFile.readText())
        for(key in data.keySet()){
            val group = key.toLong()
            val jsonArray = data.getJSONArray(key)
            observers[group] = Observers(jsonArray)
            }
        }catch(_:Throwable){}
    }
    fun getObservers() :HashMap<Long,Observers> {
        return observers
    }
    fun get(group:Long): Observers {
        val obs = observers[group]
        if(obs == null){
            // An unknown group gets a new empty list that is registered at once, so the next save
            // writes it even if nothing is added.
            return Observers().also { observers[group] = it }
        }else{
            return obs
        }
    }
    fun save(){
        val json = JSONObject()
        observers.forEach{key, value ->
            json.put(key.toString(),value.toJSON())
        }
        rootFile.writeText(json.toString())
    }
}
