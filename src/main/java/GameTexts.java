/**
 * 游戏文本常量集中管理类
 */
public final class GameTexts {

    // ==================== 排行榜标签 ====================

    public static final String[] rankingLabels = {
            "积分榜"
    };

    // ==================== 主菜单名称 ====================
    public static final String[] mainMenuItems = {
            "开始游戏", "挑战模式", "排行榜", "游戏设置", "游戏帮助", "关于我们", "退出游戏", "更多游戏", "精彩推荐", "QQ联网中心"
    };

    // ==================== 暂停菜单名称 ====================
    public static final String[] pauseMenuItems = {
            "继续游戏", "短信商店", "游戏设置", "游戏帮助", "回主菜单", "返回基地"
    };

    // ==================== 菜单页签名称 ====================
    public static final String[] tabNames = {
            "系  统", "状  态", "装  备", "宝  石", "背  包", "地  图", "选择人物"
    };

    // ==================== 装备套装名称 ====================
    public static final String[][] weaponSets = {
            {"刑天剑", "刑天铠甲", "刑天头盔"},
            {"飞影武器", "飞影铠甲", "飞影头盔"},
            {"金刚武器", "金刚铠甲", "金刚头盔"}
    };

    // ==================== 人物属性加成文本模板 ====================
    public static final String[][] characterStats = {
            {"攻击力+"},
            {"生命值+", "%n%暴击威力+", "%n%变身次数+"},
            {"生命值+", "%n%暴击率+", "%n%变身时间+"}
    };

    // ==================== 升级菜单文本 ====================
    public static final String[] upgradeLabels = {
            "强化", "终极化"
    };

    // ==================== 升级强化提示文本 ====================
    public static final String[] enhanceMessages = {
            "强化所需要:",
            "金钱：",
            "是否确定？",
            "强化等级已至最高",
            "强化成功",
            "教学关不能使用终极化",
            "需要", "现有", "材料不足需用金钱：", "金钱不足", "是否购买？"
    };

    // ==================== 装备操作选项 ====================
    public static final String[] equipActions = {
            "强化", "卸下", "取消"
    };

    // ==================== 地图房间标签 ====================
    public static final String[] roomLabels = {
            "BOSS房间", "宝箱房间", "可进入房间"
    };

    // ==================== 人物描述文本 ====================
    public static final String[][] characterDescriptions = {
            {
                    "刑天侠 LV",
                    "%n%刑天是三副铠甲中的领袖，拥有至高的领导力，并且拥有深不可测的潜力！"
            },
            {
                    "飞影侠 LV",
                    "%n%飞影的速度冠绝三军，常常出现在明明不可能出现的地方。天下武功，无坚不摧，唯快不破。"
            },
            {
                    "金刚侠 LV",
                    "%n%力大无穷是金刚的招牌，以力制快，以力制胜，是金刚铠甲屹立于不败之地的不二法则。"
            }
    };

    // ==================== 存档选项 ====================
    public static final String[] saveOptions = {
            "继续游戏", "新游戏"
    };

    // ==================== 基地菜单 ====================
    public static final String[] battleMenuItems = {
            "出  战", "装  备", "训练房"
    };

    // ==================== 难度选择界面 ====================
    public static final String[] difficultyLevels = {
            "普通难度", "困难难度", "噩梦难度"
    };
    /**
     * The seven stage names run in the same order as the places named in stageStoryTexts: its
     * first five lines mention the riverside street, the train station, the cave, the lab base and
     * the power plant in turn. Adding or reordering a stage therefore means editing both arrays,
     * and victoryTexts too, so the entries stay aligned by index.
     */
    public static final String[] stageNames = {
            "河边街道", "火车站", "地下岩洞", "实验基地", "发电厂", "办公大楼", "空间平台"
    };

    static {
        // 以下数组在此构建后未被使用
        byte[] slotIndices = new byte[4];
        // Index 0 keeps Java's default byte value of 0, so after these three assignments each of
        // the four slots holds its own index, 0 through 3.
        slotIndices[1] = 1;
        slotIndices[2] = 2;
        slotIndices[3] = 3;
        String[] stageStatuses = {
                "当前所在", "已完成", "未完成"
        };
        String[] equipFailureMessages = new String[1];
        // The %n% token sits inside the literal exactly as it does in characterStats and
        // characterDescriptions, so it has to be kept verbatim when this text is edited.
        equipFailureMessages[0] = "无法装备该宝物！%n%";
    }

