import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loop; a pause from the host pauses the game; the
 * canvas calls destroyApp to quit.
 */
public final class MM extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(final boolean unconditional) {
        this.canvas.stop();
        this.notifyDestroyed();
    }
}
