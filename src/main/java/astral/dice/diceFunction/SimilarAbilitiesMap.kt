/*
 * Builds a lookup from alternative spellings, abbreviations and synonyms of attribute and skill
 * names to one canonical name each. Every call to invoke builds and returns a new HashMap, so a
 * caller may add or remove entries without affecting other callers. Lookups are exact string
 * matches on the keys.
 */
package astral.dice.diceFunction

object SimilarAbilitiesMap {
    /**
     * Several keys share one value: "luck", "luk", "lck" and "运气" all give "幸运". A name that is
     * already canonical, such as "幸运", is not a key, so looking it up returns null.
     */
    operator fun invoke(): HashMap<String, String>{
        val similarnames = HashMap<String,String>()
        // English keys are all lowercase, so "STR" finds nothing unless the caller lowercases it
        // first.
        similarnames["str"] = "力量"
        similarnames["dex"] = "敏捷"
        similarnames["pow"] = "意志"
        similarnames["siz"] = "体型"
        similarnames["size"] = "体型"
        similarnames["app"] = "外貌"
        similarnames["luck"] = "幸运"
        similarnames["luk"] = "幸运"
        similarnames["lck"] = "幸运"
        similarnames["运气"] = "幸运"
        similarnames["con"] = "体质"
        similarnames["int"] = "智力灵感"
        similarnames["智力"] = "智力灵感"
        similarnames["灵感"] = "智力灵感"
        similarnames["idea"] = "智力灵感"
        similarnames["edu"] = "教育"
        similarnames["知识"] = "教育"
        similarnames["mov"] = "移动力"
        similarnames["san"] = "理智"
        similarnames["理智值"] = "理智"
        similarnames["san值"] = "理智"
        similarnames["hp"] = "体力"
        similarnames["血"] = "体力"
        similarnames["血量"] = "体力"
        similarnames["mp"] = "魔法"
        similarnames["绞具"] = "绞索"
        similarnames["侦察"] = "侦查"
        similarnames["计算机"] = "计算机使用"
        similarnames["电脑"] = "计算机使用"
        similarnames["电脑使用"] = "计算机使用"
        similarnames["信誉"] = "信用评级"
        similarnames["信誉度"] = "信用评级"
        similarnames["信用度"] = "信用评级"
        similarnames["信用"] = "信用评级"
        similarnames["驾驶"] = "汽车驾驶"
        similarnames["驾驶汽车"] = "汽车驾驶"
        // Both ASCII and fullwidth brackets and colons are listed because the lookup compares
        // characters exactly.
        similarnames["驾驶(汽车)"] = "汽车驾驶"
        similarnames["驾驶（汽车）"] = "汽车驾驶"
        similarnames["驾驶:汽车"] = "汽车驾驶"
        similarnames["驾驶：汽车"] = "汽车驾驶"
        similarnames["快速交谈"] = "话术"
        similarnames["步枪"] = "步枪霰弹枪"
        similarnames["霰弹枪"] = "步枪霰弹枪"
        similarnames["散弹枪"] = "步枪霰弹枪"
        similarnames["步霰"] = "步枪霰弹枪"
        similarnames["步/霰"] = "步枪霰弹枪"
        similarnames["步散"] = "步枪霰弹枪"
        similarnames["步/散"] = "步枪霰弹枪"
        similarnames["图书馆"] = "图书馆使用"
        similarnames["机修"] = "机械维修"
        similarnames["电器维修"] = "电气维修"
        similarnames["cm"] = "克苏鲁神话"
        similarnames["克苏鲁"] = "克苏鲁神话"
        similarnames["唱歌"] = "歌唱"
        similarnames["做画"] = "作画"
        similarnames["耕做"] = "耕作"
        similarnames["机枪"] = "机关枪"
        similarnames["导航"] = "领航"
        similarnames["船"] = "船驾驶"
        similarnames["驾驶船"] = "船驾驶"
        similarnames["驾驶(船)"] = "船驾驶"
        similarnames["驾驶（船）"] = "船驾驶"
        similarnames["驾驶:船"] = "船驾驶"
        similarnames["驾驶：船"] = "船驾驶"
        similarnames["连枷"] = "链枷"
        similarnames["飞行器"] = "飞行器驾驶"
        similarnames["驾驶飞行器"] = "飞行器驾驶"
        similarnames["驾驶:飞行器"] = "飞行器驾驶"
        similarnames["驾驶：飞行器"] = "飞行器驾驶"
        similarnames["驾驶(飞行器)"] = "飞行器驾驶"
        similarnames["驾驶（飞行器）"] = "飞行器驾驶"
        similarnames["取悦"] = "魅惑"
        return similarnames
    }
}
