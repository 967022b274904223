/*
 * Holds options for one roll, each with a default, so callers pass only the values that differ, by
 * name.
 */
package astral.dice.diceFunction.responder

class RollOptions (
    val dxd_mode: DxDModes = DxDModes.RANDOM,
    val dxd_defaultNumber: Int = 100,
    val simple: Boolean = false,
    val allowNegativeNumber: Boolean = false,
    val dx_ww_wrapped_line: Boolean = true,
    val timeout: Long = 3000,
    val count: Int = 1,
    val fromScript: Boolean = false
)
{
    enum class DxDModes
    {
        MAXIMIZE, MINIMIZE, RANDOM
    }
}
