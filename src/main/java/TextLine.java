/**
 * Holds one drawn segment of wrapped text: its line number, pixel offset within the line, colour
 * index and characters.
 */
final class TextLine {
	
	  public int offset;
	  
	  public int line = 0;
	  
	  public String text = "";
	  
	  public int colorIndex = 0;

	  TextLine(final TextBox box, final int line, final int offset, final int colorIndex, final String text) {
	      this.line = line;
	      this.offset = offset;
	      this.colorIndex = colorIndex;
	      this.text = text;
	  }
}
