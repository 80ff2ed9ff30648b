import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a string into lines that fit a width-by-height box, groups the lines into pages, and draws
 * them with inline colour changes and an optional one-character-per-call reveal. setText strips %c
 * markers into the parallel colorValues and colorOffsets arrays, whose offsets index the stripped
 * text, then calls wrapText to fill lineBounds and pageStarts. drawLines reads those arrays
 * together with highlightCursor and cachedPage, so setText must run before any draw. setSize and
 * setFont re-wrap the current text whenever they change the box or the font.
 */
public final class TextPager
{
	/**
	 * MIDP Font constants: proportional face, plain style, small size.
	 */
	private Font font = Font.getFont( 64, 0, 8 );
	private int linesPerPage, pageCount, activeColorIndex;
	/**
	 * lineBounds holds a start and end index into text for each line; pageStarts[p] is the first
	 * line of page p and pageStarts[p + 1] is one past its last.
	 */
	private int[] colors, pageStarts, lineBounds, colorValues, colorOffsets;
	private String text, segmentText;

	/**
	 * highlightCursor is the text index the reveal has reached; cachedPage is the page it was last
	 * reset for.
	 */
	private int cachedPage, highlightCursor, lineStartX, segStart, segEnd, lineCount, segWidth, maxLineWidth;
	private int colorCount, defaultColor, textLength, width, height;

	public TextPager() {
		// text is still null here, so relayout only sets the metrics and skips wrapping.
		setSize( 24, 22 );
		defaultColor = 0xffffff;
	}

	private void relayout() {
		maxLineWidth = width - 4;
		// Each line takes the font height plus a 2-pixel gap, and the last needs no gap, hence +
		// 2: a 22-pixel box with a 12-pixel font gives 24 / 14 = 1 line.
		linesPerPage = (height + 2) / (font.getHeight() + 2);

		if (text != null) {
			wrapText();
		}
	}

	private void addColorChange(int color, int offset) {
		// A change to the colour already in effect adds nothing, so repeated identical markers
		// collapse into one entry.
		if (colorCount <= 0 || colorValues[colorCount - 1] != color) {
			int i;
			// When full, both arrays grow by 5 and the new slots are filled with -1.
			if (colorCount == colorValues.length) {
				int[] oldValues = colorValues;
				colorValues = new int[oldValues.length + 5];

				for (i = colorValues.length - 1; i >= 0; --i) {
					if (i >= oldValues.length) {
						colorValues[i] = -1;
					} else {
						colorValues[i] = oldValues[i];
					}
				}

				int[] oldOffsets = colorOffsets;
				colorOffsets = new int[oldOffsets.length + 5];

				for (i = colorOffsets.length - 1; i >= 0; --i) {
					if (i >= oldOffsets.length) {
						colorOffsets[i] = -1;
					} else {
						colorOffsets[i] = oldOffsets[i];
					}
				}
			}

			colorValues[colorCount] = color;
			colorOffsets[colorCount] = offset;
			colorCount++;
		}
	}

