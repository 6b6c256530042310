/*
 * Holds the state and resources of a MIDP game scene as fields that other code reads and writes
 * directly. The constructor loads the scene's images through the GameCanvas it is given and keeps
 * that canvas as host. createBuffer makes a Party bound to this scene and gives it its own
 * off-screen image and Graphics. setScreenState writes into the host's shared screenState field.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can change how the scene behaves.
 */
public final class GameScene extends GameUtil {
    byte fleeBlocked = 0;
    RecordStore recordStore;
    GameCanvas host;
    Party party;
    byte state = 1;
    byte step = 0;
    byte mode;
    private byte levelIndex;
    byte menuIndex;
    byte drawFlag = 0;
    short blinkTimer;
    /**
     * Starts at -1, which is not a valid array index, so it must be set before it is used to index
     * anything. The same holds for menuIndex2 and currentUnit2.
     */
    byte selectedUnit = -1;
    int cash = 0;
    String[] menuItems;
    byte menuIndex2 = -1;
    private RecordStore dataStore;
    private Image levelUpImage = null;

    Image[] icons;
    private Image[][] itemIcons;
    private Image[] skillIcons;

    private Image backgroundImage;
    private Image[] colorImages;
    private Image background3;
    private Image overlayImage;
    Image bgImage = null;
    private Image arrowImage;
    Image cursorImage = null;
    /**
     * Seven separate Vector instances are created up front, so each list can be filled without a
     * null check. They are raw Vectors, so elements come back as Object and must be cast.
     */
    Vector[] itemLists = new Vector[]{new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
    byte visibleRows = 4;
    private byte frames = 60;
    private String[] thankYouTexts = new String[]{"吾既去", "君莫怜", "独一行清泪", "笑意嫣然", "感谢您选择《聊斋3媚狐传》", "感谢您对正版游戏的支持", "您的支持是我们最大的动力", "我们会一直努力下去", "期待与您的下次相见"};
    private byte phaseTimer = 0;
    public int keyCode;
    short[][] mapTiles;
    short[][][] levelLayouts;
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
    byte busy;
    String[] hintLabels;
    /**
     * Every entry is 0 or 1, so a lookup here gives a yes/no flag for the index used.
     */
    byte[] dataBuffer = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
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
    byte unitCount;
    byte currentUnit;
    byte currentUnit2 = -1;
    private byte bufferIndex;
    private byte nextUnit;
    private Image[] itemIcons2;
    private byte bufferCount;
    private byte actionCount;
    private boolean battleActive = true;
    private boolean enemiesDefeated;
    private boolean playerDefeated;
    private boolean anyDead;
    int enemyCount;
    private short[][] debuffTable;
    private short[][][] debuffLayers;
    private Image debuffIcon;
    private byte[] activeUnits;
    private boolean hasPendingEffects;
    private byte phase = 0;
    int firstVisible;
    int cursor;
    short[][] frameLayer;
    short[][][] frameLayerTwo;
    Image background2;
    private Image[] pointerImages = null;
    private byte anim = 0;
    private byte[][] orbitOffsets;
    private short[][] orbitDeltas;
    private byte orbitTimer = 0;
    private byte anim2 = 0;
    private boolean[] enabledFlags = new boolean[]{true, true, true, true, true, true, true};
    private short[][] posTable;
    byte[][] flagGrid;
    byte isBoss = 0;

    /**
     * Maps an index to a sprite id. Indices 0 to 2 map to themselves, indices 3 to 34 map in pairs
     * to ids 3 to 18, and the last six map singly to ids 19 to 24. For example, index 5 gives 4
     * and index 35 gives 19, so the mapping is not a plain division.
     */
    private byte[] spriteIds = new byte[]{0, 1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 20, 21, 22, 23, 24};
    private short savedX = 0;
    private short savedY = 0;
    byte animCounter = 0;
    private String dataName = "媚儿的潜能被激发了！在以后的战斗中，可选择<2【变】>来变身，变身后不仅能瞬间补满全部生命和心法，还可使用两个威力很强的招式<2修罗之森>和<2炼狱狂雷>，且使用普通技能时均<3不再消耗心法>。每次变身，需要消耗一个<2【回梦丹】>。";
    String[] messageLines;

    byte battleFlag = 1;
    private byte hpScale = 0;
    byte animPhase = 0;
    private byte sideIndex = 0;
    private boolean dropped = false;
    /**
     * The per-hero arrays heroTable, levels, shortTable, experience, bonusStats, equipGrid and
     * bonusTable have two entries. unitStats, classLevels, portraitIndex and equipSlots have
     * three, so index ranges differ between these groups.
     */
    byte[][] heroTable = new byte[][]{{0, 1}, {0, 1}};

    byte[] levels = new byte[]{1, 1};

    short[][] shortTable = new short[][]{{60, 48}, {70, 36}};
    short[] experience = new short[]{0, 0};
    byte[] unitRanks = null;

    private int[][] currentStats = null;
    int expGain;
    private int moneyReward = 0;
    private Image changeImage = null;
    byte[] portraitIndex = new byte[]{0, 1, 2};

    int[][] bonusStats = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    private byte[] heroBytesA;
    private byte[][] classGrowth;
    private byte[] heroBytesC;
    private short[] costTable;
    private short[] heroShortsB;
    private int[] expThresholds;
    private short[][] bounds;
    private short[][][] heroShortCube;
    private String[] classNames;
    byte[] levelUpUnits = null;
    private byte[] extraIds;
    private Image[] arrowIcons;
    private short[][][] magicCube;
    private byte[][][][] spriteFrames;
    private byte[][] magicBytesB;
    private byte[] magicBytesA;
    private byte[] magicBytesC;
    private short[][] damageTable;
    private short[][] magicGridB;
    private String[][] dialogueLabels;
    String[] magicNames;
    private byte[] evolvableIds;
    byte[] classLevels = new byte[]{1, 1, 1};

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
     * Three rows of ten shorts, all zero until code fills them.
     */
    short[][] unitStats = new short[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

    Image effectImage = null;
    short[][] frames2;
    short[][][] frameSequence;
    private boolean boardChanged = false;
    private byte cursorRow = 0;
    private byte[][] frameIndices = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}};
    private String[] mapNames;
    String[] levelNames;
    boolean messageDone;
    byte inShop = 0;
    private byte[][][] groupTable;
    private byte[][] groupIndex;
    private int[][] valueGrid;
    String[][] textTable;
    private String[][] descTable;
    private byte rowB = 0;
    private byte actionMode = 0;
    private byte attackFlag = 1;
    private byte itemTab = 0;
    byte choice = 0;
    short[] damageDealt = null;
    private byte activeIndex = 0;
    short[][][] attackTable = null;
    int[][] damage = null;
    /**
     * Six ordered pairs covering every way to pick two different values from 0, 1 and 2 in order.
     * A row index must stay within 0 to 5.
     */
    private byte[][] comboTable = new byte[][]{{0, 1}, {1, 2}, {2, 0}, {0, 2}, {2, 1}, {1, 0}};
    private byte[] accuracy = null;
    /**
     * Twenty percentages. Positions 3, 7 and 12 through 19 are 0, so a lookup there adds nothing.
     */
    private int[] bonusPercent = new int[]{10, 40, 70, 0, 10, 30, 50, 0, 30, 50, 60, 50, 0, 0, 0, 0, 0, 0, 0, 0};

