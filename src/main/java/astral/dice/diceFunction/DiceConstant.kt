/*
 * Holds fixed data shared by the dice functions: the private-use message split marker, the system
 * forbidden-word list, the skill alias map, the CoC 7 base skill values and the built-in decks.
 * The decks are built as one JSONObject whose values are lists of cards. That object is serialized
 * once to a JSON string, so draw code can read it like any deck file. Each name deck holds a
 * single card that joins picks from two hidden "_" decks. Each space-split string yields one card
 * per token, so "秀英" is a single card.
 */
package astral.dice.diceFunction

import astral.dice.JVMDetector

import org.json.JSONObject

/**
 * Each val is created once on first access to the object and is shared by every caller.
 * DiceResponder.rollAbility accepts a skill missing from a card when defaultAbilities has that
 * key. The system censorship command toggles the flag that enables DEFAULT_FORBIDDEN_WORDS.
 */
object DiceConstant {
    /**
     * Message break marker, turned into "#{SPLIT}" or "\n" when sent (DICE_SYSTEM_SPLIT_SWITCH).
     * Private-use characters: no template, escape, format or trim rule touches it.
     */
    const val SYSTEM_SPLIT_STRING = "\uE000SPLIT\uE000"

    /**
     * System level words, used when USE_SYSTEM_FORBIDDEN_WORDS is on.
     */
    val DEFAULT_FORBIDDEN_WORDS: List<String> = listOf(
        "毒品交易", "枪支出售", "代开发票", "办证刻章", "赌博网站", "色情网站", "刷单返利", "私服外挂"
    )

    /**
     * Created once by SimilarAbilitiesMap and exposed under the plain HashMap type.
     */
    val similarAbilities: HashMap<String, String> = SimilarAbilitiesMap()

    /**
     * CoC 7 base values of the skills, under the canonical names of SimilarAbilitiesMap.
     */
    val defaultAbilities: JSONObject = JSONObject(
        mapOf(
            "会计" to 5, "人类学" to 1, "估价" to 5, "考古学" to 1, "魅惑" to 15, "攀爬" to 20,
            "计算机使用" to 5, "信用评级" to 0, "克苏鲁神话" to 0, "乔装" to 5, "汽车驾驶" to 20,
            "电气维修" to 10, "电子学" to 1, "话术" to 5, "斗殴" to 25, "手枪" to 20, "步枪霰弹枪" to 25,
            "冲锋枪" to 15, "机关枪" to 10, "弓" to 15, "剑" to 20, "斧" to 15, "矛" to 20, "鞭" to 5,
            "链枷" to 10, "绞索" to 15, "电锯" to 10, "急救" to 30, "历史" to 5, "恐吓" to 15,
            "跳跃" to 20, "外语" to 1, "法律" to 5, "图书馆使用" to 20, "聆听" to 20, "锁匠" to 1,
            "机械维修" to 10, "医学" to 1, "博物学" to 10, "领航" to 10, "神秘学" to 5,
            "操作重型机械" to 1, "说服" to 10, "精神分析" to 1, "心理学" to 10, "骑术" to 5, "妙手" to 10,
            "侦查" to 25, "潜行" to 20, "生存" to 10, "游泳" to 20, "投掷" to 20, "追踪" to 10,
            "驯兽" to 5, "潜水" to 1, "爆破" to 1, "读唇" to 1, "催眠" to 1, "炮术" to 1, "技艺" to 5,
            "作画" to 5, "歌唱" to 5, "耕作" to 5, "科学" to 1, "船驾驶" to 1, "飞行器驾驶" to 1
        )
    )

