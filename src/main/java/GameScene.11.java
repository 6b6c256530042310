/*
 * Draws the item, shop-price and equipment-forging list screens and a map overview into the shared
 * `graphics`, and loads the tables behind them from the "dazhuang" record store and from packed
 * resource files. The list screens read tables filled by `loadTableSet` (prices, names, recipes,
 * equipment kinds, levels and stats), so those sets must be loaded before anything is drawn.
 * Player holdings live in `itemLists` as vectors of int arrays whose element 0 is an item id.
 * `cursor` and `firstVisible` are the scroll state shared by `clampCursor` and the equipment
 * detail panel. `initRandomSlots` separately builds a three-cell board from `randomTable` and
 * `raceProgress`.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameUtil {

    RecordStore recordStore;
    GameCanvas host;
    Party party;

    byte step  = 0;
    byte mode;
    short blinkTimer;
    byte selectedUnit = -1;

    String[] menuItems;
    private RecordStore dataStore;
    Image[] icons;
    private Image[][] itemIcons;
    private Image[] skillIcons;
    private Image background3;
    Image bgImage = null;
    /**
     * Seven holding lists; each entry is an int[] with the item id at [0] and, as the forge screen
     * reads it for list 1, the owned count at [1]. Lists 3, 5 and 6 are replaced wholesale by
     * `loadVector` rather than edited in place.
     */
    Vector[] itemLists = new Vector[]{new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};

    Image background;
    private Image[] buffIcons;

    /**
     * Index of the top visible row; `clampCursor` only ever moves it up to the cursor, never down.
     */
    int firstVisible;
    int cursor;
    short[][] frameLayer;
    short[][][] frameLayerTwo;
    Image background2;
    private Image[] pointerImages;
    private String dataName;
    byte battleFlag;
    byte animPhase;

    byte[][] heroTable;
    byte[] levels;
    short[][] shortTable;
    short[] experience;
    private Image changeImage;
    byte[] portraitIndex;
    int[][] bonusStats;

    private byte[] heroBytesA;
    private byte[][] classGrowth;
    private byte[] heroBytesC;
    private short[] costTable;
    private short[] heroShortsB;
    private int[] expThresholds;
    private short[][] bounds;
    private short[][][] heroShortCube;
    private String[] classNames;
    private short[][][] magicCube;
    private byte[][][][] magicLayers;
    private byte[][] magicBytesB;
    private byte[] magicBytesA;
    private byte[] magicBytesC;
    private short[][] damageTable;
    private short[][] magicGridB;
    private String[][] dialogueLabels;
    String[] magicNames;
    byte[] classLevels;

    byte effectType;
    byte effectValue;
    short[][] currentStats;
    Image effectImage;
    short[][] frames2;
    short[][][] frameSequence;

    private byte[][][] itemQuads;
    private byte[][] equipIds;
    private int[][] prices;
    String[][] itemNames;
    private String[][] dialogTexts;

    private byte itemTab;

    private byte activeIndex;
    short[][] equipGrid;
    private byte[] equipBytesC;
    private byte[] equipKinds;
    private byte[] equipLevel;
    private int[][] equipStats;
    private short[][] bonusTable;

    byte[] mapIndex;
    short[][][] eventData;
    short[][][] mapMarkers;
    String[][] dialogText;
    short[][][] mapLabelPos;

    private short[][] shadowBounds;
    private short[][][] shadowTileAttrs;

    private byte aiBytesA;
    private byte rollCount;
    private byte maxRolls;
    private byte[] pickedUnits;
    private byte rollCounter;
    private byte raceProgress;
    private byte[][] randomTable;
    private int[][] boardCells;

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
        byte index = (byte) first;
        // Example on tab 0 with first = 11: row 11 shows entry 11, and row 12 shows entry 13
        // because `index` jumps over 12, after which every later row stays one entry ahead.
        while (row < first + visibleRows && row < names[tab].length - skip) {
            if (row == selected) {
                drawSprite(graphics, background2, frameLayer, frameLayerTwo, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
            }
            if (tab == 0 && index == 12) {
                index++;
            }
            drawOutlinedText(names[tab][index], 114, 92 + (row - first) * 20 + 1, 16777215, 0, 1);
            graphics.drawString(String.valueOf(prices[tab][index]), 190, 112 + (row - first) * 20 - 1, 40);
            graphics.drawImage(itemIcons[tab][index], 38, 112 + (row - first) * 20 - 1, 36);
            row++;
            index++;
        }
    }

    /**
     * Lists the equipment made by each recipe in `recipes[tab]`: its name, its level followed by a
     * fixed suffix, and an icon chosen by equipment kind. For the selected row it also shows the
     * recipe's materials: `itemQuads[recipe][0]` holds material ids in list 1 and
     * `itemQuads[recipe][1]` holds the amounts required. The footer label and stat both use
     * `recipes[tab][selected]`, so `selected` must be a valid index even when that row is scrolled
     * out of view.
     */
    private void drawForgeList(int tab, int x, int y, int visibleRows, int first, int selected, byte[][] recipes) {
        graphics.setColor(0);
        for (byte row = (byte) first; row < first + visibleRows && row < recipes[tab].length; row++) {
            if (row == selected) {
                drawSprite(graphics, background2, frameLayer, frameLayerTwo, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
                // Material rows start at y = 191 and step 24 pixels, independent of the list
                // scroll.
                for (int i = 0; i < itemQuads[recipes[tab][selected]][0].length; i++) {
                    graphics.drawImage(itemIcons[1][itemQuads[recipes[tab][selected]][0][i]], 40, 194 + i * 24 - 3, 36);
                    graphics.drawString(itemNames[1][itemQuads[recipes[tab][selected]][0][i]], 106, 172 + i * 24, 17);
                }
                // owned / required amount of each material, red when short
                for (int i = 0; i < itemQuads[recipes[tab][selected]][0].length; i++) {
                    int slot;
                    // An owned count is looked up through `findItemSlot` in list 1. The colour is
                    // black only when the slot exists and its count meets the requirement. For
                    // example, owning 3 of a material that needs 5 draws "3  /  5" in red.
                    if ((slot = findItemSlot(1, itemQuads[recipes[tab][selected]][0][i])) != -1
                            && ((int[]) itemLists[1].elementAt(slot))[1] >= itemQuads[recipes[tab][selected]][1][i]) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16711680);
                    }
                    if (slot == -1) {
                        graphics.drawString(new StringBuffer().append(String.valueOf(0)).append("  /  ")
                                .append(String.valueOf(itemQuads[recipes[tab][selected]][1][i])).toString(), 200, 194 + i * 24 - 4, 40);
                    } else if (((int[]) itemLists[1].elementAt(slot))[1] >= itemQuads[recipes[tab][selected]][1][i]) {
                        graphics.drawString(new StringBuffer()
                                .append(String.valueOf(((int[]) itemLists[1].elementAt(slot))[1])).append("  /  ")
                                .append(String.valueOf(itemQuads[recipes[tab][selected]][1][i])).toString(), 200, 194 + i * 24 - 4, 40);
                    } else if (((int[]) itemLists[1].elementAt(slot))[1] < itemQuads[recipes[tab][selected]][1][i]) {
                        graphics.drawString(new StringBuffer()
                                .append(String.valueOf(((int[]) itemLists[1].elementAt(slot))[1])).append("  /  ")
                                .append(String.valueOf(itemQuads[recipes[tab][selected]][1][i])).toString(), 200, 194 + i * 24 - 4, 40);
                    }
                    graphics.setColor(0);
                    graphics.drawString(String.valueOf(itemQuads[recipes[tab][selected]][1][i]), 200, 194 + i * 24 - 4, 40);
                }
            }
            // The name, level and icon are drawn for every visible row, after any highlight, so
            // they paint over it.
            drawOutlinedText(itemNames[2][recipes[tab][row]], 114, 91 + (row - first) * 20 + 2, 16777215, 0, 1);
            graphics.drawString(new StringBuffer().append(String.valueOf(equipLevel[recipes[tab][row]])).append("\u7ea7").toString(), 190,
                    112 + (row - first) * 20 - 1, 40);
            graphics.drawImage(skillIcons[equipKinds[recipes[tab][row]]], 38, 112 + (row - first) * 20 - 2, 36);
        }
        // Tab 0 pairs with stat column 0 and tab 1 with column 1 of `equipStats`, so only tabs 0
        // and 1 are valid here.
        String[] labels = {"\u653b\u51fb\u529b :", "\u9632\u5fa1\u529b :"};
        graphics.drawString(labels[tab], 76, 250, 36);
        drawNumber(graphics, 139, 238, String.valueOf(equipStats[recipes[tab][selected]][tab]));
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
                    drawSprite(graphics, background2, frameLayer, frameLayerTwo, 17, 132, 86 + (row - first) * 20 + 160 - 145, 0);
                }
                // The id comes from element [0] of the held entry and indexes the name, price and
                // icon tables for this tab.
                byte id = (byte) ((int[]) lists[tab].elementAt(row))[0];
                drawOutlinedText(names[tab][id], 114, 91 + (row - first) * 20 + 2, 16777215, 0, 1);
                // Resale is a quarter of the list price with integer division; for example, a
                // price of 100 shows 25, and a price of 3 shows 0.
                graphics.drawString(String.valueOf(prices[tab][id] / 4), 190, 114 + (row - first) * 20 - 4, 40);
                if (tab != 0 && tab != 1) {
                    if (tab == 2) {
                        graphics.drawImage(skillIcons[equipKinds[id]], 38, 112 + (row - first) * 20 - 2, 36);
                    }
                } else {
                    graphics.drawImage(itemIcons[tab][id], 38, 112 + (row - first) * 20 - 2, 36);
                }
            }
            // Tabs 0 and 1, and equipment ids 31 to 33, show the party info window instead of the
            // equipment panel.
            if (tab == 0 || tab == 1 || tab == 2 && (((int[]) itemLists[2].elementAt(cursor))[0] == 31
                    || ((int[]) itemLists[2].elementAt(cursor))[0] == 32
                    || ((int[]) itemLists[2].elementAt(cursor))[0] == 33)) {
                party.infoWindow.draw(graphics);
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
            graphics.drawString(wearerNames[wearer], 104, 187, 36);
            graphics.drawString(new StringBuffer().append(equipLevel[((int[]) itemLists[2].elementAt(cursor))[0]]).append(" \u7ea7")
                    .toString(), 196, 187, 40);
            // Ids up to 10 show stat column 0 at the upper number position; higher ids show column
            // 1 one row lower.
            if (((int[]) itemLists[2].elementAt(cursor))[0] <= 10) {
                drawNumber(graphics, 134, 195, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(cursor))[0]][0]));
                return;
            }
            drawNumber(graphics, 134, 213, String.valueOf(equipStats[((int[]) itemLists[2].elementAt(cursor))[0]][1]));
        } else {
            graphics.drawString(new StringBuffer().append("\u6ca1\u6709\u4efb\u4f55").append(tabNames[tab]).toString(), 120, 120,
                    17);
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
        loadShortGrid(shortTable, 10);
        short[] experience = this.experience;
        int recordIndex = 11;
        short[] values = experience;
        GameScene scene = this;

        // record 11 holds the values as one '#'-separated string
        try {
            scene.dataStore = RecordStore.openRecordStore("dazhuang", true);
            byte[] record = scene.dataStore.getRecord(11);
            scene.dataStore.closeRecordStore();

            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream dataStream;
            String text = (dataStream = new DataInputStream(stream)).readUTF();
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
     * reference now sees an empty list. It then refills `currentStats` in place from record 7.
     */
    final void reloadShopList() {
        itemLists[3].removeAllElements();
        itemLists[3] = loadVector(6);
        loadShortGrid(currentStats, 7);
    }

    /**
     * Each `.data` file is read with the shared `readPos` cursor: parts first, then frames, in the
     * order they are laid out.
     */
    private void loadSpriteSheets() {
        bgImage = host.loadImage("/saigou/saigou.png");
        byte[] bytes = loadResource("/saigou/saigou.data");
        // The cursor must return to 0 before each new byte array, because the earlier read left it
        // at the end of the previous file.
        readPos = 0;
        shadowBounds = readSpriteParts(bytes);
        shadowTileAttrs = readSpriteFrames(bytes);
        effectImage = host.loadImage("/npc/12.png");
        byte[] bytes2 = loadResource("/npc/12.data");
        readPos = 0;
        frames2 = readSpriteParts(bytes2);
        frameSequence = readSpriteFrames(bytes2);
    }


    /**
     * Resets lists 0 to 2 and then calls `addItem` on list 0 for ids 0, 1, 4 and 5, each with 5.
     * Equipment and materials start empty.
     */
    final void clearItemLists() {
        itemLists[0].removeAllElements();
        itemLists[1].removeAllElements();
        itemLists[2].removeAllElements();
        addItem(0, 0, 5);
        addItem(0, 1, 5);
        addItem(0, 4, 5);
        addItem(0, 5, 5);
    }

    /**
     * Drops these image references, including the static `GameData.bgImages`. Any draw that uses
     * them afterwards needs the images loaded again first.
     */
    private void releaseImages() {
        icons = null;
        pointerImages = null;
        bgImage = null;
        buffIcons = null;
        background = null;
        changeImage = null;
        GameData.bgImages = null;
    }


    /**
     * Draws the map selected by `mapIndex[party.partyIndex]`, offset by (25, 30) plus the given
     * offsets. Rooms come first, then markers, then white labels anchored TOP|LEFT (20).
     */
    private void drawMapLayers(int offsetX, int offsetY) {
        // Each room row holds x, y, width and height at indexes 1 to 4. A 2-pixel border comes
        // from filling the full rectangle in the first colour, then an inset that is 4 smaller in
        // each dimension. Rows are drawn from last to first, so earlier rows paint on top.
        for (byte layer = (byte) (eventData[mapIndex[party.partyIndex]].length - 1); layer > -1; layer--) {
            graphics.setColor(3133405);
            graphics.fillRect(eventData[mapIndex[party.partyIndex]][layer][1] + 25 + offsetX, eventData[mapIndex[party.partyIndex]][layer][2] + 30 + offsetY, eventData[mapIndex[party.partyIndex]][layer][3], eventData[mapIndex[party.partyIndex]][layer][4]);
            graphics.setColor(77113);
            graphics.fillRect(eventData[mapIndex[party.partyIndex]][layer][1] + 2 + 25 + offsetX, eventData[mapIndex[party.partyIndex]][layer][2] + 2 + 30 + offsetY, eventData[mapIndex[party.partyIndex]][layer][3] - 4, eventData[mapIndex[party.partyIndex]][layer][4] - 4);
        }

        int top = offsetY + 30;
        int left = offsetX + 25;
        GameScene scene = this;


        // Markers are 10 by 10 cells. Type 1 keeps a 6-pixel-high inner strip 2 pixels down, and
        // type 0 keeps a 6-pixel-wide strip 2 pixels right. Marker rows of any other type are not
        // drawn.
        for (byte layer = (byte) (scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]].length - 1); layer > -1; layer--) {
            if (scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][0] == 1) {
                graphics.setColor(3133405);
                graphics.fillRect(scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][1] + left, scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][2] + top, 10, 10);
                graphics.setColor(77113);
                graphics.fillRect(scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][1] + left, scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][2] + 2 + top, 10, 6);
            } else if (scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][0] == 0) {
                graphics.setColor(3133405);
                graphics.fillRect(scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][1] + left, scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][2] + top, 10, 10);
                graphics.setColor(77113);
                graphics.fillRect(scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][1] + 2 + left, scene.mapMarkers[scene.mapIndex[scene.party.partyIndex]][layer][2] + top, 6, 10);
            }
        }
        graphics.setColor(16777215);
        // The labels are indexed in parallel with `mapLabelPos`, so both must have the same length
        // for each map.
        for (int i = 0; i < dialogText[mapIndex[party.partyIndex]].length; i++) {
            graphics.drawString(dialogText[mapIndex[party.partyIndex]][i], mapLabelPos[mapIndex[party.partyIndex]][i][0] + 25 + offsetX, mapLabelPos[mapIndex[party.partyIndex]][i][1] + 30 + offsetY, 20);
        }
    }

    /**
     * Builds `boardCells` as three rows of {slot, value, x, 150}. The value is drawn from
     * `randomTable[4]`, and each x is `randomTable[0][i] + 100`, giving 65, 119 and 175.
     * `randomTable[2][raceProgress]` gives the number of filled slots, so `raceProgress` must be 0
     * to 2. Unfilled slots keep -1.
     */
    private void initRandomSlots() {
        pickedUnits  =  null;
        pickedUnits = new byte[2];
        randomTable = null;
        randomTable = new byte[][]{{-35, 19, 75}, {8, 13, 25}, {1, 1, 1}, {6, 4, 2}, {1}};
        boardCells = null;
        boardCells = new int[3][4];
        rollCounter = 0;
        GameScene scene = this;
        byte[] bs = new byte[3];
        for (byte i = 0; i < bs.length; ++i) {
            bs[i] = -1;
        }
        // draw distinct random values for the active slots
        for (byte i = 0; i < scene.randomTable[2][scene.raceProgress]; ++i) {
            bs[ i] = scene.randomTable[4][GameCanvas.randomInt(scene.randomTable[4].length)];
            byte j = 0;

                // Whenever slot i equals an earlier slot, it is redrawn and the scan restarts from
                // j = 0. Slot i is therefore distinct from all earlier slots when the loop ends.
                while (j < i) {
                    while (bs[j] == bs[i]) {
                        bs[i] = scene.randomTable[4][GameCanvas.randomInt(scene.randomTable[4].length)];
                        j = 0;
                    }
                    ++j;
                }

        }
        // Swaps the last slot with slot 0 or 1. With one filled slot {v, -1, -1}, index 0 gives
        // {-1, -1, v} and index 1 leaves it as {v, -1, -1}.
        byte idx = (byte) GameCanvas.randomInt(2);
        byte v = bs[bs.length - 1];
        bs[bs.length - 1] = bs[idx];
        bs[idx] = v;
        byte[] cfg = bs;
        for (int i = 0; i < 3; ++i) {
            boardCells[i][0] = i;
            boardCells[i][1] = cfg[i];
            boardCells[i][2] = randomTable[0][i]+100;
            boardCells[i][3] = 150;
        }


                // The roll limit is 2 + raceProgress plus `randomInt(2 + raceProgress)`, so it
                // rises with progress.
                maxRolls = (byte) (GameCanvas.randomInt(2 + raceProgress) + 2 + raceProgress);

        rollCount = 0;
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
    final void loadTableSet(int set) {
        switch (set) {
            case 0: {
                byte[] data = readResource("zhujue");
                readPos = 0;
                heroBytesA = readByteArray(data);
                classGrowth = readByte2Array(data);
                heroBytesC = readByteArray(data);
                costTable = readShortArray(data);
                heroShortsB = readShortArray(data);
                expThresholds = readIntArray(data);
                bounds = readShortMatrix(data);
                heroShortCube = readShortCube(data);
                classNames = readStringArray(data);
                return;
            }
            case 1: {
                byte[] data = readResource("magic/magic");
                readPos = 0;
                magicCube = readShortCube(data);
                magicLayers = readByte4Array(data);
                magicBytesB = readByte2Array(data);
                magicBytesA = readByteArray(data);
                magicBytesC = readByteArray(data);
                damageTable = readShortMatrix(data);
                magicGridB = readShortMatrix(data);
                dialogueLabels = readStringTable(data);
                magicNames = readStringArray(data);
                return;
            }
            case 2: {
                byte[] data = readResource("item/item");
                readPos = 0;
                itemQuads = readByte3Array(data);
                equipIds = readByte2Array(data);
                prices = readIntMatrix(data);
                itemNames = readStringTable(data);
                dialogTexts = readStringTable(data);
                return;
            }
            case 3: {
                byte[] data = readResource("zhuangbei/zhuangbei");
                readPos = 0;
                equipBytesC = readByteArray(data);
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
    static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int fontIndex) {
        // These are `Graphics` anchors: 36 is BOTTOM|LEFT and 17 is TOP|HCENTER. `fontIndex`
        // selects the anchor, not a font.
        int[] fonts = {36, 17};
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, fonts[fontIndex]);
        graphics.drawString(text, x + 1, y, fonts[fontIndex]);
        graphics.drawString(text, x, y - 1, fonts[fontIndex]);
        graphics.drawString(text, x, y + 1, fonts[fontIndex]);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, fonts[fontIndex]);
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
        // The precedence is `((level * 255 / 10) << 24) | 0xffffff`. Level 5 gives 127 << 24 =
        // 0x7F000000 | 0xFFFFFF. Level 10 gives all bits set, and level 0 clears alpha entirely.
        int mask = level * 255 / 10 << 24 | 0xffffff;
        for (int index = 0; index < pixels.length; index++) {
            // This is a bitwise AND on the alpha byte, not a multiply. At level 5 an opaque pixel
            // (alpha 0xFF) becomes 0x7F, and alpha 0xC8 becomes 0x48. The colour bits are kept.
            pixels[index] &= mask;
        }
        Image result;
        return result = Image.createRGBImage(pixels, width, height, true);
    }
}
