import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The party menu: items, equipment, magic, the character page (job 12). */
public class PartyMenuTest extends GameCase {

    /** Items: a potion heals (never above the maximum) and is used up; on full health it is kept. */
    @Test
    public void itemsHealUpToTheMaximumAndCount() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        s.savedPools[0][0] = 1;
        p.press(Phone.SOFT_R);
        assertEquals("the party menu", 111, s.state);
        p.press(Phone.UP);
        assertEquals("up wraps", 2, s.menuIndex);
        p.press(Phone.DOWN, Phone.DOWN);
        assertEquals("down wraps", 1, s.menuIndex);
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        final int max = p.stats()[0][1];
        assertTrue("healed", p.stats()[0][0] > 1);
        assertEquals(4, p.count(0, 0));
        p.press(Phone.FIRE);
        assertEquals("never above the maximum", max, p.stats()[0][0]);
        assertEquals(3, p.count(0, 0));
        p.press(Phone.FIRE);
        assertEquals("not needed on full health: kept", 3, p.count(0, 0));
        p.settle();
        p.press(Phone.SOFT_R, Phone.SOFT_R);
        assertEquals(111, s.state);
        assertEquals("the health is kept for the field", max, s.savedPools[0][0]);
        p.press(Phone.SOFT_R);
        assertEquals(-10, s.state);
    }

    /** Equipment: fitting raises the stats and takes it from the bag (a worn one goes back); another hero's or a too high one is refused; off puts it back. */
    @Test
    public void equipmentFitsSwapsRefusesAndComesOff() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final byte[] level = (byte[]) Phone.get(s, "equipLevel");
        s.levels[0] = 9;
        assertTrue(level[1] <= 9 && level[2] <= 9 && level[3] > 9);
        s.addItem(2, 1, 1);
        s.addItem(2, 2, 1);
        s.addItem(2, 3, 1);
        s.addItem(2, 6, 1);
        p.press(Phone.SOFT_R, Phone.FIRE);
        assertEquals("the slots", -88, s.state);
        final int attack = p.stats()[0][4];
        p.press(Phone.FIRE);
        assertEquals("the slot's list", -26, s.state);
        assertEquals("off, then the four weapons", 5, s.itemLists[4].size());
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals("fitted", 1, s.equipGrid[0][0]);
        assertEquals(0, p.count(2, 1));
        assertTrue("stronger", p.stats()[0][4] > attack);

        p.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("swapped", 2, s.equipGrid[0][0]);
        assertEquals("the worn one back in the bag", 1, p.count(2, 1));
        p.press(Phone.FIRE);
        for (int i = 0; i < 5 && ((int[]) s.itemLists[4].elementAt(s.cursor))[0] != 3; i++) {
            p.press(Phone.DOWN);
        }
        assertEquals(3, ((int[]) s.itemLists[4].elementAt(s.cursor))[0]);
        p.press(Phone.FIRE);
        assertEquals("level too low: refused", 2, s.equipGrid[0][0]);
        assertEquals(1, p.count(2, 3));
        p.settle();
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, ((int[]) s.itemLists[4].elementAt(s.cursor))[0]);
        assertEquals("another hero's weapon: refused", 2, s.equipGrid[0][0]);
        assertEquals(1, p.count(2, 6));

        p.settle();
        for (int i = 0; i < 5 && ((int[]) s.itemLists[4].elementAt(s.cursor))[0] != 0; i++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.FIRE);
        assertEquals("off", 0, s.equipGrid[0][0]);
        assertEquals(1, p.count(2, 2));
        assertEquals(attack, p.stats()[0][4]);
    }

    /** Accessories 32 (experience) and 33 (attack) set their factor while worn; the one taken off for the other gives it back. */
    @Test
    public void accessoryFactorsFollowWhatIsWorn() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final short[][] factor = (short[][]) Phone.get(s, "bonusTable");
        s.levels[0] = 50;
        s.addItem(2, 32, 1);
        s.addItem(2, 33, 1);
        p.press(Phone.SOFT_R, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        wear(p, 32);
        assertEquals("32 worn", 2, factor[0][0]);
        wear(p, 33);
        assertEquals("32 taken off", 1, factor[0][0]);
        assertEquals("33 worn", 2, factor[1][0]);
    }

    /** From the slots, opens the slot's list, picks the item and pages its text until it is worn. */
    private static void wear(Phone p, int id) {
        final GameScene s = p.scene();
        p.press(Phone.FIRE);
        assertEquals("the slot's list", -26, s.state);
        for (int i = 0; i < 5 && ((int[]) s.itemLists[4].elementAt(s.cursor))[0] != id; i++) {
            p.press(Phone.DOWN);
        }
        for (int i = 0; i < 10 && s.state == -26; i++) {
            p.press(Phone.FIRE);
        }
        assertEquals("worn", id, s.equipGrid[0][3]);
    }

    /** Magic: the known spells with their costs; on the field only the healing ones, paid with mana. */
    @Test
    public void magicListsKnownSpellsAndHealsOnTheField() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.press(Phone.SOFT_R, Phone.UP, Phone.FIRE);
        assertEquals("the spells", -80, s.state);
        p.press(Phone.FIRE);
        assertEquals("none known", 0, s.itemLists[3].size());
        p.settle();
        p.press(Phone.SOFT_R);

        s.spellLevels[0][0] = 1;
        s.spellLevels[0][2] = 1;
        s.savedPools[0][0] = 10;
        p.press(Phone.SOFT_R, Phone.SOFT_R, Phone.UP, Phone.FIRE);
        assertEquals("the known spells", 2, s.itemLists[3].size());
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals("battle spell: refused", 0, s.step);
        p.settle();
        p.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("choose whom to heal", 1, s.step);
        final int mana = p.stats()[0][2];
        final int cost = ((short[][]) Phone.get(s, "spellCosts"))[2][0];
        p.press(Phone.FIRE);
        assertTrue("healed", p.stats()[0][0] > 10);
        assertEquals("paid", mana - cost, p.stats()[0][2]);

        p.stats()[0][0] = 10;
        p.stats()[0][2] = cost - 1;
        p.press(Phone.FIRE);
        assertEquals("too little mana: refused", 10, p.stats()[0][0]);
        assertEquals(cost - 1, p.stats()[0][2]);
    }

    /** The character page: hero 1 joins on the field; left/right switch between the heroes of the party; back restores the hero shown before. */
    @Test
    public void characterPageSwitchesHeroes() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final Party f = p.party();
        p.approach(10, 1);
        assertArrayEquals("hero 1 joins", new byte[] {0, 1}, f.members);
        p.settle();
        p.press(Phone.SOFT_R, Phone.RIGHT);
        assertEquals(1, f.current);
        p.frames(2);
        assertEquals("drawn", 30, p.canvas.screenState);
        p.press(Phone.LEFT);
        assertEquals(0, f.current);
        p.press(Phone.RIGHT, Phone.SOFT_R);
        assertEquals(-10, s.state);
        assertEquals("back restores", 0, f.current);
    }
}
