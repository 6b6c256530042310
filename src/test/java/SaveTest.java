/*
 * Checks that game state survives a save and a restart. Each test plays or edits a game, then
 * saves through the system menu or the save stone. It then gets a fresh phone from restart() and
 * loads from the main menu. Results are compared with values set or copied before the save, and
 * the "liaozhai" record store is opened directly to check the header record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and Continue, a new game over a save, the save stone (jobs 8, 11, 16). */
public class SaveTest extends GameCase {

    /**
     * Turns an item list into text, writing each entry's first two numbers as "AxB ", so an entry
     * {7, 1} becomes "7x1 " and two lists compare in order as strings.
     */
    private static String list(Vector v) {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < v.size(); i++) {
            final int[] e = (int[]) v.elementAt(i);
            b.append(e[0]).append('x').append(e[1]).append(' ');
        }
        return b.toString();
    }

    /**
     * SOFT_L opens the system menu, FIRE picks save and FIRE confirms, and waiting for state -10
     * lets the write finish before the test goes on.
     */
    private static void saveFromTheSystemMenu(Phone p) {
        p.settle();
        p.press(Phone.SOFT_L, Phone.FIRE, Phone.FIRE);
        p.until("the save", 10, () -> p.scene().state == -10);
    }

    /**
     * Job 11: a played game (a material, a quest, a hero joined, a level, a taken chest, a position) and every
     * other saved table (cash of three bytes, story switches, spells, gear...) come back on
     * Continue after the game is restarted.
     */
    @Test
    public void continueRestoresEverySavedTable() throws Exception {
        final Phone p = Phone.inGame();
        GameScene s = p.scene();
        // The chest's entity row is noted now, because its flag at slotFlags[chest * 5] must read
        // -1, meaning taken, after Continue.
        final int chest = p.row(4, 0);
        p.approach(4, -1);
        p.approach(4, 0);
        p.approach(5, 0);
        p.press(Phone.SOFT_R);
        p.approach(10, 1);
        p.settle();
        p.approach(8, Phone.ANY);
        // The level-up is confirmed until the field returns, and then cash of 500 and level 2 for
        // hero 0 confirm the played steps.
        p.confirmUntil("the level-up", 20, () -> p.scene().state == -10);
        p.walkTo(11, 13);
        assertEquals(500, s.cash);
        assertEquals(2, s.levels[0]);

        final Party f = p.party();
        // 1234567 is above 65535 but below 16777216, so it needs all three cash bytes to come back
        // intact.
        s.cash = 1234567;
        // The distinct values 2 to 8 in the story fields show that each one is restored to its own
        // place and not swapped.
        f.chapter = 2;
        f.eventStep = 3;
        f.storyFlag = 4;
        f.questStage = 5;
        f.areaFlag = 6;
        f.visitCount = 7;
        f.routeFlag = 8;
        f.slots[5] = 99;
        s.animPhase = 1;
        s.spellLevels[0][0] = 2;
        s.spellLevels[0][2] = 1;
        s.heroTable[0][1] = 0;
        s.savedPools[1][1] = 33;
        s.bonusStats[0][2] = 40;
        s.equipGrid[0][1] = 12;
        s.classLevels[0] = 2;
        s.portraitIndex[2] = 0;
        ((short[][]) Phone.get(s, "bonusTable"))[0][0] = 2;
        s.addItem(2, 7, 1);
        s.addItem(3, 0, 1);
        s.itemLists[5].addElement(new int[] {3, 0});

        final String[] lists = new String[7];
        for (int i = 0; i < 7; i++) {
            lists[i] = list(s.itemLists[i]);
        }
        // Copies are taken so that the checks below compare with the values at save time, not with
        // arrays that saving or reloading could touch.
        final byte[] levels = s.levels.clone();
        final short[] experience = s.experience.clone();
        final short[][] savedPools = {s.savedPools[0].clone(), s.savedPools[1].clone()};
        final int x = p.x();
        final int y = p.y();
        final byte facing = f.facing;

        saveFromTheSystemMenu(p);
        final Phone q = p.restart();
        // With a save present, the main-menu cursor starts on entry 1, Continue.
        assertEquals("Continue preselected", 1, q.menuCursor());
        q.press(Phone.FIRE);
        q.until("the game", 1000, () -> q.canvas.screenState == 30 && q.scene().loadStep == -1);
        q.frames(2);
        s = q.scene();
        final Party g = q.party();
        assertEquals(-10, s.state);
        assertEquals("no opening on Continue", 0, g.mode);
        assertEquals(0, g.mapId);
        assertEquals(x, q.x());
        assertEquals(y, q.y());
        assertEquals(facing, g.facing);
        assertEquals(1234567, s.cash);
        assertEquals(1, s.animPhase);
        // Members {0, 1} show that the joined hero comes back alongside hero 0.
        assertArrayEquals("both heroes", new byte[] {0, 1}, g.members);
        assertArrayEquals(new byte[] {2, 3, 4, 5, 6, 7, 8},
                new byte[] {g.chapter, g.eventStep, g.storyFlag, g.questStage, g.areaFlag, g.visitCount, g.routeFlag});
        assertEquals(99, g.slots[5]);
        for (int i = 0; i < 7; i++) {
            if (i != 4) {
                assertEquals("item list " + i, lists[i], list(s.itemLists[i]));
            }
        }
        assertArrayEquals(levels, s.levels);
        assertArrayEquals(experience, s.experience);
        assertArrayEquals(savedPools, s.savedPools);
        // Only entries 0 and 2 were set, to 2 and 1, and the rest stay 0.
        assertArrayEquals(new short[] {2, 0, 1, 0, 0, 0, 0, 0, 0, 0}, s.spellLevels[0]);
        // heroTable[0] reads {0, 0}, which includes the second entry that was zeroed above.
        assertArrayEquals(new byte[] {0, 0}, s.heroTable[0]);
        assertEquals(40, s.bonusStats[0][2]);
        assertEquals(12, s.equipGrid[0][1]);
        assertEquals(2, s.classLevels[0]);
        assertEquals(0, s.portraitIndex[2]);
        assertEquals(2, ((short[][]) Phone.get(s, "bonusTable"))[0][0]);
        assertEquals("the taken chest stays taken", -1, g.slotFlags[chest * 5]);
    }

    /** A map left before the save keeps its entities' state (its own record) after Continue. */
    @Test
    public void mapsLeftBeforeASaveKeepTheirEntities() throws Exception {
        final Phone p = Phone.inGame();
        final int chest = p.row(4, 0);
        p.approach(4, 0);
        // The save is made on map 3, so after Continue the chest's map is only reached again
        // through the east exit.
        p.takeExit(3);
        saveFromTheSystemMenu(p);
        final Phone q = p.restart();
        q.press(Phone.FIRE);
        q.until("the game", 1000, () -> q.canvas.screenState == 30 && q.scene().loadStep == -1);
        q.frames(2);
        assertEquals(3, q.party().mapId);
        q.takeExit(0);
        assertEquals("the chest stays taken", -1, q.party().slotFlags[chest * 5]);
    }

    /** Job 8 with a save: the overwrite prompt; no keeps the save, yes starts afresh. */
    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        final Phone p = Phone.inGame();
        p.approach(4, -1);
        saveFromTheSystemMenu(p);
        final Phone q = p.restart();
        // LEFT moves from Continue to the new-game entry, which shows the overwrite prompt (screen
        // 20), and RIGHT then selects no (mode 1).
        q.press(Phone.LEFT, Phone.FIRE);
        assertEquals("the overwrite prompt", 20, q.canvas.screenState);
        q.press(Phone.RIGHT);
        assertEquals("no", 1, q.scene().mode);
        q.press(Phone.FIRE);
        assertEquals("no: the menu", 60, q.canvas.screenState);
        assertEquals("the save is kept", 1, q.canvas.saveFlags[0]);

        // The cursor is still on the new-game entry, so FIRE reopens the prompt and FIRE on its
        // default yes starts the game.
        q.press(Phone.FIRE);
        assertEquals(20, q.canvas.screenState);
        q.press(Phone.FIRE);
        q.until("the opening", 1000, () -> q.canvas.screenState == 30 && q.scene().loadStep == -1);
        assertEquals("a new game: the opening", 1, q.party().mode);
        assertEquals(0, q.scene().cash);
        assertEquals("the save is gone", 0, q.canvas.saveFlags[0]);
        // The store is opened with create set to true, so a missing store is made. The header
        // counts as gone if the store is empty, record 2 is null, or its length is not 23.
        final RecordStore game = RecordStore.openRecordStore("liaozhai", true);
        assertTrue("no game header", game.getNumRecords() == 0 || game.getRecord(2) == null || game.getRecord(2).length != 23);
        game.closeRecordStore();
    }

    /** Job 16: the stone saves, then restores everyone for 500, or refuses without the money. */
    @Test
    public void saveStoneSavesThenRestoresFor500() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.approach(4, -1);
        // Both pools are lowered to 1 so the restore has something to refill.
        s.savedPools[0][0] = 1;
        s.savedPools[0][1] = 1;
        // The stone first shows its save prompt, then the restore prompt at state -126.
        p.approach(2, 4);
        assertEquals("the save prompt", 100, s.state);
        p.press(Phone.FIRE);
        p.until("the restore prompt", 10, () -> s.state == -126);
        assertEquals("saved", 1, p.canvas.saveFlags[0]);
        p.press(Phone.FIRE);
        // Step 1 is the restored result, and cash ends at exactly 0, so the restore took the 500.
        assertEquals("restored", 1, s.step);
        assertEquals("for 500", 0, s.cash);
        // unitStats is paired by the checks: index 0 against 1 for health and 2 against 3 for
        // mana, and the refilled health is also written back to savedPools.
        final int[][] stats = (int[][]) Phone.get(s, "unitStats");
        assertEquals("full health", stats[0][1], stats[0][0]);
        assertEquals("full mana", stats[0][3], stats[0][2]);
        assertEquals("kept for the field", stats[0][1], s.savedPools[0][0]);
        p.press(Phone.FIRE);
        assertEquals(-10, s.state);

        // With cash at 0, the second visit is refused (step 2) and the pool stays at 1.
        s.savedPools[0][0] = 1;
        p.approach(2, 4);
        p.press(Phone.FIRE);
        p.until("the restore prompt", 10, () -> s.state == -126);
        p.press(Phone.FIRE);
        assertEquals("refused without 500", 2, s.step);
        assertEquals(1, s.savedPools[0][0]);
        p.press(Phone.FIRE);
        assertEquals(-10, s.state);

        p.approach(2, 4);
        p.press(Phone.FIRE);
        p.until("the restore prompt", 10, () -> s.state == -126);
        // SOFT_R at the restore prompt leaves at once and frees menuItems, while the party stays
        // loaded.
        p.press(Phone.SOFT_R);
        assertEquals("back leaves without restoring", -10, s.state);
        assertNull(s.menuItems);
        assertNotNull(p.party());
    }
}
