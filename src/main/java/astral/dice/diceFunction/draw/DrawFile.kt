/*
 * Parses a draw file's text into DrawData lists, one per top-level array, trying JSON, then JSON5,
 * then YAML, and records the parser that worked in format. Parsing runs once from init; findData,
 * getCommands and search then read the resulting lists. JSON and JSON5 entries may carry a
 * priority as a leading ::p:: prefix, and YAML entries as a trailing ::p suffix. Titles starting
 * with an underscore make a list hidden from getCommands and search.
 */
package astral.dice.diceFunction.draw

import blue.endless.jankson.Jankson
import blue.endless.jankson.JsonArray
import org.json.JSONObject
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.Serializable

class DrawFile(text: String?, fileName: String, uuid:Long, hidden: Boolean) : Serializable {
    companion object{
        private val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()).decodeToString()
        /**
         * Matches "::p::item", where p is the shortest run up to the second "::"; e.g.
         * "::[2]::apple" gives p "[2]" and item "apple".
         */
        private val suhuiRepeater = Regex("^::(.+?)::(.*)$", RegexOption.DOT_MATCHES_ALL)
        /**
         * Matches "item::p" where p contains no colon; the greedy first group means "a::b::3"
         * gives item "a::b" and priority "3".
         */
        private val sitanyaRepeater = Regex("^(.*)::([^:]+)$", RegexOption.DOT_MATCHES_ALL)
    }
    val fileName = fileName
    val uuid = uuid
    private val data = ArrayList<DrawData>()
    val size get() = this.data.size
    val hidden = hidden
    var format = DrawFileFormat.Unknown
    /**
     * The prefix held in bom is stripped before parsing; null text leaves the file empty.
     */
    val text = text?.removePrefix(bom)
    val metaData = HashMap<String,String>()

    /**
     * Must stay after the property initializers above, since Kotlin runs them in declaration order
     * and reload uses text, data and metaData.
     */
    init {
        this.reload()
    }
    fun findData(name:String):DrawData?{
        this.data.forEach {
            if(it.isTitle(name)) return it
        }
        return null
    }

    private fun reload(){
        if(this.text == null) return
        this.data.clear()
        this.metaData.clear()
        var jsonFail: Throwable? = null
        var yamlFail: Throwable? = null

        try {
            val json = JSONObject(this.text)
            this.format = DrawFileFormat.Json
            val keys = json.keys()
            while (keys.hasNext()){
                val headerKey = keys.next()
                // getJSONArray throws for a value that is not an array, which aborts the JSON
                // attempt and moves on to JSON5.
                val headerArray = json.getJSONArray(headerKey)
                if(headerArray == null) continue
                //读取内容
                val data = DrawData(this, arrayListOf(headerKey), headerKey.startsWith('_'))
                repeat(headerArray.length()){
                    val value = headerArray.getString(it)
                    //抽取数据
                    appendDrawContent(data,value)
                }
                data.freshPriorities()
                this.data.add(data)
            }
        }catch (e:Throwable){
            /*如果json发生错误，尝试json5*/
            try{
                // Drops any lists the failed JSON attempt had already added.
                this.data.clear()
                val json5 = Jankson.builder().build().load(this.text)
                this.format = DrawFileFormat.Json5
                json5.keys.forEach {
                    val array = json5.get(it)
                    // Unlike the JSON path, non-array values are skipped instead of failing the
                    // parse.
                    if(array !is JsonArray) return@forEach
                    val data = DrawData(this, arrayListOf(it), it.startsWith('_'))
                    repeat(array.size){i->
                        val value = array.getString(i,"")
                        //抽取数据
                        appendDrawContent(data,value)
                    }
                    data.freshPriorities()
                    this.data.add(data)
                }
            }catch (e1:Throwable){
                // Only the JSON5 error is kept as the JSON failure.
                jsonFail = e1
                /*
                如果json与json5都发生错误，尝试yaml格式
               */
                try {
                    val yaml = Yaml(SafeConstructor(LoaderOptions()))
                    val loaded = yaml.load<MutableMap<String,Any>>(this.text)
                    // Every top-level string value is kept as metadata, command included.
                    loaded.entries.forEach {
                        val value = it.value
                        if (value is String){
                            this.metaData[it.key] = value
                        }
                    }
                    this.format = DrawFileFormat.Yaml
                    // A YAML file without a string command fails here and ends up as a load error.
                    val command = loaded["command"] as String?
                        ?: throw NullPointerException("command is null")
                    //获取includes
                    @Suppress("UNCHECKED_CAST")
                    val includes = loaded["includes"] as ArrayList<String>? ?: arrayListOf("default")
                    loaded.entries.forEach {
                        val titles = it.key
                        val value = it.value
                        //尝试转换为字符串列表
                        if(value.javaClass != ArrayList::class.java) return@forEach
                        if("includes" == titles) return@forEach
                        val keys = arrayListOf<String>()
                        // E.g. with command "tarot", section default gets the title "tarot", and
                        // section major gets "tarot major", plus "major" if it is listed in
                        // includes.
                        if("default" == titles){
                            //检查default
                            //无需添加额外标题
                            keys.add(command)
                        }
                        else{
                            //检查include
                            if(includes.indexOf(titles)!=-1) keys.add(titles)
                            keys.add("$command $titles")
                        }
                        val data = DrawData(this, keys, titles.startsWith('_'))
                        //抽取数据
                        @Suppress("UNCHECKED_CAST")
                        (value as ArrayList<String>).forEach {v->
                            var content = v
                            var priority = "1"
                            val sitanya = sitanyaRepeater.find(content)
                            if(sitanya!=null){
                                content = sitanya.groupValues[1]
                                priority = sitanya.groupValues[2]
                            }
                            data.appendData(content,priority)
                        }
                        data.freshPriorities()
                        this.data.add(data)
                    }
                }catch (e2:Throwable){
                    yamlFail = e2
                }
            }
        }
        // Both are set only when all three parsers failed, so a bad file surfaces as one exception
        // carrying the JSON5 and YAML messages.
        if(jsonFail != null && yamlFail != null){
            throw IllegalStateException("Draw File initial failure : \nJSON ERROR [${jsonFail.message}] \nYAML ERROR [${yamlFail.message}]")
        }
    }

    /**
     * 提取内容及优先级
     */
    private fun appendDrawContent(data:DrawData,content:String){
        val suhui = suhuiRepeater.find(content)
        if(suhui==null){
            data.appendData(content)
            return
        }
        val priority = suhui.groupValues[1]
        val item = suhui.groupValues[2]
        // Square brackets around the priority are removed, so "::[2]::x" and "::2::x" both give
        // priority "2"; text without the prefix gets priority "1".
        if(priority.startsWith('[') && priority.endsWith(']')){
            data.appendData(item,priority.substring(1,priority.length-1))
        }else {
            data.appendData(item,priority)
        }
    }
    /**
     * 获取所有指令
     */
    fun getCommands():String{
        val ls = StringBuilder()
        this.data.forEach {
            if(!it.hidden){
                // Each title of a visible list becomes one "draw title" line.
                it.title.forEach { title ->
                    ls.append("draw ${title}\n")
                }
            }
        }
        return ls.toString()
    }

    /**
     * 搜索drawfile
     */
    fun search(key:String):ArrayList<String>{
        val ret = ArrayList<String>()
        this.data.forEach {
            if(!it.hidden){
                it.title.forEach {title ->
                    if(title.indexOf(key,0,true) != -1) ret.add(title)
                }
            }
        }
        return ret
    }

}
