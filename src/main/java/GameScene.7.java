/*
 * Runs one battle and menu scene on a MIDP device: it keeps per-unit battle tables, the seven item
 * tabs and a rotating ring of seven battle commands. Data is saved to the "dazhuang" RecordStore
 * as a UTF string of '#'-terminated numbers, with '@' closing each row. initRecords must run
 * first, because every save overwrites a record through setRecord. Each frame, prepareTarget draws
 * the ring and handleKeyAction turns a key press into a slide animation or a command. Confirmed
 * commands write the unit's chosen action into unitData, then hand over to the next living party
 * member or to playTurn. The asset loaders reset readPos and then parse sprite parts and frames in
 * a fixed order from one buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameUtil {
    /**
     * When 1, confirming the flee command (ring command 5) only shows a refusal message, and the
     * turn does not advance.
     */
    byte fleeBlocked = 0;
    GameCanvas host;
    /**
     * The ring commands overwrite this with negative codes: command 0 sets -72, command 1 sets
     * -80, command 2 sets -76 and command 6 sets -89.
     */
    byte state = 1;
    byte step = 0;
    byte mode;
    private byte levelIndex;
    /**
     * While the ring is at rest, prepareTarget draws the blink overlay only on frames where this
     * value is a multiple of 3; command 6 sets it to 6.
     */
    short blinkTimer;
    byte selectedUnit = -1;
    private RecordStore dataStore;
    private Image[][] itemIcons;
    private Image backgroundImage;
    private Image[] colorImages;
    private Image background3;
    private Image overlayImage;
    Image bgImage = null;
    private Image arrowImage;
    /**
     * Seven tabs, each a Vector of int[]{itemId, count}. addItem merges, so an itemId appears at
     * most once per tab. Tab 0 holds item 14, which command 6 uses up; tab 3 feeds command 1's
     * list.
     */
    Vector[] itemLists = { new Vector(), new Vector(), new Vector(), new Vector(),
            new Vector(), new Vector(), new Vector() };
    byte visibleRows = 4;
    public int keyCode;
    private byte animIndex;
    private byte animStep;
    byte[] flagBytes;
    byte category;
    byte unitCount;
    byte currentUnit2;
    private byte nextUnit;
    private byte bufferCount;
    private byte actionCount;
    int enemyCount;
    private short[][] debuffTable;
    private int[][] unitStats;
    private short[][][] debuffLayers;
    private Image debuffIcon;
    private byte phase;
    int firstVisible;
    int cursor;
    short[][] frameLayer;
    short[][][] frameLayerTwo;
    Image background2;
    private Image[] pointerImages;
    /**
     * Index of the command shown at ring position 0, the top. Position i shows command (anim + i)
     * mod 7.
     */
    private byte anim;
    /**
     * Seven ring positions relative to the centre (120, 134), scaled to 80% on first use.
     */
    private byte[][] orbitOffsets;
    /**
     * For each position, the vector from its neighbour to itself; handleKeyAction fills it in and
     * prepareTarget scales it by orbitTimer/3 to slide the icons.
     */
    private short[][] orbitDeltas;
    /**
     * Counts down from 3 after a rotation key. Because prepareTarget decrements it before drawing,
     * the slide is drawn at 2/3, then 1/3, then 0 of each delta.
     */
    private byte orbitTimer;
    private byte anim2;
    /**
     * Indexed by anim. When the entry is true and the ring is at rest, the top icon blinks.
     */
    private boolean[] enabledFlags;
    private short[][] unitPositions;
    byte[][] unitData;
    private String dataName;
    byte animPhase;
    short[] valueTable;
    private Image changeImage;
    byte inShop;
    private byte levelSource;
    byte subState;
    private byte actionMode;
    private byte attackFlag;
    private byte itemTab;
    /**
     * Per party unit, the 25% boost that command 4 added to unitStats[unit][5], kept so that the
     * back key can subtract it again.
     */
    short[] damageDealt;
    /**
     * attackTable[unit][1][k] is a countdown and attackTable[unit][0][k] is the value it keeps
     * alive; tickUnitTimers steps both and drawUnitEffects reads the countdowns.
     */
    short[][][] attackTable;
    private short[][] bonusTable;

    /**
     * Draws each digit from the sprite strip colorImages[kind]; digit d's cell starts at x = d *
     * cell width. Kind 3 uses 13x18 cells anchored TOP|LEFT. Other kinds use 11x13 cells anchored
     * by sizes[sizeIndex], where 24 is TOP|RIGHT and 40 is BOTTOM|RIGHT. For "12" with kind 0, '1'
     * is taken from x 11 and drawn at x, and '2' from x 22 and drawn at x + 11.
     */
    private void drawNumber(Graphics graphics, int x, int y, String text, int kind, int sizeIndex) {
        int[] sizes = { 24, 40 };
        int offset = 0;
        for (int index = 0; index < text.length(); index++) {
            char charAt;
            if ((charAt = text.charAt(index)) >= '0' && charAt <= '9') {
                int digit = Integer.parseInt(
                        text.substring(index, index + 1));
                if (kind == 3) {
                    graphics.drawRegion(colorImages[kind],
                            digit * 13, 0, 13, 18, 0, x + offset, y, 20);
                } else {
                    graphics.drawRegion(colorImages[kind],
                            digit * 11, 0, 11, 13, 0, x + offset, y, sizes[sizeIndex]);
                }
            } else if (charAt == '-') {
                // The minus glyph is an 8x9 cell at strip x 80, and it is always anchored TOP|LEFT
                // whatever sizeIndex is.
                graphics.drawRegion(colorImages[kind], 80, 0, 8, 9, 0, x + offset, y, 20);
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
            Exception e = ex;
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
                int[] values = (int[]) (int[]) vector.elementAt(index);
                for (byte j = 0; j < values.length; j++) {
                    buffer.append(
                            new StringBuffer().append(values[j]).append("#").toString());
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            // The store is opened and closed around each single write, so the dataStore field
            // never stays open between calls.
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn;
            String text = (dataIn = new DataInputStream(stream)).readUTF();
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
            dataStore.closeRecordStore();
        } catch (Exception ex) {
            Exception e = ex;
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
                            new StringBuffer().append(grid[row][col]).append("#").toString());
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
                            new StringBuffer().append(grid[row][col]).append("#").toString());
                }
                buffer.append("@");
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(12, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn;
            String text = (dataIn = new DataInputStream(stream)).readUTF();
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
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
            ByteArrayInputStream stream = new ByteArrayInputStream(recordBytes);
            DataInputStream dataIn;
            String text = (dataIn = new DataInputStream(stream)).readUTF();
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
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
            DataInputStream dataIn;
            String text = (dataIn = new DataInputStream(stream)).readUTF();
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
                        new StringBuffer().append(bytes[index]).append("#").toString());
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeUTF(buffer.toString());
            byte[] encoded = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(recordId, encoded, 0, encoded.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
                        new StringBuffer().append(shorts[index]).append("#").toString());
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(stream)).writeUTF(buffer.toString());
            byte[] bytes = stream.toByteArray();
            dataStore = RecordStore.openRecordStore("dazhuang", true);
            dataStore.setRecord(11, bytes, 0, bytes.length);
            dataStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            Exception e = ex;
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
        if ((found = calcCost(tab, itemId)) == -1) {
            itemLists[tab]
                    .addElement(new int[] { itemId, count });
            return;
        }
        ((int[]) (int[]) itemLists[tab]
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
        if ((found = calcCost(tab, itemId)) == -1) {
            return 0;
        }
        return ((int[]) (int[]) itemLists[tab]
                .elementAt(found))[1];
    }

    // Returns the index of the entry holding itemId in the given tab, or -1.
    private int calcCost(int tab, int itemId) {
        // Searches from the end of the tab. Because addItem never adds a duplicate, the first
        // match found is the only one.
        for (int index = itemLists[tab].size() - 1; index >= 0; index--) {
            if (itemId == ((int[]) (int[]) itemLists[tab].elementAt(index))[0]) {
                return index;
            }
        }
        return -1;
    }

    public final void removeItem(int tab, int itemId, int count) {
        int found;
        // Subtracts the count and removes the entry once fewer than 1 remain, so removing more
        // than is held drops the entry. An item that is absent is left as it is.
        if ((found = calcCost(tab, itemId)) != -1 && (((int[]) (int[]) itemLists[tab].elementAt(found))[1] -= count) < 1) {
            itemLists[tab].removeElementAt(found);
        }
    }

    /**
     * Anchor 17 is TOP|HCENTER. Type 0 draws two copies through directGraphics with different
     * transform arguments. Type 1 draws a plain copy at the first point and a transformed copy at
     * the second. Any other type draws nothing.
     */
    final void drawBattleArrow(int type, int x1, int y1, int x2, int y2) {
        switch (type) {
            case 0:
                directGraphics.drawImage(overlayImage, x1, y1, 17,
                        270);
                directGraphics.drawImage(overlayImage, x2, y2, 17, 90);
                return;
            case 1:
                graphics.drawImage(overlayImage, x1, y1, 17);
                directGraphics.drawImage(overlayImage, x2, y2, 17, 8192);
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
        for (int unit = 0; unit < enemyCount; unit++) {
            if (attackTable[unit][1][1] != 0) {
                drawFrame(graphics, debuffIcon,
                        debuffTable, debuffLayers,
                        unitData[unit][0] + unitData[unit][0],
                        unitPositions[unit][0],
                        unitPositions[unit][1], 0);
            }
            if (attackTable[unit][1][3] != 0) {
                drawFrame(graphics, debuffIcon,
                        debuffTable, debuffLayers,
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
    private void tickUnitTimers(int op, int unit) {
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
        background2 = host.loadImage("/jiemian/menu.png");
        byte[] bytes = loadResource("/jiemian/menu.data");
        // readPos must be reset before parsing, because the part table and the frame table are
        // read one after another from the same buffer.
        readPos = 0;
        frameLayer = readSpriteParts(bytes);
        frameLayerTwo = readSpriteFrames(bytes);
    }

    final void loadMonsterAssets(int id) {
        // Slot 4 works as a cache: once its image is loaded, later calls return at once.
        if (GameData.images[4] != null) {
            return;
        }
        byte[] bytes = loadResource("/war/mon.data");
        readPos = 0;
        GameData.tileFrames[4] = readSpriteParts(bytes);
        GameData.animations[4] = readSpriteFrames(bytes);
        GameData.animationSets[4] = readSpriteFrames(bytes);
        GameData.images[4] =
                host.loadImage("/war/mon.png");
    }

    /**
     * On first use, builds the seven ring positions and scales them to 80% with truncating
     * division: (39,-31) becomes (312/10, -248/10) = (31,-24). After that, every call steps the
     * slide timer and draws all seven icons.
     */
    private void prepareTarget() {
        GameScene scene = this;
        if (null == scene.orbitOffsets) {
            scene.orbitOffsets = new byte[][] { { 0, -50 }, { 39, -31 }, { 48, 12 }, { 21, 45 }, {
                    -21, 45
            }, { -48, 12 }, { -39, -31 } };
            // Scale the ring offsets down to 80%.
            for (int i = 0; i < scene.orbitOffsets.length; i++) {
                scene.orbitOffsets[i][0] = (byte) ((scene.orbitOffsets[i][0] << 3) / 10);
                scene.orbitOffsets[i][1] = (byte) ((scene.orbitOffsets[i][1] << 3) / 10);
            }
            scene.orbitDeltas = new short[scene.orbitOffsets.length][2];
        }
        int length = orbitOffsets.length;
        if (orbitTimer > 0) {
            orbitTimer--;
        }
        anim2 = anim;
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
            // bgImage overlay 2 pixels lower, on every third blinkTimer value.
            if (orbitTimer == 0 && i == 0 && enabledFlags[anim]) {
                graphics.drawImage(pointerImages[anim2],
                        120 + orbitOffsets[i][0] + dx, 134 + orbitOffsets[i][1] + dy, 17);
                if (blinkTimer % 3 == 0) {
                    graphics.drawImage(bgImage,
                            120 + orbitOffsets[i][0] + dx, 136 + orbitOffsets[i][1] + dy, 17);
                }
            } else {
                graphics.drawImage(pointerImages[anim2],
                        120 + orbitOffsets[i][0] + dx, 134 + orbitOffsets[i][1] + dy, 17);
            }
            // anim2 wraps through all seven commands, so after the loop it equals anim again;
            // handleKeyAction relies on this when it dispatches on anim2.
            if (++anim2 > length - 1) {
                anim2 = 0;
            }
        }
    }

    private void handleKeyAction() {
        int length = orbitOffsets.length;
        // For keyCode -3, each position's delta points from position i-1, wrapping to the last
        // position, and anim goes down by one. Position i now shows the command that was at i-1,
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
            if (--anim < 0) {
                anim = (byte) (length - 1);
            }
            anim2 = anim;
            return;
        }
        // keyCode -4 is the mirror case: each delta points from position i+1, wrapping to 0, and
        // anim goes up by one with wrap-around.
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
            if (++anim > length - 1) {
                anim = 0;
            }
            anim2 = anim;
            return;
        }
        if (isConfirmKey()) {
            switch (anim2) {
                case 0: {
                    state = -72;
                    unitData[currentUnit2][4] = 1;
                    nextUnit = unitCount;
                    // nextUnit becomes the first entry at or after index unitCount whose
                    // unitStats[..][0] is above 0, which is the first living unit past the party.
                    while (unitStats[nextUnit][0] <= 0) {
                        nextUnit++;
                    }
                    animIndex = matchState();
                    animStep = 0;
                    GameScene scene = this;
                    GameCanvas.keyPending = false;
                    return;
                }
                case 1:
                    // The list opens only when bonusTable[1] holds 1 for this unit's type;
                    // otherwise a message says the fish-bone necklace is already equipped.
                    if (bonusTable[1][unitData[currentUnit2][0]] == 1) {
                        state = -80;
                        levelSource = 0;
                        refreshTargets(unitData[currentUnit2][0]);
                        firstVisible = 0;
                        cursor = 0;
                        if (itemLists[3].size() > 0) {
                            showStatusBox(((int[]) (int[]) itemLists[3].elementAt(cursor))[0], unitData[currentUnit2][0]);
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
                        showDialogText(((int[]) (int[]) itemLists[itemTab].elementAt(cursor))[0], itemTab, 0);
                    }
                    step = 0;
                    return;
                case 3:
                    category = 0;
                    openBuy();
                    attackFlag = 0;
                    return;
                case 4:
                    unitData[currentUnit2][4] = 5;
                    // Adds 25% of the unit's stat 5 and records the amount: a stat of 40 gives
                    // damageDealt 10 and a new stat of 50. Control then moves to the next living
                    // party member, or to playTurn when none is left.
                    damageDealt[currentUnit2] = (short) (unitStats[currentUnit2][5] * 25 / 100);
                    unitStats[currentUnit2][5] += damageDealt[currentUnit2];
                    currentUnit2++;
                    while (currentUnit2 <= unitCount - 1 && unitStats[currentUnit2][0] <= 0) {
                        currentUnit2++;
                    }
                    if (currentUnit2 > unitCount - 1) {
                        playTurn();
                        return;
                    }
                    nextUnit = unitCount;
                    while (unitStats[nextUnit][0] <= 0) {
                        nextUnit++;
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
                            nextUnit = unitCount;
                            while (unitStats[nextUnit][0] <= 0) {
                                nextUnit++;
                            }
                            openStatus();
                        }
                    }
                    GameScene scene = this;
                    GameCanvas.keyPending = false;
                    return;
                }
                case 6:
                    // Only the presence of the result is used here: -1 means tab 0 holds no item
                    // 14. The checks run in this order: a unit of type 1 cannot transform, the
                    // feature needs animPhase above 0, the item must be present, and the unit must
                    // not already be type 2.
                    int cost = calcCost(0, 14);
                    if (unitData[currentUnit2][0] == 1) {
                        showMessage("不能变身");
                        return;
                    }
                    if (animPhase <= 0) {
                        showMessage("功能未开启");
                    } else if (cost == -1) {
                        showMessage("回梦丹已用尽");
                        return;
                    } else if (unitData[currentUnit2][0] == 2) {
                        showMessage("已变身");
                        return;
                    } else {
                        // The transform is written to unitData[0] rather than to the current unit,
                        // and one item 14 is used up.
                        unitData[0][1] = 6;
                        GameData.levelLayouts[0][unitData[0][3]][0] = 0;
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
                unitStats[currentUnit2][5] -= damageDealt[currentUnit2];
                damageDealt[currentUnit2] = 0;
            }
        }
    }

    final void loadMagicAssets() {
        // Replaces GameData.bgImages with a new array of four, then loads /magic/0 to /magic/3,
        // reading the parts table, the frames table and the sets table in that order after
        // resetting readPos.
        bufferCount = 0;
        actionCount = 0;
        GameData.bgImages = null;
        GameData.bgImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            byte[] bytes = loadResource(new StringBuffer().append("/magic/").append(i).append(".data").toString());
            readPos = 0;
            GameData.bgData[i] = readSpriteParts(bytes);
            GameData.bgAnims[i] = readSpriteFrames(bytes);
            GameData.bgAnimSets[i] = readSpriteFrames(bytes);
            GameData.bgImages[i] = host.loadImage(new StringBuffer().append("/magic/").append(i).append(".png").toString());
        }
        GameData.stageData[0] = new short[4][3];
        // Each of the four rows of stageData[0] is set up from animation i of set i (Math.abs(i)
        // is just i). The flag is 1 when unitData[0][1] is negative and 0 otherwise.
        for (int i = 3; i >= 0; i--) {
            int flag = unitData[0][1] >= 0 ? 0 : 1;
            GameData.initAnimState(GameData.stageData[0][i], GameData.bgAnimSets[i][Math.abs(i)], flag);
        }
        changeImage = host.loadImage("/war/change.png");
    }
}
