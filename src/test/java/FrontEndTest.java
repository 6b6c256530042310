/*
 * Drives the canvas's own screens through Phone: each test boots an emulated phone, steps the game
 * loop one pass at a time with frame, press and until, and reads canvas fields between passes. The
 * screen states checked are 12 for the music prompt, 60 for the main menu and 98 for the host
 * pause, while subState tells which menu page is open. Every test after the first starts from
 * Phone.atMenu, which answers the music prompt for it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** GameCanvas's own screens: start, main menu, sound, help, about, exit, pause (jobs 1-7). */
public class FrontEndTest extends GameCase {

    /** Job 1: splash, then the music prompt (keys count only once it is shown), then the menu. */
    @Test
    public void startShowsSplashThenMusicPromptThenMenu() throws Exception {
        final Phone p = Phone.boot();
        int splash = 0;
        // Counts the passes spent while screenState is still 0; the cap of 200 keeps a stuck
        // splash from looping forever, and the count feeds the length check below.
        while (p.canvas.screenState == 0 && splash < 200) {
            p.frame();
            splash++;
        }
        assertTrue("the splash runs its phases before the prompt: " + splash + " paints", splash >= 40);
        p.until("the music prompt", 5, () -> p.canvas.screenState == 12);
        assertNotNull("the scene is built before the prompt", p.scene());
        // animCounter has not reached 10 yet, so this FIRE must leave the screen at the prompt,
        // state 12.
        p.press(Phone.FIRE);
        assertEquals("a key before the prompt is shown is ignored", 12, p.canvas.screenState);

        // The prompt counts as shown once the scene's animCounter reaches 10; only then does FIRE
        // answer yes.
        p.until("the prompt shown", 20, () -> p.scene().animCounter == 10);
        p.press(Phone.FIRE);
        p.until("the main menu", 5, () -> p.canvas.screenState == 60);
        assertTrue("yes: music on", p.canvas.musicOn && p.canvas.musicActive);
        assertEquals("yes: track 0", 0, p.canvas.sound.current);
        assertEquals("yes: first volume bar lit", 1, p.canvas.volumeBars[0]);

        // A second phone answers no with the right soft key; boot ends p and empties the record
        // stores first, so nothing carries over, and the limit of 500 covers the whole splash.
        final Phone q = Phone.boot();
        q.until("the prompt shown", 500, () -> q.canvas.screenState == 12 && q.scene().animCounter == 10);
        q.press(Phone.SOFT_R);
        q.until("the main menu", 5, () -> q.canvas.screenState == 60);
        assertFalse("no: music off", q.canvas.musicOn || q.canvas.musicActive);
        assertEquals("no: volume 0", 0, q.canvas.sound.volume);
    }

    /** Job 2: left/right cycle the six entries with wrap; Continue does nothing without a save. */
    @Test
    public void mainMenuWrapsAndContinueNeedsASave() throws Exception {
        // boot emptied every record store, so there is no save and the cursor starts on entry 0.
        final Phone p = Phone.atMenu(false);
        assertEquals("no save: New game preselected", 0, p.menuCursor());
        // Six entries, 0 to 5: LEFT from 0 gives 5, RIGHT from 5 gives 0, and one more RIGHT
        // reaches entry 1, Continue.
        p.press(Phone.LEFT);
        assertEquals("left from the first wraps to the last", 5, p.menuCursor());
        p.press(Phone.RIGHT);
        assertEquals("right from the last wraps to the first", 0, p.menuCursor());
        p.press(Phone.RIGHT);
        assertEquals(1, p.menuCursor());

        // With no save, FIRE on Continue must leave screenState, subState and startMode unchanged;
        // the three extra passes give a delayed switch time to show.
        p.press(Phone.FIRE);
        p.frames(3);
        assertEquals("Continue without a save stays on the menu", 60, p.canvas.screenState);
        assertEquals(0, p.subState());
        assertEquals(0, p.canvas.startMode);
    }

    /** Job 3: volume bars step by 30 between 0 and 90; confirm applies the volume. */
    @Test
    public void soundStepsVolumeBy30AndConfirmApplies() throws Exception {
        final Phone p = Phone.atMenu(true);
        // Two RIGHTs reach entry 2 and FIRE opens the bars; the yes at the prompt lit one bar,
        // which reads as 30.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(30, p.canvas.sound.volume);
        // 30 to 60 to 90, and the third RIGHT is held at the cap; each lit entry of volumeBars
        // stands for 30.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("capped at 90", 90, p.canvas.sound.volume);
        assertArrayEquals(new byte[] {1, 1, 1}, p.canvas.volumeBars);
        p.press(Phone.LEFT);
        assertEquals(60, p.canvas.sound.volume);
        assertArrayEquals(new byte[] {1, 1, 0}, p.canvas.volumeBars);
        // 60 to 30 to 0, and the last LEFT is held at the floor.
        p.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("floored at 0", 0, p.canvas.sound.volume);
        assertArrayEquals(new byte[] {0, 0, 0}, p.canvas.volumeBars);
        assertEquals("left/right move the volume, not the menu", 2, p.menuCursor());

        p.press(Phone.FIRE);
        assertFalse("volume 0 stops the music", p.canvas.musicActive);
        // FIRE reopens the bars, RIGHT raises the volume to 30 and FIRE confirms it, which must
        // restart track 0.
        p.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue("a volume above 0 plays again", p.canvas.musicOn && p.canvas.musicActive);
        assertEquals(0, p.canvas.sound.current);
        // Once confirmed, RIGHT moves the menu cursor again, from 2 to 3, instead of the volume.
        p.press(Phone.RIGHT);
        assertEquals("confirm left the volume bars", 3, p.menuCursor());

        // Stopping and then asking for the same track must leave a player that is not CLOSED; a
        // kept stopped instance would fail here.
        final MidiPlayer sound = p.canvas.sound;
        sound.stop();
        sound.playTrack(0, -1, false);
        assertTrue("the stopped track asked for again gets a new player", sound.player != null && sound.player.getState() != Player.CLOSED);
    }

