/*
 * Runs the numbers behind a battle and the frame-timed scripts that animate each action. initUnits
 * builds per-battle stat rows from levels, growth and bonus tables, and also totals the experience
 * and money reward. selectCommand records a unit's chosen command, and stepScript plays a script
 * of timed steps, then applies that command's HP or status result when the script ends. After a
 * battle, resolveLevelUps turns experience into levels, applyStats saves or refills HP and MP in
 * shortTable, and applyUpgrades writes class upgrades into currentStats. The shared arrays are
 * indexed by battle slot or hero id, so resolveLevelUps must run before applyStats(1, …) and
 * applyUpgrades, which read the arrays it builds.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/*
 * RPG战斗和场景动画系统（战斗公式、场景脚本）
 */
public final class GameScene extends GameUtil{
    /**
     * When nonzero, stepScript does not set the status entries that commands 3 and 5 would
     * otherwise write into attackTable.
     */
    byte fleeBlocked = 0;
    GameCanvas host;// 画布引用
    Party party;// 队伍
    /**
     * stepScript sets this to -86 when a script finishes while soundOn is false.
     */
    byte state = 1;// 战斗状态
    byte mode;
    short blinkTimer;// 闪烁计时
    byte selectedUnit = -1;
    private Image backgroundImage,
        background3,
        overlayImage,
        arrowImage;
    Image cursorImage = null;
    /**
     * refreshTargets clears and rebuilds only list 3 of these seven lists.
     */
    Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };// 物品列表缓存
    private Image[] buffIcons;// 状态图标
    byte unitCount, // 友方单位数
        currentUnit, // 当前行动单位
        currentUnit2;// 当前选择指令的单位
    int enemyCount;// 单位总数
    private byte[] activeUnits;// 目标单位列表
    /**
     * One byte row per battle slot. Column 0 is a hero or type id, column 2 a target slot and
     * column 3 an index into MapData.levelLayouts[0]. Columns 6, 8 and 9 are set by selectCommand,
     * and column 10 picks how stepScript applies the result.
     */
    byte[][] unitData;// 单位
    byte[][] heroTable;
    byte[] levels;// 等级
    /**
     * Indexed by hero id; column 0 is loaded into unitStats column 0 and column 1 into unitStats
     * column 2 when units are built.
     */
    short[][] shortTable;// 保存的当前HP/MP
    short[] experience;// 经验值
    byte[] unitRanks;// 敌方单位等级
    /**
     * One row of 9 ints per battle slot. Columns 0/1 and 2/3 are current/maximum pairs (HP is
     * clamped to column 1), columns 4 and 5 come from the growth formulas, and column 8 holds the
     * level.
     */
    private int[][] unitStats;// 单位属性
    int expGain;// 经验奖励
    private int moneyReward;// 金钱奖励
    int[][] bonusStats;// 加成属性
    private byte[] unitTypes;// 敌方单位类型
    private byte[][] classGrowth;// 成长系数
    private byte[] heroBytesC;
    private short[] costTable;
    private short[] heroShortsB;
    private int[] expThresholds;// 升级经验
    /**
     * Hero ids that gained a level in the last resolveLevelUps call, sized exactly to that count.
     */
    byte[] levelUpUnits;// 本次升级的单位
    private byte[] extraIds;
    private byte[][][][] levelUpTable;// 进化
    private byte[][] magicBytesB;
    private short[][] damageTable;
    private short[][] magicGridB;
    private String[][] dialogueLabels;
    /**
     * Subset of levelUpUnits whose new level is a multiple of five below 46 that matches their
     * class level; applyUpgrades consumes it.
     */
    private byte[] evolvableIds;// 可进化单位
    byte[] classLevels;
    byte effectType,effectValue;// 场景动画类型和参数
    boolean effectActive, soundOn;// 场景动画运行中
    private boolean fadeIn, fadeDone;
    private byte levelSource,
        leader;
    /**
     * Rows indexed by hero id; applyUpgrades writes upgrade values into it and then copies row 0
     * into row 2.
     */
    short[][] currentStats;
    private boolean boardChanged;
    /**
     * Indexed [slot][0 or 1][status]; drawCharacter shows status icon k whenever [slot][1][k] is
     * nonzero.
     */
    short[][][] attackTable;// 状态效果
    /**
     * Indexed [acting slot][target slot]; stepScript subtracts or adds these amounts when a script
     * ends.
     */
    int[][] damage;// 伤害表

    // 结算升级与进化
    private void resolveLevelUps() {
        // Every list here is built in two passes, count then fill, so each array is sized exactly.
        // Only the first unitCount slots with column 0 above zero take part.
        byte numBases = 0;
        for (int i = 0; i < unitCount; i++) {
            if (unitStats[i][0] > 0) numBases++;
        }
        byte[] bases = new byte[numBases];
        numBases = 0;
        for (int i = 0; i < unitCount; i++) {
            if (unitStats[i][0] > 0) {
                bases[numBases] = unitData[i][0];
                numBases++;
            }
        }
        byte numLevelUps = 0;
        for (int i = 0; i < bases.length; i++) {
            // A unit gains at most one level per call. For example, experience 120 against
            // expThresholds[3] = 100 leaves 20 experience and level 4.
            if (experience[bases[i]] >= expThresholds[levels[bases[i]]]) numLevelUps++;
        }
        levelUpUnits = new byte[numLevelUps];
        numLevelUps = 0;
        for (int i = 0; i < bases.length; i++) {
            if (experience[bases[i]] >= expThresholds[levels[bases[i]]]) {
                experience[bases[i]] -= expThresholds[levels[bases[i]]];
                levels[bases[i]]++;
                levelUpUnits[numLevelUps] = bases[i];
                numLevelUps++;
            }
        }
        byte numClassLevelUps = 0;
        for (int i = 0; i < levelUpUnits.length; i++) {
            // A unit qualifies when its new level equals classLevels × 5 and is below 46. For
            // example, class level 1 reaching level 5 qualifies, but level 6 does not.
            if ((levels[levelUpUnits[i]] < 46) && (levels[levelUpUnits[i]] == classLevels[levelUpUnits[i]] * 5)) numClassLevelUps++;
        }
        evolvableIds = new byte[numClassLevelUps];
        numClassLevelUps = 0;
        for (int i = 0; i < levelUpUnits.length; i++) {
            if ((levels[levelUpUnits[i]] < 46) && (levels[levelUpUnits[i]] == classLevels[levelUpUnits[i]] * 5)) {
                evolvableIds[numClassLevelUps] = levelUpUnits[i];
                numClassLevelUps++;
            }
        }
        byte numExtras = 0;
        // heroTable row 0 flags entries with 1, and row 1 at the same column gives the hero id to
        // collect.
        for (int i = 0; i < heroTable[0].length; i++) {
            if (heroTable[0][i] == 1) numExtras++;
        }
        extraIds = new byte[numExtras];
        numExtras = 0;
        for (int i = 0; i < heroTable[0].length; i++) {
            if (heroTable[0][i] == 1) {
                extraIds[numExtras] = heroTable[1][i];
                numExtras++;
            }
        }
        for (int i = 0; i < extraIds.length; i++) {
            // Collected heroes are set to the party leader's level whether or not they fought.
            levels[extraIds[i]] = levels[party.members[party.leader]];
        }
    }

    /**
     * type 0 copies current HP/MP from unitStats into shortTable, and type 1 writes full maximum
     * values for heroes that levelled or were collected. Type 1 reads levelUpUnits, so
     * resolveLevelUps must have run first.
     */
    private void applyStats(int type, int subtype) {
        if (type == 0) {
            for (int i = 0; i < party.members.length; i++) {
                // The source and destination rows depend on party makeup. When the first member is
                // hero 2, every pass writes row 0 from slot 0. Otherwise row i is filled from slot
                // i.
                if (party.members.length > 1) {
                    if (party.members[0] == 2) {
                        shortTable[0][0] = (short) unitStats[0][0];
                        shortTable[0][1] = (short) unitStats[0][2];
                    } else {
                        shortTable[i][0] = (short) unitStats[i][0];
                        shortTable[i][1] = (short) unitStats[i][2];
                    }
                } else if (party.members.length == 1) {
                    if (party.members[0] == 0 || party.members[0] == 2) {
                        shortTable[0][0] = (short) unitStats[0][0];
                        shortTable[0][1] = (short) unitStats[0][2];
                    } else if (party.members[0] == 1) {
                        // For a lone hero 1, the save goes to row 1, taken from slot 1 when
                        // subtype is 0 or from slot 0 when subtype is 1. Any other subtype writes
                        // nothing.
                        if (subtype == 0) {
                            shortTable[1][0] = (short) unitStats[1][0];
                            shortTable[1][1] = (short) unitStats[1][2];
                        } else if (subtype == 1) {
                            shortTable[1][0] = (short) unitStats[0][0];
                            shortTable[1][1] = (short) unitStats[0][2];
                        }
                    }
                }
                // A saved value of zero or less in row i is raised to 10, so a hero never starts
                // the next battle with no HP.
                if (shortTable[i][0] <= 0) {
                    shortTable[i][0] = 10;
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < levelUpUnits.length; i++) {
                // Same maximum formula as initUnits. For example, level 4, growth 12 and bonus 5
                // give 50 × 5 × 12 / 10 + 5 = 305.
                shortTable[levelUpUnits[i]][0] = (short) ((50 * (levels[levelUpUnits[i]] + 1) * classGrowth[levelUpUnits[i]][0] / 10) + bonusStats[levelUpUnits[i]][2]);
                shortTable[levelUpUnits[i]][1] = (short) ((30 * (levels[levelUpUnits[i]] + 1) * classGrowth[levelUpUnits[i]][2] / 10) + bonusStats[levelUpUnits[i]][3]);
            }
            if (extraIds != null) {
                for (int i = 0; i < extraIds.length; i++) {
                    shortTable[extraIds[i]][0] = (short) ((50 * (levels[extraIds[i]] + 1) * classGrowth[extraIds[i]][0] / 10) + bonusStats[extraIds[i]][2]);
                    shortTable[extraIds[i]][1] = (short) ((30 * (levels[extraIds[i]] + 1) * classGrowth[extraIds[i]][2] / 10) + bonusStats[extraIds[i]][3]);
                }
            }
        }
    }

    /**
     * Draws slot i's two bars and cur/max number strings, plus icons for statuses 0, 1, 3 and 4;
     * status 2 has no icon. host.scanCount is set to 121 through 125 before each step in turn.
     */
    private void drawCharacter(int i) {
        host.scanCount = 121;
        drawStatBar(82, 293 - 2, unitStats[i][0], unitStats[i][1], 0, 46);
        host.scanCount = 122;
        drawStatBar(82, 310 - 2, unitStats[i][2], unitStats[i][3], 1, 46);
        host.scanCount = 123;
        drawDigits(graphics, 86, 282 - 2, new StringBuffer().append(String.valueOf(unitStats[i][0])).append("/").append(String.valueOf(unitStats[i][1])).toString());
        host.scanCount = 124;
        drawDigits(graphics, 86, 299 - 2, new StringBuffer().append(String.valueOf(unitStats[i][2])).append("/").append(String.valueOf(unitStats[i][3])).toString());
        host.scanCount = 125;
        if (attackTable[i][1][0] != 0) drawImage(buffIcons[0], 158, 276, 17);
        if (attackTable[i][1][1] != 0) drawImage(buffIcons[1], 176, 282, 17);
        if (attackTable[i][1][3] != 0) drawImage(buffIcons[3], 158, 302, 17);
        if (attackTable[i][1][4] != 0) drawImage(buffIcons[4], 176, 302, 17);
    }

    /**
     * type 0 builds three slots for the heroes, with slot 2 mirroring slot 0. type 1 builds
     * enemyCount slots: party members first, then enemies, and it also totals the rewards.
     */
    final void initUnits(int type) {
        switch (type) {
            case 0:
                unitStats = new int[3][9];
                for (int i = 0; i < unitStats.length - 1; i++) {
                    // Maximum HP is 50 × (level + 1) × growth / 10 + bonus. Column 4 uses (10 ×
                    // level + 40), so level 5 with growth 10 gives 90 before the bonus.
                    unitStats[i][1] = ((50 * (levels[i] + 1) * classGrowth[i][0] / 10) + bonusStats[i][2]);
                    unitStats[i][0] = unitStats[i][1];
                    unitStats[i][3] = ((30 * (levels[i] + 1) * classGrowth[i][2] / 10) + bonusStats[i][3]);
                    unitStats[i][2] = unitStats[i][3];
                    unitStats[i][4] = (((10 * levels[i]) + 40) * classGrowth[i][4] / 10) + bonusStats[i][0];
                    unitStats[i][5] = (((2 * levels[i]) + 20) * classGrowth[i][5] / 10) + bonusStats[i][1];
                    unitStats[i][6] = heroBytesC[i];
                    unitStats[i][7] = 0;
                    unitStats[i][8] = levels[i];
                    // Saved values from shortTable replace the freshly computed full values. Only
                    // HP is clamped to its maximum; MP is left as saved.
                    unitStats[i][0] = shortTable[i][0];
                    unitStats[i][2] = shortTable[i][1];
                    if (unitStats[i][0] > unitStats[i][1]) unitStats[i][0] = unitStats[i][1];
                }
                // Slot 2 copies slot 0's pools and formula stats but takes its own column 6 from
                // heroBytesC[2].
                unitStats[2][1] = unitStats[0][1];
                unitStats[2][0] = unitStats[0][0];
                unitStats[2][3] = unitStats[0][3];
                unitStats[2][2] = unitStats[0][2];
                unitStats[2][4] = unitStats[0][4];
                unitStats[2][5] = unitStats[0][5];
                unitStats[2][6] = heroBytesC[2];
                unitStats[2][7] = 0;
                unitStats[2][8] = unitStats[0][8];
                break;
            case 1:
                unitStats = new int[enemyCount][9];
                // Party rows read level, growth and bonus by hero id (party.members[i]) but are
                // stored by slot i.
                for (int i = 0; i < party.members.length; i++) {
                    unitStats[i][1] = ((50 * (levels[party.members[i]] + 1) * classGrowth[party.members[i]][0] / 10) + bonusStats[party.members[i]][2]);
                    unitStats[i][0] = unitStats[i][1];
                    unitStats[i][3] = (30 * (levels[party.members[i]] + 1) * classGrowth[party.members[i]][2] / 10) + bonusStats[party.members[i]][3];
                    unitStats[i][2] = unitStats[i][3];
                    unitStats[i][4] = (((10 * levels[party.members[i]]) + 40) * classGrowth[party.members[i]][4] / 10) + bonusStats[party.members[i]][0];
                    unitStats[i][5] = (((2 * levels[party.members[i]]) + 20) * classGrowth[party.members[i]][5] / 10) + bonusStats[party.members[i]][1];
                    if (party.members[i] == 2) {
                        unitStats[i][6] = heroBytesC[2];
                    } else {
                        unitStats[i][6] = heroBytesC[party.members[i]];
                    }
                    unitStats[i][7] = 0;
                    unitStats[i][8] = levels[party.members[i]];
                    unitStats[i][0] = shortTable[party.members[i]][0];
                    unitStats[i][2] = shortTable[party.members[i]][1];
                }
                // Enemies use unitRanks as their level, with no bonus. Growth row 2, 3 or 4 is
                // picked by unitTypes 0, 1 or 2. Any other type leaves the row all zeros.
                for (int i = party.members.length; i < enemyCount; i++) {
                    if (unitTypes[unitData[i][0]] == 0) {
                        unitStats[i][1] = (50 * (unitRanks[i] + 1) * classGrowth[2][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (unitRanks[i] + 1) * classGrowth[2][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * unitRanks[i]) + 40) * classGrowth[2][4] / 10);
                        unitStats[i][5] = (((2 * unitRanks[i]) + 20) * classGrowth[2][5] / 10);
                        unitStats[i][6] = heroBytesC[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = unitRanks[i];
                    } else if (unitTypes[unitData[i][0]] == 1) {
                        unitStats[i][1] = (50 * (unitRanks[i] + 1) * classGrowth[3][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (unitRanks[i] + 1) * classGrowth[3][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * unitRanks[i]) + 40) * classGrowth[3][4] / 10);
                        unitStats[i][5] = (((2 * unitRanks[i]) + 20) * classGrowth[3][5] / 10);
                        unitStats[i][6] = heroBytesC[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = unitRanks[i];
                    } else if (unitTypes[unitData[i][0]] == 2) {
                        unitStats[i][1] = (50 * (unitRanks[i] + 1) * classGrowth[4][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (unitRanks[i] + 1) * classGrowth[4][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * unitRanks[i]) + 40) * classGrowth[4][4] / 10);
                        unitStats[i][5] = (((2 * unitRanks[i]) + 20) * classGrowth[4][5] / 10);
                        unitStats[i][6] = heroBytesC[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = unitRanks[i];
                    }
                }
                expGain = 0;
                moneyReward = 0;
                // 等级差达到5时经验只得5%
                for (int i = unitCount; i < unitStats.length; i++) {
                    // Compared against slot 0's level. For example, a level-12 hero against a
                    // level-6 enemy differs by 6, so a costTable entry of 200 yields only 200 × 5
                    // / 100 = 10 experience.
                    if (unitStats[0][8] - unitStats[i][8] < 5) {
                        expGain = expGain + costTable[unitStats[i][8]];
                    } else {
                        expGain = expGain + (costTable[unitStats[i][8]] * 5 / 100);
                    }
                    // Money is never reduced by the level gap.
                    moneyReward = moneyReward + heroShortsB[unitStats[i][8]];
                }
                break;
        }
    }

    /**
     * Each levelUpTable[id][classLevel - 1] entry is a [stat index, value] pair written into
     * currentStats[id], after which the class level rises by one. The lookup needs classLevels of
     * at least 1 and a non-null evolvableIds from resolveLevelUps.
     */
    private void applyUpgrades() {
        for (byte i = 0; i < evolvableIds.length; i++) {
            for (byte j = 0; j < levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1].length; j++) {
                currentStats[evolvableIds[i]][levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1][j][0]] = (short) levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1][j][1];
            }
            classLevels[evolvableIds[i]]++;
        }
        if (extraIds != null) {
            // Collected heroes receive their next upgrade whether or not they reached a level
            // threshold.
            for (byte i = 0; i < extraIds.length; i++) {
                for (byte j = 0; j < levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1].length; j++) {
                    currentStats[extraIds[i]][levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1][j][0]] = (short) levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1][j][1];
                }
                classLevels[extraIds[i]]++;
            }
        }
        // Row 2 is kept identical to row 0 after every upgrade pass.
        for (int i = 0; i < currentStats[0].length; i++) {
            currentStats[2][i] = currentStats[0][i];
        }
    }

    /**
     * Builds a sentence by placing the magicGridB and damageTable entries for level
     * currentStats[i1][i] between dialogueLabels[i] parts, then shows it in a three-line text box.
     * That level must be at least 1, since index level - 1 is used.
     */
    private void showStatusBox(int i, int i1) {
        String m_str = new StringBuffer().append(dialogueLabels[i][0])
                .append(magicGridB[i][currentStats[i1][i] - 1]).append(dialogueLabels[i][1])
                .append(damageTable[i][currentStats[i1][i] - 1]).append(dialogueLabels[i][2]).toString();
        party.textBox = new TextBox(m_str, false, 40, 162, 152);
        party.textBox.setVisibleLines(3);
    }

    // 记录所选指令，并设置动作类型和目标范围
    private void selectCommand(int command) {
        // Column 6 stores the raw command. Commands outside 0–9 change only this column and leave
        // columns 8 and 9 as they were.
        unitData[currentUnit2][6] = (byte) command;
        switch (command) {
            case 0:
                // For commands 0, 1, 3 and 4, a currentStats entry equal to 5 for this hero and
                // command selects an alternate column 9 value. For example, command 1 gives 1
                // normally and 4 at value 5.
                if (currentStats[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 0;
                } else {
                    unitData[currentUnit2][9] = 3;
                }
                unitData[currentUnit2][8] = 0;
                break;
            case 1:
                if (currentStats[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 1;
                } else {
                    unitData[currentUnit2][9] = 4;
                }
                unitData[currentUnit2][8] = 0;
                break;
            case 2:
                unitData[currentUnit2][9] = 2;
                unitData[currentUnit2][8] = 0;
                break;
            case 3:
                if (currentStats[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 0;
                } else {
                    unitData[currentUnit2][9] = 2;
                }
                unitData[currentUnit2][8] = 2;
                break;
            case 4:
                if (currentStats[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 1;
                } else {
                    unitData[currentUnit2][9] = 3;
                }
                unitData[currentUnit2][8] = 2;
                break;
            case 5:
                // Commands 5–9 all set column 8 to 1 and column 9 to command − 5.
                unitData[currentUnit2][9] = 0;
                unitData[currentUnit2][8] = 1;
                break;
            case 6:
                unitData[currentUnit2][9] = 1;
                unitData[currentUnit2][8] = 1;
                break;
            case 7:
                unitData[currentUnit2][9] = 2;
                unitData[currentUnit2][8] = 1;
                break;
            case 8:
                unitData[currentUnit2][9] = 3;
                unitData[currentUnit2][8] = 1;
                break;
            case 9:
                unitData[currentUnit2][9] = 4;
                unitData[currentUnit2][8] = 1;
                break;
        }
    }

    /**
     * Rebuilds item list 3 from hero type's magicBytesB entries whose currentStats value is above
     * zero. type serves as both the row of magicBytesB and the row of currentStats.
     */
    private void refreshTargets(int type) {
        itemLists[3].removeAllElements();
        for (int i = 0; i < magicBytesB[type].length; i++) {
            if (currentStats[type][magicBytesB[type][i]] > 0) {
                addItem(3, magicBytesB[type][i], 1);
            }
        }
    }

    // 推进场景脚本：dst[0]为当前步，dst[1]为剩余帧数；脚本结束时结算行动结果
    final void stepScript(short[] dst, short[][] script) {
        // Advances only once the frame count is used up. A step with duration 3 gets 3 here and is
        // decremented to 2 in the same call, so it lasts three calls.
        if (dst[1] <= 0) {
            dst[0]++;
            // Only one special step is handled per advance. The entry right after it then supplies
            // the duration and is not itself checked for special handling.
            if (dst[0] < script.length && (script[dst[0]][0] == 1 || script[dst[0]][0] == 2 || script[dst[0]][0] == 3 || script[dst[0]][0] == 4)) {
                effectType = (byte) script[dst[0]][0];
                if (script[dst[0]][0] == 1) {
                    // Opcode 1 doubles its parameter (3 becomes 6); opcodes 2–4 pass it through
                    // unchanged.
                    effectValue = (byte) (script[dst[0]][1] << 1);
                } else {
                    effectValue = (byte) script[dst[0]][1];
                }
                effectActive = true;
                // An effect step consumes its own entry and moves straight on, so the next entry's
                // duration is read below.
                dst[0]++;
            } else if (dst[0] < script.length && script[dst[0]][0] == 5 && !soundOn){
                if (unitData[currentUnit][10] == 0) {
                    if (unitData[unitData[currentUnit][2]][1] != 3) {
                        MapData.levelLayouts[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
                        unitData[unitData[currentUnit][2]][1] = 3;
                        boardChanged = true;
                        MapData.levelLayouts[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
                    }
                } else if (unitData[currentUnit][10] == 1) {
                    if (currentUnit < unitCount){
                        for (int i = 0; i < activeUnits.length; i++) {
                            // Already-marked units are left alone, so boardChanged is set only
                            // when some unit changes.
                            if (unitData[activeUnits[i]][1] != 3) {
                                MapData.levelLayouts[0][unitData[activeUnits[i]][3]][0] = 0;
                                unitData[activeUnits[i]][1] = 3;
                                boardChanged = true;
                                MapData.levelLayouts[0][unitData[activeUnits[i]][3]][0] = 0;
                            }
                        }
                    }else{
                        for (int i = 0; i < activeUnits.length; i++) {
                            if (unitData[activeUnits[i]][1] != 3) {
                                MapData.levelLayouts[0][unitData[activeUnits[i]][3]][0] = 0;
                                unitData[activeUnits[i]][1] = 3;
                                boardChanged = true;
                                MapData.levelLayouts[0][unitData[activeUnits[i]][3]][0] = 0;
                            }
                        }
                    }
                }
                dst[0]++;
            }else if(dst[0] < script.length && script[dst[0]][0] == 6 && !soundOn){
                blinkTimer = 0;
                fadeIn = true;
                fadeDone = false;
                dst[0]++;
            }
            // End of script: the action's result is applied only once, here. While soundOn is set,
            // no result is applied; soundOn and party.selection are reset instead.
            if (dst[0] >= script.length) {
                if(!soundOn){
                    state = -86;
                    // Column 10 picks the result: 0 hits one target, 2 is a single-target command
                    // effect, 3 heals the acting side, and 1 hits every slot in activeUnits.
                    if (unitData[currentUnit][10] == 0) {
                        unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][0] - damage[currentUnit][unitData[currentUnit][2]];
                        if (currentUnit < unitCount) {
                            // Only party-side actors apply statuses. Commands 0 and 7 set status 1
                            // for 3 with value 40; command 3 sets status 3 for 3 with value 30,
                            // and command 5 sets status 2 to 1. Commands 3 and 5 do this only
                            // while fleeBlocked is 0.
                            if (unitData[currentUnit][6] != 0 && unitData[currentUnit][6] != 7) {
                                if(unitData[currentUnit][6] == 3 && fleeBlocked == 0){
                                    attackTable[unitData[currentUnit][2]][0][3] = 30;
                                    attackTable[unitData[currentUnit][2]][1][3] = 3;
                                }else if(unitData[currentUnit][6] == 5  && fleeBlocked == 0){
                                    attackTable[unitData[currentUnit][2]][1][2] = 1;
                                    attackTable[unitData[currentUnit][2]][0][2] = 0;
                                }
                            } else {
                                attackTable[unitData[currentUnit][2]][0][1] = 40;
                                attackTable[unitData[currentUnit][2]][1][1] = 3;
                            }
                        }
                        // HP is floored at zero after damage.
                        if (unitStats[unitData[currentUnit][2]][0] < 0) unitStats[unitData[currentUnit][2]][0] = 0;
                    } else if (unitData[currentUnit][10] == 2) {
                        if (currentUnit < unitCount) {
                            if (unitData[currentUnit][6] == 2) {
                                unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][0] + damage[currentUnit][unitData[currentUnit][2]];
                                if (unitStats[unitData[currentUnit][2]][0] > unitStats[unitData[currentUnit][2]][1]) {
                                    unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][1];
                                }
                            } else if (unitData[currentUnit][6] == 9) {
                                // Command 9 sets HP to exactly the damage amount, resets columns 1
                                // and 4 of the target to 0 and 6, and clears its layout cell.
                                unitStats[unitData[currentUnit][2]][0] = 0;
                                unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][0] + damage[currentUnit][unitData[currentUnit][2]];
                                unitData[unitData[currentUnit][2]][1] = 0;
                                unitData[unitData[currentUnit][2]][4] = 6;
                                MapData.levelLayouts[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
                            } else if (unitData[currentUnit][6] == 6) {
                                // Command 6 adds the amount to column 5 rather than to HP.
                                unitStats[unitData[currentUnit][2]][5] = unitStats[unitData[currentUnit][2]][5] + damage[currentUnit][unitData[currentUnit][2]];
                            }
                        } else {
                            if (unitData[currentUnit][9] == 6) {
                                unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][0] + damage[currentUnit][unitData[currentUnit][2]];
                                if (unitStats[unitData[currentUnit][2]][0] > unitStats[unitData[currentUnit][2]][1]) {
                                    unitStats[unitData[currentUnit][2]][0] = unitStats[unitData[currentUnit][2]][1];
                                }
                            }
                        }
                    } else if(unitData[currentUnit][10] == 3){
                        if (currentUnit < unitCount){
                            // Only living members of the acting side are healed, and each is
                            // clamped to its maximum. Party actors cover slots 0 to unitCount − 1
                            // and enemy actors cover unitCount to enemyCount − 1.
                            for (int i = 0; i < unitCount; i++){
                                if(unitStats[i][0] > 0){
                                    unitStats[i][0] = unitStats[i][0] + damage[currentUnit][i];
                                    if (unitStats[i][0] > unitStats[i][1]) {
                                        unitStats[i][0] = unitStats[i][1];
                                    }
                                }
                            }
                        }else {
                            for (int i = unitCount; i < enemyCount; i++) {
                                if(unitStats[i][0] > 0){
                                    unitStats[i][0] = unitStats[i][0] + damage[currentUnit][i];
                                    if (unitStats[i][0] > unitStats[i][1]) {
                                        unitStats[i][0] = unitStats[i][1];
                                    }
                                }
                            }
                        }
                    } else if (unitData[currentUnit][10] == 1) {
                        for (int i = 0; i < activeUnits.length; i++) {
                            unitStats[activeUnits[i]][0] = unitStats[activeUnits[i]][0] - damage[currentUnit][activeUnits[i]];
                            if (unitStats[activeUnits[i]][0] < 0) unitStats[activeUnits[i]][0] = 0;
                        }
                    }
                }else if(soundOn){
                    soundOn =false;
                    party.selection = 0;
                }
                // Rewinds to the first step and loads its duration less one, so the script is
                // ready to replay.
                dst[0] = 0;
                dst[1] = script[dst[0]][1];
                dst[1]--;
                return;
            }
            // The new step's duration is loaded here and counted down by the decrement below in
            // the same call.
            dst[1] = script[dst[0]][1];
        }
        dst[1]--;
    }
}
