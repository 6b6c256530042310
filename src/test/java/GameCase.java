import org.junit.After;
import org.junit.BeforeClass;

/** Sets up MicroEmulator's headless device once and ends the phone each test started. */
public abstract class GameCase {
    @BeforeClass
    public static void emulator() throws Exception {
        Phone.setUp();
    }

    @After
    public void endPhone() throws InterruptedException {
        Phone.end();
    }
}
