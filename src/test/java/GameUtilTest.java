/*
 * Checks GameUtil's table readers on hand-built byte arrays, the mapped region drawing on a tiny
 * RGB image, and loadResource through a class loader whose streams give at most 7 bytes per read.
 * The reader tests call several read methods on one GameUtil in turn, so they also check that
 * readPos moves on from table to table and ends at the array's length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The table readers every resource goes through: counts stored as n-100, little-endian numbers, big-endian UTF-16; sprite parts. */
public class GameUtilTest extends GameCase {
    /**
     * Narrows each int to a byte, so 0xFF becomes -1 and bytes above 127 can be written as
     * unsigned hex.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void readsCountsAsNMinus100AndNumbersLittleEndian() {
        GameUtil u = new GameUtil();
        // Count -98 plus 100 gives 2 shorts, little-endian (0x34 0x12 is 0x1234, 0xFF 0xFF is -1);
        // -99 gives one int 0x12345678; -97 gives three plain bytes.
        byte[] data = bytes(-98, 0x34, 0x12, 0xFF, 0xFF, -99, 0x78, 0x56, 0x34, 0x12, -97, 7, 8, 9);
        assertArrayEquals(new short[] {0x1234, -1}, u.readShortArray(data));
        assertArrayEquals(new int[] {0x12345678}, u.readIntArray(data));
        assertArrayEquals(bytes(7, 8, 9), u.readByteArray(data));
        assertEquals(data.length, u.readPos);
    }

    @Test
    public void readsStringTablesAsBigEndianUtf16() {
        GameUtil u = new GameUtil();
        // one row of two strings: "\u4f60\u597d" (2 chars) and "A" (1 char)
        byte[] data = bytes(-99, -98, 2, 0x4f, 0x60, 0x59, 0x7d, 1, 0, 'A');
        String[][] table = u.readStringTable(data);
        assertEquals(1, table.length);
        assertArrayEquals(new String[] {"\u4f60\u597d", "A"}, table[0]);
    }

    @Test
    public void readsSpriteTablesWithBigEndianCountsAndShortsRoundTrip() {
        GameUtil u = new GameUtil();
        // Sprite tables use big-endian shorts with no offset: counts 1, 1 and 2 frame the values
        // 0x0005 and 0xFFFE, which is -2.
        byte[] data = bytes(0, 1, 0, 1, 0, 2, 0, 5, 0xFF, 0xFE);
        short[][][] frames = u.readSpriteFrames(data);
        assertArrayEquals(new short[] {5, -2}, frames[0][0]);
        // The values include a negative and the largest short, so the round trip also covers sign
        // and range.
        short[] values = {1, -300, 32767};
        assertArrayEquals(values, u.bytesToShorts(u.shortsToBytes(values)));
    }

    /** A frame part's mirror index 1 is the rotation table's 90 degrees, counter-clockwise: a red-blue row stands blue on top. */
    @Test
    public void mirrorIndexOneTurnsThePartCounterClockwise() {
        final Image part = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, false);
        final Image target = Image.createImage(4, 4);
        GameUtil.drawRegionMapped(part, 0, 0, 2, 1, 0, 0, 20, 1, target.getGraphics());
        final int[] column = new int[2];
        // Reads a 1-wide, 2-high column at the origin; a part turned a quarter would fill exactly
        // that column.
        target.getRGB(column, 0, 1, 0, 0, 1, 2);
        assertEquals("blue on top", 0x0000FF, column[0] & 0xFFFFFF);
        assertEquals("red below", 0xFF0000, column[1] & 0xFFFFFF);
    }

    /** A resource stream may hand its bytes over a few at a time (as a packed one does): loadResource still reads them all. */
    @Test
    public void loadResourceReadsAStreamThatComesInPieces() throws Exception {
        final ClassLoader parent = GameUtil.class.getClassLoader();
        // GameUtil must be defined by this loader rather than its parent, so that lookups through
        // its class's loader reach the getResourceAsStream override; every other class goes to the
        // parent.
        final ClassLoader trickling = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("GameUtil")) {
                    return super.loadClass(name, resolve);
                }
                // The loading lock and findLoadedClass keep a second request from defining the
                // class again, which defineClass would reject.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            // Paths.get on the resource URI needs the class file to sit in a
                            // directory, as on a build's test classpath.
                            final byte[] b = Files.readAllBytes(Paths.get(parent.getResource("GameUtil.class").toURI()));
                            c = defineClass(name, b, 0, b.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(parent.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read hands over at most 7 bytes, so a reader that expects one read
                        // to fill its buffer would get a short or partly empty array.
                        return super.read(b, off, Math.min(len, 7));
                    }
                };
            }
        };
        // The class here differs from the test's own GameUtil, so it can only be called by
        // reflection; a cast would throw.
        final Object util = trickling.loadClass("GameUtil").getDeclaredConstructor().newInstance();
        final Method load = util.getClass().getDeclaredMethod("loadResource", String.class);
        load.setAccessible(true);
        // The result must match what the normal loader reads for the same resource.
        assertArrayEquals(new GameUtil().loadResource("/war/mon.data"), (byte[]) load.invoke(util, "/war/mon.data"));
    }
}