    int[] levelOffsets = null;
    private int levelUpIndex = 0;
    short[][] equipGrid = new short[][]{{0, 0, 0, 0}, {0, 0, 0, 0}};
    private byte[] equipTypeIds;
    private byte[] equipItemIds;
    private byte[] equipFlags;
    private int[][] equipValues;
    private String[][] itemNames2 = new String[][]{{"卸载后生命上限降低150", "卸载后将失去战斗获得双倍经验的效果", "卸载后攻击力降低，但法术将可以继续使用"}, {"由翡翠精心打磨而成，命上限+150", "相传为九尾家族世代至宝，佩戴可获得双倍经验", "聚合鱼之怨气，大幅提升攻击力，但由怨气所致，佩戴时无法使用法术"}};

    private short[][] bonusTable = new short[][]{{1, 1, 1}, {1, 1, 1}};
    int offX = 0;
    int offY = 0;
    Image cursorImage2;
    /**
     * Entries range from -1 to 5, so a result from this table must be checked before it is used as
     * an array index.
     */
    byte[] mapIndex = new byte[]{1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 2, 2, 2, -1, -1, -1, -1, -1, -1, 1, 4, 4, 4, -1, 4, 4, 5, 5, 0, 2, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 3, 3, 3, 5, 5, -1, -1};
    short[][][] eventData;
    short[][][] mapMarkers;
    String[][] dialogText;
    short[][][] mapLabelPos;
    short[][] nodePos;
    private byte[] selectedUnits;
    private boolean waveActive;
    private short winThreshold = 274;
    private byte[][] equipSlots = new byte[][]{{10, 1}, {10, 1}, {10, 1}};
    private short playerScore0;
    private short playerScore1;
    private short playerScore2;
    private short[][] shadowBounds;
    private short[][][] shadowTileAttrs;
    private byte aiIndex;
    /**
     * Four strips of unequal length: the first has eight entries and the other three have two.
     * Each reel position must therefore wrap by its own strip's length.
     */
    private byte[][] reelStrips = new byte[][]{{7, 7, 7, 8, 7, 8, 7, 8}, {9, 10}, {10, 9}, {13, 12}};
    private byte reel0Pos;
    private byte randomA;
    private byte reel1Pos;
    private byte randomB;
    private byte phaseAb;
    private byte randomC;
    private short bonusScore;
    private byte rollValue;
    private byte prizeCount;
    private byte losses;
    private byte rollCount;
    private byte maxRolls = 20;
    private byte rollStep;
    private byte[] pickedUnits;
    private byte rollCounter;
    private byte raceProgress;
    private byte[][] randomTable;
    private int[][] boardCells;
    private byte rollSum;
    private String[] debugMenuItems = new String[]{"调试模式 *返回", "0不遇敌", "1地图跳转", "上 改npc", "左 得道具", "右 战斗逃跑", "3 win", "7进入战斗", "9得到道具", "#得到怪兽"};

