import javax.microedition.lcdui.Image;

public final class LoadThread extends Thread
{
    private GameScene game;
    
    private int stage;
    
    /**
     * The thread starts as soon as it is constructed, so the scene must be ready before this call.
     */
    public LoadThread(final GameScene game, final int stage) {
        this.game = game;
        this.stage = stage;
        // It runs through a new Thread wrapping this object, not through this thread's own start.
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            // loadStep advances as each section loads so another thread can show progress; -1
            // marks the end.
            this.game.loadStep = 0;
            if (this.stage == 0) {
                this.game.loadSection(0);
                this.game.loadStep = 1;
                this.game.loadSection(1);
                this.game.loadStep = 2;
                this.game.loadSection(2);
                this.game.loadStep = 3;
                this.game.loadSection(3);
                this.game.loadStep = 4;
                final GameScene game = this.game;
                game.reset();
                game.itemLists[3].removeAllElements();
                game.itemLists[5].removeAllElements();
                game.itemLists[6].removeAllElements();
                // Stage 0 seeds two-entry tables with fixed starting values before the level
                // starts.
                byte[] array = { 0, 1 };
                (game.heroTable = new byte[2][])[0] = array;
                game.heroTable[1] = new byte[] { 0, 1 };
                array = new byte[] { 1, 1 };
                game.levels = array;
                short[] array2 = { 60, 48 };
                (game.shortTable = new short[2][])[0] = array2;
                array2 = new short[] { 70, 36 };
                game.shortTable[1] = array2;
                game.experience = new short[] { 0, 0 };
                int[] array3 = { 0, 0, 0, 0 };
                (game.bonusStats = new int[2][])[0] = array3;
                array3 = new int[4];
                game.bonusStats[1] = array3;
                short[] array4 = new short[4];
                (game.equipGrid = new short[2][])[0] = array4;
                array4 = new short[4];
                game.equipGrid[1] = array4;
                byte[] array5 = { 1, 1, 1 };
                game.classLevels = array5;
                short[] array6 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                (game.currentStats = new short[3][])[0] = array6;
                array6 = new short[10];
                game.currentStats[1] = array6;
                array6 = new short[10];
                game.currentStats[2] = array6;
                byte[] array7 = { 0, 1, 2 };
                game.portraitIndex = array7;
                this.game.loadStep = 5;
                // reset is called again after the tables are built, then the state changes and the
                // level begins.
                this.game.reset();
                this.game.loadStep = 6;
                game.accessRecord(0, null, 5);
                game.initRecords();
                game.createBuffer();
                // Clearing the first save flag before applyFlags makes the level start from that
                // cleared value.
                game.host.saveFlags[0] = 0;
                game.saveBytes(game.host.saveFlags, 2);
                game.party.ready = true;
                game.party.mode = 1;
                game.blinkTimer = 10000;
                this.game.loadStep = 7;
                this.game.accessRecord(0, null, 4);
                this.game.loadStep = 8;
            }
            else if (this.stage == 1) {
                final GameScene game2 = this.game;
                // Stage 1 loads the battle assets. Every sprite read resets bufPos to 0, because
                // parsing starts at the head of each freshly loaded buffer.
                game2.icons = new Image[1];
                game2.icons[0] = game2.host.loadImage("/bj/" + game2.dataBuffer[game2.party.partyIndex] + ".png");
                game2.cursorIcon = game2.host.loadImage("/war/finger.png");
                game2.loadMonsters();
                game2.loadMagicAssets();
                game2.loadBuffImages();
                game2.loadCommandIcons();
                game2.background = game2.host.loadImage("/war/battle.png");
                final byte[] loadResource = game2.loadResource("/war/battle.data");
                game2.readPos = 0;
                game2.mapTiles = game2.readSpriteParts(loadResource);
                game2.levelLayouts = game2.readSpriteFrames(loadResource);
                // The boss sprite loads only once and is kept for later battles.
                if (game2.effectImage == null) {
                    game2.effectImage = game2.host.loadImage("/magic/aida.png");
                    final byte[] loadResource2 = game2.loadResource("/magic/aida.data");
                    game2.readPos = 0;
                    game2.frames2 = game2.readSpriteParts(loadResource2);
                    game2.frameSequence = game2.readSpriteFrames(loadResource2);
                }
                // The war text is read only in phase 0.
                if (this.game.menuIndex == 0) {
                    final byte[] data = game2.readResource("warabout");
                    game2.readPos = 0;
                    game2.stageNames = game2.readStringArray(data);
                }
            }
            else if (this.stage == 3) {
                // Stage 3 rebuilds lists 0 to 2 from scratch after all four sections reload, then
                // marks the scene loaded.
                this.game.loadSection(0);
                this.game.loadSection(1);
                this.game.loadSection(2);
                this.game.loadSection(3);
                this.game.party = null;
                final GameScene game3 = this.game;
                game3.itemLists[0].removeAllElements();
                game3.itemLists[1].removeAllElements();
                game3.itemLists[2].removeAllElements();
                game3.itemLists[0] = game3.loadVector(3);
                game3.itemLists[1] = game3.loadVector(4);
                game3.itemLists[2] = game3.loadVector(5);
                this.game.loadAllTables();
                this.game.reloadShopList();
                this.game.initUnits(0);
                this.game.createBuffer();
                this.game.accessRecord(0, null, 4);
                this.game.loaded = true;
            }
            // Also reached when the stage matches no branch. An exception skips it and leaves
            // loadStep at its last value.
            this.game.loadStep = -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
