import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Battle: the ring, attack, items, magic, flee, transformation, enemy turns, victory, defeat (job 15). */
public class BattleTest extends GameCase {

    private static int ringCommand(GameScene s) {
        return (Byte) Phone.get(s, "ringCommand");
    }

    /** Talks to the map's enemy of the kind (3, or 9 for the boss) and reads the battle's opening texts up to the command ring. */
    private static void fight(Phone p, int kind) {
        final GameScene s = p.scene();
        p.approach(kind, Phone.ANY);
        for (int i = 0; i < 2000 && !(s.state == -70 && s.busy == 0); i++) {
            if (s.busy == 0 && (s.state == 20 || s.state == 21)) {
                p.press(Phone.FIRE);
            } else {
                p.frame();
            }
        }
        assertEquals("the command ring", -70, s.state);
    }

    /** Attacks (ring command 0) and confirms whatever the battle shows until the condition holds. */
    private static void attackUntil(Phone p, String what, BooleanSupplier done) {
        final GameScene s = p.scene();
        for (int i = 0; i < 5000 && !done.getAsBoolean(); i++) {
            if (s.busy == 0 && p.canvas.screenState == 30 && (s.state == -70 || s.state == -72 || s.state == -71
                    || s.state == -23 || s.state == -40 || s.state == -22)) {
                p.press(Phone.FIRE);
            } else {
                p.frame();
            }
        }
        p.until(what, 1, done);
    }

