import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game as MicroEmulator runs it, headless on a 240x320 device: the emulator starts the MIDlet
 * MM (Common's own startMidlet), whose canvas runs its own loop thread. Each pass of that loop
 * (music, update, paint, key dispatch, pause) paints once; that paint is held on the emulator's
 * display until the test lets the next pass run, so keys reach the loop at a known point (a press
 * is dispatched by the next pass and released after it, as a player taps a key) and the test reads
 * the state between passes. The loop's frame pause is skipped (frameInterval 0 before each pass).
 * Record stores live in the emulator's memory and are emptied for every new phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private static Common emulator;
    private static Method startMidlet;
    private static volatile Phone current;
    /** Loops of earlier phones, in case one outlived its shutDown. */
    private static final java.util.Set<Thread> ended = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    private final Semaphore go = new Semaphore(0);
    private final Semaphore painted = new Semaphore(0);
    private volatile boolean open;
    /** The line of the loop's own paint of each pass; other paints (as one asked for by a key) pass. */
    private volatile int mainLine = -1;
    final MM midlet;
    final GameCanvas canvas;
    private final Thread loop;

    private Phone() throws Exception {
        current = this;
        final Object context = startMidlet.invoke(emulator, MM.class, MIDletBridge.getMIDletAccess());
        assertTrue("the emulator started MM", context != null);
        this.midlet = (MM) MIDletBridge.getCurrentMIDlet();
        this.canvas = (GameCanvas) get(this.midlet, "canvas");
        await();
        Thread loop = loopThread();
        // A thread just started may not show GameCanvas.run on its stack yet.
        for (int i = 0; i < 200 && loop == null; i++) {
            Thread.sleep(10);
            loop = loopThread();
        }
        this.loop = loop;
        assertTrue("the canvas runs its loop", this.loop != null);
        frames(3);
        this.mainLine = loopLine();
    }

    /** The line of GameCanvas.run the loop thread is at. */
    private int loopLine() {
        for (StackTraceElement e : this.loop.getStackTrace()) {
            if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                return e.getLineNumber();
            }
        }
        return -1;
    }

    /** The thread running this canvas's GameCanvas.run (the loop MM.startApp started). */
    private Thread loopThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run") && !ended.contains(t)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A new phone with empty record stores, at the first paint of the splash. */
    static Phone boot() throws Exception {
        setUp();
        if (current != null) {
            current.shutDown();
        }
        final String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return new Phone();
    }

    /** The game ended and started again on the same phone: its record stores are kept. */
    Phone restart() throws Exception {
        shutDown();
        final Phone p = new Phone();
        p.until("the music prompt", 500, () -> p.canvas.screenState == 12 && p.scene().animCounter == 10);
        p.press(SOFT_R);
        p.until("the main menu", 20, () -> p.canvas.screenState == 60);
        return p;
    }

    /** A key that ends the loop: the pass runs and the loop is waited for. */
    void pressToEnd(int key) throws InterruptedException {
        this.canvas.keyPressed(key);
        this.open = true;
        this.go.release(1000);
        this.loop.join(5000);
    }

    static synchronized void setUp() throws Exception {
        if (emulator != null) {
            return;
        }
        final Headless h = new Headless();
        final Field f = h.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        final Common c = (Common) f.get(h);
        c.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        final Field cf = h.getClass().getDeclaredField("context");
        cf.setAccessible(true);
        final NoUiDisplayComponent display = (NoUiDisplayComponent) ((EmulatorContext) cf.get(h)).getDisplayComponent();
        display.addDisplayRepaintListener(image -> {
            final Phone p = current;
            if (p != null) {
                p.held();
            }
        });
        startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        emulator = c;
    }

    private void held() {
        if (this.open || MIDletBridge.getCurrentMIDlet() != this.midlet && this.midlet != null
                || this.mainLine > 0 && loopLine() != this.mainLine) {
            return;
        }
        this.painted.release();
        this.go.acquireUninterruptibly();
    }

    private void await() {
        try {
            if (!this.painted.tryAcquire(10, TimeUnit.SECONDS)) {
                fail("the game loop stopped painting; screen state " + this.canvas.screenState + " " + get(this.canvas, "errorText"));
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the loop run one pass (update, paint, key dispatch) without its frame pause. */
    void frame() {
        awaitLoader();
        this.canvas.frameInterval = 0;
        this.go.release();
        await();
    }

    /** While a LoadThread runs, waits for it to end (its loadStep back at -1), at most 20 s. */
    private void awaitLoader() {
        final GameScene scene = scene();
        if (scene == null || scene.loadStep == -1) {
            return;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("LoadThread") && e.getMethodName().equals("run")) {
                    try {
                        t.join(20000);
                    } catch (InterruptedException x) {
                        throw new RuntimeException(x);
                    }
                    return;
                }
            }
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs passes until the condition holds; fails after max passes. */
    void until(String what, int max, BooleanSupplier condition) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frame();
        }
        if (!condition.getAsBoolean()) {
            fail("not reached after " + max + " frames: " + what + " (screen " + this.canvas.screenState
                    + (scene() != null ? ", scene state " + scene().state : "") + ")");
        }
    }

    /** A key pressed before the next pass and released after it, as a player taps it. */
    void press(int key) {
        this.canvas.keyPressed(key);
        frame();
        this.canvas.keyReleased(key);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** A new phone on the main menu, music switched on (yes) or off (no) at the prompt. */
    static Phone atMenu(boolean music) throws Exception {
        final Phone p = boot();
        p.until("the music prompt", 500, () -> p.canvas.screenState == 12 && p.scene().animCounter == 10);
        p.press(music ? FIRE : SOFT_R);
        p.until("the main menu", 20, () -> p.canvas.screenState == 60);
        return p;
    }

    /** A new phone on the field of a new game, after the opening, music off. */
    static Phone inGame() throws Exception {
        return inGame(false);
    }

    static Phone inGame(boolean music) throws Exception {
        final Phone p = atMenu(music);
        p.press(FIRE);
        p.until("the opening", 1000, () -> p.canvas.screenState == 30 && p.party() != null && p.party().ready);
        p.confirmUntil("the field", 20, () -> p.party().mode == 0);
        return p;
    }

    /** Presses fire until the condition holds (text boxes take a press to show, one to close). */
    void confirmUntil(String what, int max, BooleanSupplier condition) {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            settle();
            press(FIRE);
        }
        until(what, 1, condition);
    }

    /** Runs passes until no message holds the keys. */
    void settle() {
        until("the message to go", 100, () -> scene() == null || scene().busy == 0);
    }

    /** Steps on the field, once no message holds the keys: the key, then the four passes a step takes. */
    void walk(int key, int steps) {
        settle();
        for (int i = 0; i < steps; i++) {
            press(key);
            frames(4);
        }
    }

    /** How many of the item are in the scene's list (0 when it is not there). */
    int count(int list, int id) {
        final java.util.Vector v = scene().itemLists[list];
        for (int i = 0; i < v.size(); i++) {
            final int[] e = (int[]) v.elementAt(i);
            if (e[0] == id) {
                return e[1];
            }
        }
        return 0;
    }

    /** The battle/party stats per unit: 0 health, 1 its maximum, 2 mana, 3 its maximum, 4 attack, 8 level. */
    int[][] stats() {
        return (int[][]) get(scene(), "unitStats");
    }

    byte menuCursor() {
        return (Byte) get(this.canvas, "menuCursor");
    }

    int subState() {
        return (Integer) get(this.canvas, "subState");
    }

    /** Whether the hero can stand on (x, y) of the current map: a floor tile, no one there, no exit. */
    boolean free(int x, int y) {
        final byte[][] tiles = (byte[][]) get(party(), "tiles");
        if (y < 0 || y >= tiles.length || x < 0 || x >= tiles[0].length || tiles[y][x] >= 4) {
            return false;
        }
        final byte[][] rows = party().entityRows;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == x && rows[i][1] == y && party().slotFlags[i * 5] != -1 && (rows[i][2] >= 0 || rows[i][3] == 6)) {
                return false;
            }
        }
        return true;
    }

    private static final int[][] STEPS = {{0, 1, DOWN}, {0, -1, UP}, {-1, 0, LEFT}, {1, 0, RIGHT}};

    /** Walks the shortest way to (x, y) over free tiles of the current map, a step at a time. */
    void walkTo(int x, int y) {
        final int w = ((byte[][]) get(party(), "tiles"))[0].length;
        final int h = ((byte[][]) get(party(), "tiles")).length;
        final int[] from = new int[w * h];
        Arrays.fill(from, -1);
        final java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        from[y * w + x] = y * w + x;
        queue.add(y * w + x);
        while (!queue.isEmpty()) {
            final int c = queue.poll();
            for (int[] d : STEPS) {
                final int nx = c % w + d[0];
                final int ny = c / w + d[1];
                if (nx >= 0 && ny >= 0 && nx < w && ny < h && from[ny * w + nx] < 0
                        && (nx == x() && ny == y() || free(nx, ny))) {
                    from[ny * w + nx] = c;
                    queue.add(ny * w + nx);
                }
            }
        }
        assertTrue("(" + x + ", " + y + ") is reachable from (" + x() + ", " + y() + ")", from[y() * w + x()] >= 0);
        for (int c = y() * w + x(); c != y * w + x; c = from[c]) {
            final int next = from[c];
            final int key = next == c + w ? DOWN : next == c - w ? UP : next == c - 1 ? LEFT : RIGHT;
            walk(key, 1);
            assertTrue("stepped to (" + next % w + ", " + next / w + ")", x() == next % w && y() == next / w);
        }
    }

    static final int ANY = Integer.MIN_VALUE;

    /** The first entity of the map of the kind (and first argument, unless ANY) that is still there. */
    int row(int kind, int argument) {
        final byte[][] rows = party().entityRows;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][3] == kind && (argument == ANY || rows[i][4] == argument) && party().slotFlags[i * 5] != -1) {
                return i;
            }
        }
        throw new AssertionError("no entity of kind " + kind + " (" + argument + ") on map " + party().mapId);
    }

    /** Walks next to the entity, on its side nearest the hero, and talks to it (as talk does). */
    void approach(int kind, int argument) {
        approach(row(kind, argument));
    }

    /** Walks next to the entity of the row, on its side nearest the hero, and talks to it. */
    void approach(int row) {
        final byte[] e = party().entityRows[row];
        int[] best = null;
        for (int[] d : STEPS) {
            if (free(e[0] - d[0], e[1] - d[1]) && (best == null
                    || Math.abs(e[0] - d[0] - x()) + Math.abs(e[1] - d[1] - y()) < Math.abs(e[0] - best[0] - x()) + Math.abs(e[1] - best[1] - y()))) {
                best = d;
            }
        }
        assertTrue("a free tile next to the entity", best != null);
        walkTo(e[0] - best[0], e[1] - best[1]);
        talk(best[2]);
    }

    /** Steps onto the map's exit to the map and waits for the new map. */
    void takeExit(int map) {
        final byte[] e = party().entityRows[row(6, map)];
        for (int[] d : STEPS) {
            if (free(e[0] - d[0], e[1] - d[1])) {
                walkTo(e[0] - d[0], e[1] - d[1]);
                walk(d[2], 1);
                until("map " + map, 10, () -> scene().state == -10 && party().mapId == map);
                return;
            }
        }
        throw new AssertionError("no way onto the exit to map " + map);
    }

    /** Faces the neighbour in the key's direction, talks to it and closes what it says. */
    void talk(int key) {
        walk(key, 1);
        settle();
        press(FIRE);
        confirmUntil("the talk to end", 10, () -> party().mode != 2);
    }

    int x() {
        return party().positions[0][0] >> 4;
    }

    int y() {
        return party().positions[0][1] >> 4;
    }

    GameScene scene() {
        return (GameScene) get(this.canvas, "gameScene");
    }

    Party party() {
        return scene().party;
    }

    boolean loopAlive() {
        return this.loop != null && this.loop.isAlive();
    }

    /** Ends the phone a test left running. */
    static void end() throws InterruptedException {
        if (current != null) {
            current.shutDown();
        }
    }

    /** Ends the MIDlet the way its exit does: the loop's quit flag, then destroyApp. */
    void shutDown() throws InterruptedException {
        set(this.canvas, "quit", true);
        this.open = true;
        this.go.release(1000);
        if (this.loop != null) {
            this.loop.join(5000);
            ended.add(this.loop);
        }
        if (!(Boolean) getInherited(this.midlet, "destroyed")) {
            // The loop died (an error screen): the MIDlet is closed as the emulator closes it.
            this.midlet.destroyApp(true);
        }
        current = null;
    }

    static Object get(Object o, String name) {
        try {
            final Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object getInherited(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static void set(Object o, String name, Object value) {
        try {
            final Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
