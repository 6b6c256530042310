/*
 * Holds the state and resources of a MIDP game scene as fields that other code reads and writes
 * directly. The constructor loads the scene's images through the GameCanvas it is given and keeps
 * that canvas as host. createParty makes a Party bound to this scene and gives it its own
 * off-screen image and Graphics. returnToTitle writes into the host's shared screenState field.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameScene extends GameUtil {
    /**
     * When 1, confirming the flee command (ring command 5) only shows a refusal message, and the
     * turn does not advance. When nonzero, stepScript does not set the status entries that
     * commands 3 and 5 would otherwise write into attackTable. When zero at the end of a won
     * battle (state -41), the party's selected slot gets its first flag byte set to -1; any other
     * value leaves the slot untouched.
     */
    byte fleeBlocked = 0;
    RecordStore saveStore;
    // canvas used to load images and play sounds
    GameCanvas host;
    // player party; members holds the unit ids
    Party party;
    /**
     * Mode code read by update; a value with no case leaves only the shared tail at the end of
     * update running. Selects the paint branch; negative and positive codes each name one screen,
     * and an unmatched value draws nothing for that frame.
     */
    byte state = 1;
    /**
     * Sub-phase within the current mode, and its meaning depends on state; in -92, for example, 1
     * is the countdown, 2 the swaps, 4 the pause between rounds and 5 the payout.
     */
    byte step = 0;
    byte mode;
    private byte levelIndex;
    /**
     * Highlighted row in menuItems; on the detail page it also places the highlight frame and
     * picks one of three hints, so it must stay within 0 to 2 there.
     */
    byte menuIndex;
    byte drawFlag = 0;
    /**
     * General frame counter shared by many screens. It sets how far damage numbers have risen, how
     * many level-up rows are shown, how far the credits and transition bars have moved, and the
     * frame index of the change animation.
     */
    short blinkTimer;
    /**
     * Set by LoadThread as each section loads and back to -1 when it ends; startBattle starts a
     * LoadThread only while it is -1.
     */
    byte loadStep = -1;
    /**
     * Raw cash amount; addCash scales its argument by 100, while canAfford scales its price by
     * only 10.
     */
    int cash = 0;
    String[] menuItems;
	/**
	 * Highlighted entry on the state-40 option screen. The handler keeps it between 0 and
	 * menuItems.length - 1 without wrapping. Row drawn highlighted by drawMenu; -1 matches no row
	 * index, so no row is highlighted.
	 */
	byte optionIndex = -1;
    private RecordStore dataStore;
    private Image levelUpImage = null;

    Image[] icons;
    private Image[][] itemIcons;
    private Image[] equipmentIcons;

    /**
     * Used by drawDigits as a strip of 8x10 glyphs: digits 0 to 9 at x = digit*8, and '/' at x =
     * 80.
     */
    private Image digitStrip;
    private Image[] coloredDigits;
    private Image coinIcon;
    private Image arrowImage;
    Image miniGameImage = null;
    private Image cornerImage;
    Image sheet = null;
    /**
     * Seven lists whose elements are int arrays: element 0 is an id into a name or price table and
     * element 1 is a count or progress value. Indices 0 to 2 are shop categories, 3 is magic, 4 is
     * equipment, and 5 and 6 are the two quest lists. The save in state 100 writes indexes 0 to 3,
     * 5 and 6 under ids 3 to 6, 15 and 16, and does not write index 4.
     */
    Vector[] itemLists = new Vector[]{new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
    /**
     * Number of list rows a page shows; starts at 4 and the shop and forge openers lower it to 3.
     * The cursor helpers and the forge scrolling keep cursor inside firstVisible .. firstVisible +
     * visibleRows - 1.
     */
    byte visibleRows = 4;
    // level below which experience bonuses apply
    private byte expBonusLevelCap = 60;
    private String[] thankYouTexts = new String[]{"吾既去", "君莫怜", "独一行清泪", "笑意嫣然", "感谢您选择《聊斋3媚狐传》", "感谢您对正版游戏的支持", "您的支持是我们最大的动力", "我们会一直努力下去", "期待与您的下次相见"};
    private byte savedCategory = 0;
    public int keyCode;
    short[][] battleParts;
    short[][][] battleFrames;
    Image background = null;
    /**
     * Nine frame sequences of different lengths, each byte a frame number. Code that steps through
     * a row must bound the step by that row's own length: row 0 has one entry and row 1 has
     * twelve. Some rows replay a tail, such as row 1 repeating 5, 6, 7 after 8. Rows 5 and 8 count
     * down and end on 0.
     */
    private byte[][] animTable = new byte[][]{{0}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7}, {0, 9, 10, 11, 12, 13, 14, 15, 16, 13, 14, 15, 16},
            {7}, {17, 18, 19, 20, 21, 13, 14, 15, 16, 13, 14, 15, 16}, {4, 3, 2, 1, 0}, {16}, {21, 20, 19, 18, 17, 8, 7, 6, 5, 4, 8, 7, 6, 5, 4}, {12, 11, 10, 9, 0}};
    private byte animIndex = 0;
    private byte animStep = 0;
    /**
     * Blocking countdown: while it is non-zero the tail of update decrements it and returns early,
     * and many branches advance only when it reads zero. While above zero, handleKey ignores every
     * key until animCounter reaches 10. Some handlers also test it to block input during an
     * animation.
     */
    byte busy;
    String[] hintLabels;
    /**
     * Every entry is 0 or 1, so a lookup here gives a yes/no flag for the index used.
     */
    byte[] encounterMaps = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0,
            0, 0, 0, 0};
    byte category;
    private Image[] buffIcons = null;
    /**
     * Two rows of two packed RGB ints, in the single-int form that Graphics.setColor accepts.
     */
    private int[][] barColors = new int[][]{{14498863, 12397601}, {3133405, 1741226}};
    private String[] statLabels = new String[]{"命", "心", "攻", "防", "经验"};
    Image cursorIcon = null;
    /**
     * Number of player-side units; the player side occupies indices 0 to unitCount-1 in every
     * per-unit array.
     */
    byte unitCount;
    /**
     * Index of the unit now acting; playTurn resumes its scan from here, so at most one unit is
     * processed per call.
     */
    byte currentUnit;
    byte currentUnit2 = -1;
    private byte allyTarget;
    private byte enemyTarget;
    private Image[] memberImages;
    private byte lowHpSkillUsed;
    /**
     * Counts enemy turns; a skill with id 5 is allowed only when this is a multiple of 3.
     */
    private byte actionCount;
    private boolean battleActive = true;
    private boolean enemiesDefeated;
    private boolean playerDefeated;
    private boolean anyDead;
    /**
     * Total unit count, not the enemy count alone: enemies occupy indices unitCount to
     * fighterCount-1.
     */
    int fighterCount;
    private short[][] debuffParts;
    private short[][][] debuffFrames;
    private Image debuffIcon;
    /**
     * Rebuilt by playTurn with exactly as many entries as there are living units: the opposing
     * side's units during a turn, or both sides in the pending-effects pass.
     */
    private byte[] activeUnits;
    private boolean hasPendingEffects;
    private byte numberStyle = 0;
    /**
     * Index of the first list row on the current page; passed with cursor to the list drawers so
     * only visibleRows rows from here are drawn. `clampCursor` only ever moves it up to the
     * cursor, never down.
     */
    int firstVisible;
    /**
     * Absolute index of the highlighted entry in the current list, not relative to firstVisible,
     * so it indexes itemLists elements and price rows directly.
     */
    int cursor;
    /**
     * windowParts and windowFrames are the frame tables passed with windowImage to drawFrame for
     * all menu windows; the frame index argument picks which window shape is drawn.
     */
    short[][] windowParts;
    short[][][] windowFrames;
    Image windowImage;
    private Image[] commandIcons;
    /**
     * Index of the command shown at ring position 0, the top. Position i shows command (topCommand + i)
     * mod 7.
     */
    private byte topCommand = 0;
    /**
     * Seven ring positions relative to the centre (120, 134), scaled to 80% on first use.
     */
    private byte[][] orbitOffsets;
    /**
     * For each position, the vector from its neighbour to itself; handleCommandKey fills it in and
     * drawCommandRing scales it by orbitTimer/3 to slide the icons.
     */
    private short[][] orbitDeltas;
    /**
     * Counts down from 3 after a rotation key. Because drawCommandRing decrements it before drawing,
     * the slide is drawn at 2/3, then 1/3, then 0 of each delta.
     */
    private byte orbitTimer = 0;
    private byte ringCommand = 0;
    /**
     * Indexed by topCommand. When the entry is true and the ring is at rest, the top icon blinks.
     */
    private boolean[] enabledFlags = new boolean[]{true, true, true, true, true, true, true};
    /**
     * Screen position per unit: [0] is x and [1] is y, used to place damage numbers and the target
     * cursor above each unit.
     */
    private short[][] unitPositions;
    /**
     * Per-unit battle record indexed by fight slot; the code reads column 0 as unit id, 1 as
     * animation number (sign gives facing), 2 as target slot, 3 as sprite slot in GameData, 4 and
     * 10 as action kind and all-targets flag, 6 as skill, 8 as magic animation slot.
     */
    byte[][] unitData;
    byte isBoss = 0;

    /**
     * Maps an index to a sprite id. Indices 0 to 2 map to themselves, indices 3 to 34 map in pairs
     * to ids 3 to 18, and the last six map singly to ids 19 to 24. For example, index 5 gives 4
     * and index 35 gives 19, so the mapping is not a plain division.
     */
    private byte[] spriteIds = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
    // position of the acting unit before it moved to its target
    private short savedX = 0;
    private short savedY = 0;
    // animation counter for the text banner
    byte animCounter = 0;
    private String transformHint = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
    String[] stageNames;

    byte battleFlag = 1;
    byte animPhase = 0;
    private byte heroEquipRow = 0;
    /**
     * Set whenever a party slot holding 2 is rewritten to 0 while the unit picker is drawn.
     */
    private boolean dropped = false;
    /**
     * Row 0 holds flags and row 1 the matching unit ids; a flag of 1 selects that id for extraIds.
     */
    byte[][] heroTable = new byte[][]{{0, 1}, {0, 1}};

    // level of each unit id
    byte[] levels = new byte[]{1, 1};

    /**
     * Indexed by hero id; column 0 is loaded into unitStats column 0 and column 1 into unitStats
     * column 2 when units are built.
     */
    short[][] savedPools = new short[][]{{60, 48}, {70, 36}};
    // current experience of each unit id
    short[] experience = new short[]{0, 0};
    byte[] enemyLevels = null;

    /**
     * One row of 9 ints per battle slot. Columns 0/1 and 2/3 are current/maximum pairs (HP is
     * clamped to column 1), columns 4 and 5 come from the growth formulas, and column 8 holds the
     * level.
     */
    private int[][] unitStats;
    // experience gained in the current fight
    int expGain;
    private int moneyReward = 0;
    private Image changeImage = null;
    byte[] portraitIndex = new byte[]{0, 1, 2};

    /**
     * Equipment sums per row and stat, written by computeTotals.
     */
    int[][] bonusStats = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    private byte[] unitTypes;// 敌方单位类型
    private byte[][] classGrowth;
    private byte[] unitElements;
    private short[] expByLevel;
    private short[] moneyByLevel;
    // experience needed to leave each level
    private int[] expThresholds;
    private short[][] changeParts;
    private short[][][] changeFrames;
    private String[] classNames;
    /**
     * Unit ids queued for the level-up screen; levelUpIndex (state -71) or levelIndex (state -40)
     * picks the one shown.
     */
    byte[] levelUpUnits = null;
    private byte[] extraIds;
    private Image[] arrowIcons;
    /**
     * Indexed by unit type: [0] holds skill ids (-1 in [0][0] means no skills), [1] holds roll
     * thresholds out of 100, and [2] holds base values per skill slot for enemies.
     */
    private short[][][] enemySkills;
    /**
     * Indexed by unit, then by classLevels minus one, then by row, giving pairs of [magicNames
     * index, level] listed on the class-change screens.
     */
    private byte[][][][] levelUpTable;
    private byte[][] heroSpells;
    private byte[] magicBytesA;
    private byte[] spellScopes;
    /**
     * Skill cost table: row is the skill from unitData column 6, column is that skill's level
     * minus 1.
     */
	private short[][] spellCosts;
    /**
     * Indexed [slot][level - 1], where the level is the 1-based value from
     * spellLevels[type][slot].
     */
    private short[][] spellPower;
    private String[][] spellTextParts;
    String[] magicNames;
    /**
     * Units whose level is a multiple of five below 46 that matches their class level;
     * applyUpgrades consumes it.
     */
    private byte[] evolvableIds;
    /**
     * A unit qualifies for evolvableIds when its level equals this value times 5 and is below 46.
     */
    byte[] classLevels = new byte[]{1, 1, 1};

    /**
     * effectType, effectValue and effectActive drive a screen shake: while active with type 1,
     * paint offsets the whole frame by effectValue % 2. Flash kind taken from a script entry with
     * code 1 to 4; 2, 3 and 4 fill the screen in the draw methods.
     */
    byte effectType = -1;
    byte effectValue = 0;
    boolean effectActive = false;
    boolean soundOn = false;

    byte rowA = -1;
    byte pageIndex = 0;
    byte rowC = 0;
    private boolean fadeIn = false;
    private boolean fadeDone = false;
    private byte levelSource = 0;
    private byte menuSub = 0;

	/**
	 * Spell level per unit id and spell; 1-based, so the code subtracts 1 before indexing the cost
	 * and power tables. Rows indexed by hero id; applyUpgrades writes upgrade values into it and
	 * then copies row 0 into row 2.
	 */
    short[][] spellLevels = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    Image effectImage = null;
    short[][] effectParts;
    short[][][] effectFrames;
    /**
     * Set when a script reaches a code 5 entry; while true, the draw methods paint the effect
     * sprite on the target or targets.
     */
    private boolean effectPlaying = false;
    private byte effectStep = 0;
    /**
     * Row 0 holds effect frames used for party actions and for enemy all-target actions, row 1 for
     * enemy single-target actions; effectStep selects the column.
     */
    private byte[][] frameIndices = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
    private String[] questTitles;
	String[] logTexts;
    boolean messageDone;
    byte logPage;

    private byte[][][] forgeRecipes;
	private byte[][] forgeItems;
    /**
     * Price per unit, indexed by shop category and item id; selling pays a quarter of it.
     */
    private int[][] prices;
    String[][] itemNames;
    private String[][] itemDescriptions;
    private byte forgeSlot;
    private byte actionMode = 0;
    private byte shopOrigin = 1;
    private byte itemTab = 0;
    byte reviveMode = 0;
    /**
     * Per party unit, the 25% boost that command 4 added to unitStats[unit][5], kept so that the
     * back key can subtract it again. At round end in state -51 each one is subtracted from
     * unitStats[i][5] and then zeroed.
     */
    short[] defendBoost = null;
    private byte pendingPassDone;
    /**
     * Indexed [slot][0 or 1][status]; drawUnitStatus shows status icon k whenever [slot][1][k] is
     * nonzero. attackTable[unit][1][k] is a countdown and attackTable[unit][0][k] is the value it
     * keeps alive; updateBuffs steps both and drawUnitEffects reads the countdowns.
     */
    short[][][] attackTable = null;
    /**
     * Indexed [acting slot][target slot]; stepScript subtracts or adds these amounts when a script
     * ends. damage[actor][target] holds the number shown above each target; bonusValues[target] is
     * a second number drawn 9 pixels lower.
     */
    int[][] damage = null;
    /**
     * Rows 0-2 are pairs that give match status 2 and rows 3-5 are pairs that give status 1; each
     * row is {actor value, target value}.
     */
    private byte[][] elementPairs = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
    /**
     * Hit multiplier in tenths per target: 12 gives 1.2x and 10 gives 1x. It is reallocated on
     * every action, so untouched entries are 0.
     */
    private byte[] critFactors = null;
    /**
     * Twenty percentages. Positions 3, 7 and 12 through 19 are 0, so a lookup there adds nothing.
     */
    private int[] bonusPercent = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};

    int[] bonusValues;
    /**
     * Multi-use index. It is the quantity in buy and sell popups, the highlighted party row in
     * unit pickers, the equipment slot (0 to 3) on the equip screen, and the position in
     * levelUpUnits or evolvableIds.
     */
    private int levelUpIndex = 0;
	/**
	 * Worn gear by [side][slot], where 0 means empty. Side 0 is used for member ids 0 and 2, and
	 * side 1 for every other id.
	 */
    short[][] equipGrid = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    private byte[] itemSlots;
    /**
     * Equipment kind per item id; even kinds 0, 2, 4 and odd kinds 1, 3, 5 choose which of the two
     * charName labels the equip screen prints.
     */
    private byte[] equipKinds;
    private byte[] equipLevel;
    /**
     * Per item id: [0] is the attack value and [1] the defence value compared on the forge and
     * equip screens.
     */
    private int[][] equipStats;
    private String[][] accessoryTexts = new String[][]{{"卸载后生命上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"}, {"由翡翠精心打磨而成，命上限+150", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};

    /**
     * Row 0 maps a unit id to its experience factor; only a factor of exactly 2 is applied. Row 1,
     * indexed by unit type, multiplies player-side attack damage. Rows 0 and 1 are written only
     * when item 32 or 33 is equipped or removed. Column side is set to 1 on removal and 2 on
     * equip, and column 2 copies column 0.
     */
    private short[][] bonusTable = new short[][]{{1, 1, 1}, {1, 1, 1}};
    /**
     * Map scroll offset added to every drawn map layer and node cursor in state 25.
     */
    int offX = 0;
    int offY = 0;
    Image mapCursorImage;
    /**
     * Entries range from -1 to 5, so a result from this table must be checked before it is used as
     * an array index.
     */
    byte[] mapIndex = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
    short[][][] mapRooms;
    short[][][] mapMarkers;
    String[][] mapLabels;
    short[][][] mapLabelPos;
    /**
     * Map node coordinates; the blinking cursor in state 25 is drawn at the node for
     * party.nodeIndex, plus 25 and 30 pixels and the scroll offset.
     */
    short[][] nodePos;
    /**
     * Sprite ids drawn on the race track, one per entry in the fixed position table inside state
     * -91; it must have no more than five entries.
     */
    private byte[] raceNpcs;
    private boolean raceRunning;
    /**
     * Score a lane must reach to end the race; any lane at or above it stops the race on that
     * frame.
     */
    private short winThreshold = 274;
    /**
     * Race lanes: column 0 is a hold countdown and column 1 is the speed added to that lane's
     * score each frame.
     */
    private byte[][] runnerSpeeds = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
    /**
     * Horizontal progress of the three race runners in pixels; each is drawn at 41 plus its score,
     * minus the track scroll.
     */
    private short runnerPos0;
    private short runnerPos1;
    private short runnerPos2;
    private short[][] miniGameParts;
    private short[][][] miniGameFrames;
    /**
     * Reused: in the swap game it is a frame countdown from 40 in steps of 2, and in the race it
     * is the chosen lane index that is compared with the winning lane. In the race it moves the
     * marker 50 pixels per unit from x 60; on the board it lifts the cells by this many pixels
     * during step 1.
     */
    private byte dogOrCountdown;
    /**
     * Animation frames per runner row; runnerRow0, runnerRow1 and runnerRow2 pick a row, and runnerFrame0,
     * runnerFrame1 and runnerFrame2 index into it, so each position must stay below its row's length.
     */
    private byte[][] runnerAnims = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
    private byte runnerFrame0;
    private byte runnerRow0;
    private byte runnerFrame1;
    private byte runnerRow1;
    private byte runnerFrame2;
    private byte runnerRow2;
    /**
     * Track scroll in the race, subtracted from every x so the scene pans left as it grows; on the
     * board screen it is the index of the picked cell instead.
     */
    private short pickOrScroll;
    /**
     * In the swap game this is half the horizontal gap between the two picked pieces, which is the
     * arc radius; while the pair is being ordered it briefly serves as a swap temporary.
     */
    private byte swapRadius;
    /**
     * Quantity paid out through addItem(0, 11, prizeCount) once six rounds finish, then reset to
     * 0.
     */
    private byte prizeCount;
    /**
     * Round count in the swap game; the sixth round triggers the payout, and the earlier counts
     * set the speed level for the next round.
     */
    private byte bunRound;
    private byte swapCount;
    private byte maxSwaps = 20;
    /**
     * Frames a swap takes: twice the radius divided by the speed bunTable[1][bunLevel],
     * truncated; e.g. a gap of 60 at speed 10 gives 6.
     */
    private byte swapDuration;
    /**
     * The two distinct board rows being swapped, ordered so that index 0 holds the piece with the
     * smaller column 2.
     */
    private byte[] swapPair;
    private byte swapFrame;
    private byte bunLevel;
    /**
     * Row 0 gives the resting column-2 offsets (plus 100) of the three pieces; row 1 gives the
     * swap speed for each level, indexed by bunLevel.
     */
    private byte[][] bunTable;
    /**
     * Swap-game pieces: column 2 moves linearly and column 3 is offset from 150 along an arc, so
     * the two act as screen coordinates; the rest of each row travels with it when rows are
     * reordered. A confirm at step 3 counts a win when the chosen slot has [1] equal to 1.
     */
    private int[][] boardCells;
    private byte rollSum;
    private String[] debugMenuItems = new String[]{"调试模式 *返回", "0不遇敌", "1地图跳转", "上 改npc", "左 得道具", "右 战斗逃跑", "3 win", "7进入战斗", "9得到道具", "#得到怪兽"};
    String[] popupItems;
	byte turnCount;
	private byte tutorialStep;
    boolean messageShown;
    private byte buffFrame;
    /**
     * Set by GameCanvas: 0 before the music prompt, -1 when a game starts. Nothing in the scene
     * reads it.
     */
    byte sceneState;
    /**
     * Set by LoadThread once a saved game has been read back (stage 3). Nothing reads it.
     */
    boolean loaded;


    public GameScene(GameCanvas canvas) {
        this.savedCategory = 0;
        // The first images load straight from the canvas parameter, so they do not depend on host,
        // which is assigned a few lines below.
        this.cornerImage = canvas.loadImage("/jiemian/kuang.png");
        this.coinIcon = canvas.loadImage("/jiemian/yuanbao.png");
        this.host = canvas;
        this.digitStrip = canvas.loadImage("/num/num.png");
        this.arrowImage = canvas.loadImage("/jiantou/0.png");
        // Four digit-colour images at indices 0 to 3. Any colour choice used to pick one must stay
        // in that range.
        this.coloredDigits = new Image[4];
        this.coloredDigits[0] = canvas.loadImage("/num/red.png");
        this.coloredDigits[1] = canvas.loadImage("/num/green.png");
        this.coloredDigits[2] = canvas.loadImage("/num/bule.png");
        this.coloredDigits[3] = canvas.loadImage("/num/yellow.png");

        this.arrowIcons = new Image[2];
        this.arrowIcons[0] = canvas.loadImage("/jiemian/_0.png");
        this.arrowIcons[1] = canvas.loadImage("/jiemian/_1.png");
        // These three loaders run last, after host and every field above has been set, so they can
        // rely on any of them.
        this.loadItemIcons();
        this.loadEquipmentIcons();
        this.loadMenuImages();
    }

    /**
     * Writes 60 into the host canvas's screenState. Because the field belongs to the canvas, the
     * change is seen by whatever next reads it there.
     */
    private void returnToTitle() {
        this.host.screenState = 60;
    }

    /**
     * Each call builds a new Party, passing this scene, and replaces any previous party along with
     * its buffer.
     */
    final void createParty() {
        this.party = new Party(this);
        Party p;
        (p = this.party).buffer = Image.createImage(256, 336);
        p.graphics = p.buffer.getGraphics();
    }

    /*
     * Advances the scene by one frame through a byte-coded state machine in update. The field state
     * picks the mode, step holds the sub-phase inside it and blinkTimer counts frames. Battle modes
     * walk the units in unitData and unitStats, mark units whose stat 0 falls to zero or below, and
     * move on by bumping currentUnit and calling playTurn. Two minigames, a three-piece swap round and
     * a three-lane race, share the roll and reel fields. Reward modes pay experience, levels and cash,
     * and mode 100 writes the party and scene tables to record stores. Most transitions wait until
     * busy is zero, and the shared tail of update counts busy down once per frame.
     */

    /**
     * Every branch ends with break, so the shared tail (fade, effect timer, board cursor, busy
     * countdown) runs each frame whatever the state is.
     */
    public final void update() {
        switch (this.state) {
            // Holds the party wait timer at 30 every frame; the save mode enters this state when
            // reviveMode is 1.
            case -126:
                this.party.waitTimer = 30;
                break;
            case -93:
                this.currentUnit++;
                playTurn();
                break;
            case -92:
                switch (this.step) {
                    // Countdown before the swaps: once busy clears, dogOrCountdown drops by 2 from 40,
                    // so the phase lasts 20 idle frames before step 2.
                    case 1:
                        if (this.busy == 0) {
                            if (this.dogOrCountdown != 0) {
                                this.dogOrCountdown -= 2;
                            } else {
                                this.step = 2;
                                this.dogOrCountdown = 40;
                            }
                        }
                        break;
                    case 2:
                        {
                            // A swapFrame at or below zero means no swap is running: the next
                            // swap starts while rolls remain, otherwise swapping ends with step 3.
                            if (this.swapFrame <= 0) {
                                if (this.swapCount < this.maxSwaps) {
                                    this.swapFrame = 1;
                                    this.swapCount++;
                                    this.swapPair[0] = (byte) GameCanvas.randomInt(3);
                                    // Redraws until the second pick differs from the first, so
                                    // every swap moves two different pieces.
                                    do {
                                        this.swapPair[1] = (byte) GameCanvas.randomInt(3);
                                    } while (this.swapPair[1] == this.swapPair[0]);
                                    // Orders the pair so swapPair[0] is the piece with the
                                    // smaller column 2, using swapRadius as the swap temporary
                                    // before it is overwritten below.
                                    if (this.boardCells[this.swapPair[1]][2] < this.boardCells[this.swapPair[0]][2]) {
                                        this.swapRadius = this.swapPair[1];
                                        this.swapPair[1] = this.swapPair[0];
                                        this.swapPair[0] = this.swapRadius;
                                    }
                                    // Radius and frame count for this swap: pieces at 100 and 160
                                    // give swapRadius 30 and, at speed 10, swapDuration 6; both are
                                    // cast to byte.
                                    this.swapRadius = (byte) (Math.abs(this.boardCells[this.swapPair[1]][2] - this.boardCells[this.swapPair[0]][2]) / 2);
                                    this.swapDuration = (byte) ((this.swapRadius << 1) / this.bunTable[1][this.bunLevel]);
                                    break;
                                }
                                this.swapFrame = 0;
                                this.step = 3;
                                showMessage("请找出包子");
                                break;
                            }
                            // Swap finished: rows are reordered by column 2 and every piece snaps
                            // to its resting spot, which also removes drift left by the truncated
                            // per-frame step.
                            if (this.swapFrame > this.swapDuration) {
                                this.swapFrame = 0;
                                int[] rowCopy = new int[4];
                                // Exchange sort over every pair (i, j), swapping whenever row j
                                // lies right of row i; running all pairs this way leaves the rows
                                // ascending by column 2, so row 0 is always the leftmost piece.
                                for (int i = 0; i < this.boardCells.length; i++) {
                                    for (int j = 0; j < this.boardCells.length; j++) {
                                        if (this.boardCells[j][2] > this.boardCells[i][2]) {
                                            System.arraycopy(this.boardCells[i], 0, rowCopy, 0, rowCopy.length);
                                            System.arraycopy(this.boardCells[j], 0, this.boardCells[i], 0, this.boardCells[j].length);
                                            System.arraycopy(rowCopy, 0, this.boardCells[j], 0, rowCopy.length);
                                        }
                                    }
                                }
                                // The rows, now ordered left to right, get the resting offsets
                                // bunTable[0][0..2] plus 100 and the baseline 150.
                                for (int i = 0; i < 3; i++) {
                                    this.boardCells[i][2] = this.bunTable[0][i] + 100;
                                    this.boardCells[i][3] = 150;
                                }
                                break;
                            }
                            // the two picked pieces swap places along a half-circle arc
                            this.swapFrame++;
                            // Each frame the left piece moves right and the right piece moves left
                            // by 2r/swapDuration, so swapDuration moves cover the whole gap.
                            this.boardCells[this.swapPair[0]][2] += (this.swapRadius << 1) / this.swapDuration;
                            int offset = (this.swapRadius << 1) / this.swapDuration * this.swapFrame;
                            // Column 3 is 150 minus or plus sqrt(r² − (offset − r)²), so the two
                            // pieces pass on opposite sides of the baseline; with r 30, swapDuration 6
                            // and swapFrame 3 the offset is 30 and the root 30, giving 120 and
                            // 180.
                            this.boardCells[this.swapPair[0]][3] = 150 - integerSqrt(this.swapRadius * this.swapRadius - (offset - this.swapRadius) * (offset - this.swapRadius));
                            this.boardCells[this.swapPair[1]][2] -= (this.swapRadius << 1) / this.swapDuration;
                            this.boardCells[this.swapPair[1]][3] = 150 + integerSqrt(this.swapRadius * this.swapRadius - (offset - this.swapRadius) * (offset - this.swapRadius));
                            break;
                        }
                    case 4:
                        // Pauses 16 frames between rounds before the round count advances.
                        if (this.blinkTimer != 16) {
                            this.blinkTimer++;
                            break;
                        }
                        // Six rounds end the game with the prize message. Otherwise the new count
                        // sets the speed level (1 gives 0, 2 or 3 give 1, 4 or 5 give 2), and the
                        // game restarts at step 1 with a fresh countdown of 40.
                        if (++this.bunRound != 6) {
                            if (this.bunRound != 0 && this.bunRound != 1) {
                                if (this.bunRound != 2 && this.bunRound != 3) {
                                    this.bunLevel = 2;
                                } else {
                                    this.bunLevel = 1;
                                }
                            } else {
                                this.bunLevel = 0;
                            }
                            this.dogOrCountdown = 40;
                            initRandomSlots();
                            this.blinkTimer = 0;
                            this.step = 1;
                            showMessage("游戏开始");
                            break;
                        }
                        this.step = 5;
                        showMessage("恭喜您!得到" + this.prizeCount
                                + "个包子");
                        break;
                    case 5:
                        // Pays the prize only after the message clears, then resets the round and
                        // prize counts so the next game starts from zero.
                        if (this.busy == 0) {
                            addItem(0, 11, this.prizeCount);
                            this.step = 6;
                            this.bunRound = 0;
                            this.prizeCount = 0;
                            this.party.paint(graphics);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -91:
                // Steps each racer's sprite animation every frame, before any phase logic runs.
                for (int i = 0; i < this.raceNpcs.length; i++) {
                    GameData.advanceAnim(GameData.fieldAnimStates[0][this.raceNpcs[i]], GameData.spriteAnims[this.party.entityRows[this.raceNpcs[i]][2]][Math.abs(this.party.entityRows[this.raceNpcs[i]][7])],
                            this.party.entityRows[this.raceNpcs[i]]);
                }
                // Outside step 5, each reel walks its current row and, on reaching the last entry,
                // jumps to a random row and restarts at 0.
                if (this.step != 5) {
                    if (this.runnerFrame0 != this.runnerAnims[this.runnerRow0].length - 1) {
                        this.runnerFrame0++;
                    } else {
                        this.runnerRow0 = (byte) GameCanvas.randomInt(3);
                        this.runnerFrame0 = 0;
                    }
                    if (this.runnerFrame1 != this.runnerAnims[this.runnerRow1].length - 1) {
                        this.runnerFrame1++;
                    } else {
                        this.runnerRow1 = (byte) GameCanvas.randomInt(3);
                        this.runnerFrame1 = 0;
                    }
                    if (this.runnerFrame2 != this.runnerAnims[this.runnerRow2].length - 1) {
                        this.runnerFrame2++;
                    } else {
                        this.runnerFrame2 = 0;
                        this.runnerRow2 = (byte) GameCanvas.randomInt(3);
                    }
                }
                switch (this.step) {
                    case 4:
                        // Counts blinkTimer down to 1, calling setPendingSleep(800) each frame; then all
                        // three reels switch to row 3 at position 0 and the race starts through
                        // raceRunning.
                        if (this.blinkTimer != 1) {
                            setPendingSleep(800);
                            this.blinkTimer--;
                            break;
                        }
                        this.step = 5;
                        this.blinkTimer = 0;
                        this.runnerRow0 = 3;
                        this.runnerRow1 = 3;
                        this.runnerRow2 = 3;
                        this.runnerFrame0 = 0;
                        this.runnerFrame1 = 0;
                        this.runnerFrame2 = 0;
                        this.raceRunning = true;
                        break;
                    case 5:
                        // During the race the reels loop over row 3 without picking new rows.
                        if (this.runnerFrame0 != this.runnerAnims[this.runnerRow0].length - 1) {
                            this.runnerFrame0++;
                        } else {
                            this.runnerFrame0 = 0;
                        }
                        if (this.runnerFrame1 != this.runnerAnims[this.runnerRow1].length - 1) {
                            this.runnerFrame1++;
                        } else {
                            this.runnerFrame1 = 0;
                        }
                        if (this.runnerFrame2 != this.runnerAnims[this.runnerRow2].length - 1) {
                            this.runnerFrame2++;
                            break;
                        }
                        this.runnerFrame2 = 0;
                        break;
                    case 6:
                        // Winnings are 100 + cursor * 100 shifted left once, because + binds
                        // tighter than <<; cursor 2 gives 300 << 1 = 600. The same amount is shown
                        // here and added to cash in step 8 once the message clears.
                        if (this.busy == 0) {
                            showMessage("您赢得了" + (100 + this.cursor * 100 << 1)
                                    + "两银子");
                            this.step = 8;
                        }
                        break;
                    case 8:
                        if (this.busy == 0) {
                            this.cash += 100 + this.cursor * 100 << 1;
                            this.step = 7;
                        }
                        break;
                    default:
                        break;
                }
                if (this.raceRunning) {
                    // Each lane keeps its speed while its countdown runs. When the countdown runs
                    // out, a new speed randomInt(3)+1 is drawn; a 3 is held for randomInt(3)+1
                    // frames, a 2 for +3 and anything else for +5, so faster speeds last fewer
                    // frames.
                    for (int lane = 0; lane < this.runnerSpeeds.length; lane++) {
                        if (this.runnerSpeeds[lane][0] < 1) {
                            this.runnerSpeeds[lane][1] = (byte) (GameCanvas.randomInt(3) + 1);
                            if (this.runnerSpeeds[lane][1] == 3) {
                                this.runnerSpeeds[lane][0] = (byte) (GameCanvas.randomInt(3) + 1);
                            } else if (this.runnerSpeeds[lane][1] == 2) {
                                this.runnerSpeeds[lane][0] = (byte) (GameCanvas.randomInt(3) + 3);
                            } else {
                                this.runnerSpeeds[lane][0] = (byte) (GameCanvas.randomInt(3) + 5);
                            }
                        } else {
                            this.runnerSpeeds[lane][0]--;
                        }
                    }
                    this.runnerPos0 += this.runnerSpeeds[0][1];
                    this.runnerPos1 += this.runnerSpeeds[1][1];
                    this.runnerPos2 += this.runnerSpeeds[2][1];
                    // Lane 1 leads only when strictly ahead of lane 0, and lane 2 wins a tie with
                    // that leader; scores 50, 50, 50 give leader 2.
                    int leader;
                    if (this.runnerPos0 < this.runnerPos1) {
                        leader = 1;
                    } else {
                        leader = 0;
                    }
                    if (this.runnerPos2 >= (leader == 1 ? this.runnerPos1 : this.runnerPos0)) {
                        leader = 2;
                    }
                    if (leader == 0 && this.runnerPos0 > 40 && this.runnerPos0 < 160
                            || leader == 1 && this.runnerPos1 > 40 && this.runnerPos1 < 160
                            || leader == 2 && this.runnerPos2 > 40 && this.runnerPos2 < 160) {
                        this.pickOrScroll += this.runnerSpeeds[leader][1];
                    }
                    // The race stops on the first frame any lane reaches winThreshold. The player
                    // wins if lane dogOrCountdown is among those at or above it, even when another lane
                    // crossed on the same frame; a win goes to step 6 for the payout and a loss to
                    // step 7.
                    if (this.runnerPos0 >= this.winThreshold || this.runnerPos1 >= this.winThreshold || this.runnerPos2 >= this.winThreshold) {
                        this.raceRunning = false;
                        if (this.runnerPos0 >= this.winThreshold && this.dogOrCountdown == 0
                                || this.runnerPos1 >= this.winThreshold && this.dogOrCountdown == 1
                                || this.runnerPos2 >= this.winThreshold && this.dogOrCountdown == 2) {
                            showMessage("恭喜您!您赢了!");
                            this.step = 6;
                        } else {
                            showMessage("很遗憾!您输了!");
                            this.step = 7;
                        }
                    }
                }
                break;
            case -89:
                // On the thirteenth frame unit 0 is restored: its slot becomes fighterCount, column
                // 0 becomes 2 and its condition clears. Stat columns 0 and 2 are refilled from 1
                // and 3, and the battle returns to state -70.
                if (this.blinkTimer++ >= 12) {
                    this.state = -70;
                    this.unitData[0][3] = (byte) this.fighterCount;
                    this.unitData[0][0] = 2;
                    this.unitData[0][1] = 0;
                    GameData.unitAnimStates[0][this.unitData[0][3]][0] = 0;
                    this.unitStats[0][0] = this.unitStats[0][1];
                    this.unitStats[0][2] = this.unitStats[0][3];
                    this.unitStats[0][6] = this.unitElements[this.unitData[0][0]];
                    showMessage("消耗了一个回梦丹");
                }
                break;
            case -87:
                if (this.blinkTimer++ >= 8) {
                    // The action kind picks the follow-up: 1 checks the target for defeat, 3
                    // passes the turn, and any other kind keeps waiting here.
                    switch (this.unitData[this.currentUnit][4]) {
                        case 1:
                            // A defeated target with column 0 of 2 also resets unit 0's column 0
                            // and stat 6. A target not yet at condition 4 is marked fallen, gets
                            // updateBuffs(0, ...), and has its slot cleared along with the
                            // actor's; the turn does not advance here.
                            if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                                if (this.unitData[this.unitData[this.currentUnit][2]][0] == 2) {
                                    this.unitData[this.unitData[this.currentUnit][2]][3] = 0;
                                    this.unitData[0][0] = 0;
                                    GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    this.unitStats[0][6] = this.unitElements[this.unitData[0][0]];
                                }
                                if (this.unitData[this.unitData[this.currentUnit][2]][1] != 4) {
                                    GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    this.unitData[this.unitData[this.currentUnit][2]][1] = 4;
                                    updateBuffs(0, this.unitData[this.currentUnit][2]);
                                    GameData.unitAnimStates[0][this.unitData[this.currentUnit][3]][0] = 0;
                                }
                                break;
                            }
                            this.currentUnit++;
                            playTurn();
                            break;
                        case 3:
                            this.currentUnit++;
                            playTurn();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -86:
                // Runs only after the tail of update has set fadeDone.
                if (this.fadeDone) {
                    // A column 10 of 1 means the action touched every active unit, so all of them
                    // are checked; otherwise only the single target in column 2 is checked.
                    if (this.unitData[this.currentUnit][10] == 1) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                this.anyDead = true;
                                break;
                            }
                        }
                        // When any active unit is down, each one not yet at condition 4 is marked
                        // and its slot cleared; the turn advances only when nobody fell.
                        if (this.anyDead) {
                            for (int i = 0; i < this.activeUnits.length; i++) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0 && this.unitData[this.activeUnits[i]][1] != 4) {
                                    this.unitData[this.activeUnits[i]][1] = 4;
                                    updateBuffs(0, this.activeUnits[i]);
                                    if (this.unitData[this.activeUnits[i]][0] == 2) {
                                        this.unitData[this.activeUnits[i]][3] = 0;
                                        this.unitData[0][0] = 0;
                                        GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                        this.unitStats[0][6] = this.unitElements[this.unitData[0][0]];
                                    }
                                    GameData.unitAnimStates[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }
                        } else {
                            GameData.unitAnimStates[0][this.unitData[this.currentUnit][3]][0] = 0;
                            this.currentUnit++;
                            playTurn();
                        }
                    } else if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                        this.unitData[this.unitData[this.currentUnit][2]][1] = 4;
                        updateBuffs(0, this.unitData[this.currentUnit][2]);
                        if (this.unitData[this.unitData[this.currentUnit][2]][0] == 2) {
                            this.unitData[this.unitData[this.currentUnit][2]][3] = 0;
                            this.unitData[0][0] = 0;
                            GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                            this.unitStats[0][6] = this.unitElements[this.unitData[0][0]];
                        }
                        GameData.unitAnimStates[0][this.unitData[this.currentUnit][3]][0] = 0;
                    } else {
                        GameData.unitAnimStates[0][this.unitData[this.currentUnit][3]][0] = 0;
                        this.currentUnit++;
                        playTurn();
                    }
                }
                break;
            case -72:
                // Advances the animation frame and holds on the last one.
                if (this.animStep < this.animTable[this.animIndex].length - 1) {
                    this.animStep++;
                }
                break;
            case -71:
                if (this.busy == 0) {
                    this.step = 1;
                }
                // Waits for busy to clear, then counts blinkTimer up to 8 and holds there.
                if (this.step == 1 && this.blinkTimer != 8) {
                    this.blinkTimer++;
                }
                break;
            case -70:
                this.blinkTimer++;
                break;
            case -69:
                // Rises by 2 per frame and stops at 260 when started from an even value, e.g.
                // after 130 frames from 0.
                if (this.blinkTimer != 260) {
                    this.blinkTimer += 2;
                }
                break;
            case -60:
                // After five frames: a battleFlag of 0 opens the stage intro (state 20, step -1,
                // stage 0), an animPhase of 1 opens the text box of state 21, and anything else
                // goes straight to state -70.
                if (this.blinkTimer++ >= 4) {
                    if (this.battleFlag == 0) {
                        this.state = 20;
                        this.step = -1;
                        this.tutorialStep = 0;
                        this.battleFlag = 1;
                        showMessage("现在我们进入了战斗");
                        this.blinkTimer = 0;
                        break;
                    }
                    if (this.animPhase == 1) {
                        this.state = 21;
                        this.party.textBox = new TextBox(this.transformHint, false, 0, 272, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.topCommand = 6;
                        this.ringCommand = 6;
                        this.blinkTimer = 0;
                        break;
                    }
                    this.state = -70;
                    this.blinkTimer = 0;
                }
                break;
            case -51:
                // Step 10 resolves a hit on all active units: each loses attackTable[u][0][1] from
                // stat 0 exactly once, on the frame blinkTimer reads 7.
                if (this.step == 10) {
                    if (this.blinkTimer == 7) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            this.unitStats[this.activeUnits[i]][0] -= this.attackTable[this.activeUnits[i]][0][1];
                        }
                    }
                    if (this.blinkTimer++ >= 8) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                this.anyDead = true;
                                break;
                            }
                        }
                        // If nobody fell, a new round begins: turns restart at unit 0 and
                        // currentUnit2 moves to the first unit whose stat 0 is above zero.
                        // defendBoost is applied to stat 5 and cleared, and every attackTable row
                        // gets updateBuffs(1, i).
                        if (this.anyDead) {
                            for (int i = 0; i < this.activeUnits.length; i++) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0 && this.unitData[this.activeUnits[i]][1] != 4) {
                                    this.unitData[this.activeUnits[i]][1] = 4;
                                    updateBuffs(0, this.activeUnits[i]);
                                    if (this.unitData[this.activeUnits[i]][0] == 2) {
                                        this.unitData[this.activeUnits[i]][3] = 0;
                                        this.unitData[0][0] = 0;
                                        GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    }
                                    GameData.unitAnimStates[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }
                        } else {
                            this.currentUnit = 0;
                            this.state = -70;
                            this.pendingPassDone = 0;
                            this.currentUnit2 = 0;
                            while (this.unitStats[this.currentUnit2][0] <= 0) {
                                this.currentUnit2++;
                            }
                            for (int i = 0; i < this.defendBoost.length; i++) {
                                this.unitStats[i][5] -= this.defendBoost[i];
                                this.defendBoost[i] = 0;
                            }
                            for (int i = 0; i < this.attackTable.length; i++) {
                                updateBuffs(1, i);
                            }
                        }
                    }
                    break;
                }
                // Kind 3 applies item column 5 on the sixth frame and then hands over to state
                // -87. Items 10 and 11 go to every unit below unitCount, but only when the acting
                // unit is itself below unitCount; any other item goes to the single target.
                if (this.unitData[this.currentUnit][4] == 3) {
                    this.unitData[this.currentUnit][11] = 0;
                    if (this.blinkTimer++ >= 5) {
                        this.state = -87;
                        if (this.unitData[this.currentUnit][5] != 10 && this.unitData[this.currentUnit][5] != 11) {
                            applyEffect(this.unitStats, this.unitData[this.currentUnit][2], this.unitData[this.currentUnit][5], 1);
                        } else if (this.currentUnit < this.unitCount) {
                            for (int i = 0; i < this.unitCount; i++) {
                                applyEffect(this.unitStats, i, this.unitData[this.currentUnit][5], 1);
                            }
                        }
                        this.blinkTimer = 0;
                    }
                    break;
                }
                // Kind 4 depends on a roll: a fresh randomInt(11) is drawn every frame but is read
                // only when step 1 ends. A 1 or 7 goes to step 3, which passes the turn; any other
                // value goes to step 2, which tears the battle down and returns to state -10.
                if (this.unitData[this.currentUnit][4] == 4) {
                    byte roll = (byte) GameCanvas.randomInt(11);
                    if (this.step == 1) {
                        if (this.blinkTimer++ >= 8) {
                            if (roll != 1 && roll != 7) {
                                this.step = 2;
                            } else {
                                this.step = 3;
                            }
                            this.blinkTimer = 0;
                        }
                        break;
                    }
                    if (this.step == 2) {
                        if (this.blinkTimer++ >= 8) {
                            this.state = -10;
                            resetActionFlags();
                            this.host.frameInterval = 65;
                            this.host.playCue(this.party.tracks[this.party.trackIndex]);
                            releaseImages();
                            applyStats(0, 1);
                            this.party.waitTimer = 30;
                            this.party.refresh();
                            startTransition(4);
                        }
                        break;
                    }
                    if (this.step == 3 && this.blinkTimer++ >= 8) {
                        this.currentUnit++;
                        playTurn();
                    }
                    break;
                }
                // Kind 5 clears its slot after nine frames and passes the turn.
                if (this.unitData[this.currentUnit][4] == 5 && this.blinkTimer++ >= 8) {
                    GameData.unitAnimStates[0][this.unitData[this.currentUnit][3]][0] = 0;
                    this.currentUnit++;
                    playTurn();
                    this.blinkTimer = 0;
                }
                break;
            case -50:
                // Fires when blinkTimer reads 10, then moves to state -60 with battleActive set.
                if (this.blinkTimer++ == 10) {
                    this.state = -60;
                    this.battleActive = true;
                    this.blinkTimer = 0;
                }
                break;
            case -41:
                if (this.busy == 0) {
                    // Pays moneyReward, returns to state -10 and passes each queued unit's level to
                    // showHint before levelUpUnits is cleared, so levelUpUnits must be non-null
                    // on entry here, as it is in state 51.
                    this.cash += this.moneyReward;
                    this.state = -10;
                    this.host.frameInterval = 65;
                    this.host.playCue(this.party.tracks[this.party.trackIndex]);
                    this.extraIds = null;
                    releaseImages();
                    if (this.levelUpUnits.length > 0) {
                        for (int i = 0; i < this.levelUpUnits.length; i++) {
                            showHint(this.levels[this.levelUpUnits[i]]);
                        }
                    }
                    // Slot flags hold five bytes per slot; the first byte of the selected slot is
                    // set to -1 unless fleeBlocked is non-zero or fightRow is below 0.
                    if (this.fleeBlocked == 0 && this.party.fightRow >= 0) {
                        this.party.slotFlags[this.party.fightRow * 5] = -1;
                    }
                    this.party.refresh();
                    startTransition(4);
                    this.levelUpUnits = null;
                }
                break;
            case -40:
                if (this.busy == 0) {
                    this.step = 1;
                }
                this.party.paint(graphics);
                if (this.step == 1 && this.blinkTimer != 8) {
                    this.blinkTimer++;
                }
                break;
            case -30:
                // Waits, with no unit selected, until 240 − 8·blinkTimer drops below zero, i.e.
                // blinkTimer 31. The reset comes before the increment below, so state -50 starts
                // counting from 1.
                if (this.loadStep == -1 && 240 - (this.blinkTimer << 3) < 0) {
                    this.state = -50;
                    this.blinkTimer = 0;
                    if (this.animPhase == 1) {
                        this.unitData[0][3] = (byte) this.fighterCount;
                        this.unitData[0][0] = 2;
                        this.unitData[0][1] = 0;
                        GameData.unitAnimStates[0][this.unitData[0][3]][0] = 0;
                        this.unitStats[0][0] = this.unitStats[0][1];
                        this.unitStats[0][2] = this.unitStats[0][3];
                        this.unitStats[0][6] = this.unitElements[this.unitData[0][0]];
                    }
                }
                this.blinkTimer++;
                break;
            case -24:
                this.state = -40;
                this.party.paint(graphics);
                // Starts the level-up display at the first entry of levelUpUnits, indexed by
                // levelIndex.
                this.levelIndex = 0;
                this.step = 0;
                this.blinkTimer = 0;
                this.levelUpImage = this.host.loadImage("/war/levelup.png");
                showMessage(this.party.names[this.levelUpUnits[this.levelIndex]] + "升到" + this.levels[this.levelUpUnits[this.levelIndex]]
                        + " 级");
                break;
            case -23:
                if (this.busy == 0) {
                    this.step = 1;
                }
                break;
            case -22:
                if (this.busy == 0) {
                    this.step = 1;
                }
                this.party.paint(graphics);
                break;
            case -15:
                // Once the message clears, opens a two-entry menu in state 40 with the first entry
                // chosen.
                if (this.busy == 0) {
                    this.state = 40;
                    this.host.frameInterval = 65;
                    this.menuItems = new String[]{"再接再励", "退出游戏"};
                    this.optionIndex = 0;
                }
                break;
            case -11:
                // Does not advance blinkTimer itself; it leaves through returnToField once the counter
                // reaches 4.
                if (this.blinkTimer >= 4) {
                    returnToField();
                }
                break;
            case -10:
                this.party.update();
                break;
            case 20:
                // Stage intro text is stageNames[tutorialStep]. Step -1 waits for the message, step 0
                // waits 10 frames on host.tutorialTimer, and step 2 animates and after 15 frames
                // reopens the box with 188 instead of 272 (step 3); host.tutorialTimer resets whenever
                // a box opens.
                if (this.step == 0 || this.step == 1 && this.tutorialStep != 0) {
                    this.blinkTimer++;
                }
                if (this.step == -1 && this.busy == 0) {
                    this.step = 1;
                    this.party.textBox = new TextBox(this.stageNames[this.tutorialStep], false, 0, 272, 230);
                    this.party.textBox.setVisibleLines(2);
                    break;
                }
                if (this.step == 0) {
                    if (this.host.tutorialTimer++ == 10) {
                        this.step = 1;
                        this.party.textBox = new TextBox(this.stageNames[this.tutorialStep], false, 0, 272, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.host.tutorialTimer = 0;
                    }
                    break;
                }
                if (this.step == 2) {
                    if (this.animStep < this.animTable[this.animIndex].length - 1) {
                        this.animStep++;
                    }
                    if (this.host.tutorialTimer++ == 15) {
                        this.step = 3;
                        this.party.textBox = new TextBox(this.stageNames[this.tutorialStep], false, 0, 188, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.host.tutorialTimer = 0;
                    }
                }
                break;
            case 21:
                this.blinkTimer++;
                break;
            case 25:
                this.party.update();
                this.party.waitTimer = 30;
                break;
            case 50:
                if (this.busy == 0) {
                    this.state = 51;
                    // distributeExperienceAlive runs before expGain is shown and before state 51 reads
                    // levelUpUnits.
                    distributeExperienceAlive();
                    showMessage("获得" + this.expGain + "经验");
                }
                break;
            case 51:
                if (this.busy == 0) {
                    // Level-ups go to state -71 with the first one's message; otherwise the scene
                    // goes to state -41 after showing moneyReward.
                    if (this.levelUpUnits.length > 0) {
                        this.state = -71;
                        this.levelUpImage = this.host.loadImage("/war/levelup.png");
                        this.blinkTimer = 0;
                        this.levelUpIndex = 0;
                        this.step = 0;
                        showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 "
                                + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
                    } else {
                        this.state = -41;
                        applyStats(0, 1);
                        showMessage("得到 " + this.moneyReward + " 两银子");
                    }
                }
                break;
            case 100:
                this.party.waitTimer = 30;
                // Saves once: the branch needs step 1 and blinkTimer 1, and sets blinkTimer to 0
                // afterwards so later frames skip it.
                if (this.step == 1 && this.blinkTimer == 1) {
                    // save header: leader, map position, progress bytes and cash
                    byte[] header = new byte[23];
                    header[0] = this.party.trackIndex;
                    header[5] = this.party.chapter;
                    header[6] = this.party.eventStep;
                    // Position is copied from positions[0] first and stored divided by 16 in one
                    // byte each, so 200 is saved as 12; bytes 11 to 15 and 21 stay zero.
                    this.party.posX = this.party.positions[0][0];
                    this.party.posY = this.party.positions[0][1];
                    header[1] = (byte) (this.party.posX / 16);
                    header[2] = (byte) (this.party.posY / 16);
                    header[3] = this.party.mapId;
                    header[4] = this.party.facing;
                    // Cash is written little-endian over bytes 7 to 10: 70000 (0x11170) becomes
                    // 0x70, 0x11, 0x01, 0x00.
                    header[7] = (byte) this.party.scene.cash;
                    header[8] = (byte) (this.party.scene.cash >> 8);
                    header[9] = (byte) (this.party.scene.cash >> 16);
                    header[10] = (byte) (this.party.scene.cash >>> 24);
                    header[16] = this.party.scene.animPhase;
                    header[17] = this.party.storyFlag;
                    header[18] = this.party.questStage;
                    header[19] = this.party.areaFlag;
                    header[20] = this.party.visitCount;
                    header[22] = this.party.routeFlag;
                    this.party.scene.accessRecord(2, header, 2);
                    // updateSaveRows runs before the slot records are written. Each dirty slot's
                    // mapSlotFlags goes to record i+9 with its flag cleared first, so the flag record
                    // written later shows those slots clean; mapSlotFlags is then replaced by a fresh
                    // array of 82 rows.
                    this.party.updateSaveRows();
                    for (int i = 0; i < this.party.slots.length / 2; i++) {
                        if (this.party.dirtyFlags[i] == 1) {
                            this.party.dirtyFlags[i] = 0;
                            this.party.scene.accessRecord(i + 9, this.party.mapSlotFlags[i], 2);
                        }
                    }
                    this.party.mapSlotFlags = null;
                    this.party.mapSlotFlags = new byte[82][];
                    this.party.scene.accessRecord(8, this.party.scene.shortsToBytes(this.party.slots), 2);
                    this.party.scene.accessRecord(3, Party.encode(this.party.roster), 2);
                    this.party.scene.accessRecord(1, this.party.dirtyFlags, 2);
                    // After the party store, flags[0] is set to 1 and the scene tables go out
                    // through the scene's own save helpers under ids 2 to 18, ending with
                    // accessRecord(0, null, 4).
                    this.host.saveFlags[0] = 1;
                    saveBytes(this.host.saveFlags, 2);
                    saveVector(this.itemLists[0], 3);
                    saveVector(this.itemLists[1], 4);
                    saveVector(this.itemLists[2], 5);
                    saveVector(this.itemLists[3], 6);
                    saveShortGrid(this.spellLevels, 7);
                    saveBytes(this.heroTable[0], 8);
                    saveBytes(this.levels, 9);
                    saveShortGrid(this.savedPools, 10);
                    saveShorts(this.experience, 11);
                    saveIntGrid(this.bonusStats, 12);
                    saveShortGrid(this.equipGrid, 13);
                    saveBytes(this.classLevels, 14);
                    saveVector(this.itemLists[5], 15);
                    saveVector(this.itemLists[6], 16);
                    saveBytes(this.portraitIndex, 17);
                    saveShortGrid(this.bonusTable, 18);
                    accessRecord(0, null, 4);
                    this.blinkTimer = 0;
                    // A reviveMode of 0 returns to the map and either resets sound (sound.mode 0) or
                    // restarts the leader's music; a reviveMode of 1 parks the scene in state -126.
                    if (this.reviveMode == 0) {
                        returnToField();
                        if (this.host.sound.volume == 0) {
                            this.host.stopSound();
                        } else {
                            this.host.musicOn = true;
                            this.host.musicActive = true;
                            this.host.playSound(this.party.tracks[this.party.trackIndex], true);
                        }
                    } else if (this.reviveMode == 1) {
                        this.state = -126;
                        this.step = 0;
                    }
                }
                break;
            default:
                break;
        }
        // While fadeIn is set the shared tail raises blinkTimer, and once it passes 5 it sets
        // fadeDone, which state -86 waits for.
        if (this.fadeIn && this.blinkTimer++ >= 5) {
            this.fadeIn = false;
            this.fadeDone = true;
        }
        // A running effect counts effectValue down to zero, then clears itself with effectType -1.
        if (this.effectActive) {
            if (this.effectValue > 0) {
                this.effectValue--;
            } else {
                this.effectActive = false;
                this.effectType = -1;
                this.effectValue = 0;
            }
        }
        // After a board change, effectStep walks across frameIndices[0] one entry per frame, then
        // resets to 0.
        if (this.effectPlaying && this.effectStep++ == this.frameIndices[0].length - 1) {
            this.effectPlaying = false;
            this.effectStep = 0;
        }
        // Busy frames end here, so the check below runs only once busy is zero; it then only
        // clears animCounter when that reads 10.
        if (this.busy != 0) {
            this.busy--;
            return;
        }
        if (this.animCounter == 10) {
            this.busy = 0;
            this.animCounter = 0;
        }
    }

    /*
     * Draws two menu screens with the inherited graphics context and drawing helpers: a small popup
     * menu and a full character detail page. Both highlight the row at menuIndex over menuItems, and
     * the detail page uses party.members[party.current] as the character id. That id indexes the
     * shared per-character tables (portraitIndex, levels, experience, equipGrid). The detail page also
     * writes to portraitIndex and party.members while drawing, so calling it changes state.
     */

    private void drawSystemMenu() {
        graphics.setColor(10799585);
        graphics.fillRect(50, 90, 138, 138);
        drawFrame(graphics, windowImage, windowParts, windowFrames, 3, 120, 160, 0);

        // Rows sit 21 pixels apart with 18-pixel boxes, leaving a 3-pixel gap; anchor 17
        // (HCENTER|TOP) centres each label on x 120.
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                graphics.setColor(13627640);
            } else {
                graphics.setColor(8427182);
            }

            graphics.fillRoundRect(70, 120 + i * 21, 100, 18, 2, 2);
            if (i == menuIndex) {
                graphics.setColor(150624);
            } else {
                graphics.setColor(6948);
            }

            graphics.drawString(menuItems[i], 120, 120 + i * 21, Graphics.HCENTER | Graphics.TOP);

            // When the third row is highlighted, a level gauge is drawn over the row area from
            // host.icons, with arrows and the digits 4 and 6 on each side. It is repainted on
            // every pass of the row loop.
            if (menuIndex == 2) {
                graphics.setColor(13627640);
                graphics.fillRect(72, 162, 94, 16);
                graphics.setColor(150624);

                for (int j = 0; j < host.volumeBars.length; j++) {
                    if (host.volumeBars[j] == 0) {
                        // Bar j sits at x 104 + 12j with height 10 + 2j and its top raised by 2j,
                        // so every bar ends at y 177. For example, j = 0 spans 167 to 177 and j =
                        // 2 spans 163 to 177. A zero entry is drawn as an outline, anything else
                        // is filled.
                        graphics.drawRect(104 + j * 12, 163 - (j << 1) + 4, 5, 10 + (j << 1));
                    } else {
                        graphics.fillRect(104 + j * 12, 163 - (j << 1) + 4, 5, 10 + (j << 1));
                    }
                }

                drawArrowPair(1, 83, 164, 154, 164);
                drawDigits(graphics, 93, 166, String.valueOf(4));
                drawDigits(graphics, 152, 166, String.valueOf(6));
            }
        }
    }

    private void drawCharacterDetail() {
        graphics.setColor(10799585);
        graphics.fillRect(2, 26, 236, 264);
        drawFrame(graphics, windowImage, windowParts, windowFrames, 0, 120, 160, 0);

        graphics.setColor(3894431);
        graphics.fillRoundRect(11, 38, 115, 121, 4, 4);
        graphics.setColor(7444132);
        graphics.fillRoundRect(12, 39, 113, 119, 4, 4);
        graphics.setColor(14612215);
        graphics.fillRoundRect(13, 40, 111, 80, 4, 4);
        graphics.setColor(3894393);
        graphics.fillRoundRect(14, 41, 109, 78, 4, 4);

        drawFrame(graphics, windowImage, windowParts, windowFrames, 8, 120, 160, 0);
        // The portrait is clipped to the inner panel and the full 240×320 clip is restored
        // afterwards, so later drawing is not cut off.
        graphics.setClip(11, 42, 97, 76);
        // A stored portrait index of 2 is rewritten to 0 before use, so only portraits 0 and 1 are
        // drawn here. The arrow icon below follows the same value.
        if (portraitIndex[party.members[party.current]] == 2) {
            portraitIndex[party.members[party.current]] = 0;
        }

        graphics.drawImage(party.portraits[portraitIndex[party.members[party.current]]], 66, 32, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 240, 320);
        // Left and right arrows, with the digits 4 and 6, appear only when there is more than one
        // member to switch between.
        if (party.members.length > 1) {
            drawArrowPair(1, 19, 112, 118, 112);
            drawDigits(graphics, 29, 114, String.valueOf(4));
            drawDigits(graphics, 116, 114, String.valueOf(6));
        }

        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuIndex) {
                drawFrame(graphics, windowImage, windowParts, windowFrames, 21, 38, 194 + menuIndex * 28, 0);
                graphics.setColor(150624);
            } else {
                graphics.setColor(6948);
            }

            graphics.drawString(menuItems[i], 17, 178 + i * 28, Graphics.LEFT | Graphics.TOP);
        }

        drawArrowPair(0, 38, 163, 38, 256);
        drawDigits(graphics, 42, 167, String.valueOf(2));
        drawDigits(graphics, 42, 252, String.valueOf(8));
        graphics.drawImage(coinIcon, 24, 156, Graphics.LEFT | Graphics.BOTTOM);
        drawDigits(graphics, 60, 146, String.valueOf(cash));
        if (portraitIndex[this.party.members[this.party.current]] == 1) {
            graphics.drawImage(this.arrowIcons[0], 190, 98, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(this.arrowIcons[1], 190, 98, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setColor(0);
        graphics.drawString(party.names[party.members[party.current]], 24, 144, Graphics.LEFT | Graphics.BOTTOM);
        // Character id 2 reads its level and experience from slot 0 of the tables rather than slot
        // 2.
        if (party.members[party.current] == 2) {
            graphics.drawString(levels[0] + " 级", 108, 144, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            graphics.drawString(levels[party.members[party.current]] + " 级", 108, 144, Graphics.RIGHT | Graphics.BOTTOM);
        }

        drawUnitStats(party.members[party.current]);
        if (party.members[party.current] == 2) {
            // The bar compares current experience with expThresholds indexed by level, so every
            // level must be a valid index into that table.
            drawStatBar(144, 151, experience[0], expThresholds[levels[0]], 1, 70);
            drawDigits(graphics, 158, 140, String.valueOf(experience[0])
                    + "/" + String.valueOf(expThresholds[levels[0]]));
        } else {
            drawStatBar(144, 151, experience[party.members[party.current]], expThresholds[levels[party
                    .members[party.current]]], 1, 70);
            drawDigits(graphics, 158, 140, String.valueOf(experience[party
                                    .members[party.current]])
                            + "/" + String.valueOf(expThresholds[levels[party.members[party.current]]]));
        }

        // Each row lists one character id's four icon indices. Column 3 is replaced from
        // equipGrid: 32 gives icon 7, 33 gives icon 8, anything else gives icon 6. For example, id
        // 1 holding 33 draws icons 1, 3, 5 and 8 at y 176, 195, 214 and 233.
        byte[][] slots = new byte[][] { { 0, 2, 4, 6 }, { 1, 3, 5, 6 }, { 0, 2, 4, 6 } };
        for (int i = 0; i < slots[0].length; i++) {
            for (int j = 0; j < party.members.length; j++) {
                // Every member id of 2 in the party is rewritten to 0, so the lookups below never
                // select the third row.
                if (party.members[j] == 2) {
                    party.members[j] = 0;
                }
            }

            if (equipGrid[party.members[party.current]][3] == 32) {
                slots[party.members[party.current]][3] = 7;
            } else if (equipGrid[party.members[party.current]][3] == 33) {
                slots[party.members[party.current]][3] = 8;
            } else {
                slots[party.members[party.current]][3] = 6;
            }

            graphics.drawImage(equipmentIcons[slots[party.members[party.current]][i]], 80, 176 + i * 19, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setColor(6948);
        String[] hints = new String[] { "5键更换装备，右软键返回", "5键使用道具，右软键返回", "5键使用法术，右软键返回" };
        // The hint line is picked by menuIndex and centred at the bottom of the panel.
        graphics.drawString(hints[menuIndex], 120, 270, Graphics.HCENTER | Graphics.TOP);
    }

    /*
     * Draws one frame of a battle-and-menu game for a 240 by 320 screen. paint switches on the byte
     * state and, within a state, on step. Each branch reads the shared fields (unit tables, item
     * lists, cursor and scroll values, timers) and draws the matching battle view, shop, forge,
     * equipment, quest, level-up, race, board or credits screen through the inherited drawing helpers.
     * The input and update code writes those fields between frames, and several branches also write
     * fields back, such as blinkTimer, step, heroEquipRow, party.slots and party.flashOn. The small
     * private methods set up state, cursor, scroll and row count before a shop, forge or status screen
     * is first painted.
     */
    /**
     * Holds all per-scene state as package-visible fields so the owning canvas and party code can read
     * and change it, and renders it in paint.
     */

    // Draws the screen that belongs to the current state.
    public final void paint(Graphics gfx) {
        // Cached in the inherited fields before any drawing, so helpers called below without a
        // Graphics argument work on this frame's target; DirectGraphics adds the flip and rotate
        // drawing used in several branches.
        graphics = gfx;
        directGraphics = DirectUtils.getDirectGraphics(gfx);
        // Successive marker values are written to host.paintMarker at fixed points in paint: 1 and 2
        // here, 9996 to 9998 after the switch.
        host.paintMarker = 1;
        // Shake: a negative effectValue gives -1 in Java, so the offset is -1, 0 or 1 on both
        // axes. For example, effectValue 3 moves the frame one pixel right and down, and 4 leaves
        // it in place. The translation is applied before any branch draws.
        if (effectActive && effectType == 1) {
            gfx.translate(effectValue % 2, effectValue % 2);
        }
        host.paintMarker = 2;

        switch (state) {
            case -126: {
                // One prompt per step 0 to 2; a step outside that range would index past the
                // array.
                String[] prompts = {"\u786e\u5b9a\u8981\u6062\u590d\u5417\uff1f", "\u5168\u90e8\u4eba\u5df2\u6062\u590d",
                        "\u60a8\u7684\u94f6\u5b50\u4e0d\u591f"};
                drawWindow(8, 110, 224, 24);
                gfx.setColor(0);
                gfx.drawString(prompts[step], 120, 113, Graphics.HCENTER | Graphics.TOP);
                // Step 0 waits for an answer and uses drawSoftKeys(0); steps 1 and 2 are result
                // messages that use drawSoftKeys(1); any other step changes nothing.
                if (step == 0) {
                    drawSoftKeys(0);
                    break;
                }
                if (step != 1 && step != 2) {
                    break;
                }
                drawSoftKeys(1);
                break;
            }
            case -121: {
                int itemIndex;
                // In shop category 0 the list skips item id 12: cursor 0 to 11 maps to the same
                // id, and cursor 12 maps to id 13, so prices and names stay aligned with the full
                // tables.
                if (category == 0) {
                    itemIndex = cursor >= 12 ? cursor + 1 : cursor;
                } else {
                    itemIndex = cursor;
                }
                String[] buyType = {"\u8d2d\u4e70\u9053\u5177", "\u8d2d\u4e70\u6750\u6599"};
                gfx.setColor(10799585);
                gfx.fillRect(30, 58, 180, 194);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 18, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString(buyType[category], 120, 64, Graphics.HCENTER | Graphics.TOP);
                // Owned count comes from getItemCount for the mapped item id, not the raw cursor.
                gfx.drawString("\u5df2\u6709 " + String.valueOf(getItemCount(category, itemIndex)) + " \u4e2a", 119, 235, Graphics.LEFT | Graphics.TOP);
                // Anchor 36 is BOTTOM|LEFT, so this image sits with its lower-left corner at (38,
                // 249) beside the cash digits.
                gfx.drawImage(coinIcon, 38, 249, Graphics.LEFT | Graphics.BOTTOM);
                drawDigits(gfx, 70, 238, String.valueOf(cash));
                drawPriceList(category, 114, 86, visibleRows, firstVisible, cursor, itemNames);
                party.textBox.paint(gfx);
                // Vertical arrow type 0 from y 78 to 156 marks the list as scrollable, and the
                // digits 2 and 8 are drawn at its two ends.
                drawArrowPair(0, 120, 78, 120, 156);
                drawDigits(gfx, 124, 81, String.valueOf(2));
                drawDigits(gfx, 124, 153, String.valueOf(8));
                // Step 1 picks the quantity, step 2 confirms the total, step 3 reports the
                // purchase; levelUpIndex holds the quantity throughout.
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8d2d\u4e70  " + String.valueOf(levelUpIndex) + "  \u4e2a", 120, 124, Graphics.HCENTER | Graphics.TOP);
                        // Horizontal arrow type 1 with digits 4 and 6 at its ends sits around the
                        // quantity being adjusted.
                        drawArrowPair(1, 46, 127, 194, 127);
                        drawDigits(gfx, 58, 129, String.valueOf(4));
                        drawDigits(gfx, 190, 129, String.valueOf(6));
                        break;
                    case 2:
                        drawWindow(30, 105, 180, 40);
                        gfx.setColor(0);
                        // Total cost is unit price times quantity; for example, price 30 and
                        // quantity 3 show 90.
                        gfx.drawString("\u603b\u5171\u82b1\u8d39 " + String.valueOf(prices[category][itemIndex] * levelUpIndex) + " \u4e24", 120, 108, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawString("\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 124, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8d2d\u4e70\u4e86 " + String.valueOf(levelUpIndex) + " \u4e2a " + itemNames[category][itemIndex], 120, 124, Graphics.HCENTER | Graphics.TOP);
                        break;
                    default:
                        break;
                }
                // Every buy sub-step ends with drawSoftKeys(0), whichever popup is open.
                drawSoftKeys(0);
                break;
            }
            case -119: {
                String[] saleType = {"\u8d29\u5356\u9053\u5177", "\u8d29\u5356\u6750\u6599", "\u8d29\u5356\u88c5\u5907",
                        "\u8d29\u5356\u88c5\u5907"};
                gfx.setColor(10799585);
                gfx.fillRect(30, 58, 180, 194);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 18, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString(saleType[category], 120, 64, Graphics.HCENTER | Graphics.TOP);
                drawArrowPair(1, 54, 65, 186, 65);
                drawDigits(gfx, 66, 67, String.valueOf(4));
                drawDigits(gfx, 182, 67, String.valueOf(6));
                gfx.drawImage(coinIcon, 38, 249, Graphics.LEFT | Graphics.BOTTOM);
                drawDigits(gfx, 70, 238, String.valueOf(cash));
                // The count line and scroll arrow are drawn only when the category has entries,
                // because both read the element at cursor.
                if (itemLists[category].size() > 0) {
                    gfx.drawString("\u8fd8\u6709 " + String.valueOf(((int[]) itemLists[category].elementAt(cursor))[1]) + " \u4e2a", 119, 235, Graphics.LEFT | Graphics.TOP);
                    drawArrowPair(0, 120, 78, 120, 156);
                    drawDigits(gfx, 124, 81, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                }
                // Unlike the buy list, the sell list draws from itemLists, so rows are the items
                // actually owned.
                drawInventory(itemLists, category, 114, 86, visibleRows, firstVisible, cursor, itemNames);
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8981\u5356  " + String.valueOf(levelUpIndex) + "  \u4e2a", 120, 124, Graphics.HCENTER | Graphics.TOP);
                        drawArrowPair(1, 46, 127, 194, 127);
                        drawDigits(gfx, 58, 129, String.valueOf(4));
                        drawDigits(gfx, 190, 129, String.valueOf(6));
                        break;
                    case 2:
                        drawWindow(30, 105, 180, 40);
                        gfx.setColor(0);
                        // The quarter price is taken before multiplying, with integer division.
                        // For example, price 30 gives 7 per item, so selling 3 yields 21 rather
                        // than 22.
                        gfx.drawString("\u603b\u5171\u5f97\u5230 " + String.valueOf(prices[category][((int[]) itemLists[category].elementAt(cursor))[0]] / 4 * levelUpIndex) + " \u4e24", 120, 108, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawString("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 120, 124, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        // The sold item's name is looked up through the id stored in the list
                        // entry, not through cursor.
                        gfx.drawString("\u5356\u4e86 " + String.valueOf(levelUpIndex) + " \u4e2a " + itemNames[category][((int[]) itemLists[category].elementAt(cursor))[0]], 120, 124, Graphics.HCENTER | Graphics.TOP);
                        break;
                    default:
                        break;
                }
                drawSoftKeys(0);
                break;
            }
            case -93:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                // If the acting index is a party unit below unitCount, its own portrait and card
                // are shown. Otherwise the unit named in its field [2] is shown, if that is a
                // party unit. Anchor 36 puts the portrait's lower-left at y 316, and unit kind 1
                // is pulled 7 pixels left.
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                    break;
                }
                if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(unitData[currentUnit][2]);
                }
                break;
            case -92:
                gfx.setColor(8938299);
                gfx.fillRect(34, 60, 172, 202);
                // Board mini-game: frame 2 is the board backdrop, and every cell is then drawn
                // with frame 3 at its stored x and y.
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 2, 120, 160, 0);
                drawDigits(gfx, 115, 71, String.valueOf(cash));
                switch (step) {
                    case 0:
                        for (int cell = 0; cell < boardCells.length; cell++) {
                            drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3], 0);
                        }
                        // While busy is non-zero the start prompt is not drawn, so a pending
                        // message can show instead.
                        if (busy == 0) {
                            drawWindow(38, 120, 164, 24);
                            gfx.setColor(0);
                            gfx.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, Graphics.HCENTER | Graphics.TOP);
                            drawSoftKeys(0);
                        }
                        break;
                    case 1:
                        if (busy == 0) {
                            for (int cell = 0; cell < boardCells.length; cell++) {
                                // Cells whose flag [1] is 1 get frame 4 drawn beneath them, and
                                // all cells are raised by dogOrCountdown pixels.
                                if (boardCells[cell][1] == 1) {
                                    drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 4, boardCells[cell][2], boardCells[cell][3], 0);
                                }
                                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3] - dogOrCountdown, 0);
                            }
                        }
                        break;
                    case 2:
                        for (int cell = 0; cell < boardCells.length; cell++) {
                            drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3], 0);
                        }
                        break;
                    case 3:
                        for (int cell = 0; cell < boardCells.length; cell++) {
                            drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3], 0);
                        }
                        if (busy == 0) {
                            // The cursor icon points at the picked cell, offset 6 pixels right and
                            // 16 up; anchor 17 is HCENTER|TOP.
                            gfx.drawImage(cursorIcon, boardCells[pickOrScroll][2] + 6, boardCells[pickOrScroll][3] - 16, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    case 4:
                        for (int cell = 0; cell < boardCells.length; cell++) {
                            if (boardCells[cell][1] == 1) {
                                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 4, boardCells[cell][2], boardCells[cell][3], 0);
                            }
                            // The picked cell's top frame is skipped, so only its under-layer (if
                            // flagged) remains visible.
                            if (cell != pickOrScroll) {
                                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3], 0);
                            }
                        }
                        break;
                    case 6:
                        for (int cell = 0; cell < boardCells.length; cell++) {
                            drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 3, boardCells[cell][2], boardCells[cell][3], 0);
                        }
                        drawWindow(36, 120, 168, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, Graphics.HCENTER | Graphics.TOP);
                        drawSoftKeys(0);
                        break;
                    default:
                        break;
                }
                break;
            case -91: {
                gfx.setColor(8938299);
                gfx.fillRect(4, 6, 232, 308);
                // The whole race scene scrolls together because pickOrScroll is subtracted from
                // every x coordinate below, including runners, track tiles and props.
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 0, 120 - pickOrScroll, 160, 0);
                drawFrame(gfx, effectImage, effectParts, effectFrames, runnerAnims[runnerRow0][runnerFrame0], 41 + runnerPos0 - pickOrScroll, 142, 0);
                drawFrame(gfx, effectImage, effectParts, effectFrames, runnerAnims[runnerRow1][runnerFrame1], 41 + runnerPos1 - pickOrScroll, 198, 0);
                drawFrame(gfx, effectImage, effectParts, effectFrames, runnerAnims[runnerRow2][runnerFrame2], 41 + runnerPos2 - pickOrScroll, 248, 0);
                // 31 track tiles 16 pixels apart (tile << 4) run from x 4 to x 484 before
                // scrolling, so the track stays wider than the screen as the view pans.
                for (int tile = 0; tile < 31; tile++) {
                    drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 6, 4 + (tile << 4) - pickOrScroll, 98, 0);
                }
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 5, 160 - pickOrScroll, 65, 0);
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 5, 1 - pickOrScroll, 52, 0);
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 5, 300 - pickOrScroll, 10, 0);
                short[][] spritePos = {{72, 68}, {51, 88}, {107, 83}, {130, 66}, {281, 90}};
                for (int i = 0; i < raceNpcs.length; i++) {
                    // Each scene sprite draws the frame chosen by its sprite-data entries and the
                    // absolute value of entry [7], at its fixed spot minus the scroll.
                    party.drawSprite(party.entityRows[raceNpcs[i]][2],
                            GameData.spriteAnims[party.entityRows[raceNpcs[i]][2]][Math.abs(party.entityRows[raceNpcs[i]][7])][GameData.fieldAnimStates[0][raceNpcs[i]][0]][0],
                            spritePos[i][0] - pickOrScroll, spritePos[i][1], GameData.fieldAnimStates[0][raceNpcs[i]][2]);
                }
                gfx.fillRect(44, 268, 152, 36);
                drawFrame(gfx, miniGameImage, miniGameParts, miniGameFrames, 1, 120, 208, 0);
                switch (step) {
                    case 0:
                        drawWindow(8, 120, 224, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, Graphics.HCENTER | Graphics.TOP);
                        drawSoftKeys(0);
                        break;
                    case 1:
                        // Selection marker under the three runners; each dogOrCountdown step moves it 50
                        // pixels, so a value of 2 places it at x 160.
                        gfx.drawImage(coinIcon, 60 + dogOrCountdown * 50, 296, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                    case 2:
                        gfx.drawImage(coinIcon, 60 + dogOrCountdown * 50, 296, Graphics.LEFT | Graphics.BOTTOM);
                        if (busy == 0) {
                            drawWindow(30, 138, 180, 24);
                            gfx.drawImage(coinIcon, 54, 157, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.setColor(0);
                            // Wager text grows by 100 per cursor step: cursor 0 shows 100 and
                            // cursor 2 shows 300.
                            gfx.drawString("" + (100 + cursor * 100), 134, 142, Graphics.HCENTER | Graphics.TOP);
                            drawArrowPair(1, 89, 144, 182, 144);
                            drawDigits(gfx, 99, 146, String.valueOf(4));
                            drawDigits(gfx, 180, 146, String.valueOf(6));
                        }
                        break;
                    case 3:
                        gfx.drawImage(coinIcon, 60 + dogOrCountdown * 50, 296, Graphics.LEFT | Graphics.BOTTOM);
                        drawWindow(48, 120, 144, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u786e\u5b9a\u5417\uff1f", 120, 123, Graphics.HCENTER | Graphics.TOP);
                        drawSoftKeys(0);
                        break;
                    case 4:
                        gfx.drawImage(coinIcon, 60 + dogOrCountdown * 50, 296, Graphics.LEFT | Graphics.BOTTOM);
                        // In step 4 blinkTimer is shown as a large outlined number at the screen
                        // centre.
                        drawOutlinedText("" + blinkTimer, 120, 130, 150624, 62975, 1);
                        break;
                    case 5:
                    case 6:
                        gfx.drawImage(coinIcon, 60 + dogOrCountdown * 50, 296, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                    case 7:
                        if (busy == 0) {
                            drawWindow(28, 120, 184, 24);
                            gfx.setColor(0);
                            gfx.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, Graphics.HCENTER | Graphics.TOP);
                            drawSoftKeys(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case -89:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6, 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(0);
                drawUnitEffects();
                // The change animation uses blinkTimer as its frame index, drawn at the first
                // unit's position.
                drawFrame(gfx, changeImage, changeParts, changeFrames, blinkTimer, unitPositions[0][0], unitPositions[0][1], 0);
                break;
            case -88:
                drawCharacterDetail();
                drawFrame(gfx, windowImage, windowParts, windowFrames, 12, 148, 184 + levelUpIndex * 19, 0);
                drawEquipmentNames(party.members[party.current]);
                break;
            case -87:
                drawBackdrop();
                drawScene();
                // computeNumberStyle runs before the battle frame and card are drawn.
                computeNumberStyle();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(unitData[currentUnit][2]);
                }
                drawUnitEffects();
                // Numbers float for the first six ticks: each tick lifts them one pixel from 36
                // pixels above the unit, and they disappear once blinkTimer reaches 6.
                if (blinkTimer < 6) {
                    // Action kind 3 with value 10 or 11 hits every unit still above zero in stat
                    // [0], showing the damage and the second number for each. Values 3 or 7 show
                    // both numbers on the single target in field [2]. Any other action shows only
                    // the damage, drawn in style phase.
                    if ((unitData[currentUnit][4] == 3) && ((unitData[currentUnit][5] == 10) || (unitData[currentUnit][5] == 11))) {
                        for (int unit = 0; unit < unitCount; unit++) {
                            if (unitStats[unit][0] > 0) {
                                drawNumber(gfx, unitPositions[unit][0], unitPositions[unit][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][unit]), 1, 0);
                                drawNumber(gfx, unitPositions[unit][0], unitPositions[unit][1] - 36 + 9 - blinkTimer, String.valueOf(bonusValues[unit]), 2, 0);
                            }
                        }
                    } else if ((unitData[currentUnit][4] == 3) && ((unitData[currentUnit][5] == 3) || (unitData[currentUnit][5] == 7))) {
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][unitData[currentUnit][2]]), 1, 0);
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 + 9 - blinkTimer, String.valueOf(bonusValues[unitData[currentUnit][2]]), 2, 0);
                    } else {
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][unitData[currentUnit][2]]), numberStyle, 0);
                    }
                }
                break;
            case -86:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(unitData[currentUnit][2]);
                }
                drawUnitEffects();
                // fadeIn decides whether the hit effects are layered over the battle view.
                if (fadeIn) {
                    drawHitEffects();
                }
                break;
            case -85:
                drawBackdrop();
                drawUnitEffects();
                // Action kind 1 by a party unit replaces the normal scene with drawSceneBack;
                // every other case draws the regular scene.
                if (unitData[currentUnit][4] == 1 && currentUnit < unitCount) {
                    drawSceneBack();
                } else {
                    drawScene();
                }
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                    break;
                }
                if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(unitData[currentUnit][2]);
                }
                break;
            case -82: {
                String[] attackType = {"\u953b\u9020\u6b66\u5668", "\u953b\u9020\u9632\u5177"};
                gfx.setColor(10799585);
                gfx.fillRect(30, 58, 180, 194);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 18, 120, 160, 0);
                gfx.setColor(0);
                // forgeSlot picks the forge title and the id row of forgeItems listed; openForge sets it
                // from the shop category.
                gfx.drawString(attackType[forgeSlot], 120, 64, Graphics.HCENTER | Graphics.TOP);
                drawForgeList(forgeSlot, 114, 86, visibleRows, firstVisible, cursor, forgeItems);
                drawArrowPair(0, 120, 78, 120, 156);
                drawDigits(gfx, 124, 81, String.valueOf(2));
                drawDigits(gfx, 124, 153, String.valueOf(8));
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u786e\u5b9a\u8981\u6253\u9020\u5417?", 120, 122, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 2:
                        drawWindow(30, 120, 180, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u6253\u9020\u6210\u529f,\u9700\u8981\u88c5\u5907\u5417?", 120, 122, Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 3:
                        gfx.setColor(10799585);
                        gfx.fillRect(34, 80, 172, 174);
                        drawFrame(gfx, windowImage, windowParts, windowFrames, 20, 120, 160, 0);
                        // Unit picker: one row per party slot, 86 pixels apart. A slot holding 2
                        // is rewritten to 0 before drawing, so row art and stats come from unit 0.
                        for (int row = 0; row < party.members.length; row++) {
                            if (party.members[row] == 2) {
                                party.members[row] = 0;
                                dropped = true;
                            }
                            gfx.drawImage(memberImages[party.members[row]], 68, 104 + row * 86, Graphics.HCENTER | Graphics.TOP);
                            gfx.setColor(0);
                            gfx.drawString("\u653b :", 94, 107 + row * 86, Graphics.LEFT | Graphics.TOP);
                            gfx.drawString("\u9632 :", 94, 127 + row * 86, Graphics.LEFT | Graphics.TOP);
                            drawDigits(gfx, 130, 114 + row * 86 - 3, String.valueOf(unitStats[party.members[row]][4]));
                            drawDigits(gfx, 130, 134 + row * 86 - 3, String.valueOf(unitStats[party.members[row]][5]));
                            // Ids 21 to 30 and forgeSlot 1 compare stat [1]; forgeSlot 0 compares stat [0].
                            // An empty slot shows the new value outright. A gain is drawn in style
                            // 1, a loss in style 0 as the positive difference, and a tie as
                            // dashes. For example, new 15 against equipped 9 shows 6 in style 1.
                            if ((forgeItems[forgeSlot][cursor] >= 21) && (forgeItems[forgeSlot][cursor] <= 30)) {
                                if (equipGrid[party.members[row]][2] == 0) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][1]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][1] > equipStats[equipGrid[party.members[row]][2]][1]) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][1] - equipStats[equipGrid[party.members[row]][2]][1]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][1] < equipStats[equipGrid[party.members[row]][2]][1]) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[equipGrid[party.members[row]][2]][1] - equipStats[forgeItems[forgeSlot][cursor]][1]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 130 + row * 86 - 4, Graphics.LEFT | Graphics.TOP);
                                }
                            } else if (forgeSlot == 0) {
                                if (equipGrid[party.members[row]][forgeSlot] == 0) {
                                    drawNumber(gfx, 160, 114 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][0]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][0] > equipStats[equipGrid[party.members[row]][forgeSlot]][0]) {
                                    drawNumber(gfx, 160, 114 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][0] - equipStats[equipGrid[party.members[row]][forgeSlot]][0]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][0] < equipStats[equipGrid[party.members[row]][forgeSlot]][0]) {
                                    drawNumber(gfx, 160, 114 + row * 86 - 4, String.valueOf(equipStats[equipGrid[party.members[row]][forgeSlot]][0] - equipStats[forgeItems[forgeSlot][cursor]][0]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 108 + row * 86 - 4, Graphics.LEFT | Graphics.TOP);
                                }
                            } else if (forgeSlot == 1) {
                                if (equipGrid[party.members[row]][forgeSlot] == 0) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][1]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][1] > equipStats[equipGrid[party.members[row]][forgeSlot]][1]) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[forgeItems[forgeSlot][cursor]][1] - equipStats[equipGrid[party.members[row]][forgeSlot]][1]), 1, 0);
                                } else if (equipStats[forgeItems[forgeSlot][cursor]][1] < equipStats[equipGrid[party.members[row]][forgeSlot]][1]) {
                                    drawNumber(gfx, 160, 134 + row * 86 - 4, String.valueOf(equipStats[equipGrid[party.members[row]][forgeSlot]][1] - equipStats[forgeItems[forgeSlot][cursor]][1]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 128 + row * 86 - 4, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        // The row highlight for the chosen unit moves 86 pixels per levelUpIndex
                        // step, as the rows do.
                        drawFrame(gfx, windowImage, windowParts, windowFrames, 7, 118, 128 + levelUpIndex * 86, 0);
                        break;
                    case 4:
                        drawWindow(30, 120, 180, 22);
                        gfx.setColor(0);
                        gfx.drawString("\u88c5\u5907\u6210\u529f", 120, 122, Graphics.HCENTER | Graphics.TOP);
                        break;
                    default:
                        break;
                }
                drawSoftKeys(0);
                break;
            }
            case -80:
                gfx.setColor(10799585);
                gfx.fillRect(40, 50, 160, 190);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 2, 120, 160, 0);
                // Magic list 3 with a fallback text when empty; spell names come from magicNames
                // by each entry's id.
                drawItemList(itemLists, 3, 98, 86, visibleRows, firstVisible, cursor, magicNames, "\u6ca1\u6709\u6cd5\u672f\u53ef\u4f7f\u7528");
                gfx.setColor(0);
                // levelSource 0 titles the list with the battle unit currentUnit2; 1 uses the
                // party member picked in the field menu.
                if (levelSource == 0) {
                    gfx.drawString(party.names[unitData[currentUnit2][0]] + "\u7684\u6cd5\u672f", 120, 56, Graphics.HCENTER | Graphics.TOP);
                } else {
                    gfx.drawString(party.names[party.members[party.current]] + "\u7684\u6cd5\u672f", 120, 56, Graphics.HCENTER | Graphics.TOP);
                }
                if (itemLists[3].size() > 0) {
                    drawArrowPair(0, 120, 76, 120, 156);
                    drawDigits(gfx, 124, 79, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                    party.textBox.paint(gfx);
                }
                if (levelSource == 1) {
                    switch (step) {
                        case 1:
                            gfx.setColor(10799585);
                            gfx.fillRect(34, 80, 172, 174);
                            drawFrame(gfx, windowImage, windowParts, windowFrames, 20, 120, 160, 0);
                            for (int row = 0; row < party.members.length; row++) {
                                if (party.members[row] == 2) {
                                    party.members[row] = 0;
                                    dropped = true;
                                }
                                gfx.drawImage(memberImages[party.members[row]], 68, 104 + row * 86, Graphics.HCENTER | Graphics.TOP);
                                drawStatBar(96, 120 + row * 86, unitStats[party.members[row]][0], unitStats[party.members[row]][1], 0, 46);
                                drawStatBar(96, 136 + row * 86, unitStats[party.members[row]][2], unitStats[party.members[row]][3], 1, 46);
                                drawDigits(gfx, 100, 111 + row * 86, String.valueOf(unitStats[party.members[row]][0]) + "/" + String.valueOf(unitStats[party.members[row]][1]));
                                drawDigits(gfx, 100, 126 + row * 86, String.valueOf(unitStats[party.members[row]][2]) + "/" + String.valueOf(unitStats[party.members[row]][3]));
                            }
                            // menuSub 2 highlights one row at levelUpIndex; menuSub 8 highlights
                            // every party row, as for a spell that reaches everyone.
                            if (menuSub == 2) {
                                drawFrame(gfx, windowImage, windowParts, windowFrames, 7, 118, 128 + levelUpIndex * 86, 0);
                            } else if (menuSub == 8) {
                                for (int row = 0; row < party.members.length; row++) {
                                    drawFrame(gfx, windowImage, windowParts, windowFrames, 7, 118, 128 + row * 86, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // actionMode 0 uses drawSoftKeys(2) and actionMode 1 uses drawSoftKeys(0); other
                // values leave it unchanged.
                if (actionMode == 0) {
                    drawSoftKeys(2);
                } else if (actionMode == 1) {
                    drawSoftKeys(0);
                }
                break;
            case -79:
                gfx.setColor(10799585);
                gfx.fillRect(40, 48, 160, 208);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 22, 120, 160, 0);
                drawArrowPair(1, 54, 55, 186, 55);
                drawDigits(gfx, 66, 57, String.valueOf(4));
                drawDigits(gfx, 182, 57, String.valueOf(6));
                drawOutlinedText("\u63095\u952e\u7ffb\u9875", 120, 236, 150624, 62975, 1);
                drawSoftKeys(2);
                // logPage 0 shows quest list 6 and 1 shows quest list 5; both use questTitles for
                // entry titles.
                switch (logPage) {
                    case 0:
                        gfx.setColor(0);
                        gfx.drawString("\u4e3b\u7ebf\u4efb\u52a1", 120, 54, Graphics.HCENTER | Graphics.TOP);
                        drawItemList(itemLists, 6, 120, 80, visibleRows, firstVisible, cursor, questTitles, "\u6ca1\u6709\u4e3b\u7ebf\u4efb\u52a1");
                        if (itemLists[6].size() > 1) {
                            drawArrowPair(0, 120, 70, 120, 130);
                            drawDigits(gfx, 124, 73, String.valueOf(2));
                            drawDigits(gfx, 124, 127, String.valueOf(8));
                        }
                        if (itemLists[6].size() > 0) {
                            // In list 6 a progress value below 2 shows the detail panel, and a
                            // higher value shows a fixed line instead. The panel is drawn 2 pixels
                            // left and the translation is undone straight after so later drawing
                            // is unaffected.
                            if (((int[]) itemLists[6].elementAt(cursor))[1] < 2) {
                                gfx.translate(-2, 0);
                                party.textBox.paint(gfx);
                                gfx.translate(2, 0);
                            } else if (((int[]) itemLists[6].elementAt(cursor))[1] > 1) {
                                gfx.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        break;
                    case 1:
                        gfx.setColor(0);
                        gfx.drawString("\u652f\u7ebf\u4efb\u52a1", 120, 54, Graphics.HCENTER | Graphics.TOP);
                        drawItemList(itemLists, 5, 120, 80, visibleRows, firstVisible, cursor, questTitles, "\u6ca1\u6709\u5206\u652f\u4efb\u52a1");
                        if (itemLists[5].size() > 1) {
                            drawArrowPair(0, 120, 70, 120, 130);
                            drawDigits(gfx, 124, 73, String.valueOf(2));
                            drawDigits(gfx, 124, 127, String.valueOf(8));
                        }
                        if (itemLists[5].size() > 0) {
                            // List 5 shows the panel only for progress exactly 1; progress 0 draws
                            // neither the panel nor the line.
                            if (((int[]) itemLists[5].elementAt(cursor))[1] == 1) {
                                gfx.translate(-2, 0);
                                party.textBox.paint(gfx);
                                gfx.translate(2, 0);
                            } else if (((int[]) itemLists[5].elementAt(cursor))[1] > 1) {
                                gfx.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -76:
                gfx.setColor(10799585);
                gfx.fillRect(40, 50, 160, 190);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 2, 120, 160, 0);
                drawArrowPair(1, 54, 59, 186, 59);
                drawDigits(gfx, 66, 61, String.valueOf(4));
                drawDigits(gfx, 182, 61, String.valueOf(6));
                // itemTab 0 and 1 pick list 0 or 1 and the matching itemNames row; the title sits
                // higher than the list.
                if (itemTab == 0) {
                    gfx.setColor(0);
                    gfx.drawString("\u9053  \u5177", 120, 53, Graphics.HCENTER | Graphics.TOP);
                    drawItemList(itemLists, 0, 120, 86, visibleRows, firstVisible, cursor, itemNames[itemTab], "\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                } else if (itemTab == 1) {
                    gfx.setColor(0);
                    gfx.drawString("\u6750   \u6599", 120, 53, Graphics.HCENTER | Graphics.TOP);
                    drawItemList(itemLists, 1, 120, 84, visibleRows, firstVisible, cursor, itemNames[itemTab], "\u6ca1\u6709\u4efb\u4f55\u6750\u6599");
                }
                // The scroll arrow needs at least two entries, while the detail panel needs just
                // one.
                if (itemLists[itemTab].size() > 1) {
                    drawArrowPair(0, 120, 76, 120, 156);
                    drawDigits(gfx, 124, 79, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                }
                if (itemLists[itemTab].size() > 0) {
                    party.textBox.paint(gfx);
                }
                if (actionMode == 1) {
                    switch (step) {
                        case 1:
                            gfx.setColor(10799585);
                            gfx.fillRect(34, 80, 172, 174);
                            drawFrame(gfx, windowImage, windowParts, windowFrames, 20, 120, 160, 0);
                            for (int row = 0; row < party.members.length; row++) {
                                if (party.members[row] == 2) {
                                    party.members[row] = 0;
                                    dropped = true;
                                }
                                gfx.drawImage(memberImages[party.members[row]], 68, 104 + row * 86, Graphics.HCENTER | Graphics.TOP);
                                drawStatBar(96, 120 + row * 86, unitStats[party.members[row]][0], unitStats[party.members[row]][1], 0, 46);
                                drawStatBar(96, 136 + row * 86, unitStats[party.members[row]][2], unitStats[party.members[row]][3], 1, 46);
                                drawDigits(gfx, 100, 111 + row * 86, String.valueOf(unitStats[party.members[row]][0]) + "/" + String.valueOf(unitStats[party.members[row]][1]));
                                drawDigits(gfx, 100, 126 + row * 86, String.valueOf(unitStats[party.members[row]][2]) + "/" + String.valueOf(unitStats[party.members[row]][3]));
                            }
                            // These menuSub values target one member, drawn at levelUpIndex; 3, 7,
                            // 10 and 11 highlight all rows; other values draw no highlight.
                            if ((menuSub == 0) || (menuSub == 1) || (menuSub == 2) || (menuSub == 4) || (menuSub == 5) || (menuSub == 6)) {
                                drawFrame(gfx, windowImage, windowParts, windowFrames, 7, 118, 128 + levelUpIndex * 86, 0);
                            } else if ((menuSub == 3) || (menuSub == 7) || (menuSub == 10) || (menuSub == 11)) {
                                for (int row = 0; row < party.members.length; row++) {
                                    drawFrame(gfx, windowImage, windowParts, windowFrames, 7, 118, 128 + row * 86, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (actionMode == 0) {
                    drawSoftKeys(2);
                } else if (actionMode == 1) {
                    drawSoftKeys(0);
                }
                break;
            case -75: {
                drawBackdrop();
                drawScene();
                drawUnitEffects();
                // Draws the cursor icon flipped horizontally, above the unit at allyTarget.
                directGraphics.drawImage(cursorIcon, unitPositions[allyTarget][0] - 14, unitPositions[allyTarget][1] - 60, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                drawBattleOverlay();
                // Unit kind 1 portraits are pulled 8 pixels left here, one more than in the battle
                // branches.
                int shift = (unitData[allyTarget][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[allyTarget][0]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(allyTarget);
                break;
            }
            case -73:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(unitData[currentUnit][2]);
                }
                drawUnitEffects();
                drawAttackEffects();
                if (fadeIn) {
                    drawHitEffects();
                }
                break;
            case -72: {
                drawBackdrop();
                drawScene();
                drawUnitEffects();
                // Target cursor above enemyTarget, 10 pixels right and 40 up of its position.
                drawImage(cursorIcon, unitPositions[enemyTarget][0] + 10, unitPositions[enemyTarget][1] - 40, 17);
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                drawSoftKeys(2);
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(currentUnit2);
                drawWindow(0, 0, 240, 24);
                gfx.setColor(0);
                // Header line shows the target's class name and level from stat [8], then its
                // first bar as current over maximum, 46 pixels wide.
                gfx.drawString(classNames[unitData[enemyTarget][0]] + "  " + unitStats[enemyTarget][8] + " \u7ea7", 12, 4, Graphics.LEFT | Graphics.TOP);
                drawStatBar(136, 16, unitStats[enemyTarget][0], unitStats[enemyTarget][1], 0, 46);
                drawDigits(gfx, 142, 5, String.valueOf(unitStats[enemyTarget][0]) + "/" + String.valueOf(unitStats[enemyTarget][1]));
                break;
            }
            case -71: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                // Level-up screen for the unit at levelUpIndex. With a single queued unit the card
                // drawn is 1 only when there are several units and that unit is 1; otherwise it is
                // 0.
                int shift = (levelUpUnits[levelUpIndex] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[levelUpUnits[levelUpIndex]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                if (levelUpUnits.length > 1) {
                    drawUnitStatus(levelUpUnits[levelUpIndex]);
                } else if (unitCount > 1 && levelUpUnits[levelUpIndex] == 1) {
                    drawUnitStatus(1);
                } else {
                    drawUnitStatus(0);
                }
                if (step == 1) {
                    drawWindow(30, 90, 180, 80);
                    gfx.setColor(0);
                    // Rows appear one at a time as blinkTimer passes 1, 3, 5 and 7; each shows the
                    // current value (style 1) and the next-level value (style 3).
                    if (blinkTimer > 1) {
                        gfx.drawString("\u547d", 47, 97, Graphics.LEFT | Graphics.TOP);
                        // First stat is 50 times level times growth over 10, plus bonus. For level
                        // 3, growth 12 and bonus 5, it reads 185 now and 245 after. The -1 +1
                        // cancels, so current uses the level as stored.
                        drawNumber(gfx, 87, 113, String.valueOf(50 * (levels[levelUpUnits[levelUpIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelUpIndex]][0] / 10 + bonusStats[levelUpUnits[levelUpIndex]][2]), 1, 1);
                        drawNumber(gfx, 138, 98, String.valueOf(50 * (levels[levelUpUnits[levelUpIndex]] + 1) * classGrowth[levelUpUnits[levelUpIndex]][0] / 10 + bonusStats[levelUpUnits[levelUpIndex]][2]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 100, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 3) {
                        gfx.drawString("\u5fc3", 47, 113, Graphics.LEFT | Graphics.TOP);
                        // Second stat uses 30 instead of 50: for level 3 and growth 10 it moves
                        // from 90 to 120 plus bonus.
                        drawNumber(gfx, 87, 129, String.valueOf(30 * (levels[levelUpUnits[levelUpIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelUpIndex]][2] / 10 + bonusStats[levelUpUnits[levelUpIndex]][3]), 1, 1);
                        drawNumber(gfx, 138, 114, String.valueOf(30 * (levels[levelUpUnits[levelUpIndex]] + 1) * classGrowth[levelUpUnits[levelUpIndex]][2] / 10 + bonusStats[levelUpUnits[levelUpIndex]][3]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 116, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 5) {
                        gfx.drawString("\u653b", 47, 129, Graphics.LEFT | Graphics.TOP);
                        // Attack base is 40 plus 10 per level above 1, scaled by growth over 10.
                        // For level 3 and growth 10, it goes from 60 to 70 plus bonus.
                        drawNumber(gfx, 87, 145, String.valueOf((10 * (levels[levelUpUnits[levelUpIndex]] - 1) + 40) * classGrowth[levelUpUnits[levelUpIndex]][4] / 10 + bonusStats[levelUpUnits[levelUpIndex]][0]), 1, 1);
                        drawNumber(gfx, 138, 130, String.valueOf((10 * levels[levelUpUnits[levelUpIndex]] + 40) * classGrowth[levelUpUnits[levelUpIndex]][4] / 10 + bonusStats[levelUpUnits[levelUpIndex]][0]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 132, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 7) {
                        gfx.drawString("\u9632", 47, 145, Graphics.LEFT | Graphics.TOP);
                        // Defence base is 20 plus 2 per level above 1: level 3 with growth 10 goes
                        // from 24 to 26 plus bonus.
                        drawNumber(gfx, 87, 161, String.valueOf((2 * (levels[levelUpUnits[levelUpIndex]] - 1) + 20) * classGrowth[levelUpUnits[levelUpIndex]][5] / 10 + bonusStats[levelUpUnits[levelUpIndex]][1]), 1, 1);
                        drawNumber(gfx, 138, 146, String.valueOf((2 * levels[levelUpUnits[levelUpIndex]] + 20) * classGrowth[levelUpUnits[levelUpIndex]][5] / 10 + bonusStats[levelUpUnits[levelUpIndex]][1]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 148, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            }
            case -70: {
                drawBackdrop();
                drawScene();
                drawUnitEffects();
                drawCommandRing();
                drawBattleOverlay();
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(currentUnit2);
                // A non-zero attackTable[unit][1][3] adds a fixed notice over the status view for
                // the acting unit.
                if (attackTable[currentUnit2][1][3] != 0) {
                    drawWindow(30, 80, 180, 22);
                    gfx.setColor(0);
                    gfx.drawString("\u5904\u4e8e\u9ebb\u75f9\u72b6\u6001", 120, 83, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case -69:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // Credits scroll: line n sits at 320 minus blinkTimer plus 20n, so each tick lifts
                // the block one pixel from the bottom edge.
                for (int line = 0; line < thankYouTexts.length; line++) {
                    drawOutlinedText(thankYouTexts[line], 120, 320 - blinkTimer + line * 20, 150624, 62975, 1);
                }
                gfx.setColor(16777215);
                // The skip hint appears only once blinkTimer has reached 260.
                if (blinkTimer >= 260) {
                    gfx.drawString("\u63090\u952e\u8df3\u8fc7", 120, 300, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case -60:
            case -50: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(currentUnit2);
                break;
            }
            case -51:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                // Step 10 shows the floating values for every unit; other steps show a message for
                // the acting unit's action kind.
                if (step == 10) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6 - ((unitData[0][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(0);
                } else {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                    drawUnitStatus(currentUnit);
                }
                drawUnitEffects();
                if (step == 10) {
                    // Values rise one pixel per tick and are drawn only for units whose
                    // attackTable row [1][1] is non-zero and whose stat [0] is still above zero.
                    for (int unit = 0; unit < attackTable.length; unit++) {
                        if (attackTable[unit][1][1] != 0 && unitStats[unit][0] > 0) {
                            drawNumber(gfx, unitPositions[unit][0], unitPositions[unit][1] - 36 - blinkTimer, String.valueOf(attackTable[unit][0][1]), 0, 0);
                        }
                    }
                    break;
                }
                // Kind 3 names the item used (itemNames row 0 by field [5]), kind 4 shows one of
                // three lines for steps 1 to 3, and kind 5 shows a single line.
                if (unitData[currentUnit][4] == 3) {
                    drawWindow(10, 86, 220, 25);
                    gfx.setColor(0);
                    gfx.drawString(party.names[unitData[currentUnit][0]] + "\u4f7f\u7528\u4e86" + itemNames[0][unitData[currentUnit][5]], 120, 88, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                if (unitData[currentUnit][4] == 4) {
                    drawWindow(20, 86, 200, 25);
                    gfx.setColor(0);
                    if (step == 1) {
                        gfx.drawString(party.names[unitData[currentUnit][0]] + "\u8bd5\u56fe\u9003\u8dd1", 120, 90, Graphics.HCENTER | Graphics.TOP);
                    } else if (step == 2) {
                        gfx.drawString("\u9003\u8dd1\u6210\u529f", 120, 90, Graphics.HCENTER | Graphics.TOP);
                    } else if (step == 3) {
                        gfx.drawString("\u9003\u8dd1\u5931\u8d25", 120, 90, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                }
                if (unitData[currentUnit][4] == 5) {
                    drawWindow(0, 86, 240, 25);
                    gfx.setColor(0);
                    gfx.drawString(party.names[unitData[currentUnit][0]] + "\u662f\u9632\u5fa1\u72b6\u6001", 120, 90, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case -41:
            case 50:
            case 51:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6 - ((unitData[0][0] == 1) ? 8 : 0), 316, Graphics.LEFT | Graphics.BOTTOM);
                drawUnitStatus(0);
                break;
            case -40:
                // Same level-up rows as state -71 but indexed by levelIndex and drawn with no
                // battle scene behind them.
                if (step == 1) {
                    drawWindow(30, 90, 180, 80);
                    gfx.setColor(0);
                    if (blinkTimer > 1) {
                        gfx.drawString("\u547d", 47, 97, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 87, 113, String.valueOf(50 * (levels[levelUpUnits[levelIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelIndex]][0] / 10 + bonusStats[levelUpUnits[levelIndex]][2]), 1, 1);
                        drawNumber(gfx, 138, 98, String.valueOf(50 * (levels[levelUpUnits[levelIndex]] + 1) * classGrowth[levelUpUnits[levelIndex]][0] / 10 + bonusStats[levelUpUnits[levelIndex]][2]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 100, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 3) {
                        gfx.drawString("\u5fc3", 47, 114, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 87, 130, String.valueOf(30 * (levels[levelUpUnits[levelIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelIndex]][2] / 10 + bonusStats[levelUpUnits[levelIndex]][3]), 1, 1);
                        drawNumber(gfx, 138, 114, String.valueOf(30 * (levels[levelUpUnits[levelIndex]] + 1) * classGrowth[levelUpUnits[levelIndex]][2] / 10 + bonusStats[levelUpUnits[levelIndex]][3]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 116, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 5) {
                        gfx.drawString("\u653b", 47, 130, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 87, 146, String.valueOf((10 * (levels[levelUpUnits[levelIndex]] - 1) + 40) * classGrowth[levelUpUnits[levelIndex]][4] / 10 + bonusStats[levelUpUnits[levelIndex]][0]), 1, 1);
                        drawNumber(gfx, 138, 130, String.valueOf((10 * levels[levelUpUnits[levelIndex]] + 40) * classGrowth[levelUpUnits[levelIndex]][4] / 10 + bonusStats[levelUpUnits[levelIndex]][0]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 132, Graphics.LEFT | Graphics.TOP);
                    }
                    if (blinkTimer > 7) {
                        gfx.drawString("\u9632", 47, 146, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 87, 162, String.valueOf((2 * (levels[levelUpUnits[levelIndex]] - 1) + 20) * classGrowth[levelUpUnits[levelIndex]][5] / 10 + bonusStats[levelUpUnits[levelIndex]][1]), 1, 1);
                        drawNumber(gfx, 138, 146, String.valueOf((2 * levels[levelUpUnits[levelIndex]] + 20) * classGrowth[levelUpUnits[levelIndex]][5] / 10 + bonusStats[levelUpUnits[levelIndex]][1]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 148, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            case -30: {
                // Interlaced bars sliding in from both sides
                gfx.setColor(0);
                // Rows are 12 pixels tall, each holding one left bar and one right bar of 6
                // pixels, so 27 rows cover 320 pixels.
                int y = 0;
                int row = 0;
                while (y < 320) {
                    // Left bars grow 25 pixels per tick from off-screen, each row 8 pixels further
                    // than the one above; at blinkTimer 10, row 0 reaches x 10.
                    gfx.fillRect(-240, y, blinkTimer * 25 + (row << 3), 6);
                    // Right bars slide left by the same 25 pixels per tick, starting 8 pixels
                    // further right per row, which gives the staggered edge.
                    gfx.fillRect(240 + (row << 3) - blinkTimer * 25, y + 6, 240, 6);
                    y += 12;
                    row++;
                }
                break;
            }
            case -26: {
                gfx.setColor(10799585);
                gfx.fillRect(40, 50, 160, 190);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 2, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString("\u88c5  \u5907", 120, 54, Graphics.HCENTER | Graphics.TOP);
                drawItemList(itemLists, 4, 120, 86, visibleRows, firstVisible, cursor, itemNames[2], "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907");
                if (itemLists[4].size() > 1) {
                    drawArrowPair(0, 120, 76, 120, 156);
                    drawDigits(gfx, 124, 79, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                }
                // Slot 3 does not show the three compared stat lines.
                if (levelUpIndex != 3) {
                    drawOutlinedText("\u9002\u7528\u4e8e", 50, 190, 150624, 62975, 0);
                    drawOutlinedText("\u653b\u51fb\u529b", 50, 212, 150624, 62975, 0);
                    drawOutlinedText("\u9632\u5fa1\u529b", 50, 232, 150624, 62975, 0);
                }
                // Party slots other than 0 and 2 read equipment from equipGrid row 1; slots 0 and
                // 2 read row 0.
                if (party.members[party.current] != 0 && party.members[party.current] != 2) {
                    heroEquipRow = 1;
                } else {
                    heroEquipRow = 0;
                }
                String[] charName = {" \u5a9a \u513f ", " \u6768 \u8f76 "};
                // step is overwritten here from the selected item's kind and then used only to
                // pick which charName label is printed.
                if ((equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 0) || (equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 2) || (equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 4)) {
                    step = 0;
                } else if ((equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 1) || (equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 3) || (equipKinds[((int[]) itemLists[4].elementAt(cursor))[0]] == 5)) {
                    step = 1;
                }
                // levelUpIndex is the slot: 0 compares attack [0], 1 and 2 compare defence [1], 3
                // shows the detail panel. An entry with id 0 shows what is currently in the slot,
                // with the arrow rotated 180 degrees and style 0.
                if (levelUpIndex == 0) {
                    if (((int[]) itemLists[4].elementAt(cursor))[0] == 0) {
                        if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            directGraphics.drawImage(levelUpImage, 117, 199, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][0]), 0, 0);
                            gfx.drawString("------", 127, 233, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 233, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, Graphics.RIGHT | Graphics.BOTTOM);
                        // When the equipped item is stronger, the drop is shown with the rotated
                        // arrow in style 0. When the candidate is stronger, the gain is shown with
                        // the upright arrow in style 1: equipped 12 against candidate 18 shows 6.
                        if (equipStats[equipGrid[heroEquipRow][levelUpIndex]][0] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]) {
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][0] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 199, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0] > equipStats[equipGrid[heroEquipRow][levelUpIndex]][0]) {
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0] - equipStats[equipGrid[heroEquipRow][levelUpIndex]][0]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 199, Graphics.LEFT | Graphics.TOP);
                        } else {
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                        }
                        gfx.drawString("------", 127, 233, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 189, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 193, 189, Graphics.RIGHT | Graphics.BOTTOM);
                        gfx.drawImage(levelUpImage, 119, 199, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]), 1, 0);
                        gfx.drawString("------", 127, 231, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else if (levelUpIndex == 1) {
                    if (((int[]) itemLists[4].elementAt(cursor))[0] == 0) {
                        if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                            directGraphics.drawImage(levelUpImage, 117, 219, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                            drawNumber(gfx, 151, 219, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]), 0, 0);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 233, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, Graphics.RIGHT | Graphics.BOTTOM);
                        gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                        if (equipStats[equipGrid[heroEquipRow][levelUpIndex]][1] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][1] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 217, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] > equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] - equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 217, Graphics.LEFT | Graphics.TOP);
                        } else {
                            gfx.drawString("------", 127, 231, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, Graphics.RIGHT | Graphics.BOTTOM);
                        gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawImage(levelUpImage, 119, 217, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 1, 0);
                    }
                } else if (levelUpIndex == 2) {
                    if (((int[]) itemLists[4].elementAt(cursor))[0] == 0) {
                        if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                            directGraphics.drawImage(levelUpImage, 117, 217, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]), 0, 0);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString("------", 127, 233, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else if (equipGrid[heroEquipRow][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 189, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 189, Graphics.RIGHT | Graphics.BOTTOM);
                        gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                        if (equipStats[equipGrid[heroEquipRow][levelUpIndex]][1] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[heroEquipRow][levelUpIndex]][1] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 217, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] > equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] - equipStats[equipGrid[heroEquipRow][levelUpIndex]][1]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 217, Graphics.LEFT | Graphics.TOP);
                        } else {
                            gfx.drawString("------", 127, 231, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, Graphics.RIGHT | Graphics.BOTTOM);
                        gfx.drawString("------", 127, 213, Graphics.LEFT | Graphics.BOTTOM);
                        gfx.drawImage(levelUpImage, 119, 217, Graphics.LEFT | Graphics.TOP);
                        drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 1, 0);
                    }
                } else if (levelUpIndex == 3) {
                    // In slot 3, an id 0 entry with nothing equipped prints a fixed line instead
                    // of the panel.
                    if ((((int[]) itemLists[4].elementAt(cursor))[0] == 0) && (equipGrid[heroEquipRow][levelUpIndex] == 0)) {
                        gfx.drawString("\u65e0\u9970\u54c1\u53ef\u5378\u8f7d", 120, 200, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        party.textBox.paint(gfx);
                    }
                }
                break;
            }
            case -23: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                // Class-change screen for the unit at levelUpIndex in evolvableIds, choosing the
                // card the same way as the level-up screen.
                int shift = (evolvableIds[levelUpIndex] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[evolvableIds[levelUpIndex]]], 6 - shift, 316, Graphics.LEFT | Graphics.BOTTOM);
                if (evolvableIds.length > 1) {
                    drawUnitStatus(evolvableIds[levelUpIndex]);
                } else if (unitCount > 1 && evolvableIds[levelUpIndex] == 1) {
                    drawUnitStatus(1);
                } else {
                    drawUnitStatus(0);
                }
                if (step == 1) {
                    // Windows are stacked with heights 26 + 18n, so the last and largest covers
                    // all rows: three spells give heights 26, 44 and 62. classLevels for the unit
                    // must be at least 1.
                    for (int spell = 0; spell < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; spell++) {
                        drawWindow(60, 70, 140, 26 + spell * 18);
                    }
                    for (int spell = 0; spell < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; spell++) {
                        gfx.setColor(0);
                        // Each row prints the spell name from the pair's first value and its level
                        // from the second, 18 pixels apart.
                        gfx.drawString(magicNames[levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][spell][0]], 70, 73 + spell * 18, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][spell][1] + " \u7ea7", 144, 73 + spell * 18, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            }
            case -22:
                if (step == 1 && step == 1) {
                    for (int spell = 0; spell < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; spell++) {
                        drawWindow(60, 70, 140, 26 + spell * 18);
                    }
                    for (int spell = 0; spell < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; spell++) {
                        gfx.setColor(0);
                        gfx.drawString(magicNames[levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][spell][0]], 70, 73 + spell * 18, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][spell][1] + " \u7ea7", 144, 73 + spell * 18, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            case -19:
                gfx.setColor(10799585);
                gfx.fillRect(88, 118, 64, 76);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 5, 120, 200, 0);
                // Popup rows are 20 pixels apart; the row at menuIndex gets the alternate fill and
                // text colour.
                for (int i = 0; i < popupItems.length; i++) {
                    if (i == menuIndex) {
                        gfx.setColor(3894393);
                    } else {
                        gfx.setColor(8427182);
                    }
                    gfx.fillRoundRect(98, 128 + i * 20 - 2, 46, 18, 2, 2);
                    if (i == menuIndex) {
                        gfx.setColor(65023);
                    } else {
                        gfx.setColor(0);
                    }
                    gfx.drawString(popupItems[i], 120, 126 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
                drawSoftKeys(0);
                break;
            case -15:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                break;
            case -11:
                // Overlay for four frames: paint itself counts blinkTimer up to 4, after which the
                // state draws nothing more.
                if (blinkTimer < 4) {
                    directGraphics.setARGBColor(1345532723);
                    gfx.fillRect(0, 0, 240, 320);
                    blinkTimer++;
                }
                break;
            case -10:
                party.paint(gfx);
                break;
            case 20:
                drawBackdrop();
                drawScene();
                switch (step) {
                    // Steps -1 and 0 draw the same view: target preparation, map and the acting
                    // unit's portrait and card.
                    case -1:
                        drawCommandRing();
                        drawBattleOverlay();
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, Graphics.LEFT | Graphics.BOTTOM);
                        drawUnitStatus(currentUnit2);
                        break;
                    case 0:
                        drawCommandRing();
                        drawBattleOverlay();
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, Graphics.LEFT | Graphics.BOTTOM);
                        drawUnitStatus(currentUnit2);
                        break;
                    // Steps 1 and 3 add the command frame and menu panel; steps 2 and 3 add the
                    // target cursor and the header line with the target's class, level and bar.
                    case 1:
                        drawCommandRing();
                        drawBattleOverlay();
                        drawUnitStatus(currentUnit2);
                        drawFrame(gfx, windowImage, windowParts, windowFrames, 6, 120, 160, 0);
                        party.textBox.paint(gfx);
                        break;
                    case 2:
                        drawImage(cursorIcon, unitPositions[enemyTarget][0] + 10, unitPositions[enemyTarget][1] - 40, 17);
                        drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, Graphics.LEFT | Graphics.BOTTOM);
                        drawUnitStatus(currentUnit2);
                        drawWindow(0, 0, 240, 24);
                        gfx.setColor(0);
                        gfx.drawString(classNames[unitData[enemyTarget][0]] + "  " + unitStats[enemyTarget][8] + " \u7ea7", 12, 4, Graphics.LEFT | Graphics.TOP);
                        drawStatBar(112, 16, unitStats[enemyTarget][0], unitStats[enemyTarget][1], 0, 46);
                        drawDigits(gfx, 116, 5, String.valueOf(unitStats[enemyTarget][0]) + "/" + String.valueOf(unitStats[enemyTarget][1]));
                        break;
                    case 3:
                        drawImage(cursorIcon, unitPositions[enemyTarget][0] + 10, unitPositions[enemyTarget][1] - 40, 17);
                        drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, Graphics.LEFT | Graphics.BOTTOM);
                        drawUnitStatus(currentUnit2);
                        drawWindow(0, 0, 240, 24);
                        gfx.setColor(0);
                        gfx.drawString(classNames[unitData[enemyTarget][0]] + "  " + unitStats[enemyTarget][8] + " \u7ea7", 12, 4, Graphics.LEFT | Graphics.TOP);
                        drawStatBar(112, 16, unitStats[enemyTarget][0], unitStats[enemyTarget][1], 0, 46);
                        drawDigits(gfx, 116, 5, String.valueOf(unitStats[enemyTarget][0]) + "/" + String.valueOf(unitStats[enemyTarget][1]));
                        drawFrame(gfx, windowImage, windowParts, windowFrames, 6, 120, 80, 0);
                        party.textBox.paint(gfx);
                        break;
                    default:
                        break;
                }
                gfx.setColor(16711680);
                break;
            case 21:
                drawBackdrop();
                drawScene();
                drawCommandRing();
                drawBattleOverlay();
                drawUnitStatus(currentUnit2);
                drawFrame(gfx, windowImage, windowParts, windowFrames, 6, 120, 160, 0);
                party.textBox.paint(gfx);
                break;
            case 25:
                party.paint(gfx);
                drawMapLayers(offX, offY);
                // The node cursor blinks because flashOn is flipped on every paint and the cursor
                // is drawn only on alternate frames.
                party.flashOn = !party.flashOn;
                if (party.flashOn) {
                    gfx.drawImage(mapCursorImage, nodePos[party.nodeIndex][0] + 25 + offX, nodePos[party.nodeIndex][1] + 30 + offY, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 40:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, battleParts, battleFrames, animTable[animIndex][animStep], 120, 160, 0);
                drawUnitEffects();
                drawMenu(240, 80, 30);
                break;
            case 98:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                drawWindow(0, 160, 240, 25);
                gfx.setColor(0);
                gfx.drawString("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 120, 165, Graphics.HCENTER | Graphics.TOP);
                break;
            case 100: {
                String[] savePrompts = {"\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f",
                        "\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019"};
                drawWindow(28, 110, 184, 24);
                gfx.setColor(0);
                gfx.drawString(savePrompts[step], 120, 113, Graphics.HCENTER | Graphics.TOP);
                if (step == 0) {
                    drawSoftKeys(0);
                }
                // Step 1 sets blinkTimer to 1 each frame it is shown.
                if (step == 1) {
                    blinkTimer = 1;
                }
                break;
            }
            case 110:
                party.paint(gfx);
                drawSystemMenu();
                // Main menu item 2 uses drawSoftKeys(2); every other item uses drawSoftKeys(0).
                if (menuIndex == 2) {
                    drawSoftKeys(2);
                    break;
                }
                drawSoftKeys(0);
                break;
            case 111:
                party.paint(gfx);
                drawCharacterDetail();
                drawEquipmentNames(party.members[party.current]);
                drawSoftKeys(0);
                break;
            default:
                break;
        }
        host.paintMarker = 9996;
        // After the screen is drawn, a pending message goes on top when busy is non-zero, party
        // exists and its last code is not -77.
        if (null != party && party.lastCode != -77 && busy != 0) {
            showPendingHint();
        }
        host.paintMarker = 9997;
        host.paintMarker = 9998;
    }

    /**
     * Forwards the value to the host's pendingSleep field.
     */
    final void setPendingSleep(int sleepMillis) {
        host.pendingSleep = sleepMillis;
    }

    /**
     * Enters the forge list from the top with three visible rows. Category 2 lists row 0 of
     * forgeItems and category 3 lists row 1; any other category keeps the previous forgeSlot.
     */
    private void openForge() {
        this.state = -82;
        if (this.category == 2) {
            this.forgeSlot = 0;
        } else if (this.category == 3) {
            this.forgeSlot = 1;
        }
        this.firstVisible = 0;
        this.cursor = 0;
        this.visibleRows = 3;
        this.step = 0;
    }

    /**
     * Enters the buy list at the first row with three visible rows. It sets shopOrigin to 1 and
     * calls showDialogText with the cursor and category, so text for the first item is ready
     * before the first paint.
     */
    private void openBuy() {
        this.shopOrigin = 1;
        this.state = -121;
        this.firstVisible = 0;
        this.cursor = 0;
        this.visibleRows = 3;
        this.step = 0;
        showDialogText(this.cursor, this.category, 1);
    }

    private void openSell() {
        // The original category is kept in savedCategory before categories 2 and 3 are folded into 2,
        // so both sell from the same equipment list.
        this.savedCategory = this.category;
        if ((this.category == 2) || (this.category == 3)) {
            this.category = 2;
        }
        this.state = -119;
        this.cursor = 0;
        this.firstVisible = 0;
        this.step = 0;
        this.visibleRows = 3;

        // Only categories 0 and 1 show item text on entry, and only when their list has an entry
        // to read at cursor 0.
        if ((this.category == 0) || (this.category == 1)) {
            if (itemLists[this.category].size() > 0) {
                showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
            }
        }
        showAccessoryInfo(0);
    }

    /**
     * Opens the status view (state -70) with the host's tutorialTimer and step reset to 0.
     */
    private void openStatus() {
        this.state = -70;
        this.host.tutorialTimer = 0;
        this.step = 0;
    }

    /**
     * Clears the static keyPending flag on GameCanvas.
     */
    final void clearKeyPending() {
        GameCanvas.keyPending = false;
    }

    /*
     * Turns one key press into the next step of whichever screen is open, chosen by the byte field
     * state. The screens are the shops and forge, equipment, two betting mini-games, battle command
     * and target choice, level-up and new-spell announcements, the log, the map and the pause and
     * system menus. handleKey stores the key, handles a resume-from-pause key and a busy gate, then
     * switches on state. Each case reads its own sub-state (step, cursor, levelUpIndex, menuIndex) and
     * changes shared fields such as cash, itemLists, unitStats, equipGrid and unitData. Many branches
     * call party.paint at once so the new screen is drawn before the next frame.
     */

	/**
	 * Dispatches a key press to the handler of the current screen state.
	 */
	public final void handleKey(int keyCode) {
		// Kept in the field before any dispatch. isConfirmKey takes no argument, so the key it
		// tests has to come from instance state.
		this.keyCode = keyCode;
		// The pause screen (98) resumes only on key '0' (code 48). It goes back to the screen
		// saved in host.resumeState and repaints, and it restarts the current track unless the
		// volume is 0.
		if (this.state == 98 && keyCode == Canvas.KEY_NUM0) {
			this.state = this.host.resumeState;
			this.party.paint(this.graphics);
			if (this.host.sound.volume == 0) {
				this.host.stopSound();
			} else {
				this.host.musicOn = true;
				this.host.musicActive = true;
				this.host.playSound(this.party.tracks[this.party.trackIndex], true);
			}

			clearKeyPending();
			return;
		}
		// While an animation is running, keys are swallowed. Once animCounter has reached 10, the
		// next key clears the gate, but that key is still not dispatched to any screen.
		if (this.busy > 0) {
			if (this.animCounter == 10) {
				this.busy = 0;
				this.animCounter = 0;
				clearKeyPending();
			}
			return;
		}
		switch(this.state) {
			// Paid full restore offered from state 100 with reviveMode 1. Step 0 charges 500 and
			// copies max into current for both pools of units 0 to 2, or goes to step 2 if money
			// is short. Steps 1 and 2 are result screens that return to the field.
			case -126:
				clearKeyPending();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							if (this.cash >= 500) {
								this.step = 1;
								this.cash -= 500;
								// initUnits(0) runs before the copy so the maxima in [1] and [3]
								// are current when they are copied into [0] and [2].
								this.initUnits(0);
								this.unitStats[0][0] = this.unitStats[0][1];
								this.unitStats[1][0] = this.unitStats[1][1];
								this.unitStats[2][0] = this.unitStats[2][1];
								this.unitStats[0][2] = this.unitStats[0][3];
								this.unitStats[1][2] = this.unitStats[1][3];
								this.unitStats[2][2] = this.unitStats[2][3];
								this.applyStats(0, 0);
								this.party.paint(this.graphics);
							} else {
								this.step = 2;
								this.party.paint(this.graphics);
							}
							break;
						case 1:
							this.returnToField();
							this.mode = 0;
							this.blinkTimer = 0;
							this.step = 0;
							// party.waitTimer of 30 is set on every return to the field from this
							// screen, as the map exit in state 25 also does.
							this.party.waitTimer = 30;
							break;
						case 2:
							this.returnToField();
							this.mode = 0;
							this.blinkTimer = 0;
							this.step = 0;
							this.party.waitTimer = 30;
							break;
						default:
							break;
					}
				} else if (keyCode == -7 && this.step == 0) {
					this.returnToField();
					this.mode = 0;
					this.blinkTimer = 0;
					this.step = 0;
					// The field scroll position is reset only when member slot 0 is not id 2 and
					// the active member is not the first.
					if (this.party.members[0] != 2 && this.party.current != 0) {
						this.party.scrollPos = 0;
					}
				}
				break;
			// Buy shop. Step 0 picks an item with up and down, step 1 sets the quantity in
			// levelUpIndex with left and right, step 2 asks to confirm, step 3 shows the result,
			// and a confirm there returns to step 0.
			case -121:
				if (this.isConfirmKey()) {
					int itemId;
					if (this.category == 0) {
						// In category 0 the cursor skips item id 12: cursor 0..11 buy ids 0..11
						// and cursor 12 buys id 13. Other categories use the cursor as the id.
						itemId = this.cursor >= 12 ? this.cursor + 1 : this.cursor;
					} else {
						itemId = this.cursor;
					}

					clearKeyPending();
					switch(this.step) {
						case 0:
							// Only one unit's price is checked here. The quantity limit on the
							// right key keeps the later total within cash.
							if (this.cash >= this.prices[this.category][itemId]) {
								this.step = 1;
								this.levelUpIndex = 1;
							} else {
								this.showMessage("您的银子不够");
							}
							break;
						case 1:
							this.step = 2;
							break;
						case 2:
							this.step = 3;
							// Total cost is price times quantity; for example, price 50 and
							// quantity 3 take 150. addItem then adds the same count to the
							// category's list.
							this.cash -= this.prices[this.category][itemId] * this.levelUpIndex;
							this.addItem(this.category, itemId, this.levelUpIndex);
							break;
						case 3:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					clearKeyPending();
					switch(this.step) {
						case 0:
							// shopOrigin decides where back leads: 1 reopens the shop menu, 0
							// hands control to the battle-turn state -70.
							if (this.shopOrigin == 1) {
								this.initMenu();
								this.party.paint(this.graphics);
							} else if (this.shopOrigin == 0) {
								this.state = -70;
							}
							break;
						case 1:
							this.step = 0;
							break;
						case 2:
							this.step = 1;
							break;
						case 3:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -1) {
					if (this.step == 0) {
						clearKeyPending();
						this.selectPrevious(this.category);
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						clearKeyPending();
						this.selectNext(this.category);
					}
				} else if (keyCode == -3) {
					// The quantity never drops below 1.
					if (this.step == 1 && this.levelUpIndex != 1) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -4 && this.step == 1 && this.levelUpIndex != this.cash / this.prices[this.category][this.category == 0 && this.cursor >= 12 ? this.cursor + 1 : this.cursor]) {
					++this.levelUpIndex;
				}
				break;
			// Sell shop with three categories (0, 1, 2). Step 0 lists owned entries, step 1 picks
			// the quantity, steps 2 and 3 confirm, and the confirm at step 3 pays and removes the
			// items.
			case -119:
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// An empty category cannot enter the quantity step, so
							// elementAt(cursor) below always has an entry while step is above 0.
							if (this.itemLists[this.category].size() > 0) {
								this.step = 1;
								this.levelUpIndex = 1;
							} else {
								this.showMessage("没有物品可卖");
							}
							break;
						case 1:
							this.step = 2;
							break;
						case 2:
							this.step = 3;
							break;
						case 3:
							// Each unit sells for a quarter of the buy price, rounded down before
							// multiplying: price 50 gives 12 each, so 3 units give 36. The id is
							// read before removeItem, which can shrink the list.
							this.cash += this.prices[this.category][((int[]) this.itemLists[this.category].elementAt(this.cursor))[0]] / 4 * this.levelUpIndex;
							this.removeItem(this.category, ((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.levelUpIndex);
							// The cursor is clamped after removal because selling the last of an
							// entry may remove it and leave the cursor past the end.
							this.clampCursor(this.category);
							this.step = 0;
							// Only categories 0 and 1 show a text description, and only when
							// something remains. Category 2 refreshes its row display with
							// showAccessoryInfo instead.
							if ((this.category == 0 || this.category == 1) && this.itemLists[this.category].size() > 0) {
								this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
							}

							this.showAccessoryInfo(0);
							System.gc();
							break;
						default:
							break;
					}
				}

				// This key chain is a separate if and not an else of the confirm test, so arrow
				// keys are handled here whatever isConfirmKey returned.
				if (keyCode == -1) {
					if (this.step == 0) {
						clearKeyPending();
						this.moveCursorUp(this.category);
						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.showAccessoryInfo(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						clearKeyPending();
						this.moveCursorDown(this.category);
						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.showAccessoryInfo(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					}
				} else if (keyCode == -3) {
					clearKeyPending();
					if (this.step == 0) {
						this.firstVisible = 0;
						this.cursor = 0;
						this.visibleRows = 3;
						// Left cycles the category backwards with wrap: the post-decrement turns 1
						// into 0, while 0 is caught by the test and becomes 2. Cursor and scroll
						// are reset, since the new list may be shorter.
						if (this.category-- == 0) {
							this.category = 2;
						}

						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.showAccessoryInfo(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					} else if (this.step == 1 && this.levelUpIndex != 1) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -4) {
					clearKeyPending();
					if (this.step == 0) {
						this.firstVisible = 0;
						this.cursor = 0;
						this.visibleRows = 3;
						// Right cycles forwards the same way: 2 wraps to 0, otherwise the category
						// simply increases.
						if (this.category++ == 2) {
							this.category = 0;
						}

						if (this.category != 0 && this.category != 1) {
							if (this.category == 2 && this.itemLists[2].size() > 0) {
								this.showAccessoryInfo(0);
							}
						} else if (this.itemLists[this.category].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.category].elementAt(this.cursor))[0], this.category, 1);
						}
					} else if (this.step == 1 && this.levelUpIndex != ((int[]) this.itemLists[this.category].elementAt(this.cursor))[1]) {
						++this.levelUpIndex;
					}
				} else if (keyCode == -7) {
					clearKeyPending();
					switch(this.step) {
						case 0:
							// Back from the list restores the category that was active before the
							// sell screen and reopens the shop menu with the sell entry (index 1)
							// highlighted.
							this.category = this.savedCategory;
							this.initMenu();
							this.menuIndex = 1;
							this.party.paint(this.graphics);
							System.gc();
							break;
						// Back is ignored at the final confirm step. Every other step above 0
						// steps back by one.
						case 3:
							break;
						default:
							--this.step;
							break;
					}
				}
				break;
			// Three-slot mini-game. A confirm at step 0 pays 100 and starts a round at step 1. At
			// step 3 the player picks a slot and confirms to score it. Step 6 ends the game and a
			// confirm there resets the counters. The steps in between are advanced outside
			// handleKey.
			case -92:
				clearKeyPending();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// A new round can start only when no animation holds busy.
							if (this.busy == 0) {
								if (this.cash >= 100) {
									this.cash -= 100;
									this.dogOrCountdown = 40;
									this.step = 1;
									this.showMessage("游戏开始");
								} else {
									this.showMessage("您的金钱不足!");
									this.step = 0;
								}
							}
							break;
						case 3:
							if (this.boardCells[this.pickOrScroll][1] == 1) {
								++this.prizeCount;
							}

							this.step = 4;
							break;
						case 6:
							this.initRandomSlots();
							this.prizeCount = 0;
							this.bunRound = 0;
							this.step = 0;
							this.blinkTimer = 0;
							this.pickOrScroll = 1;
							this.bunLevel = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					// Back leaves only from the idle or finished steps, and it drops the
					// mini-game's effect image and frame tables so they can be freed.
					switch(this.step) {
						case 0:
						case 6:
							this.returnToField();
							this.blinkTimer = 0;
							this.step = 0;
							this.effectImage = null;
							this.effectParts = null;
							this.effectFrames = null;
							this.cursorIcon = null;
							break;
						default:
							break;
					}
				} else if (keyCode != -3 && keyCode != Canvas.KEY_NUM4) {
					if ((keyCode == -4 || keyCode == Canvas.KEY_NUM6) && this.step == 3 && this.busy == 0 && this.pickOrScroll++ == 2) {
						this.pickOrScroll = 0;
					}
				} else if (this.step == 3 && this.busy == 0 && this.pickOrScroll-- == 0) {
					this.pickOrScroll = 2;
				}
				break;
			// Dog race betting. Step 0 checks money, step 1 picks one of three dogs, step 2 picks
			// the stake, step 3 confirms and pays, and step 4 starts the race. Step 7 is the
			// result screen, and a confirm there sets up a new race.
			case -91:
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							if (this.cash >= 100) {
								this.showMessage("请选择您要下注的小狗");
								this.step = 1;
								this.dogOrCountdown = 0;
							} else {
								this.showMessage("您的金钱不足");
								this.step = 0;
							}
							break;
						case 1:
							this.showMessage("请选择您要下注的钱数");
							this.step = 2;
							this.cursor = 0;
							break;
						case 2:
							if (this.busy == 0) {
								// The stake is 100 plus 100 per cursor step, with the cursor held
								// in 0..4, so 100 to 500; cursor 2 means 300. Money is only
								// checked here and is taken at step 3, so backing out from step 3
								// costs nothing.
								if (this.cash >= 100 + this.cursor * 100) {
									this.step = 3;
								} else {
									this.showMessage("您的金钱不足");
									this.step = 0;
								}
							}
							break;
						case 3:
							this.cash -= 100 + this.cursor * 100;
							this.step = 4;
							// blinkTimer starts at 4 here rather than 0; the race display
							// presumably counts from it, and the value is set on entering step 4.
							this.blinkTimer = 4;
							break;
						case 7:
							this.step = 0;
							this.blinkTimer = 0;
							// Every dog restarts at position 0 with state {10, 1} and a fresh
							// random speed from nextRandom(3).
							this.runnerSpeeds = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
							this.runnerPos0 = 0;
							this.runnerPos1 = 0;
							this.runnerPos2 = 0;
							this.pickOrScroll = 0;
							this.runnerRow0 = (byte) nextRandom(3);
							this.runnerRow1 = (byte) nextRandom(3);
							this.runnerRow2 = (byte) nextRandom(3);
							this.runnerFrame0 = 0;
							this.runnerFrame1 = 0;
							this.runnerFrame2 = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					switch(this.step) {
						case 0:
						case 7:
							this.returnToField();
							this.blinkTimer = 0;
							this.step = 0;
							this.effectImage = null;
							this.effectParts = null;
							this.effectFrames = null;
							break;
						case 3:
							this.showMessage("请选择您要下注的小狗");
							this.step = 1;
							break;
						default:
							break;
					}
				} else if (keyCode != -3 && keyCode != Canvas.KEY_NUM4) {
					if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
						switch(this.step) {
							case 1:
								// Dog choice wraps through 0, 1, 2 in both directions, using the
								// post-increment and post-decrement pattern.
								if (this.dogOrCountdown++ == 2) {
									this.dogOrCountdown = 0;
								}
								break;
							case 2:
								// The stake cursor stops at 4 and at 0 instead of wrapping, and it
								// does not move while busy.
								if (this.busy == 0 && this.cursor != 4) {
									++this.cursor;
								}
								break;
							default:
								break;
						}
					}
				} else {
					switch(this.step) {
						case 1:
							if (this.dogOrCountdown-- == 0) {
								this.dogOrCountdown = 2;
							}
							break;
						case 2:
							if (this.busy == 0 && this.cursor != 0) {
								--this.cursor;
							}
							break;
						default:
							break;
					}
				}

				clearKeyPending();
				break;
			// Equipment slot picker. levelUpIndex selects slot 0..3 without wrapping. Confirm
			// opens the gear list for that slot in state -26, and back returns to the party menu
			// 111.
			case -88:
				clearKeyPending();
				if (keyCode == -1) {
					if (this.levelUpIndex != 0) {
						--this.levelUpIndex;
					}
				} else if (keyCode == -2) {
					if (this.levelUpIndex != 3) {
						++this.levelUpIndex;
					}
				} else if (keyCode == -7) {
					this.state = 111;
					this.levelUpIndex = 0;
				} else if (this.isConfirmKey()) {
					this.state = -26;
					this.levelUpImage = this.host.loadImage("/war/levelup.png");
					this.firstVisible = 0;
					this.cursor = 0;
					this.visibleRows = 3;
					// List 4 is rebuilt for the chosen slot before the list screen draws from it,
					// with cursor and scroll reset first.
					this.rebuildItemList(this.levelUpIndex);
					this.showAccessoryInfo(1);
				}
				break;
			// Forge. At step 0 each recipe ingredient is checked against list 1. Step 1 crafts the
			// item, step 2 loads the member icons, step 3 equips it on a chosen member, and step 4
			// returns to the list.
			case -82:
				clearKeyPending();
				if (this.isConfirmKey()) {
					switch(this.step) {
						case 0:
							// recipes[item][0] holds the ingredient ids and recipes[item][1] the
							// matching counts. findItem(1, id) returns the entry's index in list
							// 1, or -1 when the ingredient is not owned.
							for (int material = 0; material < this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][0].length; ++material) {
								int index = this.findItem(1, this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][0][material]);
								if (index == -1) {
									this.showMessage("材料不足");
									this.step = 0;
									break;
								}

								int owned = ((int[]) this.itemLists[1].elementAt(index))[1];
								if (owned < this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][1][material]) {
									this.showMessage("材料不足");
									this.step = 0;
									break;
								}

								this.step = 1;
								this.computeTotals();
								this.initUnits(0);
							}
							break;
						case 1:
							this.step = 2;
							// The crafted item goes into the gear list before the ingredients are
							// removed, taking recipes[item][1][i] of each.
							this.addItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
							for (int material = 0; material < this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][0].length; ++material) {
								this.removeItem(1, this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][0][material], this.forgeRecipes[this.forgeItems[this.forgeSlot][this.cursor]][1][material]);
							}
							break;
						case 2:
							this.step = 3;
							this.levelUpIndex = 0;
							this.memberImages = new Image[3];
							this.memberImages[0] = this.host.loadImage("/temp/0.png");
							this.memberImages[1] = this.host.loadImage("/temp/1.png");
							this.memberImages[2] = this.host.loadImage("/temp/0.png");
							break;
						case 3: {
							int side;
							// Member ids 0 and 2 share equipment side 0; any other id uses side 1.
							if (this.party.members[this.levelUpIndex] != 0 && this.party.members[this.levelUpIndex] != 2) {
								side = 1;
							} else {
								side = 0;
							}

							// The item is refused unless the member is id 0 or 2 and the kind is
							// 0, 2 or 4, or the member is id 1 and the kind is 1, 3 or 5. For
							// example, member 1 with a kind-2 item gets the not-their-gear
							// message.
							if ((this.party.members[this.levelUpIndex] != 0 && this.party.members[this.levelUpIndex] != 2
									|| this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 0 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 2 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 4)
									&& (this.party.members[this.levelUpIndex] != 1
									|| this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 1 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 3 && this.equipKinds[this.forgeItems[this.forgeSlot][this.cursor]] != 5)) {
								this.showMessage("不是" + this.party.names[this.party.members[this.levelUpIndex]] + "装备 ");
								break;
							}

							// Unit stat [8] must be at least the item's equipLevel, otherwise the
							// level message is shown.
							if (this.unitStats[this.party.members[this.levelUpIndex]][8] >= this.equipLevel[this.forgeItems[this.forgeSlot][this.cursor]]) {
								// items 21..30 go into the accessory slot
								if (this.forgeItems[this.forgeSlot][this.cursor] >= 21 && this.forgeItems[this.forgeSlot][this.cursor] <= 30) {
									// When the slot is taken, the worn item goes back into list 2
									// before the new one replaces it, so swapping never loses
									// gear.
									if (this.equipGrid[side][2] == 0) {
										this.equipGrid[side][2] = this.forgeItems[this.forgeSlot][this.cursor];
										this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
									} else {
										this.addItem(2, this.equipGrid[side][2], 1);
										this.equipGrid[side][2] = this.forgeItems[this.forgeSlot][this.cursor];
										this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
									}

									this.step = 4;
									this.levelUpIndex = 0;
									// After any change of gear, totals are recomputed and
									// initUnits(0) runs so the displayed stats match.
									this.computeTotals();
									this.initUnits(0);
									break;
								}

								// Other gear goes into the slot numbered by forgeSlot, which is
								// the same index that selects the forge list.
								if (this.equipGrid[side][this.forgeSlot] == 0) {
									this.equipGrid[side][this.forgeSlot] = this.forgeItems[this.forgeSlot][this.cursor];
									this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
								} else {
									this.addItem(2, this.equipGrid[side][this.forgeSlot], 1);
									this.equipGrid[side][this.forgeSlot] = this.forgeItems[this.forgeSlot][this.cursor];
									this.removeItem(2, this.forgeItems[this.forgeSlot][this.cursor], 1);
								}

								this.step = 4;
								this.levelUpIndex = 0;
								this.computeTotals();
								this.initUnits(0);
								break;
							}

							this.showMessage("等级不够不能装备 ");
							break;
						}
						case 4:
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					if (this.step == 0) {
						this.initMenu();
						this.party.paint(this.graphics);
					} else if (this.step == 1 || this.step == 2 || this.step == 3 || this.step == 11) {
						this.step = 0;
						this.levelUpIndex = 0;
					}
				} else if (keyCode == -1) {
					if (this.step == 0) {
						// Up wraps from the first entry to the last and scrolls so the last rows
						// fill the window; for example, 6 items and 4 rows give firstVisible 2.
						// Otherwise the window follows the cursor upward.
						if (this.cursor-- == 0) {
							this.cursor = (byte) (this.forgeItems[this.forgeSlot].length - 1);
							this.firstVisible = (byte) (this.forgeItems[this.forgeSlot].length < this.visibleRows ? 0 : this.forgeItems[this.forgeSlot].length - this.visibleRows);
						}

						if (this.cursor < this.firstVisible) {
							this.firstVisible = this.cursor;
						}
					} else if (this.step == 3 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}
				} else if (keyCode == -2) {
					if (this.step == 0) {
						if (this.cursor++ == this.forgeItems[this.forgeSlot].length - 1) {
							this.cursor = 0;
							this.firstVisible = 0;
						}

						// Down wraps to the top, or scrolls the window just enough to show the
						// cursor; for example, cursor 4, window start 0 and 4 rows move the start
						// to 1.
						if (this.cursor >= this.visibleRows + this.firstVisible) {
							this.firstVisible = this.cursor - this.visibleRows + 1;
						}
					} else if (this.step == 3 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}
				}
				break;
			// Spell list. levelSource 0 means it was opened for a battle command, 1 means it was
			// opened from the party menu. Confirm first pages the text box and acts only when the
			// text is finished.
			case -80:
				if (this.isConfirmKey()) {
					clearKeyPending();
					if (this.itemLists[3].size() > 0) {
						this.party.textBox.nextPage();
						if (this.party.textBox.finished) {
							switch(this.levelSource) {
								case 0:
									this.menuSub = (byte) ((int[]) this.itemLists[3].elementAt(this.cursor))[0];
									this.selectCommand(this.menuSub);
									// In battle the cost is looked up with the spell level of
									// unitData[current][0], and it is checked against the acting
									// unit's own pool [2].
									if (this.spellCosts[this.menuSub][this.spellLevels[this.unitData[this.currentUnit2][0]][this.menuSub] - 1] <= this.unitStats[this.currentUnit2][2]) {
										// spellScopes chooses the follow-up. Type 0 is one enemy,
										// picked in state -72. Type 1 is all enemies, with target
										// unitCount. Type 2 is one ally, picked in state -75. Type
										// 3 is all allies, with target 0.
										switch(this.spellScopes[this.menuSub]) {
											case 0:
												this.state = -72;
												this.unitData[this.currentUnit2][10] = 0;
												this.unitData[this.currentUnit2][4] = 2;
												// Enemies occupy unit indices from unitCount upward,
												// so the first target is the first one whose [0] is
												// still above 0.
												this.enemyTarget = this.unitCount;

												while(this.unitStats[this.enemyTarget][0] <= 0) {
													++this.enemyTarget;
												}

												this.animIndex = this.getMatchStatus();
												this.animStep = 0;
												break;
											case 1:
												this.unitData[this.currentUnit2][10] = 1;
												this.unitData[this.currentUnit2][4] = 2;
												this.unitData[this.currentUnit2][2] = this.unitCount;
												// The command is complete, so the next living ally
												// gets a turn. If there is none, playTurn resolves
												// the round; otherwise openStatus shows the next
												// ally's command menu. The same pattern follows
												// every finished command below.
												++this.currentUnit2;

												while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
													++this.currentUnit2;
												}

												if (this.currentUnit2 > this.unitCount - 1) {
													this.playTurn();
												} else {
													this.openStatus();
												}
												break;
											case 2:
												this.state = -75;
												this.unitData[this.currentUnit2][10] = 2;
												this.unitData[this.currentUnit2][4] = 2;
												this.allyTarget = 0;
												break;
											case 3:
												this.unitData[this.currentUnit2][10] = 3;
												this.unitData[this.currentUnit2][4] = 2;
												this.allyTarget = 0;
												this.unitData[this.currentUnit2][2] = this.allyTarget;
												++this.currentUnit2;

												while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
													++this.currentUnit2;
												}

												if (this.currentUnit2 > this.unitCount - 1) {
													this.playTurn();
												} else {
													this.openStatus();
												}
												break;
											default:
												break;
										}
										break;
									}

									this.showMessage("法力不足,请用物品补充");
									break;
								case 1:
									if (this.step == 0) {
										this.menuSub = (byte) ((int[]) this.itemLists[3].elementAt(this.cursor))[0];
										// Outside battle, only spells 2 and 8 can be cast.
										if (this.menuSub != 2 && this.menuSub != 8) {
											this.showMessage("只能在战斗中使用");
											break;
										}

										if (this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.current]][2]) {
											this.step = 1;
											this.levelUpIndex = 0;
											this.memberImages = new Image[3];
											this.memberImages[0] = this.host.loadImage("/temp/0.png");
											this.memberImages[1] = this.host.loadImage("/temp/1.png");
											this.memberImages[2] = this.host.loadImage("/temp/0.png");
											break;
										}

										this.showMessage("法力不足,请用物品补充");
										break;
									}

									if (this.step == 1) {
										if (this.menuSub == 2) {
											if (this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.current]][2]) {
												// Spell 2 heals one member by power percent of its
												// maximum, capped at the maximum. When the target is
												// id 2, unit 0's [0] is raised and capped as well.
												if (this.unitStats[this.party.members[this.levelUpIndex]][0] < this.unitStats[this.party.members[this.levelUpIndex]][1]) {
													this.unitStats[this.party.members[this.levelUpIndex]][0] += this.unitStats[this.party.members[this.levelUpIndex]][1]
															* this.spellPower[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1] / 100;
													if (this.party.members[this.levelUpIndex] == 2) {
														this.unitStats[0][0] += this.unitStats[this.party.members[this.levelUpIndex]][1]
																* this.spellPower[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1] / 100;
													}

													if (this.unitStats[this.party.members[this.levelUpIndex]][0] > this.unitStats[this.party.members[this.levelUpIndex]][1]) {
														this.unitStats[this.party.members[this.levelUpIndex]][0] = this.unitStats[this.party.members[this.levelUpIndex]][1];
													}

													if (this.party.members[this.levelUpIndex] == 2 && this.unitStats[0][0] > this.unitStats[0][1]) {
														this.unitStats[0][0] = this.unitStats[0][1];
													}

													// When the caster is id 2, the cost comes out of
													// unit 0's pool rather than its own row.
													if (this.party.members[this.party.current] == 2) {
														this.unitStats[0][2] -= this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1];
														break;
													}

													this.unitStats[this.party.members[this.party.current]][2] -= this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1];
													break;
												}

												this.showMessage("无需使用");
												break;
											}

											this.showMessage("法力不足,请用物品补充");
											break;
										}

										if (this.menuSub == 8) {
											if (this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1] <= this.unitStats[this.party.members[this.party.current]][2]) {
												boolean needed = false;

												// Spell 8 is cast only when some member is below
												// maximum. It then heals every row of unitStats by
												// the same percent, each capped at its own maximum.
												for (int member = 0; member < this.party.members.length; ++member) {
													if (this.unitStats[this.party.members[member]][0] != this.unitStats[this.party.members[member]][1]) {
														needed = true;
														break;
													}
												}

												if (needed) {
													for (int unit = 0; unit < this.unitStats.length; ++unit) {
														this.unitStats[unit][0] += this.unitStats[unit][1] * this.spellPower[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1]
																/ 100;
														if (this.unitStats[unit][0] > this.unitStats[unit][1]) {
															this.unitStats[unit][0] = this.unitStats[unit][1];
														}
													}

													if (this.party.members[this.party.current] == 2) {
														this.unitStats[0][2] -= this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1];
														break;
													}

													this.unitStats[this.party.members[this.party.current]][2] -= this.spellCosts[this.menuSub][this.spellLevels[this.party.members[this.party.current]][this.menuSub] - 1];
													break;
												}

												this.showMessage("无需使用");
												break;
											}

											this.showMessage("法力不足,请用物品补充");
										}
									}
									break;
								default:
									break;
							}
						}
					} else {
						this.showMessage("没有法术可用");
					}
				} else if (keyCode == -7) {
					clearKeyPending();
					switch(this.levelSource) {
						case 0:
							this.openStatus();
							break;
						case 1:
							if (this.step == 0) {
								this.state = 111;
							} else if (this.step == 1) {
								this.step = 0;
								// When the dropped flag is set, backing out of member choice puts
								// id 2 back into member slot 0 and clears the flag.
								if (this.dropped) {
									this.party.members[0] = 2;
									this.dropped = false;
								}
							}
							break;
						default:
							break;
					}
				} else if (keyCode == -1) {
					// In the list, up and down also refresh the status box for the new spell,
					// using the battle unit or the active member as the owner. At step 1 they pick
					// the target member with wrap.
					if (this.itemLists[3].size() > 0 && this.step == 0) {
						this.moveCursorUp(3);
						if (this.levelSource == 0) {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						} else {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.current]);
						}
					} else if (this.step == 1 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}

					clearKeyPending();
				} else if (keyCode == -2) {
					if (this.itemLists[3].size() > 0 && this.step == 0) {
						clearKeyPending();
						this.moveCursorDown(3);
						if (this.levelSource == 0) {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						} else {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.current]);
						}
					} else if (this.step == 1 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}

					clearKeyPending();
				}
				break;
			// Log screen with two pages: page 1 uses list 5 and page 0 uses list 6. '5' (53) pages
			// the text, left and right switch pages, and '1', '3' or back close the screen.
			case -79:
				if (keyCode == Canvas.KEY_NUM5) {
					this.party.textBox.nextPage();
				} else if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3 && keyCode != -7) {
					if (keyCode != -3 && keyCode != -4) {
						if (keyCode == -1) {
							clearKeyPending();
							if (this.logPage == 1) {
								this.moveCursorUp(5);
								if (this.itemLists[5].size() > 0) {
									// Every cursor move rebuilds the text box for the newly
									// selected entry and sets it to mode 4.
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setVisibleLines(4);
								}
							} else {
								this.moveCursorUp(6);
								if (this.itemLists[6].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setVisibleLines(4);
								}
							}
						} else if (keyCode == -2) {
							clearKeyPending();
							if (this.logPage == 1) {
								this.moveCursorDown(5);
								if (this.itemLists[5].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setVisibleLines(4);
								}
							} else {
								this.moveCursorDown(6);
								if (this.itemLists[6].size() > 0) {
									this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
									this.party.textBox.setVisibleLines(4);
								}
							}
						}
					} else {
						if (this.logPage != 1) {
							this.loadQuestTexts(1);
							this.logPage = 1;
							this.firstVisible = 0;
							this.cursor = 0;
							this.visibleRows = 2;
							if (this.itemLists[5].size() > 0) {
								this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[5].elementAt(this.cursor))[0]], false, 40, 140, 152);
								this.party.textBox.setVisibleLines(4);
							}
						} else {
							this.loadQuestTexts(0);
							this.logPage = 0;
							this.firstVisible = 0;
							this.visibleRows = 2;
							// Page 0 opens at its newest entry with a two-row window; for example,
							// 5 entries give cursor 4 and firstVisible 3.
							if (this.itemLists[6].size() > 0) {
								this.cursor = this.itemLists[6].size() - 1;
								if (this.itemLists[6].size() >= 2) {
									this.firstVisible = (byte) (this.cursor - 2 + 1);
								} else {
									this.firstVisible = 0;
								}
							}

							if (this.itemLists[6].size() > 0) {
								this.party.textBox = new TextBox(this.logTexts[((int[]) this.itemLists[6].elementAt(this.cursor))[0]], false, 40, 140, 152);
								this.party.textBox.setVisibleLines(4);
							}
						}

						clearKeyPending();
					}
				} else {
					// On page 0 the screen closes only when list 6 has entries. On page 1 with
					// entries, the key first pages the text and closes once it is finished; an
					// empty page 1 closes at once.
					if (this.logPage == 0) {
						if (this.itemLists[6].size() > 0) {
							if (!this.party.textBox.finished) {
								this.returnToField();
								this.questTitles = null;
								this.logTexts = null;
							} else {
								this.returnToField();
								this.questTitles = null;
								this.logTexts = null;
							}
						}
					} else if (this.logPage == 1) {
						if (this.itemLists[5].size() > 0) {
							this.party.textBox.nextPage();
							if (this.party.textBox.finished) {
								this.returnToField();
								this.questTitles = null;
								this.logTexts = null;
							}
						} else {
							this.returnToField();
							this.questTitles = null;
							this.logTexts = null;
						}
					}

					clearKeyPending();
				}
				break;
			// Item list. actionMode 0 serves a battle command and 1 the party menu. Left and right
			// switch between tab 0 and tab 1, which cannot be used, and only at step 0.
			case -76:
				clearKeyPending();
				if (this.isConfirmKey()) {
					if (this.actionMode == 0) {
						if (this.itemLists[this.itemTab].size() > 0) {
							this.menuSub = (byte) ((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0];
							if (this.itemTab == 0) {
								// In battle, item 14 is refused. Items 10 and 11 act on the whole
								// side at once: target 0, flag [11] set, item removed now, and the
								// next unit's turn. Other items go on to ally choice in state -75
								// and are removed there.
								if (this.menuSub == 14) {
									this.showMessage("不能使用此道具");
								} else if (this.menuSub != 10 && this.menuSub != 11) {
									this.state = -75;
									this.allyTarget = 0;
									this.unitData[this.currentUnit2][4] = 3;
									this.unitData[this.currentUnit2][5] = this.menuSub;
								} else {
									this.allyTarget = 0;
									this.unitData[this.currentUnit2][2] = this.allyTarget;
									this.unitData[this.currentUnit2][4] = 3;
									this.unitData[this.currentUnit2][11] = 1;
									this.unitData[this.currentUnit2][5] = this.menuSub;
									this.removeItem(0, this.unitData[this.currentUnit2][5], 1);
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
							} else if (this.itemTab == 1) {
								this.showMessage("不能使用材料");
							}
						} else {
							this.showMessage("没有物品可用");
						}
					} else if (this.actionMode == 1) {
						if (this.step == 0) {
							if (this.itemLists[this.itemTab].size() > 0) {
								this.menuSub = (byte) ((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0];
								if (this.itemTab == 1) {
									this.showMessage("不能使用材料");
								} else if (this.menuSub == 14) {
									this.showMessage("不能使用此道具");
								} else if (this.menuSub != 13 && this.menuSub != 9 && this.menuSub != 8) {
									this.step = 1;
									this.levelUpIndex = 0;
									this.memberImages = new Image[3];
									this.memberImages[0] = this.host.loadImage("/temp/0.png");
									this.memberImages[1] = this.host.loadImage("/temp/1.png");
									this.memberImages[2] = this.host.loadImage("/temp/0.png");
								} else {
									this.showMessage("只能在战斗中使用");
								}
							} else {
								this.showMessage("没有物品可用");
							}
						} else if (this.step == 1) {
							// Items 0 to 2 restore [0] for one member that is below maximum. Items
							// 3, 7, 10 and 11 apply to every row when any member is short in
							// either pool. Items 4 to 6 restore pool [2] for one member.
							if (this.menuSub == 0 || this.menuSub == 1 || this.menuSub == 2) {
								// findItem(0, id) gives -1 when the item is no longer in list 0,
								// which happens after the last one is used while the screen stays
								// open.
								if (this.findItem(0, this.menuSub) == -1) {
									this.showMessage("此物品已用完");
								} else if (this.unitStats[this.party.members[this.levelUpIndex]][0] < this.unitStats[this.party.members[this.levelUpIndex]][1]) {
									this.applyEffect(this.unitStats, this.party.members[this.levelUpIndex], this.menuSub, 0);
									// As with spell 2, healing member id 2 also applies the same
									// effect to unit 0.
									if (this.party.members[this.levelUpIndex] == 2) {
										this.applyEffect(this.unitStats, 0, this.menuSub, 0);
									}

									this.removeItem(0, this.menuSub, 1);
									// The cursor is clamped after each use, since using the last
									// item can remove its entry.
									this.clampCursor(0);
								} else {
									this.showMessage("无需使用");
								}
							} else if (this.menuSub == 3 || this.menuSub == 7 || this.menuSub == 10 || this.menuSub == 11) {
								if (this.findItem(0, this.menuSub) == -1) {
									this.showMessage("此物品已用完");
								} else {
									boolean needed = false;

									for (int member = 0; member < this.party.members.length; ++member) {
										if (this.unitStats[this.party.members[member]][0] != this.unitStats[this.party.members[member]][1] || this.unitStats[this.party.members[member]][2] != this.unitStats[this.party.members[member]][3]) {
											needed = true;
											break;
										}
									}

									if (needed) {
										for (int unit = 0; unit < this.unitStats.length; ++unit) {
											this.applyEffect(this.unitStats, unit, this.menuSub, 0);
										}

										this.removeItem(0, this.menuSub, 1);
										this.clampCursor(0);
									} else {
										this.showMessage("无需使用");
									}
								}
							} else if (this.menuSub == 4 || this.menuSub == 5 || this.menuSub == 6) {
								if (this.findItem(0, this.menuSub) == -1) {
									this.showMessage("此物品已用完");
								} else if (this.unitStats[this.party.members[this.levelUpIndex]][2] < this.unitStats[this.party.members[this.levelUpIndex]][3]) {
									this.applyEffect(this.unitStats, this.party.members[this.levelUpIndex], this.menuSub, 0);
									this.removeItem(0, this.menuSub, 1);
									this.clampCursor(0);
								} else {
									this.showMessage("无需使用");
								}
							}
						}
					}
				} else if (keyCode == -1) {
					if (this.itemLists[this.itemTab].size() > 0 && this.step == 0) {
						this.moveCursorUp(this.itemTab);
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					} else if (this.step == 1 && this.levelUpIndex-- == 0) {
						this.levelUpIndex = (byte) (this.party.members.length - 1);
					}
				} else if (keyCode == -2) {
					if (this.itemLists[this.itemTab].size() > 0 && this.step == 0) {
						this.moveCursorDown(this.itemTab);
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					} else if (this.step == 1 && this.levelUpIndex++ == this.party.members.length - 1) {
						this.levelUpIndex = 0;
					}
				} else if ((keyCode == -3 || keyCode == -4) && this.step == 0) {
					if (this.itemTab == 0) {
						this.itemTab = 1;
					} else {
						this.itemTab = 0;
					}

					this.firstVisible = 0;
					this.cursor = 0;
					this.visibleRows = 3;
					if (this.itemLists[this.itemTab].size() > 0) {
						this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
					}
				} else if (keyCode == -7) {
					clearKeyPending();
					switch(this.actionMode) {
						case 0:
							this.openStatus();
							break;
						case 1:
							if (this.step == 0) {
								this.state = 111;
								// Leaving the menu item screen returns to the party menu and calls
								// applyStats(0, 0).
								this.applyStats(0, 0);
							} else if (this.step == 1) {
								this.step = 0;
								if (this.dropped) {
									this.party.members[0] = 2;
									this.dropped = false;
								}
							}
							break;
						default:
							break;
					}
				}
				break;
			// Ally target picker for spells and items. allyTarget moves over 0..unitCount-1
			// without wrapping, and back returns to the list that opened it, chosen by action kind
			// [4].
			case -75:
				clearKeyPending();
				if (this.isConfirmKey()) {
					if (this.unitData[this.currentUnit2][4] == 2) {
						// Spell target rule [9]: 1 needs a living target, 2 a living target below
						// maximum, and 4 a defeated target.
						switch(this.unitData[this.currentUnit2][9]) {
							case 1:
								if (this.unitStats[this.allyTarget][0] <= 0) {
									this.showMessage("无法使用");
								} else {
									this.unitData[this.currentUnit2][2] = this.allyTarget;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							case 2:
								if (this.unitStats[this.allyTarget][0] <= 0) {
									this.showMessage("无法使用");
								} else if (this.unitStats[this.allyTarget][0] >= this.unitStats[this.allyTarget][1]) {
									this.showMessage("无需加血");
								} else {
									this.unitData[this.currentUnit2][2] = this.allyTarget;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							case 4:
								if (this.unitStats[this.allyTarget][0] > 0) {
									this.showMessage("无法使用");
								} else {
									this.unitData[this.currentUnit2][2] = this.allyTarget;
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								}
								break;
							default:
								break;
						}
					} else if (this.unitData[this.currentUnit2][4] == 3) {
						// Items 8 and 9 are refused on a living target. Items 0 to 2 need a living
						// target below maximum [0]. Items 4 to 6 need a living target with [2]
						// below [3]. Any other item is accepted, and it is removed from list 0
						// only at this point.
						if (this.unitData[this.currentUnit2][5] != 8 && this.unitData[this.currentUnit2][5] != 9 || this.unitStats[this.allyTarget][0] <= 0) {
							if (this.unitData[this.currentUnit2][5] != 0 && this.unitData[this.currentUnit2][5] != 1 && this.unitData[this.currentUnit2][5] != 2
									|| this.unitStats[this.allyTarget][0] > 0 && this.unitStats[this.allyTarget][0] < this.unitStats[this.allyTarget][1]) {
								if (this.unitData[this.currentUnit2][5] != 4 && this.unitData[this.currentUnit2][5] != 5 && this.unitData[this.currentUnit2][5] != 6
										|| this.unitStats[this.allyTarget][0] > 0 && this.unitStats[this.allyTarget][2] < this.unitStats[this.allyTarget][3]) {
									this.unitData[this.currentUnit2][2] = this.allyTarget;
									this.removeItem(0, this.unitData[this.currentUnit2][5], 1);
									++this.currentUnit2;

									while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
										++this.currentUnit2;
									}

									if (this.currentUnit2 > this.unitCount - 1) {
										this.playTurn();
									} else {
										this.openStatus();
									}
								} else {
									this.showMessage("无法使用");
								}
							} else {
								this.showMessage("无法使用");
							}
						} else {
							this.showMessage("无需使用");
						}
					}
				} else if (keyCode == -1) {
					if (this.allyTarget != 0) {
						--this.allyTarget;
					}
				} else if (keyCode == -2) {
					if (this.allyTarget != this.unitCount - 1) {
						++this.allyTarget;
					}
				} else if (keyCode == -7) {
					if (this.unitData[this.currentUnit2][4] == 2) {
						this.state = -80;
						if (this.itemLists[3].size() > 0) {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						}
					} else if (this.unitData[this.currentUnit2][4] == 3) {
						this.state = -76;
						if (this.itemLists[this.itemTab].size() > 0) {
							this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
						}
					}
				}
				break;
			// Enemy target picker. Confirm stores enemyTarget as the acting unit's target and moves
			// to the next living ally, or calls playTurn when all have chosen.
			case -72:
				if (this.isConfirmKey()) {
					this.unitData[this.currentUnit2][2] = this.enemyTarget;
					++this.currentUnit2;

					while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
						++this.currentUnit2;
					}

					if (this.currentUnit2 > this.unitCount - 1) {
						this.playTurn();
					} else {
						this.enemyTarget = this.unitCount;

						// The search for the first target starts at unitCount and needs a living
						// enemy at or after it, since the loop has no upper bound.
						while(this.unitStats[this.enemyTarget][0] <= 0) {
							++this.enemyTarget;
						}

						this.openStatus();
					}

					clearKeyPending();
				} else if (keyCode == -1) {
					clearKeyPending();
					// Up and down step with prevTarget or nextTarget until they reach a living
					// unit. The do-while stops when it comes back to the starting unit, so a full
					// lap with no living unit ends there. updateMatchAnim then refreshes the screen.
					byte start = this.enemyTarget;
					if (this.enemyTarget >= 0) {
						this.prevTarget();

						do {
							if (this.unitStats[this.enemyTarget][0] > 0) {
								break;
							}

							this.prevTarget();
						} while(this.enemyTarget != start);
					}

					this.updateMatchAnim();
				} else if (keyCode == -2) {
					clearKeyPending();
					byte start = this.enemyTarget;
					if (this.enemyTarget >= 0) {
						this.nextTarget();

						do {
							if (this.unitStats[this.enemyTarget][0] > 0) {
								break;
							}

							this.nextTarget();
						} while(this.enemyTarget != start);
					}

					this.updateMatchAnim();
				} else if (keyCode == -7) {
					// Back returns to the spell list when the command is a spell (kind 2);
					// otherwise it reopens the unit's command menu.
					if (this.unitData[this.currentUnit2][4] == 2) {
						this.state = -80;
						if (this.itemLists[3].size() > 0) {
							this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.unitData[this.currentUnit2][0]);
						}
					} else {
						this.openStatus();
					}

					clearKeyPending();
				}
				break;
			// Battle-end level-up messages. Each advances only once step is 1 and blinkTimer has
			// reached 8. After the last one, spell-learning messages (-23) follow if any;
			// otherwise stats are applied and resolveLevelUps may queue another round of level-ups
			// before the money reward (-41).
			case -71:
				if (this.step == 1) {
					if (this.levelUpIndex != this.levelUpUnits.length - 1 && this.blinkTimer == 8) {
						++this.levelUpIndex;
						this.step = 0;
						this.blinkTimer = 0;
						this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
					} else if (this.blinkTimer == 8) {
						if (this.evolvableIds.length > 0) {
							this.state = -23;
							this.step = 0;
							this.levelUpIndex = 0;
							this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
						} else {
							this.applyStats(0, 1);
							this.applyStats(1, 0);
							// resolveLevelUps refills levelUpUnits, so a length above zero means a
							// further level was reached and the same screen restarts at index 0.
							this.resolveLevelUps();
							if (this.levelUpUnits.length > 0) {
								this.state = -71;
								this.blinkTimer = 0;
								this.levelUpIndex = 0;
								this.step = 0;
								this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
							} else {
								this.state = -41;
								this.levelUpImage = null;
								this.levelUpIndex = 0;
								this.showMessage("得到 " + this.moneyReward + " 两银子");
							}
						}
					}
				}
				break;
			// Battle turn. A unit whose attackTable[unit][1][3] is non-zero gets no input and is
			// skipped to the next living ally. Otherwise the key goes to handleCommandKey. Either
			// way, nothing happens while busy.
			case -70:
				if (this.busy == 0) {
					if (this.attackTable[this.currentUnit2][1][3] != 0) {
						++this.currentUnit2;

						while(this.currentUnit2 <= this.unitCount - 1 && this.unitStats[this.currentUnit2][0] <= 0) {
							++this.currentUnit2;
						}

						if (this.currentUnit2 > this.unitCount - 1) {
							this.playTurn();
						} else {
							this.enemyTarget = this.unitCount;

							while(this.unitStats[this.enemyTarget][0] <= 0) {
								++this.enemyTarget;
							}

							this.openStatus();
						}
					} else {
						this.handleCommandKey();
					}
				}

				clearKeyPending();
				break;
			case -69:
				// Game over. Once blinkTimer has reached 260, '0' returns to the title: images are
				// released and the nine menu images /menu/0.png to /menu/8.png are reloaded before
				// cue 0 plays.
				if (this.blinkTimer >= 260 && keyCode == Canvas.KEY_NUM0) {
					this.releaseImages();
					this.returnToTitle();
					this.host.menuImages = new Image[9];

					for (int index = 0; index < this.host.menuImages.length; ++index) {
						this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
					}

					this.host.playCue(0);
					this.party.frameCount = 0;
					this.blinkTimer = 0;
				}
				break;
			// Field counterpart of -71, stepping levelIndex instead of levelUpIndex. It ends in
			// the field state -10, calling showHint once per levelled unit and then applyStats(1,
			// 0).
			case -40:
				if (this.step == 1) {
					if (this.levelIndex != this.levelUpUnits.length - 1 && this.blinkTimer == 8) {
						++this.levelIndex;
						this.step = 0;
						this.blinkTimer = 0;
						this.party.paint(this.graphics);
						this.showMessage(this.party.names[this.levelUpUnits[this.levelIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelIndex]] + " 级");
					} else if (this.blinkTimer == 8) {
						if (this.evolvableIds.length > 0) {
							this.state = -22;
							this.step = 0;
							this.levelUpImage = null;
							this.party.paint(this.graphics);
							this.levelUpIndex = 0;
							this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
						} else {
							this.state = -10;
							this.levelUpImage = null;
							if (this.levelUpUnits.length > 0) {
								for (int unit = 0; unit < this.levelUpUnits.length; ++unit) {
									this.showHint(this.levels[this.levelUpUnits[unit]]);
								}
							}

							this.applyStats(1, 0);
							this.levelUpUnits = null;
							this.levelUpIndex = 0;
						}
					}
				}
				break;
			// Gear choice for the slot picked in -88. Entry id 0 unequips the slot, returning the
			// item to list 2. Any other id is equipped if the member can wear it and has the
			// level.
			case -26:
				clearKeyPending();
				if (keyCode == -7) {
					this.state = -88;
					this.levelUpImage = null;
				} else if (keyCode == -2) {
					this.moveCursorDown(4);
					this.showAccessoryInfo(1);
				} else if (keyCode == -1) {
					this.moveCursorUp(4);
					this.showAccessoryInfo(1);
				} else if (this.isConfirmKey()) {
					this.menuSub = (byte) ((int[]) this.itemLists[4].elementAt(this.cursor))[0];
					if (this.party.members[this.party.current] != 0 && this.party.members[this.party.current] != 2) {
						this.heroEquipRow = 1;
					} else {
						this.heroEquipRow = 0;
					}

					if (this.menuSub == 0) {
						if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] != 0) {
							if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 32) {
								this.bonusTable[0][this.heroEquipRow] = 1;
								this.bonusTable[0][2] = this.bonusTable[0][0];
							} else if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 33) {
								this.bonusTable[1][this.heroEquipRow] = 1;
								this.bonusTable[1][2] = this.bonusTable[1][0];
							}

							this.addItem(2, this.equipGrid[this.heroEquipRow][this.levelUpIndex], 1);
							this.equipGrid[this.heroEquipRow][this.levelUpIndex] = 0;
							this.state = -88;
							this.levelUpImage = this.host.loadImage("/war/levelup.png");
							this.computeTotals();
							this.initUnits(0);
						} else {
							this.showMessage("无装备可卸载");
						}
					} else {
						// Slot 3 shows a text box that must be paged to its end; until it is
						// finished, the key only pages.
						if (this.levelUpIndex == 3) {
							this.party.textBox.nextPage();
						}

						if (this.party.textBox != null && !this.party.textBox.finished) {
							return;
						}

						// Kinds 6, 7 and 8 can be worn by any member. The other kinds follow the
						// same member rule as the forge.
						if ((this.party.members[this.party.current] != 0 && this.party.members[this.party.current] != 2 || this.equipKinds[this.menuSub] != 0 && this.equipKinds[this.menuSub] != 2 && this.equipKinds[this.menuSub] != 4) && (this.party.members[this.party.current] != 1 || this.equipKinds[this.menuSub] != 1 && this.equipKinds[this.menuSub] != 3 && this.equipKinds[this.menuSub] != 5) && this.equipKinds[this.menuSub] != 6 && this.equipKinds[this.menuSub] != 7 && this.equipKinds[this.menuSub] != 8) {
							this.showMessage("不是" + this.party.names[this.party.members[this.party.current]] + "装备 ");
						} else if (this.unitStats[this.party.members[this.party.current]][8] >= this.equipLevel[this.menuSub]) {
							if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 0) {
								this.equipGrid[this.heroEquipRow][this.levelUpIndex] = this.menuSub;
								this.removeItem(2, this.menuSub, 1);
								if (this.menuSub == 32) {
									this.bonusTable[0][this.heroEquipRow] = 2;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.menuSub == 33) {
									this.bonusTable[1][this.heroEquipRow] = 2;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}
							} else {
								if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 32) {
									this.bonusTable[0][this.heroEquipRow] = 1;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 33) {
									this.bonusTable[1][this.heroEquipRow] = 1;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}

								if (this.menuSub == 32) {
									this.bonusTable[0][this.heroEquipRow] = 2;
									this.bonusTable[0][2] = this.bonusTable[0][0];
								} else if (this.menuSub == 33) {
									this.bonusTable[1][this.heroEquipRow] = 2;
									this.bonusTable[1][2] = this.bonusTable[1][0];
								}

								this.addItem(2, this.equipGrid[this.heroEquipRow][this.levelUpIndex], 1);
								this.equipGrid[this.heroEquipRow][this.levelUpIndex] = this.menuSub;
								this.removeItem(2, this.menuSub, 1);
							}

							this.state = -88;
							this.levelUpImage = this.host.loadImage("/war/levelup.png");
							this.computeTotals();
							this.initUnits(0);
						} else {
							this.showMessage("等级不够不能装备 ");
						}
					}
				}
				break;
			// Battle spell-learning messages, one per confirm at step 1. After the last one,
			// applyUpgrades runs and the same tail as -71 decides between more level-ups and the
			// money reward.
			case -23:
				if (this.isConfirmKey() && this.step == 1) {
					if (this.levelUpIndex != this.evolvableIds.length - 1) {
						++this.levelUpIndex;
						this.step = 0;
						this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
					} else {
						this.applyUpgrades();
						this.applyStats(0, 1);
						this.applyStats(1, 0);
						this.resolveLevelUps();
						if (this.levelUpUnits.length > 0) {
							this.state = -71;
							this.blinkTimer = 0;
							this.levelUpIndex = 0;
							this.step = 0;
							this.showMessage(this.party.names[this.levelUpUnits[this.levelUpIndex]] + " 升到 " + this.levels[this.levelUpUnits[this.levelUpIndex]] + " 级");
						} else {
							this.state = -41;
							this.levelUpIndex = 0;
							this.showMessage("得到 " + this.moneyReward + " 两银子");
						}
					}
				}
				break;
			// Field version of -23, which ends in field state -10 after the hints and
			// applyStats(1, 0).
			case -22:
				if (this.isConfirmKey() && this.step == 1) {
					if (this.levelUpIndex != this.evolvableIds.length - 1) {
						++this.levelUpIndex;
						this.step = 0;
						this.party.paint(this.graphics);
						this.showMessage(this.party.names[this.evolvableIds[this.levelUpIndex]] + "学到新法术");
					} else {
						this.applyUpgrades();
						this.state = -10;
						if (this.levelUpUnits.length > 0) {
							for (int unit = 0; unit < this.levelUpUnits.length; ++unit) {
								this.showHint(this.levels[this.levelUpUnits[unit]]);
							}
						}

						this.applyStats(1, 0);
						this.levelUpUnits = null;
						this.levelUpIndex = 0;
						this.levelUpImage = null;
					}
				}
				break;
			// Shop menu. Entry 0 buys (openBuy for categories 0 and 1, the forge otherwise), entry
			// 1 sells and entry 2 leaves. Up and down wrap over menuItems.
			case -19:
				clearKeyPending();
				if (this.isConfirmKey()) {
					if (this.menuIndex == 0) {
						if (this.category != 0 && this.category != 1) {
							this.openForge();
						} else {
							this.openBuy();
						}

						this.party.paint(this.graphics);
						System.gc();
					} else if (this.menuIndex == 2) {
						this.menuItems = null;
						this.returnToField();
						System.gc();
					} else if (this.menuIndex == 1) {
						this.openSell();
						this.party.paint(this.graphics);
						System.gc();
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.returnToField();
					System.gc();
				} else if (keyCode == -1) {
					if (this.menuIndex-- == 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2 && this.menuIndex++ == this.menuItems.length - 1) {
					this.menuIndex = 0;
				}
				break;
			// The field screen hands its keys to the party object.
			case -10:
				this.party.handleKey(keyCode);
				break;
			// Only steps 1 and 3 show tutorial text. Each finished text box advances tutorialStep
			// through 0..9, setting up the target marker at step 1, and step 9 starts the real
			// battle turn (-70).
			case 20:
				// tutorial battle: each finished text box advances the scripted step
				if (this.step == 1 || this.step == 3) {
					this.party.textBox.advance();
					if (this.party.textBox.finished) {
						switch(this.tutorialStep) {
							case 0:
								this.step = 0;
								this.ringCommand = 0;
								this.tutorialStep = 1;
								break;
							case 1:
								this.step = 2;
								this.tutorialStep = 2;
								this.enemyTarget = this.unitCount;
								this.animIndex = this.getMatchStatus();
								this.animStep = 0;
								break;
							case 2:
								this.step = 2;
								this.tutorialStep = 3;
								this.topCommand = 0;
								this.ringCommand = 0;
								break;
							case 3:
								this.step = 2;
								this.tutorialStep = 4;
								this.topCommand = 0;
								this.ringCommand = 0;
								break;
							case 4:
							case 5:
							case 6:
							case 7:
								this.step = 0;
								++this.tutorialStep;
								++this.topCommand;
								++this.ringCommand;
								break;
							case 8:
								this.step = 0;
								++this.tutorialStep;
								++this.topCommand;
								++this.ringCommand;
								break;
							case 9:
								this.state = -70;
								this.topCommand = 0;
								this.ringCommand = 0;
								break;
							default:
								break;
						}
					}
				}

				clearKeyPending();
				break;
			// Text before a battle; once it is finished, the battle turn starts with animPhase 2.
			case 21:
				this.party.textBox.advance();
				if (this.party.textBox.finished) {
					this.state = -70;
					this.animPhase = 2;
					this.topCommand = 0;
					this.ringCommand = 0;
				}
				break;
			case 25:
				// The map closes on '0', dropping all map data and image. Arrows move the view by
				// 4 per press, with right lowering offX and down lowering offY.
				if (keyCode == Canvas.KEY_NUM0) {
					this.state = -10;
					this.mapRooms = null;
					this.mapMarkers = null;
					this.mapLabels = null;
					this.mapLabelPos = null;
					this.nodePos = null;
					this.party.waitTimer = 30;
					this.mapCursorImage = null;
					clearKeyPending();
				} else if (keyCode == -4) {
					this.offX -= 4;
				} else if (keyCode == -3) {
					this.offX += 4;
				} else if (keyCode == -1) {
					this.offY += 4;
				} else if (keyCode == -2) {
					this.offY -= 4;
				}
				break;
			case 40:
				clearKeyPending();
				if (this.isConfirmKey()) {
					// Option 0 resumes through the host with startMode 1; any other option
					// returns to the title menu (state 0) and reloads its images.
					if (this.optionIndex == 0) {
						this.host.startMode = 1;
						this.host.stopSound();
						this.returnToTitle();
						this.host.startGame();
					} else {
						this.state = 0;
						this.menuItems = null;
						this.releaseImages();
						this.returnToTitle();
						this.host.menuImages = new Image[9];

						for (int index = 0; index < this.host.menuImages.length; ++index) {
							this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
						}

						this.host.playCue(0);
					}
				} else if (keyCode == -1) {
					if (this.optionIndex != 0) {
						--this.optionIndex;
					}
				} else if (keyCode == -2 && this.optionIndex != this.menuItems.length - 1) {
					++this.optionIndex;
				}
				break;
			// Confirmation screen. A confirm at step 0 moves to step 1 and repaints. Back with
			// reviveMode 0 returns to the field and music, while reviveMode 1 opens the paid
			// restore (-126).
			case 100:
				clearKeyPending();
				if (this.step == 0) {
					if (this.isConfirmKey()) {
						this.step = 1;
						this.party.paint(this.graphics);
					} else if (keyCode == -7) {
						if (this.reviveMode == 0) {
							this.returnToField();
							this.mode = 0;
							this.menuIndex = 0;
							this.blinkTimer = 0;
							this.step = 0;
							if (this.host.sound.volume == 0) {
								this.host.stopSound();
							} else {
								this.host.musicOn = true;
								this.host.musicActive = true;
								this.host.playSound(this.party.tracks[this.party.trackIndex], true);
							}
						} else if (this.reviveMode == 1) {
							this.state = -126;
							this.step = 0;
						}
					}
				}
				break;
			// System menu. Entry 0 opens screen 100, 1 opens help, 3 returns to the title, and
			// left or right on entry 2 change the volume. Up and down wrap with pre-increment and
			// pre-decrement.
			case 110:
				if (this.isConfirmKey()) {
					switch(this.menuIndex) {
						case 0:
							this.party.paint(this.graphics);
							this.mode = 0;
							this.state = 100;
							this.blinkTimer = 0;
							this.step = 0;
							this.reviveMode = 0;
							break;
						case 1:
							this.host.screenState = 60;
							this.host.openHelp(1);
							break;
						case 3:
							this.state = 0;
							this.menuItems = null;
							this.releaseImages();
							this.returnToTitle();
							this.host.menuImages = new Image[9];

							for (int index = 0; index < this.host.menuImages.length; ++index) {
								this.host.menuImages[index] = this.host.loadImage("/menu/" + index + ".png");
							}

							this.host.playCue(0);
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.returnToField();
					if (this.host.sound.volume == 0) {
						this.host.stopSound();
					} else {
						this.host.musicOn = true;
						this.host.musicActive = true;
						this.host.playSound(this.party.tracks[this.party.trackIndex], true);
					}
				} else if (keyCode == -1) {
					if (--this.menuIndex < 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2) {
					if (++this.menuIndex > this.menuItems.length - 1) {
						this.menuIndex = 0;
					}
				} else if (keyCode == -3) {
					// Volume moves in steps of 30 between 0 and 90, with one bar per step.
					// Lowering from 60 clears bar 1 before subtracting; raising from 30 to 60 sets
					// bar 1 after adding.
					if (this.menuIndex == 2 && this.host.sound.volume != 0) {
						this.host.volumeBars[this.host.sound.volume / 30 - 1] = 0;
						this.host.sound.volume -= 30;
					}
				} else if (keyCode == -4) {
					if (this.menuIndex == 2 && this.host.sound.volume != 90) {
						this.host.sound.volume += 30;
						this.host.volumeBars[this.host.sound.volume / 30 - 1] = 1;
					}
				}

				clearKeyPending();
				break;
			// Party menu. Entry 0 opens equipment, 1 the items list in menu mode and 2 the spell
			// list in menu mode. Left and right switch the active member between the last member
			// and the first.
			case 111:
				if (this.isConfirmKey()) {
					clearKeyPending();
					switch(this.menuIndex) {
						case 0:
							this.state = -88;
							this.levelUpIndex = 0;
							break;
						case 1:
							this.state = -76;
							this.firstVisible = 0;
							this.cursor = 0;
							this.visibleRows = 3;
							this.itemTab = 0;
							this.actionMode = 1;
							if (this.itemLists[this.itemTab].size() > 0) {
								this.showDialogText(((int[]) this.itemLists[this.itemTab].elementAt(this.cursor))[0], this.itemTab, 0);
							}

							this.step = 0;
							break;
						case 2:
							this.state = -80;
							this.levelSource = 1;
							this.rebuildSpellList(this.party.members[this.party.current]);
							this.firstVisible = 0;
							this.cursor = 0;
							if (this.itemLists[3].size() > 0) {
								this.showSpellInfo(((int[]) this.itemLists[3].elementAt(this.cursor))[0], this.party.members[this.party.current]);
							}

							this.visibleRows = 3;
							this.step = 0;
							break;
						default:
							break;
					}
				} else if (keyCode == -7) {
					this.menuItems = null;
					this.host.loadProgress = 0;
					this.party.scrollPos = 0;
					// Back restores the active member saved on entry, then applyStats(0, 0) runs
					// after returnToField.
					this.party.current = this.party.activeSaved;
					this.returnToField();
					this.applyStats(0, 0);
					clearKeyPending();
				} else if (keyCode == -1) {
					clearKeyPending();
					if (--this.menuIndex < 0) {
						this.menuIndex = (byte) (this.menuItems.length - 1);
					}
				} else if (keyCode == -2) {
					clearKeyPending();
					if (++this.menuIndex > this.menuItems.length - 1) {
						this.menuIndex = 0;
					}
				} else if (keyCode == -3 || keyCode == -4) {
					if (this.party.members.length > 1) {
						if (this.party.current != this.party.members.length - 1) {
							this.party.current = (byte) (this.party.members.length - 1);
						} else {
							this.party.current = 0;
						}
					}

					clearKeyPending();
				}
				break;
			default:
				break;
		}

		// A confirm key is cleared once more after dispatch, whatever the screen did with it.
		if (this.isConfirmKey()) {
			clearKeyPending();
		}
	}

    /**
     * Keeps one scene's state in plain fields: the save store handle, menu and
     * battle cursors, cash, item lists and loaded images. The other game classes read and change these
     * fields directly.
     */

    // mode: 0 init, 1 read, 2 write, 3 delete save, 4 close, 5 delete all stores
    final byte[] accessRecord(int recordId, byte[] data, int mode) {
        // Mode 4 returns before the store is opened, so closing never creates or seeds it.
        try {
            if (mode == 4) {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                    saveStore = null;
                }
                return null;
            }
            // Opened lazily with create set to true, so the first call of any other mode creates
            // the store if it is missing.
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore("liaozhai", true);
            }
            // A brand-new store is seeded with 92 fixed-size records. RMS ids start at 1, so ids
            // 1-7 and 9 are 164 bytes, id 8 is 328 bytes and ids 10-92 are 20 bytes. Later
            // setRecord calls therefore always find a slot.
            if (saveStore.getNumRecords() == 0) {
                byte[] slotRecord = new byte[164];
                byte[] largeRecord = new byte[328];
                byte[] smallRecord = new byte[20];
                // Only the 164-byte template gets byte 0 set to -1; the other templates stay all
                // zero.
                slotRecord[0] = -1;
                for (int i = 0; i < 92; i++) {
                    if (i == 7) {
                        saveStore.addRecord(largeRecord, 0, largeRecord.length);
                    } else if (i < 9) {
                        saveStore.addRecord(slotRecord, 0, slotRecord.length);
                    } else {
                        saveStore.addRecord(smallRecord, 0, smallRecord.length);
                    }
                }
            }
            if (mode == 0) {
                return null;
            }
            // Mode 1 skips this block and reads the record below; any unknown mode returns null
            // without touching the store.
            if (mode != 1) {
                if (mode == 2) {
                    // data must be non-null, because its length is read here; a null array ends up
                    // in the catch and returns null.
                    saveStore.setRecord(recordId, data, 0, data.length);
                    return null;
                }
                if (mode == 3) {
                    if (saveStore != null) {
                        saveStore.closeRecordStore();
                        saveStore = null;
                    }
                    // After deletion the field is null, so the next call recreates the store and
                    // seeds all 92 records again.
                    RecordStore.deleteRecordStore("liaozhai");
                    return null;
                }
                if (mode == 5) {
                    if (saveStore != null) {
                        saveStore.closeRecordStore();
                        saveStore = null;
                    }
                    RecordStore.deleteRecordStore("liaozhai");
                    // If the second store does not exist this call throws, but the first store has
                    // already been deleted by then.
                    RecordStore.deleteRecordStore("dazhuang");
                }
                return null;
            }
            return saveStore.getRecord(recordId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the full 240x320 screen to black, then draws the first combo sprite with its top-left
     * corner at the origin (anchor 20 is TOP|LEFT).
     */
    private void drawBackdrop() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(icons[0], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * For each i it checks row i, which returns 2, before row i+3, which returns 1, so a pair
     * listed in both halves yields 2. Example: actor column 6 = 3, target = 5 and row 1 = {3,5}
     * gives 2; no match gives 0.
     */
    private byte getMatchStatus() {
        for (int i = 0; i < 3; i++) {
            if (unitStats[currentUnit2][6] == elementPairs[i][0] && unitStats[enemyTarget][6] == elementPairs[i][1]) {
                return 2;
            }
            if (unitStats[currentUnit2][6] == elementPairs[i + 3][0] && unitStats[enemyTarget][6] == elementPairs[i + 3][1]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws nothing itself; it only changes animIndex when the match status changes. Types
     * fall into groups by the status they show: {0,5,8} for 0, {1,3,7} for 1 and {2,4,6} for 2.
     * The new type depends on both the old group and the new status (e.g. 5 with status 2 becomes
     * 2, 2 with status 1 becomes 7), and animStep restarts at 0.
     */
    private void updateMatchAnim() {
        if (animIndex != getMatchStatus()) {
            if ((animIndex == 0 || animIndex == 5 || animIndex == 8) && getMatchStatus() == 2) {
                animIndex = 2;
                animStep = 0;
                return;
            }
            if ((animIndex == 0 || animIndex == 5 || animIndex == 8) && getMatchStatus() == 1) {
                animIndex = 1;
                animStep = 0;
                return;
            }
            if ((animIndex == 1 || animIndex == 3 || animIndex == 7) && getMatchStatus() == 2) {
                animIndex = 4;
                animStep = 0;
                return;
            }
            if ((animIndex == 1 || animIndex == 3 || animIndex == 7) && getMatchStatus() == 0) {
                animIndex = 5;
                animStep = 0;
                return;
            }
            if ((animIndex == 2 || animIndex == 4 || animIndex == 6) && getMatchStatus() == 0) {
                animIndex = 8;
                animStep = 0;
                return;
            }
            if ((animIndex == 2 || animIndex == 4 || animIndex == 6) && getMatchStatus() == 1) {
                animIndex = 7;
                animStep = 0;
            }
        }
    }

    /**
     * Draws the current animation centred on the 240x320 screen at (120,160).
     */
    private void drawBattleOverlay() {
        drawFrame(graphics, background, battleParts, battleFrames, 0, 120, 160, 0);
    }

    /**
     * x, y and the last argument are ignored: the bar is always at (20,304) and 197 pixels at full
     * value. Example: value 50, max 100 gives 50*197/100 = 98 pixels. A value of 0 or less skips
     * drawing, but max must be non-zero.
     */
    static void drawProgressBar(int x, int y, int value, int max, int color, int unused) {
        if (value > 0) {
            graphics.setColor(color);
            graphics.fillRoundRect(20, 304, value * 197 / max, 3, 2, 2);
        }
    }

    /**
     * Ignores its arguments. Each row is a 200x24 panel placed 30 pixels below the previous one
     * from y=80. The text is drawn horizontally centred (anchor 17) and lifted 2 pixels by a
     * translate that is undone afterwards.
     */
    final void drawMenu(int x, int y, int anchor) {
        for (int i = 0; i < menuItems.length; i++) {
            drawWindow(20, 80 + i * 30, 200, 24);
            graphics.translate(0, -2);
            if (i == optionIndex) {
                drawOutlinedText(menuItems[i], 120, 85 + i * 30, 149853, 9830233, 1);
            } else {
                graphics.setColor(149853);
            }
            graphics.drawString(menuItems[i], 120, 85 + i * 30, Graphics.HCENTER | Graphics.TOP);
            graphics.translate(0, 2);
        }
    }

    /**
     * Ids above 14 are stored in list 1 with 15 taken off, so id 17 is looked up as local id 2
     * there. A missing entry is false even when count is 0.
     */
    final boolean hasItem(int itemId, int count) {
        int listIndex;
        int offset;
        // ids above 14 live in the second list
        if (itemId > 14) {
            listIndex = 1;
            offset = 15;
        } else {
            listIndex = 0;
            offset = 0;
        }
        int index;
        if ((index = findItem(listIndex, itemId - offset)) == -1) {
            return false;
        }
        if (((int[]) itemLists[listIndex].elementAt(index))[1] >= count) {
            return true;
        }
        return false;
    }

    /**
     * The amount is counted in hundreds: -3 takes 300 off cash and shows 300 with the loss
     * wording. The method always returns 1.
     */
    final byte addCash(int amount) {
        if (amount >= 0) {
            cash += amount * 100;
            showMessage("\u83b7\u5f97\u73b0\u91d1" + (amount * 100));
        } else {
            cash += amount * 100;
            showMessage("\u5931\u53bb\u73b0\u91d1" + (-amount * 100));
        }
        return 1;
    }

    /**
     * Example: a price of 25 needs cash of at least 250.
     */
    final boolean canAfford(int price) {
        if (cash >= price * 10) {
            return true;
        }
        return false;
    }

    /**
     * The item goes into list 1. The name comes from itemNames[1] indexed by the id cast to a
     * byte, so ids above 127 would wrap to negative indices.
     */
    final byte gainItem(int itemId, int count) {
        addItem(1, itemId, count);
        showMessage("\u83b7\u5f97           " + itemNames[1][(byte) itemId] + count + "\u4e2a");
        return 1;
    }

    /**
     * Clears the scene counters and switches the host to mode 5 with an 80 delay. Resource loading
     * is started only while loadStep is -1, that is while no load is running.
     */
    final void startBattle() {
        menuIndex = 0;
        mode = 0;
        levelIndex = 0;
        step = 0;
        System.gc();
        state = -30;
        host.stopSound();
        host.playCue(5);
        host.frameInterval = 80;
        if (loadStep == -1) {
            new LoadThread(this, 1);
        }
        blinkTimer = 0;
    }

    /**
     * Shows again whatever message showMessage last stored on the host, if there is one.
     */
    private void showPendingHint() {
        if (host.pendingHint != null) {
            drawTextBanner(host.pendingHint);
        }
    }

    /**
     * Loads nine images, /zhuangbei/0.png to /zhuangbei/8.png, replacing the earlier array.
     */
    final void loadEquipmentIcons() {
        equipmentIcons = null;
        equipmentIcons = new Image[9];
        for (int i = 0; i < equipmentIcons.length; i++) {
            equipmentIcons[i] = host.loadImage("/zhuangbei/" + i + ".png");
        }
    }

    /**
     * Row 0 fills all 16 slots, but row 1 loads only indices 0-10, so slots 11-15 of row 1 stay
     * null.
     */
    final void loadItemIcons() {
        itemIcons = null;
        itemIcons = new Image[2][16];
        for (int i = 0; i < itemIcons[0].length; i++) {
            itemIcons[0][i] = host.loadImage("/item/0_" + i + ".png");
        }
        for (int i = 0; i < 11; i++) {
            itemIcons[1][i] = host.loadImage("/item/1_" + i + ".png");
        }
    }

    // type 0 opens the system menu, any other value the inventory menu
    final void openMenu(byte type) {
        // Type 0 builds the four-entry system menu (state 110). Any other type builds the
        // three-entry menu (state 111) and saves the party's mode first so it can be restored
        // later.
        step = 0;
        blinkTimer = 0;
        if (type == 0) {
            menuItems = new String[]{"\u4fdd  \u5b58  \u6e38  \u620f", "\u6e38  \u620f  \u5e2e  \u52a9",
                    " \u58f0      \u97f3", "\u56de  \u4e3b  \u83dc  \u5355"};
            state = 110;
            return;
        }
        menuItems = new String[]{"\u88c5  \u5907", "\u9053  \u5177", "\u6cd5  \u672f"};
        state = 111;
        party.activeSaved = party.current;
        refreshHeroStats();
        showMenuPage(0);
        host.menuPage = 0;
        host.menuRow = 0;
    }

    private void returnToField() {
        menuIndex = 0;
        mode = 0;
        levelIndex = 0;
        step = 0;
        host.fadeTimer = 30;
        state = -10;
        System.gc();
    }

    /**
     * Resets the hint and message timers and stores the text on the host, where showPendingHint
     * picks it up.
     */
    final void showMessage(String message) {
        party.waitTimer = 30;
        busy = 20;
        animCounter = 0;
        messageShown = false;
        host.pendingHint = message;
    }

    // reads entry number "index" from a resource holding length-prefixed entries after a header byte
    final byte[] readPackedEntry(String name, int index) {
        // Layout: one header byte, then entries that are each a short length followed by that many
        // bytes. Index 2 skips two entries and reads the third. The byte loop counter limits index
        // to 127. A missing resource or short stream returns null, or an array that is only partly
        // filled.
        byte[] data = null;
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass()
                    .getResourceAsStream("/" + name))).readByte();
            for (byte i = 0; i < index; i++) {
                stream.skip(stream.readShort());
            }
            data = new byte[stream.readShort()];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {}
        return data;
    }

    /**
     * The resource starts with a short byte count followed by the data itself; any failure returns
     * null.
     */
    final byte[] readResource(String name) {
        byte[] data = null;
        try {
            DataInputStream stream;
            data = new byte[(stream = new DataInputStream(getClass()
                    .getResourceAsStream("/" + name))).readShort()];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {}
        return data;
    }

    /**
     * Sections are entries of the packed resource named "4".
     */
    final byte[] loadWorldSection(int index) {
        return readPackedEntry("4", index);
    }

    // 0: both soft keys, 1: left only, 2: right only
    final void drawSoftKeys(int softKeys) {
        // Case 0 falls through into case 2 on purpose, so it draws the left key at the left edge
        // and then the right key anchored TOP|RIGHT at x=240.
        switch (softKeys) {
            case 0:
                graphics.drawImage(host.softKeyImages[0], 0, 303, Graphics.LEFT | Graphics.TOP);
            case 2:
                graphics.drawImage(host.softKeyImages[1], 240, 303, Graphics.RIGHT | Graphics.TOP);
                break;
            case 1:
                graphics.drawImage(host.softKeyImages[0], 0, 303, Graphics.LEFT | Graphics.TOP);
                return;
            default:
                break;
        }
    }

    static int random(int bound) {
        return GameCanvas.randomInt(bound);
    }

    /**
     * Accepts key codes -6, -5 and 53 (the keypad '5').
     */
    private boolean isConfirmKey() {
        if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * Loads the command panel image and seven icons, /zhiling/0.png to /zhiling/6.png.
     */
    final void loadCommandIcons() {
        miniGameImage = null;
        miniGameImage = host.loadImage("/war/zhiling1.png");
        commandIcons = null;
        commandIcons = new Image[7];
        for (int i = 0; i < commandIcons.length; i++) {
            commandIcons[i] = host.loadImage("/zhiling/" + i + ".png");
        }
    }

    /**
     * Draws a dark strip width+3 pixels wide and 4 pixels tall starting at x-1, then two one-pixel
     * lines of filled length in the colour pair barColors[colorIndex]. Example: 30 of 60 at width
     * 54 fills 27 pixels. max must be non-zero.
     */
    private void drawStatBar(int x, int y, int value, int max, int colorIndex, int width) {
        int filled = value * width / max;
        graphics.setColor(150624);
        graphics.fillRect(x - 1, y, width + 3, 4);
        graphics.setColor(barColors[colorIndex][0]);
        graphics.drawLine(x, y + 1, x + filled, y + 1);
        graphics.setColor(barColors[colorIndex][1]);
        graphics.drawLine(x, y + 2, x + filled, y + 2);
    }

    /**
     * Unit 2 shows unit 0's stats. Columns 0/1 and 2/3 are drawn as value/max bars with text,
     * while columns 4 and 5 are drawn as plain numbers.
     */
    private void drawUnitStats(int unit) {
        if (unit == 2) {
            unit = 0;
        }
        graphics.setColor(6948);
        for (int i = 0; i < 5; i++) {
            graphics.drawString(statLabels[i], 134, 40 + i * 20, Graphics.LEFT | Graphics.TOP);
        }
        drawStatBar(156, 55, unitStats[unit][0], unitStats[unit][1], 0, 54);
        drawStatBar(156, 75, unitStats[unit][2], unitStats[unit][3], 1, 54);
        drawDigits(graphics, 162, 44,
                String.valueOf(unitStats[unit][0]) + "/" + String.valueOf(unitStats[unit][1]));
        drawDigits(graphics, 162, 64,
                String.valueOf(unitStats[unit][2]) + "/" + String.valueOf(unitStats[unit][3]));
        drawDigits(graphics, 166, 86, String.valueOf(unitStats[unit][4]));
        drawDigits(graphics, 166, 106, String.valueOf(unitStats[unit][5]));
    }

    /**
     * Gets the DirectGraphics wrapper on first use. It then draws three nested rectangles and the
     * corner image four times: as-is at bottom-left, flipped horizontally at bottom-right,
     * flipped both ways at top-left and rotated 180 at top-right. The corners assume the
     * image is 10 pixels wide.
     */
    final void drawWindow(int x, int y, int width, int height) {
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        graphics.setColor(10799585);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(2111069);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(0);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setColor(10799585);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        // corner decorations, mirrored/rotated for each corner
        graphics.drawImage(cornerImage, x, y + 15 + height - 24, Graphics.LEFT | Graphics.TOP);
        directGraphics.drawImage(cornerImage, x + width - 10, y + 15 + height - 24, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        directGraphics.drawImage(cornerImage, x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        directGraphics.drawImage(cornerImage, x + width - 10, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
    }

    /**
     * Wraps from below unitCount to the last unit. Example: unitCount 3, fighterCount 6 moves 3
     * to 5.
     */
    private void prevTarget() {
        enemyTarget--;
        if (enemyTarget < unitCount) {
            enemyTarget = (byte) (fighterCount - 1);
        }
    }

    /**
     * Wraps past the last unit back to unitCount. Example: with unitCount 3 and fighterCount 6, 5
     * moves to 3.
     */
    private void nextTarget() {
        enemyTarget++;
        if (enemyTarget > (byte) (fighterCount - 1)) {
            enemyTarget = unitCount;
        }
    }

    /**
     * Loads five buff icons and the debuff sheet. readPos is reset to 0 before parsing, and the
     * frame table must be read before the part table from the same data.
     */
    final void loadBuffImages() {
        buffIcons = null;
        buffIcons = new Image[5];
        for (int i = 0; i < buffIcons.length; i++) {
            buffIcons[i] = host.loadImage("/buff/" + i + ".png");
        }
        buffFrame = 0;
        debuffIcon = host.loadImage("/buff/debuff.png");
        byte[] data = loadResource("/buff/debuff.data");
        readPos = 0;
        debuffParts = readSpriteParts(data);
        debuffFrames = readSpriteFrames(data);
    }

    /*
     * Runs one battle and menu scene on a MIDP device: it keeps per-unit battle tables, the seven item
     * tabs and a rotating ring of seven battle commands. Data is saved to the "dazhuang" RecordStore
     * as a UTF string of '#'-terminated numbers, with '@' closing each row. initRecords must run
     * first, because every save overwrites a record through setRecord. Each frame, drawCommandRing draws
     * the ring and handleCommandKey turns a key press into a slide animation or a command. Confirmed
     * commands write the unit's chosen action into unitData, then hand over to the next living party
     * member or to playTurn. The asset loaders reset readPos and then parse sprite parts and frames in
     * a fixed order from one buffer.
     */

    /**
     * Draws each digit from the sprite strip coloredDigits[kind]; digit d's cell starts at x = d *
     * cell width. Kind 3 uses 13x18 cells anchored TOP|LEFT. Other kinds use 11x13 cells anchored
     * by sizes[sizeIndex], TOP|RIGHT or BOTTOM|RIGHT. For "12" with kind 0, '1'
     * is taken from x 11 and drawn at x, and '2' from x 22 and drawn at x + 11.
     */
    private void drawNumber(Graphics graphics, int x, int y, String text, int kind, int sizeIndex) {
        int[] sizes = { Graphics.RIGHT | Graphics.TOP, Graphics.RIGHT | Graphics.BOTTOM };
        int offset = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch;
            if ((ch = text.charAt(index)) >= '0' && ch <= '9') {
                int digit = Integer.parseInt(
                        text.substring(index, index + 1));
                if (kind == 3) {
                    graphics.drawRegion(coloredDigits[kind],
                            digit * 13, 0, 13, 18, 0, x + offset, y, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawRegion(coloredDigits[kind],
                            digit * 11, 0, 11, 13, 0, x + offset, y, sizes[sizeIndex]);
                }
            } else if (ch == '-') {
                // The minus glyph is an 8x9 cell at strip x 80, and it is always anchored TOP|LEFT
                // whatever sizeIndex is.
                graphics.drawRegion(coloredDigits[kind], 80, 0, 8, 9, 0, x + offset, y, Graphics.LEFT | Graphics.TOP);
            }
            // The pen moves on for every character, so a character other than a digit or '-'
            // leaves a blank cell.
            if (kind == 3) {
                offset += 13;
            } else {
                offset += 11;
            }
        }
    }

    /**
     * On first run, creates 23 records of one byte each, which get ids 1 to 23 in a new store, so
     * later setRecord calls have a target. A loader that reads one of these records fails in
     * readUTF, which needs a two-byte length, and the exception is caught. Each loader then leaves
     * its target as it was; loadVector returns an empty vector.
     */
    final void initRecords() {
        try {
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            if (dataStore.getNumRecords() < 1) {
                for (byte slot = 0; slot < 23; slot++) {
                    dataStore.addRecord(new byte[] { 1 }, 0, 1);
                }
            }
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    // Records hold '#'-terminated values, with '@' closing each row.
    private void saveVector(Vector vector, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            // Every int[] in the vector is written out whole: {3,2} and {14,1} become
            // "3#2#@14#1#@". writeUTF then adds a two-byte length prefix, so the encoded text must
            // stay under 65536 bytes.
            for (byte index = 0; index < vector.size(); index++) {
                int[] values = (int[]) vector.elementAt(index);
                for (byte j = 0; j < values.length; j++) {
                    buffer.append(
                            values[j] + "#");
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            // The store is opened and closed around each single write, so the dataStore field
            // never stays open between calls.
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Rebuilds a Vector of int[2] rows from the format saveVector writes; 64 is '@' and 35 is '#'.
     * Only the first two numbers of each row are read, which matches the {itemId, count} entries.
     * If parsing fails, the vector keeps the rows read so far.
     */
    final Vector loadVector(int recordId) {
        Vector vector = new Vector();
        try {
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] recordBytes = dataStore.getRecord(recordId);
            dataStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            String text = new DataInputStream(stream).readUTF();
            String entry;
            // pos moves past the row text and its '@'; for example, after "14#1#" it moves on 6
            // characters.
            for (int pos = 0; pos < text.length(); pos = pos + entry.length() + 1) {
                entry = text.substring(pos, text.indexOf(64, pos));
                int[] values = new int[2];
                int start = 0;
                for (byte index = 0; index < values.length; index++) {
                    String token = entry.substring(start,
                            entry.indexOf(35, start));
                    values[index] = Integer.parseInt(token);
                    start = start + token.length() + 1;
                }
                vector.addElement(values);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vector;
    }

    /**
     * Writes the grid row by row, in the same '#' and '@' format, into recordId.
     */
    private void saveShortGrid(short[][] grid, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte row = 0; row < grid.length; row++) {
                for (byte col = 0; col < grid[row].length; col++) {
                    buffer.append(
                            grid[row][col] + "#");
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Uses the row format of saveShortGrid, but the text is written to record 12, the record
     * loadIntGrid reads back.
     */
    private void saveIntGrid(int[][] grid, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte row = 0; row < grid.length; row++) {
                for (byte col = 0; col < grid[row].length; col++) {
                    buffer.append(
                            grid[row][col] + "#");
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(12, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Fills the grid in place, so the caller's array must have the row and column counts that were
     * saved. On a failure, cells already parsed keep their new values.
     */
    private void loadShortGrid(short[][] grid, int recordId) {
        try {
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] recordBytes = dataStore.getRecord(recordId);
            dataStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            String text = new DataInputStream(stream).readUTF();
            int pos = 0;
            for (byte row = 0; row < grid.length; row++) {
                String entry = text.substring(pos,
                        text.indexOf(64, pos));
                int start = 0;
                for (byte col = 0; col < grid[row].length; col++) {
                    String token = entry.substring(start,
                            entry.indexOf(35, start));
                    grid[row][col] = Integer.valueOf(token).shortValue();
                    start = start + token.length() + 1;
                }
                pos = pos + entry.length() + 1;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads record 12, the record saveIntGrid writes, and fills the given grid in place in
     * row-major order.
     */
    private void loadIntGrid(int[][] grid, int recordId) {
        try {
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] recordBytes = dataStore.getRecord(12);
            dataStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            String text = new DataInputStream(stream).readUTF();
            int pos = 0;
            for (byte row = 0; row < grid.length; row++) {
                String entry = text.substring(pos,
                        text.indexOf(64, pos));
                int start = 0;
                for (byte col = 0; col < grid[row].length; col++) {
                    String token = entry.substring(start,
                            entry.indexOf(35, start));
                    grid[row][col] = Integer.valueOf(token);
                    start = start + token.length() + 1;
                }
                pos = pos + entry.length() + 1;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads a flat '#'-separated list, with no '@' rows, into the caller's array. The store is
     * closed before parsing. Any failure returns silently and leaves the remaining entries
     * unchanged.
     */
    final void loadBytes(byte[] bytes, int recordId) {
        try {
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] recordBytes = dataStore.getRecord(recordId);
            dataStore.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            String text = new DataInputStream(stream).readUTF();
            int pos = 0;
            for (byte index = 0; index < bytes.length; index++) {
                String token = text.substring(pos,
                        text.indexOf(35, pos));
                // byteValue keeps only the low 8 bits, so a token outside -128..127 wraps around.
                bytes[index] = Integer.valueOf(token).byteValue();
                pos = pos + token.length() + 1;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Writes the array as one flat list: {1,-2,0} becomes "1#-2#0#", which loadBytes reads back.
     */
    final void saveBytes(byte[] bytes, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte index = 0; index < bytes.length; index++) {
                buffer.append(
                        bytes[index] + "#");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(buffer.toString());
            byte[] encoded = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, encoded, 0, encoded.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Writes the array as a flat '#' list to record 11.
     */
    private void saveShorts(short[] shorts, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte index = 0; index < shorts.length; index++) {
                buffer.append(
                        shorts[index] + "#");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            new DataOutputStream(stream).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(11, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * A negative itemId is ignored. If the item is already in the tab, its count grows; otherwise
     * a new entry is appended. addItem(0,14,2) followed by addItem(0,14,1) leaves one entry
     * {14,3}.
     */
    public final void addItem(int tab, int itemId, int count) {
        if (itemId < 0) {
            return;
        }
        int found;
        if ((found = findItem(tab, itemId)) == -1) {
            itemLists[tab]
                    .addElement(new int[] { itemId, count });
            return;
        }
        ((int[]) itemLists[tab]
                .elementAt(found))[1] += count;
    }

    /**
     * Returns 0 both for a negative itemId and for an item that is not in the tab.
     */
    private int getItemCount(int tab, int itemId) {
        if (itemId < 0) {
            return 0;
        }
        int found;
        if ((found = findItem(tab, itemId)) == -1) {
            return 0;
        }
        return ((int[]) itemLists[tab]
                .elementAt(found))[1];
    }

    // Returns the index of the entry holding itemId in the given tab, or -1.
    private int findItem(int tab, int itemId) {
        // Searches from the end of the tab. Because addItem never adds a duplicate, the first
        // match found is the only one.
        for (int index = itemLists[tab].size() - 1; index >= 0; index--) {
            if (itemId == ((int[]) itemLists[tab].elementAt(index))[0]) {
                return index;
            }
        }
        return -1;
    }

    public final void removeItem(int tab, int itemId, int count) {
        int found;
        // Subtracts the count and removes the entry once fewer than 1 remain, so removing more
        // than is held drops the entry. An item that is absent is left as it is.
        if ((found = findItem(tab, itemId)) != -1 && (((int[]) itemLists[tab].elementAt(found))[1] -= count) < 1) {
            itemLists[tab].removeElementAt(found);
        }
    }

    /**
     * Type 0 draws two copies through directGraphics with different
     * transform arguments. Type 1 draws a plain copy at the first point and a transformed copy at
     * the second. Any other type draws nothing.
     */
    final void drawArrowPair(int type, int x1, int y1, int x2, int y2) {
        switch (type) {
            case 0:
                directGraphics.drawImage(arrowImage, x1, y1, Graphics.HCENTER | Graphics.TOP,
                        DirectGraphics.ROTATE_270);
                directGraphics.drawImage(arrowImage, x2, y2, Graphics.HCENTER | Graphics.TOP, DirectGraphics.ROTATE_90);
                return;
            case 1:
                graphics.drawImage(arrowImage, x1, y1, Graphics.HCENTER | Graphics.TOP);
                directGraphics.drawImage(arrowImage, x2, y2, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
    }

    /**
     * Only the ids listed here show a message, saying that new weapons, new equipment, or both can
     * now be forged; any other id shows nothing.
     */
    private void showHint(int id) {
        switch (id) {
            case 15:
            case 30:
                showMessage("有新武器和装备可以打造");
                return;
            case 32:
            case 36:
            case 42:
            case 46:
            case 54:
                showMessage("有新装备可以打造");
                break;
            case 40:
            case 50:
                showMessage("有新武器可以打造");
                return;
        }
    }

    private void drawUnitEffects() {
        // For each enemy slot, picks the frame from the unit's type in unitData[unit][0]: frame 2
        // * type while countdown 1 runs and frame 2 * type + 1 while countdown 3 runs. Type 2 uses
        // frames 4 and 5.
        for (int unit = 0; unit < fighterCount; unit++) {
            if (attackTable[unit][1][1] != 0) {
                drawFrame(graphics, debuffIcon,
                        debuffParts, debuffFrames,
                        unitData[unit][0] + unitData[unit][0],
                        unitPositions[unit][0],
                        unitPositions[unit][1], 0);
            }
            if (attackTable[unit][1][3] != 0) {
                drawFrame(graphics, debuffIcon,
                        debuffParts, debuffFrames,
                        unitData[unit][0] + unitData[unit][0] + 1,
                        unitPositions[unit][0],
                        unitPositions[unit][1], 0);
            }
        }
    }

    /**
     * With op 0, clears the countdowns and values for effects 1 to 4 and leaves effect 0
     * untouched; any op other than 0 or 1 does nothing.
     */
    private void updateBuffs(int op, int unit) {
        if (op == 0) {
            attackTable[unit][1][4] = 0;
            attackTable[unit][0][4] = 0;
            attackTable[unit][1][1] = 0;
            attackTable[unit][0][1] = 0;
            attackTable[unit][1][3] = 0;
            attackTable[unit][0][3] = 0;
            attackTable[unit][1][2] = 0;
            attackTable[unit][0][2] = 0;
        } else if (op == 1) {
            // A value is cleared on the tick after its countdown reaches zero. Take a bonus of 5
            // with countdown 2: the countdown goes 2 to 1, then 1 to 0, then the next tick
            // subtracts 5 from unitStats[unit][5] and zeroes the bonus. Later ticks subtract 0.
            if (attackTable[unit][1][0] != 0) {
                attackTable[unit][1][0]--;
            } else {
                unitStats[unit][5] -= attackTable[unit][0][0];
                attackTable[unit][0][0] = 0;
            }
            if (attackTable[unit][1][1] != 0) {
                attackTable[unit][1][1]--;
            } else {
                attackTable[unit][0][1] = 0;
            }
            if (attackTable[unit][1][4] != 0) {
                attackTable[unit][1][4]--;
            } else {
                attackTable[unit][0][4] = 0;
            }
            if (attackTable[unit][1][3] != 0) {
                attackTable[unit][1][3]--;
            } else {
                attackTable[unit][0][3] = 0;
            }
            if (attackTable[unit][1][2] != 0) {
                attackTable[unit][1][2]--;
                return;
            }
            attackTable[unit][0][2] = 0;
        }
    }

    final void loadMenuImages() {
        windowImage = host.loadImage("/jiemian/menu.png");
        byte[] bytes = loadResource("/jiemian/menu.data");
        // readPos must be reset before parsing, because the part table and the frame table are
        // read one after another from the same buffer.
        readPos = 0;
        windowParts = readSpriteParts(bytes);
        windowFrames = readSpriteFrames(bytes);
    }

    final void loadMonsterAssets(int id) {
        // Slot 4 works as a cache: once its image is loaded, later calls return at once.
        if (GameData.unitImages[4] != null) {
            return;
        }
        byte[] bytes = loadResource("/war/mon.data");
        readPos = 0;
        GameData.unitParts[4] = readSpriteParts(bytes);
        GameData.unitFrames[4] = readSpriteFrames(bytes);
        GameData.unitAnims[4] = readSpriteFrames(bytes);
        GameData.unitImages[4] =
                host.loadImage("/war/mon.png");
    }

    /**
     * On first use, builds the seven ring positions and scales them to 80% with truncating
     * division: (39,-31) becomes (312/10, -248/10) = (31,-24). After that, every call steps the
     * slide timer and draws all seven icons.
     */
    private void drawCommandRing() {
        if (null == this.orbitOffsets) {
            this.orbitOffsets = new byte[][] { { 0, -50 }, { 39, -31 }, { 48, 12 }, { 21, 45 }, {
                    -21, 45
            }, { -48, 12 }, { -39, -31 } };
            // Scale the ring offsets down to 80%.
            for (int i = 0; i < this.orbitOffsets.length; i++) {
                this.orbitOffsets[i][0] = (byte) ((this.orbitOffsets[i][0] << 3) / 10);
                this.orbitOffsets[i][1] = (byte) ((this.orbitOffsets[i][1] << 3) / 10);
            }
            this.orbitDeltas = new short[this.orbitOffsets.length][2];
        }
        int length = orbitOffsets.length;
        if (orbitTimer > 0) {
            orbitTimer--;
        }
        ringCommand = topCommand;
        for (int i = 0; i < length; i++) {
            // Each icon is drawn at its own position plus delta * orbitTimer / 3. Since the delta
            // points from the neighbour, icons slide from their old spot to their new one; a delta
            // of 30 at timer 2 adds 20.
            short dx = (short) (orbitDeltas[i][0] * orbitTimer / 3);
            short dy = (short) (orbitDeltas[i][1] * orbitTimer / 3);
            if (orbitTimer == 0) {
                dy = 0;
                dx = 0;
            }
            // Only the top icon, once the ring is at rest and its command is enabled, gets the
            // miniGameImage overlay 2 pixels lower, on every third blinkTimer value.
            if (orbitTimer == 0 && i == 0 && enabledFlags[topCommand]) {
                graphics.drawImage(commandIcons[ringCommand],
                        120 + orbitOffsets[i][0] + dx, 134 + orbitOffsets[i][1] + dy, Graphics.HCENTER | Graphics.TOP);
                if (blinkTimer % 3 == 0) {
                    graphics.drawImage(miniGameImage,
                            120 + orbitOffsets[i][0] + dx, 136 + orbitOffsets[i][1] + dy, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                graphics.drawImage(commandIcons[ringCommand],
                        120 + orbitOffsets[i][0] + dx, 134 + orbitOffsets[i][1] + dy, Graphics.HCENTER | Graphics.TOP);
            }
            // ringCommand wraps through all seven commands, so after the loop it equals topCommand again;
            // handleCommandKey relies on this when it dispatches on ringCommand.
            if (++ringCommand > length - 1) {
                ringCommand = 0;
            }
        }
    }

    private void handleCommandKey() {
        int length = orbitOffsets.length;
        // For keyCode -3, each position's delta points from position i-1, wrapping to the last
        // position, and topCommand goes down by one. Position i now shows the command that was at i-1,
        // so every icon slides one step along the ring.
        if (keyCode == -3) {
            for (byte i = (byte) (length - 1);
                    i > -1; i--) {
                orbitDeltas[i][0] = (short) (orbitOffsets[i - 1 < 0
                        ? length - 1
                        : i - 1][0] - orbitOffsets[i][0]);
                orbitDeltas[i][1] = (short) (orbitOffsets[i - 1 < 0
                        ? length - 1
                        : i - 1][1] - orbitOffsets[i][1]);
            }
            orbitTimer = 3;
            if (--topCommand < 0) {
                topCommand = (byte) (length - 1);
            }
            ringCommand = topCommand;
            return;
        }
        // keyCode -4 is the mirror case: each delta points from position i+1, wrapping to 0, and
        // topCommand goes up by one with wrap-around.
        if (keyCode == -4) {
            for (byte i = (byte) (length - 1);
                    i > -1; i--) {
                orbitDeltas[i][0] = (short) (orbitOffsets[i + 1 > length - 1
                        ? 0
                        : i + 1][0] - orbitOffsets[i][0]);
                orbitDeltas[i][1] = (short) (orbitOffsets[i + 1 > length - 1
                        ? 0
                        : i + 1][1] - orbitOffsets[i][1]);
            }
            orbitTimer = 3;
            if (++topCommand > length - 1) {
                topCommand = 0;
            }
            ringCommand = topCommand;
            return;
        }
        if (isConfirmKey()) {
            switch (ringCommand) {
                case 0: {
                    state = -72;
                    unitData[currentUnit2][4] = 1;
                    enemyTarget = unitCount;
                    // enemyTarget becomes the first entry at or after index unitCount whose
                    // unitStats[..][0] is above 0, which is the first living unit past the party.
                    while (unitStats[enemyTarget][0] <= 0) {
                        enemyTarget++;
                    }
                    animIndex = getMatchStatus();
                    animStep = 0;
                    GameCanvas.keyPending = false;
                    return;
                }
                case 1:
                    // The list opens only when bonusTable[1] holds 1 for this unit's type;
                    // otherwise a message says the fish-bone necklace is already equipped.
                    if (bonusTable[1][unitData[currentUnit2][0]] == 1) {
                        state = -80;
                        levelSource = 0;
                        rebuildSpellList(unitData[currentUnit2][0]);
                        firstVisible = 0;
                        cursor = 0;
                        if (itemLists[3].size() > 0) {
                            showSpellInfo(((int[]) itemLists[3].elementAt(cursor))[0], unitData[currentUnit2][0]);
                        }
                        visibleRows = 3;
                        step = 0;
                        return;
                    }
                    showMessage("已装备鱼骨项链");
                    return;
                case 2:
                    state = -76;
                    firstVisible = 0;
                    cursor = 0;
                    visibleRows = 3;
                    itemTab = 0;
                    actionMode = 0;
                    if (itemLists[itemTab].size() > 0) {
                        showDialogText(((int[]) itemLists[itemTab].elementAt(cursor))[0], itemTab, 0);
                    }
                    step = 0;
                    return;
                case 3:
                    category = 0;
                    openBuy();
                    shopOrigin = 0;
                    return;
                case 4:
                    unitData[currentUnit2][4] = 5;
                    // Adds 25% of the unit's stat 5 and records the amount: a stat of 40 gives
                    // defendBoost 10 and a new stat of 50. Control then moves to the next living
                    // party member, or to playTurn when none is left.
                    defendBoost[currentUnit2] = (short) (unitStats[currentUnit2][5] * 25 / 100);
                    unitStats[currentUnit2][5] += defendBoost[currentUnit2];
                    currentUnit2++;
                    while (currentUnit2 <= unitCount - 1 && unitStats[currentUnit2][0] <= 0) {
                        currentUnit2++;
                    }
                    if (currentUnit2 > unitCount - 1) {
                        playTurn();
                        return;
                    }
                    enemyTarget = unitCount;
                    while (unitStats[enemyTarget][0] <= 0) {
                        enemyTarget++;
                    }
                    openStatus();
                    return;
                case 5: {
                    if (fleeBlocked == 1) {
                        showMessage("不能逃跑");
                    } else {
                        unitData[currentUnit2][4] = 4;
                        currentUnit2++;
                        while (currentUnit2 <= unitCount - 1 && unitStats[currentUnit2][0] <= 0) {
                            currentUnit2++;
                        }
                        if (currentUnit2 > unitCount - 1) {
                            playTurn();
                        } else {
                            enemyTarget = unitCount;
                            while (unitStats[enemyTarget][0] <= 0) {
                                enemyTarget++;
                            }
                            openStatus();
                        }
                    }
                    GameCanvas.keyPending = false;
                    return;
                }
                case 6:
                    // Only the presence of the result is used here: -1 means tab 0 holds no item
                    // 14. The checks run in this order: a unit of type 1 cannot transform, the
                    // feature needs animPhase above 0, the item must be present, and the unit must
                    // not already be type 2.
                    int pillIndex = findItem(0, 14);
                    if (unitData[currentUnit2][0] == 1) {
                        showMessage("不能变身");
                        return;
                    }
                    if (animPhase <= 0) {
                        showMessage("功能未开启");
                    } else if (pillIndex == -1) {
                        showMessage("回梦丹已用尽");
                        return;
                    } else if (unitData[currentUnit2][0] == 2) {
                        showMessage("已变身");
                        return;
                    } else {
                        // The transform is written to unitData[0] rather than to the current unit,
                        // and one item 14 is used up.
                        unitData[0][1] = 6;
                        GameData.unitAnimStates[0][unitData[0][3]][0] = 0;
                        state = -89;
                        blinkTimer = 6;
                        removeItem(0, 14, 1);
                    }
                    break;
            }
            return;
        }
        // The back key steps to the previous living party member; the second loop moves forward
        // again if unit 0 is dead. It then undoes that unit's recorded action: action 3 returns
        // item unitData[..][5] to tab 0, and action 5 subtracts the stored boost, so 50 goes back
        // to 40.
        if (keyCode == -7 && currentUnit2 != 0) {
            currentUnit2--;
            while (unitStats[currentUnit2][0] <= 0 && currentUnit2 != 0) {
                currentUnit2--;
            }
            while (unitStats[currentUnit2][0] <= 0) {
                currentUnit2++;
            }
            if (unitData[currentUnit2][4] == 3) {
                addItem(0, unitData[currentUnit2][5], 1);
                unitData[currentUnit2][11] = 0;
                return;
            }
            if (unitData[currentUnit2][4] == 5) {
                unitStats[currentUnit2][5] -= defendBoost[currentUnit2];
                defendBoost[currentUnit2] = 0;
            }
        }
    }

    final void loadMagicAssets() {
        // Replaces GameData.magicImages with a new array of four, then loads /magic/0 to /magic/3,
        // reading the parts table, the frames table and the sets table in that order after
        // resetting readPos.
        lowHpSkillUsed = 0;
        actionCount = 0;
        GameData.magicImages = null;
        GameData.magicImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            byte[] bytes = loadResource("/magic/" + i + ".data");
            readPos = 0;
            GameData.magicParts[i] = readSpriteParts(bytes);
            GameData.magicFrames[i] = readSpriteFrames(bytes);
            GameData.magicAnims[i] = readSpriteFrames(bytes);
            GameData.magicImages[i] = host.loadImage("/magic/" + i + ".png");
        }
        GameData.magicAnimStates[0] = new short[4][3];
        // Each of the four rows of magicAnimStates[0] is set up from animation i of set i (Math.abs(i)
        // is just i). The direction is 1 when unitData[0][1] is negative and 0 otherwise.
        for (int i = 3; i >= 0; i--) {
            int direction = unitData[0][1] >= 0 ? 0 : 1;
            GameData.initAnimState(GameData.magicAnimStates[0][i], GameData.magicAnims[i][Math.abs(i)], direction);
        }
        changeImage = host.loadImage("/war/change.png");
    }

    /*
     * Runs the drawing and bookkeeping side of a turn-based battle. loadMonsters fills the shared
     * GameData sprite tables and places every unit on a fixed screen slot. After that, drawScene or
     * drawSceneBack is called once per frame to paint each unit and, through advanceAnimation, step
     * its animation script. Those scripts drive the fight: command entries set a screen flash and mark
     * the target as hit, and a finished animation applies skill costs or damage, marks defeated units
     * and writes a phase code into state. After the fight, distributeExperience or
     * distributeExperienceAlive adds expGain, raises levels and fills levelUpUnits, evolvableIds and
     * extraIds; computeTotals sums equipment stats.
     */
    // Battle scene: holds the fight state, draws the units and their effects and hands out experience.

    /**
     * Replaces the shared magic image array with four fresh slots and loads only slot 0 from the
     * /magic/3 data and image. readPos is reset to 0 first because readSpriteParts and the two
     * readSpriteFrames calls read the buffer one after another, so their order must match the
     * file. Slots 1 to 3 of magicImages stay null, and of the four new animation states only the
     * first is initialised.
     */
    final void loadMagicAsset3() {
        GameData.magicImages = null;
        GameData.magicImages = new Image[4];
        byte[] data = loadResource("/magic/3.data");
        readPos = 0;
        GameData.magicParts[0] = readSpriteParts(data);
        GameData.magicFrames[0] = readSpriteFrames(data);
        GameData.magicAnims[0] = readSpriteFrames(data);
        GameData.magicImages[0] = host.loadImage("/magic/3.png");
        GameData.magicAnimStates[0] = new short[4][3];
        GameData.initAnimState(GameData.magicAnimStates[0][0], GameData.magicAnims[0][Math.abs(0)], 0);
    }

    /**
     * Loads sprite data and images for every fight slot into GameData, assigns each slot a screen
     * position and initialises one animation state per slot plus one extra. Party members fill
     * slots 0 to party length minus 1, enemies the slots after them up to fighterCount.
     */
    final void loadMonsters() {
        // Six fixed screen spots: entry 0 for a lone party member, 1 and 2 for a party of two, 3
        // to 5 for enemies, with entry 4 also the spot of a boss.
        short[][] positions = new short[][]{
                {191, 205},
                {193, 156},
                {193, 245},
                {88, 128},
                {60, 194},
                {88, 266}
        };
        GameData.unitImages = null;
        GameData.unitImages = new Image[10];
        int index;
        for (index = 0; index < this.unitData.length; ++index) {
            this.unitData[index][1] = 0;
        }

        byte[] data;
        for (index = 0; index < this.party.members.length; ++index) {
            data = this.loadResource("/mon/" + this.party.members[index] + ".data");
            this.readPos = 0;
            GameData.unitParts[index] = this.readSpriteParts(data);
            GameData.unitFrames[index] = this.readSpriteFrames(data);
            GameData.unitAnims[index] = this.readSpriteFrames(data);
            GameData.unitImages[index] = this.host.loadImage("/mon/" + this.party.members[index] + ".png");
        }

        // Enemy data files are named by the unit id in column 0, but the image file goes through
        // spriteIds, so the two file numbers can differ.
        for (index = this.party.members.length; index < this.fighterCount; ++index) {
            data = this.loadResource("/mon/" + this.unitData[index][0] + ".data");
            this.readPos = 0;
            GameData.unitParts[index] = this.readSpriteParts(data);
            GameData.unitFrames[index] = this.readSpriteFrames(data);
            GameData.unitAnims[index] = this.readSpriteFrames(data);
            GameData.unitImages[index] = this.host.loadImage("/mon/" + this.spriteIds[this.unitData[index][0]] + ".png");
        }

        this.unitPositions = new short[this.fighterCount][2];

        for (index = 0; index < this.party.members.length; ++index) {
            // A single member stands at positions[0], for example (191, 205); otherwise member i
            // takes positions[i + 1], so member 0 goes to (193, 156) and member 1 to (193, 245).
            if (this.party.members.length == 1) {
                this.unitPositions[index][0] = positions[0][0];
                this.unitPositions[index][1] = positions[0][1];
            } else {
                this.unitPositions[index][0] = positions[index + 1][0];
                this.unitPositions[index][1] = positions[index + 1][1];
            }
        }

        index = this.party.members.length;
        int enemySlot = 0;

        for (int slot = index; slot < this.fighterCount; ++slot) {
            // In a boss fight every enemy slot shares positions[4]; otherwise enemies take entries
            // 3, 4 and 5 in order, and a fourth enemy would index past the six-entry table.
            if (this.isBoss == 1) {
                this.unitPositions[slot][0] = positions[4][0];
                this.unitPositions[slot][1] = positions[4][1];
            } else {
                this.unitPositions[slot][0] = positions[enemySlot + 3][0];
                this.unitPositions[slot][1] = positions[enemySlot + 3][1];
                ++enemySlot;
            }
        }

        // One state per slot plus one for the extra sprite at index fighterCount; drawMonster reads
        // entry 2 of a state as its direction.
        GameData.unitAnimStates[0] = new short[this.fighterCount + 1][3];

        int direction;
        for (index = this.fighterCount - 1; index >= 0; --index) {
            direction = this.unitData[index][1] >= 0 ? 0 : 1;
            GameData.initAnimState(GameData.unitAnimStates[0][index], GameData.unitAnims[index][Math.abs(this.unitData[index][1])], direction);
        }

        // The extra sprite from /mon/2 is stored at index fighterCount, just past the last slot, so
        // images, sized 10, leaves room for at most 9 fight slots.
        data = this.loadResource("/mon/2.data");
        this.readPos = 0;
        GameData.unitParts[this.fighterCount] = this.readSpriteParts(data);
        GameData.unitFrames[this.fighterCount] = this.readSpriteFrames(data);
        GameData.unitAnims[this.fighterCount] = this.readSpriteFrames(data);
        GameData.unitImages[this.fighterCount] = this.host.loadImage("/mon/2.png");
        int lastDirection = this.unitData[0][1] >= 0 ? 0 : 1;
        GameData.initAnimState(GameData.unitAnimStates[0][this.fighterCount], GameData.unitAnims[this.fighterCount][Math.abs(this.unitData[0][1])], lastDirection);
    }

    // draws one frame of a monster sprite
    private void drawMonster(int unitIndex, int frame, int screenX, int screenY, int direction) {
        drawFrame(this.graphics, GameData.unitImages[unitIndex], GameData.unitParts[unitIndex], GameData.unitFrames[unitIndex], frame, screenX, screenY, direction);
    }

    // draws one frame of a loaded magic effect sprite
    final void drawMagic(int index, int frame, int screenX, int screenY, int direction) {
        drawFrame(this.graphics, GameData.magicImages[index], GameData.magicParts[index], GameData.magicFrames[index], frame, screenX, screenY, direction);
    }

    // renders the battle scene: flash backdrop, animating units and target effects
    private void drawScene() {
        // Each stage stores a marker in host.paintMarker (shown by the error screen). No
        // serviceRepaints here: this runs inside paint, where it would paint again.
        this.host.paintMarker = 2;
        // Flash kinds 2, 3 and 4 cover the whole 240 by 320 screen in black, white (0xFFFFFF) or
        // red (0xFF0000); any other kind leaves the backdrop alone.
        if (this.effectActive) {
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 3) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 4) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(0, 0, 240, 320);
            }
        }

        this.host.paintMarker = 3;

        // Slots are painted in ascending order, so a higher slot overlaps a lower one at the same
        // spot.
        for (int i = 0; i < this.fighterCount; ++i) {
            this.host.paintMarker = 4;
            // The frame cursor is wrapped to 0 when it is not below the length of the animation
            // chosen by column 1, so the lookup below stays in range.
            if (GameData.unitAnimStates[0][this.unitData[i][3]][0] >= GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])].length) {
                GameData.unitAnimStates[0][this.unitData[i][3]][0] = 0;
            }

            this.host.paintMarker = 5;
            // Animation data and state come from the sprite slot in column 3, while the screen
            // position comes from the fight slot i.
            this.drawMonster(this.unitData[i][3], GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])][GameData.unitAnimStates[0][this.unitData[i][3]][0]][0], this.unitPositions[i][0], this.unitPositions[i][1], GameData.unitAnimStates[0][this.unitData[i][3]][2]);
            this.host.paintMarker = 6;
            // Stepping after drawing means the next call shows the advanced frame.
            this.advanceAnimation(GameData.unitAnimStates[0][this.unitData[i][3]], GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])], this.unitData[i]);
            this.host.paintMarker = 7;
        }

        this.host.paintMarker = 8;
        int target;
        if (this.effectPlaying) {
            // A party unit (slot below unitCount) is acting, so its effect lands on enemies.
            if (this.currentUnit < this.unitCount) {
                // Because && binds tighter than ||, this reads as kind 1, or kind 2 with column 10
                // equal to 0: a single target taken from column 2.
                if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                    drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
                } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                    this.host.paintMarker = 9;

                    // All-target action: the effect is painted on every enemy slot whose column 0
                    // stat is still above 0.
                    for (target = this.unitCount; target < this.fighterCount; ++target) {
                        if (this.unitStats[target][0] > 0) {
                            drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                        }
                    }

                    this.host.paintMarker = 10;
                }
            } else if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[1][this.effectStep], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
            } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                this.host.paintMarker = 11;

                for (target = 0; target < this.unitCount; ++target) {
                    if (this.unitStats[target][0] > 0) {
                        drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                    }
                }
            }
        }

        this.host.paintMarker = 12;
    }

    // same as drawScene, but draws the units in reverse order and without repaint steps
    private void drawSceneBack() {
        if (this.effectActive) {
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 3) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 4) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(0, 0, 240, 320);
            }
        }

        // Slots are painted from last to first, so slot 0 ends up on top.
        for (int i = this.fighterCount - 1; i > -1; --i) {
            if (GameData.unitAnimStates[0][this.unitData[i][3]][0] >= GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])].length) {
                GameData.unitAnimStates[0][this.unitData[i][3]][0] = 0;
            }

            this.drawMonster(this.unitData[i][3], GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])][GameData.unitAnimStates[0][this.unitData[i][3]][0]][0], this.unitPositions[i][0], this.unitPositions[i][1], GameData.unitAnimStates[0][this.unitData[i][3]][2]);
            this.advanceAnimation(GameData.unitAnimStates[0][this.unitData[i][3]], GameData.unitAnims[this.unitData[i][3]][Math.abs(this.unitData[i][1])], this.unitData[i]);
        }

        if (this.effectPlaying) {
            int target;
            if (this.currentUnit < this.unitCount) {
                if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                    drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
                } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                    for (target = this.unitCount; target < this.fighterCount; ++target) {
                        if (this.unitStats[target][0] > 0) {
                            drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                        }
                    }
                }
            } else if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[1][this.effectStep], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
            } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                for (target = 0; target < this.unitCount; ++target) {
                    if (this.unitStats[target][0] > 0) {
                        drawFrame(this.graphics, this.effectImage, this.effectParts, this.effectFrames, this.frameIndices[0][this.effectStep], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                    }
                }
            }
        }

    }

    // advances a unit's animation and triggers the effects scripted in its frames
    private void advanceAnimation(short[] animState, short[][] sequence, byte[] unit) {
        // Entry 1 counts down the ticks left on the current frame; when it reaches 0 the cursor
        // moves on and the new frame's duration is loaded.
        if (animState[1] <= 0) {
            ++animState[0];
            // Animation 1 makes the acting unit step over to its target and come back when the
            // animation ends; savedX and savedY hold the way back.
            if (unit[1] == 1) {
                // A unit with id 2 jumps onto the target's exact spot at frame 5.
                if (this.unitData[this.currentUnit][0] == 2) {
                    if (animState[0] == 5) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = this.unitPositions[this.unitData[this.currentUnit][2]][0];
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitData[this.currentUnit][2]][1];
                    } else if (animState[0] == sequence.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                } else if (this.unitData[this.currentUnit][0] != 2) {
                    // Other units stand 46 pixels beside the target from frame 1: a party attacker
                    // hitting an enemy at x 88 is placed at x 134, an enemy attacker at the
                    // target's x minus 46.
                    int offset;
                    if (this.currentUnit < this.unitCount) {
                        offset = 46;
                    } else {
                        offset = -46;
                    }

                    if (animState[0] == 1) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = (short) (this.unitPositions[this.unitData[this.currentUnit][2]][0] + offset);
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitData[this.currentUnit][2]][1];
                    } else if (animState[0] == sequence.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                }
            }

            // Script entries whose code is 1 to 4 are commands rather than frames: they set the
            // flash and are skipped by moving the cursor on.
            if ((unit[1] == 1 || unit[1] == 2) && animState[0] < sequence.length
                    && (sequence[animState[0]][0] == 1 || sequence[animState[0]][0] == 2 || sequence[animState[0]][0] == 3 || sequence[animState[0]][0] == 4)) {
                this.effectType = (byte) sequence[animState[0]][0];
                if (sequence[animState[0]][0] == 1) {
                    // Code 1 doubles its value: 3 becomes 6; the byte cast wraps doubled values
                    // above 127, so 64 becomes -128.
                    this.effectValue = (byte) (sequence[animState[0]][1] << 1);
                } else {
                    this.effectValue = (byte) sequence[animState[0]][1];
                }

                this.effectActive = true;
                animState[0]++;
            }

            // Checked after the flash command, so a command followed by a code 5 entry is consumed
            // in the same tick.
            if (unit[1] == 1 && animState[0] < sequence.length && sequence[animState[0]][0] == 5) {
                // Puts the target into animation 3 only once per hit and raises effectPlaying so
                // the effect sprite is drawn on it.
                if (this.unitData[this.unitData[this.currentUnit][2]][1] != 3) {
                    GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                    this.unitData[this.unitData[this.currentUnit][2]][1] = 3;
                    GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                    this.effectPlaying = true;
                }

                ++animState[0];
            }

            // The animation has run out; what happens next depends on which animation finished.
            if (animState[0] >= sequence.length) {
                switch (unit[1]) {
                    case 1:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }
                        break;
                    case 2:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        // Finished skill animation: the phase becomes -73 and the skill cost is
                        // paid from stat column 2.
                        this.state = -73;
                        if (this.unitData[this.currentUnit][0] == 2) {
                            if (this.unitData[this.currentUnit][6] == 3) {
                                // Integer division rounds down: with 40 in column 2, skill 3 takes
                                // 40 * 25 / 100 = 10, leaving 30; skill 4 takes 40 * 33 / 100 =
                                // 13.
                                this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 25 / 100;
                            } else if (this.unitData[this.currentUnit][6] == 4) {
                                this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 33 / 100;
                            }
                        } else if (this.currentUnit < this.unitCount) {
                            // Other party units pay spellCosts[skill][level - 1], with the level
                            // read from spellLevels; enemies other than id 2 pay nothing here.
                            this.unitStats[this.currentUnit][2] -= this.spellCosts[this.unitData[this.currentUnit][6]][this.spellLevels[this.unitData[this.currentUnit][0]][this.unitData[this.currentUnit][6]] - 1];
                        }

                        if (this.unitStats[this.currentUnit][2] <= 0) {
                            this.unitStats[this.currentUnit][2] = 0;
                        }

                        // Rewinds the magic animation whose slot is stored in column 8 of the
                        // acting unit.
                        GameData.magicAnimStates[0][unit[8]][0] = 0;
                        break;
                    case 3:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        // Finished hit animation: only a kind 1 action applies damage here and
                        // sets the phase to -87 with blinkTimer restarted.
                        if (this.unitData[this.currentUnit][4] == 1) {
                            this.state = -87;
                            this.blinkTimer = 0;
                            // The damage value is read before the target changes and then stored
                            // under the new target, the attacker itself, so the amount carries
                            // over.
                            if (this.attackTable[this.currentUnit][1][2] != 0 && this.unitData[this.unitData[this.currentUnit][2]][0] == 1) {
                                int savedDamage = this.damage[this.currentUnit][this.unitData[this.currentUnit][2]];
                                this.unitData[this.currentUnit][2] = this.currentUnit;
                                this.damage[this.currentUnit][this.unitData[this.currentUnit][2]] = savedDamage;
                            }

                            // Example: a target at 12 taking 20 damage would drop to -8 and is
                            // clamped to 0.
                            this.unitStats[this.unitData[this.currentUnit][2]][0] -= this.damage[this.currentUnit][this.unitData[this.currentUnit][2]];
                            if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                                this.unitStats[this.unitData[this.currentUnit][2]][0] = 0;
                            }
                        }
                        break;
                    case 4:
                        // Finished fall animation: every listed unit at 0 or less switches to
                        // animation 5 with its frame rewound, and the phase becomes -93; only in
                        // phase -51 is updateBuffs also called for each of them.
                        if (this.state == -51) {
                            for (int i = 0; i < this.activeUnits.length; ++i) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                    this.updateBuffs(0, this.activeUnits[i]);
                                    this.unitData[this.activeUnits[i]][1] = 5;
                                    GameData.unitAnimStates[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                            for (int i = 0; i < this.activeUnits.length; ++i) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                    this.unitData[this.activeUnits[i]][1] = 5;
                                    GameData.unitAnimStates[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else {
                            this.unitData[this.unitData[this.currentUnit][2]][1] = 5;
                            GameData.unitAnimStates[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                            this.state = -93;
                        }
                        break;
                    default:
                        break;
                }

                animState[0] = 0;
                animState[1] = sequence[animState[0]][1];
                --animState[1];
                return;
            }

            // The duration is loaded and then decreased once below, so a duration of 3 shows the
            // frame for three calls: 2, 1, 0, then the step on the fourth.
            animState[1] = sequence[animState[0]][1];
        }

        --animState[1];
    }

    // draws the floating banner text centered at the playfield
    final void drawTextBanner(String text) {
        // About 9 pixels per character: "WIN" gives halfWidth 27.
        int halfWidth = text.length() * 18 / 2;
        // The window widens over counter values 1 to 4 and the text appears from 4; for "WIN" step
        // 2 is x 104 and width 28, step 3 is x 97 and width 42, and from step 4 it is x 79 and
        // width 82, centred on x 120.
        switch (this.animCounter) {
            case 1:
                this.drawWindow(110, 126, 16, 27);
                break;
            case 2:
                this.drawWindow(110 - halfWidth / 4, 126, 16 + (halfWidth / 4 << 1), 27);
                break;
            case 3:
                this.drawWindow(110 - halfWidth / 2, 126, 16 + (halfWidth / 2 << 1), 27);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.drawWindow(110 - halfWidth - 4, 126, 28 + (halfWidth << 1), 27);
                this.graphics.setColor(0);
                this.graphics.drawString(text, 120, 132, Graphics.HCENTER | Graphics.TOP);
        }

        // The counter stops at 10 so the banner stays open; at 0 nothing is drawn but the counter
        // still moves to 1.
        if (this.animCounter < 10) {
            ++this.animCounter;
        }

    }

    // sums the stats of the four equipped items for each of the two rows
    final void computeTotals() {
        // Each stat is the sum over the row's four slots; equipGrid gives the item index and
        // equipStats the item's value for that stat.
        this.bonusStats[0][0] = this.equipStats[this.equipGrid[0][0]][0] + this.equipStats[this.equipGrid[0][1]][0] + this.equipStats[this.equipGrid[0][2]][0] + this.equipStats[this.equipGrid[0][3]][0];
        this.bonusStats[0][1] = this.equipStats[this.equipGrid[0][0]][1] + this.equipStats[this.equipGrid[0][1]][1] + this.equipStats[this.equipGrid[0][2]][1] + this.equipStats[this.equipGrid[0][3]][1];
        this.bonusStats[0][2] = this.equipStats[this.equipGrid[0][0]][2] + this.equipStats[this.equipGrid[0][1]][2] + this.equipStats[this.equipGrid[0][2]][2] + this.equipStats[this.equipGrid[0][3]][2];
        this.bonusStats[0][3] = this.equipStats[this.equipGrid[0][0]][3] + this.equipStats[this.equipGrid[0][1]][3] + this.equipStats[this.equipGrid[0][2]][3] + this.equipStats[this.equipGrid[0][3]][3];
        this.bonusStats[1][0] = this.equipStats[this.equipGrid[1][0]][0] + this.equipStats[this.equipGrid[1][1]][0] + this.equipStats[this.equipGrid[1][2]][0] + this.equipStats[this.equipGrid[1][3]][0];
        this.bonusStats[1][1] = this.equipStats[this.equipGrid[1][0]][1] + this.equipStats[this.equipGrid[1][1]][1] + this.equipStats[this.equipGrid[1][2]][1] + this.equipStats[this.equipGrid[1][3]][1];
        this.bonusStats[1][2] = this.equipStats[this.equipGrid[1][0]][2] + this.equipStats[this.equipGrid[1][1]][2] + this.equipStats[this.equipGrid[1][2]][2] + this.equipStats[this.equipGrid[1][3]][2];
        this.bonusStats[1][3] = this.equipStats[this.equipGrid[1][0]][3] + this.equipStats[this.equipGrid[1][1]][3] + this.equipStats[this.equipGrid[1][2]][3] + this.equipStats[this.equipGrid[1][3]][3];
    }

    // distributes fight XP and identifies units ready for level up
    final void distributeExperience() {
        byte count = 0;

        // Every party member gets the full expGain, whether or not it survived.
        for (int i = 0; i < this.party.members.length; ++i) {
            this.experience[this.party.members[i]] += this.expGain;
        }

        for (int i = 0; i < this.party.members.length; ++i) {
            // The fixed-size result array is counted first and filled in a second pass with the
            // same test.
            if (this.experience[this.party.members[i]] >= this.expThresholds[this.levels[this.party.members[i]]]) {
                ++count;
            }
        }

        this.levelUpUnits = new byte[count];
        int next = 0;

        for (int i = 0; i < this.party.members.length; ++i) {
            if (this.experience[this.party.members[i]] >= this.expThresholds[this.levels[this.party.members[i]]]) {
                // At most one level per call: with a threshold of 100, experience 90 plus 50 gives
                // 140, which becomes 40 and one more level.
                this.experience[this.party.members[i]] -= this.expThresholds[this.levels[this.party.members[i]]];
                this.levels[this.party.members[i]]++;
                this.levelUpUnits[next] = this.party.members[i];
                ++next;
            }
        }

        count = 0;

        for (int i = 0; i < this.party.members.length; ++i) {
            // Example: classLevels 2 qualifies at level 10; all members are checked, not only
            // those that just levelled up.
            if (this.levels[this.party.members[i]] < 46 && this.levels[this.party.members[i]] == this.classLevels[this.party.members[i]] * 5) {
                ++count;
            }
        }

        this.evolvableIds = new byte[count];
        next = 0;

        for (int i = 0; i < this.party.members.length; ++i) {
            if (this.levels[this.party.members[i]] < 46 && this.levels[this.party.members[i]] == this.classLevels[this.party.members[i]] * 5) {
                this.evolvableIds[next] = this.party.members[i];
                ++next;
            }
        }

        // Only for a party of fewer than two members, the flagged ids in heroTable receive the
        // leader's level.
        if (this.party.members.length < 2) {
            count = 0;

            for (int i = 0; i < this.heroTable[0].length; ++i) {
                if (this.heroTable[0][i] == 1) {
                    ++count;
                }
            }

            this.extraIds = new byte[count];
            next = 0;

            for (int i = 0; i < this.heroTable[0].length; ++i) {
                if (this.heroTable[0][i] == 1) {
                    this.extraIds[next] = this.heroTable[1][i];
                    ++next;
                }
            }

            for (int i = 0; i < this.extraIds.length; ++i) {
                this.levels[this.extraIds[i]] = this.levels[this.party.members[this.party.leaderIndex]];
            }
        }

    }

    // shares fight XP among the surviving party units and identifies units ready for level up
    private void distributeExperienceAlive() {
        byte count = 0;

        int i;
        // Survivors are party slots whose column 0 stat is above 0; their unit ids from column 0
        // are collected next.
        for (i = 0; i < this.unitCount; ++i) {
            if (this.unitStats[i][0] > 0) {
                ++count;
            }
        }

        byte[] survivors = new byte[count];
        int next = 0;

        for (i = 0; i < this.unitCount; ++i) {
            if (this.unitStats[i][0] > 0) {
                survivors[next] = this.unitData[i][0];
                ++next;
            }
        }

        for (i = 0; i < survivors.length; ++i) {
            // Each survivor below level expBonusLevelCap gets expGain times the factor of every factor 2
            // unit in the party: with one such unit, 10 becomes 20 for each of them. expGain itself
            // stays as shown.
            int gain = this.expGain;
            if (this.levels[survivors[i]] < this.expBonusLevelCap) {
                for (int j = 0; j < this.unitCount; ++j) {
                    if (this.bonusTable[0][this.unitData[j][0]] == 2) {
                        gain *= this.bonusTable[0][this.unitData[j][0]];
                    }
                }
            }

            // The compound assignment narrows to short, so a total above 32767 wraps to a negative
            // value.
            this.experience[survivors[i]] += gain;
        }

        count = 0;

        for (i = 0; i < survivors.length; ++i) {
            if (this.experience[survivors[i]] >= this.expThresholds[this.levels[survivors[i]]]) {
                ++count;
            }
        }

        this.levelUpUnits = new byte[count];
        next = 0;

        for (i = 0; i < survivors.length; ++i) {
            if (this.experience[survivors[i]] >= this.expThresholds[this.levels[survivors[i]]]) {
                this.experience[survivors[i]] -= this.expThresholds[this.levels[survivors[i]]];
                this.levels[survivors[i]]++;
                this.levelUpUnits[next] = survivors[i];
                ++next;
            }
        }

        count = 0;

        // Unlike distributeExperience, only units that gained a level in this call are checked for
        // evolvableIds.
        for (i = 0; i < this.levelUpUnits.length; ++i) {
            if (this.levels[this.levelUpUnits[i]] < 46 && this.levels[this.levelUpUnits[i]] == this.classLevels[this.levelUpUnits[i]] * 5) {
                ++count;
            }
        }

        this.evolvableIds = new byte[count];
        next = 0;

        for (i = 0; i < this.levelUpUnits.length; ++i) {
            if (this.levels[this.levelUpUnits[i]] < 46 && this.levels[this.levelUpUnits[i]] == this.classLevels[this.levelUpUnits[i]] * 5) {
                this.evolvableIds[next] = this.levelUpUnits[i];
                ++next;
            }
        }

        count = 0;

        // Here the flagged heroTable ids receive the leader's level whatever the party size.
        for (i = 0; i < this.heroTable[0].length; ++i) {
            if (this.heroTable[0][i] == 1) {
                ++count;
            }
        }

        this.extraIds = new byte[count];
        next = 0;

        for (i = 0; i < this.heroTable[0].length; ++i) {
            if (this.heroTable[0][i] == 1) {
                this.extraIds[next] = this.heroTable[1][i];
                ++next;
            }
        }

        for (i = 0; i < this.extraIds.length; ++i) {
            this.levels[this.extraIds[i]] = this.levels[this.party.members[this.party.leaderIndex]];
        }

    }

    /*
     * Runs the numbers behind a battle and the frame-timed scripts that animate each action. initUnits
     * builds per-battle stat rows from levels, growth and bonus tables, and also totals the experience
     * and money reward. selectCommand records a unit's chosen command, and stepScript plays a script
     * of timed steps, then applies that command's HP or status result when the script ends. After a
     * battle, resolveLevelUps turns experience into levels, applyStats saves or refills HP and MP in
     * savedPools, and applyUpgrades writes class upgrades into spellLevels. The shared arrays are
     * indexed by battle slot or hero id, so resolveLevelUps must run before applyStats(1, …) and
     * applyUpgrades, which read the arrays it builds.
     */
    /*
     * RPG战斗和场景动画系统（战斗公式、场景脚本）
     */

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
            levels[extraIds[i]] = levels[party.members[party.leaderIndex]];
        }
    }

    /**
     * type 0 copies current HP/MP from unitStats into savedPools, and type 1 writes full maximum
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
                        savedPools[0][0] = (short) unitStats[0][0];
                        savedPools[0][1] = (short) unitStats[0][2];
                    } else {
                        savedPools[i][0] = (short) unitStats[i][0];
                        savedPools[i][1] = (short) unitStats[i][2];
                    }
                } else if (party.members.length == 1) {
                    if (party.members[0] == 0 || party.members[0] == 2) {
                        savedPools[0][0] = (short) unitStats[0][0];
                        savedPools[0][1] = (short) unitStats[0][2];
                    } else if (party.members[0] == 1) {
                        // For a lone hero 1, the save goes to row 1, taken from slot 1 when
                        // subtype is 0 or from slot 0 when subtype is 1. Any other subtype writes
                        // nothing.
                        if (subtype == 0) {
                            savedPools[1][0] = (short) unitStats[1][0];
                            savedPools[1][1] = (short) unitStats[1][2];
                        } else if (subtype == 1) {
                            savedPools[1][0] = (short) unitStats[0][0];
                            savedPools[1][1] = (short) unitStats[0][2];
                        }
                    }
                }
                // A saved value of zero or less in the row written (row i, or row 1 for a lone hero
                // 1) is raised to 10, so a hero never starts the next battle with no HP.
                int row = party.members.length == 1 && party.members[0] == 1 ? 1 : i;
                if (savedPools[row][0] <= 0) {
                    savedPools[row][0] = 10;
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < levelUpUnits.length; i++) {
                // Same maximum formula as initUnits. For example, level 4, growth 12 and bonus 5
                // give 50 × 5 × 12 / 10 + 5 = 305.
                savedPools[levelUpUnits[i]][0] = (short) ((50 * (levels[levelUpUnits[i]] + 1) * classGrowth[levelUpUnits[i]][0] / 10) + bonusStats[levelUpUnits[i]][2]);
                savedPools[levelUpUnits[i]][1] = (short) ((30 * (levels[levelUpUnits[i]] + 1) * classGrowth[levelUpUnits[i]][2] / 10) + bonusStats[levelUpUnits[i]][3]);
            }
            if (extraIds != null) {
                for (int i = 0; i < extraIds.length; i++) {
                    savedPools[extraIds[i]][0] = (short) ((50 * (levels[extraIds[i]] + 1) * classGrowth[extraIds[i]][0] / 10) + bonusStats[extraIds[i]][2]);
                    savedPools[extraIds[i]][1] = (short) ((30 * (levels[extraIds[i]] + 1) * classGrowth[extraIds[i]][2] / 10) + bonusStats[extraIds[i]][3]);
                }
            }
        }
    }

    /**
     * Draws the slot's two bars and cur/max number strings, plus icons for statuses 0, 1, 3 and 4;
     * status 2 has no icon. host.paintMarker is set to 121 through 125 before each step in turn.
     */
    private void drawUnitStatus(int slot) {
        host.paintMarker = 121;
        drawStatBar(82, 293 - 2, unitStats[slot][0], unitStats[slot][1], 0, 46);
        host.paintMarker = 122;
        drawStatBar(82, 310 - 2, unitStats[slot][2], unitStats[slot][3], 1, 46);
        host.paintMarker = 123;
        drawDigits(graphics, 86, 282 - 2, String.valueOf(unitStats[slot][0]) + "/" + String.valueOf(unitStats[slot][1]));
        host.paintMarker = 124;
        drawDigits(graphics, 86, 299 - 2, String.valueOf(unitStats[slot][2]) + "/" + String.valueOf(unitStats[slot][3]));
        host.paintMarker = 125;
        if (attackTable[slot][1][0] != 0) drawImage(buffIcons[0], 158, 276, 17);
        if (attackTable[slot][1][1] != 0) drawImage(buffIcons[1], 176, 282, 17);
        if (attackTable[slot][1][3] != 0) drawImage(buffIcons[3], 158, 302, 17);
        if (attackTable[slot][1][4] != 0) drawImage(buffIcons[4], 176, 302, 17);
    }

    /**
     * type 0 builds three slots for the heroes, with slot 2 mirroring slot 0. type 1 builds
     * fighterCount slots: party members first, then enemies, and it also totals the rewards.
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
                    unitStats[i][6] = unitElements[i];
                    unitStats[i][7] = 0;
                    unitStats[i][8] = levels[i];
                    // Saved values from savedPools replace the freshly computed full values. Only
                    // HP is clamped to its maximum; MP is left as saved.
                    unitStats[i][0] = savedPools[i][0];
                    unitStats[i][2] = savedPools[i][1];
                    if (unitStats[i][0] > unitStats[i][1]) unitStats[i][0] = unitStats[i][1];
                }
                // Slot 2 copies slot 0's pools and formula stats but takes its own column 6 from
                // unitElements[2].
                unitStats[2][1] = unitStats[0][1];
                unitStats[2][0] = unitStats[0][0];
                unitStats[2][3] = unitStats[0][3];
                unitStats[2][2] = unitStats[0][2];
                unitStats[2][4] = unitStats[0][4];
                unitStats[2][5] = unitStats[0][5];
                unitStats[2][6] = unitElements[2];
                unitStats[2][7] = 0;
                unitStats[2][8] = unitStats[0][8];
                break;
            case 1:
                unitStats = new int[fighterCount][9];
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
                        unitStats[i][6] = unitElements[2];
                    } else {
                        unitStats[i][6] = unitElements[party.members[i]];
                    }
                    unitStats[i][7] = 0;
                    unitStats[i][8] = levels[party.members[i]];
                    unitStats[i][0] = savedPools[party.members[i]][0];
                    unitStats[i][2] = savedPools[party.members[i]][1];
                }
                // Enemies use enemyLevels as their level, with no bonus. Growth row 2, 3 or 4 is
                // picked by unitTypes 0, 1 or 2. Any other type leaves the row all zeros.
                for (int i = party.members.length; i < fighterCount; i++) {
                    if (unitTypes[unitData[i][0]] == 0) {
                        unitStats[i][1] = (50 * (enemyLevels[i] + 1) * classGrowth[2][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (enemyLevels[i] + 1) * classGrowth[2][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * enemyLevels[i]) + 40) * classGrowth[2][4] / 10);
                        unitStats[i][5] = (((2 * enemyLevels[i]) + 20) * classGrowth[2][5] / 10);
                        unitStats[i][6] = unitElements[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = enemyLevels[i];
                    } else if (unitTypes[unitData[i][0]] == 1) {
                        unitStats[i][1] = (50 * (enemyLevels[i] + 1) * classGrowth[3][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (enemyLevels[i] + 1) * classGrowth[3][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * enemyLevels[i]) + 40) * classGrowth[3][4] / 10);
                        unitStats[i][5] = (((2 * enemyLevels[i]) + 20) * classGrowth[3][5] / 10);
                        unitStats[i][6] = unitElements[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = enemyLevels[i];
                    } else if (unitTypes[unitData[i][0]] == 2) {
                        unitStats[i][1] = (50 * (enemyLevels[i] + 1) * classGrowth[4][0] / 10);
                        unitStats[i][0] = unitStats[i][1];
                        unitStats[i][3] = (30 * (enemyLevels[i] + 1) * classGrowth[4][2] / 10);
                        unitStats[i][2] = unitStats[i][3];
                        unitStats[i][4] = (((10 * enemyLevels[i]) + 40) * classGrowth[4][4] / 10);
                        unitStats[i][5] = (((2 * enemyLevels[i]) + 20) * classGrowth[4][5] / 10);
                        unitStats[i][6] = unitElements[unitData[i][0]];
                        unitStats[i][7] = 0;
                        unitStats[i][8] = enemyLevels[i];
                    }
                }
                expGain = 0;
                moneyReward = 0;
                // 等级差达到5时经验只得5%
                for (int i = unitCount; i < unitStats.length; i++) {
                    // Compared against slot 0's level. For example, a level-12 hero against a
                    // level-6 enemy differs by 6, so a expByLevel entry of 200 yields only 200 × 5
                    // / 100 = 10 experience.
                    if (unitStats[0][8] - unitStats[i][8] < 5) {
                        expGain = expGain + expByLevel[unitStats[i][8]];
                    } else {
                        expGain = expGain + (expByLevel[unitStats[i][8]] * 5 / 100);
                    }
                    // Money is never reduced by the level gap.
                    moneyReward = moneyReward + moneyByLevel[unitStats[i][8]];
                }
                break;
        }
    }

    /**
     * Each levelUpTable[id][classLevels[id] - 1] entry is a [stat index, value] pair written into
     * spellLevels[id], after which the class level rises by one. The lookup needs classLevels of
     * at least 1 and a non-null evolvableIds from resolveLevelUps.
     */
    private void applyUpgrades() {
        for (byte i = 0; i < evolvableIds.length; i++) {
            for (byte j = 0; j < levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1].length; j++) {
                spellLevels[evolvableIds[i]][levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1][j][0]] = levelUpTable[evolvableIds[i]][classLevels[evolvableIds[i]] - 1][j][1];
            }
            classLevels[evolvableIds[i]]++;
        }
        if (extraIds != null) {
            // Collected heroes receive their next upgrade whether or not they reached a level
            // threshold.
            for (byte i = 0; i < extraIds.length; i++) {
                for (byte j = 0; j < levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1].length; j++) {
                    spellLevels[extraIds[i]][levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1][j][0]] = levelUpTable[extraIds[i]][classLevels[extraIds[i]] - 1][j][1];
                }
                classLevels[extraIds[i]]++;
            }
        }
        // Row 2 is kept identical to row 0 after every upgrade pass.
        for (int i = 0; i < spellLevels[0].length; i++) {
            spellLevels[2][i] = spellLevels[0][i];
        }
    }

    /**
     * Builds a sentence by placing the spellPower and spellCosts entries for level
     * spellLevels[heroId][spell] between spellTextParts[spell] parts, then shows it in a three-line text box.
     * That level must be at least 1, since index level - 1 is used.
     */
    private void showSpellInfo(int spell, int heroId) {
        String text = spellTextParts[spell][0]
                + spellPower[spell][spellLevels[heroId][spell] - 1] + spellTextParts[spell][1]
                + spellCosts[spell][spellLevels[heroId][spell] - 1] + spellTextParts[spell][2];
        party.textBox = new TextBox(text, false, 40, 162, 152);
        party.textBox.setVisibleLines(3);
    }

    // 记录所选指令，并设置动作类型和目标范围
    private void selectCommand(int command) {
        // Column 6 stores the raw command. Commands outside 0–9 change only this column and leave
        // columns 8 and 9 as they were.
        unitData[currentUnit2][6] = (byte) command;
        switch (command) {
            case 0:
                // For commands 0, 1, 3 and 4, a spellLevels entry equal to 5 for this hero and
                // command selects an alternate column 9 value. For example, command 1 gives 1
                // normally and 4 at value 5.
                if (spellLevels[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 0;
                } else {
                    unitData[currentUnit2][9] = 3;
                }
                unitData[currentUnit2][8] = 0;
                break;
            case 1:
                if (spellLevels[party.members[currentUnit2]][command] != 5) {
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
                if (spellLevels[party.members[currentUnit2]][command] != 5) {
                    unitData[currentUnit2][9] = 0;
                } else {
                    unitData[currentUnit2][9] = 2;
                }
                unitData[currentUnit2][8] = 2;
                break;
            case 4:
                if (spellLevels[party.members[currentUnit2]][command] != 5) {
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
     * Rebuilds item list 3 from hero type's heroSpells entries whose spellLevels value is above
     * zero. type serves as both the row of heroSpells and the row of spellLevels.
     */
    private void rebuildSpellList(int type) {
        itemLists[3].removeAllElements();
        for (int i = 0; i < heroSpells[type].length; i++) {
            if (spellLevels[type][heroSpells[type][i]] > 0) {
                addItem(3, heroSpells[type][i], 1);
            }
        }
    }

    // 推进场景脚本：progress[0]为当前步，progress[1]为剩余帧数；脚本结束时结算行动结果
    final void stepScript(short[] progress, short[][] script) {
        // Advances only once the frame count is used up. A step with duration 3 gets 3 here and is
        // decremented to 2 in the same call, so it lasts three calls.
        if (progress[1] <= 0) {
            progress[0]++;
            // Only one special step is handled per advance. The entry right after it then supplies
            // the duration and is not itself checked for special handling.
            if (progress[0] < script.length && (script[progress[0]][0] == 1 || script[progress[0]][0] == 2 || script[progress[0]][0] == 3 || script[progress[0]][0] == 4)) {
                effectType = (byte) script[progress[0]][0];
                if (script[progress[0]][0] == 1) {
                    // Opcode 1 doubles its parameter (3 becomes 6); opcodes 2–4 pass it through
                    // unchanged.
                    effectValue = (byte) (script[progress[0]][1] << 1);
                } else {
                    effectValue = (byte) script[progress[0]][1];
                }
                effectActive = true;
                // An effect step consumes its own entry and moves straight on, so the next entry's
                // duration is read below.
                progress[0]++;
            } else if (progress[0] < script.length && script[progress[0]][0] == 5 && !soundOn){
                if (unitData[currentUnit][10] == 0) {
                    if (unitData[unitData[currentUnit][2]][1] != 3) {
                        GameData.unitAnimStates[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
                        unitData[unitData[currentUnit][2]][1] = 3;
                        effectPlaying = true;
                        GameData.unitAnimStates[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
                    }
                } else if (unitData[currentUnit][10] == 1) {
                    if (currentUnit < unitCount){
                        for (int i = 0; i < activeUnits.length; i++) {
                            // Already-marked units are left alone, so effectPlaying is set only
                            // when some unit changes.
                            if (unitData[activeUnits[i]][1] != 3) {
                                GameData.unitAnimStates[0][unitData[activeUnits[i]][3]][0] = 0;
                                unitData[activeUnits[i]][1] = 3;
                                effectPlaying = true;
                                GameData.unitAnimStates[0][unitData[activeUnits[i]][3]][0] = 0;
                            }
                        }
                    }else{
                        for (int i = 0; i < activeUnits.length; i++) {
                            if (unitData[activeUnits[i]][1] != 3) {
                                GameData.unitAnimStates[0][unitData[activeUnits[i]][3]][0] = 0;
                                unitData[activeUnits[i]][1] = 3;
                                effectPlaying = true;
                                GameData.unitAnimStates[0][unitData[activeUnits[i]][3]][0] = 0;
                            }
                        }
                    }
                }
                progress[0]++;
            }else if(progress[0] < script.length && script[progress[0]][0] == 6 && !soundOn){
                blinkTimer = 0;
                fadeIn = true;
                fadeDone = false;
                progress[0]++;
            }
            // End of script: the action's result is applied only once, here. While soundOn is set,
            // no result is applied; soundOn and party.selection are reset instead.
            if (progress[0] >= script.length) {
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
                                GameData.unitAnimStates[0][unitData[unitData[currentUnit][2]][3]][0] = 0;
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
                            // and enemy actors cover unitCount to fighterCount − 1.
                            for (int i = 0; i < unitCount; i++){
                                if(unitStats[i][0] > 0){
                                    unitStats[i][0] = unitStats[i][0] + damage[currentUnit][i];
                                    if (unitStats[i][0] > unitStats[i][1]) {
                                        unitStats[i][0] = unitStats[i][1];
                                    }
                                }
                            }
                        }else {
                            for (int i = unitCount; i < fighterCount; i++) {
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
                progress[0] = 0;
                progress[1] = script[progress[0]][1];
                progress[1]--;
                return;
            }
            // The new step's duration is loaded here and counted down by the decrement below in
            // the same call.
            progress[1] = script[progress[0]][1];
        }
        progress[1]--;
    }

    /*
     * Runs a battle and menu scene. It draws attack animations and floating numbers for the acting
     * unit, applies item and skill effects to unit stats, and sets up the state for each menu
     * category. Units 0 to unitCount-1 form the first side, and unitCount up to fighterCount form the
     * opposing side. unitData holds each unit's chosen action, target and scope, and unitStats holds
     * the paired current and maximum values that effects raise and cap. The list menus share one
     * cursor and firstVisible scroll pair over itemLists, so the cursor helpers and drawItemList must
     * be given the same list index.
     */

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
                        drawMagic(this.unitData[this.currentUnit][8], GameData.magicAnims[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[unit][0], this.unitPositions[unit][1], GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            } else if (this.currentUnit < this.unitCount) {
                for (int enemy = this.unitCount; enemy < this.fighterCount; enemy++) {
                    if (this.unitStats[enemy][0] > 0) {
                        drawMagic(this.unitData[this.currentUnit][8], GameData.magicAnims[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[enemy][0], this.unitPositions[enemy][1], GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            } else {
                for (int unit = 0; unit < this.unitCount; unit++) {
                    if (this.unitStats[unit][0] > 0) {
                        drawMagic(this.unitData[this.currentUnit][8], GameData.magicAnims[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[unit][0], this.unitPositions[unit][1], GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][2]);
                    }
                }
            }
        } else {
            drawMagic(this.unitData[this.currentUnit][8], GameData.magicAnims[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])][GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][0]][0], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]][2]);
        }
        // Every target is drawn with the same arguments in one call, and the script advances once,
        // after all of them.
        stepScript(GameData.magicAnimStates[0][this.unitData[this.currentUnit][8]], GameData.magicAnims[this.unitData[this.currentUnit][8]][Math.abs(this.unitData[this.currentUnit][9])]);
    }

    /**
     * computeNumberStyle must run first, because the phase it sets is the style passed to every
     * drawNumber call below.
     */
    private void drawHitEffects() {
        computeNumberStyle();
        if (this.unitData[this.currentUnit][4] == 2 && (this.unitData[this.currentUnit][10] == 0 || this.unitData[this.currentUnit][10] == 2)) {
            // Only action kind 2 shows numbers here. Each number sits 36 pixels above the unit's
            // position and rises as blinkTimer grows; for example, blinkTimer 10 puts it 46 pixels
            // above.
            drawNumber(this.graphics, this.unitPositions[this.unitData[this.currentUnit][2]][0], (this.unitPositions[this.unitData[this.currentUnit][2]][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][this.unitData[this.currentUnit][2]]), this.numberStyle, 0);
        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
            if (this.currentUnit < this.unitCount) {
                for (int enemy = this.unitCount; enemy < this.fighterCount; enemy++) {
                    if (this.unitStats[enemy][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[enemy][0], (this.unitPositions[enemy][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][enemy]), this.numberStyle, 0);
                    }
                }
            } else {
                for (int unit = 0; unit < this.unitCount; unit++) {
                    if (this.unitStats[unit][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[unit][0], (this.unitPositions[unit][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][unit]), this.numberStyle, 0);
                    }
                }
            }
        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 3) {
            // With scope 3, an actor on the first side shows numbers over the first side, and an
            // actor on the second side shows them over the second side.
            if (this.currentUnit < this.unitCount) {
                for (int unit = 0; unit < this.unitCount; unit++) {
                    if (this.unitStats[unit][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[unit][0], (this.unitPositions[unit][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][unit]), this.numberStyle, 0);
                    }
                }
            } else {
                for (int enemy = this.unitCount; enemy < this.fighterCount; enemy++) {
                    if (this.unitStats[enemy][0] > 0) {
                        drawNumber(this.graphics, this.unitPositions[enemy][0], (this.unitPositions[enemy][1] - 36) - this.blinkTimer, String.valueOf(this.damage[this.currentUnit][enemy]), this.numberStyle, 0);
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
    final void loadQuestTexts(int zone) {
        if (zone == 0) {
            byte[] bytes = readResource("renwu/zhuxianrenwu");
            this.readPos = 0;
            this.questTitles = readStringArray(bytes);
            this.logTexts = readStringArray(bytes);
            return;
        }
        if (zone == 1) {
            byte[] bytes = readResource("renwu/fenzhirenwu");
            this.readPos = 0;
            this.questTitles = readStringArray(bytes);
            this.logTexts = readStringArray(bytes);
        }
    }

    /**
     * Replaces party.textBox with the text at itemDescriptions[tab][textIndex]. Style 0 passes 40,
     * 162, 152 and any other style passes 24, 162, 180, and the box always shows three lines.
     */
    private void showDialogText(int textIndex, int tab, int style) {
        String text = this.itemDescriptions[tab][textIndex];
        if (style == 0) {
            this.party.textBox = new TextBox(text, false, 40, 162, 152);
        } else {
            this.party.textBox = new TextBox(text, false, 24, 162, 180);
        }
        this.party.textBox.setVisibleLines(3);
    }

    /**
     * Category 6 sets state -92 and category 5 sets state -91; both reset their counters and
     * random values before initRandomSlots. Category 4 sets state 100 with reviveMode 1 and a party
     * sleep timer of 30. Any other category becomes the menu in state -19.
     */
    final void initMenu() {
        if (this.category == 6) {
            this.state = -92;
            this.cursorIcon = this.host.loadImage("/war/finger.png");
            loadSpriteSheets();
            initRandomSlots();
            this.prizeCount = 0;
            this.bunRound = 0;
            this.step = 0;
            this.blinkTimer = 0;
            this.pickOrScroll = 1;
        } else if (this.category == 5) {
            loadSpriteSheets();
            this.runnerSpeeds = new byte[][]{new byte[]{10, 1}, new byte[]{10, 1}, new byte[]{10, 1}};
            this.runnerPos0 = 0;
            this.runnerPos1 = 0;
            this.runnerPos2 = 0;
            this.pickOrScroll = 0;
            this.runnerRow0 = (byte) GameCanvas.randomInt(3);
            this.runnerRow1 = (byte) GameCanvas.randomInt(3);
            this.runnerRow2 = (byte) GameCanvas.randomInt(3);
            this.runnerFrame0 = 0;
            this.runnerFrame1 = 0;
            this.runnerFrame2 = 0;
            this.state = -91;
            // Leaders other than 29 and 42 keep whatever raceNpcs held before.
            if (this.party.mapId == 29) {
                this.raceNpcs =new byte []  {28, 26, 23, 27, 11};
            } else if (this.party.mapId == 42) {
                this.raceNpcs = new byte[]{22, 20, 16, 19, 21};
            }
            initRandomSlots();
            this.step = 0;
            this.blinkTimer = 0;
        } else if (this.category == 4) {
            this.state = 100;
            this.reviveMode = 1;
            this.step = 0;
            this.party.waitTimer = 30;
        } else {
            // Shop menu: the category's own action, then sell and leave
            String[] commands = {"购  买", "购  买", "锻  造", "缝  纫", "出  售", "离  开"};
            this.state = -19;
            // The category indexes commands directly, so only categories 0 to 3 pick an action
            // label, and categories 0 and 1 share the same label. For example, category 2 yields
            // three entries: commands[2], commands[4], commands[5].
            this.menuItems = new String[]{commands[this.category], commands[4], commands[5]};
            // paint draws the shop menu from popupItems.
            this.popupItems = this.menuItems;
        }
    }

    /**
     * Rows 0-2 of elementPairs map to 15, rows 3-5 to 7, and anything else to 10. Rows are tested in
     * the order 0, 3, 1, 4, 2, 5, so a coordinate listed in both row 1 and row 3 returns 7. For
     * example, if row 4 is {2, 5}, getElementFactor(2, 5) returns 7.
     */
    private byte getElementFactor(int x, int y) {
        for (int k = 0; k < 3; k++) {
            if (x == this.elementPairs[k][0] && y == this.elementPairs[k][1]) {
                return 15;
            }
            if (x == this.elementPairs[k + 3][0] && y == this.elementPairs[k + 3][1]) {
                return 7;
            }
        }
        return 10;
    }

    /**
     * Sets phase, the style for floating numbers. Kind 1 and single-target kind 2 give 3 when the
     * target's critFactors entry equals 12, and 0 otherwise. Kind 2 with scope 2 or 3 gives 1, and
     * kind 3 gives 1 or 2 by item id. Any unlisted case leaves phase at its previous value.
     */
    private void computeNumberStyle() {
        l1:    switch (this.unitData[this.currentUnit][4]) {
            case 1:
                if (this.critFactors[this.unitData[this.currentUnit][2]] == 12) {
                    this.numberStyle = 3;
                    return;
                } else {
                    this.numberStyle = 0;
                    return;
                }
            case 2:
                switch (this.unitData[this.currentUnit][10]) {
                    case 0:
                        if (this.critFactors[this.unitData[this.currentUnit][2]] == 12) {
                            this.numberStyle = 3;
                            break l1;
                        } else {
                            this.numberStyle = 0;
                            break l1;
                        }
                    case 1:
                        if (this.currentUnit < this.unitCount) {
                            // Each iteration overwrites phase, so the result reflects only the
                            // last unit of the opposing side, alive or not.
                            for (int enemy = this.unitCount; enemy < this.fighterCount; enemy++) {
                                if (this.critFactors[enemy] == 12) {
                                    this.numberStyle = 3;
                                } else {
                                    this.numberStyle = 0;
                                }
                            }
                            break l1;
                        } else {
                            for (int unit = 0; unit < this.unitCount; unit++) {
                                if (this.critFactors[unit] == 12) {
                                    this.numberStyle = 3;
                                } else {
                                    this.numberStyle = 0;
                                }
                            }
                            break l1;
                        }
                    case 2:
                    case 3:
                        this.numberStyle = 1;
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
                        this.numberStyle = 1;
                        return;
                    case 4:
                    case 5:
                    case 6:
                        this.numberStyle = 2;
                        return;
                    case 8:
                    case 9:
                    case 13:
                        break;
                    default:
                        return;
                }
                this.numberStyle = 1;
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
                // battleFrames writes below run whether or not the unit was at zero.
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
                GameData.unitAnimStates[0][this.unitData[unit][3]][0] = 0;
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
                // drawHitEffects for that target while the slot stays non-zero. The shown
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
        for (int unit = 0; unit < this.unitData.length; unit++) {
            this.unitData[unit][11] = 0;
        }
    }

    /**
     * Side 0 acts only for category 2 with a non-empty list 2, showing accessoryTexts[1][id - 31] for
     * ids 31 to 33 at the cursor. Any other side first picks equipGrid row 0 when the active
     * slot's level byte is 0 or 2, and row 1 otherwise.
     */
    private void showAccessoryInfo(int side) {
        if (side == 0) {
            if (this.itemLists[2].size() > 0) {
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 31) {
                    this.party.textBox = new TextBox(this.accessoryTexts[1][0], false, 40, 162, 152);
                }
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 32) {
                    this.party.textBox = new TextBox(this.accessoryTexts[1][1], false, 40, 162, 152);
                }
                if (this.category == 2 && ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 33) {
                    this.party.textBox = new TextBox(this.accessoryTexts[1][2], false, 40, 162, 152);
                }
                // Three visible lines are set only when one of the three boxes above was created.
                if (this.category == 2 && (((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 31 || ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 32 || ((int[]) this.itemLists[2].elementAt(this.cursor))[0] == 33)) {
                    this.party.textBox.setVisibleLines(3);
                    return;
                }
                return;
            }
            return;
        }
        if (this.party.members[this.party.current] == 0 || this.party.members[this.party.current] == 2) {
            this.heroEquipRow = 0;
        } else {
            this.heroEquipRow = 1;
        }
        // For slot 3, ids 31 to 33 at the cursor show their accessoryTexts[1] text. The id 0 entry
        // instead describes the item already in the slot, using accessoryTexts[0].
        if (this.levelUpIndex == 3) {
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 31) {
                this.party.textBox = new TextBox(this.accessoryTexts[1][0], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 32) {
                this.party.textBox = new TextBox(this.accessoryTexts[1][1], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 33) {
                this.party.textBox = new TextBox(this.accessoryTexts[1][2], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 31) {
                this.party.textBox = new TextBox(this.accessoryTexts[0][0], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 32) {
                this.party.textBox = new TextBox(this.accessoryTexts[0][1], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.heroEquipRow][this.levelUpIndex] == 33) {
                this.party.textBox = new TextBox(this.accessoryTexts[0][2], false, 40, 162, 152);
            }
            if (((int[]) this.itemLists[4].elementAt(this.cursor))[0] == 0 && this.equipGrid[this.heroEquipRow][this.levelUpIndex] != 0) {
                this.party.textBox.setVisibleLines(3);
            }
        }
    }

    /**
     * Rebuilds list 4 from list 2. A placeholder entry {0, 1} always comes first, then every list
     * 2 entry whose itemSlots value equals kind, copied with its id and count. For example, list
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
            if (this.itemSlots[(byte) ((int[]) this.itemLists[2].elementAt(i))[0]] == kind) {
                addItem(4, (byte) ((int[]) this.itemLists[2].elementAt(i))[0], (byte) ((int[]) this.itemLists[2].elementAt(i))[1]);
            }
        }
    }

    /**
     * Draws up to four names centered at x 148, rows 19 pixels apart from y 175. Pages 0 and 2
     * read equipGrid row 0 and other pages read row 1, and id 0 slots are skipped.
     */
    private void drawEquipmentNames(int page) {
        this.graphics.setColor(3284998);
        for (int row = 0; row < 4; row++) {
            if (page == 0 || page == 2) {
                if (this.equipGrid[0][row] != 0) {
                    this.graphics.drawString(this.itemNames[2][this.equipGrid[0][row]], 148, 174 + (row * 19) + 1, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (this.equipGrid[1][row] != 0) {
                this.graphics.drawString(this.itemNames[2][this.equipGrid[1][row]], 148, 174 + (row * 19) + 1, Graphics.HCENTER | Graphics.TOP);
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
        showDialogText(list == 0 && this.cursor >= 12 ? this.cursor + 1 : this.cursor, this.category, 1);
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
        showDialogText(list == 0 && this.cursor >= 12 ? this.cursor + 1 : this.cursor, this.category, 1);
    }

    /**
     * Draws up to visibleCount rows, 20 pixels apart, from firstIndex. selectedIndex is
     * highlighted with frame 14 for lists 0, 1 and 4, and frame 17 for lists 3, 5 and 6; list 2
     * rows get no frame. Names come from names[item id].
     */
    private void drawItemList(Vector [] lists,int listIndex, int x, int y, int visibleCount, int firstIndex, int selectedIndex, String []names, String emptyText) {
        this.graphics.setColor(0);
        if (lists[listIndex].size() > 0) {
            for (byte slot = (byte) firstIndex; slot < firstIndex + visibleCount && slot < lists[listIndex].size(); slot++) {
                if (slot == selectedIndex) {
                    if (listIndex == 0 || listIndex == 1 || listIndex == 4) {
                        drawFrame(this.graphics, this.windowImage, this.windowParts, this.windowFrames, 14, 120, y + ((slot - firstIndex) * 20) + 160 - 144, 0);
                    } else if (listIndex == 3 || listIndex == 5 || listIndex == 6) {
                        drawFrame(this.graphics, this.windowImage, this.windowParts, this.windowFrames, 17, 120, y + ((slot - firstIndex) * 20) + 160 - 144, 0);
                    }
                }
                byte itemId = (byte) ((int[]) lists[listIndex].elementAt(slot))[0];
                drawOutlinedText(names[itemId], x, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 16777215, 0, 1);
                if (listIndex == 3) {
                    // When levelSource is 0, the level table row comes from the unit's own column
                    // 0; otherwise it comes from the party's active slot level byte.
                    if (this.levelSource == 0) {
                        this.graphics.drawString(String.valueOf(this.spellLevels[this.unitData[this.currentUnit2][0]][itemId]) + " 级", 152, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 0);
                    } else {
                        this.graphics.drawString(String.valueOf(this.spellLevels[this.party.members[this.party.current]][itemId]) + " 级", 152, y + 4 + 3 + ((slot - firstIndex) * 20) + 1, 0);
                    }
                } else if (listIndex == 0 || listIndex == 1) {
                    // The count is right-aligned at x 178 and the icon left-aligned at x 58, both
                    // anchored to the row's bottom edge.
                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(((int[]) lists[listIndex].elementAt(slot))[1]), 178, (y + 1 + 27 + ((slot - firstIndex) * 20)) - 3, Graphics.RIGHT | Graphics.BOTTOM);
                    this.graphics.drawImage(this.itemIcons[listIndex][itemId], 58, (y + 2 + 24 + ((slot - firstIndex) * 20)) - 1, Graphics.LEFT | Graphics.BOTTOM);
                } else if (listIndex == 4 && itemId != 0) {
                    this.graphics.setColor(0);
                    this.graphics.drawString(String.valueOf(((int[]) lists[listIndex].elementAt(slot))[1]), 178, (y + 1 + 27 + ((slot - firstIndex) * 20)) - 3, Graphics.RIGHT | Graphics.BOTTOM);
                    this.graphics.drawImage(this.equipmentIcons[this.equipKinds[itemId]], 58, (y + 2 + 24 + ((slot - firstIndex) * 20)) - 1, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            return;
        }
        // An empty list shows emptyText instead, placed lower on screen for lists 5 and 6.
        if (listIndex == 5 || listIndex == 6) {
            this.graphics.drawString(emptyText, 120, 158, Graphics.HCENTER | Graphics.TOP);
        } else {
            this.graphics.drawString(emptyText, 120, 112, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /*
     * Draws the item, shop-price and equipment-forging list screens and a map overview into the shared
     * `graphics`, and loads the tables behind them from the "dazhuang" record store and from packed
     * resource files. The list screens read tables filled by `loadSection` (prices, names, recipes,
     * equipment kinds, levels and stats), so those sets must be loaded before anything is drawn.
     * Player holdings live in `itemLists` as vectors of int arrays whose element 0 is an item id.
     * `cursor` and `firstVisible` are the scroll state shared by `clampCursor` and the equipment
     * detail panel. `initRandomSlots` separately builds a three-cell board from `bunTable` and
     * `bunLevel`.
     */

    /**
     * Draws up to `visibleRows` rows on a 20-pixel pitch, each with a name, the full price
     * right-aligned (anchor 40 = BOTTOM|RIGHT) and an icon. `row` counts screen positions while
     * `index` counts table entries, so the two can drift apart. `x` and `y` are not used; all
     * positions are fixed.
     */
    private void drawPriceList(int tab, int x, int y, int visibleRows, int first, int selected, String[][] names) {
        // With one entry hidden, tab 0 has one row fewer; the loop bound subtracts `skip` so that
        // `index` never runs past the end.
        int skip;
        // the first tab hides its entry 12
        if (tab == 0) {
            skip = 1;
        } else {
            skip = 0;
        }
        graphics.setColor(0);
        byte row = (byte) first;
        // From row 12 on, a row shows and buys entry row + 1, so a list scrolled that far starts there.
        byte index = (byte) (tab == 0 && first >= 12 ? first + 1 : first);
        // Example on tab 0 with first = 11: row 11 shows entry 11, and row 12 shows entry 13
        // because `index` jumps over 12, after which every later row stays one entry ahead.
        while (row < first + visibleRows && row < names[tab].length - skip) {
            if (row == selected) {
                drawFrame(graphics, windowImage, windowParts, windowFrames, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
            }
            if (tab == 0 && index == 12) {
                index++;
            }
            drawOutlinedText(names[tab][index], 114, 92 + (row - first) * 20 + 1, 16777215, 0, 1);
            graphics.drawString(String.valueOf(prices[tab][index]), 190, 112 + (row - first) * 20 - 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(itemIcons[tab][index], 38, 112 + (row - first) * 20 - 1, Graphics.LEFT | Graphics.BOTTOM);
            row++;
            index++;
        }
    }

    /**
     * Lists the equipment made by each recipe in `recipes[tab]`: its name, its level followed by a
     * fixed suffix, and an icon chosen by equipment kind. For the selected row it also shows the
     * recipe's materials: `forgeRecipes[recipe][0]` holds material ids in list 1 and
     * `forgeRecipes[recipe][1]` holds the amounts required. The footer label and stat both use
     * `recipes[tab][selected]`, so `selected` must be a valid index even when that row is scrolled
     * out of view.
     */
    private void drawForgeList(int tab, int x, int y, int visibleRows, int first, int selected, byte[][] recipes) {
        graphics.setColor(0);
        for (byte row = (byte) first; row < first + visibleRows && row < recipes[tab].length; row++) {
            if (row == selected) {
                drawFrame(graphics, windowImage, windowParts, windowFrames, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
                // Material rows start at y = 191 and step 24 pixels, independent of the list
                // scroll.
                for (int i = 0; i < forgeRecipes[recipes[tab][selected]][0].length; i++) {
                    graphics.drawImage(itemIcons[1][forgeRecipes[recipes[tab][selected]][0][i]], 40, 194 + i * 24 - 3, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString(itemNames[1][forgeRecipes[recipes[tab][selected]][0][i]], 106, 172 + i * 24, Graphics.HCENTER | Graphics.TOP);
                }
                // owned / required amount of each material, red when short
                for (int i = 0; i < forgeRecipes[recipes[tab][selected]][0].length; i++) {
                    int slot;
                    // An owned count is looked up through `findItem` in list 1. The colour is
                    // black only when the slot exists and its count meets the requirement. For
                    // example, owning 3 of a material that needs 5 draws "3  /  5" in red.
                    if ((slot = findItem(1, forgeRecipes[recipes[tab][selected]][0][i])) != -1
                            && ((int[]) itemLists[1].elementAt(slot))[1] >= forgeRecipes[recipes[tab][selected]][1][i]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                    if (slot == -1) {
                        graphics.drawString(String.valueOf(0) + "  /  "
                                + String.valueOf(forgeRecipes[recipes[tab][selected]][1][i]), 200, 194 + i * 24 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                    } else if (((int[]) itemLists[1].elementAt(slot))[1] >= forgeRecipes[recipes[tab][selected]][1][i]) {
                        graphics.drawString(String.valueOf(((int[]) itemLists[1].elementAt(slot))[1]) + "  /  "
                                + String.valueOf(forgeRecipes[recipes[tab][selected]][1][i]), 200, 194 + i * 24 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                    } else if (((int[]) itemLists[1].elementAt(slot))[1] < forgeRecipes[recipes[tab][selected]][1][i]) {
                        graphics.drawString(String.valueOf(((int[]) itemLists[1].elementAt(slot))[1]) + "  /  "
                                + String.valueOf(forgeRecipes[recipes[tab][selected]][1][i]), 200, 194 + i * 24 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    graphics.drawString(String.valueOf(forgeRecipes[recipes[tab][selected]][1][i]), 200, 194 + i * 24 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                    graphics.setColor(0);
                }
            }
            // The name, level and icon are drawn for every visible row, after any highlight, so
            // they paint over it.
            drawOutlinedText(itemNames[2][recipes[tab][row]], 114, 91 + (row - first) * 20 + 2, 16777215, 0, 1);
            graphics.drawString(String.valueOf(equipLevel[recipes[tab][row]]) + "\u7ea7", 190,
                    112 + (row - first) * 20 - 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawImage(equipmentIcons[equipKinds[recipes[tab][row]]], 38, 112 + (row - first) * 20 - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Tab 0 pairs with stat column 0 and tab 1 with column 1 of `equipStats`, so only tabs 0
        // and 1 are valid here.
        String[] labels = {"\u653b\u51fb\u529b :", "\u9632\u5fa1\u529b :"};
        graphics.drawString(labels[tab], 76, 250, Graphics.LEFT | Graphics.BOTTOM);
        drawDigits(graphics, 139, 238, String.valueOf(equipStats[recipes[tab][selected]][tab]));
    }

    /**
     * Lists the held entries of one tab with a resale price and an icon, then a detail panel. The
     * rows use the `lists` and `selected` parameters, but the panel always reads `itemLists[2]` at
     * `cursor`. On an empty tab it shows only a message built from `tabNames`, which has three
     * entries, so `tab` must be 0 to 2.
     */
    private void drawInventory(Vector[] lists, int tab, int x, int y, int visibleRows, int first, int selected, String[][] names) {
        String[] tabNames = {"\u9053\u5177", "\u6750\u6599", "\u88c5\u5907"};
        graphics.setColor(0);
        if (lists[tab].size() > 0) {
            for (byte row = (byte) first; row < first + visibleRows && row < lists[tab].size(); row++) {
                if (row == selected) {
                    drawFrame(graphics, windowImage, windowParts, windowFrames, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
                }
                // The id comes from element [0] of the held entry and indexes the name, price and
                // icon tables for this tab.
                byte id = (byte) ((int[]) lists[tab].elementAt(row))[0];
                drawOutlinedText(names[tab][id], 114, 91 + (row - first) * 20 + 2, 16777215, 0, 1);
                // Resale is a quarter of the list price with integer division; for example, a
                // price of 100 shows 25, and a price of 3 shows 0.
                graphics.drawString(String.valueOf(prices[tab][id] / 4), 190, 114 + (row - first) * 20 - 4, Graphics.RIGHT | Graphics.BOTTOM);
                if (tab != 0 && tab != 1) {
                    if (tab == 2) {
                        graphics.drawImage(equipmentIcons[equipKinds[id]], 38, 112 + (row - first) * 20 - 2, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    graphics.drawImage(itemIcons[tab][id], 38, 112 + (row - first) * 20 - 2, Graphics.LEFT | Graphics.BOTTOM);
                }
            }
            // Tabs 0 and 1, and equipment ids 31 to 33, show the party info window instead of the
            // equipment panel.
            if (tab == 0 || tab == 1 || tab == 2 && (((int[]) itemLists[2].elementAt(cursor))[0] == 31
                    || ((int[]) itemLists[2].elementAt(cursor))[0] == 32
                    || ((int[]) itemLists[2].elementAt(cursor))[0] == 33)) {
                party.textBox.paint(graphics);
                return;
            }
            drawOutlinedText("\u9002\u7528\u4e8e", 39, 188, 150624, 62975, 0);
            drawOutlinedText("\u653b\u51fb\u529b", 39, 208, 150624, 62975, 0);
            drawOutlinedText("\u9632\u5fa1\u529b", 39, 228, 150624, 62975, 0);
            int wearer = 0;
            String[] wearerNames = {" \u5a9a \u513f ", " \u6768 \u8f76 "};
            // Equipment kinds 0, 2 and 4 pick wearer name 0; kinds 1, 3 and 5 pick name 1. Any
            // other kind keeps the default of 0.
            if (equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] != 0
                    && equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] != 2
                    && equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] != 4) {
                if (equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] == 1
                        || equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] == 3
                        || equipKinds[((int[]) itemLists[2].elementAt(cursor))[0]] == 5) {
                    wearer = 1;
                }
            } else {
                wearer = 0;
            }
            graphics.setColor(0);
            graphics.drawString(wearerNames[wearer], 104, 187, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawString(equipLevel[((int[]) itemLists[2].elementAt(cursor))[0]] + " \u7ea7", 196, 187, Graphics.RIGHT | Graphics.BOTTOM);
            // Ids up to 10 show stat column 0 at the upper number position; higher ids show column
            // 1 one row lower.
            if (((int[]) itemLists[2].elementAt(cursor))[0] <= 10) {
                drawDigits(graphics, 134, 195, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(cursor))[0]][0]));
                return;
            }
            drawDigits(graphics, 134, 213, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(cursor))[0]][1]));
        } else {
            graphics.drawString("\u6ca1\u6709\u4efb\u4f55" + tabNames[tab], 120, 120,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Keeps the cursor inside the list and the first visible row above it.
    private void clampCursor(int listIndex) {
        if (cursor > itemLists[listIndex].size() - 1) {
            cursor = itemLists[listIndex].size() - 1;
        }
        // For an empty list the first check sets the cursor to -1, so this step restores it to 0
        // and returns without touching `firstVisible`.
        if (cursor < 0) {
            cursor = 0;
            return;
        }
        if (cursor < firstVisible) {
            firstVisible = cursor;
        }
    }

    /**
     * Fills existing arrays from records 8 to 18 through the `GameUtil` helpers, so the arrays
     * must already be allocated at the sizes the records hold. Lists 5 and 6 get new vectors.
     */
    final void loadAllTables() {
        loadBytes(heroTable[0], 8);
        loadBytes(levels, 9);
        loadShortGrid(savedPools, 10);
        short[] values = this.experience;

        // record 11 holds the values as one '#'-separated string
        try {
            this.dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = this.dataStore.getRecord(11);
            this.dataStore.closeRecordStore();

            String text = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
            int offset = 0;
            for (byte index = 0; index < values.length; index++) {
                // For example, the text "12#340#" fills values[0] = 12 and values[1] = 340, with
                // `offset` moving past each '#'. If the text has fewer '#' marks than the array
                // has slots, `indexOf` returns -1 and `substring` throws. Any exception is
                // swallowed, so slots parsed before the failure keep their new values and the rest
                // keep their old ones.
                String part = text.substring(offset, text.indexOf('#', offset));
                values[index] = Integer.valueOf(part).shortValue();
                offset += part.length() + 1;
            }
        } catch (Exception ex) {
        }
        // Later loads run even if record 11 failed, because the exception is caught before this
        // point.
        loadIntGrid(bonusStats, 12);
        loadShortGrid(equipGrid, 13);
        loadBytes(classLevels, 14);
        itemLists[5] = loadVector(15);
        itemLists[6] = loadVector(16);
        loadBytes(portraitIndex, 17);
        loadShortGrid(bonusTable, 18);

    }


    /**
     * Clears the old vector before replacing it, so any holder of the previous `itemLists[3]`
     * reference now sees an empty list. It then refills `spellLevels` in place from record 7.
     */
    final void loadSpellList() {
        itemLists[3].removeAllElements();
        itemLists[3] = loadVector(6);
        loadShortGrid(spellLevels, 7);
    }

    /**
     * Each `.data` file is read with the shared `readPos` cursor: parts first, then frames, in the
     * order they are laid out.
     */
    private void loadSpriteSheets() {
        miniGameImage = host.loadImage("/saigou/saigou.png");
        byte[] magicParts = loadResource("/saigou/saigou.data");
        // The cursor must return to 0 before each new byte array, because the earlier read left it
        // at the end of the previous file.
        readPos = 0;
        miniGameParts = readSpriteParts(magicParts);
        miniGameFrames = readSpriteFrames(magicParts);
        effectImage = host.loadImage("/npc/12.png");
        byte[] effectData = loadResource("/npc/12.data");
        readPos = 0;
        effectParts = readSpriteParts(effectData);
        effectFrames = readSpriteFrames(effectData);
    }


    /**
     * Resets lists 0 to 2 and then calls `addItem` on list 0 for ids 0, 1, 4 and 5, each with 5.
     * Equipment and materials start empty.
     * bonusTable goes back to all 1s, so a new game starts with no accessory effect.
     */
    final void reset() {
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        addItem(0, 0, 5);
        addItem(0, 1, 5);
        addItem(0, 4, 5);
        addItem(0, 5, 5);
        bonusTable = new short[][]{{1, 1, 1}, {1, 1, 1}};
    }

    /**
     * Drops these image references, including the static `GameData.magicImages`. Any draw that uses
     * them afterwards needs the images loaded again first.
     */
    private void releaseImages() {
        icons = null;
        commandIcons = null;
        miniGameImage = null;
        buffIcons = null;
        background = null;
        changeImage = null;
        GameData.magicImages = null;
    }


    /**
     * Draws the map selected by `mapIndex[party.mapId]`, offset by (25, 30) plus the given
     * offsets. Rooms come first, then markers, then white labels anchored TOP|LEFT (20).
     */
    private void drawMapLayers(int offsetX, int offsetY) {
        // Each room row holds x, y, width and height at indexes 1 to 4. A 2-pixel border comes
        // from filling the full rectangle in the first colour, then an inset that is 4 smaller in
        // each dimension. Rows are drawn from last to first, so earlier rows paint on top.
        for (byte layer = (byte) (mapRooms[mapIndex[party.mapId]].length - 1); layer > -1; layer--) {
            graphics.setColor(3133405);
            graphics.fillRect(mapRooms[mapIndex[party.mapId]][layer][1] + 25 + offsetX, mapRooms[mapIndex[party.mapId]][layer][2] + 30 + offsetY, mapRooms[mapIndex[party.mapId]][layer][3], mapRooms[mapIndex[party.mapId]][layer][4]);
            graphics.setColor(77113);
            graphics.fillRect(mapRooms[mapIndex[party.mapId]][layer][1] + 2 + 25 + offsetX, mapRooms[mapIndex[party.mapId]][layer][2] + 2 + 30 + offsetY, mapRooms[mapIndex[party.mapId]][layer][3] - 4, mapRooms[mapIndex[party.mapId]][layer][4] - 4);
        }

        int top = offsetY + 30;
        int left = offsetX + 25;


        // Markers are 10 by 10 cells. Type 1 keeps a 6-pixel-high inner strip 2 pixels down, and
        // type 0 keeps a 6-pixel-wide strip 2 pixels right. Marker rows of any other type are not
        // drawn.
        for (byte layer = (byte) (this.mapMarkers[this.mapIndex[this.party.mapId]].length - 1); layer > -1; layer--) {
            if (this.mapMarkers[this.mapIndex[this.party.mapId]][layer][0] == 1) {
                graphics.setColor(3133405);
                graphics.fillRect(this.mapMarkers[this.mapIndex[this.party.mapId]][layer][1] + left, this.mapMarkers[this.mapIndex[this.party.mapId]][layer][2] + top, 10, 10);
                graphics.setColor(77113);
                graphics.fillRect(this.mapMarkers[this.mapIndex[this.party.mapId]][layer][1] + left, this.mapMarkers[this.mapIndex[this.party.mapId]][layer][2] + 2 + top, 10, 6);
            } else if (this.mapMarkers[this.mapIndex[this.party.mapId]][layer][0] == 0) {
                graphics.setColor(3133405);
                graphics.fillRect(this.mapMarkers[this.mapIndex[this.party.mapId]][layer][1] + left, this.mapMarkers[this.mapIndex[this.party.mapId]][layer][2] + top, 10, 10);
                graphics.setColor(77113);
                graphics.fillRect(this.mapMarkers[this.mapIndex[this.party.mapId]][layer][1] + 2 + left, this.mapMarkers[this.mapIndex[this.party.mapId]][layer][2] + top, 6, 10);
            }
        }
        graphics.setColor(16777215);
        // The labels are indexed in parallel with `mapLabelPos`, so both must have the same length
        // for each map.
        for (int i = 0; i < mapLabels[mapIndex[party.mapId]].length; i++) {
            graphics.drawString(mapLabels[mapIndex[party.mapId]][i], mapLabelPos[mapIndex[party.mapId]][i][0] + 25 + offsetX, mapLabelPos[mapIndex[party.mapId]][i][1] + 30 + offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Builds `boardCells` as three rows of {slot, value, x, 150}. The value is drawn from
     * `bunTable[4]`, and each x is `bunTable[0][i] + 100`, giving 65, 119 and 175.
     * `bunTable[2][bunLevel]` gives the number of filled slots, so `bunLevel` must be 0
     * to 2. Unfilled slots keep -1.
     */
    private void initRandomSlots() {
        swapPair  =  null;
        swapPair = new byte[2];
        bunTable = null;
        bunTable = new byte[][]{{-35, 19, 75}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        boardCells = null;
        boardCells = new int[3][4];
        swapFrame = 0;
        byte[] slotValues = new byte[3];
        for (byte i = 0; i < slotValues.length; ++i) {
            slotValues[i] = -1;
        }
        // draw distinct random values for the active slots
        for (byte i = 0; i < this.bunTable[2][this.bunLevel]; ++i) {
            slotValues[ i] = this.bunTable[4][GameCanvas.randomInt(this.bunTable[4].length)];
            byte j = 0;

                // Whenever slot i equals an earlier slot, it is redrawn and the scan restarts from
                // j = 0. Slot i is therefore distinct from all earlier slots when the loop ends.
                while (j < i) {
                    while (slotValues[j] == slotValues[i]) {
                        slotValues[i] = this.bunTable[4][GameCanvas.randomInt(this.bunTable[4].length)];
                        j = 0;
                    }
                    ++j;
                }

        }
        // Swaps the last slot with slot 0 or 1. With one filled slot {v, -1, -1}, index 0 gives
        // {-1, -1, v} and index 1 leaves it as {v, -1, -1}.
        byte swapSlot = (byte) GameCanvas.randomInt(2);
        byte lastValue = slotValues[slotValues.length - 1];
        slotValues[slotValues.length - 1] = slotValues[swapSlot];
        slotValues[swapSlot] = lastValue;
        for (int i = 0; i < 3; ++i) {
            boardCells[i][0] = i;
            boardCells[i][1] = slotValues[i];
            boardCells[i][2] = bunTable[0][i]+100;
            boardCells[i][3] = 150;
        }


                // The roll limit is 2 + bunLevel plus `randomInt(2 + bunLevel)`, so it
                // rises with progress.
                maxSwaps = (byte) (GameCanvas.randomInt(2 + bunLevel) + 2 + bunLevel);

        swapCount = 0;
    }

    /**
     * Computes the integer square root one result bit at a time, starting from the test bit 2^30.
     * For example, n = 16: every bit above 16 leaves result 0; at bit 16, n becomes 0 and result
     * becomes 16; bits 4 and 1 only halve it, so the method returns 4.
     */
    private static int integerSqrt(int n) {
        int result = 0;
        // The char constant 0x4000 shifted left by 16 gives 0x40000000, the highest even power of
        // two an int can hold.
        for (int bit = '\u4000' << 16; bit > 0; bit >>= 2) {
            if (n >= result + bit) {
                n -= result + bit;
                result = (result >> 1) + bit;
            } else {
                result >>= 1;
            }
        }
        return result;
    }

    /**
     * Each case reads one packed resource strictly in field order with the shared `readPos`
     * cursor. The read order must match the file layout, or every later field gets misaligned
     * data. Set numbers other than 0 to 3 do nothing.
     */
    final void loadSection(int set) {
        switch (set) {
            case 0: {
                byte[] data = readResource("zhujue");
                readPos = 0;
                unitTypes = readByteArray(data);
                classGrowth = readByte2Array(data);
                unitElements = readByteArray(data);
                expByLevel = readShortArray(data);
                moneyByLevel = readShortArray(data);
                expThresholds = readIntArray(data);
                changeParts = readShortMatrix(data);
                changeFrames = readShortCube(data);
                classNames = readStringArray(data);
                return;
            }
            case 1: {
                byte[] data = readResource("magic/magic");
                readPos = 0;
                enemySkills = readShortCube(data);
                levelUpTable = readByte4Array(data);
                heroSpells = readByte2Array(data);
                magicBytesA = readByteArray(data);
                spellScopes = readByteArray(data);
                spellCosts = readShortMatrix(data);
                spellPower = readShortMatrix(data);
                spellTextParts = readStringTable(data);
                magicNames = readStringArray(data);
                return;
            }
            case 2: {
                byte[] data = readResource("item/item");
                readPos = 0;
                forgeRecipes = readByte3Array(data);
                forgeItems = readByte2Array(data);
                prices = readIntMatrix(data);
                itemNames = readStringTable(data);
                itemDescriptions = readStringTable(data);
                return;
            }
            case 3: {
                byte[] data = readResource("zhuangbei/zhuangbei");
                readPos = 0;
                itemSlots = readByteArray(data);
                equipKinds = readByteArray(data);
                equipLevel = readByteArray(data);
                equipStats = readIntMatrix(data);
                return;
            }
        }
    }

    /**
     * Draws the text four times, offset by one pixel left, right, up and down, in the outline
     * colour, then once on top in the text colour.
     */
    static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchorIndex) {
        // `anchorIndex` selects the anchor, not a font.
        int[] anchors = {Graphics.LEFT | Graphics.BOTTOM, Graphics.HCENTER | Graphics.TOP};
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchors[anchorIndex]);
        graphics.drawString(text, x + 1, y, anchors[anchorIndex]);
        graphics.drawString(text, x, y - 1, anchors[anchorIndex]);
        graphics.drawString(text, x, y + 1, anchors[anchorIndex]);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchors[anchorIndex]);
    }

    // Returns a copy whose alpha is scaled to level / 10.
    public static final Image tintImage(Image image, int level) {
        if (image == null) {
            return null;
        }
        if (level < 0) {
            level = 0;
        } else if (level > 10) {
            level = 10;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < pixels.length; index++) {
            // The alpha byte is scaled: at level 5 an opaque pixel (alpha 0xFF) becomes 0x7F, and
            // alpha 0xC8 becomes 0x64. Level 10 keeps it and level 0 clears it. The colour bits
            // are kept.
            pixels[index] = (pixels[index] >>> 24) * level / 10 << 24 | pixels[index] & 0xffffff;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /*
     * Runs one step of a turn-based battle in which units 0 to unitCount-1 form the player side and
     * unitCount to fighterCount-1 the enemy side, and draws digit strings from a glyph strip. Each
     * playTurn call rebuilds the list of living opponents and checks both sides for defeat. It then
     * finds the next unit at or after currentUnit that may act and settles its target and action,
     * choosing by weighted random rolls for enemies. It writes that action's damage into
     * damage[attacker][target] and sets state for the caller. When no unit is left to act, it either
     * opens a pending-effects pass or starts a new round from unit 0, applying defendBoost and ticking
     * each unit's timers.
     */

    /**
     * Handles one step of the battle and leaves the result in state, currentUnit, unitData and
     * damage for the caller to animate. Call it again to advance to the next acting unit.
     */
    private void playTurn() {
        anyDead = false;
        // A player-side actor collects living enemies into activeUnits; an enemy actor collects
        // living player-side units.
        if (currentUnit < unitCount)
        {
            // This counts living units (column 0 > 0). The first pass sizes the
            // array exactly for the second pass.
            byte livingCount = 0;
            for (int i = unitCount; i < fighterCount; i++) {
                if (unitStats[i][0] > 0)
                    livingCount++;
            }
            activeUnits = null;
            activeUnits = new byte[livingCount];

            int j = 0;
            for (int i = unitCount; i < fighterCount; i++)
            {
                if (unitStats[i][0] > 0)
                {
                    activeUnits[j] = (byte)i;
                    j++;
                }
            }
        }
        else
        {
            byte livingCount = 0;
            for (int i = 0; i < unitCount; i++) {
                if (unitStats[i][0] > 0)
                    livingCount++;
            }
            activeUnits = null;
            activeUnits = new byte[livingCount];

            int j = 0;
            for (int i = 0; i < unitCount; i++)
            {
                if (unitStats[i][0] > 0)
                {
                    activeUnits[j] = (byte) i;
                    j++;
                }
            }
        }


        // The flag is set true on each pass and cleared at the first living unit. If the range is
        // empty the body never runs, so the flag keeps its previous value.
        for (int i = unitCount; i < fighterCount; i++)
        {
            enemiesDefeated = true;
            if (unitStats[i][0] > 0)
            {
                enemiesDefeated = false; break;
            }
        }
        for (int i = 0; i < unitCount; i++)
        {
            playerDefeated = true;
            if (unitStats[i][0] > 0)
            {
                playerDefeated = false; break;
            }
        }
        // If both sides are down, the defeat branch runs first and the victory branch then
        // overwrites state with 50, so both messages are shown in that order.
        if (playerDefeated || enemiesDefeated)
        {
            battleActive = false;
            if (playerDefeated)
            {
                state = -15;
                resetActionFlags();
                host.frameInterval = 65;
                showMessage("战斗失败");
            }
            if (enemiesDefeated)
            {
                state = 50;
                resetActionFlags();
                // On victory, a leader of type 2 is returned to type 0, and its column 6 is
                // reloaded from unitElements for that type.
                if (unitData[0][0] == 2) {
                    unitData[0][0] = 0;
                    unitStats[0][6] = unitElements[unitData[0][0]];
                }

                showMessage("战斗胜利");
            }
        }

        if (battleActive)
        {
            int i = currentUnit;
            // Skips dead units, units with attackTable[i][1][3] set, and units whose action code
            // is 6. The first remaining unit becomes currentUnit and the loop breaks.
            for (; i < fighterCount; i++)
            {
                if (unitStats[i][0] <= 0)
                {
                    continue;
                }

                if (attackTable[i][1][3] != 0) {
                    continue;
                }
                if (unitData[i][4] == 6) {
                    continue;
                }
                currentUnit = (byte)i;

                // Action codes 3, 4 and 5 compute no damage here; they only move to state -51 with
                // a restarted blink timer.
                if (unitData[currentUnit][4] == 4 || unitData[currentUnit][4] == 3 || unitData[currentUnit][4] == 5)
                {
                    state = -51;
                    blinkTimer = 0;
                    step = 1;
                }
                else
                {
                    if (currentUnit < unitCount)
                    {
                        // Unless the area code is 1 (hits all) or the slot is 9, a dead target is
                        // replaced by random enemy draws until a living one comes up. The defeat
                        // check above guarantees at least one exists.
                        if (unitData[currentUnit][10] != 1 && unitData[currentUnit][6] != 9)
                        {
                            while (unitStats[unitData[currentUnit][2]][0] < 1) {
                                unitData[currentUnit][2] = (byte)(GameCanvas.randomInt(fighterCount - unitCount) + unitCount);
                            }
                        }
                    }
                    else
                    {
                        // enemy turn: pick a living player as target, then choose between attack and skills
                        do
                        {
                            unitData[currentUnit][2] = (byte)GameCanvas.randomInt(unitCount);
                        }
                        while (unitStats[unitData[currentUnit][2]][0] < 1);


                        // A skill-using enemy with two thresholds rolls n out of 101. For example,
                        // with [1][0]=20 and [1][1]=60: n=15 uses skill 0, n=40 attacks, and n=75
                        // uses skill 1.
                        if (enemySkills[unitData[currentUnit][0]][0][0] != -1) {
                            if (enemySkills[unitData[currentUnit][0]][1].length > 1)
                            {
                                int roll;
                                // Below 30% of column 1, an enemy whose first skill is id 6 uses
                                // it without rolling, once only, because lowHpSkillUsed then stays 1.
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitData[currentUnit][0]][0][0] == 6 && lowHpSkillUsed == 0)
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)enemySkills[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = spellScopes[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    lowHpSkillUsed = 1;
                                }
                                else if ((roll = GameCanvas.randomInt(101)) <= enemySkills[unitData[currentUnit][0]][1][0])
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)enemySkills[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = spellScopes[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    if (unitData[currentUnit][9] == 5 && actionCount % 3 != 0)
                                    {
                                        unitData[currentUnit][4] = 1;
                                    }
                                }
                                else
                                {
                                    if (roll < enemySkills[unitData[currentUnit][0]][1][1])
                                    {
                                        unitData[currentUnit][4] = 1;
                                    }
                                    else
                                    {
                                        unitData[currentUnit][4] = 2;
                                        unitData[currentUnit][8] = 3;
                                        unitData[currentUnit][9] = (byte)enemySkills[unitData[currentUnit][0]][0][1];
                                        unitData[currentUnit][10] = spellScopes[unitData[currentUnit][9]];
                                        unitData[currentUnit][6] = 1;
                                        // Skill id 5 falls back to a plain attack unless
                                        // actionCount is a multiple of 3.
                                        if (unitData[currentUnit][9] == 5 && actionCount % 3 != 0)
                                        {
                                            unitData[currentUnit][4] = 1;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // With a single threshold, a roll at or below [1][0] uses skill 0,
                                // subject to the same id-5 gate; anything higher is a plain
                                // attack.
                                int roll;
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100 && enemySkills[unitData[currentUnit][0]][0][0] == 6 && lowHpSkillUsed == 0)
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)enemySkills[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = spellScopes[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    lowHpSkillUsed = 1;
                                }
                                else if ((roll = GameCanvas.randomInt(101)) <= enemySkills[unitData[currentUnit][0]][1][0])
                                {
                                    unitData[currentUnit][4] = 2;
                                    unitData[currentUnit][8] = 3;
                                    unitData[currentUnit][9] = (byte)enemySkills[unitData[currentUnit][0]][0][0];
                                    unitData[currentUnit][10] = spellScopes[unitData[currentUnit][9]];
                                    unitData[currentUnit][6] = 0;
                                    if (unitData[currentUnit][9] == 5 && actionCount % 3 != 0)
                                    {
                                        unitData[currentUnit][4] = 1;
                                    }
                                }
                                else
                                {
                                    unitData[currentUnit][4] = 1;
                                }
                            }
                        }
                        else
                        {

                            unitData[currentUnit][4] = 1;
                        }
                        if (unitData[currentUnit][4] == 2)
                        {

                            // Skill id 6 targets the caster itself when it is below 30% of column
                            // 1, otherwise a random living unit on the enemy side.
                            if (unitData[currentUnit][9] == 6)
                            {
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 30 / 100)
                                {
                                    unitData[currentUnit][2] = currentUnit;
                                }
                                else
                                {
                                    do
                                    {
                                        unitData[currentUnit][2] = (byte)(GameCanvas.randomInt(fighterCount - unitCount) + unitCount);
                                    }
                                    while (unitStats[unitData[currentUnit][2]][0] < 1);
                                }
                            }
                        }
                        actionCount++;
                    }
                    critFactors = new byte[fighterCount];
                    // One roll serves every single-target critical roll for this action; the
                    // all-target branches roll again for each target.
                    byte roll = (byte)GameCanvas.randomInt(101);
                    switch (unitData[currentUnit][4])
                    {
                        case 1:
                            if (currentUnit < unitCount)
                            {
                                // A player-side unit below 10% of column 1 gets 1.2x on roll <= 50,
                                // about half the time. Otherwise 1.2x needs roll in 40-45, 60-65 or
                                // 80-85, which is 18 of 101 values.
                                if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                {

                                    if (roll <= 50) {
                                        critFactors[unitData[currentUnit][2]] = 12;

                                    } else {
                                        critFactors[unitData[currentUnit][2]] = 10;

                                    }
                                }
                                else
                                {
                                    if ((roll >= 40 && roll <= 45) || (roll >= 60 && roll <= 65) || (roll >= 80 && roll <= 85)) {
                                        critFactors[unitData[currentUnit][2]] = 12;
                                    } else {
                                        critFactors[unitData[currentUnit][2]] = 10;

                                    }
                                }
                            }
                            else if ((roll >= 40 && roll <= 45) || (roll >= 60 && roll <= 65) || (roll >= 80 && roll <= 85)) {
                                critFactors[unitData[currentUnit][2]] = 12;
                            } else {
                                critFactors[unitData[currentUnit][2]] = 10;


                            }
                            // Worked with integer maths: the bonus fractions are (7 + c8/10 +
                            // 1)/100 and (15 + c8/4 + 1)/100, which are 0 unless c8 is at least
                            // 920 or 336. So with c4=40, c5=15, zone 10 and critFactors 12, the
                            // result is 25*10/10*12/10 = 30.
                            damage[currentUnit][unitData[currentUnit][2]] = (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getElementFactor(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * critFactors[unitData[currentUnit][2]] / 10;
                            if (currentUnit < unitCount)
                            {
                                damage[currentUnit][unitData[currentUnit][2]] = damage[currentUnit][unitData[currentUnit][2]] * bonusTable[1][unitData[currentUnit][0]];
                            }
                            // Any result of 1 or less, negatives included, is replaced by 5 plus a
                            // small random amount.
                            if (damage[currentUnit][unitData[currentUnit][2]] <= 1) {
                                damage[currentUnit][unitData[currentUnit][2]] = 5 + GameCanvas.randomInt(5);

                            }
                            break;
                        case 2:
                            if (unitData[currentUnit][10] == 0)
                            {
                                if (currentUnit < unitCount)
                                {
                                    if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                    {
                                        if (roll <= 50) {
                                            critFactors[unitData[currentUnit][2]] = 12;
                                        } else {
                                            critFactors[unitData[currentUnit][2]] = 10;

                                        }
                                    }
                                    else
                                    {
                                        if ((roll >= 40 && roll <= 45) || (roll >= 60 && roll <= 65) || (roll >= 80 && roll <= 85)) {
                                            critFactors[unitData[currentUnit][2]] = 12;
                                        } else {
                                            critFactors[unitData[currentUnit][2]] = 10;


                                        }
                                    }
                                }
                                else if ((roll >= 40 && roll <= 45) || (roll >= 60 && roll <= 65) || (roll >= 80 && roll <= 85)) {
                                    critFactors[unitData[currentUnit][2]] = 12;
                                } else {
                                    critFactors[unitData[currentUnit][2]] = 10;


                                }
                                if (currentUnit < unitCount)
                                {

                                    // Player skills add spellPower[slot][level-1] to the attack
                                    // term; enemy skills below add enemySkills[type][2][slot]
                                    // instead.
                                    damage[currentUnit][unitData[currentUnit][2]] = (spellPower[unitData[currentUnit][6]][spellLevels[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getElementFactor(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * critFactors[unitData[currentUnit][2]] / 10;
                                }
                                else
                                {

                                    damage[currentUnit][unitData[currentUnit][2]] = (enemySkills[unitData[currentUnit][0]][2][unitData[currentUnit][6]] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[unitData[currentUnit][2]][5] + unitStats[unitData[currentUnit][2]][5] * ((15 + unitStats[unitData[currentUnit][2]][8] / 4 + 1) / 100))) * getElementFactor(unitStats[currentUnit][6], unitStats[unitData[currentUnit][2]][6]) / 10 * critFactors[unitData[currentUnit][2]] / 10;
                                }
                                if (damage[currentUnit][unitData[currentUnit][2]] <= 1) {
                                    damage[currentUnit][unitData[currentUnit][2]] = 5 + GameCanvas.randomInt(5);


                                }
                            }
                            else if (unitData[currentUnit][10] == 1)
                            {
                                // Area code 1 hits every opposing index, living or not, with a
                                // separate critical roll per target. The low-column-0 50/50 rule
                                // applies to both sides here.
                                if (currentUnit < unitCount)
                                {
                                    for (int target = unitCount; target < fighterCount; target++)
                                    {
                                        byte targetRoll = (byte)GameCanvas.randomInt(101);
                                        if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                        {
                                            if (targetRoll <= 50) {
                                                critFactors[target] = 12;
                                            } else {
                                                critFactors[target] = 10;


                                            }
                                        }
                                        else
                                        {
                                            if ((targetRoll >= 40 && targetRoll <= 45) || (targetRoll >= 60 && targetRoll <= 65) || (targetRoll >= 80 && targetRoll <= 85)) {
                                                critFactors[target] = 12;
                                            } else {
                                                critFactors[target] = 10;


                                            }
                                        }
                                        damage[currentUnit][target] = (spellPower[unitData[currentUnit][6]][spellLevels[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[target][5] + unitStats[target][5] * ((15 + unitStats[target][8] / 4 + 1) / 100))) * getElementFactor(unitStats[currentUnit][6], unitStats[target][6]) / 10 * critFactors[target] / 10;
                                        if (damage[currentUnit][target] <= 1) {
                                            damage[currentUnit][target] = 5 + GameCanvas.randomInt(5);

                                        }
                                    }
                                }
                                else
                                {
                                    for (int target = 0; target < unitCount; target++)
                                    {
                                        byte targetRoll = (byte)GameCanvas.randomInt(101);
                                        if (unitStats[currentUnit][0] < unitStats[currentUnit][1] * 10 / 100)
                                        {
                                            if (targetRoll <= 50) {
                                                critFactors[target] = 12;
                                            } else {
                                                critFactors[target] = 10;


                                            }
                                        }
                                        else
                                        {
                                            if ((targetRoll >= 40 && targetRoll <= 45) || (targetRoll >= 60 && targetRoll <= 65) || (targetRoll >= 80 && targetRoll <= 85)) {
                                                critFactors[target] = 12;
                                            } else {
                                                critFactors[target] = 10;


                                            }
                                        }
                                        damage[currentUnit][target] = (enemySkills[unitData[currentUnit][0]][2][unitData[currentUnit][6]] + (unitStats[currentUnit][4] + unitStats[currentUnit][4] * ((7 + unitStats[currentUnit][8] / 10 + 1) / 100)) - (unitStats[target][5] + unitStats[target][5] * ((15 + unitStats[target][8] / 4 + 1) / 100))) * getElementFactor(unitStats[currentUnit][6], unitStats[target][6]) / 10 * critFactors[target] / 10;
                                        if (damage[currentUnit][target] <= 1) {
                                            damage[currentUnit][target] = 5 + GameCanvas.randomInt(5);


                                        }
                                    }
                                }
                            }
                            else if (unitData[currentUnit][10] == 3)
                            {
                                // Area code 3 sets every player-side unit's entry to a percentage
                                // of its column 1; for example, 200 at 25 gives 50.
                                for (int target = 0; target < unitCount; target++)
                                {
                                    damage[currentUnit][target] = unitStats[target][1] * spellPower[unitData[currentUnit][6]][spellLevels[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                }
                            }
                            else if (unitData[currentUnit][10] == 2)
                            {
                                if (currentUnit < unitCount)
                                {
                                    if (unitData[currentUnit][6] == 2 || unitData[currentUnit][6] == 9) {
                                        damage[currentUnit][unitData[currentUnit][2]] = unitStats[unitData[currentUnit][2]][1] * spellPower[unitData[currentUnit][6]][spellLevels[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                    }

                                    else if (unitData[currentUnit][6] == 6) {
                                        // Slot 6 takes a percentage of the target's column 5 and
                                        // also stores it in attackTable[target][0][0], setting
                                        // [1][0] to 4.
                                        damage[currentUnit][unitData[currentUnit][2]] = unitStats[unitData[currentUnit][2]][5] * spellPower[unitData[currentUnit][6]][spellLevels[unitData[currentUnit][0]][unitData[currentUnit][6]] - 1] / 100;
                                        attackTable[unitData[currentUnit][2]][0][0] = (short) damage[currentUnit][unitData[currentUnit][2]];
                                        attackTable[unitData[currentUnit][2]][1][0] = 4;
                                    }
                                }
                                else if (unitData[currentUnit][9] == 6) {
                                    damage[currentUnit][unitData[currentUnit][2]] = enemySkills[unitData[currentUnit][0]][2][unitData[currentUnit][6]];

                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Records the action code in column 1 and clears the level-layout cell tied to
                    // the actor's column 3 before handing off to state -85.
                    state = -85;
                    unitData[currentUnit][1] = unitData[currentUnit][4];

                    GameData.unitAnimStates[0][unitData[currentUnit][3]][0] = 0;
                }
                break;
            }
            // No unit at or after currentUnit may act, so the round ends.
            if (i >= fighterCount) {
                hasPendingEffects = false;
                for (int unit = 0; unit < attackTable.length; unit++)
                {
                    if (attackTable[unit][1][1] != 0)
                    {
                        hasPendingEffects = true;
                        break;
                    }
                }

                // The first time pending effects exist, all living units from both sides are
                // gathered for a pass at state -51. pendingPassDone = 1 stops this branch from
                // repeating until the next round resets it.
                if (hasPendingEffects && pendingPassDone == 0)
                {
                    byte livingCount = 0;

                    for (int unit = 0; unit < fighterCount; unit++) {
                        if (unitStats[unit][0] > 0) {
                            livingCount++;
                        }
                    }
                    activeUnits = null;
                    activeUnits = new byte[livingCount];
                    int j = 0;

                    for (int unit = 0; unit < fighterCount; unit++)
                    {
                        if (unitStats[unit][0] > 0)
                        {
                            activeUnits[j] = (byte)unit;
                            j++;
                        }
                    }
                    state = -51;
                    resetActionFlags();

                    pendingPassDone = 1;
                    blinkTimer = 0;
                    step = 10;
                }
                else
                {

                    currentUnit = 0;
                    state = -70;
                    resetActionFlags();

                    pendingPassDone = 0;
                    currentUnit2 = 0;
                    // Relies on a living player-side unit existing, which the defeat check
                    // guarantees here.
                    while (unitStats[currentUnit2][0] <= 0) {
                        currentUnit2++;
                    }


                    // Each unit's column 5 is reduced by its accumulated defendBoost, which is
                    // then cleared so it applies only once.
                    for (int unit = 0; unit < defendBoost.length; unit++)
                    {
                        unitStats[unit][5] -= defendBoost[unit];
                        defendBoost[unit] = 0;
                    }



                    for (int unit = 0; unit < attackTable.length; unit++)
                    {
                        updateBuffs(1, unit);
                    }


                }
            }
        }
    }

    /**
     * Draws text one 8-pixel cell at a time with anchor 24 (TOP|RIGHT), so each glyph's top-right
     * corner sits at (x + offset, y). For example, "12/5" takes source x 8, 16, 80 and 40 and is
     * drawn at x, x+8, x+16 and x+24.
     */
    public final void drawDigits(Graphics graphics, int x, int y, String text) {
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            final char ch;
            if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
                final int digit = Integer.parseInt(text.substring(i, i + 1));
                graphics.drawRegion(digitStrip, digit << 3, 0, 8, 10, 0, x + offset, y, Graphics.RIGHT | Graphics.TOP);
            } else if (ch == '/') graphics.drawRegion(digitStrip, 80, 0, 8, 10, 0, x + offset, y, Graphics.RIGHT | Graphics.TOP);
            offset += 8;
        }
    }

    /**
     * Back to the field after a battle: the screen dims for the given number of frames (state
     * -11 counts blinkTimer up to 4), then returnToField gives the field.
     */
    private void startTransition(int frames) {
        this.blinkTimer = (short) (4 - frames);
        this.state = -11;
    }

    /**
     * Prepares the party menu (state 111): sums the equipped items and rebuilds the heroes' stat
     * rows, as the equipment screens do before they show stats.
     */
    private void refreshHeroStats() {
        this.computeTotals();
        this.initUnits(0);
    }

    /**
     * Highlights entry page of the party menu (0 equipment, 1 items, 2 spells); menuIndex also
     * picks the hint line of the character page.
     */
    private void showMenuPage(int page) {
        this.menuIndex = (byte) page;
    }
}
