import javax.microedition.lcdui.Font;

/**
 * Pages of at least 20-pixel rows over a 240-pixel area.
 */
public final class Ratio {
	private static Font font;
	private int pageCount;
	private int offset;
	private int limit;
	private int rows;

	public Ratio() {
		Ratio.font = Font.getFont(64, 0, 8);
		this.rows = Math.max(20, font.getHeight() + 2);
		this.offset = 0;
		this.limit = 240;
		// With rows of 20, this gives 240 / 20 = 12 pages.
		this.pageCount = (this.limit + this.offset) / (this.rows + this.offset);
	}
}