    /**
     * Built-in decks, loaded in memory as one hidden draw file. Decks starting with "_" are only
     * referenced by the name decks.
     */
    val defaultDrawContent: String = JSONObject(
        mapOf(
            "临时症状" to listOf(
                "失忆：调查员想不起最近发生的事情，只记得上一个让他安心的地方。",
                "假性残疾：调查员确信自己失明、失聪或肢体无法动弹。",
                "暴力倾向：调查员攻击身边的人或物，分不清敌友。",
                "偏执：调查员深信所有人都在密谋害他，谁也不肯相信。",
                "人际依恋：调查员把身边某人当成自己最重要的人，寸步不离。",
                "昏厥：调查员当场晕倒，短时间内无法行动。",
                "惊慌逃窜：调查员不顾一切地想要逃离此地。",
                "歇斯底里：调查员失控地大笑、大哭或尖叫，做不了别的事。",
                "恐惧：调查员突然患上一种恐惧症，见到恐惧源便退缩不前。",
                "狂躁：调查员突然产生一种狂躁，迫不及待地想去满足它。"
            ),
            "总结症状" to listOf(
                "失忆：调查员在陌生的地方醒来，想不起自己是谁。",
                "被劫：调查员醒来时发现随身的贵重物品不见了。",
                "遍体鳞伤：调查员醒来时浑身瘀青，生命值只剩疯狂前的一半。",
                "暴力发泄：调查员在疯狂中毁坏了东西或伤了人，事后只有模糊的印象。",
                "极端信念：调查员用极端而公开的方式宣扬自己的信念。",
                "执念之人：调查员不顾一切地去寻找对自己最重要的人。",
                "被收容：调查员在医院或拘留所里醒来，不记得自己为何在此。",
                "出走：调查员醒来时已身在远方，也许是荒野，也许是陌生的车站。",
                "恐惧：调查员患上了新的恐惧症，想尽办法避开恐惧源。",
                "狂躁：调查员患上了新的狂躁症，完全沉浸其中。"
            ),
            "恐惧症状" to listOf(
                "恐高症：害怕高处。", "幽闭恐惧症：害怕狭小封闭的空间。", "广场恐惧症：害怕空旷或拥挤的地方。",
                "恐水症：害怕水。", "恐血症：害怕血。", "黑暗恐惧症：害怕黑暗。", "蜘蛛恐惧症：害怕蜘蛛。",
                "恐鼠症：害怕老鼠。", "恐犬症：害怕狗。", "恐火症：害怕火。", "尸体恐惧症：害怕尸体。",
                "镜子恐惧症：害怕镜子。", "雷电恐惧症：害怕打雷和闪电。", "昆虫恐惧症：害怕昆虫。",
                "陌生人恐惧症：害怕陌生人。"
            ),
            "狂躁症状" to listOf(
                "洁癖：停不下来地清洗自己和周围的东西。", "收集癖：忍不住收集各种无用的小物件。",
                "纵火狂：有放火的强烈冲动。", "偷窃癖：忍不住偷拿别人的东西。", "计数癖：必须数清身边所有东西。",
                "暴食症：控制不住地进食。", "书写狂：不停地在任何地方写字。", "说谎癖：习惯性地编造谎言。",
                "购物狂：控制不住地买东西。", "夸大狂：坚信自己拥有非凡的能力。", "漫游癖：无法久留一处，总想四处游荡。",
                "噪音狂：忍不住制造噪音。", "仪式癖：做任何事之前都要完成一套固定动作。",
                "自语症：不停地和不存在的人说话。", "囤积癖：什么东西都舍不得丢。"
            ),
            "随机姓名_cn" to listOf("{%_cn姓}{%_cn名}"),
            "随机姓名_en" to listOf("{%_en名} {%_en姓}"),
            "随机姓名_enzh" to listOf("{%_enzh名}·{%_enzh姓}"),
            "随机姓名_jp" to listOf("{%_jp姓}{%_jp名}"),
            "_cn姓" to "王 李 张 刘 陈 杨 赵 黄 周 吴 徐 孙 马 朱 胡 林 郭 何 高 罗".split(' '),
            "_cn名" to "伟 芳 娜 敏 静 磊 洋 艳 勇 军 杰 娟 涛 明 超 秀英 子轩 雨涵 浩然 思琪".split(' '),
            "_en名" to "John Mary James Emma Henry Alice Thomas Grace Arthur Lucy Edward Clara".split(' '),
            "_en姓" to "Smith Brown Walker Carter Miller Hughes Turner Wright Cooper Baker Parker Evans".split(' '),
            "_enzh名" to "约翰 玛丽 詹姆斯 艾玛 亨利 爱丽丝 托马斯 格蕾丝 亚瑟 露西 爱德华 克拉拉".split(' '),
            "_enzh姓" to "史密斯 布朗 沃克 卡特 米勒 休斯 特纳 赖特 库珀 贝克 帕克 埃文斯".split(' '),
            "_jp姓" to "佐藤 铃木 高桥 田中 渡边 伊藤 山本 中村 小林 加藤 吉田 山田".split(' '),
            "_jp名" to "太郎 翔太 健一 大辅 花子 美咲 阳菜 由美 直树 惠子 浩二 明美".split(' ')
        )
    ).toString()

    /**
     * Written as a getter, so JVMDetector.systemVersion is read again on every access instead of
     * being stored.
     */
    val OS: String get() = JVMDetector.systemVersion
}
