/*
 * Holds a scheduled script entry read from a TOML table with js, name and a cron expression, and
 * construction throws IllegalStateException when an entry is unusable.
 */
package astral.dice.diceFunction.lightScript

import com.moandjiezana.toml.Toml

import org.springframework.scheduling.support.CronSequenceGenerator

class CustomScheduleItem(val data: Toml) {
    val js = data.getString("js","")
    val name = data.getString("name","")
    val expression = data.getString("expression","")
    init {
        // Missing keys default to empty strings, so an absent key is rejected here.
        if(js.isEmpty()||name.isEmpty()||expression.isEmpty()){
            error("js and name and expression cannot be empty")
        }
        // Spring's CronSequenceGenerator expects six fields with seconds first, so a five-field
        // expression fails here.
        if(!CronSequenceGenerator.isValidExpression(expression)){
            error("expression is invalid :${expression} ")
        }
    }
}
