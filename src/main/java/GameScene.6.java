import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameData and keeps one scene's state in plain fields: the save store handle, menu and
 * battle cursors, cash, item lists and loaded images. The other game classes read and change these
 * fields directly.
 */
public final class GameScene extends GameData {
    RecordStore saveStore;
    GameCanvas host;
    Party party;
    /**
     * Scene state code; openMenu sets 110 or 111, enterGame sets -30 and resetGame sets -10.
     */
    byte state = 1;
    byte menuCursor = 0;
    byte stage;
    private byte step;
    byte phase;
    short timer;
    /**
     * Stays at -1 until changed elsewhere; enterGame starts a LoadTask only while it is still -1.
     */
    byte resourceState = -1;
    /**
     * Raw cash amount; addCash scales its argument by 100, while canAfford scales its price by
     * only 10.
     */
    int cash = 0;
    String[] menuItems;
    /**
     * Row drawn highlighted by drawMenu; -1 matches no row index, so no row is highlighted.
     */
    byte selectedItem = -1;
    private RecordStore settingsStore;
    Image[] comboSprites;
    private Image[][] itemIcons;
    private Image[] equipmentIcons;
    Image commandPanel = null;
    private Image cornerImage;
    /**
     * Seven item lists; hasItem expects each element to be an int[] whose index 1 holds the count.
     */
    Vector[] itemLists = {new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(),
            new Vector<>()};
    private byte frameDelay = 60;
    private byte waitTicks;
    public int keyCode;
    short[][] animFrames;
    short[][][] animParts;
    Image animImage;
    private byte animationType;
    private byte frameCount;
    byte messageTimer;
    byte[] recordData;
    private Image[] buffIcons;
    private int[][] barColors;
    private String[] statLabels;
    byte firstTarget;
    byte actorIndex;
    private byte turnPhase;
    private byte targetIndex;
    private byte targetSide;
    int unitCount;
    private short[][] debuffFrames;
    private short[][][] debuffParts;
    private Image debuffImage;
    private Image[] commandIcons;
    private boolean[] actedFlags;
    byte[][] battleData;
    byte messageStep;
    /**
     * Per-unit stat rows; drawUnitStats shows columns 0 to 5, and getMatchStatus compares column
     * 6.
     */
    private int[][] unitStats;
    boolean messageShown;
    String[][] itemNames;
    private byte buffFrame;
    /**
     * Rows 0-2 are pairs that give match status 2 and rows 3-5 are pairs that give status 1; each
     * row is {actor value, target value}.
     */
    private byte[][] matchupTable;

    // mode: 0 init, 1 read, 2 write, 3 delete save, 4 close, 5 delete all stores
    final byte[] accessSaveStore(int recordId, byte[] data, int mode) {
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
    private void renderSprite() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(comboSprites[0], 0, 0, 20);
    }

