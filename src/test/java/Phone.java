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
 * The game as MicroEmulator runs it, headless: the emulator starts the MIDlet MM, whose canvas
 * runs its own loop thread. Each pass of that loop paints once; the paint is held until the test
 * lets the next pass run, so keys reach the loop at a known point and the test reads the state
 * between passes. Record stores live in memory and are emptied for every new phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private static Common emulator;
    private static Method startMidlet;
    private static volatile Phone current;

    private final Semaphore go = new Semaphore(0);
    private final Semaphore painted = new Semaphore(0);
    private volatile boolean open;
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
        this.loop = loopThread();
    }

    private static Thread loopThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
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
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        return new Phone();
    }

    private static synchronized void setUp() throws Exception {
        if (emulator != null) {
            return;
        }
        final Headless h = new Headless();
        final Field f = h.getClass().getDeclaredField("emulator");
        f.setAccessible(true);
        final Common c = (Common) f.get(h);
        c.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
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
        if (this.open || MIDletBridge.getCurrentMIDlet() != this.midlet && this.midlet != null) {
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
        this.canvas.frameInterval = 0;
        this.go.release();
        await();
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

    /** A new phone on the field of a new game, after the opening. */
    static Phone inGame() throws Exception {
        final Phone p = atMenu(false);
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

    /** One step on the field: the key, then the four passes the walk takes. */
    void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            press(key);
            frames(4);
        }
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

    /** Ends the MIDlet the way its exit does: the loop's quit flag, then destroyApp. */
    void shutDown() throws InterruptedException {
        set(this.canvas, "quit", true);
        this.open = true;
        this.go.release(1000);
        if (this.loop != null) {
            this.loop.join(5000);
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
