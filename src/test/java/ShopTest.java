/*
 * Drives a Phone harness through the shop, forge and tailor menus by key presses, then checks
 * cash, stock counts and scene state on the GameScene. Private fields are read with Phone.get.
 * Each test starts from Phone.inGame and walks to a tile with approach. It then presses keys in
 * the order the menus expect, calling settle between rounds. Expected values come from the game's
 * own price and recipe tables rather than fixed figures, so the tests follow the data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shops, forge and tailor (jobs 13, 14). */
public class ShopTest extends GameCase {

    /**
     * Reads the quantity the selector currently shows, which the game keeps in the private field
     * levelUpIndex.
     */
    private static int levelUpIndex(GameScene s) {
        return (Integer) Phone.get(s, "levelUpIndex");
    }

    /**
     * Indexes the price table by category, then by item id. In these tests category 0 is items, 1
     * is materials and 2 is clothes.
     */
    private static int price(GameScene s, int category, int id) {
        return ((int[][]) Phone.get(s, "prices"))[category][id];
    }

    /** Takes the 500 in the pouch next to the start, then opens the item shop's buy list. */
    private static Phone atTheItemShopWith500() throws Exception {
        final Phone p = Phone.inGame();
        p.approach(4, -1);
        assertEquals(500, p.scene().cash);
        p.approach(2, 0);
        assertEquals("the shop menu", -19, p.scene().state);
        p.press(Phone.FIRE);
        assertEquals("the buy list", -121, p.scene().state);
        return p;
    }

    /** Job 13: buy costs price times quantity (bounded by the cash) and is refused without it; selling pays a quarter. */
    @Test
    public void buyChargesPriceTimesQuantityAndSellPaysAQuarter() throws Exception {
        final Phone p = atTheItemShopWith500();
        final GameScene s = p.scene();
        // Price and starting stock are captured first, so later expectations hold whatever the
        // data holds.
        final int price = price(s, 0, 1);
        final int owned = p.count(0, 1);
        // DOWN picks row 1 and FIRE opens the quantity step (step 1).
        p.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, s.step);
        // Six RIGHT presses try to push past the cap, which is cash divided by price. At a price
        // of 100 that cap is 5.
        p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("as many as the cash pays", 500 / price, levelUpIndex(s));
        p.press(Phone.LEFT);
        // The quantity is read back after one LEFT, so the purchase leaves change whatever the cap
        // was.
        final int n = levelUpIndex(s);
        p.press(Phone.FIRE, Phone.FIRE);
        // Cash drops by price times quantity. For example, 500 - 100 * 4 = 100.
        assertEquals(500 - price * n, s.cash);
        assertEquals(owned + n, p.count(0, 1));
        p.press(Phone.FIRE);
        assertEquals(0, s.step);

        // With the cash one below the price, not even one unit is affordable, so cash and stock
        // must stay as they were.
        s.cash = price - 1;
        p.press(Phone.FIRE);
        assertEquals("refused", 0, s.step);
        assertEquals(price - 1, s.cash);
        assertEquals(owned + n, p.count(0, 1));

        p.settle();
        // SOFT_R backs out to the shop menu, and DOWN, FIRE picks selling.
        p.press(Phone.SOFT_R, Phone.DOWN, Phone.FIRE);
        assertEquals("the sell list", -119, s.state);
        p.press(Phone.DOWN, Phone.FIRE);
        // Pressing RIGHT two more times than the stock shows that the sell quantity caps at what
        // is owned.
        for (int i = 0; i < owned + n + 2; i++) {
            p.press(Phone.RIGHT);
        }
        assertEquals("no more than owned", owned + n, levelUpIndex(s));
        p.press(Phone.LEFT, Phone.LEFT);
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        // Each unit sold pays price / 4 by integer division. At price 100 with 6 owned, selling 4
        // adds 100 to the 99 left.
        assertEquals("a quarter back", price - 1 + price / 4 * (owned + n - 2), s.cash);
        assertEquals(2, p.count(0, 1));

