/*
 * Drives whole games through a Phone and checks the result after each step. Each test presses
 * keys, runs frames, or waits with until or confirmUntil for a condition, then reads the canvas
 * and the GameScene and Party it holds. Screens and scene modes are plain numbers read from those
 * objects: screenState 21 is the loading screen, 30 is the game and 60 is the main menu, while
 * scene state -10 is the field. Private tables are read by field name through Phone.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A game on the field: new game, walking, the system menu, quest log, overview, credits (jobs 8-10, 19-21). */
public class PlayTest extends GameCase {

    /** Job 8: the loading screen with a tip, the opening story page by page, then the field. */
    @Test
    public void newGameLoadsThenPlaysTheOpeningThenTheField() throws Exception {
        final Phone p = Phone.atMenu(false);
        p.press(Phone.FIRE);
        assertEquals("the loading screen", 21, p.canvas.screenState);
        assertTrue("a tip", p.canvas.tipIndex >= 0 && p.canvas.tipIndex < p.canvas.tips.length);
        // Up to 1000 waits are allowed for the loader, and a loadStep of -1 is then checked as its
        // finished mark.
        p.until("the game", 1000, () -> p.canvas.screenState == 30);
        final GameScene s = p.scene();
        assertEquals("the loader finished", -1, s.loadStep);
        final Party f = p.party();
        assertEquals("the opening", 1, f.mode);
        assertEquals(0, f.page);
        assertEquals("the opening's 11 frames", 11, s.icons.length);
        p.frames(12);
        // Confirm is pressed at most 20 times until mode is back to 0, and page must then equal
        // the page count, so no page was skipped.
        p.confirmUntil("the field", 20, () -> f.mode == 0);
        assertEquals("every page was shown", f.openingPages.length, f.page);
        assertEquals(-10, s.state);
        assertEquals("start map", 0, f.mapId);
        assertEquals(10, p.x());
        assertEquals(13, p.y());
        assertEquals(0, s.cash);
        assertEquals("the starting items", 4, s.itemLists[0].size());
    }

