import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field: the map the heroes walk on, its people and objects, and the events that lead to the
 * scene's other screens. All of its data is the packed resource "4": entry 0 holds the music
 * table, the hero names, the opening pages and the start {map, x, y, facing}; entry 1 the
 * overview tables; entry m + 2 map m as a header {width, height, music index, encounter type,
 * encounter level, encounter count}, the tile rows, the entity rows and the map's texts.
 */
public final class Party extends GameUtil {
    GameScene scene;
    /**
     * 256x336 off-screen copy of the tiles around the view, one 16-pixel tile wider and taller
     * than the screen so that it can scroll by whole tiles.
     */
    Image buffer;
    Graphics graphics;
    /**
     * Hero ids 0 to 2; id 2 is hero 0 transformed and only ever stands in slot 0.
     */
    byte[] members = new byte[]{0};
    byte current = 0;
    byte activeSaved = 0;
    byte leaderIndex = 0;
    String[] names;
    Image[] portraits;
    TextBox textBox;
    byte[] tracks;
    byte trackIndex = 0;
    /**
     * One row per entity of the map: 0 x and 1 y in tiles, 2 sprite id (-1 draws nothing and
     * blocks nothing), 3 kind, 4 to 6 its arguments, 7 animation (a negative one is mirrored), 8
     * the animation's end mode, 9 the text it says first (-1 none). Kinds: 0 prop, 1 talk, 2 shop
     * of category [4], 3 enemy [4] at level [5], [6] of them, 4 item [4] times [5] (item -1 is
     * [5] hundred in cash), 5 quest [4] (a side quest if [5] is 1), 6 exit to map [4] at [5],
     * [6], 7 the story's end, 8 [4] times 10 experience, 9 an enemy like 3 that cannot be fled
     * from, 10 hero [4] joins the party.
     */
    byte[][] entityRows;
    /**
     * Row 0 is the player's position in pixels, the top-left corner of its tile.
     */
    short[][] positions = new short[1][2];
    short posX;
    short posY;
    byte mapId = 0;
    // 0 down, 1 up, 2 left, 3 right
    byte facing = 0;
    byte chapter = 0;
    byte eventStep = 0;
    byte storyFlag = 0;
    byte questStage = 0;
    byte areaFlag = 0;
    byte visitCount = 0;
    byte routeFlag = 0;
    short[] slots = new short[164];
    byte[] dirtyFlags = new byte[82];
    /**
     * Per map, its slotFlags as saved in record map + 9; a row is null until the map is left.
     */
    byte[][] mapSlotFlags = new byte[82][];
    /**
     * [0] roster size, [1] and [2] the roster, [3] current, [4] leaderIndex.
     */
    short[] roster = new short[82];
    /**
     * Five bytes per entity row of the map, the first -1 once the entity is gone, and a last byte
     * 1 that tells a saved row from a blank record.
     */
    byte[] slotFlags;
    byte fightRow = -1;
    int waitTimer = 0;
    boolean flashOn = false;
    byte nodeIndex = 0;
    int lastCode = 0;
    int selection = 0;
    int scrollPos = 0;
    int frameCount = 0;
    String[] openingPages;
    int page = 0;
    boolean ready = false;
    // 0 walking, 1 the opening, 2 a text shown
    byte mode = 0;
    private byte[] mapHeader;
    private byte[][] tiles;
    private String[] texts;
    private Image tileImage;
    private int bufX;
    private int bufY;
    // pixels still to walk, 4 per frame
    private byte moving = 0;
    // the entity whose event follows the text shown
    private byte talkRow = -1;
    // the player as an entity row: [2] sprite, [7] animation
    private byte[] playerRow = new byte[10];
    private final byte[][] steps = {{0, 1}, {0, -1}, {-1, 0}, {1, 0}};

