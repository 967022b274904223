/*
 * Exposes per-source settings as delegated properties backed by the key/value map of a stored
 * record. Each property access goes through Config. A read fetches the current record via data and
 * falls back to a default. A write puts the value into that record and saves it through the
 * database manager.
 */
package astral.dice.diceFunction.storage

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.database.entity.data.RecordData
import astral.dice.diceFunction.judge.DiceJudgesManager
import kotlin.reflect.KProperty

class DiceIdentityConfig(private val id: DiceMessageSource, private val diceFunctions: DiceFunctions) {

  // 缓存的改名
  var cachedChangedName: HashMap<Long, String> by Config("AUTO_SET_NAME_CACHE", HashMap<Long, String>())

  // 迎新开关
  var welcomeSwitch by Config("DICE_WELCOME_SWITCH", false)

  // 欢迎提示
  var welcomeString by Config("DICE_WELCOME_CONTENT", "欢迎新人")

  // 默认鉴定规则
  var queryRule: String by Config("DEFAULT_QUERY_RULE", "")

  // 默认检定代码
  var roomRule: String by Config("ROOM_RULE_CODE", DiceJudgesManager.DEFAULT_RULE)


  val data: RecordData
    get() = if (id.isGroup()) {
      diceFunctions.diceDatabaseManager.getGroupData(id.numberId)
    } else {
      diceFunctions.diceDatabaseManager.getPersonalData(id.id)
    }


  /**
   * A missing key yields null, which falls back to def.
   */
  private fun <T> read(key: String, def: T): T = data.data[key] as T ?: def

  private fun <T : Any?> write(key: String, value: T) {
    data.apply {
      this.data[key] = value as Any
      // Saves the whole record after each single-key change.
      diceFunctions.diceDatabaseManager.update(this)
    }
  }


  // 帮助实现更便捷的get和set操作
  inner class Config<T>(private val key: String, private val def: T) {
    operator fun getValue(diceIdentityConfig: DiceIdentityConfig, property: KProperty<*>): T = read(key, def)
    operator fun setValue(diceIdentityConfig: DiceIdentityConfig, property: KProperty<*>, value: Any) = write(key, value)
  }
}
