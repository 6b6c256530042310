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
                game.lists[3].removeAllElements();
                game.lists[5].removeAllElements();
                game.lists[6].removeAllElements();
                // Stage 0 seeds two-entry tables with fixed starting values before the level
                // starts.
                byte[] array = { 0, 1 };
                (game.flagTable = new byte[2][])[0] = array;
                game.flagTable[1] = new byte[] { 0, 1 };
                array = new byte[] { 1, 1 };
                game.flagRow = array;
                short[] array2 = { 60, 48 };
                (game.posTable = new short[2][])[0] = array2;
                array2 = new short[] { 70, 36 };
                game.posTable[1] = array2;
                game.posRow = new short[] { 0, 0 };
                int[] array3 = { 0, 0, 0, 0 };
                (game.intTable = new int[2][])[0] = array3;
                array3 = new int[4];
                game.intTable[1] = array3;
                short[] array4 = new short[4];
                (game.shortTable = new short[2][])[0] = array4;
                array4 = new short[4];
                game.shortTable[1] = array4;
                byte[] array5 = { 1, 1, 1 };
                game.byteRow = array5;
                short[] array6 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                (game.grid = new short[3][])[0] = array6;
                array6 = new short[10];
                game.grid[1] = array6;
                array6 = new short[10];
                game.grid[2] = array6;
                byte[] array7 = { 0, 1, 2 };
                game.indexRow = array7;
                this.game.loadStep = 5;
                // reset is called again after the tables are built, then the state changes and the
                // level begins.
                this.game.reset();
                this.game.loadStep = 6;
                game.changeState(0, null, 5);
                game.initLevel();
                game.startLevel();
                // Clearing the first save flag before applyFlags makes the level start from that
                // cleared value.
                game.canvas.saveFlags[0] = 0;
                game.applyFlags(game.canvas.saveFlags, 2);
                game.dialog.ready = true;
                game.dialog.mode = 1;
                game.timer = 10000;
                this.game.loadStep = 7;
                this.game.changeState(0, null, 4);
                this.game.loadStep = 8;
            }
            else if (this.stage == 1) {
                final GameScene game2 = this.game;
                // Stage 1 loads the battle assets. Every sprite read resets bufPos to 0, because
                // parsing starts at the head of each freshly loaded buffer.
                game2.bjImages = new Image[1];
                game2.bjImages[0] = game2.canvas.loadImage("/bj/" + game2.helpEntries[game2.dialog.index] + ".png");
                game2.fingerImage = game2.canvas.loadImage("/war/finger.png");
                game2.initGraphics();
                game2.initSounds();
                game2.initMenus();
                game2.battleImage = game2.canvas.loadImage("/war/battle.png");
                final byte[] loadResource = game2.loadResource("/war/battle.data");
                game2.bufPos = 0;
                game2.battleSprites = game2.readSpriteParts(loadResource);
                game2.battleFrames = game2.readSpriteFrames(loadResource);
                // The boss sprite loads only once and is kept for later battles.
                if (game2.bossImage == null) {
                    game2.bossImage = game2.canvas.loadImage("/magic/aida.png");
                    final byte[] loadResource2 = game2.loadResource("/magic/aida.data");
                    game2.bufPos = 0;
                    game2.bossSprites = game2.readSpriteParts(loadResource2);
                    game2.bossFrames = game2.readSpriteFrames(loadResource2);
                }
                // The war text is read only in phase 0.
                if (this.game.phase == 0) {
                    final byte[] data = game2.readData("warabout");
                    game2.bufPos = 0;
                    game2.warData = game2.readStringArray(data);
                }
            }
            else if (this.stage == 3) {
                // Stage 3 rebuilds lists 0 to 2 from scratch after all four sections reload, then
                // marks the scene loaded.
                this.game.loadSection(0);
                this.game.loadSection(1);
                this.game.loadSection(2);
                this.game.loadSection(3);
                this.game.dialog = null;
                final GameScene game3 = this.game;
                game3.lists[0].removeAllElements();
                game3.lists[1].removeAllElements();
                game3.lists[2].removeAllElements();
                game3.lists[0] = game3.createList(3);
                game3.lists[1] = game3.createList(4);
                game3.lists[2] = game3.createList(5);
                this.game.initPanels();
                this.game.initOverlays();
                this.game.initUnits();
                this.game.startLevel();
                this.game.changeState(0, null, 4);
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
