/*
 * Runs the drawing and bookkeeping side of a turn-based battle. loadMonsters fills the shared
 * GameData sprite tables and places every unit on a fixed screen slot. After that, drawScene or
 * drawSceneBack is called once per frame to paint each unit and, through advanceAnimation, step
 * its animation script. Those scripts drive the fight: command entries set a screen flash and mark
 * the target as hit, and a finished animation applies skill costs or damage, marks defeated units
 * and writes a phase code into state. After the fight, distributeExperience or
 * distributeExperienceAlive adds expGain, raises levels and fills levelUpUnits, evolvableIds and
 * extraIds; computeTotals sums equipment stats.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Battle scene: holds the fight state, draws the units and their effects and hands out experience.
public final class GameScene extends GameUtil {
    // canvas used to load images and force repaints
    GameCanvas host;
    // player party; memberIds holds the unit ids
    Party party;
    // current battle phase code
    byte state = 1;
    byte step = 0;
    byte mode;
    short blinkTimer;
    byte selectedUnit = -1;
    private RecordStore dataStore;
    private Image[] skillIcons;
    private Image arrowImage;
    // level below which experience bonuses apply
    private byte frames = 60;
    // number of party units in the fight
    byte unitCount;
    // index of the unit currently acting
    byte currentUnit;
    byte currentUnit2;
    // total number of units in the fight
    int enemyCount;
    private byte[] activeUnits;
    private byte anim2;
    // screen position of each unit
    private short[][] unitPositions;
    /**
     * Per-unit battle record indexed by fight slot; the code reads column 0 as unit id, 1 as
     * animation number (sign gives facing), 2 as target slot, 3 as sprite slot in GameData, 4 and
     * 10 as action kind and all-targets flag, 6 as skill, 8 as magic animation slot.
     */
    byte[][] unitData;
    byte isBoss;
    private byte[] spriteIds;
    // position of the acting unit before it moved to its target
    private short savedX;
    private short savedY;
    // animation counter for the text banner
    byte animCounter;
    private byte hpScale;
    private byte sideIndex;
    /**
     * Row 0 holds flags and row 1 the matching unit ids; a flag of 1 selects that id for extraIds.
     */
    byte[][] heroTable;
    // level of each unit id
    byte[] levels;
    // current experience of each unit id
    short[] experience;
    /**
     * Per-slot stats; column 0 is lowered by damage and a value of 0 or less marks a defeated
     * unit, and column 2 is lowered by skill costs; both are clamped at 0.
     */
    private int[][] unitStats;
    // experience gained in the current fight
    int expGain;
    /**
     * Equipment sums per row and stat, written by computeTotals.
     */
    int[][] bonusStats;
    // experience needed to leave each level
    private int[] expThresholds;
    /**
     * Unit ids that gained a level in the last distribution, one entry per unit since each call
     * raises a level at most once.
     */
    byte[] levelUpUnits;
    private byte[] extraIds;
    /**
     * Skill cost table: row is the skill from unitData column 6, column is that skill's level
     * minus 1.
     */
    private short[][] damageTable;
    private byte[] evolvableIds;
    /**
     * A unit qualifies for evolvableIds when its level equals this value times 5 and is below 46.
     */
    byte[] classLevels;
    /**
     * Flash kind taken from a script entry with code 1 to 4; 2, 3 and 4 fill the screen in the
     * draw methods.
     */
    byte effectType;
    byte effectValue;
    boolean effectActive;
    /**
     * Skill levels per unit id; row is the unit id, column is the skill number.
     */
    short[][] currentStats;
    Image effectImage;
    short[][] frames2;
    short[][][] frameSequence;
    /**
     * Set when a script reaches a code 5 entry; while true, the draw methods paint the effect
     * sprite on the target or targets.
     */
    private boolean boardChanged;
    private byte cursorRow;
    /**
     * Row 0 holds effect frames used for party actions and for enemy all-target actions, row 1 for
     * enemy single-target actions; cursorRow selects the column.
     */
    private byte[][] frameIndices;
    /**
     * For each acting slot, entry [1][2] nonzero turns an attack on a target whose id is 1 back
     * onto the attacker.
     */
    short[][][] attackTable;
    /**
     * Damage dealt, indexed by acting slot and then target slot.
     */
    int[][] damage;
    /**
     * Item index for each of 4 slots in each of the 2 rows, used as a row of equipStats.
     */
    short[][] equipGrid;
    private int[][] equipStats;
    /**
     * Row 0 maps a unit id to its experience factor; only a factor of exactly 2 is applied.
     */
    private short[][] bonusTable;

    /**
     * Replaces the shared magic image array with four fresh slots and loads only slot 0 from the
     * /magic/3 data and image. readPos is reset to 0 first because readSpriteParts and the two
     * readSpriteFrames calls read the buffer one after another, so their order must match the
     * file. Slots 1 to 3 of magicImages stay null, and of the four new animation states only the
     * first is initialised.
     */
    final void loadMagicAssets2() {
        GameData.magicImages = null;
        GameData.magicImages = new Image[4];
        byte[] data = loadResource("/magic/3.data");
        readPos = 0;
        GameData.magicParts[0] = readSpriteParts(data);
        GameData.magicFrames[0] = readSpriteFrames(data);
        GameData.magicAnimationSets[0] = readSpriteFrames(data);
        GameData.magicImages[0] = host.loadImage("/magic/3.png");
        GameData.magicAnimStates[0] = new short[4][3];
        GameData.initAnimState(GameData.magicAnimStates[0][0], GameData.magicAnimationSets[0][Math.abs(0)], 0);
    }

    /**
     * Loads sprite data and images for every fight slot into GameData, assigns each slot a screen
     * position and initialises one animation state per slot plus one extra. Party members fill
     * slots 0 to party length minus 1, enemies the slots after them up to enemyCount.
     */
    final void loadMonsters() {
        // Six fixed screen spots: entry 0 for a lone party member, 1 and 2 for a party of two, 3
        // to 5 for enemies, with entry 4 also the spot of a boss.
        short[][] positions = new short[][]{
                {191, 205},
                {193, 156},
                {193, 245},
                {88, 128},
                {60, 194},
                {88, 266}
        };
        GameData.images = null;
        GameData.images = new Image[10];
        int index;
        for (index = 0; index < this.unitData.length; ++index) {
            this.unitData[index][1] = 0;
        }

        byte[] data;
        for (index = 0; index < this.party.memberIds.length; ++index) {
            data = this.loadResource("/mon/" + this.party.memberIds[index] + ".data");
            this.readPos = 0;
            GameData.tileFrames[index] = this.readSpriteParts(data);
            GameData.animations[index] = this.readSpriteFrames(data);
            GameData.animationSets[index] = this.readSpriteFrames(data);
            GameData.images[index] = this.host.loadImage("/mon/" + this.party.memberIds[index] + ".png");
        }

        // Enemy data files are named by the unit id in column 0, but the image file goes through
        // spriteIds, so the two file numbers can differ.
        for (index = this.party.memberIds.length; index < this.enemyCount; ++index) {
            data = this.loadResource("/mon/" + this.unitData[index][0] + ".data");
            this.readPos = 0;
            GameData.tileFrames[index] = this.readSpriteParts(data);
            GameData.animations[index] = this.readSpriteFrames(data);
            GameData.animationSets[index] = this.readSpriteFrames(data);
            GameData.images[index] = this.host.loadImage("/mon/" + this.spriteIds[this.unitData[index][0]] + ".png");
        }

        this.unitPositions = new short[this.enemyCount][2];

        for (index = 0; index < this.party.memberIds.length; ++index) {
            // A single member stands at positions[0], for example (191, 205); otherwise member i
            // takes positions[i + 1], so member 0 goes to (193, 156) and member 1 to (193, 245).
            if (this.party.memberIds.length == 1) {
                this.unitPositions[index][0] = positions[0][0];
                this.unitPositions[index][1] = positions[0][1];
            } else {
                this.unitPositions[index][0] = positions[index + 1][0];
                this.unitPositions[index][1] = positions[index + 1][1];
            }
        }

        index = this.party.memberIds.length;
        int enemySlot = 0;

        for (int slot = index; slot < this.enemyCount; ++slot) {
            // In a boss fight every enemy slot shares positions[4]; otherwise enemies take entries
            // 3, 4 and 5 in order, and a fourth enemy would index past the six-entry table.
            if (this.isBoss == 1) {
                this.unitPositions[slot][0] = positions[4][0];
                this.unitPositions[slot][1] = positions[4][1];
            } else {
                this.unitPositions[slot][0] = positions[enemySlot + 3][0];
                this.unitPositions[slot][1] = positions[enemySlot + 3][1];
                ++enemySlot;
            }
        }

        // One state per slot plus one for the extra sprite at index enemyCount; drawMonster reads
        // entry 2 of a state as its direction.
        GameData.levelLayouts[0] = new short[this.enemyCount + 1][3];

        int direction;
        for (index = this.enemyCount - 1; index >= 0; --index) {
            direction = this.unitData[index][1] >= 0 ? 0 : 1;
            GameData.initAnimState(GameData.levelLayouts[0][index], GameData.animationSets[index][Math.abs(this.unitData[index][1])], direction);
        }

        // The extra sprite from /mon/2 is stored at index enemyCount, just past the last slot, so
        // images, sized 10, leaves room for at most 9 fight slots.
        data = this.loadResource("/mon/2.data");
        this.readPos = 0;
        GameData.tileFrames[this.enemyCount] = this.readSpriteParts(data);
        GameData.animations[this.enemyCount] = this.readSpriteFrames(data);
        GameData.animationSets[this.enemyCount] = this.readSpriteFrames(data);
        GameData.images[this.enemyCount] = this.host.loadImage("/mon/2.png");
        int lastDirection = this.unitData[0][1] >= 0 ? 0 : 1;
        GameData.initAnimState(GameData.levelLayouts[0][this.enemyCount], GameData.animationSets[this.enemyCount][Math.abs(this.unitData[0][1])], lastDirection);
    }

    // draws one frame of a monster sprite
    private void drawMonster(int unitIndex, int frame, int screenX, int screenY, int direction) {
        drawFrame(this.graphics, GameData.images[unitIndex], GameData.tileFrames[unitIndex], GameData.animations[unitIndex], frame, screenX, screenY, direction);
    }

    // draws one frame of a loaded magic effect sprite
    final void drawGauge(int index, int frame, int screenX, int screenY, int direction) {
        drawFrame(this.graphics, GameData.magicImages[index], GameData.magicParts[index], GameData.magicFrames[index], frame, screenX, screenY, direction);
    }

    // renders the battle scene: flash backdrop, animating units and target effects
    private void drawScene() {
        // Each stage stores a marker in host.scanCount and then calls serviceRepaints, which on
        // MIDP blocks until pending paint requests have been handled.
        this.host.scanCount = 2;
        this.host.serviceRepaints();
        // Flash kinds 2, 3 and 4 cover the whole 240 by 320 screen in black, white (0xFFFFFF) or
        // red (0xFF0000); any other kind leaves the backdrop alone.
        if (this.effectActive) {
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 3) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 4) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(0, 0, 240, 320);
            }
        }

        this.host.scanCount = 3;
        this.host.serviceRepaints();

        // Slots are painted in ascending order, so a higher slot overlaps a lower one at the same
        // spot.
        for (int i = 0; i < this.enemyCount; ++i) {
            this.host.scanCount = 4;
            this.host.serviceRepaints();
            // The frame cursor is wrapped to 0 when it is not below the length of the animation
            // chosen by column 1, so the lookup below stays in range.
            if (GameData.levelLayouts[0][this.unitData[i][3]][0] >= GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])].length) {
                GameData.levelLayouts[0][this.unitData[i][3]][0] = 0;
            }

            this.host.scanCount = 5;
            this.host.serviceRepaints();
            // Animation data and state come from the sprite slot in column 3, while the screen
            // position comes from the fight slot i.
            this.drawMonster(this.unitData[i][3], GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])][GameData.levelLayouts[0][this.unitData[i][3]][0]][0], this.unitPositions[i][0], this.unitPositions[i][1], GameData.levelLayouts[0][this.unitData[i][3]][2]);
            this.host.scanCount = 6;
            this.host.serviceRepaints();
            // Stepping after drawing means the next call shows the advanced frame.
            this.advanceAnimation(GameData.levelLayouts[0][this.unitData[i][3]], GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])], this.unitData[i]);
            this.host.scanCount = 7;
            this.host.serviceRepaints();
        }

        this.host.scanCount = 8;
        this.host.serviceRepaints();
        int target;
        if (this.boardChanged) {
            // A party unit (slot below unitCount) is acting, so its effect lands on enemies.
            if (this.currentUnit < this.unitCount) {
                // Because && binds tighter than ||, this reads as kind 1, or kind 2 with column 10
                // equal to 0: a single target taken from column 2.
                if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                    drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
                } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                    this.host.scanCount = 9;
                    this.host.serviceRepaints();

                    // All-target action: the effect is painted on every enemy slot whose column 0
                    // stat is still above 0.
                    for (target = this.unitCount; target < this.enemyCount; ++target) {
                        if (this.unitStats[target][0] > 0) {
                            drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                        }
                    }

                    this.host.scanCount = 10;
                    this.host.serviceRepaints();
                }
            } else if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[1][this.cursorRow], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
            } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                this.host.scanCount = 11;
                this.host.serviceRepaints();

                for (target = 0; target < this.unitCount; ++target) {
                    if (this.unitStats[target][0] > 0) {
                        drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                    }
                }
            }
        }

        this.host.scanCount = 12;
        this.host.serviceRepaints();
    }

    // same as drawScene, but draws the units in reverse order and without repaint steps
    private void drawSceneBack() {
        if (this.effectActive) {
            if (this.effectType == 2) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 3) {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
            } else if (this.effectType == 4) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(0, 0, 240, 320);
            }
        }

        // Slots are painted from last to first, so slot 0 ends up on top.
        for (int i = this.enemyCount - 1; i > -1; --i) {
            if (GameData.levelLayouts[0][this.unitData[i][3]][0] >= GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])].length) {
                GameData.levelLayouts[0][this.unitData[i][3]][0] = 0;
            }

            this.drawMonster(this.unitData[i][3], GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])][GameData.levelLayouts[0][this.unitData[i][3]][0]][0], this.unitPositions[i][0], this.unitPositions[i][1], GameData.levelLayouts[0][this.unitData[i][3]][2]);
            this.advanceAnimation(GameData.levelLayouts[0][this.unitData[i][3]], GameData.animationSets[this.unitData[i][3]][Math.abs(this.unitData[i][1])], this.unitData[i]);
        }

        if (this.boardChanged) {
            int target;
            if (this.currentUnit < this.unitCount) {
                if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                    drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
                } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                    for (target = this.unitCount; target < this.enemyCount; ++target) {
                        if (this.unitStats[target][0] > 0) {
                            drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                        }
                    }
                }
            } else if (this.unitData[this.currentUnit][4] == 1 || this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 0) {
                drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[1][this.cursorRow], this.unitPositions[this.unitData[this.currentUnit][2]][0], this.unitPositions[this.unitData[this.currentUnit][2]][1], 0);
            } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                for (target = 0; target < this.unitCount; ++target) {
                    if (this.unitStats[target][0] > 0) {
                        drawFrame(this.graphics, this.effectImage, this.frames2, this.frameSequence, this.frameIndices[0][this.cursorRow], this.unitPositions[target][0], this.unitPositions[target][1], 0);
                    }
                }
            }
        }

    }

    // advances a unit's animation and triggers the effects scripted in its frames
    private void advanceAnimation(short[] animState, short[][] sequence, byte[] unit) {
        // Entry 1 counts down the ticks left on the current frame; when it reaches 0 the cursor
        // moves on and the new frame's duration is loaded.
        if (animState[1] <= 0) {
            ++animState[0];
            // Animation 1 makes the acting unit step over to its target and come back when the
            // animation ends; savedX and savedY hold the way back.
            if (unit[1] == 1) {
                // A unit with id 2 jumps onto the target's exact spot at frame 5.
                if (this.unitData[this.currentUnit][0] == 2) {
                    if (animState[0] == 5) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = this.unitPositions[this.unitData[this.currentUnit][2]][0];
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitData[this.currentUnit][2]][1];
                    } else if (animState[0] == sequence.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                } else if (this.unitData[this.currentUnit][0] != 2) {
                    // Other units stand 46 pixels beside the target from frame 1: a party attacker
                    // hitting an enemy at x 88 is placed at x 134, an enemy attacker at the
                    // target's x minus 46.
                    int offset;
                    if (this.currentUnit < this.unitCount) {
                        offset = 46;
                    } else {
                        offset = -46;
                    }

                    if (animState[0] == 1) {
                        this.savedX = this.unitPositions[this.currentUnit][0];
                        this.savedY = this.unitPositions[this.currentUnit][1];
                        this.unitPositions[this.currentUnit][0] = (short) (this.unitPositions[this.unitData[this.currentUnit][2]][0] + offset);
                        this.unitPositions[this.currentUnit][1] = this.unitPositions[this.unitData[this.currentUnit][2]][1];
                    } else if (animState[0] == sequence.length) {
                        this.unitPositions[this.currentUnit][0] = this.savedX;
                        this.unitPositions[this.currentUnit][1] = this.savedY;
                    }
                }
            }

            // Script entries whose code is 1 to 4 are commands rather than frames: they set the
            // flash and are skipped by moving the cursor on.
            if ((unit[1] == 1 || unit[1] == 2) && animState[0] < sequence.length
                    && (sequence[animState[0]][0] == 1 || sequence[animState[0]][0] == 2 || sequence[animState[0]][0] == 3 || sequence[animState[0]][0] == 4)) {
                this.effectType = (byte) sequence[animState[0]][0];
                if (sequence[animState[0]][0] == 1) {
                    // Code 1 doubles its value: 3 becomes 6; the byte cast wraps doubled values
                    // above 127, so 64 becomes -128.
                    this.effectValue = (byte) (sequence[animState[0]][1] << 1);
                } else {
                    this.effectValue = (byte) sequence[animState[0]][1];
                }

                this.effectActive = true;
                animState[0]++;
            }

            // Checked after the flash command, so a command followed by a code 5 entry is consumed
            // in the same tick.
            if (unit[1] == 1 && animState[0] < sequence.length && sequence[animState[0]][0] == 5) {
                // Puts the target into animation 3 only once per hit and raises boardChanged so
                // the effect sprite is drawn on it.
                if (this.unitData[this.unitData[this.currentUnit][2]][1] != 3) {
                    GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                    this.unitData[this.unitData[this.currentUnit][2]][1] = 3;
                    GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                    this.boardChanged = true;
                }

                ++animState[0];
            }

            // The animation has run out; what happens next depends on which animation finished.
            if (animState[0] >= sequence.length) {
                switch (unit[1]) {
                    case 1:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }
                        break;
                    case 2:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        // Finished skill animation: the phase becomes -73 and the skill cost is
                        // paid from stat column 2.
                        this.state = -73;
                        if (this.unitData[this.currentUnit][0] == 2) {
                            if (this.unitData[this.currentUnit][6] == 3) {
                                // Integer division rounds down: with 40 in column 2, skill 3 takes
                                // 40 * 25 / 100 = 10, leaving 30; skill 4 takes 40 * 33 / 100 =
                                // 13.
                                this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 25 / 100;
                            } else if (this.unitData[this.currentUnit][6] == 4) {
                                this.unitStats[this.currentUnit][2] -= this.unitStats[this.currentUnit][2] * 33 / 100;
                            }
                        } else if (this.currentUnit < this.unitCount) {
                            // Other party units pay damageTable[skill][level - 1], with the level
                            // read from currentStats; enemies other than id 2 pay nothing here.
                            this.unitStats[this.currentUnit][2] -= this.damageTable[this.unitData[this.currentUnit][6]][this.currentStats[this.unitData[this.currentUnit][0]][this.unitData[this.currentUnit][6]] - 1];
                        }

                        if (this.unitStats[this.currentUnit][2] <= 0) {
                            this.unitStats[this.currentUnit][2] = 0;
                        }

                        // Rewinds the magic animation whose slot is stored in column 8 of the
                        // acting unit.
                        GameData.magicAnimStates[0][unit[8]][0] = 0;
                        break;
                    case 3:
                        if (unit[1] != 5) {
                            unit[1] = 0;
                        }

                        // Finished hit animation: only a kind 1 action applies damage here and
                        // sets the phase to -87 with blinkTimer restarted.
                        if (this.unitData[this.currentUnit][4] == 1) {
                            this.state = -87;
                            this.blinkTimer = 0;
                            // The damage value is read before the target changes and then stored
                            // under the new target, the attacker itself, so the amount carries
                            // over.
                            if (this.attackTable[this.currentUnit][1][2] != 0 && this.unitData[this.unitData[this.currentUnit][2]][0] == 1) {
                                int savedDamage = this.damage[this.currentUnit][this.unitData[this.currentUnit][2]];
                                this.unitData[this.currentUnit][2] = this.currentUnit;
                                this.damage[this.currentUnit][this.unitData[this.currentUnit][2]] = savedDamage;
                            }

                            // Example: a target at 12 taking 20 damage would drop to -8 and is
                            // clamped to 0.
                            this.unitStats[this.unitData[this.currentUnit][2]][0] -= this.damage[this.currentUnit][this.unitData[this.currentUnit][2]];
                            if (this.unitStats[this.unitData[this.currentUnit][2]][0] <= 0) {
                                this.unitStats[this.unitData[this.currentUnit][2]][0] = 0;
                            }
                        }
                        break;
                    case 4:
                        // Finished fall animation: every listed unit at 0 or less switches to
                        // animation 5 with its frame rewound, and the phase becomes -93; only in
                        // phase -51 is tickUnitTimers also called for each of them.
                        if (this.state == -51) {
                            for (int i = 0; i < this.activeUnits.length; ++i) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                    this.tickUnitTimers(0, this.activeUnits[i]);
                                    this.unitData[this.activeUnits[i]][1] = 5;
                                    GameData.levelLayouts[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else if (this.unitData[this.currentUnit][4] == 2 && this.unitData[this.currentUnit][10] == 1) {
                            for (int i = 0; i < this.activeUnits.length; ++i) {
                                if (this.unitStats[this.activeUnits[i]][0] <= 0) {
                                    this.unitData[this.activeUnits[i]][1] = 5;
                                    GameData.levelLayouts[0][this.unitData[this.activeUnits[i]][3]][0] = 0;
                                }
                            }

                            this.state = -93;
                        } else {
                            this.unitData[this.unitData[this.currentUnit][2]][1] = 5;
                            GameData.levelLayouts[0][this.unitData[this.unitData[this.currentUnit][2]][3]][0] = 0;
                            this.state = -93;
                        }
                        break;
                    default:
                        break;
                }

                animState[0] = 0;
                animState[1] = sequence[animState[0]][1];
                --animState[1];
                return;
            }

            // The duration is loaded and then decreased once below, so a duration of 3 shows the
            // frame for three calls: 2, 1, 0, then the step on the fourth.
            animState[1] = sequence[animState[0]][1];
        }

        --animState[1];
    }

    // draws the floating banner text centered at the playfield
    final void drawTextBanner(String text) {
        // About 9 pixels per character: "WIN" gives halfWidth 27.
        int halfWidth = text.length() * 18 / 2;
        // The window widens over counter values 1 to 4 and the text appears from 4; for "WIN" step
        // 2 is x 104 and width 28, step 3 is x 97 and width 42, and from step 4 it is x 79 and
        // width 82, centred on x 120.
        switch (this.animCounter) {
            case 1:
                this.drawWindow(110, 126, 16, 27);
                break;
            case 2:
                this.drawWindow(110 - halfWidth / 4, 126, 16 + (halfWidth / 4 << 1), 27);
                break;
            case 3:
                this.drawWindow(110 - halfWidth / 2, 126, 16 + (halfWidth / 2 << 1), 27);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.drawWindow(110 - halfWidth - 4, 126, 28 + (halfWidth << 1), 27);
                this.graphics.setColor(0);
                this.graphics.drawString(text, 120, 132, Graphics.HCENTER | Graphics.TOP);
        }

        // The counter stops at 10 so the banner stays open; at 0 nothing is drawn but the counter
        // still moves to 1.
        if (this.animCounter < 10) {
            ++this.animCounter;
        }

    }

    // sums the stats of the four equipped items for each of the two rows
    final void computeTotals() {
        // Each stat is the sum over the row's four slots; equipGrid gives the item index and
        // equipStats the item's value for that stat.
        this.bonusStats[0][0] = this.equipStats[this.equipGrid[0][0]][0] + this.equipStats[this.equipGrid[0][1]][0] + this.equipStats[this.equipGrid[0][2]][0] + this.equipStats[this.equipGrid[0][3]][0];
        this.bonusStats[0][1] = this.equipStats[this.equipGrid[0][0]][1] + this.equipStats[this.equipGrid[0][1]][1] + this.equipStats[this.equipGrid[0][2]][1] + this.equipStats[this.equipGrid[0][3]][1];
        this.bonusStats[0][2] = this.equipStats[this.equipGrid[0][0]][2] + this.equipStats[this.equipGrid[0][1]][2] + this.equipStats[this.equipGrid[0][2]][2] + this.equipStats[this.equipGrid[0][3]][2];
        this.bonusStats[0][3] = this.equipStats[this.equipGrid[0][0]][3] + this.equipStats[this.equipGrid[0][1]][3] + this.equipStats[this.equipGrid[0][2]][3] + this.equipStats[this.equipGrid[0][3]][3];
        this.bonusStats[1][0] = this.equipStats[this.equipGrid[1][0]][0] + this.equipStats[this.equipGrid[1][1]][0] + this.equipStats[this.equipGrid[1][2]][0] + this.equipStats[this.equipGrid[1][3]][0];
        this.bonusStats[1][1] = this.equipStats[this.equipGrid[1][0]][1] + this.equipStats[this.equipGrid[1][1]][1] + this.equipStats[this.equipGrid[1][2]][1] + this.equipStats[this.equipGrid[1][3]][1];
        this.bonusStats[1][2] = this.equipStats[this.equipGrid[1][0]][2] + this.equipStats[this.equipGrid[1][1]][2] + this.equipStats[this.equipGrid[1][2]][2] + this.equipStats[this.equipGrid[1][3]][2];
        this.bonusStats[1][3] = this.equipStats[this.equipGrid[1][0]][3] + this.equipStats[this.equipGrid[1][1]][3] + this.equipStats[this.equipGrid[1][2]][3] + this.equipStats[this.equipGrid[1][3]][3];
    }

    // distributes fight XP and identifies units ready for level up
    final void distributeExperience() {
        byte count = 0;

        // Every party member gets the full expGain, whether or not it survived.
        for (int i = 0; i < this.party.memberIds.length; ++i) {
            this.experience[this.party.memberIds[i]] += this.expGain;
        }

        for (int i = 0; i < this.party.memberIds.length; ++i) {
            // The fixed-size result array is counted first and filled in a second pass with the
            // same test.
            if (this.experience[this.party.memberIds[i]] >= this.expThresholds[this.levels[this.party.memberIds[i]]]) {
                ++count;
            }
        }

        this.levelUpUnits = new byte[count];
        int next = 0;

        for (int i = 0; i < this.party.memberIds.length; ++i) {
            if (this.experience[this.party.memberIds[i]] >= this.expThresholds[this.levels[this.party.memberIds[i]]]) {
                // At most one level per call: with a threshold of 100, experience 90 plus 50 gives
                // 140, which becomes 40 and one more level.
                this.experience[this.party.memberIds[i]] -= this.expThresholds[this.levels[this.party.memberIds[i]]];
                this.levels[this.party.memberIds[i]]++;
                this.levelUpUnits[next] = this.party.memberIds[i];
                ++next;
            }
        }

        count = 0;

        for (int i = 0; i < this.party.memberIds.length; ++i) {
            // Example: classLevels 2 qualifies at level 10; all members are checked, not only
            // those that just levelled up.
            if (this.levels[this.party.memberIds[i]] < 46 && this.levels[this.party.memberIds[i]] == this.classLevels[this.party.memberIds[i]] * 5) {
                ++count;
            }
        }

        this.evolvableIds = new byte[count];
        next = 0;

        for (int i = 0; i < this.party.memberIds.length; ++i) {
            if (this.levels[this.party.memberIds[i]] < 46 && this.levels[this.party.memberIds[i]] == this.classLevels[this.party.memberIds[i]] * 5) {
                this.evolvableIds[next] = this.party.memberIds[i];
                ++next;
            }
        }

        // Only for a party of fewer than two members, the flagged ids in heroTable receive the
        // leader's level.
        if (this.party.memberIds.length < 2) {
            count = 0;

            for (int i = 0; i < this.heroTable[0].length; ++i) {
                if (this.heroTable[0][i] == 1) {
                    ++count;
                }
            }

            this.extraIds = new byte[count];
            next = 0;

            for (int i = 0; i < this.heroTable[0].length; ++i) {
                if (this.heroTable[0][i] == 1) {
                    this.extraIds[next] = this.heroTable[1][i];
                    ++next;
                }
            }

            for (int i = 0; i < this.extraIds.length; ++i) {
                this.levels[this.extraIds[i]] = this.levels[this.party.memberIds[this.party.leaderIndex]];
            }
        }

    }

    // shares fight XP among the surviving party units and identifies units ready for level up
    private void distributeExperienceAlive() {
        byte count = 0;

        int i;
        // Survivors are party slots whose column 0 stat is above 0; their unit ids from column 0
        // are collected next.
        for (i = 0; i < this.unitCount; ++i) {
            if (this.unitStats[i][0] > 0) {
                ++count;
            }
        }

        byte[] survivors = new byte[count];
        int next = 0;

        for (i = 0; i < this.unitCount; ++i) {
            if (this.unitStats[i][0] > 0) {
                survivors[next] = this.unitData[i][0];
                ++next;
            }
        }

        for (i = 0; i < survivors.length; ++i) {
            // expGain is multiplied in place, so the factor compounds: with a factor 2 unit in the
            // party and two survivors below level frames, 10 becomes 20 for the first and 40 for
            // the second.
            if (this.levels[survivors[i]] < this.frames) {
                for (int j = 0; j < this.unitCount; ++j) {
                    if (this.bonusTable[0][this.unitData[j][0]] == 2) {
                        this.expGain *= this.bonusTable[0][this.unitData[j][0]];
                    }
                }
            }

            // The compound assignment narrows to short, so a total above 32767 wraps to a negative
            // value.
            this.experience[survivors[i]] += this.expGain;
        }

        count = 0;

        for (i = 0; i < survivors.length; ++i) {
            if (this.experience[survivors[i]] >= this.expThresholds[this.levels[survivors[i]]]) {
                ++count;
            }
        }

        this.levelUpUnits = new byte[count];
        next = 0;

        for (i = 0; i < survivors.length; ++i) {
            if (this.experience[survivors[i]] >= this.expThresholds[this.levels[survivors[i]]]) {
                this.experience[survivors[i]] -= this.expThresholds[this.levels[survivors[i]]];
                this.levels[survivors[i]]++;
                this.levelUpUnits[next] = survivors[i];
                ++next;
            }
        }

        count = 0;

        // Unlike distributeExperience, only units that gained a level in this call are checked for
        // evolvableIds.
        for (i = 0; i < this.levelUpUnits.length; ++i) {
            if (this.levels[this.levelUpUnits[i]] < 46 && this.levels[this.levelUpUnits[i]] == this.classLevels[this.levelUpUnits[i]] * 5) {
                ++count;
            }
        }

        this.evolvableIds = new byte[count];
        next = 0;

        for (i = 0; i < this.levelUpUnits.length; ++i) {
            if (this.levels[this.levelUpUnits[i]] < 46 && this.levels[this.levelUpUnits[i]] == this.classLevels[this.levelUpUnits[i]] * 5) {
                this.evolvableIds[next] = this.levelUpUnits[i];
                ++next;
            }
        }

        count = 0;

        // Here the flagged heroTable ids receive the leader's level whatever the party size.
        for (i = 0; i < this.heroTable[0].length; ++i) {
            if (this.heroTable[0][i] == 1) {
                ++count;
            }
        }

        this.extraIds = new byte[count];
        next = 0;

        for (i = 0; i < this.heroTable[0].length; ++i) {
            if (this.heroTable[0][i] == 1) {
                this.extraIds[next] = this.heroTable[1][i];
                ++next;
            }
        }

        for (i = 0; i < this.extraIds.length; ++i) {
            this.levels[this.extraIds[i]] = this.levels[this.party.memberIds[this.party.leaderIndex]];
        }

    }

}
