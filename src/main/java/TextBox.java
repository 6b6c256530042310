/*
 * Lays out a string as coloured text segments and draws them a page at a time, revealing the
 * current segment one character per paint call. wrapText turns the markup into TextLine records
 * holding line number, x offset and colour. paint draws the visible page from scrollTop, earlier
 * segments whole and the one at revealIndex partly. It then moves revealIndex on and raises
 * needsScroll when the next segment lies below the page. advance and nextPage scroll by a page, or
 * set finished once the last line is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox
{
   private TextLine[] lines;
   
   private int visibleLines;
   
   private int scrollTop;
   
   /**
    * Index of the segment being revealed; segments before it are drawn whole, later ones not at
    * all.
    */
   private int revealIndex;
   
   /**
    * Characters of the revealing segment currently shown; restarts at 1 for each segment.
    */
   private int charIndex;
   
   /**
    * Raised once reveal reaches a segment below the page or the end, so the next advance or
    * nextPage scrolls or finishes.
    */
   private boolean needsScroll;
   
   private boolean typewriter;
   
   public boolean finished;
   
   /**
    * Number of wrapped lines, one more than the last segment's line.
    */
   private int totalLines;
   
   /**
    * RGB values picked by the marker digit; index 0 (black) is used outside markers.
    */
   private int[] colors;
   
   private int lineHeight;
   
   private boolean useHighlight;
   
   private int textX;
   
   private int textY;
   
   private int width;
   
   private int pageHeight;
   
   private static int fontHeight;
   
   private int boxX;
   
   private int boxY;
   
   private Font font;
   
   private int anchor;
   
   private boolean lastFlag;
   
   /**
    * Text wraps to boxWidth minus 18 pixels, and the page is three small-font lines until
    * setVisibleLines changes it.
    */
   public TextBox(final String text, final boolean typed, final int x, final int y, final int boxWidth) {
       this.visibleLines = 3;
       this.scrollTop = 0;
       this.revealIndex = 0;
       this.charIndex = 1;
       this.needsScroll = false;
       this.typewriter = false;
       this.finished = false;
       this.totalLines = 0;
       this.colors = new int[] { 0, 16777215, 16724736, 10040319, 15323903 };
       this.useHighlight = true;
       this.textX = 0;
       this.textY = 0;
       this.width = 0;
       this.pageHeight = 0;
       this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
       this.anchor = 20;
       this.lastFlag = false;
       this.boxX = x;
       this.boxY = y;
       this.textX = 2;
       this.textY = 0;
       this.width = boxWidth;
       this.pageHeight = 0;
       this.lineHeight = TextBox.fontHeight;
       this.pageHeight = this.visibleLines * this.lineHeight;
       this.typewriter = false;
       this.wrapText(text, this.width - 18);
       // Turns the anchor point into the box's top-left. 17 and 33 centre horizontally, 24 and 40
       // right-align, and 33, 36 and 40 put the box one page height above boxY. With 20 the point
       // is used as given.
       switch (this.anchor) {
           case 17: {
               this.textX = this.boxX - (this.width >> 1);
               this.textY = this.boxY;
               break;
           }
           case 33: {
               this.textX = this.boxX - (this.width >> 1);
               this.textY = this.boxY - this.pageHeight;
               break;
           }
           case 20: {
               this.textX = this.boxX;
               this.textY = this.boxY;
               break;
           }
           case 36: {
               this.textX = this.boxX;
               this.textY = this.boxY - this.pageHeight;
               break;
           }
           case 24: {
               this.textX = this.boxX - this.width;
               this.textY = this.boxY;
               break;
           }
           case 40: {
               this.textX = this.boxX - this.width;
               this.textY = this.boxY - this.pageHeight;
               break;
           }
       }
   }
   
   /**
    * Recomputes page height. In typewriter mode revealIndex also moves to the first segment below
    * the new page, or past the end if there is none.
    */
   public final void setVisibleLines(final int visibleLines) {
       this.visibleLines = visibleLines;
       this.pageHeight = this.visibleLines * this.lineHeight;
       if (this.typewriter) {
           boolean found = false;
           for (int i = 0; i < this.lines.length; ++i) {
               if (this.typewriter && !found && this.lines[i].line >= this.scrollTop + this.visibleLines) {
                   this.revealIndex = i;
                   found = true;
               }
           }
           if (!found) {
               this.revealIndex = this.lines.length;
           }
       }
   }
   
   private void addLine(final Vector segments, final int line, final int offset, final int colorIndex, final String text) {
       segments.addElement(new TextLine(this, line, offset, colorIndex, text));
   }
   
   // "<N" starts a run in color N and ">" ends it; lines wrap at the given width or at '\n'
   private void wrapText(final String text, final int maxWidth) {
       final Vector<TextLine> segments = new Vector<TextLine>();
       int width = 0;
       int line = 0;
       int offset = 0;
       final StringBuffer sb = new StringBuffer();
       int colorIndex = 0;
       for (int i = 0; i < text.length(); ++i) {
           final char ch;
           if ((ch = text.charAt(i)) == '<') {
               // Text gathered so far is flushed in the old colour. offset moves to the current
               // width so the new run continues on the same line.
               if (i != 0 && sb.length() != 0) {
                   this.addLine(segments, line, offset, colorIndex, sb.toString());
                   sb.delete(0, sb.length());
                   offset = width;
               }
               // The single digit after '<' indexes colors, and i skips over it.
               colorIndex = Integer.parseInt(text.substring(i + 1, i + 2));
               ++i;
           }
           else if (ch == '>') {
               // A '>' flushes the run and returns to colour 0. When '>' is the last character,
               // the end-of-text branch below flushes instead and keeps the run's colour.
               if (i != text.length() - 1 && sb.length() != 0) {
                   this.addLine(segments, line, offset, colorIndex, sb.toString());
                   sb.delete(0, sb.length());
                   colorIndex = 0;
                   offset = width;
               }
           }
           else {
               // Marker characters and the colour digit add no width.
               width += this.font.charWidth(text.charAt(i));
               sb.append(ch);
           }
           // Wrapping is by character, not word: with maxWidth 100 and 6-pixel characters, the
           // 17th character brings width to 102 and closes the line. A '\n' also closes it and
           // stays in the segment.
           if (width >= maxWidth || (ch == '\n' && sb.length() != 0)) {
               System.out.println(sb.toString());
               width = 0;
               this.addLine(segments, line, offset, colorIndex, sb.toString());
               offset = 0;
               sb.delete(0, sb.length());
               ++line;
           }
           else {
               // Any text left at the last character becomes the final segment on the current
               // line.
               if (i != text.length() - 1 || sb.length() == 0) {
                   continue;
               }
               System.out.println(sb.toString());
               this.addLine(segments, line, offset, colorIndex, sb.toString());
               sb.delete(0, sb.length());
           }
       }
       // An empty string leaves no segments and totalLines 0.
       this.lines = new TextLine[segments.size()];
       boolean found = false;
       for (int j = 0; j < segments.size(); ++j) {
           this.lines[j] = segments.elementAt(j);
           // In typewriter mode the first page appears whole: revealIndex jumps to the first
           // segment below it and needsScroll is raised.
           if (this.typewriter && !found && this.lines[j].line >= this.scrollTop + this.visibleLines) {
               this.revealIndex = j;
               this.needsScroll = true;
               found = true;
           }
           if (j == segments.size() - 1) {
               this.totalLines = this.lines[j].line + 1;
           }
       }
       if (this.typewriter && !found) {
           this.revealIndex = this.lines.length;
       }
   }
   
   /**
    * Each call draws the page and grows the revealing segment by one character, so reveal speed
    * follows the paint rate.
    */
   public final void paint(final Graphics g) {
       if (this.useHighlight) {
           g.setColor(65280);
       }
       g.setFont(this.font);
       final int x = this.textX + 10;
       final int y = this.textY + 4;
       for (int i = 0; i < this.lines.length; ++i) {
           if (this.lines[i].line >= this.scrollTop && this.lines[i].line < this.scrollTop + this.visibleLines) {
               if (i < this.revealIndex) {
                   g.setColor(this.colors[this.lines[i].colorIndex]);
                   g.drawString(this.lines[i].text, x + this.lines[i].offset, y + (this.lines[i].line - this.scrollTop) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
               }
               else {
                   if (i != this.revealIndex) {
                       continue;
                   }
                   g.setColor(this.colors[this.lines[i].colorIndex]);
                   if (this.lines[i].text.length() != 0) {
                       // The shown prefix stops one short of the segment's length. For "abc",
                       // calls draw "a" then "ab", and the next call draws it whole as an earlier
                       // segment.
                       if (this.charIndex > this.lines[i].text.length() - 1) {
                           this.charIndex = this.lines[i].text.length() - 1;
                       }
                       g.drawString(this.lines[i].text.substring(0, this.charIndex), x + this.lines[i].offset, y + (this.lines[i].line - this.scrollTop) * this.lineHeight, Graphics.LEFT | Graphics.TOP);
                   }
                   ++this.charIndex;
                   // Finishing a segment moves on. Running out of segments sets finished, and a
                   // next segment on a later page raises needsScroll so paint stops short of it.
                   if (this.charIndex > this.lines[i].text.length() - 1) {
                       this.charIndex = 1;
                       ++this.revealIndex;
                       if (this.revealIndex < this.lines.length) {
                           if (this.lines[this.revealIndex].line >= this.scrollTop + this.visibleLines) {
                               this.needsScroll = true;
                           }
                       }
                       else {
                           this.finished = true;
                       }
                   }
                   // Stops after the revealing segment, so later segments stay hidden.
                   return;
               }
           }
       }
   }
   
   /**
    * Does nothing until needsScroll is set. With 5 lines and 3 per page, the first call moves
    * scrollTop from 0 to 3. The second call sets finished, since 3 + 3 is not below 5.
    */
   public final boolean advance() {
       if (this.needsScroll) {
           if (this.scrollTop + this.visibleLines < this.totalLines) {
               this.scrollTop += this.visibleLines;
               this.needsScroll = false;
               if (this.typewriter) {
                   boolean found = false;
                   for (int i = 0; i < this.lines.length; ++i) {
                       if (this.typewriter && !found && this.lines[i].line >= this.scrollTop + this.visibleLines) {
                           this.revealIndex = i;
                           found = true;
                       }
                   }
                   if (!found) {
                       this.revealIndex = this.lines.length;
                   }
               }
           }
           else {
               this.finished = true;
           }
           // In typewriter mode needsScroll stays raised, so each call pages on without waiting
           // for reveal.
           if (this.typewriter) {
               this.needsScroll = true;
           }
       }
       return this.finished;
   }
   
   /**
    * A first call during reveal jumps revealIndex to the first segment below the page, showing the
    * rest of the page at once, or past all segments when none is below. The next call pages like
    * advance.
    */
   public final boolean nextPage() {
       if (!this.needsScroll) {
           boolean needsScroll = false;
           for (int i = 0; i < this.lines.length; ++i) {
               if (this.lines[i].line >= this.scrollTop + this.visibleLines) {
                   this.revealIndex = i;
                   this.charIndex = 1;
                   this.needsScroll = true;
                   needsScroll = true;
                   break;
               }
           }
           if (!needsScroll) {
               this.revealIndex = this.lines.length;
               this.needsScroll = true;
               this.charIndex = 1;
           }
       }
       else {
           if (this.scrollTop + this.visibleLines < this.totalLines) {
               this.scrollTop += this.visibleLines;
               this.needsScroll = false;
               if (this.typewriter) {
                   boolean found = false;
                   for (int j = 0; j < this.lines.length; ++j) {
                       if (this.typewriter && !found && this.lines[j].line >= this.scrollTop + this.visibleLines) {
                           this.revealIndex = j;
                           found = true;
                       }
                   }
                   if (!found) {
                       this.revealIndex = this.lines.length;
                   }
               }
           }
           else {
               this.finished = true;
           }
           if (this.typewriter) {
               this.needsScroll = true;
           }
       }
       return this.finished;
   }
   
   static {
	   // Shared line height, taken from the same small system font every box draws with.
	   TextBox.fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
   }
}