    Party(final GameScene scene) {
        this.scene = scene;
        final byte[] data = scene.loadWorldSection(0);
        this.readPos = 0;
        this.tracks = this.readByteArray(data);
        this.names = this.readStringArray(data);
        this.openingPages = this.readStringArray(data);
        final byte[] start = this.readByteArray(data);
        this.portraits = new Image[3];
        for (int i = 0; i < this.portraits.length; ++i) {
            this.portraits[i] = scene.host.loadImage("/touxiang/" + i + ".png");
        }
        this.tileImage = scene.host.loadImage("/ditu/0.png");
        // A saved game (a 23-byte header in record 2) is read back; otherwise, as after a new
        // game's store was deleted, the game starts at the start of entry 0.
        final byte[] header = scene.accessRecord(2, null, 1);
        if (header != null && header.length == 23) {
            this.load(header);
        } else {
            this.mapId = start[0];
            this.positions[0][0] = (short)(start[1] << 4);
            this.positions[0][1] = (short)(start[2] << 4);
            this.facing = start[3];
            scene.cash = 0;
            scene.animPhase = 0;
            // A new game's first fight is the tutorial battle (GameScene state 20).
            scene.battleFlag = 0;
        }
        this.enterMap();
    }

    /**
     * The reverse of the scene's save (state 100): the header, slots from record 8, roster
     * from 3 and the dirty flags from 1 of "liaozhai".
     */
    private void load(final byte[] header) {
        this.positions[0][0] = (short)(header[1] << 4);
        this.positions[0][1] = (short)(header[2] << 4);
        this.mapId = header[3];
        this.facing = header[4];
        this.chapter = header[5];
        this.eventStep = header[6];
        this.scene.cash = (header[7] & 0xFF) | (header[8] & 0xFF) << 8 | (header[9] & 0xFF) << 16 | header[10] << 24;
        this.scene.animPhase = header[16];
        // The tutorial flag is not saved: a continued game goes without it, as after a fresh start.
        this.scene.battleFlag = 1;
        this.storyFlag = header[17];
        this.questStage = header[18];
        this.areaFlag = header[19];
        this.visitCount = header[20];
        this.routeFlag = header[22];
        this.slots = this.bytesToShorts(this.scene.accessRecord(8, null, 1));
        this.roster = this.bytesToShorts(this.scene.accessRecord(3, null, 1));
        this.dirtyFlags = this.scene.accessRecord(1, null, 1);
        this.members = new byte[this.roster[0]];
        for (int i = 0; i < this.members.length; ++i) {
            this.members[i] = (byte)this.roster[i + 1];
        }
        this.current = (byte)this.roster[3];
        this.leaderIndex = (byte)this.roster[4];
    }

    /**
     * Reads map mapId, its entity states (kept, saved or new) and the sprites it uses. It
     * holds the lock paint takes, as the phone may paint from its own thread meanwhile.
     */
    private synchronized void enterMap() {
        final byte[] data = this.scene.loadWorldSection(this.mapId + 2);
        this.readPos = 0;
        this.mapHeader = this.readByteArray(data);
        this.tiles = this.readByte2Array(data);
        this.entityRows = this.readByte2Array(data);
        this.texts = this.readStringArray(data);
        this.trackIndex = this.mapHeader[2];
        this.slotFlags = this.mapSlotFlags[this.mapId];
        if (this.slotFlags == null) {
            this.slotFlags = this.scene.accessRecord(this.mapId + 9, null, 1);
            if (this.slotFlags == null || this.slotFlags.length != this.entityRows.length * 5 + 1) {
                this.slotFlags = new byte[this.entityRows.length * 5 + 1];
                this.slotFlags[this.entityRows.length * 5] = 1;
            }
        }
        GameData.fieldAnimStates[0] = new short[this.entityRows.length][3];
        for (int i = 0; i < this.entityRows.length; ++i) {
            if (this.entityRows[i][2] >= 0) {
                this.loadSprite(this.entityRows[i][2]);
                GameData.initAnimState(GameData.fieldAnimStates[0][i], GameData.spriteAnims[this.entityRows[i][2]][Math.abs(this.entityRows[i][7])], this.entityRows[i][7] < 0 ? 1 : 0);
            }
        }
        this.talkRow = -1;
        this.refresh();
    }

