/*
 * Plays both mini games through Phone: it walks to the entity, presses keys, and reads or sets
 * GameScene's private fields by reflection to learn where the bun is and to force the race's
 * winner. Each test checks a refusal first, then a paid round, then that the right soft key
 * returns to the field state, -10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Find the bun and the dog race (jobs 17, 18). */
public class MiniGameTest extends GameCase {

    /**
     * The bowl or runner the cursor is on, read from the scene's private field.
     */
    private static short pick(GameScene s) {
        return (Short) Phone.get(s, "pickOrScroll");
    }

    /** Job 17: 100 buys six rounds; after the swaps left/right pick a bowl (with wrap); each bun found pays one. */
    @Test
    public void findTheBunPaysABunPerFind() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.approach(2, 6);
        assertEquals("the bun game", -92, s.state);
        p.press(Phone.FIRE);
        assertEquals("no money: refused", 0, s.step);
        p.settle();
        p.press(Phone.SOFT_R);
        p.approach(4, -1);
        p.approach(2, 6);
        p.press(Phone.FIRE);
        assertEquals("the bet", 400, s.cash);
        // Each round waits for step 3 with no message holding the keys; the limit of 300 passes
        // covers the swaps.
        for (int round = 0; round < 6; round++) {
            p.until("the pick", 300, () -> s.step == 3 && s.busy == 0);
            final int[][] cells = (int[][]) Phone.get(s, "boardCells");
            int bun = 0;
            // The bun's bowl is the row of boardCells whose second value is 1.
            while (cells[bun][1] != 1) {
                bun++;
            }
            // Starting from bowl 1, two LEFTs go 0 then wrap to 2, and RIGHT wraps back to 0.
            if (round == 0) {
                p.press(Phone.LEFT, Phone.LEFT);
                assertEquals("left wraps", 2, pick(s));
                p.press(Phone.RIGHT);
                assertEquals("right wraps", 0, pick(s));
            }
            // The last round picks the bowl after the bun's, for example 0 when the bun is in 2,
            // so five buns are found, not six.
            final int choice = round == 5 ? (bun + 1) % 3 : bun;
            // At most three RIGHTs cycle through every bowl.
            for (int i = 0; i < 3 && pick(s) != choice; i++) {
                p.press(Phone.RIGHT);
            }
            assertEquals(choice, pick(s));
            p.press(Phone.FIRE);
        }
        p.until("the payout", 300, () -> s.step == 6);
        assertEquals("five buns found", 5, p.count(0, 11));
        assertEquals("no more charge", 400, s.cash);
        p.press(Phone.SOFT_R);
        assertEquals(-10, s.state);
    }

    /** Job 18: bet on a runner (more than the cash is refused); the race pays twice the bet when that runner wins (it is put one step from the line). */
    @Test
    public void raceTakesTheBetAndPaysDoubleOnAWin() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.approach(4, -1);
        p.takeExit(29);
        p.approach(2, 5);
        assertEquals("the race", -91, s.state);

        s.cash = 150;
        // The FIREs and settles step through the opening messages; RIGHT then moves to the 200
        // stake, which exceeds 150.
        p.press(Phone.FIRE);
        p.settle();
        p.press(Phone.FIRE);
        p.settle();
        p.press(Phone.RIGHT, Phone.FIRE);
        assertEquals("200 is more than 150: refused", 0, s.step);
        assertEquals(150, s.cash);

        s.cash = 500;
        p.settle();
        p.press(Phone.FIRE);
        p.settle();
        // LEFT from the first runner wraps to runner 2.
        p.press(Phone.LEFT);
        assertEquals("left wraps the runners", 2, (byte) (Byte) Phone.get(s, "dogOrCountdown"));
        p.press(Phone.FIRE);
        p.settle();
        // RIGHT, RIGHT, LEFT ends on cursor 1, the 200 stake, so the bet leaves 500 - 200 = 300.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(1, s.cursor);
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the bet", 300, s.cash);
        p.until("the race", 50, () -> s.step == 5);
        // Runner 2 is put one step short of winThreshold so it crosses first.
        Phone.set(s, "runnerPos2", (short) ((Short) Phone.get(s, "winThreshold") - 1));
        p.until("the race's end", 2000, () -> s.step == 7);
        // 300 plus twice the 200 stake gives 700.
        assertEquals("twice the bet: runner 2 won", 700, s.cash);
        p.settle();
        p.press(Phone.SOFT_R);
        assertEquals(-10, s.state);
    }
}