    /**
     * Job 15: attacking wins; the enemies hit back; the survivors gain the experience (a level at
     * each threshold it passes, the new spells of level 5) and the money; the enemy leaves the map.
     */
    @Test
    public void victoryGivesExperienceLevelsSpellsAndMoney() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final int[] threshold = (int[]) Phone.get(s, "expThresholds");
        s.levels[0] = 3;
        s.savedPools[0][0] = 200;
        s.experience[0] = (short) (threshold[3] + threshold[4] - 1);
        final int enemy = p.row(3, Phone.ANY);
        fight(p, 3);
        assertEquals("attack is on top", 0, ringCommand(s));
        final int health = p.stats()[0][0];
        final int money = (Integer) Phone.get(s, "moneyReward");
        attackUntil(p, "the victory", () -> s.state == 50);
        assertTrue("the enemies hit back", p.stats()[0][0] < health);
        p.until("the experience", 100, () -> s.state == 51);
        final int gain = s.expGain;
        assertTrue(gain > 0);
        attackUntil(p, "the dim back to the field", () -> s.state == -11);
        assertEquals("the field's pace", 65, p.canvas.frameInterval);
        p.until("the field", 10, () -> s.state == -10);
        assertEquals("a level at each threshold", 5, s.levels[0]);
        assertEquals(gain - 1, s.experience[0]);
        assertEquals("new spells at level 5", 2, s.classLevels[0]);
        assertTrue("a spell learned", s.spellLevels[0][0] > 0);
        assertEquals("the money", money, s.cash);
        assertEquals("the enemy is gone", -1, p.party().slotFlags[enemy * 5]);
    }

    /** A factor 2 unit in the party (item 32 worn) doubles each survivor's experience once; the gain shown stays the battle's own. */
    @Test
    public void experienceFactorDoublesEachSurvivorOnce() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.approach(10, 1);
        ((short[][]) Phone.get(s, "bonusTable"))[0][0] = 2;
        s.savedPools[0][0] = 300;
        s.savedPools[1][0] = 300;
        fight(p, 3);
        attackUntil(p, "the victory", () -> s.state == 50);
        assertTrue("both survive", p.stats()[0][0] > 0 && p.stats()[1][0] > 0);
        p.until("the experience", 100, () -> s.state == 51);
        final int threshold = ((int[]) Phone.get(s, "expThresholds"))[1];
        for (int hero = 0; hero < 2; hero++) {
            assertEquals("hero " + hero, 2 * s.expGain, s.experience[hero] + (s.levels[hero] > 1 ? threshold : 0));
        }
    }

    /** Steps on a map with encounters (古墓入口) sooner or later start a fight with the map's enemies. */
    @Test
    public void encounterMapStartsFightsWithItsEnemies() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        final Party f = p.party();
        p.takeExit(3);
        final byte[] header = (byte[]) Phone.get(f, "mapHeader");
        for (int i = 0; i < 400 && s.state == -10; i++) {
            p.walk(i % 2 == 0 ? Phone.LEFT : Phone.RIGHT, 1);
        }
        assertEquals("a fight", -30, s.state);
        assertEquals("not a map entity's", -1, f.fightRow);
        assertEquals(1, s.unitCount);
        assertTrue("1 to " + header[5] + " enemies", s.fighterCount - 1 >= 1 && s.fighterCount - 1 <= header[5]);
        for (int i = 1; i < s.fighterCount; i++) {
            assertEquals("the map's enemy type", header[3], s.unitData[i][0]);
            assertEquals("the map's enemy level", header[4], s.enemyLevels[i]);
        }
        p.until("the battle", 200, () -> s.state != -30);
    }

    /** Ring commands 2 (items) and 1 (magic): a potion heals and is used up; a spell costs its mana. */
    @Test
    public void ringRotatesAndUsesItemsAndMagic() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        s.levels[0] = 4;
        s.savedPools[0][0] = 100;
        s.spellLevels[0][0] = 1;
        fight(p, 3);
        p.press(Phone.LEFT);
        assertEquals("left wraps to the last command", 6, ringCommand(s));
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, ringCommand(s));
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("used up", 4, p.count(0, 0));
        p.until("the next round", 500, () -> s.state == -70 && s.busy == 0);
        assertTrue("healed", p.stats()[0][0] > 100 - 20);

        p.press(Phone.LEFT, Phone.FIRE);
        assertEquals("the spells", -80, s.state);
        final int mana = p.stats()[0][2];
        final int cost = ((short[][]) Phone.get(s, "spellCosts"))[0][0];
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        p.until("the next round", 500, () -> s.state == -70 && s.busy == 0 || s.state == 50);
        assertEquals("the mana paid", mana - cost, p.stats()[0][2]);
    }

    /** Flee (ring command 5): refused while fleeBlocked (a boss); otherwise it is tried. */
    @Test
    public void fleeIsRefusedFromABoss() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        fight(p, 9);
        assertEquals(1, s.fleeBlocked);
        p.press(Phone.LEFT, Phone.LEFT);
        assertEquals(5, ringCommand(s));
        p.press(Phone.FIRE);
        assertEquals("refused", -70, s.state);
        assertEquals("still the hero's turn", 0, s.currentUnit2);

        final Phone q = Phone.inGame();
        final GameScene t = q.scene();
        final int enemy = q.row(3, Phone.ANY);
        fight(q, 3);
        q.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals("tried", 4, t.unitData[0][4]);
        q.until("fled or the next round", 500, () -> t.state == -10 || t.state == -70 && t.busy == 0);
        if (t.state == -10) {
            assertEquals("the enemy stays", 0, q.party().slotFlags[enemy * 5]);
        }
    }

    /** Ring command 6: refused before its power awakes and without a pill; then the hero transforms. */
    @Test
    public void transformationNeedsThePowerAndAPill() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        s.levels[0] = 4;
        fight(p, 3);
        p.press(Phone.LEFT, Phone.FIRE);
        assertEquals("not yet awakened", -70, s.state);
        p.settle();
        s.animPhase = 1;
        p.press(Phone.FIRE);
        assertEquals("no pill", -70, s.state);
        p.settle();
        s.addItem(0, 14, 1);
        p.press(Phone.FIRE);
        assertEquals("transforming", -89, s.state);
        p.until("the ring again", 50, () -> s.state == -70);
        assertEquals("hero 0 transformed", 2, s.unitData[0][0]);
        assertEquals("the pill is used", 0, p.count(0, 14));
    }

    /** Defeat: the game-over menu; its first entry continues from the save. */
    @Test
    public void defeatOpensTheGameOverMenu() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        p.press(Phone.SOFT_L, Phone.FIRE, Phone.FIRE);
        p.until("the save", 10, () -> s.state == -10);
        s.savedPools[0][0] = 1;
        fight(p, 3);
        attackUntil(p, "the game-over menu", () -> s.state == 40);
        assertEquals(2, s.menuItems.length);
        p.press(Phone.DOWN, Phone.DOWN);
        assertEquals("no wrap", 1, s.optionIndex);
        p.press(Phone.UP);
        assertEquals(0, s.optionIndex);
        p.press(Phone.FIRE);
        p.until("the saved game", 1000, () -> p.canvas.screenState == 30 && p.scene().loadStep == -1 && p.scene().state == -10);
        assertEquals(10, p.x());
        assertEquals(13, p.y());
    }
}
