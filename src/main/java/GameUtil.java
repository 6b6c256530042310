/*
 * Parses packed binary resources and draws multi-part sprite frames. The read methods share one
 * cursor, readPos, which each advances as it consumes bytes. It must be set to 0 before parsing a
 * new buffer, and a buffer's sections must be read in the order they were written. Most array
 * lengths are one signed byte plus 100 with little-endian values, while sprite data and strings
 * use big-endian shorts. Drawing looks up each frame entry's part rectangle and hands it to
 * drawRegion with a transform chosen by the facing direction; static helpers also give
 * non-repeating random numbers.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil{
    
	/**
	 * Shared target for drawImage and drawFixedFrame; it has to be assigned before either runs.
	 */
	static Graphics graphics;
	
	/**
	 * Read cursor into the buffer being parsed, shared by every read method and reused as a write
	 * index by shortsToBytes.
	 */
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
    
    /**
     * Row 0 keeps a part's mirror index. Row 1, used for direction 1, swaps each index with the
     * one four away, so 0 becomes 4 and 5 becomes 1.
     */
    private byte[][] mirrorTable = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 4, 5, 6, 7, 0, 1, 2, 3 }
    };
    
    /**
     * Anchor per direction. Direction 1 anchors a part by its right edge, so the flipped part
     * extends leftward from its negated offset.
     */
    private int[] frameAnchors = {
            Graphics.LEFT | Graphics.TOP,
            Graphics.RIGHT | Graphics.TOP
    };
    
    /**
     * Multiplier on each part's x offset, mirroring the layout around the frame origin for
     * direction 1.
     */
    private int[] directions = { 1, -1 };
    
    int reserved;
    
    /**
     * Draws on the static graphics with the image's horizontal centre at x and its top at y.
     */
    static void drawImage(final Image image, final int x, final int y, final int anchor) {
        graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Last value handed out by nextRandom, shared across all bounds.
     */
    private static int lastRandom = 0;
    
    // Avoids returning the same value twice in a row
    static int nextRandom(final int bound) {
        final int value;
        // Masking the sign bit keeps the value non-negative before the modulo. bound must be positive.
        if ((value = (random.nextInt() & Integer.MAX_VALUE) % bound) == lastRandom) {
            // A repeat is bumped by one and wrapped. With bound 3 and last value 2, a draw of 2
            // returns 0. With bound 1 the result is always 0.
            return lastRandom = (value + 1) % bound;
        }
        return lastRandom = value;
    }
    
    private static Random random = new Random();
    
    /**
     * Returns a value in [min, max) unless the bounds are equal; max must not be less than min.
     */
    static int randomRange(final int min, final int max) {
        // Equal bounds return early, since nextRandom would otherwise take a modulo by zero. min 5
        // and max 8 give 5, 6 or 7.
        if (min == max) {
            return min;
        }
        return min + nextRandom(max - min);
    }
    
    // Reads length big-endian two-byte characters
    static String readString(final byte[] buf, final int offset, final int length) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            // Each character is the high byte shifted up, OR'd with the low byte masked against
            // sign extension; bytes 0x12 and 0x34 give character 0x1234.
            sb.append((char)(buf[offset + (i << 1)] << 8 | (0xFF & buf[offset + (i << 1) + 1])));
        }
        return sb.toString();
    }
    
    // Array lengths are stored as a signed byte offset by -100
    final String[] readStringArray(final byte[] data) {
        final String[] strings;
        // A null buffer yields null and leaves readPos untouched.
        if (data == null) {
            strings = null;
        }
        else {
            // The count byte must be at least -100; a stored -98 gives two strings.
            strings = new String[100 + data[this.readPos++]];
            for (int i = 0; i < strings.length; ++i) {
                // The byte at readPos is the string's character count. The text starts one byte
                // later at two bytes per character, so a count of 3 advances readPos by 7.
                strings[i] = readString(data, this.readPos + 1, data[this.readPos]);
                this.readPos += 1 + (data[this.readPos] << 1);
            }
        }
        return strings;
    }
    
    final String[][] readStringTable(final byte[] data) {
        // A table is a count byte followed by that many string arrays, each with its own count
        // byte.
        final String[][] table = new String[100 + data[this.readPos++]][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = this.readStringArray(data);
        }
        return table;
    }
    
    final byte[][][][] readByte4Array(final byte[] data) {
        // Each nesting level begins with its own byte-plus-100 count, and the data is laid out
        // depth-first.
        final byte[][][][] result = new byte[100 + data[this.readPos++]][][][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readByte3Array(data);
        }
        return result;
    }
    
    final byte[][][] readByte3Array(final byte[] data) {
        final byte[][][] result = new byte[100 + data[this.readPos++]][][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readByte2Array(data);
        }
        return result;
    }
    
    final byte[][] readByte2Array(final byte[] data) {
        // Every row carries its own length byte, so rows can differ in length.
        final byte[][] rows = new byte[100 + data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new byte[100 + data[this.readPos++]];
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = data[this.readPos++];
            }
        }
        return rows;
    }
    
    /**
     * Ints are little-endian here, unlike readString and readShortBE, which read big-endian.
     */
    final int[] readIntArray(final byte[] data) {
        final int[] values = new int[100 + data[this.readPos++]];
        for (int i = 0; i < values.length; ++i) {
            // Bytes 0x01, 0x02, 0x00, 0x00 give 513. Java evaluates operands left to right, so the
            // four increments take the bytes in order.
            values[i] = ((data[this.readPos++] & 0xFF) | (data[this.readPos++] & 0xFF) << 8 | (data[this.readPos++] & 0xFF) << 16 | (data[this.readPos++] & 0xFF) << 24);
        }
        return values;
    }
    
    final int[][] readIntMatrix(final byte[] data) {
        final int[][] rows = new int[100 + data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new int[100 + data[this.readPos++]];
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = ((data[this.readPos++] & 0xFF) | (data[this.readPos++] & 0xFF) << 8 | (data[this.readPos++] & 0xFF) << 16 | (data[this.readPos++] & 0xFF) << 24);
            }
        }
        return rows;
    }
    
    final byte[] readByteArray(final byte[] data) {
        final byte[] values = new byte[100 + data[this.readPos++]];
        for (int i = 0; i < values.length; ++i) {
            values[i] = data[this.readPos++];
        }
        return values;
    }
    
    final short[] readShortArray(final byte[] data) {
        final short[] values = new short[100 + data[this.readPos++]];
        for (int i = 0; i < values.length; ++i) {
            // Two bytes, low byte first. The cast keeps bit 15 as the sign, so 0xFF, 0xFF reads as
            // -1.
            values[i] = (short)((data[this.readPos++] & 0xFF) | (data[this.readPos++] & 0xFF) << 8);
        }
        return values;
    }
    
    final short[][] readShortMatrix(final byte[] data) {
        final short[][] rows = new short[100 + data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = new short[100 + data[this.readPos++]];
            for (int j = 0; j < rows[i].length; ++j) {
                rows[i][j] = (short)((data[this.readPos++] & 0xFF) | (data[this.readPos++] & 0xFF) << 8);
            }
        }
        return rows;
    }
    
    final short[][][] readShortCube(final byte[] data) {
        // A cube is a count byte followed by that many matrices, each with its own counts.
        final short[][][] result = new short[100 + data[this.readPos++]][][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = this.readShortMatrix(data);
        }
        return result;
    }
    
    /**
     * Resets readPos and reads big-endian pairs. An odd trailing byte is ignored, and the result
     * undoes shortsToBytes.
     */
    final short[] bytesToShorts(final byte[] bytes) {
        this.readPos = 0;
        final int count = bytes.length >> 1;
        final short[] shorts = new short[count];
        for (int i = 0; i < count; ++i) {
            shorts[i] = (short)((bytes[this.readPos++] & 0xFF) << 8 | (bytes[this.readPos++] & 0xFF));
        }
        return shorts;
    }
    
    /**
     * Writes each short high byte first, using readPos as the write index, so a parse in progress
     * loses its position.
     */
    final byte[] shortsToBytes(final short[] shorts) {
        this.readPos = 0;
        final int length = shorts.length;
        final byte[] bytes = new byte[length << 1];
        for (int i = 0; i < length; ++i) {
            final short value = shorts[i];
            bytes[this.readPos++] = (byte)(value >> 8);
            bytes[this.readPos++] = (byte)value;
        }
        return bytes;
    }
    
    /**
     * Draws every entry of the frame as stored. Offsets are added to x and y, with a left-top
     * anchor and the entry's own mirror index.
     */
    public final void drawFrame(final Graphics g, final Image image, final byte[][] parts, final byte[][][] frames, final int frame, final int x, final int y, final int dir) {
        for (int i = 0; i < frames[frame].length; ++i) {
            drawRegionMapped(image, parts[frames[frame][i][0]][0], parts[frames[frame][i][0]][1], parts[frames[frame][i][0]][2], parts[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[0], frames[frame][i][2] + y, this.frameAnchors[0], this.mirrorTable[0][frames[frame][i][3]], g);
    	}
    }
    
    /**
     * Each frame entry holds a part index, x and y offsets and a mirror index; the part row gives
     * srcX, srcY, width and height. For dir 1, an entry with x offset 10 and mirror 0 is drawn
     * with its right edge at x - 10 using mirror 4, which the table maps to TRANS_MIRROR. dir must
     * be 0 or 1.
     */
    public final void drawFrame(final Graphics g, final Image image, final short[][] parts, final short[][][] frames, final int frame, final int x, final int y, final int dir) {
        for (int i = 0; i < frames[frame].length; ++i) {
            drawRegionMapped(image, parts[frames[frame][i][0]][0], parts[frames[frame][i][0]][1], parts[frames[frame][i][0]][2], parts[frames[frame][i][0]][3], x + frames[frame][i][1] * this.directions[dir], frames[frame][i][2] + y, this.frameAnchors[dir], this.mirrorTable[dir][frames[frame][i][3]], g);
        }
    }
    
    static DirectGraphics directGraphics;
    /**
     * mirror must be 0 to 7 to index the transform table. The anchor argument is the frameAnchors
     * value, 20 or 24.
     */
    public static void drawRegionMapped(final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor, final int mirror, final Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.drawRegion(image, srcX, srcY, width, height, MIRROR_TABLE_FULL[mirror], x, y, anchor);
    }
    
    /**
     * Draws the given frame from unit slot 4 facing direction 0 on the static graphics. That
     * slot's image, parts and frames must already be set in GameData.
     */
    public final void drawFixedFrame(final int reserved, final int reserved2, final int x, final int y, final int frame) {
        this.drawFrame(graphics, GameData.unitImages[4], GameData.unitParts[4], GameData.unitFrames[4], frame, x, y, 0);
    }
    
    /**
     * Counts here are big-endian shorts, not byte-plus-100: a frame count, then each frame as a
     * part list in readSpriteParts form.
     */
    final short[][][] readSpriteFrames(final byte[] data) {
        final short[][][] frames = new short[this.readShortBE(data)][][];
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = this.readSpriteParts(data);
        }
        return frames;
    }
    
    final short[][] readSpriteParts(final byte[] data) {
        // A row count, then for each row its own length and that many values, all big-endian
        // shorts.
        final short[][] parts = new short[this.readShortBE(data)][];
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = new short[this.readShortBE(data)];
            for (int j = 0; j < parts[i].length; ++j) {
                parts[i][j] = this.readShortBE(data);
            }
        }
        return parts;
    }
    
    private short readShortBE(final byte[] data) {
        // Bytes 0x00, 0x03 read as 3; the mask drops the low byte's sign and the cast restores bit
        // 15 as the sign.
        return (short)((data[this.readPos++] & 0xFF) << 8 | (data[this.readPos++] & 0xFF));
    }
    
    // Resource layout: a short length followed by that many bytes
    byte[] loadResource(final String path) {
        // If the stream can't be opened or the length read fails, the exception is printed and
        // null returned. If the body read fails, the allocated buffer comes back partly filled.
        byte[] buf = null;
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
            dataInputStream.readFully(buf = new byte[dataInputStream.readShort()]);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return buf;
    }
}
