/*
 * Holds a fixed table of ten symptom descriptions and returns a fresh copy of it on each invoke
 * call.
 */
package astral.dice.diceFunction

object StatusTiDescriptions {
    /**
     * Each entry has one %s for a round count. The #{DRAW-...} markers are returned as they stand.
     */
    private val tiStatuses = arrayOf(
        "记忆丢失：调查员会发现自己只记得最后身处的安全地点，却没有任何来到这里的记忆。例如，调查员前一刻还在家中吃着早饭，下一刻就已经直面着不知名的怪物。这将会持续 %s 轮。",
        "假性残疾：调查员陷入了心理性的失明，失聪以及躯体缺失感中，持续 %s 轮。",
        "暴力倾向：调查员陷入了六亲不认的暴力行为中，对周围的敌人与友方进行着无差别的攻击，持续 %s 轮。",
        "偏执：调查员陷入了严重的偏执妄想之中，持续 %s 轮。有人在暗中窥视着他们，同伴中有人背叛了他们，没有人可以信任，万事皆虚。",
        "人际依赖：守秘人适当参考调查员的背景中重要之人的条目，调查员因为一些原因而将他人误认为了他重要的人并且努力的会与那个人保持那种关系，持续 %s 轮",
        "昏厥：调查员当场昏倒，并需要 %s 轮才能苏醒。",
        "逃避行为：调查员会用任何的手段试图逃离现在所处的位置，即使这意味着开走唯一一辆交通工具并将其它人抛诸脑后，调查员会试图逃离 %s轮。",
        "竭嘶底里：调查员表现出大笑，哭泣，嘶吼，害怕等的极端情绪表现，持续 %s 轮。",
        "恐惧：【#{DRAW-恐惧症状}】 或者由守秘人选择，来从恐惧症状表中选择一个恐惧源，就算这一恐惧的事物是并不存在的，调查员的症状会持续 %s 轮。",
        "躁狂：【#{DRAW-狂躁症状}】 或者由守秘人选择，来从躁狂症状表中选择一个躁狂的诱因，这个症状将会持续 %s 轮。")

    operator fun invoke(): Array<String> {
        // The copy is shallow, but Strings are immutable, so callers cannot alter the shared
        // table.
        return tiStatuses.copyOf()
    }
}