    /** Job 8 after a played game: the new game starts afresh, the necklace's effect included. */
    @Test
    public void newGameAfterAPlayedGameStartsAfresh() throws Exception {
        final Phone p = Phone.inGame();
        GameScene s = p.scene();
        p.approach(4, -1);
        p.approach(4, 0);
        p.approach(5, 0);
        p.press(Phone.SOFT_R);
        // Item 33 goes straight into list 2, so the equip menu has a necklace to offer to the key
        // sequence below.
        s.addItem(2, 33, 1);
        p.settle();
        p.press(Phone.SOFT_R, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("the fish-bone necklace worn", 33, s.equipGrid[0][3]);
        // Row 1, column 0 of bonusTable is 2 while the necklace is worn, against 1 without it.
        assertEquals("it stops hero 0's magic", 2, ((short[][]) Phone.get(s, "bonusTable"))[1][0]);
        // This sequence leaves the field menus and picks the main-menu entry, and screenState 60
        // confirms the switch.
        p.press(Phone.SOFT_R, Phone.SOFT_R, Phone.SOFT_L, Phone.UP, Phone.FIRE);
        p.until("the main menu", 5, () -> p.canvas.screenState == 60);
        // Left is pressed at most six times to reach cursor 0, the entry that starts a new game,
        // so a cursor that never gets there ends the loop rather than hanging.
        for (int i = 0; i < 6 && p.menuCursor() != 0; i++) {
            p.press(Phone.LEFT);
        }
        p.press(Phone.FIRE);
        // A new scene is loaded, so s is fetched again before it is checked.
        p.until("the opening", 1000, () -> p.canvas.screenState == 30 && p.scene().loadStep == -1);
        s = p.scene();
        assertEquals(0, s.cash);
        assertEquals(10, p.x());
        assertEquals(13, p.y());
        assertEquals("the starting items", 4, s.itemLists[0].size());
        for (int i = 1; i < 7; i++) {
            if (i != 4) {
                assertEquals("list " + i, 0, s.itemLists[i].size());
            }
        }
        // Both heroes' four equip slots are zero again, and every bonusTable entry is back to 1.
        assertArrayEquals(new short[][] {{0, 0, 0, 0}, {0, 0, 0, 0}}, s.equipGrid);
        assertArrayEquals("no necklace, no effect", new short[][] {{1, 1, 1}, {1, 1, 1}}, (short[][]) Phone.get(s, "bonusTable"));
    }

    /** Job 9: walk a tile per step, talk, move to another map and back with the map's music. */
    @Test
    public void fieldWalksTalksAndChangesMapsWithTheirMusic() throws Exception {
        final Phone p = Phone.inGame(true);
        final Party f = p.party();
        p.press(Phone.UP);
        // Tiles are 16 px. One press moves 4 px up from row 13, giving 13*16-4 = 204, and three
        // more frames finish the 16 px to reach row 12.
        assertEquals("4 px per pass", 13 * 16 - 4, f.positions[0][1]);
        p.frames(3);
        assertEquals("a tile per step", 12, p.y());

        // Bytes 0 and 1 of an entity row are its tile x and y, so standing at y + 1 and walking up
        // must leave y unchanged.
        final byte[] villager = f.entityRows[p.row(1, Phone.ANY)];
        p.walkTo(villager[0], villager[1] + 1);
        p.walk(Phone.UP, 1);
        assertEquals("the villager stops the walk", villager[1] + 1, p.y());
        p.press(Phone.FIRE);
        assertEquals("the villager talks", 2, f.mode);
        p.confirmUntil("the talk to end", 10, () -> f.mode == 0);
        assertEquals(-10, p.scene().state);

        // Bytes 5 and 6 of an exit row hold the destination tile, which the two checks after
        // takeExit compare against.
        final byte[] west = f.entityRows[p.row(6, 3)];
        p.takeExit(3);
        assertEquals("at the exit's place", west[5], p.x());
        assertEquals(west[6], p.y());
        // Map 0 plays tracks[0], so a non-zero trackIndex shows the tune changed, and
        // sound.current must be that track.
        assertTrue("another tune", f.trackIndex != 0);
        assertEquals("the map's music", f.tracks[f.trackIndex], p.canvas.sound.current);
        final byte[] east = f.entityRows[p.row(6, 0)];
        p.takeExit(0);
        assertEquals(east[5], p.x());
        assertEquals(east[6], p.y());
        assertEquals(f.tracks[0], p.canvas.sound.current);
    }

    /** Walls: tiles 4 and up, people and the map's border stop a step; the hero still turns. */
    @Test
    public void wallsBlockButTurn() throws Exception {
        final Phone p = Phone.inGame();
        final Party f = p.party();
        // tiles is indexed [y][x]: tiles[14][13] lies below (13,13) and tiles[13][0] lies left of
        // (1,13), and values of 4 and up block.
        final byte[][] tiles = (byte[][]) Phone.get(f, "tiles");
        assertTrue("the pond is water, the border trees", tiles[14][13] >= 4 && tiles[13][0] >= 4);
        p.walkTo(13, 13);
        p.walk(Phone.DOWN, 1);
        assertEquals("the pond", 13, p.y());
        // Facing 0 is down and 2 is left, and each is set even though the step fails.
        assertEquals("turned down", 0, f.facing);
        final byte[] smith = f.entityRows[p.row(2, 2)];
        p.walkTo(smith[0], smith[1] + 1);
        p.walk(Phone.UP, 1);
        assertEquals("the smith", smith[1] + 1, p.y());
        p.walkTo(1, 13);
        p.walk(Phone.LEFT, 1);
        assertEquals("the tree border", 1, p.x());
        assertEquals(2, f.facing);
        // The last row is border, so a long walk down stops one row above it, at tiles.length - 2.
        final int bottom = tiles.length - 2;
        p.walk(Phone.DOWN, bottom);
        assertEquals("the bottom border", bottom, p.y());
    }

    /** Job 10: the system menu wraps; save writes both stores; help and sound come back to it. */
    @Test
    public void systemMenuSavesShowsHelpAndSetsTheVolume() throws Exception {
        final Phone p = Phone.inGame(true);
        final GameScene s = p.scene();
        p.press(Phone.SOFT_L);
        assertEquals(110, s.state);
        assertEquals(4, s.menuItems.length);
        // From entry 0 of the four, UP wraps to 3 and DOWN from 3 wraps back to 0.
        p.press(Phone.UP);
        assertEquals("up wraps", 3, s.menuIndex);
        p.press(Phone.DOWN);
        assertEquals("down wraps", 0, s.menuIndex);

        // Entry 0 saves: FIRE shows prompt 100, a second FIRE writes the save, and the field
        // returns within 10 waits.
        p.press(Phone.FIRE);
        assertEquals("the save prompt", 100, s.state);
        p.press(Phone.FIRE);
        p.until("the field", 10, () -> s.state == -10);
        assertEquals("a save exists", 1, p.canvas.saveFlags[0]);
        // The store is opened without creating it, so a missing store fails the test; record 2, at
        // 23 bytes, is the game header.
        final RecordStore game = RecordStore.openRecordStore("liaozhai", false);
        assertEquals("the game header", 23, game.getRecord(2).length);
        game.closeRecordStore();

        // Help is drawn on the main-menu screen at subState 3, and SOFT_R returns to the game with
        // the system menu still open.
        p.press(Phone.SOFT_L, Phone.DOWN, Phone.FIRE);
        assertEquals("help over the game", 60, p.canvas.screenState);
        assertEquals(3, p.subState());
        p.press(Phone.SOFT_R);
        assertEquals("back into the game", 30, p.canvas.screenState);
        assertEquals(110, s.state);

        p.press(Phone.DOWN);
        assertEquals(2, s.menuIndex);
        // Each RIGHT adds 30 and lights one of three bars. Four LEFT presses from 90 still end at
        // 0, so the level stops there instead of going negative.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("steps of 30 up to 90", 90, p.canvas.sound.volume);
        assertArrayEquals(new byte[] {1, 1, 1}, p.canvas.volumeBars);
        p.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("down to 0", 0, p.canvas.sound.volume);
        assertArrayEquals(new byte[] {0, 0, 0}, p.canvas.volumeBars);
        p.press(Phone.SOFT_R);
        assertEquals("back to the field", -10, s.state);
        assertNull(s.menuItems);
    }

    /** Job 10: the system menu's last entry goes back to the main menu. */
    @Test
    public void systemMenuReturnsToTheMainMenu() throws Exception {
        final Phone p = Phone.inGame();
        // UP wraps from entry 0 to the last entry, 3, which leaves for the main menu, and three
        // frames let the switch finish.
        p.press(Phone.SOFT_L, Phone.UP, Phone.FIRE);
        p.frames(3);
        assertEquals("the main menu", 60, p.canvas.screenState);
        assertEquals(0, p.subState());
        // RIGHT moving the cursor from 0 to 1 shows that the main menu handles keys after the
        // switch.
        p.press(Phone.RIGHT);
        assertEquals("the menu takes keys", 1, p.menuCursor());
    }

    /** Job 19: quest givers add a main or a side quest once; key 5 pages its text; left/right switch the pages. */
    @Test
    public void questLogShowsMainAndSideQuests() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final Party f = p.party();
        p.approach(5, 0);
        assertEquals("the quest log", -79, s.state);
        assertEquals("main quests", 0, s.logPage);
        assertEquals(1, s.itemLists[6].size());
        assertEquals(0, ((int[]) s.itemLists[6].elementAt(0))[0]);
        // Key code 53 is the 5 key, and at most five presses must bring the text box to finished.
        for (int i = 0; i < 5 && !f.textBox.finished; i++) {
            p.press(53);
        }
        assertTrue("5 pages the text to its end", f.textBox.finished);
        p.press(Phone.RIGHT);
        assertEquals("side quests", 1, s.logPage);
        p.press(Phone.LEFT);
        assertEquals(0, s.logPage);
        p.press(Phone.SOFT_R);
        assertEquals("closed", -10, s.state);

        // The side-quest giver is the first entity row whose byte 3 is 5 and byte 5 is 1, and its
        // byte 4 is the quest id expected in list 5.
        int side = 0;
        while (f.entityRows[side][3] != 5 || f.entityRows[side][5] != 1) {
            side++;
        }
        p.approach(side);
        assertEquals("the side page", 1, s.logPage);
        assertEquals(1, s.itemLists[5].size());
        assertEquals(f.entityRows[side][4], ((int[]) s.itemLists[5].elementAt(0))[0]);
        // SOFT_R first pages the side text and then closes, so it is pressed up to five times
        // until state -10.
        for (int i = 0; i < 5 && s.state != -10; i++) {
            p.press(Phone.SOFT_R);
        }
        assertEquals("back pages the side text, then closes", -10, s.state);
        p.approach(5, 0);
        assertEquals("the quest is not added twice", 1, s.itemLists[6].size());
    }