    private void loadSprite(final int id) {
        if (GameData.spriteImages[id] == null) {
            final byte[] data = this.loadResource("/npc/" + id + ".data");
            this.readPos = 0;
            GameData.spriteParts[id] = this.readSpriteParts(data);
            GameData.spriteFrames[id] = this.readSpriteFrames(data);
            GameData.spriteAnims[id] = this.readSpriteFrames(data);
            GameData.spriteImages[id] = this.scene.host.loadImage("/npc/" + id + ".png");
        }
    }

    /**
     * Back on the field after a battle, and after a map is read: the leader's sprite (hero 0 may
     * have transformed), the tiles to redraw and the enemy that started the fight. An enemy that
     * cannot be fled from was beaten if the field comes back at all.
     */
    final void refresh() {
        if (this.fightRow >= 0) {
            if (this.scene.fleeBlocked == 1) {
                this.slotFlags[this.fightRow * 5] = -1;
            }
            this.fightRow = -1;
        }
        this.scene.fleeBlocked = 0;
        this.scene.isBoss = 0;
        this.loadSprite(this.members[0]);
        this.playerRow[2] = this.members[0];
        this.playerRow[7] = -1;
        this.turn();
        this.bufX = -1000;
    }

    // Picks the player's animation: 0 down, 1 up, 2 sideways, 3 to 5 the same walking.
    private void turn() {
        final int anim = (this.facing < 2 ? this.facing : 2) + (this.moving > 0 ? 3 : 0);
        if (this.playerRow[7] != anim) {
            this.playerRow[7] = (byte)anim;
            if (GameData.fieldAnimStates[1] == null) {
                GameData.fieldAnimStates[1] = new short[1][3];
            }
            GameData.initAnimState(GameData.fieldAnimStates[1][0], GameData.spriteAnims[this.playerRow[2]][anim], this.facing == 3 ? 1 : 0);
        }
    }

    final void update() {
        if (this.waitTimer > 0) {
            --this.waitTimer;
        }
        if (this.mode == 1) {
            if (this.frameCount < 10) {
                ++this.frameCount;
            }
            return;
        }
        for (int i = 0; i < this.entityRows.length; ++i) {
            if (this.entityRows[i][2] >= 0 && this.slotFlags[i * 5] != -1) {
                GameData.advanceAnim(GameData.fieldAnimStates[0][i], GameData.spriteAnims[this.entityRows[i][2]][Math.abs(this.entityRows[i][7])], this.entityRows[i]);
            }
        }
        GameData.advanceAnim(GameData.fieldAnimStates[1][0], GameData.spriteAnims[this.playerRow[2]][this.playerRow[7]], this.playerRow);
        if (this.moving > 0) {
            this.positions[0][0] += this.steps[this.facing][0] << 2;
            this.positions[0][1] += this.steps[this.facing][1] << 2;
            this.moving -= 4;
            if (this.moving == 0) {
                this.turn();
                this.arrive();
            }
        }
    }

    // A step ends: an exit moves to its map, and maps flagged in encounterMaps may start a fight.
    private void arrive() {
        final int x = this.positions[0][0] >> 4;
        final int y = this.positions[0][1] >> 4;
        for (int i = 0; i < this.entityRows.length; ++i) {
            if (this.entityRows[i][3] == 6 && this.entityRows[i][0] == x && this.entityRows[i][1] == y) {
                this.changeMap(this.entityRows[i][4], this.entityRows[i][5], this.entityRows[i][6]);
                return;
            }
        }
        // No encounters while transformed, nor for a while after a battle or a message.
        if (this.scene.encounterMaps[this.mapId] == 1 && this.waitTimer == 0 && this.members[0] != 2 && GameCanvas.randomInt(16) == 0) {
            this.fight(-1, this.mapHeader[3], this.mapHeader[4], 1 + GameCanvas.randomInt(this.mapHeader[5]), 0);
        }
    }

