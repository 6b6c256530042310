/*
 * Builds TextBox instances directly, after Phone.setUp prepares the emulator once for the class.
 * It reads the private lines and totalLines fields through Phone.get. The test checks how a colour
 * mark splits text into segments and how long text wraps into rows and pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text box every dialogue, help page and quest goes through: colour marks, wrapping and paging. */
public class TextBoxTest {
    @BeforeClass
    public static void emulator() throws Exception {
        Phone.setUp();
    }

    @Test
    public void colourMarksSplitARowAndLongTextWrapsIntoPages() {
        // The text inside the mark takes colour index 2. Text after the closing bracket falls back
        // to colour 0 and continues on the same row.
        final TextBox marked = new TextBox("<2\u5a9a\u513f>\u8bf4", false, 0, 0, 230);
        final TextLine[] segments = (TextLine[]) Phone.get(marked, "lines");
        assertEquals(2, segments.length);
        assertEquals("\u5a9a\u513f", segments[0].text);
        assertEquals(2, segments[0].colorIndex);
        assertEquals("\u8bf4", segments[1].text);
        assertEquals(0, segments[1].colorIndex);
        assertEquals("same row, after the name", 0, segments[1].line);
        assertTrue(segments[1].offset > 0);

        final StringBuilder text = new StringBuilder();
        // A hundred and twenty glyphs in a 120-wide box cannot fit on one row, so the text wraps.
        for (int i = 0; i < 120; i++) {
            text.append('\u5b57');
        }
        final TextBox box = new TextBox(text.toString(), false, 0, 0, 120);
        box.setVisibleLines(2);
        final int rows = (Integer) Phone.get(box, "totalLines");
        assertTrue("wrapped into rows", rows > 4);
        int presses = 0;
        while (!box.nextPage()) {
            presses++;
        }
        // nextPage returns false until it passes the last page. Every page but the last takes one
        // press to show and one to turn. With 5 rows there are 3 pages, so 2 * 3 - 1 = 5 presses.
        assertEquals("one press shows a page, the next turns it", 2 * ((rows + 1) / 2) - 1, presses);
    }
}