    /**
     * Only the last label ends with a full-width colon, so it reads as a prefix for a value placed
     * right after it, while the first three stand alone.
     */
    public static final String[] resultLabels = {
            "评分", "回合数", "杀敌数", "积分："
    };
    /**
     * The first six entries and the ninth end in "x", so a count can be appended directly, such as
     * "红宝石x" followed by 3. The empty string at index 6 holds a place so that "物品已满" stays at
     * index 7 and "金钱x" at index 8. Removing it would shift every later message down by one.
     */
    public static final String[] itemMessages = {
            "红宝石x", "黄宝石x", "蓝宝石x", "血魄石x", "极光石x", "冰晶石x", "",
            "物品已满", "金钱x", "能量不足", "次数用完"
    };
    /**
     * These four options line up by index with unlockMessages: entry 0 with "你已开启完整游戏", 2 with the
     * level cap message and 3 with the fourfold experience message.
     */
    public static final String[] purchaseOptions = {
            "激活正版", "购买金币", "等级上限", "四倍经验"
    };
    public static final String[] reviveOptions = {
            "原地复活", "返回"
    };
    /**
     * Index 1 is empty because buying coins, option 1 in purchaseOptions, has no unlock message of
     * its own. Index 4 has no matching purchase option; it asks the player to activate the full
     * version first.
     */
    public static final String[] unlockMessages = {
            "你已开启完整游戏", "", "你已开启等级上限", "你已开启四倍经验", "请先激活正版"
    };

    public static final String[] emptyText = {""};
    /**
     * The six hints pair by index with the six tutorialTexts steps: move, attack, skill, summon,
     * the transformed state, and upgrading equipment. "按1键使用技能" appears at both index 2 and index
     * 4, because steps 2 and 4 both use the skill key. Keeping that repeat keeps the two arrays
     * aligned.
     */
    public static final String[] controlHints = {
            "按2/4/6/8键移动", "按5键攻击",
            "按1键使用技能", "按7键召唤终极铠甲",
            "按1键使用技能", "按右软键强化装备至+3"
    };
    /**
     * Each step names the same key as its controlHints entry. Step 3 notes that the summon count
     * refills at the start of every stage, and step 5 ties money to equipment upgrades, matching
     * the right-soft-key hint.
     */
    public static final String[] tutorialTexts = {
            "按2/4/6/8键移动到目标区域。",
            "很好，连续按5键攻击敌人。",
            "战斗中陷入困境，可以按1键使用技能解围。技能会消耗一部分能量。",
            "如果生命和能量都快消耗殆尽，可以按7键召唤终极铠甲。召唤次数每关开始都会加满。",
            "太棒了！处于变身状态，瞬间充满能量，攻击提升，生命也会不断的增加，还拥有更为强大的技能。",
            "金钱用来升级装备。升级装备不仅可以增加各种属性，还能增加宝石镶嵌的数量。"
    };

    /**
     * There are eight entries against seven stage names. The last one is spoken after the final
     * fight rather than before a stage, which mirrors the eighth entry of victoryTexts.
     */
    public static final String[] stageStoryTexts = {
            "不好，风铃震动，看来幽冥魔已经蠢蠢欲动，时空显示盘显示它们位于街道河边，去消灭它们吧，伙伴们。",
            "哎，还是晚了一步，火车站已经被幽冥魔控制，情况十分危急，立刻出发！",
            "听着，得到的最新消息称岩洞内聚集着大量的幽冥魔，洞内错综复杂，一切见机行事！",
            "实验基地的幽冥魔正在进行着秘密活动，这都是路法搞的鬼，你们的任务就是摧毁它们。",
            "没想到戒备森严的发电厂也会落入敌手，它们正在疯狂的收集能量。再这样下去希望市将陷入一片黑暗之中。",
            "虽然打败了幽冥三将，但得到基因的路法已经彻底复活，地球的命运就掌握在你们手中！",
            "地球存亡的关键时刻终于到来，路法获得了当今最强的修罗铠甲。记住，无论发生什么事，我都会与你们一起战斗到最后！",
            "虽然战斗已经结束，但是未来还有许多挑战在迎接着我们！加油！"
    };