    private void changeMap(final int map, final int x, final int y) {
        this.updateSaveRows();
        final byte track = this.trackIndex;
        this.mapId = (byte)map;
        this.positions[0][0] = (short)(x << 4);
        this.positions[0][1] = (short)(y << 4);
        this.enterMap();
        if (this.trackIndex != track) {
            this.scene.host.playCue(this.tracks[this.trackIndex]);
        }
        // State -11 dims the screen for four frames and goes back to the field.
        this.scene.blinkTimer = 0;
        this.scene.state = -11;
    }

    final void handleKey(final int key) {
        this.lastCode = key;
        final boolean confirm = key == -5 || key == Canvas.KEY_NUM5 || key == -6;
        if (this.mode == 1) {
            // The opening: confirm pages the text, then the next page, then the field.
            GameCanvas.keyPending = false;
            if (this.ready && confirm && this.textBox.nextPage()) {
                if (++this.page < this.openingPages.length) {
                    this.textBox = new TextBox(this.openingPages[this.page], false, 0, 160, 230);
                    this.textBox.setVisibleLines(4);
                } else {
                    this.ready = false;
                    this.mode = 0;
                    this.textBox = null;
                    this.scene.icons = null;
                    this.scene.sheet = null;
                }
            }
            return;
        }
        if (this.mode == 2) {
            GameCanvas.keyPending = false;
            if (confirm && this.textBox.nextPage()) {
                this.mode = 0;
                this.textBox = null;
                if (this.talkRow >= 0) {
                    this.act(this.talkRow);
                }
            }
            return;
        }
        if (this.moving > 0) {
            return;
        }
        switch (key) {
            case -2:
                this.walk(0);
                break;
            case -1:
                this.walk(1);
                break;
            case -3:
                this.walk(2);
                break;
            case -4:
                this.walk(3);
                break;
            case -5:
            case Canvas.KEY_NUM5: {
                GameCanvas.keyPending = false;
                final int x = (this.positions[0][0] >> 4) + this.steps[this.facing][0];
                final int y = (this.positions[0][1] >> 4) + this.steps[this.facing][1];
                final int row = this.entityAt(x, y);
                if (row >= 0) {
                    this.act(row);
                }
                break;
            }
            case -6:
                GameCanvas.keyPending = false;
                this.scene.openMenu((byte)0);
                break;
            case -7:
                GameCanvas.keyPending = false;
                this.scene.openMenu((byte)1);
                break;
            case Canvas.KEY_NUM0:
                GameCanvas.keyPending = false;
                if (this.scene.mapIndex[this.mapId] >= 0) {
                    this.openOverview();
                }
                break;
            default:
                break;
        }
    }

    private void walk(final int direction) {
        this.facing = (byte)direction;
        final int x = (this.positions[0][0] >> 4) + this.steps[direction][0];
        final int y = (this.positions[0][1] >> 4) + this.steps[direction][1];
        // Tiles 4 and up are walls; so is every entity that draws a sprite.
        if (y >= 0 && y < this.tiles.length && x >= 0 && x < this.tiles[0].length && this.tiles[y][x] < 4 && this.entityAt(x, y) < 0) {
            this.moving = 16;
        }
        this.turn();
    }

    private int entityAt(final int x, final int y) {
        for (int i = 0; i < this.entityRows.length; ++i) {
            if (this.entityRows[i][2] >= 0 && this.slotFlags[i * 5] != -1 && this.entityRows[i][0] == x && this.entityRows[i][1] == y) {
                return i;
            }
        }
        return -1;
    }

    private void say(final String text) {
        this.textBox = new TextBox(text, false, 0, 250, 230);
        this.textBox.setVisibleLines(3);
        this.mode = 2;
    }

