/*
 * Runs one loading job on a background thread and reports progress through the scene's loadStep.
 * During stage 0 it steps from 0 to 8, and every stage sets it to -1 on completion. Stage 0 loads
 * the four data sections and sets up starting party tables and save records. Stage 1 loads battle
 * images and sprite data. Stage 3 reloads the sections and rebuilds lists and tables from stored
 * vectors. Other stage values only set loadStep to -1. An exception is printed and leaves loadStep
 * at its last value.
 */
import javax.microedition.lcdui.Image;

public final class LoadThread extends Thread
{
    private GameScene game;
    
    private int stage;
    
    /**
     * Fields are assigned before the job starts, on a new Thread wrapping this object.
     */
    public LoadThread(final GameScene game, final int stage) {
        this.game = game;
        this.stage = stage;
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            // Reset first so progress reads from zero rather than a -1 left by an earlier load.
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
                game.reset();
                game.itemLists[3].removeAllElements();
                game.itemLists[5].removeAllElements();
                game.itemLists[6].removeAllElements();
                // Fresh default tables. heroTable, levels, savedPools, experience, bonusStats and
                // equipGrid get two entries each. classLevels, spellLevels and portraitIndex get
                // three.
                byte[] byteRow = { 0, 1 };
                (game.heroTable = new byte[2][])[0] = byteRow;
                game.heroTable[1] = new byte[] { 0, 1 };
                byteRow = new byte[] { 1, 1 };
                game.levels = byteRow;
                short[] shortRow = { 60, 48 };
                (game.savedPools = new short[2][])[0] = shortRow;
                shortRow = new short[] { 70, 36 };
                game.savedPools[1] = shortRow;
                game.experience = new short[] { 0, 0 };
                int[] bonusRow = { 0, 0, 0, 0 };
                (game.bonusStats = new int[2][])[0] = bonusRow;
                bonusRow = new int[4];
                game.bonusStats[1] = bonusRow;
                short[] equipRow = new short[4];
                (game.equipGrid = new short[2][])[0] = equipRow;
                equipRow = new short[4];
                game.equipGrid[1] = equipRow;
                game.classLevels = new byte[] { 1, 1, 1 };
                short[] statsRow = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                (game.spellLevels = new short[3][])[0] = statsRow;
                statsRow = new short[10];
                game.spellLevels[1] = statsRow;
                statsRow = new short[10];
                game.spellLevels[2] = statsRow;
                game.portraitIndex = new byte[] { 0, 1, 2 };
                this.game.loadStep = 5;
                this.game.reset();
                this.game.loadStep = 6;
                game.accessRecord(0, null, 5);
                game.initRecords();
                game.createParty();
                // Clearing the first save flag before saveBytes makes the level start from that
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
                // Stage 1 loads the battle assets. Every sprite read resets readPos to 0, because
                // parsing starts at the head of each freshly loaded buffer.
                game.icons = new Image[1];
                game.icons[0] = game.host.loadImage("/bj/" + game.encounterMaps[game.party.mapId] + ".png");
                game.cursorIcon = game.host.loadImage("/war/finger.png");
                game.loadMonsters();
                game.loadMagicAssets();
                game.loadBuffImages();
                game.loadCommandIcons();
                game.background = game.host.loadImage("/war/battle.png");
                final byte[] battleData = game.loadResource("/war/battle.data");
                game.readPos = 0;
                game.battleParts = game.readSpriteParts(battleData);
                game.battleFrames = game.readSpriteFrames(battleData);
                // The effect sprite is loaded only once and kept, as this is skipped whenever
                // effectImage is already set.
                if (game.effectImage == null) {
                    game.effectImage = game.host.loadImage("/magic/aida.png");
                    final byte[] effectData = game.loadResource("/magic/aida.data");
                    game.readPos = 0;
                    game.effectParts = game.readSpriteParts(effectData);
                    game.effectFrames = game.readSpriteFrames(effectData);
                }
                // Stage names are read only when menuIndex is 0.
                if (this.game.menuIndex == 0) {
                    final byte[] data = game.readResource("warabout");
                    game.readPos = 0;
                    game.stageNames = game.readStringArray(data);
                }
            }
            else if (this.stage == 3) {
                this.game.loadSection(0);
                this.game.loadSection(1);
                this.game.loadSection(2);
                this.game.loadSection(3);
                // The old party is dropped here, and createParty builds a new one after the lists
                // and tables are reloaded.
                this.game.party = null;
                game.itemLists[0].removeAllElements();
                game.itemLists[1].removeAllElements();
                game.itemLists[2].removeAllElements();
                // Lists 0 to 2 are cleared and then replaced by vectors 3 to 5.
                game.itemLists[0] = game.loadVector(3);
                game.itemLists[1] = game.loadVector(4);
                game.itemLists[2] = game.loadVector(5);
                this.game.loadAllTables();
                this.game.loadSpellList();
                this.game.initUnits(0);
                this.game.createParty();
                this.game.accessRecord(0, null, 4);
                this.game.loaded = true;
            }
            // Reached only when the selected stage ran without an exception.
            this.game.loadStep = -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
