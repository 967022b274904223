/*
 * Keeps script variables per key in memory and persists them as JSON in a file under dataDir. Each
 * key's Values holds one Value per tag and a current-value cursor that get, set and expire calls
 * go through. The tag setters move that cursor. open() clears memory and reloads the file, and
 * close() saves and then clears.
 */
package astral.dice.diceFunction.lightScript

import astral.dice.file.TextFileOperator
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class ValuesManager(val dataDir: File, val filename: String) {
    val filePath = dataDir.resolve(filename).absolutePath
    private val keyValues = HashMap<String, Values>()
    private val savePath = File(filePath)
    private var data = JSONObject()
    private var dataValues = JSONArray()

    /**
     * 保存数据
     */
    private fun save() {
        // Rebuilt from memory on each save, so only solid keys with unexpired, non-empty values
        // reach the file. For example, tags ""→"10" and "person_1"→"" on a solid key write one
        // entry.
        val savedValues = JSONArray()
        for ((_, values) in keyValues) {
            if (values.isSolid) {
                for ((_, value) in values.tagValues) {
                    if (value.isNotExpired && value.isNotEmpty) {
                        val newObj = JSONObject()
                        newObj.put("value", value.value)
                        newObj.put("expireTime", value.expireTime)
                        newObj.put("tag", value.tag)
                        newObj.put("key", values.key)
                        savedValues.put(newObj)
                    }
                }
            }
        }
        data.put("values", savedValues)
        TextFileOperator.write(savePath, data.toString())
    }

    fun open() {
        keyValues.clear()
        if (!savePath.exists()) {
            savePath.parentFile.mkdirs()

            try {
                savePath.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        try {
            // If reading or parsing fails, the exception is swallowed and data and dataValues keep
            // their previous contents.
            data = JSONObject(TextFileOperator.read(savePath))
            if (data.isNull("values")) {
                data.put("values", JSONArray())
            }
            dataValues = data.getJSONArray("values")
        } catch (exception: Exception) {
        }
        // A missing "tag" loads as the default tag "", and a missing expireTime loads as 0,
        // meaning no expiry.
        for (i in 0 until dataValues.length()) {
            if (!dataValues.isNull(i)) {
                val o = dataValues.getJSONObject(i)
                val key = o.getString("key")
                val values = keyValues.getOrPut(key) { Values(key) }
                // setTagValue moves the cursor, so after loading, a key's current value is its
                // last-loaded tag.
                val value = values.setTagValue(o.optString("tag", ""))
                value.value = o.getString("value")
                value.expireTime = o.optLong("expireTime")
                // Loaded keys stay solid so the next save writes them back.
                values.isSolid = true
            }
        }
    }

    fun close() {
        save()
        keyValues.clear()
    }

    /**
     * 获取值容器
     */
    private fun getValues(key: String): Values {
        return keyValues.getOrPut(key) { Values(key) }
    }

    /**
     * 设置值为固定值
     */
    fun setAsSolidValue(key: String) {
        getValues(key).isSolid = true
    }

    /**
     * 设置为个人的值
     */
    fun setAsPersonValue(id: String, key: String) {
        // Selects the tag "person_<id>", creating it if needed, as the key's current value. For
        // example, id "42" gives "person_42". It stays selected until another tag is chosen.
        getValues(key).setTagValue("person_$id")
    }

    /**
     * 设置值的过期时间
     */
    fun setValueExpireTime(key: String, time: Long) {
        getValues(key).currentValue.expireTime = time
    }

    /**
     * 设置为群聊的值
     */
    fun setAsGroupValue(id: String, key: String) {
        getValues(key).setTagValue("group_$id")
    }

    /**
     * 获取值的字符串形式
     */
    fun getValueString(key: String): String {
        return getValues(key).currentValue.value
    }

    /**
     * 设置值
     */
    fun setValueString(key: String, value: String) {
        getValues(key).currentValue.value = value
    }

    /**
     * 设置值标记
     */
    fun setTag(key: String, tag: String) {
        getValues(key).setTagValue(tag)
    }

    /**
     * 值容器
     *
     * @param key 容器的Key
     */
    class Values(val key: String) {
        val tagValues = HashMap<String, Value>()
        var isSolid: Boolean = false
        /**
         * Reading resets an expired value to "" with expiry 0 first, so expired values read as
         * empty.
         */
        var currentValue: Value = Value("")
            get() {
                if (field.isExpired) {
                    field.reset()
                }
                return field
            }
            private set

        init {
            tagValues[""] = currentValue
        }

        fun setTagValue(tag: String): Value {
            val value = tagValues.getOrPut(tag) { Value(tag) }
            currentValue = value
            return value
        }

        class Value(val tag: String = "") {
            var value = ""
            var expireTime: Long = 0L

            val isNotExpired: Boolean
                get() = expireTime <= 0L || System.currentTimeMillis() <= expireTime

            val isExpired: Boolean
                get() = !isNotExpired

            val isNotEmpty: Boolean
                get() = value.isNotEmpty()

            fun reset() {
                value = ""
                expireTime = 0L
            }
        }
    }
}
