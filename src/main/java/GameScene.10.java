/*
 * Runs a battle and menu scene. It draws attack animations and floating numbers for the acting
 * unit, applies item and skill effects to unit stats, and sets up the state for each menu
 * category. Units 0 to unitCount-1 form the first side, and unitCount up to enemyCount form the
 * opposing side. unitData holds each unit's chosen action, target and scope, and unitStats holds
 * the paired current and maximum values that effects raise and cap. The list menus share one
 * cursor and firstVisible scroll pair over itemLists, so the cursor helpers and drawItemList must
 * be given the same list index.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameUtil {
    GameCanvas host;
    Party party;
    byte state = 1;
    byte step = 0;
    byte mode;
    short blinkTimer;
    byte selectedUnit = -1;
    String [] menuItems;
    private Image [][] itemIcons;
    private Image [] skillIcons;
    private Image backgroundImage;
    /**
     * Seven lists whose entries are int arrays read as {item id, count}. List 2 is the source that
     * rebuildItemList filters into list 4, and list 0 receives items refunded by resetActionFlags.
     */
    Vector [] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
    byte visibleRows = 4;
    String [] hintLabels;
    byte category;
    Image cursorIcon;
    byte unitCount;
    byte currentUnit;
    byte currentUnit2;
    int enemyCount;
    private byte phase;
    int firstVisible;
    int cursor;
    short [][] frameLayer;
    short [][][] frameLayerTwo;
    Image background2;
    private short [][] unitPositions;
    /**
     * Per-unit action record. The code reads column 2 as the target unit, 4 as the action kind, 5
     * as the id passed to addItem and checked by computeTargetType, 8 and 9 as animation set
     * indexes, 10 as the target scope and 11 as a refund flag.
     */
    byte [][] unitData;
    byte isBoss;
    byte animCounter;
    byte battleFlag;
    byte animPhase;
    private byte sideIndex;
    /**
     * Per-unit values. applyEffect caps column 0 at column 1 and column 2 at column 3, and a unit
     * is treated as alive while column 0 is above zero.
     */
    private int [][] unitStats;
    byte effectType;
    private byte levelSource;
    short [][] currentStats;
    private byte cursorRow;
    private String [] mapNames;
    String [] levelNames;
    String [][] itemNames;
    private String [][] dialogTexts;
    private byte actionCode;
    private byte actionMode;
    private byte attackFlag;
    byte choice;
    private byte activeIndex;
    short [][][] attackTable;
    /**
     * Indexed [acting unit][affected unit]; holds the amount applyAttackResults draws as a
     * floating number.
     */
    int [][] damage;
    private byte [][] comboTable;
    private byte [] accuracy;
    private int [] bonusPercent;
    int [] bonusValues;
    private int levelUpIndex;
    short [][] equipGrid;
    private byte [] equipBytesC;
    private byte [] equipKinds;
    private String [][] itemNames2;
    private byte [] selectedUnits;
    private byte [][] equipSlots;
    private short playerScore0;
    private short playerScore1;
    private short playerScore2;
    private byte aiBytesA;
    private byte reel0Pos;
    private byte randomA;
    private byte reel1Pos;
    private byte randomB;
    private byte phaseAb;
    private byte randomC;
    private short bonusScore;
    private byte prizeCount;
    private byte losses;

    /**
     * Scope 0 or 2 draws one animation on the target from column 2. Scope 3 draws on every living
     * unit of the first side, and any other scope draws on every living unit of the side opposite
     * the actor. The sub-set index is the absolute value of column 9, so a negative value picks
     * the same frames as its positive one.
     */
    private void drawAttackEffects() {
        if (this.unitData[this.currentUnit][10] != 0 && this.unitData[this.currentUnit][10] != 2) {
            if (this.unitData[this.currentUnit][10] == 3) {
                for (int unit = 0; unit < this.unitCount; unit++) {
                    if (this.unitStats[unit][0] > 0) {
                        drawGauge(this.unitData[this.currentUnit][8], GameData.bgAnimSets[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.stageData[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[unit][0], this.unitPositions[unit][1], GameData.stageData[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            } else if (this.currentUnit < this.unitCount) {
                for (int enemy = this.unitCount; enemy < this.enemyCount; enemy++) {
                    if (this.unitStats[enemy][0] > 0) {
                        drawGauge(this.unitData[this.currentUnit][8], GameData.bgAnimSets[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.stageData[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[enemy][0], this.unitPositions[enemy][1], GameData.stageData[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            } else {
                for (int unit2 = 0; unit2 < this.unitCount; unit2++) {
                    if (this.unitStats[unit2][0] > 0) {
                        drawGauge(this.unitData[this.currentUnit][8], GameData.bgAnimSets[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.stageData[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[unit2][0], this.unitPositions[unit2][1], GameData.stageData[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            }
        } else {
            drawGauge(this.unitData[this.currentUnit][8], GameData.bgAnimSets[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.stageData[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], GameData.stageData[0][this.unitData[this.currentUnit][8]][2]);
        }
        // Every target is drawn with the same arguments in one call, and the script advances once,
        // after all of them.
        stepScript(GameData.stageData[0][this.unitData[this.currentUnit][8]], GameData.bgAnimSets[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])]);
    }

    /**
     * computeTargetType must run first, because the phase it sets is the style passed to every
     * drawNumber call below.
     */
    private void applyAttackResults() {
        computeTargetType();
        if (this.unitData[this.currentUnit][4] == 2 && (this.unitData[this.currentUnit][10] == 0 || this.unitData[this.currentUnit][10] == 2)) {
            // Only action kind 2 shows numbers here. Each number sits 36 pixels above the unit's
            // position and rises as blinkTimer grows; for example, blinkTimer 10 puts it 46 pixels
            // above.
            drawNumber(this.graphics, this.unitPositions[this.unitData[this.currentUnit][2]][0], (this.unitPositions[this.unitData[this.currentUnit][2]][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][this.unitData[this.currentUnit][2]]), this.phase, 0);
        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
            if (this.currentUnit < this.unitCount) {
                for (int enemy = this.unitCount; enemy < this.enemyCount; enemy++) {
                    if (this.unitStats[enemy][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[enemy][0], (this.unitPositions[enemy][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][enemy]), this.phase, 0);
                    }
                }
            } else {
                for (int unit = 0; unit < this.unitCount; unit++) {
                    if (this.unitStats[unit][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[unit][0], (this.unitPositions[unit][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][unit]), this.phase, 0);
                    }
                }
            }
        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 3) {
            // With scope 3, an actor on the first side shows numbers over the first side, and an
            // actor on the second side shows them over the second side.
            if (this.currentUnit < this.unitCount) {
                for (int unit2 = 0; unit2 < this.unitCount; unit2++) {
                    if (this.unitStats[unit2][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[unit2][0], (this.unitPositions[unit2][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][unit2]), this.phase, 0);
                    }
                }
            } else {
                for (int enemy2 = this.unitCount; enemy2 < this.enemyCount; enemy2++) {
                    if (this.unitStats[enemy2][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[enemy2][0], (this.unitPositions[enemy2][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][enemy2]), this.phase, 0);
                    }
                }
            }
        }
        // Only second-side actors reach this. Kind 2 with column 9 equal to 7 or 5 writes 30 and a
        // second value into one pair of the target's attackTable slots. It does so only while the
        // target's [1][4] slot is zero, and effect 13 in applyEffect sets that slot to 3.
        if (this.currentUnit >= this.unitCount) {
            if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][9] == 7 && this.attackTable[this.unitData[this.currentUnit][2]][1][4] == 0) {
                this.attackTable[this.unitData[this.currentUnit][2]][0][1] = 30;
                this.attackTable[this.unitData[this.currentUnit][2]][1][1] = 3;
            } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][9] == 5 && this.attackTable[this.unitData[this.currentUnit][2]][1][4] == 0) {
                this.attackTable[this.unitData[this.currentUnit][2]][0][3] = 30;
                this.attackTable[this.unitData[this.currentUnit][2]][1][3] = 2;
            }
        }
    }

    /**
     * Each zone reads one resource holding two string arrays in a fixed order, map names first and
     * level names second. readPos is reset before parsing so reading starts at the beginning of
     * the new bytes. Zones other than 0 and 1 leave both arrays unchanged.
     */
    final void loadQuests(int zone) {
        if (zone == 0) {
            byte[] bytes = readResource("renwu/zhuxianrenwu");
            this.readPos = 0;
            this.mapNames = readStringArray(bytes);
            this.levelNames = readStringArray(bytes);
            return;
        }
        if (zone == 1) {
            byte[] bytes2 = readResource("renwu/fenzhirenwu");
            this.readPos = 0;
            this.mapNames = readStringArray(bytes2);
            this.levelNames = readStringArray(bytes2);
        }
    }

    /**
     * Replaces party.dialogBox with the text at dialogTexts[tab][textIndex]. Style 0 passes 40,
     * 162, 152 and any other style passes 24, 162, 180, and the box always shows three lines.
     */
    private void showDialogText(int textIndex, int tab, int style) {
        String text = this.dialogTexts[tab][textIndex];
        if (style == 0) {
            this.party.dialogBox = new TextBox(text, false, 40, 162, 152);
        } else {
            this.party.dialogBox = new TextBox(text, false, 24, 162, 180);
        }
        this.party.dialogBox.setVisibleLines(3);
    }

    /**
     * Category 6 sets state -92 and category 5 sets state -91; both reset their counters and
     * random values before initRandomSlots. Category 4 sets state 100 with choice 1 and a party
     * sleep timer of 30. Any other category becomes the menu in state -19.
     */
    final void initMenu() {
        if (this.category == 6) {
            this.state = (byte) -92;
            this.cursorIcon = this.host.loadImage("/war/finger.png");
            loadSpriteSheets();
            initRandomSlots();
            this.prizeCount = (byte) 0;
            this.losses = (byte) 0;
            this.step = (byte) 0;
            this.blinkTimer = (short) 0;
            this.bonusScore = (short) 1;
        } else if (this.category == 5) {
            this.equipSlots = new byte[][]{new byte[]{10, 1}, new byte[]{10, 1}, new byte[]{10, 1}};
            this.playerScore0 = (short) 0;
            this.playerScore1 = (short) 0;
            this.playerScore2 = (short) 0;
            this.bonusScore = (short) 0;
            int spinCount1 = 3;
            this.randomA = (byte) GameCanvas.randomInt(3);
            int spinCount2 = 3;
            this.randomB = (byte) GameCanvas.randomInt(3);
            int spinCount3 = 3;
            this.randomC = (byte) GameCanvas.randomInt(3);
            this.reel0Pos = (byte) 0;
            this.reel1Pos = (byte) 0;
            this.phaseAb = (byte) 0;
            this.state = (byte) -91;
            // Leaders other than 29 and 42 keep whatever selectedUnits held before.
            if (this.party.leaderId == 29) {
                this.selectedUnits =new byte []  {28, 26, 23, 27, 11};
            } else if (this.party.leaderId == 42) {
                this.selectedUnits = new byte[]{22, 20, 16, 19, 21};
            }
            initRandomSlots();
            this.step = (byte) 0;
            this.blinkTimer = (short) 0;
        } else if (this.category == 4) {
            this.state = (byte) 100;
            this.choice = (byte) 1;
            this.step = (byte) 0;
            this.party.sleepTimer = 30;
        } else {
            // Shop menu: the category's own action, then sell and leave
            String[] commands = {"购  买", "购  买", "锻  造", "缝  纫", "出  售", "离  开"};
            this.state = (byte) -19;
            // The category indexes commands directly, so only categories 0 to 3 pick an action
            // label, and categories 0 and 1 share the same label. For example, category 2 yields
            // three entries: commands[2], commands[4], commands[5].
            this.menuItems = new String[]{commands[this.category], commands[4], commands[5]};
        }
    }

    /**
     * Rows 0-2 of comboTable map to 15, rows 3-5 to 7, and anything else to 10. Rows are tested in
     * the order 0, 3, 1, 4, 2, 5, so a coordinate listed in both row 1 and row 3 returns 7. For
     * example, if row 4 is {2, 5}, getZoneCode(2, 5) returns 7.
     */
    private byte getZoneCode(int x, int y) {
        for (int k = 0; k < 3; k++) {
            if (x == this.comboTable[k][0] && y == this.comboTable[k][1]) {
                return (byte) 15;
            }
            if (x == this.comboTable[k + 3][0] && y == this.comboTable[k + 3][1]) {
                return (byte) 7;
            }
        }
        return (byte) 10;
    }

    /**
     * Sets phase, the style for floating numbers. Kind 1 and single-target kind 2 give 3 when the
     * target's accuracy entry equals 12, and 0 otherwise. Kind 2 with scope 2 or 3 gives 1, and
     * kind 3 gives 1 or 2 by item id. Any unlisted case leaves phase at its previous value.
     */
    private void computeTargetType() {
        l1:    switch (this.unitData[this.currentUnit][4]) {
            case 1:
                if (this.accuracy[this.unitData[this.currentUnit][2]] == 12) {
                    this.phase = (byte) 3;
                    return;
                } else {
                    this.phase = (byte) 0;
                    return;
                }
            case 2:
                switch (this.unitData[this.currentUnit][10]) {
                    case 0:
                        if (this.accuracy[this.unitData[this.currentUnit][2]] == 12) {
                            this.phase = (byte) 3;
                            break l1;
                        } else {
                            this.phase = (byte) 0;
                            break l1;
                        }
                    case 1:
                        if (this.currentUnit < this.unitCount) {
                            // Each iteration overwrites phase, so the result reflects only the
                            // last unit of the opposing side, alive or not.
                            for (int enemy = this.unitCount; enemy < this.enemyCount; enemy++) {
                                if (this.accuracy[enemy] == 12) {
                                    this.phase = (byte) 3;
                                } else {
                                    this.phase = (byte) 0;
                                }
                            }
                            break l1;
                        } else {
                            for (int unit = 0; unit < this.unitCount; unit++) {
                                if (this.accuracy[unit] == 12) {
                                    this.phase = (byte) 3;
                                } else {
                                    this.phase = (byte) 0;
                                }
                            }
                            break l1;
                        }
                    case 2:
                    case 3:
                        this.phase = (byte) 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Item ids 0-2 and 8, 9, 13 give 1, and ids 4-6 give 2. The cases 8, 9 and 13
                // break out of the switch to the assignment below.
                switch (this.unitData[this.currentUnit][5]) {
                    case 0:
                    case 1:
                    case 2:
                        this.phase = (byte) 1;
                        return;
                    case 4:
                    case 5:
                    case 6:
                        this.phase = (byte) 2;
                        return;
                    case 8:
                    case 9:
                    case 13:
                        break;
                    default:
                        return;
                }
                this.phase = (byte) 1;
                return;
            default:
                return;
        }
    }

    /**
     * Applies effect to stats[unit]. When record is 1, it stores the shown amount in damage, and
     * in bonusValues for the second column. The percentage effects use bonusPercent[effect].
     */
    private void applyEffect(int[][] stats, int unit, int effect, int record) {
        switch (effect) {
            case 0:
            case 1:
            case 2:
                if (stats[unit][0] > 0) {
                    // Adds a percentage of column 1 plus a flat 100, then caps at column 1. For
                    // example, column 1 of 500 with bonusPercent 20 adds 100 + 100 = 200. Units at
                    // zero or below are unchanged.
                    stats[unit][0] = stats[unit][0] + ((stats[unit][1] * this.bonusPercent[effect]) / 100) + 100;
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                }
                if (record == 1) {
                    // The recorded amount is stored against the actor's target from column 2
                    // rather than against unit. It is the full amount even when the cap cut the
                    // gain.
                    this.damage[this.currentUnit][this.unitData[this.currentUnit][2]] = ((stats[unit][1] * this.bonusPercent[effect]) / 100) + 100;
                    return;
                }
                return;
            case 3:
                if (stats[unit][0] > 0) {
                    // Column 0 is set to column 1 outright, and column 2 gains 60 percent of
                    // column 3. For example, column 3 of 200 adds 120 before the cap.
                    stats[unit][0] = stats[unit][1];
                    stats[unit][2] = stats[unit][2] + ((stats[unit][3] * 60) / 100);
                    if (record == 1) {
                        this.damage[this.currentUnit][unit] = stats[unit][1];
                        this.bonusValues[unit] = (stats[unit][3] * 60) / 100;
                    }
                    if (stats[unit][2] > stats[unit][3]) {
                        stats[unit][2] = stats[unit][3];
                        return;
                    }
                    return;
                }
                return;
            case 4:
            case 5:
            case 6:
                if (stats[unit][0] > 0) {
                    // Same rule as effects 0-2, applied to column 2 and capped by column 3.
                    stats[unit][2] = stats[unit][2] + ((stats[unit][3] * this.bonusPercent[effect]) / 100) + 100;
                    if (stats[unit][2] > stats[unit][3]) {
                        stats[unit][2] = stats[unit][3];
                    }
                }
                if (record == 1) {
                    this.damage[this.currentUnit][this.unitData[this.currentUnit][2]] = ((stats[unit][3] * this.bonusPercent[effect]) / 100) + 100;
                    return;
                }
                return;
            case 7:
                if (stats[unit][0] > 0) {
                    stats[unit][2] = stats[unit][3];
                    stats[unit][0] = stats[unit][0] + ((stats[unit][1] * 60) / 100);
                    if (record == 1) {
                        this.damage[this.currentUnit][unit] = stats[unit][3];
                        this.bonusValues[unit] = (stats[unit][1] * 60) / 100;
                    }
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                        return;
                    }
                    return;
                }
                return;
            case 8:
            case 9:
                // Only acts on units at zero or below, adding the percentage without the flat 100.
                // For example, column 1 of 400 at 25 percent restores 100. The unitData and
                // levelLayouts writes below run whether or not the unit was at zero.
                if (stats[unit][0] <= 0) {
                    stats[unit][0] = stats[unit][0] + ((stats[unit][1] * this.bonusPercent[effect]) / 100);
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                }
                if (record == 1) {
                    this.damage[this.currentUnit][this.unitData[this.currentUnit][2]] = (stats[unit][1] * this.bonusPercent[effect]) / 100;
                }
                this.unitData[unit][1] = 0;
                this.unitData[unit][4] = 6;
                GameData.levelLayouts[0][this.unitData[unit][3]][0] = 0;
                return;
            case 10:
                if (stats[unit][0] > 0) {
                    // Both columns gain the same percentage of their maximum, and each is capped
                    // separately.
                    stats[unit][0] = stats[unit][0] + ((stats[unit][1] * this.bonusPercent[effect]) / 100);
                    stats[unit][2] = stats[unit][2] + ((stats[unit][3] * this.bonusPercent[effect]) / 100);
                    if (record == 1) {
                        this.damage[this.currentUnit][unit] = (stats[unit][1] * this.bonusPercent[effect]) / 100;
                        this.bonusValues[unit] = (stats[unit][3] * this.bonusPercent[effect]) / 100;
                    }
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                    if (stats[unit][2] > stats[unit][3]) {
                        stats[unit][2] = stats[unit][3];
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (stats[unit][0] > 0) {
                    // Fixed gain of 50 to both columns, each capped.
                    stats[unit][0] = stats[unit][0] + 50;
                    stats[unit][2] = stats[unit][2] + 50;
                    if (record == 1) {
                        this.damage[this.currentUnit][unit] = 50;
                        this.bonusValues[unit] = 50;
                    }
                    if (stats[unit][0] > stats[unit][1]) {
                        stats[unit][0] = stats[unit][1];
                    }
                    if (stats[unit][2] > stats[unit][3]) {
                        stats[unit][2] = stats[unit][3];
                        return;
                    }
                    return;
                }
                return;
            case 13:
                // Setting the target's [1][4] slot to 3 blocks the kind-2 writes in
                // applyAttackResults for that target while the slot stays non-zero. The shown
                // amount is 3.
                this.attackTable[unit][1][4] = 3;
                this.attackTable[unit][0][4] = 0;
                this.damage[this.currentUnit][unit] = 3;
                return;
            default:
                return;
        }
    }

    /**
     * The refund must run before the clear. Each first-side unit whose column 11 is 1 gets one of
     * its column-5 item added back to list 0. Column 11 is then cleared for every row of unitData,
     * both sides included.
     */
    private void resetActionFlags() {
        for (int unit = 0; unit < this.unitCount; unit++) {
            if (this.unitData[unit][11] == 1) {
                addItem(0, this.unitData[unit][5], 1);
            }
        }
        for (int unit2 = 0; unit2 < this.unitData.length; unit2++) {
            this.unitData[unit2][11] = 0;
        }
    }

    /**
     * Side 0 acts only for category 2 with a non-empty list 2, showing itemNames2[1][id - 31] for
     * ids 31 to 33 at the cursor. Any other side first picks equipGrid row 0 when the active
     * slot's level byte is 0 or 2, and row 1 otherwise.
     */
    private void selectRow(int side) {
        if (side == 0) {
            if (this.itemLists[2].size() > 0) {
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 31) {
                    this.party.dialogBox = new TextBox(this.itemNames2[1][0], false, 40, 162, 152);
                }
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 32) {
                    this.party.dialogBox = new TextBox(this.itemNames2[1][1], false, 40, 162, 152);
                }
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 33) {
                    this.party.dialogBox = new TextBox(this.itemNames2[1][2], false, 40, 162, 152);
                }
                // Three visible lines are set only when one of the three boxes above was created.
                if (this.category == 2 && (((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 31 || ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 32 || ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 33)) {
                    this.party.dialogBox.setVisibleLines(3);
                    return;
                }
                return;
            }
            return;
        }
        if (this.party.levelBytes[this.party.activeSlot] == 0 || this.party.levelBytes[this.party.activeSlot] == 2) {
            this.sideIndex = (byte) 0;
        } else {
            this.sideIndex = (byte) 1;
        }
        // For slot 3, ids 31 to 33 at the cursor show their itemNames2[1] text. The id 0 entry
        // instead describes the item already in the slot, using itemNames2[0].
        if (this.levelUpIndex == 3) {
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 31) {
                this.party.dialogBox = new TextBox(this.itemNames2[1][0], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 32) {
                this.party.dialogBox = new TextBox(this.itemNames2[1][1], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 33) {
                this.party.dialogBox = new TextBox(this.itemNames2[1][2], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.sideIndex][this.levelUpIndex] == 31) {
                this.party.dialogBox = new TextBox(this.itemNames2[0][0], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.sideIndex][this.levelUpIndex] == 32) {
                this.party.dialogBox = new TextBox(this.itemNames2[0][1], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.sideIndex][this.levelUpIndex] == 33) {
                this.party.dialogBox = new TextBox(this.itemNames2[0][2], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.sideIndex][this.levelUpIndex] != 0) {
                this.party.dialogBox.setVisibleLines(3);
            }
        }
    }

    /**
     * Rebuilds list 4 from list 2. A placeholder entry {0, 1} always comes first, then every list
     * 2 entry whose equipBytesC value equals kind, copied with its id and count. For example, list
     * 2 holding {31, 2} and {40, 1}, with only id 31 of that kind, yields {0, 1}, {31, 2}.
     */
    private void rebuildItemList(int kind) {
        this.itemLists[4].removeAllElements();
        addItem(4, 0, 1);
        // Returning here still leaves the placeholder, so list 4 is never empty after this call.
        if (this.itemLists[2].size() <= 0) {
            return;
        }
        for (int i = 0; i < this.itemLists[2].size(); i++) {
            if (this.equipBytesC[(byte) ((int[]) this.itemLists[2].elementAt(i))[0]] == kind) {
                addItem(4, (byte) ((int[]) this.itemLists[2].elementAt(i))[0], (byte) ((int[]) this.itemLists[2].elementAt(i))[1]);
            }
        }
    }

    /**
     * Draws up to four names centered at x 148, rows 19 pixels apart from y 175. Pages 0 and 2
     * read equipGrid row 0 and other pages read row 1, and id 0 slots are skipped.
     */
    private void drawItemNames(int page) {
        this.graphics.setColor(3284998);
        for (int row = 0; row < 4; row++) {
            if (page == 0 || page == 2) {
                if (this.equipGrid[0][row] != 0) {
                    this.graphics.drawString(this.itemNames[2][this.equipGrid[0][row]], 148, 174 + (row * 19) + 1, 17);
                }
            } else if (this.equipGrid[1][row] != 0) {
                this.graphics.drawString(this.itemNames[2][this.equipGrid[1][row]], 148, 174 + (row * 19) + 1, 17);
            }
        }
    }

    /**
     * Wrapping from the first entry moves to the last and scrolls so the final page is full. For
     * example, 6 entries and 4 visible rows give cursor 5 and firstVisible 2.
     */
    private void moveCursorUp(int list) {
        if (this.cursor != 0) {
            this.cursor--;
        } else {
            this.cursor = (byte) (this.itemLists[list].size() - 1);
            this.firstVisible = (byte) (this.itemLists[list].size() >= this.visibleRows ? this.itemLists[list].size() - this.visibleRows : 0);
        }
        // Keeps the window scrolled so the cursor never sits above the first visible row.
        if (this.cursor < this.firstVisible) {
            this.firstVisible = this.cursor;
        }
    }

    /**
     * Wrapping from the last entry returns to the top. Otherwise the window scrolls one row when
     * the cursor passes the bottom; for example, cursor 4 with firstVisible 0 and 4 rows makes
     * firstVisible 1.
     */
    private void moveCursorDown(int list) {
        if (this.cursor != this.itemLists[list].size() - 1) {
            this.cursor++;
        } else {
            this.cursor = 0;
            this.firstVisible = 0;
        }
        if (this.cursor >= this.visibleRows + this.firstVisible) {
            this.firstVisible = (this.cursor - this.visibleRows) + 1;
        }
    }

    /**
     * Works over itemNames[list] rather than itemLists, and list 0 leaves its last name out of the
     * range. The dialog text for the new cursor is shown afterwards.
     */
    private void selectPrevious(int list) {
        int spare = 0;
        if (list == 0) {
            spare = 1;
        }
        // The post-decrement tests the old value, so only a cursor at 0 wraps. For example,
        // itemNames[0] of length 8 wraps to 6 with firstVisible 3.
        if (this.cursor-- == 0) {
            this.cursor = (byte) ((this.itemNames[list].length - 1) - spare);
            this.firstVisible = (byte) ((this.itemNames[list].length - spare) >= this.visibleRows ? (this.itemNames[list].length - spare) - this.visibleRows : 0);
        }
        if (this.cursor < this.firstVisible) {
            this.firstVisible = this.cursor;
        }
        showDialogText(this.cursor, this.category, 1);
    }

    private void selectNext(int list) {
        int spare = 0;
        if (list == 0) {
            spare = 1;
        }
        // The old value is compared with the last selectable index, so the cursor wraps to 0 only
        // when it was already on that name.
        if (this.cursor++ == (this.itemNames[list].length - 1) - spare) {
            this.cursor = 0;
            this.firstVisible = 0;
        }
        if (this.cursor >= this.visibleRows + this.firstVisible) {
            this.firstVisible = (this.cursor - this.visibleRows) + 1;
        }
        showDialogText(this.cursor, this.category, 1);
    }

    /**
     * Draws up to visibleCount rows, 20 pixels apart, from firstIndex. selectedIndex is
     * highlighted with frame 14 for lists 0, 1 and 4, and frame 17 for lists 3, 5 and 6; list 2
     * rows get no frame. Names come from names[item id].
     */
    private void drawItemList(Vector [] vectors,int listIndex, int x, int y, int visibleCount, int firstIndex, int selectedIndex, String []names, String emptyText) {
        int spare = 0;
        this.graphics.setColor(0);
        if (vectors[listIndex].size() > 0) {
            for (byte slot = (byte) firstIndex; slot < firstIndex + visibleCount && slot < vectors[listIndex].size(); slot++) {
                if (slot == selectedIndex) {
                    if (listIndex == 0 || listIndex == 1 || listIndex == 4) {
                        drawFrame(this.graphics, this.background2, this.frameLayer, this.frameLayerTwo, 14, 120, y + ((slot - firstIndex) * 20) + 160 - 144, 0);
                    } else if (listIndex == 3 || listIndex == 5 || listIndex == 6) {
                        drawFrame(this.graphics, this.background2, this.frameLayer, this.frameLayerTwo, 17, 120, y + ((slot - firstIndex) * 20) + 160 - 144, 0);
                    }
                }
                byte itemId = (byte) ((int[]) vectors[listIndex].elementAt(slot))[0];
                drawOutlinedText(names[itemId], x, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 16777215, 0, 1);
                if (listIndex == 3) {
                    // When levelSource is 0, the level table row comes from the unit's own column
                    // 0; otherwise it comes from the party's active slot level byte.
                    if (this.levelSource == 0) {
                        this.graphics.drawString(String.valueOf(this.currentStats[this.unitData[this.currentUnit2][0]][itemId]) + " 级", 152, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 0);
                    } else {
                        this.graphics.drawString(String.valueOf(this.currentStats[this.party.levelBytes[this.party.activeSlot]][itemId]) + " 级", 152, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 0);
                    }
                } else if (listIndex == 0 || listIndex == 1) {
                    // The count is right-aligned at x 178 and the icon left-aligned at x 58, both
                    // anchored to the row's bottom edge.
                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(((int[]) vectors[listIndex].elementAt(slot))[1]), 178, (y + 1 + 27 + ((slot - firstIndex) * 20)) - 3, 40);
                    this.graphics.drawImage(this.itemIcons[listIndex][itemId], 58, (y + 2 + 24 + ((slot - firstIndex) * 20)) - 1, 36);
                } else if (listIndex == 4 && itemId != 0) {
                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(((int[]) vectors[listIndex].elementAt(slot))[1]), 178, (y + 1 + 27 + ((slot - firstIndex) * 20)) - 3, 40);
                    this.graphics.drawImage(this.skillIcons[this.equipKinds[itemId]], 58, (y + 2 + 24 + ((slot - firstIndex) * 20)) - 1, 36);
                }
            }
            return;
        }
        // An empty list shows emptyText instead, placed lower on screen for lists 5 and 6.
        if (listIndex == 5 || listIndex == 6) {
            this.graphics.drawString(emptyText, 120, 158, 17);
        } else {
            this.graphics.drawString(emptyText, 120, 112, 17);
        }
    }
}
