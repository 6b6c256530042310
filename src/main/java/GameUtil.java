import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil{
    
	static Graphics graphics;
	
	int readPos;
	
	// Maps the frame's mirror index to a drawRegion transform
	// (turning counter-clockwise, as the rotation table below: 90 is TRANS_ROT270)
	private static final int[] MIRROR_TABLE_FULL = {
	         0, 6, 3, 5, 2, 7, 1, 4
	 };

    static {
        final int[] transforms = { 0, 6, 3, 5, 2, 7, 1, 4 };
        final short[] rotations = { 0, 90, 180, 270, 8192, 8282, 8372, 8462 };
    }
    
    private byte[][] mirrorTable = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 4, 5, 6, 7, 0, 1, 2, 3 }
    };
    
    private int[] heights = {
            20,
            24
    };
    
    private int[] directions = { 1, -1 };
    
    int reserved;
    
    /**
     * The last argument is ignored; 17 is the MIDP anchor HCENTER|TOP.
     */
    static void drawImage(final Image image, final int n, final int n2, final int n3) {
        graphics.drawImage(image, n, n2, 17);
    }
    
    private static int lastRandom = 0;
    
    // Avoids returning the same value twice in a row
    static int nextRandom(final int n) {
        final int n2;
        // Masking the sign bit keeps the value non-negative before the modulo. n must be positive.
        if ((n2 = (random.nextInt() & Integer.MAX_VALUE) % n) == lastRandom) {
            return lastRandom = (n2 + 1) % n;
        }
        return lastRandom = n2;
    }
    
    private static Random random = new Random();
    
    /**
     * Returns a value in [n, n2) unless the bounds are equal; n2 must not be less than n.
     */
    static int randomRange(final int n, final int n2) {
        if (n == n2) {
            return n;
        }
        return n + nextRandom(n2 - n);
    }
    
    // Reads n big-endian two-byte characters
    static String readString(final byte[] buf, final int buf_offset, final int n) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; ++i) {
            // The high byte keeps its sign, but the cast to char truncates to 16 bits, so the
            // result is still correct.
            sb.append((char)(buf[buf_offset + (i << 1)] << 8 | (0xFF & buf[buf_offset + (i << 1) + 1])));
        }
        return sb.toString();
    }
    
    // Array lengths are stored as a signed byte offset by -100
    final String[] readStringArray(final byte[] data) {
        final String[] array;
        // Returns null for null data, so callers must check.
        if (data == null) {
            array = null;
        }
        else {
            array = new String[100 + data[this.readPos++]];
            for (int i = 0; i < array.length; ++i) {
                array[i] = readString(data, this.readPos + 1, data[this.readPos]);
                // Moves past the count byte plus two bytes for each character.
                this.readPos += 1 + (data[this.readPos] << 1);
            }
        }
        return array;
    }
    
    final String[][] readStringTable(final byte[] data) {
        final String[][] array = new String[100 + data[this.readPos++]][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readStringArray(data);
        }
        return array;
    }
    
    final byte[][][][] readByte4Array(final byte[] data) {
        final byte[][][][] array = new byte[100 + data[this.readPos++]][][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readByte3Array(data);
        }
        return array;
    }
    
    final byte[][][] readByte3Array(final byte[] data) {
        final byte[][][] array = new byte[100 + data[this.readPos++]][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readByte2Array(data);
        }
        return array;
    }
    
    final byte[][] readByte2Array(final byte[] data) {
        final byte[][] array = new byte[100 + data[this.readPos++]][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new byte[100 + data[this.readPos++]];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = data[this.readPos++];
            }
        }
        return array;
    }
    
    /**
     * Ints are little-endian here, unlike readString and readShort2, which read big-endian.
     */
    final int[] readIntArray(final byte[] array) {
        final int[] array2 = new int[100 + array[this.readPos++]];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = ((array[this.readPos++] & 0xFF) | (array[this.readPos++] & 0xFF) << 8 | (array[this.readPos++] & 0xFF) << 16 | (array[this.readPos++] & 0xFF) << 24);
        }
        return array2;
    }
    
    final int[][] readIntMatrix(final byte[] array) {
        final int[][] array2 = new int[100 + array[this.readPos++]][];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = new int[100 + array[this.readPos++]];
            for (int j = 0; j < array2[i].length; ++j) {
                array2[i][j] = ((array[this.readPos++] & 0xFF) | (array[this.readPos++] & 0xFF) << 8 | (array[this.readPos++] & 0xFF) << 16 | (array[this.readPos++] & 0xFF) << 24);
            }
        }
        return array2;
    }
    
    final byte[] readByteArray(final byte[] data) {
        final byte[] array2;
        final byte[] array = array2 = new byte[100 + data[this.readPos++]];
        for (int i = 0; i < array.length; ++i) {
            array[i] = data[this.readPos++];
        }
        return array2;
    }
    
    /**
     * Shorts are little-endian, 2 bytes each, after the -100 offset count.
     */
    final short[] readShortArray(final byte[] array) {
        final short[] array2 = new short[100 + array[this.readPos++]];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = (short)((array[this.readPos++] & 0xFF) | (array[this.readPos++] & 0xFF) << 8);
        }
        return array2;
    }
    
    final short[][] readShortMatrix(final byte[] array) {
        final short[][] array2 = new short[100 + array[this.readPos++]][];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = new short[100 + array[this.readPos++]];
            for (int j = 0; j < array2[i].length; ++j) {
                array2[i][j] = (short)((array[this.readPos++] & 0xFF) | (array[this.readPos++] & 0xFF) << 8);
            }
        }
        return array2;
    }
    
    final short[][][] readShortCube(final byte[] data) {
        final short[][][] array = new short[100 + data[this.readPos++]][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readShortMatrix(data);
        }
        return array;
    }
    
    /**
     * Resets readPos to 0. The data is big-endian, and a trailing odd byte is ignored.
     */
    final short[] bytesToShorts(final byte[] array) {
        this.readPos = 0;
        final int n = array.length >> 1;
        final short[] array2 = new short[n];
        for (int i = 0; i < n; ++i) {
            array2[i] = (short)((array[this.readPos++] & 0xFF) << 8 | (array[this.readPos++] & 0xFF));
        }
        return array2;
    }
    
    /**
     * This is the inverse of bytesToShorts. It also leaves readPos at twice the length.
     */
    final byte[] shortsToBytes(final short[] array) {
        this.readPos = 0;
        final int length = array.length;
        final byte[] array2 = new byte[length << 1];
        for (int i = 0; i < length; ++i) {
            final short n = array[i];
            array2[this.readPos++] = (byte)(n >> 8);
            array2[this.readPos++] = (byte)n;
        }
        return array2;
    }
    
    /**
     * This byte variant always uses direction 0 and ignores dir.
     */
    public final void drawFrame(final Graphics g, final Image image, final byte[][] parts, final byte[][][] frames, final int frame, final int x, final int y, final int dir) {
        for (int i = 0; i < frames[frame].length; ++i) {
            drawRegionMapped(image, parts[frames[frame][i][0]][0], parts[frames[frame][i][0]][1], parts[frames[frame][i][0]][2], parts[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[0], frames[frame][i][2] + y, this.heights[0], this.mirrorTable[0][frames[frame][i][3]], g);
    	}
    }
    
    /**
     * Each frame entry holds {part, dx, dy, mirror}. dir picks the x sign, anchor and mirror row,
     * so dir 1 flips horizontally.
     */
    public final void drawFrame(final Graphics g, final Image image, final short[][] parts, final short[][][] frames, final int frame, final int x, final int y, final int dir) {
        for (int i = 0; i < frames[frame].length; ++i) {
            drawRegionMapped(image, parts[frames[frame][i][0]][0], parts[frames[frame][i][0]][1], parts[frames[frame][i][0]][2], parts[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[dir], frames[frame][i][2] + y, this.heights[dir], this.mirrorTable[dir][frames[frame][i][3]], g);
        }
    }
    
    static DirectGraphics directGraphics;
    /**
     * mirror must be 0 to 7 to index the transform table. The anchor argument is the heights
     * value, 20 or 24.
     */
    public static void drawRegionMapped(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor, final int mirror, final Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.drawRegion(image, srcX, srcY, width, height, MIRROR_TABLE_FULL[mirror], x, y, anchor);
    }
    
    public final void drawFixedFrame(final int reserved, final int reserved2, final int n, final int n2, final int n3) {
        this.drawFrame(graphics, GameData.images[4], GameData.tileFrames[4], GameData.animations[4], n3, n, n2, 0);
    }
    
    final short[][][] readSpriteFrames(final byte[] array) {
        // The sprite format uses big-endian short counts with no -100 offset, unlike the
        // read*Array methods.
        final short[][][] array2 = new short[this.readShort2(array)][][];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = this.readSpriteParts(array);
        }
        return array2;
    }
    
    final short[][] readSpriteParts(final byte[] array) {
        final short[][] array2 = new short[this.readShort2(array)][];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = new short[this.readShort2(array)];
            for (int j = 0; j < array2[i].length; ++j) {
                array2[i][j] = this.readShort2(array);
            }
        }
        return array2;
    }
    
    private short readShort2(final byte[] array) {
        return (short)((array[this.readPos++] & 0xFF) << 8 | (array[this.readPos++] & 0xFF));
    }
    
    // Resource layout: a short length followed by that many bytes
    byte[] loadResource(final String s) {
        byte[] buf = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            dataInputStream.readFully(buf = new byte[dataInputStream.readShort()]);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return buf;
    }
}
