/*
 * Holds shared, statically allocated animation tables: per-slot images, part rectangles, frames
 * and animation sequences for units, sprites and magic effects, plus small animation-state tables.
 * Every slot starts as null and is filled through the package-visible fields. initAnimState and
 * advanceAnim drive a three-short state through a sequence whose rows hold each step's duration at
 * index 1. The three shorts are step index, remaining ticks and direction.
 */
import javax.microedition.lcdui.Image;

public final class GameData {
    static Image[] unitImages;
    
    static short[][][] unitParts;
    
    static short[][][][] unitFrames;
    
    static short[][][][] unitAnims;
    
    private static short maxSprites;
    
    static short[][][] spriteParts;
    
    static short[][][][] spriteFrames;
    
    static short[][][][] spriteAnims;
    
    static Image[] spriteImages;
    
    static short[][][] fieldAnimStates;
    
    static short[][][] unitAnimStates;
    
    static Image[] magicImages;
    
    static short[][][] magicParts;
    
    static short[][][][] magicFrames;
    
    static short[][][][] magicAnims;
    
    static short[][][] magicAnimStates;
    
    /**
     * Starts at step 0 with that step's duration as the countdown. sequence must have at least one
     * row. The stored direction later decides which way flags[7] moves.
     */
    static void initAnimState(final short[] animState, final short[][] sequence, final int direction) {
        animState[0] = 0;
        animState[1] = sequence[animState[0]][1];
        animState[2] = (short)direction;
    }
    
    /**
     * Counts state[1] down once per call and moves to the next step once it has reached zero. A
     * step with duration 2, loaded on one call, is left on the second call after it. flags must
     * have at least 9 entries.
     */
    static void advanceAnim(final short[] animState, final short[][] sequence, final byte[] flags) {
        if (animState[1] <= 0) {
            ++animState[0];
            if (animState[0] >= sequence.length) {
                // flags[8] picks what the wrap does: 2 sets flags[7] to 2. 3 moves flags[7] up for
                // direction 0 or down otherwise, then clears flags[8] so that happens once. Any
                // other value only loops.
                switch (flags[8]) {
                    case 2: {
                        flags[7] = 2;
                        break;
                    }
                    case 3: {
                        if (animState[2] == 0) {
                            ++flags[7];
                        }
                        else {
                            --flags[7];
                        }
                        flags[8] = 0;
                        break;
                    }
                }
                // The freshly loaded duration is decremented here as well, so the wrapping call
                // counts as the first tick of step 0.
                animState[1] = sequence[animState[0] = 0][1];
                --animState[1];
                return;
            }
            // Loading a step falls through to the decrement below, so the loading call counts as
            // that step's first tick.
            animState[1] = sequence[animState[0]][1];
        }
        --animState[1];
    }
    
    static {
        // There are 127 sprite slots, so sprite ids run from 0 to 126. The animation-state tables
        // have 3 slots and the magic tables 4.
        unitImages = new Image[10];
        unitParts = new short[10][][];
        unitFrames = new short[10][][][];
        unitAnims = new short[10][][][];
        GameData.maxSprites = 127;
        spriteParts = new short[GameData.maxSprites][][];
        spriteFrames = new short[GameData.maxSprites][][][];
        spriteAnims = new short[GameData.maxSprites][][][];
        spriteImages = new Image[GameData.maxSprites];
        fieldAnimStates = new short[3][][];
        unitAnimStates = new short[3][][];
        magicImages = new Image[4];
        magicParts = new short[4][][];
        magicFrames = new short[4][][][];
        magicAnims = new short[4][][][];
        magicAnimStates = new short[3][][];
    }
}
