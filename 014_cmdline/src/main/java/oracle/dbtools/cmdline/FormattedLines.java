package oracle.dbtools.cmdline;

public class FormattedLines {

	public FormattedLines(StringBuilder out) {
		this.out = out;
	}

	  /**
	   * Wraps at the last space before width and indents continuation lines by 33 spaces to line
	   * up with the description column. A first width characters with no space are broken
	   * at width.
	   */
	  public void displayFormattedLine(String line, int width) {
		    if (line.length() > width) {
		    int lastSpace = line.substring(0, width).lastIndexOf(' ');  
		    out.append(line.substring(0, lastSpace < 0 ? width : lastSpace) + "\n");
		    out.append("                                 ");
		    displayFormattedLine(line.substring(lastSpace < 0 ? width : lastSpace + 1), width);
		   
		    }   
		    else {
		    	out.append(line + "\n");
		    }
		                 
		  }

	  /**
	   * Same wrapping at a fixed 75 columns with no indent.
	   */
	  public void displaySplitLine(String line) {
		    if (line.length() > 75) {
		    int lastSpace = line.substring(0, 75).lastIndexOf(' ');  
		    out.append(line.substring(0, lastSpace < 0 ? 75 : lastSpace) + "\n");
		    displaySplitLine(line.substring(lastSpace < 0 ? 75 : lastSpace + 1));   
		    }   
		    else {
		    	out.append(line + "\n");
		    }                 
		  }
	
	private final StringBuilder out;

}
