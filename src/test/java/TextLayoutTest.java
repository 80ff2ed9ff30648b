import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * TextLayout as ScoreRankScreen uses it: lines broken to the width without splitting words or
 * numbers or stranding punctuation, and the %n%, %p%, %c..% and %k..% markup; TextPager where it
 * breaks the same way. With a monospaced font a layout n characters wide holds at most n
 * characters per line.
 */
public class TextLayoutTest {
	/** Records what paint draws: each string, and also its colour and position. */
	private static final class Recorder extends Graphics {
		final List<String> texts = new ArrayList<String>();
		final List<String> runs = new ArrayList<String>();
		private int color;

		public void setColor(int rgb) {
			color = rgb;
		}

		public void setFont(Font font) {
		}

		public int getClipY() {
			return 0;
		}

		public int getClipHeight() {
			return 1000;
		}

		public void drawString(String text, int x, int y, int anchor) {
			texts.add(text);
			runs.add(text + " " + Integer.toHexString(color) + " " + x + "," + y);
		}
	}

	private Font font;
	private TextLayout layout;

	@Before
	public void monospaced() {
		Emulator.device();
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		layout = new TextLayout();
		layout.setFont(font);
	}

	private Recorder paint(String text, int chars) {
		layout.setBounds(chars * font.charWidth('a') + 5, 1000);
		layout.setText(text);
		Recorder g = new Recorder();
		layout.paint(g, 0);
		return g;
	}

	@Test
	public void linesBreakBetweenWordsAndNumbersAndKeepPunctuationWithThem() {
		assertEquals(Arrays.asList("aaa ", "bbb ", "ccc"), paint("aaa bbb ccc", 6).texts);
		assertEquals(Arrays.asList("ab ", "1234 x"), paint("ab 1234 x", 6).texts);
		assertEquals("a closing mark does not start a line", Arrays.asList("abc ", "de.fg"), paint("abc de.fg", 6).texts);
		assertEquals("an opening bracket does not end a line", Arrays.asList("abcde", "(fg"), paint("abcde(fg", 6).texts);
		assertEquals("a word longer than the line is cut", Arrays.asList("abcdef", "ghij"), paint("abcdefghij", 6).texts);
		assertEquals("the space at a break is not drawn", Arrays.asList("abcdef", "gh"), paint("abcdef gh", 6).texts);
		assertEquals(Arrays.asList("ab", "cd"), paint("ab%n%cd", 6).texts);
		assertEquals(2 * (font.getHeight() + 2) - 2, layout.getContentHeight());
	}

	/** The same text drawn by MainGameScreen's text panel, a TextPager. */
	private Recorder pager(String text, int chars, int highlight) {
		TextPager pager = new TextPager();
		pager.setFont(font);
		pager.setSize(chars * font.charWidth('a') + 5, 1000);
		pager.setHighlightColor(highlight);
		pager.setText(text);
		Recorder g = new Recorder();
		pager.draw(g, 0, 0);
		return g;
	}

	@Test
	public void aCapitalisedWordMovesWholeAndALeadingLineBreakBreaksInBothLayouts() {
		assertEquals(Arrays.asList("ab ", "Cde"), paint("ab Cde", 5).texts);
		assertEquals(Arrays.asList("ab", "cd"), paint("%n%ab%p%cd", 6).texts);
		assertEquals(Arrays.asList("ab ", "Cde"), pager("ab Cde", 5, 0).texts);
		assertEquals(Arrays.asList("ab", "cd"), pager("%n%ab%p%cd", 6, 0).texts);
		assertEquals("the panel's highlight is the colour it was given", "b ff00",
				pager("a%c0%b", 6, 0xFF00).runs.get(1).substring(0, 6));
	}

	@Test
	public void markupSubstitutesTextAndColoursRunsAcrossLines() {
		int w = font.charWidth('a');
		int line = font.getHeight() + 2;
		layout.setParams(new int[] {0xFFFF00, 0xFF0000});
		layout.setSubstitution(1, "XY");
		List<String> runs = paint("a%k1%b%c1%cd%n%e%c%f", 8).runs;
		assertEquals(Arrays.asList("aXYb ffffff 6,0", "cd ff0000 " + (6 + 4 * w) + ",0",
				"e ff0000 6," + line, "f ffffff " + (6 + w) + "," + line), runs);
	}
}