	// Splits the text into lines that fit the width; "%n%" forces a line break, "%p%" a page break.
	private void wrapText() {
		int newlineIndex = text.indexOf("%n%");
		int pageIndex = text.indexOf("%p%");
		// First guess at characters per line from the first character's width, so text must be
		// non-empty; each line refines the guess and carries it to the next.
		int maxChars = maxLineWidth / font.charWidth(text.charAt(0));

		pageStarts = null;
		lineBounds = null;
		// Worst-case sizes: at most one line, and one page, per character.
		pageStarts = new int[textLength + 1];
		lineBounds = new int[textLength << 1];
		pageCount = 0;
		lineCount = 0;
		pageStarts[pageCount] = 0;
		lineBounds[lineCount] = 0;
		segStart = 0;
		segEnd = 0;
		int markerPos;
		int markerType;
		if (pageIndex < 0 && newlineIndex < 0) {
			markerPos = -1;
			markerType = -1;
		} else if (pageIndex >= 0 && (pageIndex <= newlineIndex || newlineIndex < 0)) {
			markerPos = pageIndex;
			markerType = 1;
		} else {
			markerPos = newlineIndex;
			markerType = 0;
		}

		while (segEnd < textLength) {
			segEnd = Math.min(segStart + maxChars, textLength);
			int lineWidth = font.stringWidth(text.substring(segStart, segEnd));
			// A line that fits is extended one character at a time until the next character would
			// reach maxLineWidth; one that overflows is shortened until it fits.
			if (lineWidth <= maxLineWidth) {
				if (segEnd < textLength && lineWidth < maxLineWidth) {
					do {
						lineWidth = font.stringWidth(text.substring(segStart, segEnd + 1));
						if (lineWidth >= maxLineWidth) {
							break;
						}
						++segEnd;
					} while (segEnd != textLength);
					maxChars = segEnd - segStart;
				}
			} else {
				do {
					--segEnd;
					lineWidth = font.stringWidth(text.substring(segStart, segEnd));
				} while (lineWidth > maxLineWidth);
				maxChars = segEnd - segStart;
			}

			// A marker inside the candidate line cuts the line there, records it, and resumes
			// after the 3-character marker; a page marker also always starts a new page.
			if (markerPos >= 0 && segEnd >= markerPos) {
				segEnd = markerPos;
				if (segEnd == segStart) {
					lineWidth = 0;
				} else if (segEnd > segStart) {
					lineWidth = font.stringWidth(text.substring(segStart, segEnd));
				}

				if (lineWidth <= maxLineWidth) {
					lineBounds[lineCount << 1] = segStart;
					lineBounds[(lineCount << 1) + 1] = segEnd;
					segStart = segEnd + 3;
					lineCount++;
					if (markerType == 1 || lineCount - pageStarts[pageCount] >= linesPerPage) {
						++pageCount;
						pageStarts[pageCount] = lineCount;
					}

					if (markerType == 0) {
						newlineIndex = text.indexOf("%n%", segStart);
					} else {
						pageIndex = text.indexOf("%p%", segStart);
					}

					if (pageIndex < 0 && newlineIndex < 0) {
						markerPos = -1;
						markerType = -1;
					} else if (pageIndex >= 0 && (pageIndex <= newlineIndex || newlineIndex <= 0)) {
						markerPos = pageIndex;
						markerType = 1;
					} else {
						markerPos = newlineIndex;
						markerType = 0;
					}
				}
			}

			// Skipped right after a marker closes a line, because segStart then lies past segEnd.
			if (segEnd > segStart && segEnd <= textLength) {
				int origEnd = segEnd;
				if (segEnd < textLength) {
					// Keep closing punctuation and whole words or numbers together with their line
					char ch;
					// Backs segEnd off any closing punctuation in the listed set, so such a mark
					// never starts a line and takes the preceding character down with it.
					for (ch = Character.toLowerCase(text.charAt(segEnd)); segEnd > segStart && ".,)]}:;'\"!?\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd".indexOf(new StringBuffer(String.valueOf(ch)).toString()) >= 0; ch = Character.toLowerCase(text.charAt(segEnd))) {
						--segEnd;
					}

					// A break inside a word of letters a to z or a run of digits moves back to the
					// start of that run; a run filling the whole line is split at origEnd instead.
					if (ch >= 97 && ch <= 122) {
						if (segEnd > segStart) {
							for (char prev = Character.toLowerCase(text.charAt(segEnd - 1)); prev >= 97 && prev <= 122; prev = Character.toLowerCase(text.charAt(segEnd - 1))) {
								--segEnd;
								if (segEnd <= segStart) {
									segEnd = origEnd;
									break;
								}
							}
						} else {
							segEnd = origEnd;
						}
					} else if (ch >= 48 && ch <= 57) {
						if (segEnd > segStart) {
							for (char prevCh = text.charAt(segEnd - 1); prevCh >= 48 && prevCh <= 57; prevCh = text.charAt(segEnd - 1)) {
								--segEnd;
								if (segEnd <= segStart) {
									segEnd = origEnd;
									break;
								}
							}
						} else {
							segEnd = origEnd;
						}
					}
				}

				// Opening punctuation moves to the next line
				if (segEnd > segStart) {
					for (char prevCh = text.charAt(segEnd - 1); segEnd > segStart && "([{'\"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd".indexOf(new StringBuffer(String.valueOf(prevCh)).toString()) >= 0; prevCh = text.charAt(segEnd - 1)) {
						--segEnd;
						if (segEnd <= segStart) {
							break;
						}
					}
				}

				// If backtracking emptied the line, the original cut is kept; otherwise one
				// leading space, though not a run of spaces, is dropped.
				if (segEnd == segStart) {
					segEnd = origEnd;
				} else if (text.charAt(segStart) == ' ' && segStart < textLength - 1 && text.charAt(segStart + 1) != ' ') {
					++segStart;
				}

				lineBounds[lineCount << 1] = segStart;
				lineBounds[(lineCount << 1) + 1] = segEnd;
				segStart = segEnd;
				// Checked before lineCount grows, so once a page is full this line becomes the
				// first line of the next page.
				if (lineCount - pageStarts[pageCount] >= linesPerPage) {
					++pageCount;
					pageStarts[pageCount] = lineCount;
				}

				++lineCount;
			}
		}

		int[] trimmed = new int[lineCount << 1];
		System.arraycopy(lineBounds, 0, trimmed, 0, trimmed.length);
		lineBounds = trimmed;
		// The closing entry equals lineCount: five lines at two per page give pageStarts 0, 2, 4,
		// 5 and pageCount 3.
		pageStarts[++pageCount] = lineCount;
		int[] pageArr = new int[pageCount + 1];
		System.arraycopy(pageStarts, 0, pageArr, 0, pageArr.length);
		pageStarts = pageArr;
	}