    /**
     * For each i it checks row i, which returns 2, before row i+3, which returns 1, so a pair
     * listed in both halves yields 2. Example: actor column 6 = 3, target = 5 and row 1 = {3,5}
     * gives 2; no match gives 0.
     */
    private byte getMatchStatus() {
        for (int i = 0; i < 3; i++) {
            if (unitStats[actorIndex][6] == matchupTable[i][0] && unitStats[targetIndex][6] == matchupTable[i][1]) {
                return 2;
            }
            if (unitStats[actorIndex][6] == matchupTable[i + 3][0] && unitStats[targetIndex][6] == matchupTable[i + 3][1]) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws nothing itself; it only changes animationType when the match status changes. Types
     * fall into groups by the status they show: {0,5,8} for 0, {1,3,7} for 1 and {2,4,6} for 2.
     * The new type depends on both the old group and the new status (e.g. 5 with status 2 becomes
     * 2, 2 with status 1 becomes 7), and frameCount restarts at 0.
     */
    private void drawMoveAnimation() {
        if (animationType != getMatchStatus()) {
            if ((animationType == 0 || animationType == 5 || animationType == 8) && getMatchStatus() == 2) {
                animationType = 2;
                frameCount = 0;
                return;
            }
            if ((animationType == 0 || animationType == 5 || animationType == 8) && getMatchStatus() == 1) {
                animationType = 1;
                frameCount = 0;
                return;
            }
            if ((animationType == 1 || animationType == 3 || animationType == 7) && getMatchStatus() == 2) {
                animationType = 4;
                frameCount = 0;
                return;
            }
            if ((animationType == 1 || animationType == 3 || animationType == 7) && getMatchStatus() == 0) {
                animationType = 5;
                frameCount = 0;
                return;
            }
            if ((animationType == 2 || animationType == 4 || animationType == 6) && getMatchStatus() == 0) {
                animationType = 8;
                frameCount = 0;
                return;
            }
            if ((animationType == 2 || animationType == 4 || animationType == 6) && getMatchStatus() == 1) {
                animationType = 7;
                frameCount = 0;
            }
        }
    }

    /**
     * Draws the current animation centred on the 240x320 screen at (120,160).
     */
    private void drawAnimation() {
        drawAnimationFrame(graphics, animImage, animFrames, animParts, 0, 120, 160, 0);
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
            drawPanel(20, 80 + i * 30, 200, 24);
            graphics.translate(0, -2);
            if (i == selectedItem) {
                drawOutlinedString(menuItems[i], 120, 85 + i * 30, 149853, 9830233, 1);
            } else {
                graphics.setColor(149853);
            }
            graphics.drawString(menuItems[i], 120, 85 + i * 30, 17);
            graphics.translate(0, 2);
        }
    }

    /**
     * Ids above 14 are stored in list 1 with 15 taken off, so id 17 is looked up as local id 2
     * there. A missing entry is false even when count is 0.
     */
    final boolean hasItem(int itemId, int count) {
        int unusedA = 0;
        int unusedB = 0;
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
        if ((index = findItemIndex(listIndex, itemId - offset)) == -1) {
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
            showMessage(new StringBuffer().append("\u83b7\u5f97\u73b0\u91d1").append(amount * 100).toString());
        } else {
            cash += amount * 100;
            showMessage(new StringBuffer().append("\u5931\u53bb\u73b0\u91d1").append(-amount * 100).toString());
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
        StringBuffer buffer = new StringBuffer().append("\u83b7\u5f97           ");
        byte id = (byte) itemId;
        showMessage(buffer.append(itemNames[1][id]).append(count).append("\u4e2a").toString());
        return 1;
    }

    /**
     * Clears the scene counters and switches the host to mode 5 with an 80 delay. Resource loading
     * is started only on the first entry, while resourceState is still -1.
     */
    final void enterGame() {
        phase = 0;
        stage = 0;
        step = 0;
        menuCursor = 0;
        System.gc();
        state = -30;
        host.reset();
        host.setMode(5);
        host.delay = 80;
        if (resourceState == -1) {
            new LoadTask(this, 1);
        }
        timer = 0;
    }

    /**
     * Shows again whatever message showMessage last stored on the host, if there is one.
     */
    private void showPendingHint() {
        if (host.pendingHint != null) {
            showHint(host.pendingHint);
        }
    }

    /**
     * Loads nine images, /zhuangbei/0.png to /zhuangbei/8.png, replacing the earlier array.
     */
    final void loadEquipmentIcons() {
        equipmentIcons = null;
        equipmentIcons = new Image[9];
        for (int i = 0; i < equipmentIcons.length; i++) {
            equipmentIcons[i] = host.loadImage(new StringBuffer().append("/zhuangbei/").append(i).append(".png").toString());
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
            itemIcons[0][i] = host.loadImage(new StringBuffer().append("/item/0_").append(i).append(".png").toString());
        }
        for (int i = 0; i < 11; i++) {
            itemIcons[1][i] = host.loadImage(new StringBuffer().append("/item/1_").append(i).append(".png").toString());
        }
    }

    // type 0 opens the system menu, any other value the inventory menu
    final void openMenu(byte type) {
        // Type 0 builds the four-entry system menu (state 110). Any other type builds the
        // three-entry menu (state 111) and saves the party's mode first so it can be restored
        // later.
        menuCursor = 0;
        timer = 0;
        if (type == 0) {
            menuItems = new String[]{"\u4fdd  \u5b58  \u6e38  \u620f", "\u6e38  \u620f  \u5e2e  \u52a9",
                    " \u58f0      \u97f3", "\u56de  \u4e3b  \u83dc  \u5355"};
            state = 110;
            return;
        }
        menuItems = new String[]{"\u88c5  \u5907", "\u9053  \u5177", "\u6cd5  \u672f"};
        state = 111;
        party.previousMode = party.mode;
        loadInventory();
        showMenuPage(0);
        host.menuPage = 0;
        host.menuRow = 0;
    }

    private void resetGame() {
        phase = 0;
        stage = 0;
        step = 0;
        menuCursor = 0;
        host.fadeTimer = 30;
        state = -10;
        System.gc();
    }

    /**
     * Resets the hint and message timers and stores the text on the host, where showPendingHint
     * picks it up.
     */
    final void showMessage(String message) {
        party.hintTimer = 30;
        messageTimer = 20;
        messageStep = 0;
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
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()))).readByte();
            for (byte i = 0; i < index; i++) {
                stream.skip(stream.readShort());
            }
            data = new byte[stream.readShort()];
            stream.read(data);
            stream.close();
        } catch (Exception e) {}
        return data;
    }

    /**
     * The resource starts with a short byte count followed by the data itself; any failure returns
     * null.
     */
    final byte[] readDataFile(String name) {
        byte[] data = null;
        try {
            DataInputStream stream;
            data = new byte[(stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(name).toString()))).readShort()];
            stream.read(data);
        } catch (Exception e) {}
        return data;
    }

    /**
     * Sections are entries of the packed resource named "4".
     */
    final byte[] loadSection(int index) {
        return readPackedEntry("4", index);
    }

    // 0: both soft keys, 1: left only, 2: right only
    final void drawSoftKeys(int mode) {
        // Case 0 falls through into case 2 on purpose, so it draws the left key at the left edge
        // and then the right key anchored TOP|RIGHT at x=240.
        switch (mode) {
            case 0:
                graphics.drawImage(host.softKeyImages[0], 0, 303, 20);
            case 2:
                graphics.drawImage(host.softKeyImages[1], 240, 303, 24);
                break;
            case 1:
                graphics.drawImage(host.softKeyImages[0], 0, 303, 20);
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
        if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * Loads the command panel image and seven icons, /zhiling/0.png to /zhiling/6.png.
     */
    final void loadCommandIcons() {
        commandPanel = null;
        commandPanel = host.loadImage("/war/zhiling1.png");
        commandIcons = null;
        commandIcons = new Image[7];
        for (int i = 0; i < commandIcons.length; i++) {
            commandIcons[i] = host.loadImage(new StringBuffer().append("/zhiling/").append(i).append(".png").toString());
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
            graphics.drawString(statLabels[i], 134, 40 + i * 20, 20);
        }
        drawStatBar(156, 55, unitStats[unit][0], unitStats[unit][1], 0, 54);
        drawStatBar(156, 75, unitStats[unit][2], unitStats[unit][3], 1, 54);
        drawNumber(graphics, 162, 44,
                new StringBuffer().append(String.valueOf(unitStats[unit][0])).append("/").append(String.valueOf(unitStats[unit][1]))
                .toString());
        drawNumber(graphics, 162, 64,
                new StringBuffer().append(String.valueOf(unitStats[unit][2])).append("/").append(String.valueOf(unitStats[unit][3]))
                .toString());
        drawNumber(graphics, 166, 86, String.valueOf(unitStats[unit][4]));
        drawNumber(graphics, 166, 106, String.valueOf(unitStats[unit][5]));
    }

    /**
     * Gets the DirectGraphics wrapper on first use. It then draws three nested rectangles and the
     * corner image four times: as-is at bottom-left, flipped horizontally at bottom-right (8192),
     * flipped both ways at top-left (24576) and rotated 180 at top-right. The corners assume the
     * image is 10 pixels wide.
     */
    final void drawPanel(int x, int y, int width, int height) {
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
        graphics.drawImage(cornerImage, x, y + 15 + height - 24, 20);
        directGraphics.drawImage(cornerImage, x + width - 10, y + 15 + height - 24, 20, 8192);
        directGraphics.drawImage(cornerImage, x, y, 20, 24576);
        directGraphics.drawImage(cornerImage, x + width - 10, y, 20, 180);
    }

    /**
     * Wraps from below firstTarget to the last unit. Example: firstTarget 3, unitCount 6 moves 3
     * to 5.
     */
    private void prevTarget() {
        targetIndex--;
        if (targetIndex < firstTarget) {
            targetIndex = (byte) (unitCount - 1);
        }
    }

    /**
     * Wraps past the last unit back to firstTarget. Example: with firstTarget 3 and unitCount 6, 5
     * moves to 3.
     */
    private void nextTarget() {
        targetIndex++;
        if (targetIndex > (byte) (unitCount - 1)) {
            targetIndex = firstTarget;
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
            buffIcons[i] = host.loadImage(new StringBuffer().append("/buff/").append(i).append(".png").toString());
        }
        buffFrame = 0;
        debuffImage = host.loadImage("/buff/debuff.png");
        byte[] data = loadResource("/buff/debuff.data");
        readPos = 0;
        debuffFrames = readFrameTable(data);
        debuffParts = readFramePartTable(data);
    }
}
