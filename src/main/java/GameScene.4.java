/*
 * Draws one frame of a battle-and-menu game for a 240 by 320 screen. paint switches on the byte
 * state and, within a state, on step. Each branch reads the shared fields (unit tables, item
 * lists, cursor and scroll values, timers) and draws the matching battle view, shop, forge,
 * equipment, quest, level-up, race, board or credits screen through the inherited drawing helpers.
 * The input and update code writes those fields between frames, and several branches also write
 * fields back, such as blinkTimer, step, sideIndex, party.slots and party.flashOn. The small
 * private methods set up state, cursor, scroll and row count before a shop, forge or status screen
 * is first painted.
 */
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-scene state as package-visible fields so the owning canvas and party code can read
 * and change it, and renders it in paint.
 */
public final class GameScene extends GameUtil {
    GameCanvas host;
    Party party;
    /**
     * Selects the paint branch; negative and positive codes each name one screen, and an unmatched
     * value draws nothing for that frame.
     */
    byte state = 1;
    /**
     * Sub-stage within the current state: which popup, prompt or overlay a branch adds. Some
     * branches overwrite it while painting.
     */
    byte step = 0;
    byte mode;
    private byte levelIndex;
    byte menuIndex;
    /**
     * General frame counter shared by many screens. It sets how far damage numbers have risen, how
     * many level-up rows are shown, how far the credits and transition bars have moved, and the
     * frame index of the change animation.
     */
    short blinkTimer;
    byte selectedUnit = -1;
    /**
     * Money shown in every shop header via drawDigits; buy and sell totals are computed against
     * prices but not applied here.
     */
    int cash = 0;
    String[] popupItems;
    private Image levelUpImage = null;
    Image[] images;
    private Image background3;
    Image bgImage = null;
    /**
     * Seven lists whose elements are int arrays: element 0 is an id into a name or price table and
     * element 1 is a count or progress value. Indices 0 to 2 are shop categories, 3 is magic, 4 is
     * equipment, and 5 and 6 are the two quest lists.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};
    /**
     * Number of list rows a page shows; starts at 4 and the shop and forge openers lower it to 3.
     */
    byte visibleRows = 4;
    private byte frames = 60;
    private byte phaseTimer;
    short[][] mapTiles;
    short[][][] levelLayouts;
    Image background;
    private byte[][] animTable;
    private byte animIndex;
    private byte animStep;
    byte busy;
    byte category;
    Image cursorIcon;
    byte unitCount;
    byte currentUnit;
    byte currentUnit2;
    private byte bufferIndex;
    private byte nextUnit;
    private Image[] itemIcons2;
    private byte phase;
    /**
     * Index of the first list row on the current page; passed with cursor to the list drawers so
     * only visibleRows rows from here are drawn.
     */
    int firstVisible;
    /**
     * Absolute index of the highlighted entry in the current list, not relative to firstVisible,
     * so it indexes itemLists elements and price rows directly.
     */
    int cursor;
    /**
     * frameLayer and frameLayerTwo are the frame tables passed with background2 to drawFrame for
     * all menu windows; the frame index argument picks which window shape is drawn.
     */
    short[][] frameLayer;
    short[][][] frameLayerTwo;
    Image background2;
    private byte turnOwner;
    private byte layerIndex;
    /**
     * Screen position per unit: [0] is x and [1] is y, used to place damage numbers and the target
     * cursor above each unit.
     */
    private short[][] unitPositions;
    /**
     * Per-unit action record. [0] indexes portraits, names and classNames; [2] is a target or
     * linked unit index; [4] is the action kind; [5] is the item or spell chosen.
     */
    byte[][] unitData;
    byte orderIndex;
    private byte markerIndex;
    private byte sideIndex;
    /**
     * Set whenever a party slot holding 2 is rewritten to 0 while the unit picker is drawn.
     */
    private boolean dropped;
    /**
     * levels, classGrowth and bonusStats feed the level-up preview formulas; each is indexed by
     * the unit id taken from levelUpUnits.
     */
    byte[] levels;
    /**
     * Per-unit stats: [0] and [1] are current and maximum of the first bar, [2] and [3] of the
     * second, [4] and [5] the attack and defence figures in the forge picker, and [8] the level in
     * the target header.
     */
    private int[][] unitStats;
    private Image changeImage;
    byte[] portraitIndex;
    int[][] bonusStats;
    private byte[][] classGrowth;
    private short[][] bounds;
    private short[][][] heroShortCube;
    private String[] classNames;
    /**
     * Unit ids queued for the level-up screen; levelUpIndex (state -71) or levelIndex (state -40)
     * picks the one shown.
     */
    byte[] levelUpUnits;
    /**
     * Indexed by unit, then by classLevels minus one, then by row, giving pairs of [magicNames
     * index, level] listed on the class-change screens.
     */
    private byte[][][][] levelUpTable;
    String[] magicNames;
    private byte[] evolvableIds;
    byte[] classLevels;
    /**
     * effectType, effectValue and effectActive drive a screen shake: while active with type 1,
     * paint offsets the whole frame by effectValue % 2.
     */
    byte effectType;
    byte effectValue;
    boolean effectActive;
    byte tickCount;
    byte tickStep;
    byte tickLimit;
    private boolean fadeIn;
    private byte magicSource;
    private byte menuSub;
    Image raceImage;
    short[][] raceFrames;
    short[][][] raceFrameParts;
    private byte effectIndex;
    private String[] mapNames;
    byte inShop;
    private byte[][] equipIds;
    /**
     * Price per unit, indexed by shop category and item id; selling pays a quarter of it.
     */
    private int[][] prices;
    String[][] itemNames;
    private byte rowC;
    private byte actionMode;
    private byte attackFlag;
    private byte itemTab;
    byte pendingAction;
    /**
     * Per-unit table of small rows: [1][3] non-zero shows a notice over the status view, [1][1]
     * non-zero with [0][1] marks a value to float above that unit in state -51.
     */
    short[][][] attackTable;
    /**
     * damage[actor][target] holds the number shown above each target; bonusValues[target] is a
     * second number drawn 9 pixels lower.
     */
    int[][] damage;
    int[] bonusValues;
    /**
     * Multi-use index. It is the quantity in buy and sell popups, the highlighted party row in
     * unit pickers, the equipment slot (0 to 3) on the equip screen, and the position in
     * levelUpUnits or evolvableIds.
     */
    private int levelUpIndex;
    /**
     * Equipped item id per party row and slot; 0 means the slot is empty, and such a slot shows
     * the candidate's raw stat instead of a difference.
     */
    short[][] equipGrid;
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
    /**
     * Map scroll offset added to every drawn map layer and node cursor in state 25.
     */
    int offX;
    int offY;
    Image cursorImage2;
    /**
     * Map node coordinates; the blinking cursor in state 25 is drawn at the node for
     * party.nodeIndex, plus 25 and 30 pixels and the scroll offset.
     */
    short[][] nodePos;
    /**
     * Sprite ids drawn on the race track, one per entry in the fixed position table inside state
     * -91; it must have no more than five entries.
     */
    private byte[] sceneSprites;
    /**
     * Horizontal progress of the three race runners in pixels; each is drawn at 41 plus its score,
     * minus the track scroll.
     */
    private short playerScore0;
    private short playerScore1;
    private short playerScore2;
    private short[][] shadowBounds;
    private short[][][] shadowTileAttrs;
    /**
     * In the race it moves the marker 50 pixels per unit from x 60; on the board it lifts the
     * cells by this many pixels during step 1.
     */
    private byte aiBytesA;
    /**
     * Animation frames per runner row; runnerRowN and runnerFrameN select the frame drawn for
     * runner N.
     */
    private byte[][] runnerAnims;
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
    private short bonusScore;
    /**
     * Board cells: [1] == 1 adds an under-layer frame, [2] and [3] are the cell's x and y.
     */
    private int[][] boardCells;