	public final int getTextHeight() {
		// No gap follows the last line, so zero lines give -2.
		return lineCount * (font.getHeight() + 2) - 2;
	}

	public final void setFont(Font f) {
		if (font != f) {
			font = f;
			relayout();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// 20 is TOP | LEFT; page -1 draws the lines inside the clip, all at once.
		drawLines(g, x, y, 20, -1, true);
	}

	// "%c<n>%" switches to colors[n], "%c%" back to the default color
	public final void setText(String t) {
		this.text = null;
		text = t;
		StringBuffer buffer = new StringBuffer(text);
		// Entry 0, colour -1 at offset 0, means the default colour from the start, so colorCount
		// starts at 1.
		colorCount = 1;
		colorValues = new int[5];
		colorOffsets = new int[5];

		for (int idx = 4; idx >= 0; --idx) {
			if (idx == 0) {
				colorValues[idx] = -1;
				colorOffsets[idx] = 0;
			} else {
				colorValues[idx] = -1;
				colorOffsets[idx] = -1;
			}
		}

		activeColorIndex = 0;

		// Without colors set, %c markers stay in the text as written.
		if (colors != null) {
			int markIdx = text.indexOf("%c");
			while (markIdx >= 0) {
					int closeIdx = text.indexOf("%", markIdx + 1);
					if (closeIdx >= 0) {
						// With colors[0] red, "a%c0%b%c%c" records red at 1 and becomes "ab%c%c";
						// the %c% now at 2 records the default at 2, leaving "abc".
						if (closeIdx == markIdx + 2) {
							addColorChange(-1, markIdx);
							closeIdx++;
							buffer.delete(markIdx, closeIdx);
							text = null;
							text = buffer.toString();
						} else {
							try {
								int colorIndex = Integer.parseInt(text.substring(markIdx + 2, closeIdx));
								if (colorIndex < colors.length) {
									addColorChange(colors[colorIndex], markIdx);
									buffer.delete(markIdx, closeIdx + 1);
									text = null;
									text = buffer.toString();
								} else {
									// An index past colors, or a non-number, leaves the marker in
									// the text and resumes the search after its closing %.
									markIdx = closeIdx + 1;
								}
							} catch (NumberFormatException e) {
									markIdx = closeIdx + 1;
							}
						}

						// After a deletion markIdx is unchanged and points at the character that
						// followed the marker, so recorded offsets index the stripped text.
						if (markIdx < text.length()) {
							markIdx = text.indexOf("%c", markIdx);
						} else {
							markIdx = -1;
						}
					} else {
						markIdx = -1;
					}
			}
		}

		textLength = text.length();
		wrapText();
		// No page is -2, so the next draw always resets the reveal cursor.
		cachedPage = -2;
		highlightCursor = 0;
	}

	// With showAll false, one more character is revealed per call; returns true once everything is shown
	public final boolean drawLines(Graphics g, int x, int y, int anchor, int page, boolean showAll) {
		int lastLine;
		int color;
		g.setFont(font);
		int firstLine;
		int startY;
		if (page >= 0) {
			firstLine = pageStarts[page];
			lastLine = pageStarts[page + 1];
			// Centres the page vertically: two lines of a 12-pixel font take 26 pixels, so a
			// 60-pixel box gives startY = 34 >> 1 = 17.
			startY = height - ((lastLine - firstLine) * (font.getHeight() + 2) - 2) >> 1;
		} else {
			// With a negative page, only the lines inside the clip rectangle are drawn.
			firstLine = Math.max(0, (g.getClipY() - y + 2) / (font.getHeight() + 2));
			if (firstLine >= lineCount) {
				return true;
			}

			// Adding font height + 1 rounds the division up, so a line only partly inside the clip
			// is still drawn.
			lastLine = Math.min(lineCount, (g.getClipY() + g.getClipHeight() - y + font.getHeight() + 1) / (font.getHeight() + 2));
			if (lastLine < 0) {
				return true;
			}

			startY = 0;
		}

		// A change of page restarts the reveal at the first line's start.
		if (page != cachedPage) {
			highlightCursor = lineBounds[firstLine << 1];
			cachedPage = page;
		}

		// Finds the last colour change at or before the first drawn line, so drawing can start
		// mid-text in the right colour.
		activeColorIndex = colorCount - 1;

		while (activeColorIndex >= 0 && colorOffsets[activeColorIndex] > lineBounds[firstLine << 1]) {
			--activeColorIndex;
		}

		if (colorValues[activeColorIndex] != -1) {
			color = colorValues[activeColorIndex];
		} else {
			color = defaultColor;
		}

		g.setColor(color);
		boolean complete = true;

		for (int line = firstLine; line < lastLine; ++line) {
			segStart = lineBounds[line << 1];
			segEnd = lineBounds[(line << 1) + 1];
			if (segStart < segEnd) {
				// In Graphics anchors, 8 is RIGHT and 1 is HCENTER; otherwise lines start 2 pixels
				// from the left.
				if ((anchor & 8) == 8) {
					lineStartX = width - 2 - font.stringWidth(text.substring(segStart, segEnd));
				} else if ((anchor & 1) == 1) {
					lineStartX = width - font.stringWidth(text.substring(segStart, segEnd)) >> 1;
				} else {
					lineStartX = 2;
				}

				if (activeColorIndex + 1 < colorCount && colorOffsets[activeColorIndex + 1] - 1 < segStart) {
					++activeColorIndex;
				}

				// segWidth counts the characters up to the next colour change inside this line, or
				// to the line's end.
				if (activeColorIndex + 1 < colorCount && colorOffsets[activeColorIndex + 1] < segEnd) {
					segWidth = colorOffsets[activeColorIndex + 1] - segStart;
				} else {
					segWidth = segEnd - segStart;
				}

				if (segWidth < 0) {
					segWidth = 0;
				}

				while (true) {
					if (colorValues[activeColorIndex] != -1) {
						if (color != colorValues[activeColorIndex]) {
							color = colorValues[activeColorIndex];
							g.setColor(color);
						}
					} else if (color != defaultColor) {
						color = defaultColor;
						g.setColor(color);
					}

					// Reveal mode draws up to highlightCursor, advances it by one and returns
					// false at once, leaving later segments and lines to following calls; a cursor
					// behind the segment jumps to its first character.
					if (!showAll) {
						if (highlightCursor < segStart) {
							highlightCursor = segStart + 1;
						}

						if (highlightCursor <= segStart + segWidth) {
							segmentText = text.substring(segStart, highlightCursor);
							highlightCursor++;
							complete = false;
						} else {
							segmentText = text.substring(segStart, segStart + segWidth);
						}
					} else {
						segmentText = text.substring(segStart, segStart + segWidth);
					}

					if (page >= 0) {
						g.drawString(segmentText, lineStartX + x, y + startY + (line - firstLine) * (font.getHeight() + 2), 20);
					} else {
						g.drawString(segmentText, lineStartX + x, (font.getHeight() + 2) * line + y, 20);
					}

					if (!complete) {
						return complete;
					}

					// Characters left after this segment form a new segment in the next colour,
					// drawn just after the previous text.
					if (segEnd - segStart - segWidth <= 0) {
						break;
					}

					lineStartX += font.stringWidth(segmentText);
					segStart += segWidth;
					if (activeColorIndex + 1 < colorCount && colorOffsets[activeColorIndex + 1] - 1 < segStart) {
						++activeColorIndex;
					}

					if (activeColorIndex + 1 < colorCount && colorOffsets[activeColorIndex + 1] < segEnd) {
						segWidth = colorOffsets[activeColorIndex + 1] - segStart;
					} else {
						segWidth = segEnd - segStart;
					}
				}
			}
		}

		return complete;
	}

	public final int getPageCount() {
		// Reports at least 1, including before any text is set, when pageCount is 0.
		return Math.max(1, pageCount);
	}

	public final void setDefaultColor(int color) {
		defaultColor = color;
	}

	public final void setSize(int w, int h) {
		if (width != w || height != h) {
			width = w;
			height = h;
			relayout();
		}
	}

	public final void setHighlightColor(int color) {
		// Ensures colors has slot 0 and sets it, so %c0% selects this colour; setText reads colors
		// only while parsing, so this must come before setText.
		if (colors == null) {
			colors = new int[1];
		} else if (colors.length <= 0) {
			int[] grown = new int[1];
			System.arraycopy(colors, 0, grown, 0, colors.length);
			colors = grown;
		}

		colors[0] = color;
	}
}