    /** Job 4: the help list from the resource, scrolling with wrap, paging, back to the menu. */
    @Test
    public void helpListWrapsPagesAndReturns() throws Exception {
        final Phone p = Phone.atMenu(false);
        // Three LEFTs go 0, 5, 4, 3, and FIRE opens entry 3 as subState 3.
        p.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals("help open", 3, p.subState());
        final String[][] entries = (String[][]) Phone.get(p.canvas, "helpEntries");
        assertEquals("the entries of the resource help", 7, entries.length);
        final GameScene s = p.scene();
        // UP from cursor 0 wraps to 6, and the window scrolls so the last visibleRows rows show:
        // firstVisible is 7 minus visibleRows.
        p.press(Phone.UP);
        assertEquals("up from the first wraps to the last", entries.length - 1, s.cursor);
        assertEquals("the page shows the last rows", entries.length - s.visibleRows, s.firstVisible);
        p.press(Phone.DOWN);
        assertEquals("down from the last wraps to the first", 0, s.cursor);
        assertEquals(0, s.firstVisible);
        // Two DOWNs reach cursor 2, and the window has moved by one row to keep it in view.
        p.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, s.cursor);
        assertEquals("the page follows the selection", 1, s.firstVisible);

        final TextBox text = (TextBox) Phone.get(p.canvas, "dialog");
        // At most ten FIREs page the entry's text; the cap turns a text box that never finishes
        // into the failed assertion below instead of an endless loop.
        for (int i = 0; i < 10 && !text.finished; i++) {
            p.press(Phone.FIRE);
        }
        assertTrue("fire pages the text of the selected entry to its end", text.finished);
        p.press(Phone.SOFT_R);
        assertEquals("back to the menu", 0, p.subState());
        assertEquals(60, p.canvas.screenState);
    }

    /** Job 5: the company lines, back to the menu. */
    @Test
    public void aboutShowsCompanyLines() throws Exception {
        final Phone p = Phone.atMenu(false);
        // Two LEFTs go 0, 5, 4, and FIRE on entry 4 opens subState 2.
        p.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(2, p.subState());
        final String[] rows = (String[]) Phone.get(p.canvas, "textRows");
        assertTrue(rows.length > 1);
        // Two passes paint the page; screenState still at 60 is how a paint failure would show.
        p.frames(2);
        assertEquals("painted without error", 60, p.canvas.screenState);
        p.press(Phone.SOFT_R);
        assertEquals(0, p.subState());
    }

    /** Job 6: the confirmation; no goes back, yes ends the MIDlet. */
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        final Phone p = Phone.atMenu(false);
        // One LEFT reaches entry 5, whose confirmation is subState 5.
        p.press(Phone.LEFT, Phone.FIRE);
        assertEquals(5, p.subState());
        p.press(Phone.SOFT_R);
        assertEquals("no: back to the menu", 0, p.subState());
        assertTrue(p.loopAlive());
        // FIRE reopens the confirmation and the left soft key answers yes; pressToEnd lets the
        // loop run free and joins it, since a plain press would wait for a paint that never comes
        // once the loop has ended.
        p.press(Phone.FIRE);
        p.pressToEnd(Phone.SOFT_L);
        assertFalse("yes: the loop ends", p.loopAlive());
        assertTrue("yes: the MIDlet is destroyed", (Boolean) Phone.getInherited(p.midlet, "destroyed"));

        final Phone q = Phone.atMenu(false);
        // State 9999 puts the canvas on its error screen, where FIRE changes nothing.
        q.canvas.screenState = 9999;
        q.press(Phone.FIRE);
        assertFalse("the error screen waits", (Boolean) Phone.getInherited(q.midlet, "destroyed"));
        // keyPressed is called straight on the canvas with key code 48, the 0 key, and the MIDlet
        // is destroyed without any loop pass.
        q.canvas.keyPressed(48);
        assertTrue("0 on the error screen ends the MIDlet", (Boolean) Phone.getInherited(q.midlet, "destroyed"));
    }

    /** Job 7: the host's pause pauses the menu and the game; only key 0 resumes. */
    @Test
    public void hostPausePausesAndKey0Resumes() throws Exception {
        final Phone p = Phone.atMenu(false);
        // pauseApp only asks for the pause; the pass after it is what moves the screen to 98.
        p.midlet.pauseApp();
        p.frame();
        assertEquals("paused", 98, p.canvas.screenState);
        p.press(Phone.FIRE);
        assertEquals("other keys do not resume", 98, p.canvas.screenState);
        p.press(48);
        assertEquals("0 resumes the menu", 60, p.canvas.screenState);

        // In a game the pause lands on the scene's state instead of the canvas's screen state.
        final Phone q = Phone.inGame();
        q.midlet.pauseApp();
        q.frame();
        assertEquals("the game is paused", 98, q.scene().state);
        // walk presses DOWN and runs the four passes of a step; y staying at 13 shows movement is
        // ignored while paused, and after 0 the same step reaches 14.
        q.walk(Phone.DOWN, 1);
        assertEquals("no walking while paused", 13, q.y());
        q.press(48);
        assertEquals("0 resumes the field", -10, q.scene().state);
        q.walk(Phone.DOWN, 1);
        assertEquals(14, q.y());
    }
}