    // ==================== 胜利文本 ====================
    public static final String[] victoryTexts = {
            "记住，今后这里就是我们的秘密基地，我将与你们一起共度难关哦！",
            "恩，干的好，不过千万不能放松警惕。",
            "这次又击退了敌人，今后要继续努力哦。",
            "能够打败幽冥队长，这一切都说明你的确成长了不少。",
            "敌人势力已经逐渐衰竭，加油，没有什么是我们不能解决的。",
            "真没想到可以打败幽冥三将，可是我有种不详的预感。",
            "如今路法已经走投无路，让我们乘胜追击，去夺取最后的胜利吧。",
            "是你们拯救了地球，历史会永远记住这一时刻的！"
    };

    // ==================== 剧情对话 ====================
    public static final String[] bossDialogue = {
            "决不能让地球能晶落入路法手中。", "没错，只有我们才能阻止它。",
            "恩，这是最后的希望。", "不好，前面出现了大量的幽冥魔。",
            "你们先走，这里交给我。", "你自己小心！",
            "没想到幽冥魔丝毫没有衰退的迹象。看来我得提升下能力才行。",
            "哈哈，我称霸银河的计划马上就要实现了。", "路法，你也休想得到能晶！",
            "你们这些阻挡我的人都只有一个真相，那就是死！", "路法，一切都结束了，封印！",
            "不……复仇，我的复仇是不会就此终结的！", "你们这些幽冥魔接受正义的惩罚吧。",
            "什么？我可是幽冥三将之一的乔奢费，打败我简直就是笑话！",
            "乔奢费那个废物没能解决你们，那就由我这个灰冥队长来送你们上路！",
            "住手！你们这些无恶不作的幽冥魔。", "来吧，全都炸成灰烬吧，我就是你的末日。",
            "1000年等待，我的复仇，再次夺到地球能晶的时刻到了。",
            "路法，我们的宿命就是为了阻止你，你永远也不可能找到地球能晶。",
            "谁都无法阻挡我称霸银河的道路，那就让我击垮你们脆弱的躯体吧。",
            "呃……不，不可能，你们都给我等着。", "路法，你的罪恶终究会得到应有的惩罚。",
            "终于来了，别以为你们能够再次打败我，拥有修罗铠甲的我才是这世界上最强的人，再也没人能够破坏我统治银河的计划。",
            "强大的幽冥军团才是真正的宇宙霸主。", "谁都别想阻止我们抢夺地球能晶！"
    };

    // ==================== 确认提示文本 ====================
    public static final String[] confirmPrompts = {
            "重新开始游戏，此人物的相关记录将被清空，是否要继续？",
            "是否退出游戏？",
            "是否返回主菜单？",
            "请等待...",
            "是否返回基地？"
    };

    // ==================== 人物名称 ====================
    public static final String[] characterNames = {
            "巴约比", "沙古拉", "库伦克",
            "沙鲁克", "库克", "巴鲁",
            "沙芬塔", "安迷修", "乔奢费",
            "库忿斯", "路法大帝", "修罗侠",
            "刑天侠", "飞影侠", "金刚侠"
    };

    // ==================== 提示文本 ====================
    public static final String[] gameTips = {
            "变身之后能力也会随之增强，并自动回血回能量",
            "三个人物的背包和金钱是共用的"
    };

    // ==================== 开场与结局文本 ====================
    public static final String[] endingTexts = {
            "一千年后，路法复仇的时刻终于到来，地球再一次被邪恶所笼罩。而小天，小飞，小刚三个青年与密修者欢迎签下了铠甲契约后成为了新一代的铠甲勇士。",
            "在经历了一番艰苦卓绝，上天入地的激战，路法大帝终于被铠甲勇士们再次击败，成功保护了地球能晶，获得了光影之战的最终胜利。"
    };

}
