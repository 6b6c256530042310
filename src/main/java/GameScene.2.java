/*
 * Advances the scene by one frame through a byte-coded state machine in update. The field state
 * picks the mode, step holds the sub-phase inside it and blinkTimer counts frames. Battle modes
 * walk the units in unitData and unitStats, mark units whose stat 0 falls to zero or below, and
 * move on by bumping currentUnit and calling playTurn. Two minigames, a three-piece swap round and
 * a three-lane race, share the roll and reel fields. Reward modes pay experience, levels and cash,
 * and mode 100 writes the party and scene tables to record stores. Most transitions wait until
 * busy is zero, and the shared tail of update counts busy down once per frame.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScene extends GameUtil {
    /**
     * When zero at the end of a won battle (state -41), the party's selected slot gets its first
     * flag byte set to -1; any other value leaves the slot untouched.
     */
    byte fleeBlocked = 0;
    RecordStore recordStore;
    GameCanvas host;
    Party party;
    /**
     * Mode code read by update; a value with no case leaves only the shared tail at the end of
     * update running.
     */
    byte state = 1;
    /**
     * Sub-phase within the current mode, and its meaning depends on state; in -92, for example, 1
     * is the countdown, 2 the swaps, 4 the pause between rounds and 5 the payout.
     */
    byte step = 0;
    byte mode;
    private byte levelIndex;
    /**
     * Per-mode frame counter that most branches reset on entry and compare with a small limit, so
     * a changed start value shifts those delays; a test such as blinkTimer++ >= 8 fires on the
     * ninth call from zero.
     */
    short blinkTimer;
    byte selectedUnit = -1;
    /**
     * Scene-side money, raised by race winnings (state -91 step 8) and battle rewards (state -41);
     * the save header stores party.store.cash instead.
     */
    int cash = 0;
    String[] menuItems;
    byte menuIndex2 = -1;
    private RecordStore dataStore;
    private Image levelUpImage = null;
    Image[] icons;
    private Image[][] itemIcons;
    private Image backgroundImage;
    private Image background3;
    private Image overlayImage;
    Image cursorImage = null;
    /**
     * Seven lists; the save in state 100 writes indexes 0 to 3, 5 and 6 under ids 3 to 6, 15 and
     * 16, and does not write index 4.
     */
    Vector[] itemLists = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(),
            new Vector()};
    public int keyCode;
    short[][][] levelLayouts;
    private byte[][] animTable;
    private byte animIndex;
    private byte animStep;
    /**
     * Blocking countdown: while it is non-zero the tail of update decrements it and returns early,
     * and many branches advance only when it reads zero.
     */
    byte busy;
    byte[] dataBuffer;
    private Image[] buffIcons;
    private String[] statLabels;
    byte unitCount;
    byte currentUnit;
    byte currentUnit2;
    private byte bufferIndex;
    private Image[] itemIcons2;
    private byte actionCount;
    private boolean battleActive;
    private boolean enemiesDefeated;
    private boolean playerDefeated;
    private boolean anyDead;
    int enemyCount;
    private byte[] activeUnits;
    int cursor;
    short[][] frameLayer;
    private byte anim;
    private byte anim2;
    private boolean[] enabledFlags;
    /**
     * Per-unit rows as used here: column 1 is a condition where 4 marks a fallen unit, 2 the
     * target index, 3 a slot in GameData.levelLayouts[0], 4 the action kind, 5 an item id, and 10
     * is 1 for actions that hit every active unit; a column 0 of 2 triggers extra resets.
     */
    byte[][] unitData;
    byte animCounter;
    private String dataName;
    String[] stageNames;
    byte battleFlag;
    private byte hpScale;
    byte animPhase;
    private byte sideIndex;
    byte[][] heroTable;
    byte[] levels;
    short[][] shortTable;
    short[] experience;
    /**
     * Per-unit stats: column 0 is tested against zero for defeat and refilled from column 1,
     * column 2 is refilled from column 3, column 5 is reduced by damageDealt at round end, and
     * column 6 is copied from heroBytesC.
     */
    private int[][] unitStats;
    int expGain;
    private int moneyReward;
    byte[] portraitIndex;
    int[][] bonusStats;
    private byte[] heroBytesC;
    byte[] levelUpUnits;
    private byte[] extraIds;
    byte[] classLevels;
    byte effectType;
    byte effectValue;
    boolean effectActive;
    boolean soundOn;
    private boolean fadeIn;
    private boolean fadeDone;
    short[][] currentStats;
    private boolean boardChanged;
    private byte cursorRow;
    private byte[][] frameIndices;
    private byte attackFlag;
    private byte itemTab;
    byte choice;
    /**
     * Per-unit amounts gathered during a round; at round end in state -51 each one is subtracted
     * from unitStats[i][5] and then zeroed.
     */
    short[] damageDealt;
    private byte activeIndex;
    short[][][] attackTable;
    private int levelUpIndex;
    short[][] equipGrid;
    private byte[] equipBytesC;
    private short[][] bonusTable;
    private byte[] selectedUnits;
    private boolean waveActive;
    /**
     * Score a lane must reach to end the race; any lane at or above it stops the race on that
     * frame.
     */
    private short winThreshold;
    /**
     * Race lanes: column 0 is a hold countdown and column 1 is the speed added to that lane's
     * score each frame.
     */
    private byte[][] equipSlots;
    private short playerScore0;
    private short playerScore1;
    private short playerScore2;
    /**
     * Reused: in the swap game it is a frame countdown from 40 in steps of 2, and in the race it
     * is the chosen lane index that is compared with the winning lane.
     */
    private byte aiBytesA;
    /**
     * Reel rows; randomA, randomB and randomC pick a row, and reel0Pos, reel1Pos and phaseAb index
     * into it, so each position must stay below its row's length.
     */
    private byte[][] reelStrips;
    private byte reel0Pos;
    private byte randomA;
    private byte reel1Pos;
    private byte randomB;
    private byte phaseAb;
    private byte randomC;
    /**
     * Accumulates the leading lane's speed on frames where the leader's score lies strictly
     * between 40 and 160.
     */
    private short bonusScore;
    /**
     * In the swap game this is half the horizontal gap between the two picked pieces, which is the
     * arc radius; while the pair is being ordered it briefly serves as a swap temporary.
     */
    private byte rollValue;
    /**
     * Quantity paid out through addItem(0, 11, prizeCount) once six rounds finish, then reset to
     * 0.
     */
    private byte prizeCount;
    /**
     * Round count in the swap game; the sixth round triggers the payout, and the earlier counts
     * set the speed level for the next round.
     */
    private byte losses;
    private byte rollCount;
    private byte maxRolls;
    /**
     * Frames a swap takes: twice the radius divided by the speed randomTable[1][raceProgress],
     * truncated; e.g. a gap of 60 at speed 10 gives 6.
     */
    private byte rollStep;
    private byte rollCounter;
    private byte raceProgress;
    /**
     * The two distinct board rows being swapped, ordered so that index 0 holds the piece with the
     * smaller column 2.
     */
    private byte[] pickedUnits;
    /**
     * Row 0 gives the resting column-2 offsets (plus 100) of the three pieces; row 1 gives the
     * swap speed for each level, indexed by raceProgress.
     */
    private byte[][] randomTable;
    /**
     * Swap-game pieces: column 2 moves linearly and column 3 is offset from 150 along an arc, so
     * the two act as screen coordinates; the rest of each row travels with it when rows are
     * reordered.
     */
    private int[][] boardCells;

    /**
     * Every branch ends with break, so the shared tail (fade, effect timer, board cursor, busy
     * countdown) runs each frame whatever the state is.
     */
    public final void update() {
        switch (this.state) {
            // Holds the party wait timer at 30 every frame; the save mode enters this state when
            // choice is 1.
            case -126:
                this.party.waitTimer = 30;
                break;
            case -93:
                this.currentUnit++;
                playTurn();
                break;
            case -92:
                switch (this.step) {
                    // Countdown before the swaps: once busy clears, aiBytesA drops by 2 from 40,
                    // so the phase lasts 20 idle frames before step 2.
                    case 1:
                        if (this.busy == 0) {
                            if (this.aiBytesA != 0) {
                                this.aiBytesA -= 2;
                            } else {
                                this.step = 2;
                                this.aiBytesA = 40;
                            }
                        }
                        break;
                    case 2:
                        {
                            // A rollCounter at or below zero means no swap is running: the next
                            // swap starts while rolls remain, otherwise swapping ends with step 3.
                            if (this.rollCounter <= 0) {
                                if (this.rollCount < this.maxRolls) {
                                    this.rollCounter = 1;
                                    this.rollCount++;
                                    this.pickedUnits[0] = (byte) GameCanvas.randomInt(3);
                                    // Redraws until the second pick differs from the first, so
                                    // every swap moves two different pieces.
                                    do {
                                        this.pickedUnits[1] = (byte) GameCanvas.randomInt(3);
                                    } while (this.pickedUnits[1] == this.pickedUnits[0]);
                                    // Orders the pair so pickedUnits[0] is the piece with the
                                    // smaller column 2, using rollValue as the swap temporary
                                    // before it is overwritten below.
                                    if (this.boardCells[this.pickedUnits[1]][2] < this.boardCells[this.pickedUnits[0]][2]) {
                                        this.rollValue = this.pickedUnits[1];
                                        this.pickedUnits[1] = this.pickedUnits[0];
                                        this.pickedUnits[0] = this.rollValue;
                                    }
                                    // Radius and frame count for this swap: pieces at 100 and 160
                                    // give rollValue 30 and, at speed 10, rollStep 6; both are
                                    // cast to byte.
                                    this.rollValue = (byte) (Math.abs(this.boardCells[this.pickedUnits[1]][2] - this.boardCells[this.pickedUnits[0]][2]) / 2);
                                    this.rollStep = (byte) ((this.rollValue << 1) / this.randomTable[1][this.raceProgress]);
                                    break;
                                }
                                this.rollCounter = 0;
                                this.step = 3;
                                showMessage("请找出包子");
                                break;
                            }
                            // Swap finished: rows are reordered by column 2 and every piece snaps
                            // to its resting spot, which also removes drift left by the truncated
                            // per-frame step.
                            if (this.rollCounter > this.rollStep) {
                                this.rollCounter = 0;
                                int[] iArr = new int[4];
                                // Exchange sort over every pair (i, i2), swapping whenever row i2
                                // lies right of row i; running all pairs this way leaves the rows
                                // ascending by column 2, so row 0 is always the leftmost piece.
                                for (int i = 0; i < this.boardCells.length; i++) {
                                    for (int i2 = 0; i2 < this.boardCells.length; i2++) {
                                        if (this.boardCells[i2][2] > this.boardCells[i][2]) {
                                            System.arraycopy(this.boardCells[i], 0, iArr, 0, iArr.length);
                                            System.arraycopy(this.boardCells[i2], 0, this.boardCells[i], 0, this.boardCells[i2].length);
                                            System.arraycopy(iArr, 0, this.boardCells[i2], 0, iArr.length);
                                        }
                                    }
                                }
                                // The rows, now ordered left to right, get the resting offsets
                                // randomTable[0][0..2] plus 100 and the baseline 150.
                                for (int i3 = 0; i3 < 3; i3++) {
                                    this.boardCells[i3][2] = this.randomTable[0][i3] + 100;
                                    this.boardCells[i3][3] = 150;
                                }
                                break;
                            }
                            // the two picked pieces swap places along a half-circle arc
                            this.rollCounter++;
                            // Each frame the left piece moves right and the right piece moves left
                            // by 2r/rollStep, so rollStep moves cover the whole gap.
                            this.boardCells[this.pickedUnits[0]][2] += (this.rollValue << 1) / this.rollStep;
                            int offset = (this.rollValue << 1) / this.rollStep * this.rollCounter;
                            // Column 3 is 150 minus or plus sqrt(r² − (offset − r)²), so the two
                            // pieces pass on opposite sides of the baseline; with r 30, rollStep 6
                            // and rollCounter 3 the offset is 30 and the root 30, giving 120 and
                            // 180.
                            this.boardCells[this.pickedUnits[0]][3] = 150 - integerSqrt(this.rollValue * this.rollValue - (offset - this.rollValue) * (offset - this.rollValue));
                            this.boardCells[this.pickedUnits[1]][2] -= (this.rollValue << 1) / this.rollStep;
                            this.boardCells[this.pickedUnits[1]][3] = 150 + integerSqrt(this.rollValue * this.rollValue - (offset - this.rollValue) * (offset - this.rollValue));
                            break;
                        }
                    case 4:
                        // Pauses 16 frames between rounds before the round count advances.
                        if (this.blinkTimer != 16) {
                            this.blinkTimer++;
                            break;
                        }
                        // Six rounds end the game with the prize message. Otherwise the new count
                        // sets the speed level (1 gives 0, 2 or 3 give 1, 4 or 5 give 2), and the
                        // game restarts at step 1 with a fresh countdown of 40.
                        if (++this.losses != 6) {
                            if (this.losses != 0 && this.losses != 1) {
                                if (this.losses != 2 && this.losses != 3) {
                                    this.raceProgress = 2;
                                } else {
                                    this.raceProgress = 1;
                                }
                            } else {
                                this.raceProgress = 0;
                            }
                            this.aiBytesA = 40;
                            initRandomSlots();
                            this.blinkTimer = 0;
                            this.step = 1;
                            showMessage("游戏开始");
                            break;
                        }
                        this.step = 5;
                        showMessage(new StringBuffer().append("恭喜您!得到").append(this.prizeCount)
                                .append("个包子").toString());
                        break;
                    case 5:
                        // Pays the prize only after the message clears, then resets the round and
                        // prize counts so the next game starts from zero.
                        if (this.busy == 0) {
                            addItem(0, 11, this.prizeCount);
                            this.step = 6;
                            this.losses = 0;
                            this.prizeCount = 0;
                            this.party.draw(graphics);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -91:
                // Steps each racer's sprite animation every frame, before any phase logic runs.
                for (int i = 0; i < this.selectedUnits.length; i++) {
                    GameData.advanceAnim(GameData.levelData[0][this.selectedUnits[i]], GameData.spriteAnims[this.party.partyStats[this.selectedUnits[i]][2]][Math.abs(this.party.partyStats[this.selectedUnits[i]][7])],
                            this.party.partyStats[this.selectedUnits[i]]);
                }
                // Outside step 5, each reel walks its current row and, on reaching the last entry,
                // jumps to a random row and restarts at 0.
                if (this.step != 5) {
                    if (this.reel0Pos != this.reelStrips[this.randomA].length - 1) {
                        this.reel0Pos++;
                    } else {
                        this.randomA = (byte) GameCanvas.randomInt(3);
                        this.reel0Pos = 0;
                    }
                    if (this.reel1Pos != this.reelStrips[this.randomB].length - 1) {
                        this.reel1Pos++;
                    } else {
                        this.randomB = (byte) GameCanvas.randomInt(3);
                        this.reel1Pos = 0;
                    }
                    if (this.phaseAb != this.reelStrips[this.randomC].length - 1) {
                        this.phaseAb++;
                    } else {
                        this.phaseAb = 0;
                        this.randomC = (byte) GameCanvas.randomInt(3);
                    }
                }
                switch (this.step) {
                    case 4:
                        // Counts blinkTimer down to 1, calling setDialog(800) each frame; then all
                        // three reels switch to row 3 at position 0 and the race starts through
                        // waveActive.
                        if (this.blinkTimer != 1) {
                            setDialog(800);
                            this.blinkTimer--;
                            break;
                        }
                        this.step = 5;
                        this.blinkTimer = 0;
                        this.randomA = 3;
                        this.randomB = 3;
                        this.randomC = 3;
                        this.reel0Pos = 0;
                        this.reel1Pos = 0;
                        this.phaseAb = 0;
                        this.waveActive = true;
                        break;
                    case 5:
                        // During the race the reels loop over row 3 without picking new rows.
                        if (this.reel0Pos != this.reelStrips[this.randomA].length - 1) {
                            this.reel0Pos++;
                        } else {
                            this.reel0Pos = 0;
                        }
                        if (this.reel1Pos != this.reelStrips[this.randomB].length - 1) {
                            this.reel1Pos++;
                        } else {
                            this.reel1Pos = 0;
                        }
                        if (this.phaseAb != this.reelStrips[this.randomC].length - 1) {
                            this.phaseAb++;
                            break;
                        }
                        this.phaseAb = 0;
                        break;
                    case 6:
                        // Winnings are 100 + cursor * 100 shifted left once, because + binds
                        // tighter than <<; cursor 2 gives 300 << 1 = 600. The same amount is shown
                        // here and added to cash in step 8 once the message clears.
                        if (this.busy == 0) {
                            showMessage(new StringBuffer().append("您赢得了").append(100 + this.cursor * 100 << 1)
                                    .append("两银子").toString());
                            this.step = 8;
                        }
                        break;
                    case 8:
                        if (this.busy == 0) {
                            this.cash += 100 + this.cursor * 100 << 1;
                            this.step = 7;
                        }
                        break;
                    default:
                        break;
                }
                if (this.waveActive) {
                    // Each lane keeps its speed while its countdown runs. When the countdown runs
                    // out, a new speed randomInt(3)+1 is drawn; a 3 is held for randomInt(3)+1
                    // frames, a 2 for +3 and anything else for +5, so faster speeds last fewer
                    // frames.
                    for (int i2 = 0; i2 < this.equipSlots.length; i2++) {
                        if (this.equipSlots[i2][0] < 1) {
                            this.equipSlots[i2][1] = (byte) (GameCanvas.randomInt(3) + 1);
                            if (this.equipSlots[i2][1] == 3) {
                                this.equipSlots[i2][0] = (byte) (GameCanvas.randomInt(3) + 1);
                            } else if (this.equipSlots[i2][1] == 2) {
                                this.equipSlots[i2][0] = (byte) (GameCanvas.randomInt(3) + 3);
                            } else {
                                this.equipSlots[i2][0] = (byte) (GameCanvas.randomInt(3) + 5);
                            }
                        } else {
                            this.equipSlots[i2][0]--;
                        }
                    }
                    this.playerScore0 += this.equipSlots[0][1];
                    this.playerScore1 += this.equipSlots[1][1];
                    this.playerScore2 += this.equipSlots[2][1];
                    // Lane 1 leads only when strictly ahead of lane 0, and lane 2 wins a tie with
                    // that leader; scores 50, 50, 50 give leader 2.
                    int leader;
                    if (this.playerScore0 < this.playerScore1) {
                        leader = 1;
                    } else {
                        leader = 0;
                    }
                    if (this.playerScore2 >= (leader == 1 ? this.playerScore1 : this.playerScore0)) {
                        leader = 2;
                    }
                    if (leader == 0 && this.playerScore0 > 40 && this.playerScore0 < 160
                            || leader == 1 && this.playerScore1 > 40 && this.playerScore1 < 160
                            || leader == 2 && this.playerScore2 > 40 && this.playerScore2 < 160) {
                        this.bonusScore += this.equipSlots[leader][1];
                    }
                    // The race stops on the first frame any lane reaches winThreshold. The player
                    // wins if lane aiBytesA is among those at or above it, even when another lane
                    // crossed on the same frame; a win goes to step 6 for the payout and a loss to
                    // step 7.
                    if (this.playerScore0 >= this.winThreshold || this.playerScore1 >= this.winThreshold || this.playerScore2 >= this.winThreshold) {
                        this.waveActive = false;
                        if (this.playerScore0 >= this.winThreshold && this.aiBytesA == 0
                                || this.playerScore1 >= this.winThreshold && this.aiBytesA == 1
                                || this.playerScore2 >= this.winThreshold && this.aiBytesA == 2) {
                            showMessage("恭喜您!您赢了!");
                            this.step = 6;
                        } else {
                            showMessage("很遗憾!您输了!");
                            this.step = 7;
                        }
                    }
                }
                break;
            case -89:
                // On the thirteenth frame unit 0 is restored: its slot becomes enemyCount, column
                // 0 becomes 2 and its condition clears. Stat columns 0 and 2 are refilled from 1
                // and 3, and the battle returns to state -70.
                if (this.blinkTimer++ >= 12) {
                    this.state = -70;
                    this.unitData[0][3] = (byte) this.enemyCount;
                    this.unitData[0][0] = 2;
                    this.unitData[0][1] = 0;
                    GameData.levelLayouts[0][this.unitData[0][3]][0] = 0;
                    this.unitStats[0][0] = this.unitStats[0][1];
                    this.unitStats[0][2] = this.unitStats[0][3];
                    this.unitStats[0][6] = this.heroBytesC[this.unitData[0][0]];
                    showMessage("消耗了一个回梦丹");
                }
                break;
            case -87:
                if (this.blinkTimer++ >= 8) {
                    // The action kind picks the follow-up: 1 checks the target for defeat, 3
                    // passes the turn, and any other kind keeps waiting here.
                    switch (this.unitData[this.currentUnit][4]) {
                        case 1:
                            // A defeated target with column 0 of 2 also resets unit 0's column 0
                            // and stat 6. A target not yet at condition 4 is marked fallen, gets
                            // setUnitState(0, ...), and has its slot cleared along with the
                            // actor's; the turn does not advance here.
                            if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                                if (this.unitData[this.unitData[this.currentUnit][2]][0] == 2) {
                                    this.unitData[this.unitData[this.currentUnit][2]][3] = 0;
                                    this.unitData[0][0] = 0;
                                    GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    this.unitStats[0][6] = this.heroBytesC[this.unitData[0][0]];
                                }
                                if (this.unitData[this.unitData[this.currentUnit][2]][1] != 4) {
                                    GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    this.unitData[this.unitData[this.currentUnit][2]][1] = 4;
                                    setUnitState(0, this.unitData[this.currentUnit][2]);
                                    GameData.levelLayouts[0][this.unitData[this.currentUnit][3]][0] = 0;
                                }
                                break;
                            }
                            this.currentUnit++;
                            playTurn();
                            break;
                        case 3:
                            this.currentUnit++;
                            playTurn();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -86:
                // Runs only after the tail of update has set fadeDone.
                if (this.fadeDone) {
                    // A column 10 of 1 means the action touched every active unit, so all of them
                    // are checked; otherwise only the single target in column 2 is checked.
                    if (this.unitData[this.currentUnit][10] == 1) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                this.anyDead = true;
                                break;
                            }
                        }
                        // When any active unit is down, each one not yet at condition 4 is marked
                        // and its slot cleared; the turn advances only when nobody fell.
                        if (this.anyDead) {
                            for (int i = 0; i < this.activeUnits.length; i++) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0 && this.unitData[this.activeUnits[i]][1] != 4) {
                                    this.unitData[this.activeUnits[i]][1] = 4;
                                    setUnitState(0, this.activeUnits[i]);
                                    if (this.unitData[this.activeUnits[i]][0] == 2) {
                                        this.unitData[this.activeUnits[i]][3] = 0;
                                        this.unitData[0][0] = 0;
                                        GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                        this.unitStats[0][6] = this.heroBytesC[this.unitData[0][0]];
                                    }
                                    GameData.levelLayouts[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }
                        } else {
                            GameData.levelLayouts[0][this.unitData[this.currentUnit][3]][0] = 0;
                            this.currentUnit++;
                            playTurn();
                        }
                    } else if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                        this.unitData[this.unitData[this.currentUnit][2]][1] = 4;
                        setUnitState(0, this.unitData[this.currentUnit][2]);
                        if (this.unitData[this.unitData[this.currentUnit][2]][0] == 2) {
                            this.unitData[this.unitData[this.currentUnit][2]][3] = 0;
                            this.unitData[0][0] = 0;
                            GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                            this.unitStats[0][6] = this.heroBytesC[this.unitData[0][0]];
                        }
                        GameData.levelLayouts[0][this.unitData[this.currentUnit][3]][0] = 0;
                    } else {
                        GameData.levelLayouts[0][this.unitData[this.currentUnit][3]][0] = 0;
                        this.currentUnit++;
                        playTurn();
                    }
                }
                break;
            case -72:
                // Advances the animation frame and holds on the last one.
                if (this.animStep < this.animTable[this.animIndex].length - 1) {
                    this.animStep++;
                }
                break;
            case -71:
                if (this.busy == 0) {
                    this.step = 1;
                }
                // Waits for busy to clear, then counts blinkTimer up to 8 and holds there.
                if (this.step == 1 && this.blinkTimer != 8) {
                    this.blinkTimer++;
                }
                break;
            case -70:
                this.blinkTimer++;
                break;
            case -69:
                // Rises by 2 per frame and stops at 260 when started from an even value, e.g.
                // after 130 frames from 0.
                if (this.blinkTimer != 260) {
                    this.blinkTimer += 2;
                }
                break;
            case -60:
                // After five frames: a battleFlag of 0 opens the stage intro (state 20, step -1,
                // stage 0), an animPhase of 1 opens the text box of state 21, and anything else
                // goes straight to state -70.
                if (this.blinkTimer++ >= 4) {
                    if (this.battleFlag == 0) {
                        this.state = 20;
                        this.step = -1;
                        this.hpScale = 0;
                        showMessage("现在我们进入了战斗");
                        this.blinkTimer = 0;
                        break;
                    }
                    if (this.animPhase == 1) {
                        this.state = 21;
                        this.party.textBox = new TextBox(this.dataName, false, 0, 272, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.anim = 6;
                        this.anim2 = 6;
                        this.blinkTimer = 0;
                        break;
                    }
                    this.state = -70;
                    this.blinkTimer = 0;
                }
                break;
            case -51:
                // Step 10 resolves a hit on all active units: each loses attackTable[u][0][1] from
                // stat 0 exactly once, on the frame blinkTimer reads 7.
                if (this.step == 10) {
                    if (this.blinkTimer == 7) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            this.unitStats[this.activeUnits[i]][0] -= this.attackTable[this.activeUnits[i]][0][1];
                        }
                    }
                    if (this.blinkTimer++ >= 8) {
                        for (int i = 0; i < this.activeUnits.length; i++) {
                            if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                this.anyDead = true;
                                break;
                            }
                        }
                        // If nobody fell, a new round begins: turns restart at unit 0 and
                        // currentUnit2 moves to the first unit whose stat 0 is above zero.
                        // damageDealt is applied to stat 5 and cleared, and every attackTable row
                        // gets setUnitState(1, i).
                        if (this.anyDead) {
                            for (int i = 0; i < this.activeUnits.length; i++) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0 && this.unitData[this.activeUnits[i]][1] != 4) {
                                    this.unitData[this.activeUnits[i]][1] = 4;
                                    setUnitState(0, this.activeUnits[i]);
                                    if (this.unitData[this.activeUnits[i]][0] == 2) {
                                        this.unitData[this.activeUnits[i]][3] = 0;
                                        this.unitData[0][0] = 0;
                                        GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                                    }
                                    GameData.levelLayouts[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }
                        } else {
                            this.currentUnit = 0;
                            this.state = -70;
                            this.activeIndex = 0;
                            this.currentUnit2 = 0;
                            while (this.unitStats[this.currentUnit2][0] <= 0) {
                                this.currentUnit2++;
                            }
                            for (int i = 0; i < this.damageDealt.length; i++) {
                                this.unitStats[i][5] -= this.damageDealt[i];
                                this.damageDealt[i] = 0;
                            }
                            for (int i = 0; i < this.attackTable.length; i++) {
                                setUnitState(1, i);
                            }
                        }
                    }
                    break;
                }
                // Kind 3 applies item column 5 on the sixth frame and then hands over to state
                // -87. Items 10 and 11 go to every unit below unitCount, but only when the acting
                // unit is itself below unitCount; any other item goes to the single target.
                if (this.unitData[this.currentUnit][4] == 3) {
                    this.unitData[this.currentUnit][11] = 0;
                    if (this.blinkTimer++ >= 5) {
                        this.state = -87;
                        if (this.unitData[this.currentUnit][5] != 10 && this.unitData[this.currentUnit][5] != 11) {
                            applyItem(this.unitStats, this.unitData[this.currentUnit][2], this.unitData[this.currentUnit][5], 1);
                        } else if (this.currentUnit < this.unitCount) {
                            for (int i = 0; i < this.unitCount; i++) {
                                applyItem(this.unitStats, i, this.unitData[this.currentUnit][5], 1);
                            }
                        }
                        this.blinkTimer = 0;
                    }
                    break;
                }
                // Kind 4 depends on a roll: a fresh randomInt(11) is drawn every frame but is read
                // only when step 1 ends. A 1 or 7 goes to step 3, which passes the turn; any other
                // value goes to step 2, which tears the battle down and returns to state -10.
                if (this.unitData[this.currentUnit][4] == 4) {
                    byte roll = (byte) GameCanvas.randomInt(11);
                    if (this.step == 1) {
                        if (this.blinkTimer++ >= 8) {
                            if (roll != 1 && roll != 7) {
                                this.step = 2;
                            } else {
                                this.step = 3;
                            }
                            this.blinkTimer = 0;
                        }
                        break;
                    }
                    if (this.step == 2) {
                        if (this.blinkTimer++ >= 8) {
                            this.state = -10;
                            resetBattle();
                            this.host.frameInterval = 65;
                            this.host.loadMusic(this.party.unitIds[this.party.leaderIndex]);
                            freeBattleResources();
                            changeView(0, 1);
                            this.party.waitTimer = 30;
                            this.party.refresh();
                            startTransition(4);
                        }
                        break;
                    }
                    if (this.step == 3 && this.blinkTimer++ >= 8) {
                        this.currentUnit++;
                        playTurn();
                    }
                    break;
                }
                // Kind 5 clears its slot after nine frames and passes the turn.
                if (this.unitData[this.currentUnit][4] == 5 && this.blinkTimer++ >= 8) {
                    GameData.levelLayouts[0][this.unitData[this.currentUnit][3]][0] = 0;
                    this.currentUnit++;
                    playTurn();
                    this.blinkTimer = 0;
                }
                break;
            case -50:
                // Fires when blinkTimer reads 10, then moves to state -60 with battleActive set.
                if (this.blinkTimer++ == 10) {
                    this.state = -60;
                    this.battleActive = true;
                    this.blinkTimer = 0;
                }
                break;
            case -41:
                if (this.busy == 0) {
                    // Pays moneyReward, returns to state -10 and applies each queued level through
                    // applyLevel before levelUpUnits is cleared, so levelUpUnits must be non-null
                    // on entry here, as it is in state 51.
                    this.cash += this.moneyReward;
                    this.state = -10;
                    this.host.frameInterval = 65;
                    this.host.loadMusic(this.party.unitIds[this.party.leaderIndex]);
                    this.extraIds = null;
                    freeBattleResources();
                    if (this.levelUpUnits.length > 0) {
                        for (int i = 0; i < this.levelUpUnits.length; i++) {
                            applyLevel(this.levels[this.levelUpUnits[i]]);
                        }
                    }
                    // Slot flags hold five bytes per slot; the first byte of the selected slot is
                    // set to -1 unless fleeBlocked is non-zero or selectedSlot is below 0.
                    if (this.fleeBlocked == 0 && this.party.selectedSlot >= 0) {
                        this.party.slotFlags[this.party.selectedSlot * 5] = -1;
                    }
                    this.party.refresh();
                    startTransition(4);
                    this.levelUpUnits = null;
                }
                break;
            case -40:
                if (this.busy == 0) {
                    this.step = 1;
                }
                this.party.draw(graphics);
                if (this.step == 1 && this.blinkTimer != 8) {
                    this.blinkTimer++;
                }
                break;
            case -30:
                // Waits, with no unit selected, until 240 − 8·blinkTimer drops below zero, i.e.
                // blinkTimer 31. The reset comes before the increment below, so state -50 starts
                // counting from 1.
                if (this.selectedUnit == -1 && 240 - (this.blinkTimer << 3) < 0) {
                    this.state = -50;
                    this.blinkTimer = 0;
                    if (this.animPhase == 1) {
                        this.unitData[0][3] = (byte) this.enemyCount;
                        this.unitData[0][0] = 2;
                        this.unitData[0][1] = 0;
                        GameData.levelLayouts[0][this.unitData[0][3]][0] = 0;
                        this.unitStats[0][0] = this.unitStats[0][1];
                        this.unitStats[0][2] = this.unitStats[0][3];
                        this.unitStats[0][6] = this.heroBytesC[this.unitData[0][0]];
                    }
                }
                this.blinkTimer++;
                break;
            case -24:
                this.state = -40;
                this.party.draw(graphics);
                // Starts the level-up display at the first entry of levelUpUnits, indexed by
                // levelIndex.
                this.levelIndex = 0;
                this.step = 0;
                this.blinkTimer = 0;
                this.levelUpImage = this.host.loadImage("/war/levelup.png");
                showMessage(new StringBuffer().append(this.party.unitNames[this.levelUpUnits[this.levelIndex]]).append("升到").append(this.levels[this.levelUpUnits[this.levelIndex]])
                        .append(" 级").toString());
                break;
            case -23:
                if (this.busy == 0) {
                    this.step = 1;
                }
                break;
            case -22:
                if (this.busy == 0) {
                    this.step = 1;
                }
                this.party.draw(graphics);
                break;
            case -15:
                // Once the message clears, opens a two-entry menu in state 40 with the first entry
                // chosen.
                if (this.busy == 0) {
                    this.state = 40;
                    this.host.frameInterval = 65;
                    this.menuItems = new String[]{"再接再励", "退出游戏"};
                    this.menuIndex2 = 0;
                }
                break;
            case -11:
                // Does not advance blinkTimer itself; it leaves through exitToMap once the counter
                // reaches 4.
                if (this.blinkTimer >= 4) {
                    exitToMap();
                }
                break;
            case -10:
                this.party.update();
                break;
            case 20:
                // Stage intro text is stageNames[hpScale]. Step -1 waits for the message, step 0
                // waits 10 frames on host.selection, and step 2 animates and after 15 frames
                // reopens the box with 188 instead of 272 (step 3); host.selection resets whenever
                // a box opens.
                if (this.step == 0 || this.step == 1 && this.hpScale != 0) {
                    this.blinkTimer++;
                }
                if (this.step == -1 && this.busy == 0) {
                    this.step = 1;
                    this.party.textBox = new TextBox(this.stageNames[this.hpScale], false, 0, 272, 230);
                    this.party.textBox.setVisibleLines(2);
                    break;
                }
                if (this.step == 0) {
                    if (this.host.selection++ == 10) {
                        this.step = 1;
                        this.party.textBox = new TextBox(this.stageNames[this.hpScale], false, 0, 272, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.host.selection = 0;
                    }
                    break;
                }
                if (this.step == 2) {
                    if (this.animStep < this.animTable[this.animIndex].length - 1) {
                        this.animStep++;
                    }
                    if (this.host.selection++ == 15) {
                        this.step = 3;
                        this.party.textBox = new TextBox(this.stageNames[this.hpScale], false, 0, 188, 230);
                        this.party.textBox.setVisibleLines(2);
                        this.host.selection = 0;
                    }
                }
                break;
            case 21:
                this.blinkTimer++;
                break;
            case 25:
                this.party.update();
                this.party.waitTimer = 30;
                break;
            case 50:
                if (this.busy == 0) {
                    this.state = 51;
                    // computeLevelUps runs before expGain is shown and before state 51 reads
                    // levelUpUnits.
                    computeLevelUps();
                    showMessage(new StringBuffer().append("获得").append(this.expGain).append("经验").toString());
                }
                break;
            case 51:
                if (this.busy == 0) {
                    // Level-ups go to state -71 with the first one's message; otherwise the scene
                    // goes to state -41 after showing moneyReward.
                    if (this.levelUpUnits.length > 0) {
                        this.state = -71;
                        this.levelUpImage = this.host.loadImage("/war/levelup.png");
                        this.blinkTimer = 0;
                        this.levelUpIndex = 0;
                        this.step = 0;
                        showMessage(new StringBuffer().append(this.party.unitNames[this.levelUpUnits[this.levelUpIndex]]).append(" 升到 ")
                                .append(this.levels[this.levelUpUnits[this.levelUpIndex]]).append(" 级").toString());
                    } else {
                        this.state = -41;
                        changeView(0, 1);
                        showMessage(new StringBuffer().append("得到 ").append(this.moneyReward).append(" 两银子")
                                .toString());
                    }
                }
                break;
            case 100:
                this.party.waitTimer = 30;
                // Saves once: the branch needs step 1 and blinkTimer 1, and sets blinkTimer to 0
                // afterwards so later frames skip it.
                if (this.step == 1 && this.blinkTimer == 1) {
                    // save header: leader, map position, progress bytes and cash
                    byte[] header = new byte[23];
                    header[0] = this.party.leaderIndex;
                    header[5] = this.party.chapter;
                    header[6] = this.party.eventStep;
                    // Position is copied from positions[0] first and stored divided by 16 in one
                    // byte each, so 200 is saved as 12; bytes 11 to 15 and 21 stay zero.
                    this.party.posX = this.party.positions[0][0];
                    this.party.posY = this.party.positions[0][1];
                    header[1] = (byte) (this.party.posX / 16);
                    header[2] = (byte) (this.party.posY / 16);
                    header[3] = this.party.mapId;
                    header[4] = this.party.facing;
                    // Cash is written little-endian over bytes 7 to 10: 70000 (0x11170) becomes
                    // 0x70, 0x11, 0x01, 0x00.
                    header[7] = (byte) this.party.store.cash;
                    header[8] = (byte) (this.party.store.cash >> 8);
                    header[9] = (byte) (this.party.store.cash >> 16);
                    header[10] = (byte) (this.party.store.cash >>> 24);
                    header[16] = this.party.store.animPhase;
                    header[17] = this.party.storyFlag;
                    header[18] = this.party.questStage;
                    header[19] = this.party.areaFlag;
                    header[20] = this.party.visitCount;
                    header[22] = this.party.routeFlag;
                    this.party.store.accessRecord(2, header, 2);
                    // arrange runs before the slot records are written. Each dirty slot's
                    // savedData goes to record i+9 with its flag cleared first, so the flag record
                    // written later shows those slots clean; savedData is then replaced by a fresh
                    // array of 82 rows.
                    this.party.arrange();
                    for (int i = 0; i < this.party.slots.length / 2; i++) {
                        if (this.party.dirtyFlags[i] == 1) {
                            this.party.dirtyFlags[i] = 0;
                            this.party.store.accessRecord(i + 9, this.party.savedData[i], 2);
                        }
                    }
                    this.party.savedData = null;
                    this.party.savedData = new byte[82][];
                    this.party.store.accessRecord(8, this.party.store.encode(this.party.slots), 2);
                    this.party.store.accessRecord(3, Party.encode(this.party.inventory), 2);
                    this.party.store.accessRecord(1, this.party.dirtyFlags, 2);
                    // After the party store, flags[0] is set to 1 and the scene tables go out
                    // through the scene's own save helpers under ids 2 to 18, ending with
                    // accessRecord(0, null, 4).
                    this.host.flags[0] = 1;
                    saveBytes(this.host.flags, 2);
                    saveVector(this.itemLists[0], 3);
                    saveVector(this.itemLists[1], 4);
                    saveVector(this.itemLists[2], 5);
                    saveVector(this.itemLists[3], 6);
                    saveShortGrid(this.currentStats, 7);
                    saveBytes(this.heroTable[0], 8);
                    saveBytes(this.levels, 9);
                    saveShortGrid(this.shortTable, 10);
                    saveShorts(this.experience, 11);
                    saveIntGrid(this.bonusStats, 12);
                    saveShortGrid(this.equipGrid, 13);
                    saveBytes(this.classLevels, 14);
                    saveVector(this.itemLists[5], 15);
                    saveVector(this.itemLists[6], 16);
                    saveBytes(this.portraitIndex, 17);
                    saveShortGrid(this.bonusTable, 18);
                    accessRecord(0, null, 4);
                    this.blinkTimer = 0;
                    // A choice of 0 returns to the map and either resets sound (sound.mode 0) or
                    // restarts the leader's music; a choice of 1 parks the scene in state -126.
                    if (this.choice == 0) {
                        exitToMap();
                        if (this.host.sound.mode == 0) {
                            this.host.resetSound();
                        } else {
                            this.host.musicOn = true;
                            this.host.musicActive = true;
                            this.host.playSound(this.party.unitIds[this.party.leaderIndex], true);
                        }
                    } else if (this.choice == 1) {
                        this.state = -126;
                        this.step = 0;
                    }
                }
                break;
            default:
                break;
        }
        // While fadeIn is set the shared tail raises blinkTimer, and once it passes 5 it sets
        // fadeDone, which state -86 waits for.
        if (this.fadeIn && this.blinkTimer++ >= 5) {
            this.fadeIn = false;
            this.fadeDone = true;
        }
        // A running effect counts effectValue down to zero, then clears itself with effectType -1.
        if (this.effectActive) {
            if (this.effectValue > 0) {
                this.effectValue--;
            } else {
                this.effectActive = false;
                this.effectType = -1;
                this.effectValue = 0;
            }
        }
        // After a board change, cursorRow walks across frameIndices[0] one entry per frame, then
        // resets to 0.
        if (this.boardChanged && this.cursorRow++ == this.frameIndices[0].length - 1) {
            this.boardChanged = false;
            this.cursorRow = 0;
        }
        // Busy frames end here, so the check below runs only once busy is zero; it then only
        // clears animCounter when that reads 10.
        if (this.busy != 0) {
            this.busy--;
            return;
        }
        if (this.animCounter == 10) {
            this.busy = 0;
            this.animCounter = 0;
        }
    }
}