    /**
     * The event of entity row i. An entity with a text says it first; its event follows when the
     * text is closed.
     */
    private void act(final int i) {
        final byte[] row = this.entityRows[i];
        if (this.talkRow != i && row[9] >= 0) {
            this.talkRow = (byte)i;
            this.say(this.texts[row[9]]);
            return;
        }
        this.talkRow = -1;
        switch (row[3]) {
            case 2:
                this.paint(GameUtil.graphics);
                scene.category = row[4];
                scene.initMenu();
                break;
            case 3:
            case 9:
                this.fight(i, row[4], row[5], row[6], row[3] == 9 ? 1 : 0);
                break;
            case 4:
                this.slotFlags[i * 5] = -1;
                if (row[4] < 0) {
                    scene.addCash(row[5]);
                } else {
                    scene.gainItem(row[4], row[5]);
                }
                break;
            case 5:
                this.paint(GameUtil.graphics);
                this.openQuests(row[4], row[5]);
                break;
            case 7:
                scene.blinkTimer = 0;
                scene.state = -69;
                break;
            case 8:
                this.slotFlags[i * 5] = -1;
                scene.expGain = row[4] * 10;
                scene.distributeExperience();
                if (scene.levelUpUnits.length > 0) {
                    scene.state = -24;
                } else {
                    scene.showMessage("获得" + scene.expGain + "经验");
                }
                break;
            case 10:
                this.slotFlags[i * 5] = -1;
                if (this.members.length == 1 && this.members[0] != row[4]) {
                    this.members = new byte[]{this.members[0], row[4]};
                }
                scene.showMessage(this.names[row[4]] + "加入队伍");
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the battle units, the party first, and starts the battle. Row is the map entity that
     * started it, -1 for a random encounter.
     */
    private void fight(final int row, final int type, final int level, final int count, final int boss) {
        this.fightRow = (byte)row;
        scene.unitCount = (byte)this.members.length;
        scene.fighterCount = this.members.length + count;
        scene.unitData = new byte[scene.fighterCount][12];
        scene.enemyLevels = new byte[scene.fighterCount];
        scene.attackTable = new short[scene.fighterCount][2][5];
        scene.damage = new int[scene.fighterCount][scene.fighterCount];
        scene.defendBoost = new short[scene.fighterCount];
        for (int i = 0; i < scene.fighterCount; ++i) {
            scene.unitData[i][0] = i < this.members.length ? this.members[i] : (byte)type;
            scene.unitData[i][3] = (byte)i;
            scene.enemyLevels[i] = (byte)level;
        }
        scene.currentUnit = 0;
        scene.currentUnit2 = 0;
        scene.isBoss = (byte)boss;
        scene.fleeBlocked = (byte)boss;
        // The first boss fight awakens hero 0's potential: she fights it transformed and the
        // scene tells of the transformation (animPhase 1 -> state 21 -> 2).
        if (boss == 1 && scene.animPhase == 0) {
            scene.animPhase = 1;
        }
        scene.initUnits(1);
        this.waitTimer = 30;
        scene.startBattle();
    }

    // Adds main quest id to list 6 (side 0) or side quest id to list 5 (side 1, in progress 1,
    // the progress whose text the log shows) unless it is there and opens the quest log on it.
    private void openQuests(final int id, final int side) {
        final int list = 6 - side;
        int index = scene.itemLists[list].size() - 1;
        while (index >= 0 && ((int[])scene.itemLists[list].elementAt(index))[0] != id) {
            --index;
        }
        if (index < 0) {
            scene.itemLists[list].addElement(new int[]{id, side});
            index = scene.itemLists[list].size() - 1;
        }
        scene.loadQuestTexts(side);
        scene.logPage = (byte)side;
        scene.visibleRows = 2;
        scene.cursor = index;
        scene.firstVisible = index > 0 ? index - 1 : 0;
        this.textBox = new TextBox(scene.logTexts[id], false, 40, 140, 152);
        this.textBox.setVisibleLines(4);
        scene.state = -79;
    }

    // The overview of the map's region: the tables of entry 1, the node of this map.
    private void openOverview() {
        final byte[] data = scene.loadWorldSection(1);
        this.readPos = 0;
        scene.mapRooms = this.readShortCube(data);
        scene.mapMarkers = this.readShortCube(data);
        scene.mapLabels = this.readStringTable(data);
        scene.mapLabelPos = this.readShortCube(data);
        scene.nodePos = this.readShortMatrix(data);
        scene.mapCursorImage = scene.host.loadImage("/ditu/1.png");
        scene.offX = 0;
        scene.offY = 0;
        this.nodeIndex = this.mapId;
        scene.state = 25;
    }

    /**
     * Brings the save rows up to date before the scene writes them: the current map's entity
     * states and the roster.
     */
    final void updateSaveRows() {
        this.mapSlotFlags[this.mapId] = this.slotFlags;
        this.dirtyFlags[this.mapId] = 1;
        this.roster[0] = (short)this.members.length;
        for (int i = 0; i < this.members.length; ++i) {
            this.roster[i + 1] = this.members[i];
        }
        this.roster[3] = this.current;
        this.roster[4] = this.leaderIndex;
    }

    /**
     * Draws the field, or the opening while it runs: the frames fade in, the sheet lies under the
     * text.
     */
    final synchronized void paint(final Graphics g) {
        if (this.mode == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (this.ready) {
                g.drawImage(this.scene.icons[this.frameCount], 120, 0, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.scene.sheet, 120, 156, Graphics.HCENTER | Graphics.TOP);
                this.textBox.paint(g);
            }
            return;
        }
        final int width = this.tiles[0].length << 4;
        final int height = this.tiles.length << 4;
        // The view follows the player and stops at the map's edges; a small map is centred.
        int x = this.positions[0][0] - 112;
        int y = this.positions[0][1] - 152;
        x = width <= 240 ? (width - 240) / 2 : (x < 0 ? 0 : (x > width - 240 ? width - 240 : x));
        y = height <= 320 ? (height - 320) / 2 : (y < 0 ? 0 : (y > height - 320 ? height - 320 : y));
        if (x >> 4 != this.bufX || y >> 4 != this.bufY) {
            this.bufX = x >> 4;
            this.bufY = y >> 4;
            for (int row = 0; row < 21; ++row) {
                for (int column = 0; column < 16; ++column) {
                    final int tx = this.bufX + column;
                    final int ty = this.bufY + row;
                    if (ty < 0 || ty >= this.tiles.length || tx < 0 || tx >= this.tiles[0].length) {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(column << 4, row << 4, 16, 16);
                    } else {
                        this.graphics.drawRegion(this.tileImage, this.tiles[ty][tx] << 4, 0, 16, 16, 0, column << 4, row << 4, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        g.drawImage(this.buffer, (this.bufX << 4) - x, (this.bufY << 4) - y, Graphics.LEFT | Graphics.TOP);
        // Entities above the player first, then the player, then the rest.
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < this.entityRows.length; ++i) {
                final byte[] row = this.entityRows[i];
                if (row[2] >= 0 && this.slotFlags[i * 5] != -1 && (row[1] << 4 <= this.positions[0][1]) == (pass == 0)) {
                    this.drawEntity(g, row, GameData.fieldAnimStates[0][i], (row[0] << 4) + 8 - x, (row[1] << 4) + 16 - y);
                }
            }
            if (pass == 0) {
                this.drawEntity(g, this.playerRow, GameData.fieldAnimStates[1][0], this.positions[0][0] + 8 - x, this.positions[0][1] + 16 - y);
            }
        }
        if (this.mode == 2) {
            this.scene.drawWindow(0, 246, 240, 58);
            this.textBox.paint(g);
        }
    }

    private void drawEntity(final Graphics g, final byte[] row, final short[] state, final int x, final int y) {
        this.drawFrame(g, GameData.spriteImages[row[2]], GameData.spriteParts[row[2]], GameData.spriteFrames[row[2]], GameData.spriteAnims[row[2]][Math.abs(row[7])][state[0]][0], x, y, state[2]);
    }

    /**
     * Draws frame frameId of field sprite spriteId with its feet at (x, y); dir 1 mirrors it.
     */
    final void drawSprite(final int spriteId, final int frameId, final int x, final int y, final int dir) {
        this.drawFrame(GameUtil.graphics, GameData.spriteImages[spriteId], GameData.spriteParts[spriteId], GameData.spriteFrames[spriteId], frameId, x, y, dir);
    }

    /**
     * Big-endian, two bytes per value.
     */
    static byte[] encode(final short[] values) {
        return new GameUtil().shortsToBytes(values);
    }
}