    public GameScene(GameCanvas canvas) {
        int[] colors = new int[]{10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 10443007, 7668145, 7668145, 16776960, 16776960, 15515137, 15515137};
        byte[] counts = new byte[]{10, 7, 15};
        short[][] indexRows = {{0, 4, 6, 10}, {1, 4, 6, 10}, {2, 5, 7, 10}, {3, 5, 7, 10}};
        this.phaseTimer = 0;
        // The first images load straight from the canvas parameter, so they do not depend on host,
        // which is assigned a few lines below.
        this.arrowImage = canvas.loadImage("/jiemian/kuang.png");
        this.background3 = canvas.loadImage("/jiemian/yuanbao.png");
        this.host = canvas;
        this.backgroundImage = canvas.loadImage("/num/num.png");
        this.overlayImage = canvas.loadImage("/jiantou/0.png");
        // Four digit-colour images at indices 0 to 3. Any colour choice used to pick one must stay
        // in that range.
        this.colorImages = new Image[4];
        this.colorImages[0] = canvas.loadImage("/num/red.png");
        this.colorImages[1] = canvas.loadImage("/num/green.png");
        this.colorImages[2] = canvas.loadImage("/num/bule.png");
        this.colorImages[3] = canvas.loadImage("/num/yellow.png");

        this.arrowIcons = new Image[2];
        this.arrowIcons[0] = canvas.loadImage("/jiemian/_0.png");
        this.arrowIcons[1] = canvas.loadImage("/jiemian/_1.png");
        // These three loaders run last, after host and every field above has been set, so they can
        // rely on any of them.
        this.loadItemImages();
        this.loadEquipImages();
        this.loadMenuImages();
    }

    /**
     * Writes 60 into the host canvas's screenState. Because the field belongs to the canvas, the
     * change is seen by whatever next reads it there.
     */
    private void setScreenState() {
        this.host.screenState = 60;
    }

    /**
     * Each call builds a new Party, passing this scene, and replaces any previous party along with
     * its buffer.
     */
    final void createBuffer() {
        this.party = new Party(this);
        Party p;
        (p = this.party).buffer = Image.createImage(256, 336);
        p.graphics = p.buffer.getGraphics();
    }

}
