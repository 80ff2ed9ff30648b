/*
 * Picks a row height of at least 20 pixels, or the small proportional font's height plus 2 if that
 * is larger, and counts how many rows fit in 240.
 */
import javax.microedition.lcdui.Font;

public final class Ratio {
	private static Font font;
	private int rowsPerPage;
	private int offset;
	private int limit;
	private int rowHeight;

	public Ratio() {
		Ratio.font = Font.getFont(64, 0, 8);
		this.rowHeight = Math.max(20, font.getHeight() + 2);
		this.offset = 0;
		this.limit = 240;
		// With rows of 20, this gives 240 / 20 = 12 rows per page.
		this.rowsPerPage = (this.limit + this.offset) / (this.rowHeight + this.offset);
	}
}