    /** Job 20: key 0 opens the region's overview on the hero's node; arrows scroll; 0 closes. */
    @Test
    public void overviewShowsTheRegionAndScrolls() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        // Key code 48 is the 0 key. It opens state 25 with mapRooms filled for the hero's region.
        p.press(48);
        assertEquals("the overview", 25, s.state);
        assertEquals("the hero's node", 0, p.party().nodeIndex);
        assertNotNull(s.mapRooms[s.mapIndex[0]]);
        // RIGHT moves offX by -4 and UP moves offY by +4, and the opposite keys undo both.
        p.press(Phone.RIGHT, Phone.UP);
        assertEquals(-4, s.offX);
        assertEquals(4, s.offY);
        p.press(Phone.LEFT, Phone.DOWN);
        assertEquals(0, s.offX);
        assertEquals(0, s.offY);
        p.press(48);
        assertEquals(-10, s.state);
        assertNull(s.mapRooms);

        // Map 3, past the west exit, has no region, so key 0 leaves the field state unchanged.
        p.takeExit(3);
        p.press(48);
        assertEquals("no overview where the map has no region", -10, s.state);
    }

    /** Job 21: the story's end rolls the credits; only after them key 0 returns to the main menu. */
    @Test
    public void creditsRollThenKey0ReturnsToTheMenu() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.approach(7, Phone.ANY);
        assertEquals("the credits", -69, s.state);
        // Key 0 is ignored while the credits roll, so the game screen stays.
        p.press(48);
        assertEquals("0 waits for the end", 30, p.canvas.screenState);
        // A blinkTimer of 260 marks the end of the credits, and up to 200 waits are allowed to
        // reach it.
        p.until("the end of the credits", 200, () -> s.blinkTimer == 260);
        p.press(48);
        assertEquals("the main menu", 60, p.canvas.screenState);
        assertEquals(0, p.subState());
        assertNotNull(p.canvas.menuImages[0]);
    }
}
