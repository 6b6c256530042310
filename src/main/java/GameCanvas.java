/*
 * Runs a game's screen flow on a full-screen canvas. A worker thread started by start() loops once
 * per frame: it plays queued music, advances the current screen, repaints synchronously and then
 * handles the last key press. screenState picks the screen (splash 0, scene setup 10, music prompt
 * 12, menu 60 with subState, overwrite confirm 20, loading 21, play 30, pause 98, error 9999), and
 * paint itself also advances the splash and setup states, so run and paint share that field. Key
 * events arrive on the UI thread and reach the loop only through the static pressedKey and
 * keyPending. A GameScene is created in state 10 and holds play state plus drawing helpers that
 * the menu, help and loading screens also use, so it must exist before any screen past 10 is
 * shown.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that is also the Runnable for its own game loop, so start() must be called
 * once for anything to move past the first paint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Exception text shown on the error screen, prefixed "r" when run failed and "p" when paint
     * failed.
     */
    private String errorText;
    private MM midlet;
    /**
     * Set by the quit confirm screen; the loop checks it at the top of each pass and then destroys
     * the MIDlet.
     */
    private boolean quit;
    private GameScene gameScene;
    /**
     * Graphics passed to the most recent paint call, kept statically so fillScreen and code on the
     * loop thread can draw with it.
     */
    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    private static Font font;
    private static Random random;
    /**
     * Target length of one loop pass in milliseconds; run sleeps away whatever part of it a pass
     * did not use.
     */
    int frameInterval;
    /**
     * Body text box of the help screen, rebuilt whenever the help cursor moves.
     */
    private TextBox dialog;
    Image logoImage;
    /**
     * Sub-screen of state 60: 0 main menu, 2 about text, 3 help list, 5 quit confirm.
     */
    private int subState;
    private static boolean frameDone;
    /**
     * Last key code from keyPressed after the number-key remapping, read by the loop thread.
     */
    private static int pressedKey;
    /**
     * True from a key press until a release or until a handler clears it. States whose handler
     * does not clear it (such as 20 and 30) see the same key again on every pass while it is held.
     */
    public static boolean keyPending;
    /**
     * Current screen. run updates and handles keys by this value and paint draws by it; both
     * threads write it.
     */
    public int screenState;
    /**
     * Whether music may play; set from playTrack's result in playSound and read by the music
     * request block in run.
     */
    public boolean musicOn;
    /**
     * Frame counter of the first splash phase (splashStep below 0), advanced once per paint.
     */
    private int splashFrame;
    /**
     * Music player, created at the end of the splash; stopSound and the volume code assume it is
     * non-null from then on.
     */
    MidiPlayer sound;
    /**
     * Text of the last GameScene.showMessage, shown again by showPendingHint while the scene is
     * busy.
     */
    String pendingHint;
    /**
     * Frames of fade left on the field; GameScene.returnToField sets 30 when it returns there.
     * Written only; nothing reads it.
     */
    int fadeTimer;
    /**
     * Page and row of the party menu (state 111); GameScene.openMenu starts both at 0. Written
     * only; nothing reads them.
     */
    int menuPage;
    int menuRow;
    /**
     * Whether music is switched on by the player; playSound does nothing while it is false, and
     * hideNotify keeps it true across a pause so music can be resumed.
     */
    boolean musicActive;
    /**
     * True while the main menu's sound item is being adjusted; left and right then change volume
     * instead of moving the menu cursor.
     */
    private boolean volumeMode;
    /**
     * One flag per 30 units of volume, filled in from left to right; for volume 60 the array is
     * {1, 1, 0}.
     */
    byte[] volumeBars;
    /**
     * Loading bar position, counted from 0 to 80 in state 21 and drawn against a maximum of 80.
     */
    short loadProgress;
    /**
     * Index into tips of the hint drawn on the loading screen, picked at random by startGame.
     */
    byte tipIndex;
    String[] tips;
    /**
     * Help table from readStringTable; each row holds a title at index 0 and body text at index 1.
     */
    private String[][] helpEntries;
    /**
     * Printed on the error screen after "scan:".
     */
    int paintMarker;
    /**
     * One-off sleep in milliseconds that replaces the normal frame wait for a single pass and is
     * then reset to 0.
     */
    int pendingSleep;
    short tutorialTimer;
    private String musicPrompt;
    private String[] textRows;
    /**
     * Scene state or screen state saved by hideNotify when the game is paused.
     */
    byte resumeState;
    /**
     * Step counter of the second splash phase; -1 until the first phase finishes, and 22 ends the
     * splash.
     */
    private int splashStep;
    private Image sloganImage;
    private Image[] logoFrames;
    /**
     * Selected main menu item, 0 to menuItems.length - 1, wrapping at both ends.
     */
    private byte menuCursor;
    private String[] menuItems;
    /**
     * Toggled on each paint of the menu and overwrite screens to make their cursors blink.
     */
    private boolean blinkPhase;
    /**
     * Flags read from the save records by loadBytes; element 0 is 1 when a saved game exists and
     * gates the continue option.
     */
    byte[] saveFlags;
    /**
     * 0 for a new game and 1 for continuing; startGame passes 0 or 3 to LoadThread accordingly.
     */
    byte startMode;
    Image[] softKeyImages;
    /**
     * Menu art; paint states 20 and 60/0 draw from it, and it is set to null when a game is
     * started, so those screens need it set again before they are shown.
     */
    Image[] menuImages;
    /**
     * Where help was opened from; 0 is the main menu, and any other value makes the right soft key
     * return to play.
     */
    private byte helpSource;

    /**
     * Sets initial field values and loads the soft key and menu images; the scene, sound and
     * splash images come later from the loop and paint.
     */
    public GameCanvas(MM midlet) {
        this.errorText = "";
        this.quit = false;
        this.frameInterval = 65;
        this.musicOn = false;
        this.splashFrame = 0;
        this.musicActive = false;
        this.volumeMode = false;
        this.volumeBars = new byte[]{0, 0, 0};
        this.softKeyImages = null;
        this.menuImages = null;
        this.saveFlags = new byte[]{0, 0, 0};
        this.startMode = 0;
        this.loadProgress = 0;
        this.tips = new String[]{"\u53d8\u8eab\u540e\u7684\u6280\u80fd\u5f88\u5f3a", "\u591a\u548c\u8def\u4eba\u4ea4\u8c08", "\u5e2e\u52a9\u8def\u4eba\u83b7\u5f97\u4e30\u539a\u5956\u52b1", "\u65c5\u884c\u65f6\u8981\u643a\u5e26\u8db3\u591f\u836f\u54c1", "\u654c\u4eba\u592a\u5f3a\u65f6\u8981\u591a\u78e8\u7ec3", "\u4e0d\u540c\u4eba\u7269\u7528\u4e0d\u540c\u7684\u6b66\u5668", "\u4eba\u4ed9\u5996\u76f8\u751f\u76f8\u514b", "\u82cd\u4ebf\u77f3\u80fd\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6", "\u53d8\u8eab\u540e\u4e0d\u9047\u654c"};
        this.paintMarker = 0;
        this.tutorialTimer = 9;
        this.musicPrompt = "";
        this.textRows = null;
        this.resumeState = 0;
        this.splashStep = -1;
        this.menuCursor = 0;
        this.menuItems = new String[]{"\u65b0 \u6e38 \u620f", "\u7ee7\u7eed\u6e38\u620f", " \u58f0    \u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        this.blinkPhase = false;
        this.helpSource = 0;
        this.midlet = midlet;
        this.softKeyImages = new Image[2];
        for (int i = 0; i < this.softKeyImages.length; ++i) {
            // Soft key images come from /jiemian/0.png and /jiemian/1.png; loadImage leaves null
            // for a resource it cannot read.
            this.softKeyImages[i] = this.loadImage("/jiemian/" + i + ".png");
        }
        this.menuImages = new Image[9];
        for (int i = 0; i < this.menuImages.length; ++i) {
            // Nine menu images, /menu/0.png to /menu/8.png, which the menu and overwrite screens
            // index directly.
            this.menuImages[i] = this.loadImage("/menu/" + i + ".png");
        }
    }

    /**
     * Starts the loop thread; each call starts a further thread running the same loop, so it is
     * meant to be called once.
     */
    public final void start() {
        new Thread(this).start();
    }

    /**
     * Closes the scene's save store through accessRecord, then stops music if a player exists.
     */
    public final void stop() {
        // accessRecord is called only when a save store is open.
        if (this.gameScene != null && this.gameScene.saveStore != null) {
            this.gameScene.accessRecord(0, null, 4);
        }
        if (null != this.sound) {
            this.stopSound();
        }
    }

    /**
     * Game loop: one pass plays pending music, updates the current screen, repaints and waits for
     * that paint, handles a pending key, then sleeps to keep the frame rate. Any exception ends
     * the loop and leaves the error screen up.
     */
    public final void run() {
        try {
            while (!this.quit) {
                final long frameStart = System.currentTimeMillis();
                // Plays pending music requests from the loop thread. A track above -1 marks a
                // pending request. A playCount of -1 means loop forever. A positive playCount is a
                // remaining count of single plays, started one per pass only when the player is
                // not already in the started state. A playCount of 0 ends the request.
                if (this.gameScene != null && this.musicActive && null != this.sound) {
                    final MidiPlayer midiPlayer = this.sound;
                    final boolean musicOn = this.musicOn;
                    // Nothing is done unless a request is queued (track above -1).
                    if (midiPlayer.track > -1) {
                        if (musicOn) {
                            if (midiPlayer.playCount == -1 && midiPlayer.player != null) {
                                midiPlayer.player.setLoopCount(-1);
                                midiPlayer.start();
                                midiPlayer.track = -1;
                            }
                            else if (midiPlayer.playCount > 0 && midiPlayer.player != null && midiPlayer.player.getState() != Player.STARTED) {
                                midiPlayer.player.setLoopCount(1);
                                midiPlayer.start();
                                --midiPlayer.playCount;
                            }
                            else if (midiPlayer.playCount == 0) {
                                midiPlayer.track = -1;
                            }
                        }
                        else {
                            // With music off, a queued request is dropped instead of being kept
                            // for later.
                            midiPlayer.track = -1;
                        }
                    }
                }
                switch (this.screenState) {
                    case 10: {
                        // A fresh scene is built here; paint's case 10 then moves the screen to
                        // 12, so this setup normally runs only once per visit to state 10.
                        this.gameScene = new GameScene(this);
                        this.gameScene.initRecords();
                        this.gameScene.reset();
                        this.gameScene.icons = new Image[4];
                        final GameScene scene = this.gameScene;
                        // Place names for the scene's hint labels, one per entry, indexed by code
                        // in GameScene.
                        scene.hintLabels = new String[]{"\u767e \u8349 \u8c37", "\u767e\u8349\u5c0f\u5f84",
                                "\u767e \u8349 \u6da7", "\u53e4\u5893\u5165\u53e3", "\u53e4\u5893\u8c1c\u5883",
                                "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883", "\u53e4\u5893\u8c1c\u5883",
                                "\u4e3b \u5893 \u5ba4", "\u4e1c\u90ca\u5c0f\u8def", "\u4e1c\u90ca\u9759\u5cad",
                                "\u5df4\u5c71\u5893\u9053", "\u6c34 \u9053 \u524d", "\u6c34\u9053\u66f2\u5f84",
                                "\u6c34\u9053\u56de\u5eca", "\u5927\u79b9\u6c34\u9053", "\u8001\u5b85\u95e8\u53e3",
                                "\u8001\u5b85\u901a\u5e7d", "\u5e03 \u6599 \u5e97", "\u65c5  \u9986",
                                "\u6c11  \u5b85", "\u94c1\u5320\u94fa", "\u4ed9\u9038\u5c45\u5185",
                                "\u6768  \u5b85", "\u836f  \u5e97", "\u8001 \u5b85 \u5185", "\u8fde  \u5e9c",
                                "\u6c34\u9053\u4f20\u9001", "\u6cd7 \u6c34 \u9547", "\u6cd7\u6c34\u9547\u897f",
                                "\u6cd7\u6c34\u4e1c\u90ca", "\u79d8\u9053\u4e00\u5c42", "\u79d8\u9053\u4e8c\u5c42",
                                "\u79d8\u9053\u4e09\u5c42", "\u79d8\u9053\u56db\u5c42", "\u571f \u5730 \u5e99",
                                "\u5e99  \u5802", "\u571f\u5730\u5e99\u524d", "\u4e91\u95f4\u5c0f\u5f84",
                                "\u4ed9 \u4eba \u8def", "\u4ed9  \u5c71", "\u4ed9\u5c9b\u4f20\u9001",
                                "\u4ed9 \u9038 \u6751", "\u4ed9 \u9038 \u5c45", "\u6843  \u6797",
                                "\u6843\u82b1\u5c0f\u8def", "\u91ce\u5916\u5c71\u8def", "\u6cd7\u6c34\u897f\u90ca",
                                "\u9634 \u9633 \u9053", "\u901a \u5e7d \u5f84", "\u5deb  \u5c71",
                                "\u5996 \u9b54 \u9053", "\u5e7d \u51a5 \u6751", "\u5343\u56de\u4e00\u5c42",
                                "\u5343\u56de\u4e8c\u5c42", "\u5343\u56de\u4e09\u5c42", "\u5343\u56de\u56db\u5c42",
                                "\u5343\u56de\u4e94\u5c42", "\u5343\u56de\u516d\u5c42", "\u5730  \u7262",
                                "\u5206\u5c94\u8def\u53e3", "\u5948\u4f55\u6865\u4e00", "\u5948\u4f55\u6865\u4e8c",
                                "\u5f80 \u751f \u9053", "\u6cd7\u6c34\u5357\u90ca", "\u5357\u90ca\u91ce\u5916",
                                "\u5357\u90ca\u6843\u6797", "\u6843 \u6e90 \u8def", "\u6843\u82b1\u6797\u524d",
                                "\u9a90\u9aa5\u5e7b\u9a7f", "\u68a6  \u5883"};
                        // Empties every item list, counting down from the last list to index 0.
                        for (byte b = (byte)(scene.itemLists.length - 1); b >= 0; --b) {
                            scene.itemLists[b].removeAllElements();
                        }
                        this.gameScene.createParty();
                        // Reads two save flags into saveFlags, which the main menu uses to enable
                        // continue and to decide on the overwrite prompt.
                        this.gameScene.loadBytes(this.saveFlags, 2);
                        // preselect "continue" when a saved game exists
                        if (this.saveFlags[0] == 0) {
                            this.menuCursor = 0;
                        }
                        else {
                            this.menuCursor = 1;
                        }
                        // Requests garbage collection after the scene setup so the menu starts
                        // with as much free memory as possible.
                        System.gc();
                        // Drops any key pressed during setup so it is not taken as an answer to
                        // the music prompt.
                        GameCanvas.keyPending = false;
                        break;
                    }
                    case 11: {
                        this.screenState = 60;
                        this.subState = 0;
                        break;
                    }
                    case 21: {
                        // The bar advances one step per pass, so the loading screen lasts at least
                        // 80 passes; at about 75 ms a pass that is roughly 6 seconds, even when
                        // loading finishes sooner.
                        if (this.loadProgress < 80) {
                            ++this.loadProgress;
                            break;
                        }
                        // Play starts only once the scene's loadStep is back at -1; until then the
                        // full bar stays on screen.
                        if (this.gameScene.loadStep == -1) {
                            this.playCue(this.gameScene.party.tracks[this.gameScene.party.trackIndex]);
                            this.gameScene.host.screenState = 30;
                            this.gameScene.state = -10;
                            this.gameScene.background = null;
                            // A new game (no save) also prepares the opening sequence: 11 icons
                            // tinted from /kaitou/0.png, then /kaitou/1.png as the sheet and a
                            // text box on opening page 0 with four visible lines.
                            if (this.saveFlags[0] == 0) {
                                // Dropping the old sheet before loading lets it be collected while
                                // the next image is decoded.
                                this.gameScene.sheet = null;
                                this.gameScene.sheet = this.loadImage("/kaitou/0.png");
                                this.gameScene.icons = new Image[11];
                                for (int i = 0; i < this.gameScene.icons.length; ++i) {
                                    this.gameScene.icons[i] = GameScene.tintImage(this.gameScene.sheet, i);
                                }
                                this.gameScene.sheet = null;
                                this.gameScene.sheet = this.loadImage("/kaitou/1.png");
                                this.gameScene.party.page = 0;
                                this.gameScene.party.textBox = new TextBox(this.gameScene.party.openingPages[this.gameScene.party.page], false, 0, 160, 230);
                                this.gameScene.party.textBox.setVisibleLines(4);
                                this.gameScene.party.frameCount = 0;
                                this.gameScene.party.ready = true;
                            }
                            // Reset so the bar starts from 0 on the next load.
                            this.gameScene.host.loadProgress = 0;
                        }
                        break;
                    }
                    case 30: {
                        this.gameScene.update();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Repaints and waits for paint to finish before keys are handled, because paint
                // can change screenState (for example 10 to 12) and the key switch below must see
                // the new value.
                this.refresh();
                if (GameCanvas.keyPending) {
                    switch (this.screenState) {
                        case 12: {
                            // The prompt only takes an answer after the scene's animCounter
                            // reaches 10. -6 is the left soft key, -5 the centre key and -7 the
                            // right soft key, as defined by FullCanvas.
                            if (this.gameScene.animCounter == 10 && (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == -5 || GameCanvas.pressedKey == KEY_NUM5)) {
                                this.musicOn = true;
                                this.musicActive = true;
                                this.volumeBars[0] = 1;
                                // Accepting music turns on volume bar 0, which matches a volume of
                                // 30 under the bar rule in the menu's volume handling.
                                this.playSound(0, true);
                                this.screenState = 11;
                                this.tutorialTimer = 0;
                            }
                            else if (this.gameScene.animCounter == 10 && GameCanvas.pressedKey == -7) {
                                this.musicOn = false;
                                this.musicActive = false;
                                // Declining sets volume to 0, so playCue later plays nothing until
                                // volume is raised in the menu.
                                this.sound.volume = 0;
                                this.screenState = 11;
                                this.tutorialTimer = 0;
                            }
                            GameCanvas.keyPending = false;
                            break;
                        }
                        case 20: {
                            // Overwrite confirm: mode 0 starts a new game over the save, and mode
                            // 1 cancels back to the menu.
                            if (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == -5 || GameCanvas.pressedKey == KEY_NUM5) {
                                if (this.gameScene.mode == 0) {
                                    this.startMode = 0;
                                    // Icons and menu art are released before loading starts.
                                    this.gameScene.icons = null;
                                    this.menuImages = null;
                                    this.startGame();
                                }
                                else {
                                    this.resetToMenu();
                                    GameCanvas.keyPending = false;
                                }
                                break;
                            }
                            if (GameCanvas.pressedKey == -7) {
                                this.resetToMenu();
                                break;
                            }
                            // Left moves to mode 0 and right to mode 1; neither wraps around.
                            if (GameCanvas.pressedKey == -3 || GameCanvas.pressedKey == KEY_NUM4) {
                                if (this.gameScene.mode != 0) {
                                    --this.gameScene.mode;
                                    break;
                                }
                                break;
                            }
                            else {
                                if ((GameCanvas.pressedKey != -4 && GameCanvas.pressedKey != KEY_NUM6) || this.gameScene.mode == 1) {
                                    break;
                                }
                                this.gameScene.mode = 1;
                                break;
                            }
                        }
                        case 30: {
                            // In play, every pending key goes to the scene, and keyPending stays
                            // set, so a held key is passed on again on each pass.
                            this.gameScene.handleKey(GameCanvas.pressedKey);
                            break;
                        }
                        case 60: {
                            switch (this.subState) {
                                case 2: {
                                    if (GameCanvas.pressedKey == -7) {
                                        this.resetToMenu();
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (GameCanvas.pressedKey == -6) {
                                        // Sets quit only; the loop ends at the top of the next
                                        // pass and run then calls destroyApp.
                                        this.quit = true;
                                    }
                                    if (GameCanvas.pressedKey == -7) {
                                        this.resetToMenu();
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Cleared first so each press moves the help list by one step
                                    // only.
                                    GameCanvas.keyPending = false;
                                    if (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == KEY_NUM5 || GameCanvas.pressedKey == -5) {
                                        // Select pages through the current entry's body text.
                                        this.dialog.nextPage();
                                    }
                                    else if (GameCanvas.pressedKey == -1 || GameCanvas.pressedKey == KEY_NUM2) {
                                        // wrap to the last entry when moving up from the first
                                        if (this.gameScene.cursor-- == 0) {
                                            // Example: with 5 entries and 2 visible rows, moving
                                            // up from entry 0 selects entry 4 and shows rows 3 and
                                            // 4.
                                            this.gameScene.cursor = (byte)(this.helpEntries.length - 1);
                                            this.gameScene.firstVisible = (byte)((this.helpEntries.length < this.gameScene.visibleRows) ? 0 : (this.helpEntries.length - this.gameScene.visibleRows));
                                        }
                                        // Scrolls up so the cursor stays on the first visible row.
                                        if (this.gameScene.cursor < this.gameScene.firstVisible) {
                                            this.gameScene.firstVisible = this.gameScene.cursor;
                                        }
                                        this.dialog = new TextBox(this.helpEntries[this.gameScene.cursor][1], false, 40, 140, 152);
                                        this.dialog.setVisibleLines(4);
                                    }
                                    else if (GameCanvas.pressedKey == -2 || GameCanvas.pressedKey == KEY_NUM8) {
                                        // wrap to the first entry when moving down from the last
                                        if (this.gameScene.cursor++ == this.helpEntries.length - 1) {
                                            this.gameScene.cursor = 0;
                                            this.gameScene.firstVisible = 0;
                                        }
                                        // Example: with 2 visible rows and the top row at 0,
                                        // moving down from entry 1 to 2 sets the top row to 1.
                                        if (this.gameScene.cursor >= this.gameScene.visibleRows + this.gameScene.firstVisible) {
                                            this.gameScene.firstVisible = (byte)(this.gameScene.cursor - this.gameScene.visibleRows + 1);
                                        }
                                        // The body text box is rebuilt for the newly selected
                                        // entry.
                                        this.dialog = new TextBox(this.helpEntries[this.gameScene.cursor][1], false, 40, 140, 152);
                                        this.dialog.setVisibleLines(4);
                                    }
                                    if (GameCanvas.pressedKey == -7) {
                                        // helpSource 0 returns to the main menu. Any other value
                                        // goes back into play with scene state 0.
                                        if (this.helpSource == 0) {
                                            this.subState = 0;
                                            break;
                                        }
                                        this.screenState = 30;
                                        this.gameScene.state = -10;
                                        // Draws the party with the Graphics kept from the last
                                        // paint before the scene's menu is reopened at cursor 1.
                                        this.gameScene.party.paint(GameCanvas.screenGraphics);
                                        this.gameScene.openMenu((byte)0);
                                        this.gameScene.cursor = 1;
                                        this.subState = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 0: {
                                    // Cleared first so one press moves the menu cursor by one item
                                    // only.
                                    GameCanvas.keyPending = false;
                                    if (GameCanvas.pressedKey == -6 || GameCanvas.pressedKey == KEY_NUM5 || GameCanvas.pressedKey == -5) {
                                        if (!this.volumeMode) {
                                            switch (this.menuCursor) {
                                                case 0: {
                                                    // New game: with no save it starts at once; with a
                                                    // save it asks in state 20 whether to overwrite,
                                                    // starting on mode 0.
                                                    if (this.saveFlags[0] == 0) {
                                                        this.stopSound();
                                                        this.startMode = 0;
                                                        this.menuImages = null;
                                                        this.startGame();
                                                        break;
                                                    }
                                                    this.screenState = 20;
                                                    this.gameScene.mode = 0;
                                                    // Repaints right away so the overwrite screen
                                                    // appears before the next frame.
                                                    this.refresh();
                                                    break;
                                                }
                                                case 1: {
                                                    // Continue does nothing unless a save exists; the
                                                    // menu draws the item in grey in that case.
                                                    if (this.saveFlags[0] == 1) {
                                                        this.stopSound();
                                                        this.startMode = 1;
                                                        this.menuImages = null;
                                                        this.startGame();
                                                        break;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    // Selecting the sound item enters volume mode; left
                                                    // and right then adjust volume until the next
                                                    // select.
                                                    this.volumeMode = true;
                                                    break;
                                                }
                                                case 3: {
                                                    this.openHelp(0);
                                                    break;
                                                }
                                                case 4: {
                                                    this.subState = 2;
                                                    // Rows for the about screen, drawn centred 20 pixels
                                                    // apart by paint's case 60/2.
                                                    this.textRows = new String[] { "\u516c\u53f8\u4fe1\u606f", "\u540d\u79f0\uff1a", "\u661f\u6d77\u4e92\u52a8\uff08\u793a\u4f8b\uff09", "\u5a31\u4e50\u5de5\u4f5c\u5ba4", "\u7b80\u79f0\uff1a\u661f\u6d77\u4e92\u52a8", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@studio.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000" };
                                                    break;
                                                }
                                                case 5: {
                                                    this.subState = 5;
                                                    GameCanvas.keyPending = false;
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                        else {
                                            // Leaving volume mode stops music when volume is 0 and
                                            // otherwise starts track 0 in a loop.
                                            if (this.sound.volume == 0) {
                                                this.stopSound();
                                            }
                                            else {
                                                this.musicOn = true;
                                                this.musicActive = true;
                                                this.playSound(0, true);
                                            }
                                            this.volumeMode = false;
                                        }
                                    }
                                    else if (GameCanvas.pressedKey == -3 || GameCanvas.pressedKey == KEY_NUM4) {
                                        if (!this.volumeMode) {
                                            if (this.menuCursor != 0) {
                                                --this.menuCursor;
                                            }
                                            else {
                                                // Left from the first item wraps to the last one.
                                                this.menuCursor = (byte)(this.menuItems.length - 1);
                                            }
                                        }
                                        else if (this.sound.volume != 0) {
                                            if (this.sound.volume != 0) {
                                                // Clears the bar for the current level before
                                                // lowering it; example: at volume 60 bar 1 is
                                                // cleared and volume becomes 30, leaving {1, 0, 0}.
                                                this.volumeBars[this.sound.volume / 30 - 1] = 0;
                                            }
                                            this.sound.volume -= 30;
                                        }
                                    }
                                    else if (GameCanvas.pressedKey == -4 || GameCanvas.pressedKey == KEY_NUM6) {
                                        if (!this.volumeMode) {
                                            // Right from the last item wraps to the first one.
                                            if (this.menuCursor == this.menuItems.length - 1) {
                                                this.menuCursor = 0;
                                            }
                                            else {
                                                ++this.menuCursor;
                                            }
                                        }
                                        else if (this.sound.volume != 90) {
                                            this.sound.volume += 30;
                                            this.volumeBars[this.sound.volume / 30 - 1] = 1;
                                        }
                                    }
                                    if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey == -2) {}
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 98: {
                            // The pause screen responds only to key 0; it goes back to the main
                            // menu and resumes the last track unless volume is 0.
                            if (GameCanvas.pressedKey == KEY_NUM0) {
                                this.screenState = 60;
                                if (this.sound.volume == 0) {
                                    this.stopSound();
                                }
                                else {
                                    this.musicOn = true;
                                    this.musicActive = true;
                                    this.playSound(this.sound.current, true);
                                }
                                GameCanvas.keyPending = false;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                GameCanvas.frameDone = false;
                final long elapsed = System.currentTimeMillis() - frameStart;
                // A pending sleep replaces the normal frame wait for this pass only.
                if (this.pendingSleep > 0) {
                    Thread.sleep(this.pendingSleep);
                    this.pendingSleep = 0;
                }
                else {
                    // An overlong pass starts the next one at once with no sleep.
                    if (elapsed >= this.frameInterval) {
                        continue;
                    }
                    // The extra 10 ms makes a fast pass take about 75 ms in total; example: with
                    // 20 ms used, it sleeps 65 - 20 + 10 = 55 ms.
                    Thread.sleep(this.frameInterval - elapsed + 10L);
                }
            }
        }
        catch (Exception ex) {
            this.screenState = 9999;
            this.errorText = "r" + ex.toString();
            ex.printStackTrace();
            this.refresh();
        }
        // Ends the app after a quit, or when the last key was 0, which the error screen asks for.
        if (this.quit || GameCanvas.pressedKey == KEY_NUM0) {
            this.midlet.destroyApp(true);
        }
    }

    /**
     * Returns to the main menu with its cursor kept where it was.
     */
    private void resetToMenu() {
        this.screenState = 60;
        this.subState = 0;
        this.tutorialTimer = 0;
    }

    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills the full 240 by 320 screen, the size every screen in this class assumes.
     */
    static void fillScreen(final int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the current screen and also drives the splash and setup states, so these advance only
     * as fast as repaints arrive from the loop. Graphics and DirectGraphics are kept statically
     * for GameScene and the helpers.
     */
    protected final void paint(final Graphics screenGraphics) {
        GameCanvas.screenGraphics = screenGraphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        screenGraphics.setFont(GameCanvas.font);
        try {
            switch (this.screenState) {
                case 0: {
                    // First splash phase: frame 0 loads the images, frames 1 to 11 reveal the
                    // slogan, frames 12 to 19 show logo and slogan together, and frame 20 moves to
                    // the second phase.
                    if (this.splashStep < 0) {
                        GameCanvas.screenGraphics.setColor(16777215);
                        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                        if (this.splashFrame == 0) {
                            GameCanvas.screenGraphics.setColor(16777215);
                            GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                            this.logoImage = this.loadImage("/splogo/monternet.png");
                            this.sloganImage = this.loadImage("/splogo/slogan.png");
                        }
                        else if (this.splashFrame >= 20) {
                            this.splashStep = 0;
                            this.logoImage = null;
                            this.sloganImage = null;
                            this.splashFrame = 0;
                        }
                        else if (this.splashFrame >= 12) {
                            GameCanvas.screenGraphics.drawImage(this.logoImage, 120, 158, Graphics.HCENTER | Graphics.BOTTOM);
                            GameCanvas.screenGraphics.drawImage(this.sloganImage, 120, 161, Graphics.HCENTER | Graphics.TOP);
                        }
                        else {
                            // reveal the slogan from left to right
                            GameCanvas.screenGraphics.setClip((240 - this.sloganImage.getWidth()) >> 1, 161, this.splashFrame * 10, 20);
                            GameCanvas.screenGraphics.drawImage(this.sloganImage, (240 - this.sloganImage.getWidth()) >> 1, 161, Graphics.LEFT | Graphics.TOP);
                        }
                        ++this.splashFrame;
                        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                    }
                    else {
                        // Second phase: steps 0 to 9 show logo.png and steps 10 to 21 show the
                        // first frame from logo.dat.
                        if (this.splashStep >= 0 && this.splashStep < 10) {
                            fillScreen(16777215);
                            if (this.splashStep == 0) {
                                this.logoImage = this.loadImage("/splogo/logo.png");
                            }
                            GameCanvas.screenGraphics.drawImage(this.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (this.splashStep >= 10 && this.splashStep < 22) {
                            if (this.splashStep == 10) {
                                this.logoImage = null;
                            }
                            if (null == this.logoFrames) {
                                // loadImages reads /splogo/logo.dat, a file holding
                                // length-prefixed images after one leading byte.
                                this.logoFrames = this.loadImages(1, "splogo/logo");
                            }
                            fillScreen(16777215);
                            GameCanvas.screenGraphics.drawImage(this.logoFrames[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (this.splashStep == 22) {
                            // Step 22 frees the splash images, creates the music player and moves
                            // on to scene setup in state 10, which run handles on its next pass.
                            this.logoFrames = null;
                            this.logoImage = null;
                            this.screenState = 10;
                            this.sound = new MidiPlayer(this);
                            this.musicPrompt = "\u662f\u5426\u5f00\u59cb\u97f3\u4e50\uff1f";
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                            GameCanvas.screenGraphics.setColor(16777215);
                            GameCanvas.screenGraphics.drawString("\u8f7d\u5165\u4e2d...", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                            this.refresh();
                        }
                        ++this.splashStep;
                    }
                    GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
                    break;
                }
                case 10: {
                    // Once run has built the scene, the scene gets this Graphics and the music
                    // prompt begins with animCounter at 0.
                    if (this.gameScene != null) {
                        GameScene.graphics = screenGraphics;
                        this.gameScene.sceneState = 0;
                        this.gameScene.animCounter = 0;
                        this.screenState = 12;
                        break;
                    }
                    break;
                }
                case 11: {
                    break;
                }
                case 12: {
                    fillScreen(0);
                    GameScene.graphics = screenGraphics;
                    GameScene.directGraphics = directGraphics;
                    // The music prompt; run's case 12 waits for animCounter to reach 10 before it
                    // accepts an answer.
                    this.gameScene.drawTextBanner(this.musicPrompt);
                    this.gameScene.drawSoftKeys(0);
                    break;
                }
                case 13: {
                    fillScreen(0);
                    screenGraphics.setColor(16777215);
                    break;
                }
                case 20: {
                    // Toggled on each paint, so the selection frame alternates between menuImages
                    // 2 and 3.
                    this.blinkPhase = !this.blinkPhase;
                    screenGraphics.drawImage(this.menuImages[4], 6, 268, Graphics.LEFT | Graphics.TOP);
                    // The selection frame sits at x 29 for mode 0 and at x 83 for mode 1.
                    if (this.gameScene.mode == 0) {
                        screenGraphics.drawImage(this.menuImages[5], 32, 290, Graphics.LEFT | Graphics.TOP);
                        screenGraphics.drawImage(this.menuImages[8], 86, 290, Graphics.LEFT | Graphics.TOP);
                        if (this.blinkPhase) {
                            screenGraphics.drawImage(this.menuImages[2], 29, 287, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        screenGraphics.drawImage(this.menuImages[3], 29, 287, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    screenGraphics.drawImage(this.menuImages[6], 32, 290, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawImage(this.menuImages[7], 86, 290, Graphics.LEFT | Graphics.TOP);
                    if (this.blinkPhase) {
                        screenGraphics.drawImage(this.menuImages[2], 83, 287, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    screenGraphics.drawImage(this.menuImages[3], 83, 287, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 21: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    // Loading screen: background, sheet, a bar of loadProgress out of 80 and the
                    // chosen tip.
                    screenGraphics.drawImage(this.gameScene.background, 0, 0, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawImage(this.gameScene.sheet, 120, 296, Graphics.HCENTER | Graphics.TOP);
                    GameScene.drawProgressBar(19, 303, this.loadProgress, 80, 6750463, 197);
                    GameScene.drawOutlinedText(this.tips[this.tipIndex], 120, 280, 150624, 62975, 1);
                    screenGraphics.setColor(16777215);
                    break;
                }
                case 30: {
                    this.gameScene.paint(screenGraphics);
                    break;
                }
                case 60: {
                    switch (this.subState) {
                        case 0: {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            screenGraphics.drawImage(this.menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                            this.blinkPhase = !this.blinkPhase;
                            if (this.blinkPhase) {
                                screenGraphics.drawImage(this.menuImages[1], 5, 301, Graphics.LEFT | Graphics.TOP);
                                // FLIP_HORIZONTAL draws the image mirrored, so the two
                                // arrows face opposite ways.
                                GameCanvas.directGraphics.drawImage(this.menuImages[1], 92, 301, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            else {
                                screenGraphics.drawImage(this.menuImages[1], 4, 301, Graphics.LEFT | Graphics.TOP);
                                GameCanvas.directGraphics.drawImage(this.menuImages[1], 93, 301, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            // Continue is drawn in grey while no save exists.
                            if (this.saveFlags[0] == 0 && this.menuCursor == 1) {
                                screenGraphics.setColor(2567985);
                            }
                            else {
                                screenGraphics.setColor(149853);
                            }
                            // Draws the item four times, offset by one pixel in each direction,
                            // and then once in the middle in a second colour to give the text an
                            // outline.
                            screenGraphics.drawString(this.menuItems[this.menuCursor], 53, 298, Graphics.HCENTER | Graphics.TOP);
                            screenGraphics.drawString(this.menuItems[this.menuCursor], 55, 298, Graphics.HCENTER | Graphics.TOP);
                            screenGraphics.drawString(this.menuItems[this.menuCursor], 54, 297, Graphics.HCENTER | Graphics.TOP);
                            screenGraphics.drawString(this.menuItems[this.menuCursor], 54, 299, Graphics.HCENTER | Graphics.TOP);
                            if (this.saveFlags[0] == 0 && this.menuCursor == 1) {
                                screenGraphics.setColor(9873063);
                            }
                            else {
                                screenGraphics.setColor(6484470);
                            }
                            screenGraphics.drawString(this.menuItems[this.menuCursor], 54, 298, Graphics.HCENTER | Graphics.TOP);
                            // Moves the volume overlay down 4 pixels; the matching translate(0,
                            // -4) below must follow so later drawing is not shifted.
                            screenGraphics.translate(0, 4);
                            if (this.volumeMode) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(24, 291, 60, 27);
                                screenGraphics.setColor(6484470);
                                // Bar i is 5 wide at x 42 + 10i, starts at y 302 - 4i and is 14 +
                                // 4i tall, so all three end at y 316; example: bar 2 is at x 62, y
                                // 294, height 22. Set bars are filled and the others drawn as
                                // outlines.
                                for (int i = 0; i < this.volumeBars.length; ++i) {
                                    if (this.volumeBars[i] == 0) {
                                        screenGraphics.drawRect(42 + i * 10, 302 - (i << 2), 5, 14 + (i << 2));
                                    }
                                    else {
                                        screenGraphics.fillRect(42 + i * 10, 302 - (i << 2), 5, 14 + (i << 2));
                                    }
                                }
                                this.gameScene.drawSoftKeys(1);
                            }
                            screenGraphics.translate(0, -4);
                            break;
                        }
                        case 2: {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            this.gameScene.drawWindow(0, 0, 240, 320);
                            screenGraphics.setColor(0);
                            for (int i = 0; i < this.textRows.length; ++i) {
                                screenGraphics.drawString(this.textRows[i], 120, 20 + i * 20, Graphics.HCENTER | Graphics.TOP);
                            }
                            this.gameScene.drawSoftKeys(2);
                            break;
                        }
                        case 5: {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            screenGraphics.setColor(16777215);
                            screenGraphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                            // The two labels sit over the soft keys, matching -6 to quit and -7 to
                            // go back in run's case 60/5.
                            screenGraphics.drawString("\u662f", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            screenGraphics.drawString("\u5426", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                            break;
                        }
                        case 3: {
                            screenGraphics.setColor(0);
                            // From the main menu the screen is cleared first; from play the help
                            // panel is drawn over the last game picture.
                            if (this.helpSource == 0) {
                                screenGraphics.fillRect(0, 0, 240, 320);
                            }
                            screenGraphics.setColor(10799585);
                            screenGraphics.fillRect(40, 48, 160, 208);
                            this.gameScene.drawFrame(screenGraphics, this.gameScene.windowImage, this.gameScene.windowParts, this.gameScene.windowFrames, 22, 120, 160, 0);
                            screenGraphics.setColor(0);
                            screenGraphics.drawString("\u5e2e\u52a9\u5217\u8868", 120, 54, Graphics.HCENTER | Graphics.TOP);
                            this.gameScene.drawArrowPair(0, 120, 71, 120, 131);
                            // Digits 2 and 8 beside the arrows name the number keys for moving up
                            // and down the list.
                            this.gameScene.drawDigits(screenGraphics, 124, 73, String.valueOf(2));
                            this.gameScene.drawDigits(screenGraphics, 124, 127, String.valueOf(8));
                            final byte pageSize = this.gameScene.visibleRows;
                            final int topIndex = this.gameScene.firstVisible;
                            final int selectedIndex = this.gameScene.cursor;
                            GameCanvas.screenGraphics.setColor(0);
                            // list the visible page of help titles, highlighting the selected one
                            for (byte index = (byte)topIndex; index < topIndex + pageSize && index < this.helpEntries.length; ++index) {
                                if (index == selectedIndex) {
                                    // Row n of the page puts the selection frame at y 96 + 20n and
                                    // its title at y 87 + 20n; example: row 1 uses 116 and 107.
                                    this.gameScene.drawFrame(GameCanvas.screenGraphics, this.gameScene.windowImage, this.gameScene.windowParts, this.gameScene.windowFrames, 17, 120, 80 + (index - topIndex) * 20 + 160 - 144, 0);
                                }
                                GameScene.drawOutlinedText(this.helpEntries[index][0], 120, 85 + (index - topIndex) * 20 + 2, 16777215, 0, 1);
                                System.out.println(" " + this.helpEntries[index][0]);
                            }
                            this.dialog.paint(screenGraphics);
                            this.gameScene.drawSoftKeys(2);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 98: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    this.gameScene.drawWindow(0, 160, 240, 25);
                    screenGraphics.setColor(0);
                    screenGraphics.drawString("\u6e38\u620f\u6682\u505c\uff0c\u63090\u952e\u8fd4\u56de", 120, 165, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                case 9999: {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16711680);
                    // Error screen; the same text is drawn again at x -128 and -256 so later parts
                    // of a long message come into view on the lower rows.
                    screenGraphics.drawString(this.screenState + " " + 0 + ":" + this.errorText, 0, 20, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(this.errorText, -128, 40, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(this.errorText, -256, 60, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString("   " + this.gameScene.state, 0, 80, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.setColor(16711680);
                    screenGraphics.drawString("\u975e\u5e38\u62b1\u6b49 \u8bf7\u5c1d\u8bd5\u63090\u952e\u9000\u51fa", 0, 100, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString("scan:" + this.paintMarker, 50, 80, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            // A paint failure switches to the error screen, which the next repaint draws; the loop
            // keeps running, and key 0 exits through keyPressed.
            this.screenState = 9999;
            this.errorText = "p" + ex.toString();
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            ex.printStackTrace();
        }
    }

    /**
     * Pauses when the canvas is hidden: in play the scene state is saved and set to 98, and in the
     * menu the pause screen 98 is shown with 60 saved.
     */
    protected final void hideNotify() {
        GameCanvas.keyPending = false;
        if (this.screenState == 30) {
            if (this.gameScene.state != 98) {
                this.resumeState = this.gameScene.state;
                this.gameScene.state = 98;
            }
        }
        else if (this.screenState == 60 && this.gameScene.state != 98) {
            this.resumeState = 60;
            this.screenState = 98;
        }
        // stopSound sets musicActive from the player's stop result, so it is set back to true to
        // let music start again on resume.
        if (this.musicActive) {
            this.stopSound();
            this.musicActive = true;
        }
    }

    protected final void showNotify() {
    }

    /**
     * Called on the UI thread; stores the key for the loop thread and handles exit from the error
     * screen directly.
     */
    protected final void keyPressed(int keyCode) {
        // map number keys 2/4/6/8 to the arrow key codes
        if (keyCode == KEY_NUM2) {
            keyCode = -1;
        }
        else if (keyCode == KEY_NUM4) {
            keyCode = -3;
        }
        else if (keyCode == KEY_NUM6) {
            keyCode = -4;
        }
        else if (keyCode == KEY_NUM8) {
            keyCode = -2;
        }
        GameCanvas.pressedKey = keyCode;
        GameCanvas.keyPending = true;
        // The error screen asks for 0 to exit, whenever it is pressed.
        if (this.screenState == 9999 && keyCode == KEY_NUM0) {
            this.midlet.destroyApp(true);
        }
    }

    /**
     * Switches to the loading screen, loads its images, picks a tip and starts a loader thread
     * when the scene's loadStep is -1; run's case 21 then waits for loading to finish.
     */
    public final void startGame() {
        this.tutorialTimer = 0;
        this.screenState = 21;
        this.gameScene.sceneState = -1;
        this.gameScene.background = this.loadImage("/logo/loading.png");
        this.gameScene.sheet = this.loadImage("/logo/loading1.png");
        // Example: with 9 tips the index is 0 to 8.
        this.tipIndex = (byte)randomInt(this.tips.length);
        if (this.startMode == 0) {
            if (this.gameScene.loadStep == -1) {
                new LoadThread(this.gameScene, 0);
            }
        }
        else if (this.gameScene.loadStep == -1) {
            new LoadThread(this.gameScene, 3);
        }
    }

    protected final void keyReleased(final int keyCode) {
        // Any release clears the pending flag, so a press released before the loop reaches its key
        // check is not handled.
        GameCanvas.keyPending = false;
    }

    /**
     * Reads a resource made of a signed short length and that many image bytes, returning null on
     * any failure, including a missing resource or a negative length.
     */
    public final Image loadImage(final String path) {
        try {
            // resource holds a short length followed by the image bytes
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            final byte[] imageData = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(imageData);
            dataInputStream.close();
            return Image.createImage(imageData, 0, imageData.length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads count images from /name.dat after skipping one header byte; each image is a short
     * length followed by its bytes. Only IOException is caught, and then the slots not yet read
     * stay null.
     */
    private Image[] loadImages(final int count, final String name) {
        final Image[] images = new Image[count];
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/" + name + ".dat"));
            dataInputStream.readByte();
            for (byte i = 0; i < count; ++i) {
                final byte[] imageData = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(imageData);
                images[i] = Image.createImage(imageData, 0, imageData.length);
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
        return images;
    }

    /**
     * Example: a bound of 9 gives a value from 0 to 8.
     */
    static int randomInt(final int bound) {
        // Masks off the sign bit so the remainder is in 0..bound-1. bound must be positive.
        return (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Plays track with its entry in trackLoops, and only while music is switched on and a player
     * exists; -1 means no track.
     */
    final void playSound(final int track, final boolean unused) {
        if (this.musicActive && this.sound != null && track != -1) {
            this.musicOn = this.sound.playTrack(track, this.sound.trackLoops[track], true);
        }
    }

    final void stopSound() {
        // Requires sound to be non-null.
        this.musicActive = this.sound.stop();
    }

    /**
     * Turns music on and plays the track only when volume is above 0, so a player who declined
     * music or set volume 0 hears nothing.
     */
    final void playCue(final int track) {
        if (this.sound.volume > 0) {
            this.musicOn = true;
            this.musicActive = true;
            this.playSound(track, true);
        }
    }

    /**
     * Opens the help list two rows per page, starting at the first entry. source records where help
     * was opened from, which decides where the right soft key returns.
     */
    final void openHelp(final int source) {
        this.gameScene.firstVisible = 0;
        this.gameScene.visibleRows = 2;
        this.gameScene.cursor = 0;
        this.helpSource = (byte)source;
        this.subState = 3;
        // The table is parsed with readPos set to 0, and the first entry's body is shown at once.
        final byte[] data = this.gameScene.readResource("help");
        this.gameScene.readPos = 0;
        this.helpEntries = this.gameScene.readStringTable(data);
        (this.dialog = new TextBox(this.helpEntries[this.gameScene.cursor][1], false, 40, 140, 152)).setVisibleLines(4);
    }

    static {
        // One small system font is set on every paint, and one shared Random serves randomInt.
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.random = new Random();
        GameCanvas.keyPending = false;
    }
}