    // Draws the screen that belongs to the current state.
    public final void paint(Graphics gfx) {
        // Cached in the inherited fields before any drawing, so helpers called below without a
        // Graphics argument work on this frame's target; DirectGraphics adds the flip and rotate
        // drawing used in several branches.
        graphics = gfx;
        directGraphics = DirectUtils.getDirectGraphics(gfx);
        // Successive marker values are written to host.scanCount at fixed points in paint: 1 and 2
        // here, 9996 to 9998 after the switch.
        host.scanCount = 1;
        // Shake: a negative effectValue gives -1 in Java, so the offset is -1, 0 or 1 on both
        // axes. For example, effectValue 3 moves the frame one pixel right and down, and 4 leaves
        // it in place. The translation is applied before any branch draws.
        if (effectActive && effectType == 1) {
            gfx.translate(effectValue % 2, effectValue % 2);
        }
        host.scanCount = 2;

        switch (state) {
            case -126: {
                // One prompt per step 0 to 2; a step outside that range would index past the
                // array.
                String[] prompts = {"\u786e\u5b9a\u8981\u6062\u590d\u5417\uff1f", "\u5168\u90e8\u4eba\u5df2\u6062\u590d",
                        "\u60a8\u7684\u94f6\u5b50\u4e0d\u591f"};
                drawWindow(8, 110, 224, 24);
                gfx.setColor(0);
                gfx.drawString(prompts[step], 120, 113, 17);
                // Step 0 waits for an answer and uses changeState(0); steps 1 and 2 are result
                // messages that use changeState(1); any other step changes nothing.
                if (step == 0) {
                    changeState(0);
                    break;
                }
                if (step != 1 && step != 2) {
                    break;
                }
                changeState(1);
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
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 18, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString(buyType[category], 120, 64, 17);
                // Owned count comes from getItemCount for the mapped item id, not the raw cursor.
                gfx.drawString("\u5df2\u6709 " + String.valueOf(getItemCount(category, itemIndex)) + " \u4e2a", 119, 235, 20);
                // Anchor 36 is BOTTOM|LEFT, so this image sits with its lower-left corner at (38,
                // 249) beside the cash digits.
                gfx.drawImage(background3, 38, 249, 36);
                drawDigits(gfx, 70, 238, String.valueOf(cash));
                drawNameList(category, 114, 86, visibleRows, firstVisible, cursor, itemNames);
                party.menuPanel.paint(gfx);
                // Vertical arrow type 0 from y 78 to 156 marks the list as scrollable, and the
                // digits 2 and 8 are drawn at its two ends.
                drawBattleArrow(0, 120, 78, 120, 156);
                drawDigits(gfx, 124, 81, String.valueOf(2));
                drawDigits(gfx, 124, 153, String.valueOf(8));
                // Step 1 picks the quantity, step 2 confirms the total, step 3 reports the
                // purchase; levelUpIndex holds the quantity throughout.
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8d2d\u4e70  " + String.valueOf(levelUpIndex) + "  \u4e2a", 120, 124, 17);
                        // Horizontal arrow type 1 with digits 4 and 6 at its ends sits around the
                        // quantity being adjusted.
                        drawBattleArrow(1, 46, 127, 194, 127);
                        drawDigits(gfx, 58, 129, String.valueOf(4));
                        drawDigits(gfx, 190, 129, String.valueOf(6));
                        break;
                    case 2:
                        drawWindow(30, 105, 180, 40);
                        gfx.setColor(0);
                        // Total cost is unit price times quantity; for example, price 30 and
                        // quantity 3 show 90.
                        gfx.drawString("\u603b\u5171\u82b1\u8d39 " + String.valueOf(prices[category][itemIndex] * levelUpIndex) + " \u4e24", 120, 108, 17);
                        gfx.drawString("\u786e\u5b9a\u8d2d\u4e70\u5417\uff1f", 120, 124, 17);
                        break;
                    case 3:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8d2d\u4e70\u4e86 " + String.valueOf(levelUpIndex) + " \u4e2a " + itemNames[category][itemIndex], 120, 124, 17);
                        break;
                    default:
                        break;
                }
                // Every buy sub-step ends with changeState(0), whichever popup is open.
                changeState(0);
                break;
            }
            case -119: {
                String[] saleType = {"\u8d29\u5356\u9053\u5177", "\u8d29\u5356\u6750\u6599", "\u8d29\u5356\u88c5\u5907",
                        "\u8d29\u5356\u88c5\u5907"};
                gfx.setColor(10799585);
                gfx.fillRect(30, 58, 180, 194);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 18, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString(saleType[category], 120, 64, 17);
                drawBattleArrow(1, 54, 65, 186, 65);
                drawDigits(gfx, 66, 67, String.valueOf(4));
                drawDigits(gfx, 182, 67, String.valueOf(6));
                gfx.drawImage(background3, 38, 249, 36);
                drawDigits(gfx, 70, 238, String.valueOf(cash));
                // The count line and scroll arrow are drawn only when the category has entries,
                // because both read the element at cursor.
                if (itemLists[category].size() > 0) {
                    gfx.drawString("\u8fd8\u6709 " + String.valueOf(((int[]) itemLists[category].elementAt(cursor))[1]) + " \u4e2a", 119, 235, 20);
                    drawBattleArrow(0, 120, 78, 120, 156);
                    drawDigits(gfx, 124, 81, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                }
                // Unlike the buy list, the sell list draws from itemLists, so rows are the items
                // actually owned.
                drawInventoryPage(itemLists, category, 114, 86, visibleRows, firstVisible, cursor, itemNames);
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        gfx.drawString("\u8981\u5356  " + String.valueOf(levelUpIndex) + "  \u4e2a", 120, 124, 17);
                        drawBattleArrow(1, 46, 127, 194, 127);
                        drawDigits(gfx, 58, 129, String.valueOf(4));
                        drawDigits(gfx, 190, 129, String.valueOf(6));
                        break;
                    case 2:
                        drawWindow(30, 105, 180, 40);
                        gfx.setColor(0);
                        // The quarter price is taken before multiplying, with integer division.
                        // For example, price 30 gives 7 per item, so selling 3 yields 21 rather
                        // than 22.
                        gfx.drawString("\u603b\u5171\u5f97\u5230 " + String.valueOf(prices[category][((int[]) itemLists[category].elementAt(cursor))[0]] / 4 * levelUpIndex) + " \u4e24", 120, 108, 17);
                        gfx.drawString("\u786e\u5b9a\u8981\u5356\u5417\uff1f", 120, 124, 17);
                        break;
                    case 3:
                        drawWindow(30, 120, 180, 26);
                        gfx.setColor(0);
                        // The sold item's name is looked up through the id stored in the list
                        // entry, not through cursor.
                        gfx.drawString("\u5356\u4e86 " + String.valueOf(levelUpIndex) + " \u4e2a " + itemNames[category][((int[]) itemLists[category].elementAt(cursor))[0]], 120, 124, 17);
                        break;
                    default:
                        break;
                }
                changeState(0);
                break;
            }
            case -93:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                // If the acting index is a party unit below unitCount, its own portrait and card
                // are shown. Otherwise the unit named in its field [2] is shown, if that is a
                // party unit. Anchor 36 puts the portrait's lower-left at y 316, and unit kind 1
                // is pulled 7 pixels left.
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                    break;
                }
                if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(unitData[currentUnit][2]);
                }
                break;
            case -92:
                gfx.setColor(8938299);
                gfx.fillRect(34, 60, 172, 202);
                // Board mini-game: frame 2 is the board backdrop, and every cell is then drawn
                // with frame 3 at its stored x and y.
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 2, 120, 160, 0);
                drawDigits(gfx, 115, 71, String.valueOf(cash));
                switch (step) {
                    case 0:
                        for (int offset = 0; offset < boardCells.length; offset++) {
                            drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3], 0);
                        }
                        // While busy is non-zero the start prompt is not drawn, so a pending
                        // message can show instead.
                        if (busy == 0) {
                            drawWindow(38, 120, 164, 24);
                            gfx.setColor(0);
                            gfx.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                            changeState(0);
                        }
                        break;
                    case 1:
                        if (busy == 0) {
                            for (int offset = 0; offset < boardCells.length; offset++) {
                                // Cells whose flag [1] is 1 get frame 4 drawn beneath them, and
                                // all cells are raised by aiBytesA pixels.
                                if (boardCells[offset][1] == 1) {
                                    drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 4, boardCells[offset][2], boardCells[offset][3], 0);
                                }
                                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3] - aiBytesA, 0);
                            }
                        }
                        break;
                    case 2:
                        for (int offset = 0; offset < boardCells.length; offset++) {
                            drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3], 0);
                        }
                        break;
                    case 3:
                        for (int offset = 0; offset < boardCells.length; offset++) {
                            drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3], 0);
                        }
                        if (busy == 0) {
                            // The cursor icon points at the picked cell, offset 6 pixels right and
                            // 16 up; anchor 17 is HCENTER|TOP.
                            gfx.drawImage(cursorIcon, boardCells[bonusScore][2] + 6, boardCells[bonusScore][3] - 16, 17);
                        }
                        break;
                    case 4:
                        for (int offset = 0; offset < boardCells.length; offset++) {
                            if (boardCells[offset][1] == 1) {
                                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 4, boardCells[offset][2], boardCells[offset][3], 0);
                            }
                            // The picked cell's top frame is skipped, so only its under-layer (if
                            // flagged) remains visible.
                            if (offset != bonusScore) {
                                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3], 0);
                            }
                        }
                        break;
                    case 6:
                        for (int offset = 0; offset < boardCells.length; offset++) {
                            drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 3, boardCells[offset][2], boardCells[offset][3], 0);
                        }
                        drawWindow(36, 120, 168, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                        changeState(0);
                        break;
                    default:
                        break;
                }
                break;
            case -91: {
                gfx.setColor(8938299);
                gfx.fillRect(4, 6, 232, 308);
                // The whole race scene scrolls together because bonusScore is subtracted from
                // every x coordinate below, including runners, track tiles and props.
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 0, 120 - bonusScore, 160, 0);
                drawFrame(gfx, raceImage, raceFrames, raceFrameParts, runnerAnims[runnerRow0][runnerFrame0], 41 + playerScore0 - bonusScore, 142, 0);
                drawFrame(gfx, raceImage, raceFrames, raceFrameParts, runnerAnims[runnerRow1][runnerFrame1], 41 + playerScore1 - bonusScore, 198, 0);
                drawFrame(gfx, raceImage, raceFrames, raceFrameParts, runnerAnims[runnerRow2][runnerFrame2], 41 + playerScore2 - bonusScore, 248, 0);
                // 31 track tiles 16 pixels apart (offset << 4) run from x 4 to x 484 before
                // scrolling, so the track stays wider than the screen as the view pans.
                for (int offset = 0; offset < 31; offset++) {
                    drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 6, 4 + (offset << 4) - bonusScore, 98, 0);
                }
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 5, 160 - bonusScore, 65, 0);
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 5, 1 - bonusScore, 52, 0);
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 5, 300 - bonusScore, 10, 0);
                short[][] spritePos = {{72, 68}, {51, 88}, {107, 83}, {130, 66}, {281, 90}};
                for (int offset = 0; offset < sceneSprites.length; offset++) {
                    // Each scene sprite draws the frame chosen by its sprite-data entries and the
                    // absolute value of entry [7], at its fixed spot minus the scroll.
                    party.drawSprite(party.spriteData[sceneSprites[offset]][2],
                            SpriteData.frames[party.spriteData[sceneSprites[offset]][2]][Math.abs(party.spriteData[sceneSprites[offset]][7])][SpriteData.states[0][sceneSprites[offset]][0]][0],
                            spritePos[offset][0] - bonusScore, spritePos[offset][1], SpriteData.states[0][sceneSprites[offset]][2]);
                }
                gfx.fillRect(44, 268, 152, 36);
                drawFrame(gfx, bgImage, shadowBounds, shadowTileAttrs, 1, 120, 208, 0);
                switch (step) {
                    case 0:
                        drawWindow(8, 120, 224, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                        changeState(0);
                        break;
                    case 1:
                        // Selection marker under the three runners; each aiBytesA step moves it 50
                        // pixels, so a value of 2 places it at x 160.
                        gfx.drawImage(background3, 60 + aiBytesA * 50, 296, 36);
                        break;
                    case 2:
                        gfx.drawImage(background3, 60 + aiBytesA * 50, 296, 36);
                        if (busy == 0) {
                            drawWindow(30, 138, 180, 24);
                            gfx.drawImage(background3, 54, 157, 36);
                            gfx.setColor(0);
                            // Wager text grows by 100 per cursor step: cursor 0 shows 100 and
                            // cursor 2 shows 300.
                            gfx.drawString("" + (100 + cursor * 100), 134, 142, 17);
                            drawBattleArrow(1, 89, 144, 182, 144);
                            drawDigits(gfx, 99, 146, String.valueOf(4));
                            drawDigits(gfx, 180, 146, String.valueOf(6));
                        }
                        break;
                    case 3:
                        gfx.drawImage(background3, 60 + aiBytesA * 50, 296, 36);
                        drawWindow(48, 120, 144, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u786e\u5b9a\u5417\uff1f", 120, 123, 17);
                        changeState(0);
                        break;
                    case 4:
                        gfx.drawImage(background3, 60 + aiBytesA * 50, 296, 36);
                        // In step 4 blinkTimer is shown as a large outlined number at the screen
                        // centre.
                        drawOutlinedText("" + blinkTimer, 120, 130, 150624, 62975, 1);
                        break;
                    case 5:
                    case 6:
                        gfx.drawImage(background3, 60 + aiBytesA * 50, 296, 36);
                        break;
                    case 7:
                        if (busy == 0) {
                            drawWindow(28, 120, 184, 24);
                            gfx.setColor(0);
                            gfx.drawString("\u7ee7\u7eed\u6e38\u620f\u5417\uff1f", 120, 123, 17);
                            changeState(0);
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
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6, 316, 36);
                drawCharacter(0);
                drawUnitEffects();
                // The change animation uses blinkTimer as its frame index, drawn at the first
                // unit's position.
                drawFrame(gfx, changeImage, bounds, heroShortCube, blinkTimer, unitPositions[0][0], unitPositions[0][1], 0);
                break;
            case -88:
                drawCharacterDetail();
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 12, 148, 184 + levelUpIndex * 19, 0);
                drawItemNames(party.slots[party.selected]);
                break;
            case -87:
                drawBackdrop();
                drawScene();
                // computeTargetType runs before the battle frame and card are drawn.
                computeTargetType();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(unitData[currentUnit][2]);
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
                        for (int offset = 0; offset < unitCount; offset++) {
                            if (unitStats[offset][0] > 0) {
                                drawNumber(gfx, unitPositions[offset][0], unitPositions[offset][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][offset]), 1, 0);
                                drawNumber(gfx, unitPositions[offset][0], unitPositions[offset][1] - 36 + 9 - blinkTimer, String.valueOf(bonusValues[offset]), 2, 0);
                            }
                        }
                    } else if ((unitData[currentUnit][4] == 3) && ((unitData[currentUnit][5] == 3) || (unitData[currentUnit][5] == 7))) {
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][unitData[currentUnit][2]]), 1, 0);
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 + 9 - blinkTimer, String.valueOf(bonusValues[unitData[currentUnit][2]]), 2, 0);
                    } else {
                        drawNumber(gfx, unitPositions[unitData[currentUnit][2]][0], unitPositions[unitData[currentUnit][2]][1] - 36 - blinkTimer, String.valueOf(damage[currentUnit][unitData[currentUnit][2]]), phase, 0);
                    }
                }
                break;
            case -86:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(unitData[currentUnit][2]);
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
                // Action kind 1 by a party unit replaces the normal scene with drawActionScene;
                // every other case draws the regular scene.
                if (unitData[currentUnit][4] == 1 && currentUnit < unitCount) {
                    drawActionScene();
                } else {
                    drawScene();
                }
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                    break;
                }
                if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(unitData[currentUnit][2]);
                }
                break;
            case -82: {
                String[] attackType = {"\u953b\u9020\u6b66\u5668", "\u953b\u9020\u9632\u5177"};
                gfx.setColor(10799585);
                gfx.fillRect(30, 58, 180, 194);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 18, 120, 160, 0);
                gfx.setColor(0);
                // rowC picks the forge title and the id row of equipIds listed; openForge sets it
                // from the shop category.
                gfx.drawString(attackType[rowC], 120, 64, 17);
                drawDetailRows(rowC, 114, 86, visibleRows, firstVisible, cursor, equipIds);
                drawBattleArrow(0, 120, 78, 120, 156);
                drawDigits(gfx, 124, 81, String.valueOf(2));
                drawDigits(gfx, 124, 153, String.valueOf(8));
                switch (step) {
                    case 1:
                        drawWindow(30, 120, 180, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u786e\u5b9a\u8981\u6253\u9020\u5417?", 120, 122, 17);
                        break;
                    case 2:
                        drawWindow(30, 120, 180, 24);
                        gfx.setColor(0);
                        gfx.drawString("\u6253\u9020\u6210\u529f,\u9700\u8981\u88c5\u5907\u5417?", 120, 122, 17);
                        break;
                    case 3:
                        gfx.setColor(10799585);
                        gfx.fillRect(34, 80, 172, 174);
                        drawFrame(gfx, background2, frameLayer, frameLayerTwo, 20, 120, 160, 0);
                        // Unit picker: one row per party slot, 86 pixels apart. A slot holding 2
                        // is rewritten to 0 before drawing, so row art and stats come from unit 0.
                        for (int disY = 0; disY < party.slots.length; disY++) {
                            if (party.slots[disY] == 2) {
                                party.slots[disY] = 0;
                                dropped = true;
                            }
                            gfx.drawImage(itemIcons2[party.slots[disY]], 68, 104 + disY * 86, 17);
                            gfx.setColor(0);
                            gfx.drawString("\u653b :", 94, 107 + disY * 86, 20);
                            gfx.drawString("\u9632 :", 94, 127 + disY * 86, 20);
                            drawDigits(gfx, 130, 114 + disY * 86 - 3, String.valueOf(unitStats[party.slots[disY]][4]));
                            drawDigits(gfx, 130, 134 + disY * 86 - 3, String.valueOf(unitStats[party.slots[disY]][5]));
                            // Ids 21 to 30 and rowC 1 compare stat [1]; rowC 0 compares stat [0].
                            // An empty slot shows the new value outright. A gain is drawn in style
                            // 1, a loss in style 0 as the positive difference, and a tie as
                            // dashes. For example, new 15 against equipped 9 shows 6 in style 1.
                            if ((equipIds[rowC][cursor] >= 21) && (equipIds[rowC][cursor] <= 30)) {
                                if (equipGrid[party.slots[disY]][2] == 0) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][1]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][1] > equipStats[equipGrid[party.slots[disY]][2]][1]) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][1] - equipStats[equipGrid[party.slots[disY]][2]][1]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][1] < equipStats[equipGrid[party.slots[disY]][2]][1]) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipGrid[party.slots[disY]][2]][1] - equipStats[equipIds[rowC][cursor]][1]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 130 + disY * 86 - 4, 20);
                                }
                            } else if (rowC == 0) {
                                if (equipGrid[party.slots[disY]][rowC] == 0) {
                                    drawNumber(gfx, 160, 114 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][0]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][0] > equipStats[equipGrid[party.slots[disY]][rowC]][0]) {
                                    drawNumber(gfx, 160, 114 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][0] - equipStats[equipGrid[party.slots[disY]][rowC]][0]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][0] < equipStats[equipGrid[party.slots[disY]][rowC]][0]) {
                                    drawNumber(gfx, 160, 114 + disY * 86 - 4, String.valueOf(equipStats[equipGrid[party.slots[disY]][rowC]][0] - equipStats[equipIds[rowC][cursor]][0]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 108 + disY * 86 - 4, 20);
                                }
                            } else if (rowC == 1) {
                                if (equipGrid[party.slots[disY]][rowC] == 0) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][1]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][1] > equipStats[equipGrid[party.slots[disY]][rowC]][1]) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipIds[rowC][cursor]][1] - equipStats[equipGrid[party.slots[disY]][rowC]][1]), 1, 0);
                                } else if (equipStats[equipIds[rowC][cursor]][1] < equipStats[equipGrid[party.slots[disY]][rowC]][1]) {
                                    drawNumber(gfx, 160, 134 + disY * 86 - 4, String.valueOf(equipStats[equipGrid[party.slots[disY]][rowC]][1] - equipStats[equipIds[rowC][cursor]][1]), 0, 0);
                                } else {
                                    gfx.drawString("---", 160, 128 + disY * 86 - 4, 20);
                                }
                            }
                        }
                        // The row highlight for the chosen unit moves 84 pixels per levelUpIndex
                        // step.
                        drawFrame(gfx, background2, frameLayer, frameLayerTwo, 7, 118, 128 + levelUpIndex * 84, 0);
                        break;
                    case 4:
                        drawWindow(30, 120, 180, 22);
                        gfx.setColor(0);
                        gfx.drawString("\u88c5\u5907\u6210\u529f", 120, 122, 17);
                        break;
                    default:
                        break;
                }
                changeState(0);
                break;
            }
            case -80:
                gfx.setColor(10799585);
                gfx.fillRect(40, 50, 160, 190);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 2, 120, 160, 0);
                // Magic list 3 with a fallback text when empty; spell names come from magicNames
                // by each entry's id.
                drawItemList(itemLists, 3, 98, 86, visibleRows, firstVisible, cursor, magicNames, "\u6ca1\u6709\u6cd5\u672f\u53ef\u4f7f\u7528");
                gfx.setColor(0);
                // magicSource 0 titles the list with the battle unit currentUnit2; 1 uses the
                // party member picked in the field menu.
                if (magicSource == 0) {
                    gfx.drawString(party.names[unitData[currentUnit2][0]] + "\u7684\u6cd5\u672f", 120, 56, 17);
                } else {
                    gfx.drawString(party.names[party.slots[party.selected]] + "\u7684\u6cd5\u672f", 120, 56, 17);
                }
                if (itemLists[3].size() > 0) {
                    drawBattleArrow(0, 120, 76, 120, 156);
                    drawDigits(gfx, 124, 79, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                    party.menuPanel.paint(gfx);
                }
                if (magicSource == 1) {
                    switch (step) {
                        case 1:
                            gfx.setColor(10799585);
                            gfx.fillRect(34, 80, 172, 174);
                            drawFrame(gfx, background2, frameLayer, frameLayerTwo, 20, 120, 160, 0);
                            for (int disY = 0; disY < party.slots.length; disY++) {
                                if (party.slots[disY] == 2) {
                                    party.slots[disY] = 0;
                                    dropped = true;
                                }
                                gfx.drawImage(itemIcons2[party.slots[disY]], 68, 104 + disY * 86, 17);
                                drawStatBar(96, 120 + disY * 86, unitStats[party.slots[disY]][0], unitStats[party.slots[disY]][1], 0, 46);
                                drawStatBar(96, 136 + disY * 86, unitStats[party.slots[disY]][2], unitStats[party.slots[disY]][3], 1, 46);
                                drawDigits(gfx, 100, 111 + disY * 86, String.valueOf(unitStats[party.slots[disY]][0]) + "/" + String.valueOf(unitStats[party.slots[disY]][1]));
                                drawDigits(gfx, 100, 126 + disY * 86, String.valueOf(unitStats[party.slots[disY]][2]) + "/" + String.valueOf(unitStats[party.slots[disY]][3]));
                            }
                            // menuSub 2 highlights one row at levelUpIndex; menuSub 8 highlights
                            // every party row, as for a spell that reaches everyone.
                            if (menuSub == 2) {
                                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 7, 118, 128 + levelUpIndex * 86, 0);
                            } else if (menuSub == 8) {
                                for (int offset = 0; offset < party.slots.length; offset++) {
                                    drawFrame(gfx, background2, frameLayer, frameLayerTwo, 7, 118, 128 + offset * 86, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // actionMode 0 uses changeState(2) and actionMode 1 uses changeState(0); other
                // values leave it unchanged.
                if (actionMode == 0) {
                    changeState(2);
                } else if (actionMode == 1) {
                    changeState(0);
                }
                break;
            case -79:
                gfx.setColor(10799585);
                gfx.fillRect(40, 48, 160, 208);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 22, 120, 160, 0);
                drawBattleArrow(1, 54, 55, 186, 55);
                drawDigits(gfx, 66, 57, String.valueOf(4));
                drawDigits(gfx, 182, 57, String.valueOf(6));
                drawOutlinedText("\u63095\u952e\u7ffb\u9875", 120, 236, 150624, 62975, 1);
                changeState(2);
                // inShop 0 shows quest list 6 and 1 shows quest list 5; both use mapNames for
                // entry titles.
                switch (inShop) {
                    case 0:
                        gfx.setColor(0);
                        gfx.drawString("\u4e3b\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 6, 120, 80, visibleRows, firstVisible, cursor, mapNames, "\u6ca1\u6709\u4e3b\u7ebf\u4efb\u52a1");
                        if (itemLists[6].size() > 1) {
                            drawBattleArrow(0, 120, 70, 120, 130);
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
                                party.menuPanel.paint(gfx);
                                gfx.translate(2, 0);
                            } else if (((int[]) itemLists[6].elementAt(cursor))[1] > 1) {
                                gfx.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
                            }
                        }
                        break;
                    case 1:
                        gfx.setColor(0);
                        gfx.drawString("\u652f\u7ebf\u4efb\u52a1", 120, 54, 17);
                        drawItemList(itemLists, 5, 120, 80, visibleRows, firstVisible, cursor, mapNames, "\u6ca1\u6709\u5206\u652f\u4efb\u52a1");
                        if (itemLists[5].size() > 1) {
                            drawBattleArrow(0, 120, 70, 120, 130);
                            drawDigits(gfx, 124, 73, String.valueOf(2));
                            drawDigits(gfx, 124, 127, String.valueOf(8));
                        }
                        if (itemLists[5].size() > 0) {
                            // List 5 shows the panel only for progress exactly 1; progress 0 draws
                            // neither the panel nor the line.
                            if (((int[]) itemLists[5].elementAt(cursor))[1] == 1) {
                                gfx.translate(-2, 0);
                                party.menuPanel.paint(gfx);
                                gfx.translate(2, 0);
                            } else if (((int[]) itemLists[5].elementAt(cursor))[1] > 1) {
                                gfx.drawString("\u6b64\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210", 120, 160, 17);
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
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 2, 120, 160, 0);
                drawBattleArrow(1, 54, 59, 186, 59);
                drawDigits(gfx, 66, 61, String.valueOf(4));
                drawDigits(gfx, 182, 61, String.valueOf(6));
                // itemTab 0 and 1 pick list 0 or 1 and the matching itemNames row; the title sits
                // higher than the list.
                if (itemTab == 0) {
                    gfx.setColor(0);
                    gfx.drawString("\u9053  \u5177", 120, 53, 17);
                    drawItemList(itemLists, 0, 120, 86, visibleRows, firstVisible, cursor, itemNames[itemTab], "\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                } else if (itemTab == 1) {
                    gfx.setColor(0);
                    gfx.drawString("\u6750   \u6599", 120, 53, 17);
                    drawItemList(itemLists, 1, 120, 84, visibleRows, firstVisible, cursor, itemNames[itemTab], "\u6ca1\u6709\u4efb\u4f55\u6750\u6599");
                }
                // The scroll arrow needs at least two entries, while the detail panel needs just
                // one.
                if (itemLists[itemTab].size() > 1) {
                    drawBattleArrow(0, 120, 76, 120, 156);
                    drawDigits(gfx, 124, 79, String.valueOf(2));
                    drawDigits(gfx, 124, 153, String.valueOf(8));
                }
                if (itemLists[itemTab].size() > 0) {
                    party.menuPanel.paint(gfx);
                }
                if (actionMode == 1) {
                    switch (step) {
                        case 1:
                            gfx.setColor(10799585);
                            gfx.fillRect(34, 80, 172, 174);
                            drawFrame(gfx, background2, frameLayer, frameLayerTwo, 20, 120, 160, 0);
                            for (int disY = 0; disY < party.slots.length; disY++) {
                                if (party.slots[disY] == 2) {
                                    party.slots[disY] = 0;
                                    dropped = true;
                                }
                                gfx.drawImage(itemIcons2[party.slots[disY]], 68, 104 + disY * 86, 17);
                                drawStatBar(96, 120 + disY * 86, unitStats[party.slots[disY]][0], unitStats[party.slots[disY]][1], 0, 46);
                                drawStatBar(96, 136 + disY * 86, unitStats[party.slots[disY]][2], unitStats[party.slots[disY]][3], 1, 46);
                                drawDigits(gfx, 100, 111 + disY * 86, String.valueOf(unitStats[party.slots[disY]][0]) + "/" + String.valueOf(unitStats[party.slots[disY]][1]));
                                drawDigits(gfx, 100, 126 + disY * 86, String.valueOf(unitStats[party.slots[disY]][2]) + "/" + String.valueOf(unitStats[party.slots[disY]][3]));
                            }
                            // These menuSub values target one member, drawn at levelUpIndex; 3, 7,
                            // 10 and 11 highlight all rows; other values draw no highlight.
                            if ((menuSub == 0) || (menuSub == 1) || (menuSub == 2) || (menuSub == 4) || (menuSub == 5) || (menuSub == 6)) {
                                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 7, 118, 128 + levelUpIndex * 86, 0);
                            } else if ((menuSub == 3) || (menuSub == 7) || (menuSub == 10) || (menuSub == 11)) {
                                for (int offset = 0; offset < party.slots.length; offset++) {
                                    drawFrame(gfx, background2, frameLayer, frameLayerTwo, 7, 118, 128 + offset * 86, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (actionMode == 0) {
                    changeState(2);
                } else if (actionMode == 1) {
                    changeState(0);
                }
                break;
            case -75: {
                drawBackdrop();
                drawScene();
                drawUnitEffects();
                // Anchor 17 with DirectGraphics 8192 draws the cursor icon flipped horizontally,
                // above the unit at bufferIndex.
                directGraphics.drawImage(cursorIcon, unitPositions[bufferIndex][0] - 14, unitPositions[bufferIndex][1] - 60, 17, 8192);
                drawMap();
                // Unit kind 1 portraits are pulled 8 pixels left here, one more than in the battle
                // branches.
                int shift = (unitData[bufferIndex][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[bufferIndex][0]]], 6 - shift, 316, 36);
                drawCharacter(bufferIndex);
                break;
            }
            case -73:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                if (currentUnit < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                } else if (unitData[currentUnit][2] < unitCount) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[unitData[currentUnit][2]][0]]], 6 - ((unitData[unitData[currentUnit][2]][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(unitData[currentUnit][2]);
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
                // Target cursor above nextUnit, 10 pixels right and 40 up of its position.
                drawImage(cursorIcon, unitPositions[nextUnit][0] + 10, unitPositions[nextUnit][1] - 40, 17);
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                changeState(2);
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, 36);
                drawCharacter(currentUnit2);
                drawWindow(0, 0, 240, 24);
                gfx.setColor(0);
                // Header line shows the target's class name and level from stat [8], then its
                // first bar as current over maximum, 46 pixels wide.
                gfx.drawString(classNames[unitData[nextUnit][0]] + "  " + unitStats[nextUnit][8] + " \u7ea7", 12, 4, 20);
                drawStatBar(136, 16, unitStats[nextUnit][0], unitStats[nextUnit][1], 0, 46);
                drawDigits(gfx, 142, 5, String.valueOf(unitStats[nextUnit][0]) + "/" + String.valueOf(unitStats[nextUnit][1]));
                break;
            }
            case -71: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                // Level-up screen for the unit at levelUpIndex. With a single queued unit the card
                // drawn is 1 only when there are several units and that unit is 1; otherwise it is
                // 0.
                int shift = (levelUpUnits[levelUpIndex] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[levelUpUnits[levelUpIndex]]], 6 - shift, 316, 36);
                if (levelUpUnits.length > 1) {
                    drawCharacter(levelUpUnits[levelUpIndex]);
                } else if (unitCount > 1 && levelUpUnits[levelUpIndex] == 1) {
                    drawCharacter(1);
                } else {
                    drawCharacter(0);
                }
                if (step == 1) {
                    drawWindow(30, 90, 180, 80);
                    gfx.setColor(0);
                    // Rows appear one at a time as blinkTimer passes 1, 3, 5 and 7; each shows the
                    // current value (style 1) and the next-level value (style 3).
                    if (blinkTimer > 1) {
                        gfx.drawString("\u547d", 47, 97, 20);
                        // First stat is 50 times level times growth over 10, plus bonus. For level
                        // 3, growth 12 and bonus 5, it reads 185 now and 245 after. The -1 +1
                        // cancels, so current uses the level as stored.
                        drawNumber(gfx, 87, 113, String.valueOf(50 * (levels[levelUpUnits[levelUpIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelUpIndex]][0] / 10 + bonusStats[levelUpUnits[levelUpIndex]][2]), 1, 1);
                        drawNumber(gfx, 138, 98, String.valueOf(50 * (levels[levelUpUnits[levelUpIndex]] + 1) * classGrowth[levelUpUnits[levelUpIndex]][0] / 10 + bonusStats[levelUpUnits[levelUpIndex]][2]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 100, 20);
                    }
                    if (blinkTimer > 3) {
                        gfx.drawString("\u5fc3", 47, 113, 20);
                        // Second stat uses 30 instead of 50: for level 3 and growth 10 it moves
                        // from 90 to 120 plus bonus.
                        drawNumber(gfx, 87, 129, String.valueOf(30 * (levels[levelUpUnits[levelUpIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelUpIndex]][2] / 10 + bonusStats[levelUpUnits[levelUpIndex]][3]), 1, 1);
                        drawNumber(gfx, 138, 114, String.valueOf(30 * (levels[levelUpUnits[levelUpIndex]] + 1) * classGrowth[levelUpUnits[levelUpIndex]][2] / 10 + bonusStats[levelUpUnits[levelUpIndex]][3]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 116, 20);
                    }
                    if (blinkTimer > 5) {
                        gfx.drawString("\u653b", 47, 129, 20);
                        // Attack base is 40 plus 10 per level above 1, scaled by growth over 10.
                        // For level 3 and growth 10, it goes from 60 to 70 plus bonus.
                        drawNumber(gfx, 87, 145, String.valueOf((10 * (levels[levelUpUnits[levelUpIndex]] - 1) + 40) * classGrowth[levelUpUnits[levelUpIndex]][4] / 10 + bonusStats[levelUpUnits[levelUpIndex]][0]), 1, 1);
                        drawNumber(gfx, 138, 130, String.valueOf((10 * levels[levelUpUnits[levelUpIndex]] + 40) * classGrowth[levelUpUnits[levelUpIndex]][4] / 10 + bonusStats[levelUpUnits[levelUpIndex]][0]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 132, 20);
                    }
                    if (blinkTimer > 7) {
                        gfx.drawString("\u9632", 47, 145, 20);
                        // Defence base is 20 plus 2 per level above 1: level 3 with growth 10 goes
                        // from 24 to 26 plus bonus.
                        drawNumber(gfx, 87, 161, String.valueOf((2 * (levels[levelUpUnits[levelUpIndex]] - 1) + 20) * classGrowth[levelUpUnits[levelUpIndex]][5] / 10 + bonusStats[levelUpUnits[levelUpIndex]][1]), 1, 1);
                        drawNumber(gfx, 138, 146, String.valueOf((2 * levels[levelUpUnits[levelUpIndex]] + 20) * classGrowth[levelUpUnits[levelUpIndex]][5] / 10 + bonusStats[levelUpUnits[levelUpIndex]][1]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 148, 20);
                    }
                }
                break;
            }
            case -70: {
                drawBackdrop();
                drawScene();
                drawUnitEffects();
                prepareTarget();
                drawMap();
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, 36);
                drawCharacter(currentUnit2);
                // A non-zero attackTable[unit][1][3] adds a fixed notice over the status view for
                // the acting unit.
                if (attackTable[currentUnit2][1][3] != 0) {
                    drawWindow(30, 80, 180, 22);
                    gfx.setColor(0);
                    gfx.drawString("\u5904\u4e8e\u9ebb\u75f9\u72b6\u6001", 120, 83, 17);
                }
                break;
            }
            case -69:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                // Credits scroll: line n sits at 320 minus blinkTimer plus 20n, so each tick lifts
                // the block one pixel from the bottom edge.
                for (int offset = 0; offset < thankYouTexts.length; offset++) {
                    drawOutlinedText(thankYouTexts[offset], 120, 320 - blinkTimer + offset * 20, 150624, 62975, 1);
                }
                gfx.setColor(16777215);
                // The skip hint appears only once blinkTimer has reached 260.
                if (blinkTimer >= 260) {
                    gfx.drawString("\u63090\u952e\u8df3\u8fc7", 120, 300, 17);
                }
                break;
            case -60:
            case -50: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                int shift = (unitData[currentUnit2][0] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6 - shift, 316, 36);
                drawCharacter(currentUnit2);
                break;
            }
            case -51:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                // Step 10 shows the floating values for every unit; other steps show a message for
                // the acting unit's action kind.
                if (step == 10) {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6 - ((unitData[0][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(0);
                } else {
                    gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit][0]]], 6 - ((unitData[currentUnit][0] == 1) ? 7 : 0), 316, 36);
                    drawCharacter(currentUnit);
                }
                drawUnitEffects();
                if (step == 10) {
                    // Values rise one pixel per tick and are drawn only for units whose
                    // attackTable row [1][1] is non-zero and whose stat [0] is still above zero.
                    for (int offset = 0; offset < attackTable.length; offset++) {
                        if (attackTable[offset][1][1] != 0 && unitStats[offset][0] > 0) {
                            drawNumber(gfx, unitPositions[offset][0], unitPositions[offset][1] - 36 - blinkTimer, String.valueOf(attackTable[offset][0][1]), 0, 0);
                        }
                    }
                    break;
                }
                // Kind 3 names the item used (itemNames row 0 by field [5]), kind 4 shows one of
                // three lines for steps 1 to 3, and kind 5 shows a single line.
                if (unitData[currentUnit][4] == 3) {
                    drawWindow(10, 86, 220, 25);
                    gfx.setColor(0);
                    gfx.drawString(party.names[unitData[currentUnit][0]] + "\u4f7f\u7528\u4e86" + itemNames[0][unitData[currentUnit][5]], 120, 88, 17);
                    break;
                }
                if (unitData[currentUnit][4] == 4) {
                    drawWindow(20, 86, 200, 25);
                    gfx.setColor(0);
                    if (step == 1) {
                        gfx.drawString(party.names[unitData[currentUnit][0]] + "\u8bd5\u56fe\u9003\u8dd1", 120, 90, 17);
                    } else if (step == 2) {
                        gfx.drawString("\u9003\u8dd1\u6210\u529f", 120, 90, 17);
                    } else if (step == 3) {
                        gfx.drawString("\u9003\u8dd1\u5931\u8d25", 120, 90, 17);
                    }
                    break;
                }
                if (unitData[currentUnit][4] == 5) {
                    drawWindow(0, 86, 240, 25);
                    gfx.setColor(0);
                    gfx.drawString(party.names[unitData[currentUnit][0]] + "\u662f\u9632\u5fa1\u72b6\u6001", 120, 90, 17);
                }
                break;
            case -41:
            case 50:
            case 51:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                gfx.drawImage(party.portraits[portraitIndex[unitData[0][0]]], 6 - ((unitData[0][0] == 1) ? 8 : 0), 316, 36);
                drawCharacter(0);
                break;
            case -40:
                // Same level-up rows as state -71 but indexed by levelIndex and drawn with no
                // battle scene behind them.
                if (step == 1) {
                    drawWindow(30, 90, 180, 80);
                    gfx.setColor(0);
                    if (blinkTimer > 1) {
                        gfx.drawString("\u547d", 47, 97, 20);
                        drawNumber(gfx, 87, 113, String.valueOf(50 * (levels[levelUpUnits[levelIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelIndex]][0] / 10 + bonusStats[levelUpUnits[levelIndex]][2]), 1, 1);
                        drawNumber(gfx, 138, 98, String.valueOf(50 * (levels[levelUpUnits[levelIndex]] + 1) * classGrowth[levelUpUnits[levelIndex]][0] / 10 + bonusStats[levelUpUnits[levelIndex]][2]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 100, 20);
                    }
                    if (blinkTimer > 3) {
                        gfx.drawString("\u5fc3", 47, 114, 20);
                        drawNumber(gfx, 87, 130, String.valueOf(30 * (levels[levelUpUnits[levelIndex]] - 1 + 1) * classGrowth[levelUpUnits[levelIndex]][2] / 10 + bonusStats[levelUpUnits[levelIndex]][3]), 1, 1);
                        drawNumber(gfx, 138, 114, String.valueOf(30 * (levels[levelUpUnits[levelIndex]] + 1) * classGrowth[levelUpUnits[levelIndex]][2] / 10 + bonusStats[levelUpUnits[levelIndex]][3]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 116, 20);
                    }
                    if (blinkTimer > 5) {
                        gfx.drawString("\u653b", 47, 130, 20);
                        drawNumber(gfx, 87, 146, String.valueOf((10 * (levels[levelUpUnits[levelIndex]] - 1) + 40) * classGrowth[levelUpUnits[levelIndex]][4] / 10 + bonusStats[levelUpUnits[levelIndex]][0]), 1, 1);
                        drawNumber(gfx, 138, 130, String.valueOf((10 * levels[levelUpUnits[levelIndex]] + 40) * classGrowth[levelUpUnits[levelIndex]][4] / 10 + bonusStats[levelUpUnits[levelIndex]][0]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 132, 20);
                    }
                    if (blinkTimer > 7) {
                        gfx.drawString("\u9632", 47, 146, 20);
                        drawNumber(gfx, 87, 162, String.valueOf((2 * (levels[levelUpUnits[levelIndex]] - 1) + 20) * classGrowth[levelUpUnits[levelIndex]][5] / 10 + bonusStats[levelUpUnits[levelIndex]][1]), 1, 1);
                        drawNumber(gfx, 138, 146, String.valueOf((2 * levels[levelUpUnits[levelIndex]] + 20) * classGrowth[levelUpUnits[levelIndex]][5] / 10 + bonusStats[levelUpUnits[levelIndex]][1]), 3, 0);
                        gfx.drawImage(levelUpImage, 121, 148, 20);
                    }
                }
                break;
            case -30: {
                // Interlaced bars sliding in from both sides
                gfx.setColor(0);
                // Rows are 12 pixels tall, each holding one left bar and one right bar of 6
                // pixels, so 27 rows cover 320 pixels.
                int offset = 0;
                int row = 0;
                while (offset < 320) {
                    // Left bars grow 25 pixels per tick from off-screen, each row 8 pixels further
                    // than the one above; at blinkTimer 10, row 0 reaches x 10.
                    gfx.fillRect(-240, offset, blinkTimer * 25 + (row << 3), 6);
                    // Right bars slide left by the same 25 pixels per tick, starting 8 pixels
                    // further right per row, which gives the staggered edge.
                    gfx.fillRect(240 + (row << 3) - blinkTimer * 25, offset + 6, 240, 6);
                    offset += 12;
                    row++;
                }
                break;
            }
            case -26: {
                gfx.setColor(10799585);
                gfx.fillRect(40, 50, 160, 190);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 2, 120, 160, 0);
                gfx.setColor(0);
                gfx.drawString("\u88c5  \u5907", 120, 54, 17);
                drawItemList(itemLists, 4, 120, 86, visibleRows, firstVisible, cursor, itemNames[2], "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907");
                if (itemLists[4].size() > 1) {
                    drawBattleArrow(0, 120, 76, 120, 156);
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
                if (party.slots[party.selected] != 0 && party.slots[party.selected] != 2) {
                    sideIndex = 1;
                } else {
                    sideIndex = 0;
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
                        if (equipGrid[sideIndex][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            directGraphics.drawImage(levelUpImage, 117, 199, 20, 180);
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][0]), 0, 0);
                            gfx.drawString("------", 127, 233, 36);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            gfx.drawString("------", 127, 213, 36);
                            gfx.drawString("------", 127, 233, 36);
                        }
                    } else if (equipGrid[sideIndex][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, 40);
                        // When the equipped item is stronger, the drop is shown with the rotated
                        // arrow in style 0. When the candidate is stronger, the gain is shown with
                        // the upright arrow in style 1: equipped 12 against candidate 18 shows 6.
                        if (equipStats[equipGrid[sideIndex][levelUpIndex]][0] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]) {
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][0] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 199, 20, 180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0] > equipStats[equipGrid[sideIndex][levelUpIndex]][0]) {
                            drawNumber(gfx, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0] - equipStats[equipGrid[sideIndex][levelUpIndex]][0]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 199, 20);
                        } else {
                            gfx.drawString("------", 127, 213, 36);
                        }
                        gfx.drawString("------", 127, 233, 36);
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 189, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 193, 189, 40);
                        gfx.drawImage(levelUpImage, 119, 199, 20);
                        drawNumber(gfx, 151, 199, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][0]), 1, 0);
                        gfx.drawString("------", 127, 231, 36);
                    }
                } else if (levelUpIndex == 1) {
                    if (((int[]) itemLists[4].elementAt(cursor))[0] == 0) {
                        if (equipGrid[sideIndex][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            gfx.drawString("------", 127, 213, 36);
                            directGraphics.drawImage(levelUpImage, 117, 219, 20, 180);
                            drawNumber(gfx, 151, 219, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][1]), 0, 0);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            gfx.drawString("------", 127, 213, 36);
                            gfx.drawString("------", 127, 233, 36);
                        }
                    } else if (equipGrid[sideIndex][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, 40);
                        gfx.drawString("------", 127, 213, 36);
                        if (equipStats[equipGrid[sideIndex][levelUpIndex]][1] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][1] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 217, 20, 180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] > equipStats[equipGrid[sideIndex][levelUpIndex]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] - equipStats[equipGrid[sideIndex][levelUpIndex]][1]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 217, 20);
                        } else {
                            gfx.drawString("------", 127, 231, 36);
                        }
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, 40);
                        gfx.drawString("------", 127, 213, 36);
                        gfx.drawImage(levelUpImage, 119, 217, 20);
                        drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 1, 0);
                    }
                } else if (levelUpIndex == 2) {
                    if (((int[]) itemLists[4].elementAt(cursor))[0] == 0) {
                        if (equipGrid[sideIndex][levelUpIndex] != 0) {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            gfx.drawString("------", 127, 213, 36);
                            directGraphics.drawImage(levelUpImage, 117, 217, 20, 180);
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][1]), 0, 0);
                        } else {
                            gfx.setColor(0);
                            gfx.drawString("------", 127, 189, 36);
                            gfx.drawString("------", 127, 213, 36);
                            gfx.drawString("------", 127, 233, 36);
                        }
                    } else if (equipGrid[sideIndex][levelUpIndex] != 0) {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 189, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 189, 40);
                        gfx.drawString("------", 127, 213, 36);
                        if (equipStats[equipGrid[sideIndex][levelUpIndex]][1] > equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[equipGrid[sideIndex][levelUpIndex]][1] - equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 0, 0);
                            directGraphics.drawImage(levelUpImage, 117, 217, 20, 180);
                        } else if (equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] > equipStats[equipGrid[sideIndex][levelUpIndex]][1]) {
                            drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1] - equipStats[equipGrid[sideIndex][levelUpIndex]][1]), 1, 0);
                            gfx.drawImage(levelUpImage, 119, 217, 20);
                        } else {
                            gfx.drawString("------", 127, 231, 36);
                        }
                    } else {
                        gfx.setColor(0);
                        gfx.drawString(charName[step], 109, 191, 36);
                        gfx.drawString(equipLevel[((int[]) itemLists[4].elementAt(cursor))[0]] + " \u7ea7", 188, 191, 40);
                        gfx.drawString("------", 127, 213, 36);
                        gfx.drawImage(levelUpImage, 119, 217, 20);
                        drawNumber(gfx, 151, 217, String.valueOf(equipStats[((int[]) itemLists[4].elementAt(cursor))[0]][1]), 1, 0);
                    }
                } else if (levelUpIndex == 3) {
                    // In slot 3, an id 0 entry with nothing equipped prints a fixed line instead
                    // of the panel.
                    if ((((int[]) itemLists[4].elementAt(cursor))[0] == 0) && (equipGrid[sideIndex][levelUpIndex] == 0)) {
                        gfx.drawString("\u65e0\u9970\u54c1\u53ef\u5378\u8f7d", 120, 200, 17);
                    } else {
                        party.menuPanel.paint(gfx);
                    }
                }
                break;
            }
            case -23: {
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                // Class-change screen for the unit at levelUpIndex in evolvableIds, choosing the
                // card the same way as the level-up screen.
                int shift = (evolvableIds[levelUpIndex] == 1) ? 8 : 0;
                gfx.drawImage(party.portraits[portraitIndex[evolvableIds[levelUpIndex]]], 6 - shift, 316, 36);
                if (evolvableIds.length > 1) {
                    drawCharacter(evolvableIds[levelUpIndex]);
                } else if (unitCount > 1 && evolvableIds[levelUpIndex] == 1) {
                    drawCharacter(1);
                } else {
                    drawCharacter(0);
                }
                if (step == 1) {
                    // Windows are stacked with heights 26 + 18n, so the last and largest covers
                    // all rows: three spells give heights 26, 44 and 62. classLevels for the unit
                    // must be at least 1.
                    for (int offset = 0; offset < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; offset++) {
                        drawWindow(60, 70, 140, 26 + offset * 18);
                    }
                    for (int offset = 0; offset < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; offset++) {
                        gfx.setColor(0);
                        // Each row prints the spell name from the pair's first value and its level
                        // from the second, 18 pixels apart.
                        gfx.drawString(magicNames[levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][offset][0]], 70, 73 + offset * 18, 20);
                        gfx.drawString(levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][offset][1] + " \u7ea7", 144, 73 + offset * 18, 20);
                    }
                }
                break;
            }
            case -22:
                if (step == 1 && step == 1) {
                    for (int offset = 0; offset < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; offset++) {
                        drawWindow(60, 70, 140, 26 + offset * 18);
                    }
                    for (int offset = 0; offset < levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1].length; offset++) {
                        gfx.setColor(0);
                        gfx.drawString(magicNames[levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][offset][0]], 70, 73 + offset * 18, 20);
                        gfx.drawString(levelUpTable[evolvableIds[levelUpIndex]][classLevels[evolvableIds[levelUpIndex]] - 1][offset][1] + " \u7ea7", 144, 73 + offset * 18, 20);
                    }
                }
                break;
            case -19:
                gfx.setColor(10799585);
                gfx.fillRect(88, 118, 64, 76);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 5, 120, 200, 0);
                // Popup rows are 20 pixels apart; the row at menuIndex gets the alternate fill and
                // text colour.
                for (int offset = 0; offset < popupItems.length; offset++) {
                    if (offset == menuIndex) {
                        gfx.setColor(3894393);
                    } else {
                        gfx.setColor(8427182);
                    }
                    gfx.fillRoundRect(98, 128 + offset * 20 - 2, 46, 18, 2, 2);
                    if (offset == menuIndex) {
                        gfx.setColor(65023);
                    } else {
                        gfx.setColor(0);
                    }
                    gfx.drawString(popupItems[offset], 120, 126 + offset * 20, 17);
                }
                changeState(0);
                break;
            case -15:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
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
                party.drawParty(gfx);
                break;
            case 20:
                drawBackdrop();
                drawScene();
                switch (step) {
                    // Steps -1 and 0 draw the same view: target preparation, map and the acting
                    // unit's portrait and card.
                    case -1:
                        prepareTarget();
                        drawMap();
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, 36);
                        drawCharacter(currentUnit2);
                        break;
                    case 0:
                        prepareTarget();
                        drawMap();
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, 36);
                        drawCharacter(currentUnit2);
                        break;
                    // Steps 1 and 3 add the command frame and menu panel; steps 2 and 3 add the
                    // target cursor and the header line with the target's class, level and bar.
                    case 1:
                        prepareTarget();
                        drawMap();
                        drawCharacter(currentUnit2);
                        drawFrame(gfx, background2, frameLayer, frameLayerTwo, 6, 120, 160, 0);
                        party.menuPanel.paint(gfx);
                        break;
                    case 2:
                        drawImage(cursorIcon, unitPositions[nextUnit][0] + 10, unitPositions[nextUnit][1] - 40, 17);
                        drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, 36);
                        drawCharacter(currentUnit2);
                        drawWindow(0, 0, 240, 24);
                        gfx.setColor(0);
                        gfx.drawString(classNames[unitData[nextUnit][0]] + "  " + unitStats[nextUnit][8] + " \u7ea7", 12, 4, 20);
                        drawStatBar(112, 16, unitStats[nextUnit][0], unitStats[nextUnit][1], 0, 46);
                        drawDigits(gfx, 116, 5, String.valueOf(unitStats[nextUnit][0]) + "/" + String.valueOf(unitStats[nextUnit][1]));
                        break;
                    case 3:
                        drawImage(cursorIcon, unitPositions[nextUnit][0] + 10, unitPositions[nextUnit][1] - 40, 17);
                        drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                        gfx.drawImage(party.portraits[portraitIndex[unitData[currentUnit2][0]]], 6, 316, 36);
                        drawCharacter(currentUnit2);
                        drawWindow(0, 0, 240, 24);
                        gfx.setColor(0);
                        gfx.drawString(classNames[unitData[nextUnit][0]] + "  " + unitStats[nextUnit][8] + " \u7ea7", 12, 4, 20);
                        drawStatBar(112, 16, unitStats[nextUnit][0], unitStats[nextUnit][1], 0, 46);
                        drawDigits(gfx, 116, 5, String.valueOf(unitStats[nextUnit][0]) + "/" + String.valueOf(unitStats[nextUnit][1]));
                        drawFrame(gfx, background2, frameLayer, frameLayerTwo, 6, 120, 80, 0);
                        party.menuPanel.paint(gfx);
                        break;
                    default:
                        break;
                }
                gfx.setColor(16711680);
                break;
            case 21:
                drawBackdrop();
                drawScene();
                prepareTarget();
                drawMap();
                drawCharacter(currentUnit2);
                drawFrame(gfx, background2, frameLayer, frameLayerTwo, 6, 120, 160, 0);
                party.menuPanel.paint(gfx);
                break;
            case 25:
                party.drawParty(gfx);
                drawMapLayers(offX, offY);
                // The node cursor blinks because flashOn is flipped on every paint and the cursor
                // is drawn only on alternate frames.
                party.flashOn = !party.flashOn;
                if (party.flashOn) {
                    gfx.drawImage(cursorImage2, nodePos[party.nodeIndex][0] + 25 + offX, nodePos[party.nodeIndex][1] + 30 + offY, 20);
                }
                break;
            case 40:
                drawBackdrop();
                drawScene();
                drawFrame(gfx, background, mapTiles, levelLayouts, animTable[animIndex][animStep], 120, 160, 0);
                drawUnitEffects();
                drawOverlay(240, 80, 30);
                break;
            case 98:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 240, 320);
                drawWindow(0, 160, 240, 25);
                gfx.setColor(0);
                gfx.drawString("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 120, 165, 17);
                break;
            case 100: {
                String[] savePrompts = {"\u786e\u5b9a\u8981\u5b58\u50a8\u8bb0\u5f55\u5417\uff1f",
                        "\u5b58\u50a8\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019"};
                drawWindow(28, 110, 184, 24);
                gfx.setColor(0);
                gfx.drawString(savePrompts[step], 120, 113, 17);
                if (step == 0) {
                    changeState(0);
                }
                // Step 1 sets blinkTimer to 1 each frame it is shown.
                if (step == 1) {
                    blinkTimer = 1;
                }
                break;
            }
            case 110:
                party.drawParty(gfx);
                drawMainMenu();
                // Main menu item 2 uses changeState(2); every other item uses changeState(0).
                if (menuIndex == 2) {
                    changeState(2);
                    break;
                }
                changeState(0);
                break;
            case 111:
                party.drawParty(gfx);
                drawCharacterDetail();
                drawItemNames(party.slots[party.selected]);
                changeState(0);
                break;
            default:
                break;
        }
        host.scanCount = 9996;
        // After the screen is drawn, a pending message goes on top when busy is non-zero, party
        // exists and its last code is not -77.
        if (null != party && party.lastCode != -77 && busy != 0) {
            showPendingMessage();
        }
        host.scanCount = 9997;
        host.scanCount = 9998;
    }

    /**
     * Forwards the value to the host's pendingSleep field.
     */
    final void setDialog(int value) {
        host.pendingSleep = value;
    }

    /**
     * Enters the forge list from the top with three visible rows. Category 2 lists row 0 of
     * equipIds and category 3 lists row 1; any other category keeps the previous rowC.
     */
    private void openForge() {
        this.state = -82;
        if (this.category == 2) {
            this.rowC = 0;
        } else if (this.category == 3) {
            this.rowC = 1;
        }
        this.firstVisible = 0;
        this.cursor = 0;
        this.visibleRows = 3;
        this.step = 0;
    }

    /**
     * Enters the buy list at the first row with three visible rows. It sets attackFlag to 1 and
     * calls showDialogText with the cursor and category, so text for the first item is ready
     * before the first paint.
     */
    private void openBuy() {
        this.attackFlag = 1;
        this.state = -121;
        this.firstVisible = 0;
        this.cursor = 0;
        this.visibleRows = 3;
        this.step = 0;
        showDialogText(this.cursor, this.category, 1);
    }

    private void openSell() {
        // The original category is kept in phaseTimer before categories 2 and 3 are folded into 2,
        // so both sell from the same equipment list.
        this.phaseTimer = this.category;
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
        selectRow(0);
    }

    /**
     * Opens the status view (state -70) with the host's selection and step reset to 0.
     */
    private void openStatus() {
        this.state = -70;
        this.host.selection = 0;
        this.step = 0;
    }

    /**
     * Clears the static keyPending flag on GameCanvas.
     */
    final void clearFlag() {
        GameCanvas.keyPending = false;
    }
}
