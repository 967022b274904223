/*
 * Loads deck text into DrawFile objects, finds decks by name and expands nested references when
 * drawing. reload empties the loaded list and the cache of missing names, scans the "draw"
 * directory, and hands the files to AsynchronousLoader in batches. Each batch starts one thread
 * per file and returns only when every one of them has finished. The built-in default content is
 * added last. loadedFiles is shared by loader threads and callers, so every loop over it and every
 * write to it holds its lock.
 */
package astral.dice.diceFunction.draw

import astral.dice.diceFunction.DiceConstant
import astral.dice.diceFunction.DiceFileOperation
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceLogger
import calculation.CRC64
import calculation.GetFileTypeByHead
import java.io.File
import java.util.concurrent.CyclicBarrier

class DiceDrawFileManager(val diceFunctions: DiceFunctions) {
    companion object {
        /**
         * Matches exception markup such as #{ABCD-text}; a reference that overlaps one of these
         * matches is left as it is.
         */
        private val exceptionCode = "#[{][0-9A-Z]{4,20}-(.*?)[}]".toRegex()
        /**
         * JSON and JSON5 references: {name} draws without putting back, while {%name} puts back.
         */
        private val suhuiReferenceCode = "[{](%)?(.*?)[}]".toRegex()
        /**
         * YAML references need a prefix: {$name} puts back, while {%name} does not.
         */
        private val sitaNyaReferenceCode = "[{]([$%])(.*?)[}]".toRegex()

        fun logger(msg: String) {
            DiceLogger.log(msg,"DRAW")
        }
    }
    private val invalidDeckList:ArrayList<String> = ArrayList()
    private val loadedFiles:ArrayList<DrawFile> = ArrayList()
    private val asynchronousLoader: AsynchronousLoader = AsynchronousLoader(this)
    val size:Int
        get() = loadedFiles.size
    /**
     * Total number of entries across all loaded files, counted under the list lock.
     */
    val titleNum:Int
    get(){
        var sum = 0
        synchronized(loadedFiles){
            for(it in loadedFiles){
                sum+=it.size
            }
        }
        return sum
    }
    // Files are loaded in batches of 50
    private fun asyncLoadFiles(files: List<File>){
        val size=files.size
        val batchSize=50
        val maxRepeat: Int = size/batchSize
        for (i in 0 until maxRepeat) {
            val start: Int = i*batchSize
            asynchronousLoader.loadFiles(files.subList(start, start + batchSize))
        }
        val loadedItemsNum = maxRepeat*batchSize
        if (size>=loadedItemsNum) asynchronousLoader.loadFiles(files.subList(loadedItemsNum, size))
    }
    private fun setDrawLoadEvent(drawLoadEvent: DrawLoadEvent?){
        asynchronousLoader.drawLoadEvent = drawLoadEvent
    }
    /**
     * The preferred file, usually the caller's own parent, is searched before the others. A miss
     * is stored in invalidDeckList, so later lookups of that name return null without a scan until
     * reload clears the list.
     */
    fun getDrawData(name:String,preferred:DrawFile? = null):DrawData?{
        if(invalidDeckList.contains(name)) return null
        if(preferred!=null)preferred.findData(name)?.apply{return clone()}
        synchronized(loadedFiles){
            for(it in loadedFiles){
                if(it==preferred)continue
                it.findData(name)?.apply{return clone()}
            }
        }
        invalidDeckList.add(name)
        return null
    }
    /**
     * A top-level draw by name always puts the drawn item back.
     */
    fun draw(name:String):String?{
        val drawData = getDrawData(name) ?: return null
        return draw(drawData, true)
    }
    /**
     * Draws one item and then fills in its references depth-first; each nested level adds one to
     * deep. If data.draw throws, the result is null. If the nesting passes 50 levels, a fixed
     * error text is returned instead.
     */
    fun draw(data: DrawData, putBack: Boolean, deep: Int = 0):String?{
        if(deep>50) return "#嵌套过深 (>50) !"
        var resultMiddle:String
        try{
            resultMiddle=data.draw(putBack)
        }catch (e:Throwable){
            return null
        }
        var result:String=resultMiddle
        var matchResult:Sequence<MatchResult>? =null
        when(data.format){
            DrawFileFormat.Json,DrawFileFormat.Json5 ->{
                matchResult=suhuiReferenceCode.findAll(result)
            }
            DrawFileFormat.Yaml ->{
                matchResult=sitaNyaReferenceCode.findAll(result)
            }else ->{

            }
        }
        // Both sequences are read from the text before any replacement, so their ranges refer to
        // positions in that original text.
        val exceptionResult = exceptionCode.findAll(result)
        // Each distinct reference is looked up only once per call, so repeated references draw
        // from the same DrawData; without put-back they use up its entries in turn.
        val referenceHashMap = HashMap<String,DrawData?>()
        if(matchResult!=null) {
            for (it in matchResult) {
                val entireChild = it.groups[0]
                var referencePutBack:MatchGroup? = it.groups[1]
                var reference:MatchGroup? = it.groups[2]
                var referencePutBackBoolean:Boolean = true
                if(entireChild==null|| reference==null)
                    continue
                var containsExceptionMarkup = false
                for (except in exceptionResult){
                    val range1=it.range
                    val range2=except.range
                    // A reference counts as excepted when either end of an exception match falls
                    // inside its range.
                    if(range1.contains(range2.first)||range1.contains(range2.last)){
                        containsExceptionMarkup=true
                        break
                    }
                }
                if(containsExceptionMarkup)continue
                referencePutBackBoolean = when(data.format){
                    DrawFileFormat.Json,DrawFileFormat.Json5 ->{
                        (referencePutBack?.value) == "%"
                    }
                    DrawFileFormat.Yaml ->{
                        referencePutBack?.value=="$"
                    }else ->false
                }
                // In YAML, a bare name gets the file's "command" metadata added in front. For
                // example, {$x} in a file whose command is "deck" looks up "deck x". An unknown
                // format makes the whole draw return null.
                val fixedReference=when(data.format){
                    DrawFileFormat.Json,DrawFileFormat.Json5 ->{
                        reference.value.trim()
                    }
                    DrawFileFormat.Yaml ->{
                        if(reference.value.indexOf(' ')==-1)
                            "${data.metadata["command"]} ${reference.value}".trim()
                        else
                            reference.value.trim()
                    }
                    else -> return null
                }
                if(!referenceHashMap.containsKey(fixedReference)){
                    referenceHashMap[fixedReference]= getDrawData(fixedReference,data.parent)
                }
                val innerData:DrawData = (referenceHashMap[fixedReference]) ?: continue
                // A shared DrawData that has been drawn empty is fetched again, and the new copy
                // replaces the cached one.
                val drawResult:String? =
                    if (innerData.isEmpty()) {
                        val refreshedData= getDrawData(fixedReference,data.parent)
                        referenceHashMap[fixedReference] = refreshedData
                        if (refreshedData != null) draw(refreshedData, referencePutBackBoolean, deep+1)
                        else null
                    } else draw(innerData, referencePutBackBoolean, deep+1)
                // A reference that cannot be resolved or drawn stays in the text unchanged.
                if (drawResult==null) continue
                // Replaces the first literal occurrence; earlier identical references are already
                // replaced, so each match fills in the next one.
                result=result.replaceFirst(entireChild.value,drawResult)
            }
        }
        return result
    }
    /**
     * Hidden files are left out; with nothing to list, "空" is returned.
     */
    fun filesInfo(detail:Boolean):String {
        val info=StringBuilder()
        synchronized(loadedFiles) {
            for (it in loadedFiles) {
                if (it.hidden) continue
                val format = it.format
                val fileName = it.fileName
                val size = it.size
                info.append("格式：" + format + " \t文件名：" + fileName + " \t数量：" + size + "\n")
                if (detail) info.append(it.getCommands())
            }
        }
        if(info.isEmpty()) return "空"
        else return info.toString()
    }
    fun search(key: String): ArrayList<String> {
        val result = ArrayList<String>()
        synchronized(loadedFiles) {
            for (it in loadedFiles) {
                if (it.hidden) continue
                result.addAll(it.search(key))
            }
        }
        return result
    }
    /**
     * The CRC64 of the text is used as the file's identity, so loading identical content again
     * returns the existing DrawFile. Parsing happens outside the lock. The second check inside the
     * lock stops two threads loading the same text from adding it twice.
     */
    fun loadRaw(text:String, filename:String="<MEMORY>", hidden:Boolean=true):DrawFile {
        val fileUUID = CRC64.crc64Long(text)
        synchronized(loadedFiles) {
            for (it in loadedFiles) if (fileUUID == it.uuid) return it
        }
        val draw=DrawFile(text, filename, fileUUID ,hidden=hidden)
        synchronized(loadedFiles) {
            for (it in loadedFiles) if (fileUUID == it.uuid) return it
            loadedFiles.add(draw)
        }
        return draw
    }
    private fun loadFile(file: File):DrawFile{
        val s=file.readText()
        val name = file.name
        // File names starting with '_' are loaded as hidden decks.
        return loadRaw(s,name,name.startsWith('_'))
    }
    /**
     * Only regular files whose header gives no known file type are loaded as deck text; everything
     * else is logged and skipped.
     */
    private fun reloadFiles(files:Array<File>?){
        setDrawLoadEvent(object : DrawLoadEvent {
            override fun loadSuccess(file: DrawFile) {
                logger("[成功]牌堆文件 " + file.fileName + " 载入成功")
            }
            override fun loadFailure(file: File, e: Throwable) {
                if (e.message == null) e.printStackTrace()
                logger("[错误]牌堆文件 " + file.name + " 载入失败 \n错误信息：" + e.message)
            }
        })
        if (files != null) logger("系统共扫描到 " + files.size + " 个待识别的牌堆文件")
        else return
        val textFiles = ArrayList<File>()
        for (it in files) {
            if (it.isFile) {
                val fileExt=GetFileTypeByHead.getFileType(it.absolutePath)
                if(fileExt.isNullOrEmpty())textFiles.add(it)
                else logger("[错误]牌堆文件 " + it.name + " 格式不能为"+fileExt)
            } else logger("[错误]牌堆文件 " + it.name + " 不能为文件夹")
        }
        if (textFiles.isNotEmpty()) asyncLoadFiles(textFiles)
    }
    /**
     * Clearing invalidDeckList here lets names that were missing before resolve against the newly
     * loaded files.
     */
    fun reload(){
        synchronized(loadedFiles) { loadedFiles.clear() }
        invalidDeckList.clear()
        reloadFiles(DiceFileOperation.listFiles(diceFunctions, "draw"))
        loadRaw(DiceConstant.defaultDrawContent)
    }
    class AsynchronousLoader(private val context: DiceDrawFileManager) {
        var drawLoadEvent: DrawLoadEvent? = null
        /**
         * Locking the loader keeps batches from overlapping. The barrier has one party per file
         * plus the caller, so the caller continues only after each worker has finished. Because
         * the worker catches Throwable, a failed load still reaches the barrier. loadSuccess runs
         * on the worker threads. Failures are reported afterwards on the calling thread, and
         * anything thrown by loadFailure is ignored.
         */
        fun loadFiles(files: List<File>) {
            synchronized(this) {
                val errors = HashMap<File, Throwable>()
                val cyclicBarrier = CyclicBarrier(files.size + 1)
                for (it in files) {
                    Thread {
                        var drawFile: DrawFile
                        try {
                            drawFile = context.loadFile(it)
                            drawLoadEvent?.loadSuccess(drawFile)
                        } catch (e: Throwable) {
                            synchronized(errors) { errors[it] = e }
                        }
                        cyclicBarrier.await()
                    }.start()
                }
                cyclicBarrier.await()
                for ((k, v) in errors) {
                    try {
                        drawLoadEvent?.loadFailure(k, v)
                    } catch(p:Throwable){
                    }
                }
            }
        }
    }
}
