import javax.microedition.lcdui.Image;

public final class GameData {
    static Image[] images;
    
    static short[][][] tileFrames;
    
    static short[][][][] animations;
    
    static short[][][][] animationSets;
    
    private static short maxSprites;
    
    static short[][][] spriteData;
    
    static short[][][][] spriteSets;
    
    static short[][][][] spriteAnims;
    
    static Image[] spriteImages;
    
    static short[][][] levelData;
    
    static short[][][] levelLayouts;
    
    static Image[] bgImages;
    
    static short[][][] bgData;
    
    static short[][][][] bgAnims;
    
    static short[][][][] bgAnimSets;
    
    static short[][][] stageData;
    
    /**
     * The state is {frame index, ticks left, direction flag}. It starts at frame 0 with that
     * frame's duration, from column 1.
     */
    static void initAnimState(final short[] array, final short[][] array2, final int n) {
        array[0] = 0;
        array[1] = array2[array[0]][1];
        array[2] = (short)n;
    }
    
    /**
     * Counts down ticks. At zero it moves to the next frame and wraps to 0 at the end of the
     * sequence.
     */
    static void advanceAnim(final short[] array, final short[][] array2, final byte[] array3) {
        if (array[1] <= 0) {
            ++array[0];
            if (array[0] >= array2.length) {
                // On wrap, flags[8]==2 sets flags[7] to 2. Mode 3 steps flags[7] up or down by
                // direction and then clears the mode.
                switch (array3[8]) {
                    case 2: {
                        array3[7] = 2;
                        break;
                    }
                    case 3: {
                        if (array[2] == 0) {
                            ++array3[7];
                        }
                        else {
                            --array3[7];
                        }
                        array3[8] = 0;
                        break;
                    }
                }
                // After the wrap, the tick of the restarted frame is consumed immediately,
                // matching the normal path's decrement.
                array[1] = array2[array[0] = 0][1];
                --array[1];
                return;
            }
            array[1] = array2[array[0]][1];
        }
        --array[1];
    }
    
    static {
    	final int[] array = { 16777215, 3128851, 2586878, 12132089 };
        // There are 127 sprite slots, so sprite ids run from 0 to 126. Level and stage tables have
        // 3 slots and backgrounds have 4.
        images = new Image[10];
        tileFrames = new short[10][][];
        animations = new short[10][][][];
        animationSets = new short[10][][][];
        GameData.maxSprites = 127;
        spriteData = new short[GameData.maxSprites][][];
        spriteSets = new short[GameData.maxSprites][][][];
        spriteAnims = new short[GameData.maxSprites][][][];
        spriteImages = new Image[GameData.maxSprites];
        levelData = new short[3][][];
        levelLayouts = new short[3][][];
        bgImages = new Image[4];
        bgData = new short[4][][];
        bgAnims = new short[4][][][];
        bgAnimSets = new short[4][][][];
        stageData = new short[3][][];
    }
}