        // RIGHT switches the sell list to materials, which is empty here, so FIRE stays at step 0.
        p.press(Phone.RIGHT);
        assertEquals("materials", 1, s.category);
        p.press(Phone.FIRE);
        assertEquals("nothing to sell", 0, s.step);
        p.settle();
        p.press(Phone.SOFT_R, Phone.SOFT_R);
        assertEquals("left the shop", -10, s.state);
    }

    /** The item list skips 玉佩 (item 12): row 12 sells item 13, and its price bounds the quantity. */
    @Test
    public void buyQuantityIsBoundByTheBoughtItemsPrice() throws Exception {
        final Phone p = atTheItemShopWith500();
        final GameScene s = p.scene();
        // Three UP presses from the opening cursor land on row 12.
        p.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals(12, s.cursor);
        p.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("as many as the cash pays for item 13", 500 / price(s, 0, 13), levelUpIndex(s));
        p.press(Phone.FIRE, Phone.FIRE);
        assertTrue("the cash never goes below 0: " + s.cash, s.cash >= 0);
        assertEquals(500 / price(s, 0, 13), p.count(0, 13));
        assertEquals(0, p.count(0, 12));
    }

    /** Job 14: the smith refuses without every material, then makes the weapon and fits it; the tailor makes clothes. */
    @Test
    public void forgeNeedsEveryMaterialThenMakesAndFits() throws Exception {
        final Phone p = Phone.inGame();
        final GameScene s = p.scene();
        // Tile (2, 2) is the smith's, and FIRE opens his list.
        p.approach(2, 2);
        p.press(Phone.FIRE);
        assertEquals("the forge list", -82, s.state);
        // Each recipe is indexed by the item it makes. Row 0 holds material ids and row 1 the
        // needed counts, matched by column.
        final byte[][][] recipes = (byte[][][]) Phone.get(s, "forgeRecipes");
        // Row 0 of forgeItems is the smith's goods and row 1 the tailor's; the first entry of each
        // is used.
        final byte weapon = ((byte[][]) Phone.get(s, "forgeItems"))[0][0];
        final byte[][] recipe = recipes[weapon];
        p.press(Phone.FIRE);
        assertEquals("no materials: refused", 0, s.step);
        assertEquals(0, s.itemLists[2].size());

        p.settle();
        // Only the first material is supplied in full; the second is not supplied at all.
        s.addItem(1, recipe[0][0], recipe[1][0]);
        p.press(Phone.FIRE);
        assertEquals("a material missing: refused", 0, s.step);
        s.addItem(1, recipe[0][1], recipe[1][1] - 1);
        p.settle();
        p.press(Phone.FIRE);
        assertEquals("a material short: refused", 0, s.step);

        // Topping up by one meets the recipe exactly, so making it empties list 1.
        s.addItem(1, recipe[0][1], 1);
        p.settle();
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals("made", 1, p.count(2, weapon));
        assertEquals("the materials are used up", 0, s.itemLists[1].size());
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals("fitted", weapon, s.equipGrid[0][0]);
        assertEquals(0, p.count(2, weapon));
        p.press(Phone.FIRE, Phone.SOFT_R, Phone.SOFT_R);
        assertEquals(-10, s.state);

        // Tile (2, 3) is the tailor's. The loop supplies every material of the first clothes entry
        // at its full count.
        p.approach(2, 3);
        p.press(Phone.FIRE);
        final byte clothes = ((byte[][]) Phone.get(s, "forgeItems"))[1][0];
        for (int m = 0; m < recipes[clothes][0].length; m++) {
            s.addItem(1, recipes[clothes][0][m], recipes[clothes][1][m]);
        }
        p.press(Phone.FIRE, Phone.FIRE);
        assertEquals("the tailor's list", 1, p.count(2, clothes));

        p.press(Phone.SOFT_R, Phone.SOFT_R, Phone.DOWN, Phone.FIRE);
        assertEquals("the tailor buys back clothes", -119, s.state);
        assertEquals(2, s.category);
        p.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, p.count(2, clothes));
        // This holds only if the cash was 0 before the sale.
        assertEquals("a quarter back", price(s, 2, clothes) / 4, s.cash);
        p.press(Phone.SOFT_R);
        // The tailor's own menu uses category 3, which is restored on leaving the sell list.
        assertEquals("back at the tailor's", 3, s.category);
        assertEquals(-19, s.state);
    }
}
