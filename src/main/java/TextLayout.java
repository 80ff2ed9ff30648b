import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws multi-line coloured text on a canvas.
 *
 * <p>Line breaking avoids splitting words and numbers, keeps closing
 * punctuation (ASCII and CJK) off the start of a line and opening brackets
 * off the end of a line. Escape sequences: {@code %k<n>%} substitution,
 * {@code %c<n>%} colour change ({@code %c%} restores the default colour),
 * {@code %n%} line break and {@code %p%} page break.</p>
 */
public final class TextLayout {

    // ---- Text content ----
    private String text;            // text with colour tags removed
    private String runText;         // current colour-run substring
    private int textLength;         // cached length of text

    // ---- Bounds ----
    private int height;
    private int width;

    // ---- State ----
    private int scrollState;        // -2 after setText, -1 once painted

    // ---- Metrics & formatting ----
    private int maxLineWidth;       // max pixels per line (width minus 4px padding)
    private int linesPerPage;       // visible lines per view window
    private int lineCount;          // total number of lines
    private int lineIdx;            // last used index in lineStartIndex

    // ---- Line data ----
    private int[] lineRanges;       // interleaved start/end char positions for each line
    private int[] lineStartIndex;   // start line index for each page

    // ---- Colour runs ----
    private int[] colorStartPos;    // start char positions of colour runs
    private int[] colorStops;       // colours corresponding to runs (-1 = default colour)
    private int runCount;           // number of colour runs

    // ---- Colour / font ----
    private int defaultColor;
    private Font font;

    // ---- Substitution ----
    private String[] substitutions; // params for %k# substitutions
    private int[] params;           // values for %c# colour overrides

    // ---- Rendering temporaries ----
    private int currentRunIndex;    // index into colour run table
    private int runStart;           // start char of current render run
    private int runEnd;             // end char of current render run
    private int cursorX;            // horizontal drawing cursor
    private int runLength;          // chars to draw in current run

    private static final String LINE_BREAK = "%n%";
    private static final String PAGE_BREAK = "%p%";
    private static final String COLOR_TAG = "%c";
    private static final String SUBST_TAG = "%k";
    private static final String CLOSE_ESCAPE = "%";

    public TextLayout() {
        // The font must exist before setBounds, because relayout reads its height.
        font = Font.getFont(64, 0, 8);
        setBounds(24, 22);
        defaultColor = 16777215;
    }

    /** Replaces {@code %k#%} escape sequences with corresponding values from {@code subs}. */
    private static String substitute(String src, String[] subs) {
        // Unknown or non-numeric keys are left in the text, and scanning continues after their
        // closing percent sign.
        if (src == null || subs == null) return src;
        StringBuffer buf = new StringBuffer(src);
        String result = src;
        int idx = result.indexOf(SUBST_TAG);
        while (idx >= 0) {
            int closeIdx = result.indexOf(CLOSE_ESCAPE, idx + 1);
            if (closeIdx < 0) break;
            try {
                int key = Integer.parseInt(result.substring(idx + 2, closeIdx));
                if (key < subs.length) {
                    // buf and result are kept equal, so later indices found in result stay valid
                    // in buf.
                    buf.delete(idx, closeIdx + 1);
                    buf.insert(idx, subs[key]);
                    result = null;
                    result = buf.toString();
                } else {
                    idx = closeIdx + 1;
                }
            } catch (NumberFormatException e) {
                idx = closeIdx + 1;
            }
            if (idx < result.length()) {
                idx = result.indexOf(SUBST_TAG, idx);
            } else {
                idx = -1;
            }
        }
        return result;
    }

    /** Computes line break positions for the full text string. */
    private void layoutLines() {
        int nextBreakPos = text.indexOf(LINE_BREAK);
        int nextPageBreak = text.indexOf(PAGE_BREAK);

        // The first guess at characters per line comes from the width of the first character, so
        // text must not be empty.
        int approxPerLine = maxLineWidth / font.charWidth(text.charAt(0));

        lineRanges = null;
        lineStartIndex = null;
        // Sized for the worst case of one line per character, two ints per line; both arrays are
        // trimmed at the end.
        lineStartIndex = new int[textLength + 1];
        lineRanges = new int[textLength << 1];
        lineIdx = 0;
        lineCount = 0;
        lineStartIndex[lineIdx] = 0;
        lineRanges[lineCount] = 0;

        runStart = 0;
        runEnd = 0;

        int breakKind;          // 0 = single-line break, 1 = page break
        int breakPos;
        if (nextPageBreak >= 0 || nextBreakPos >= 0) {
            // Picks whichever marker comes first as the next forced break.
            if (nextPageBreak < 0 || (nextPageBreak > nextBreakPos && nextBreakPos >= 0)) {
                breakKind = 0;
                breakPos = nextBreakPos;
            } else {
                breakKind = 1;
                breakPos = nextPageBreak;
            }
        } else {
            breakKind = -1;
            breakPos = -1;
        }

        while (runEnd < textLength) {
            runEnd = Math.min(runStart + approxPerLine, textLength);
            int w = font.stringWidth(text.substring(runStart, runEnd));

            if (w > maxLineWidth) {
                do {
                    runEnd--;
                    w = font.stringWidth(text.substring(runStart, runEnd));
                } while (w > maxLineWidth);
                // The fitted length of this line becomes the next guess, so later lines usually
                // need only a few width checks.
                approxPerLine = runEnd - runStart;
            } else if (runEnd < textLength && w < maxLineWidth) {
                // Grows one character at a time while the longer run stays strictly narrower than
                // maxLineWidth.
                do {
                    w = font.stringWidth(text.substring(runStart, runEnd + 1));
                    if (w >= maxLineWidth) break;
                    runEnd++;
                } while (runEnd != textLength);
                approxPerLine = runEnd - runStart;
            }

            // Handle explicit line/page breaks
            if (breakPos >= 0 && runEnd >= breakPos) {
                runEnd = breakPos;
                if (runEnd == runStart) {
                    w = 0;
                } else if (runEnd > runStart) {
                    w = font.stringWidth(text.substring(runStart, runEnd));
                }
                if (w <= maxLineWidth) {
                    lineRanges[lineCount << 1] = runStart;
                    lineRanges[(lineCount << 1) + 1] = runEnd;
                    // Both break markers are three characters long, so the next line starts right
                    // after the marker.
                    runStart = runEnd + 3;      // skip the break marker
                    lineCount++;
                    // A page break always starts a new page after this line; a line break starts
                    // one only when the current page is full.
                    if (breakKind == 1 || lineCount - lineStartIndex[lineIdx] >= linesPerPage) {
                        ++lineIdx;
                        lineStartIndex[lineIdx] = lineCount;
                    }
                    // Only the marker just consumed is searched again; the other one still lies
                    // ahead and keeps its position.
                    if (breakKind == 0) {
                        nextBreakPos = text.indexOf(LINE_BREAK, runStart);
                    } else {
                        nextPageBreak = text.indexOf(PAGE_BREAK, runStart);
                    }
                    if (nextPageBreak >= 0 || nextBreakPos >= 0) {
                        if (nextPageBreak < 0 || (nextPageBreak > nextBreakPos && nextBreakPos > 0)) {
                            breakKind = 0;
                            breakPos = nextBreakPos;
                        } else {
                            breakKind = 1;
                            breakPos = nextPageBreak;
                        }
                    } else {
                        breakKind = -1;
                        breakPos = -1;
                    }
                }
            }

            // Nothing to place yet, for example right after a break consumed at the current
            // position; loop again.
            if (runEnd <= runStart || runEnd > textLength) {
                continue;
            }

            // Try to avoid breaking in the middle of trailing punctuation
            int rollback = runEnd;
            if (runEnd < textLength) {
                char ch = Character.toLowerCase(text.charAt(runEnd));
                // Skip trailing closing punctuation
                while (runEnd > runStart && ".,)]}:;'\"!?。，）：；’”！？"
                        .indexOf(new StringBuffer(String.valueOf(ch)).toString()) >= 0) {
                    runEnd--;
                    ch = Character.toLowerCase(text.charAt(runEnd));
                }
                // If the break lands inside a word, the end moves back to the word's start; a word
                // filling the whole line keeps the hard break.
                if (ch >= 'a' && ch <= 'z') {
                    // Shrink back to before a word (alphabetic sequence)
                    if (runEnd > runStart) {
                        ch = Character.toLowerCase(text.charAt(runEnd - 1));
                        while (ch >= 'a' && ch <= 'z') {
                            runEnd--;
                            if (runEnd <= runStart) {
                                runEnd = rollback;
                                break;
                            }
                            ch = Character.toLowerCase(text.charAt(runEnd - 1));
                        }
                    } else {
                        runEnd = rollback;
                    }
                } else if (ch >= '0' && ch <= '9') {
                    // Shrink back to before a number sequence
                    if (runEnd > runStart) {
                        ch = text.charAt(runEnd - 1);
                        while (ch >= '0' && ch <= '9') {
                            runEnd--;
                            if (runEnd <= runStart) {
                                runEnd = rollback;
                                break;
                            }
                            ch = text.charAt(runEnd - 1);
                        }
                    } else {
                        runEnd = rollback;
                    }
                }

            }

            // Try to avoid breaking right after an opening bracket
            if (runEnd > runStart) {
                char ch = text.charAt(runEnd - 1);
                // Opening brackets at the end of a line are pushed to the next line.
                while (runEnd > runStart && "([{'\"（‘“".indexOf(new StringBuffer(String.valueOf(ch)).toString()) >= 0) {
                    runEnd--;
                    if (runEnd <= runStart) break;
                    ch = text.charAt(runEnd - 1);
                }
            }

            if (runEnd == runStart) {
                // No better break point found, keep the original end
                runEnd = rollback;
            } else if (text.charAt(runStart) == ' ' && runStart < textLength - 1
                    && text.charAt(runStart + 1) != ' ') {
                runStart++;
            }
            lineRanges[lineCount << 1] = runStart;
            lineRanges[(lineCount << 1) + 1] = runEnd;
            runStart = runEnd;
            // Page p covers lines lineStartIndex[p] up to lineStartIndex[p + 1]; for example 5
            // lines at 3 per page give {0, 3, 5}.
            if (lineCount - lineStartIndex[lineIdx] >= linesPerPage) {
                ++lineIdx;
                lineStartIndex[lineIdx] = lineCount;
            }
            lineCount++;
        }

        // Trim arrays to the used size
        int[] trimmed = new int[lineCount << 1];
        System.arraycopy(lineRanges, 0, trimmed, 0, trimmed.length);
        lineRanges = trimmed;
        ++lineIdx;
        lineStartIndex[lineIdx] = lineCount;
        int[] trimmedStarts = new int[lineIdx + 1];
        System.arraycopy(lineStartIndex, 0, trimmedStarts, 0, trimmedStarts.length);
        lineStartIndex = trimmedStarts;
    }

    /** Adds a new colour start position to the colour run table. Grows arrays as needed. */
    private void addColorRun(int color, int startPos) {
        // Adjacent runs with the same colour are merged, so colorStops never holds two equal
        // neighbours.
        if (runCount <= 0 || colorStops[runCount - 1] != color) {
            if (runCount == colorStops.length) {
                // Grow colour stop array
                int[] oldStops = colorStops;
                colorStops = new int[oldStops.length + 5];
                // Arrays grow by 5 and new slots are filled with -1, the same as the initial
                // table.
                for (int i = colorStops.length - 1; i >= 0; --i) {
                    if (i >= oldStops.length) {
                        colorStops[i] = -1;
                    } else {
                        colorStops[i] = oldStops[i];
                    }
                }
                // Grow colour start position array
                int[] oldPos = colorStartPos;
                colorStartPos = new int[oldPos.length + 5];
                for (int i = colorStartPos.length - 1; i >= 0; --i) {
                    if (i >= oldPos.length) {
                        colorStartPos[i] = -1;
                    } else {
                        colorStartPos[i] = oldPos[i];
                    }
                }
            }
            colorStops[runCount] = color;
            colorStartPos[runCount] = startPos;
            ++runCount;
        }
    }

    /** Recalculates line metrics after font or dimensions change. */
    private void relayout() {
        maxLineWidth = width - 4;
        // Each line takes font height plus a 2 px gap, and the last line needs no gap; for example
        // height 22 with font height 8 gives 24 / 10 = 2 lines.
        linesPerPage = (height + 2) / (font.getHeight() + 2);
        if (text != null) {
            layoutLines();
        }
    }

    /** Sets the layout width and height and re-lays out the text if they changed. */
    public final void setBounds(int w, int h) {
        // Layout is recomputed only when a size really changes.
        if (width != w || height != h) {
            width = w;
            height = h;
            relayout();
        }
    }

    /** Sets the substitution string for {@code %k<idx>%}. */
    public final void setSubstitution(int idx, String value) {
        // Grows to idx + 1 and keeps earlier entries; values take effect only on the next setText.
        if (substitutions == null) {
            substitutions = new String[idx + 1];
        } else if (idx >= substitutions.length) {
            String[] replacement = new String[idx + 1];
            System.arraycopy(substitutions, 0, replacement, 0, substitutions.length);
            substitutions = replacement;
        }
        substitutions[idx] = value;
    }

    /** Sets the font and re-lays out the text if it changed. */
    public final void setFont(Font newFont) {
        if (font != newFont) {
            font = newFont;
            relayout();
        }
    }

    /** Draws the visible portion of the layout. */
    public final void paint(Graphics canvas, int offsetY) {
        canvas.setFont(font);
        // Line n is drawn at y = (fontHeight + 2) * n + offsetY.
        int firstLine = Math.max(0, (canvas.getClipY() - offsetY + 2) / (font.getHeight() + 2));
        if (firstLine < lineCount) {
            int endLine = Math.min(lineCount,
                    (canvas.getClipY() + canvas.getClipHeight() - offsetY + font.getHeight() + 1) / (font.getHeight() + 2));
            if (endLine >= 0) {
                if (-1 != scrollState) {
                    scrollState = -1;
                }
                // Find active colour run for the starting line
                currentRunIndex = runCount - 1;
                // Finds the last colour run starting at or before the first visible line; run 0
                // always starts at 0, so the search stops there.
                while (currentRunIndex >= 0 && colorStartPos[currentRunIndex] > lineRanges[firstLine << 1]) {
                    --currentRunIndex;
                }
                int activeColor = colorStops[currentRunIndex] != -1 ? colorStops[currentRunIndex] : defaultColor;
                canvas.setColor(activeColor);

                for (int line = firstLine; line < endLine; ++line) {
                    runStart = lineRanges[line << 1];
                    runEnd = lineRanges[(line << 1) + 1];
                    if (runStart < runEnd) {
                        cursorX = 2;
                        if (currentRunIndex + 1 < runCount
                                && colorStartPos[currentRunIndex + 1] - 1 < runStart) {
                            ++currentRunIndex;
                        }
                        // A line that crosses a colour change is drawn as separate segments, each
                        // one ending where the next run starts.
                        if (currentRunIndex + 1 < runCount && colorStartPos[currentRunIndex + 1] < runEnd) {
                            runLength = colorStartPos[currentRunIndex + 1] - runStart;
                        } else {
                            runLength = runEnd - runStart;
                        }
                        do {
                            if (colorStops[currentRunIndex] != -1) {
                                if (activeColor != colorStops[currentRunIndex]) {
                                    activeColor = colorStops[currentRunIndex];
                                    canvas.setColor(activeColor);
                                }
                            } else if (activeColor != defaultColor) {
                                activeColor = defaultColor;
                                canvas.setColor(activeColor);
                            }
                            runText = text.substring(runStart, runStart + runLength);
                            // cursorX starts at 2, so text begins 6 px from the left edge.
                            canvas.drawString(runText, cursorX + 4, (font.getHeight() + 2) * line + offsetY, 20);

                            if (runEnd - runStart - runLength <= 0) {
                                break;
                            }
                            cursorX += font.stringWidth(runText);
                            runStart += runLength;
                            if (currentRunIndex + 1 < runCount
                                    && colorStartPos[currentRunIndex + 1] - 1 < runStart) {
                                ++currentRunIndex;
                            }
                            if (currentRunIndex + 1 < runCount && colorStartPos[currentRunIndex + 1] < runEnd) {
                                runLength = colorStartPos[currentRunIndex + 1] - runStart;
                            } else {
                                runLength = runEnd - runStart;
                            }
                        } while (true);
                    }
                }
            }
        }
    }

    /** Sets the text content, performing substitution and parsing colour tags. */
    public final void setText(String str) {
        text = null;
        // str must not be null; after tags are removed the text must also be non-empty, since
        // layout reads its first character.
        text = substitute(str, substitutions);
        StringBuffer buf = new StringBuffer(text);
        // Run 0 always covers the text from position 0 in the default colour (-1).
        runCount = 1;
        colorStops = new int[5];
        colorStartPos = new int[5];

        for (int i = 4; i >= 0; --i) {
            if (i == 0) {
                colorStops[i] = -1;
                colorStartPos[i] = 0;
            } else {
                colorStops[i] = -1;
                colorStartPos[i] = -1;
            }
        }
        currentRunIndex = 0;

        // Parse colour escape sequences
        if (params != null) {
            int idx = text.indexOf(COLOR_TAG);
            while (idx >= 0) {
                int closeEnd = text.indexOf(CLOSE_ESCAPE, idx + 1);
                if (closeEnd < 0) break;
                if (closeEnd == idx + 2) {
                    // Empty %c%  — reset to default
                    addColorRun(-1, idx);
                    closeEnd++;
                    buf.delete(idx, closeEnd);
                    text = null;
                    text = buf.toString();
                } else {
                    try {
                        int paramIdx = Integer.parseInt(text.substring(idx + 2, closeEnd));
                        if (paramIdx < params.length) {
                            // The run start is the tag's position in the text with earlier tags
                            // already removed, so it lines up with the laid-out text.
                            addColorRun(params[paramIdx], idx);
                            buf.delete(idx, closeEnd + 1);
                            text = null;
                            text = buf.toString();
                        } else {
                            idx = closeEnd + 1;
                        }
                    } catch (NumberFormatException e) {
                        idx = closeEnd + 1;
                    }
                }
                if (idx < text.length()) {
                    idx = text.indexOf(COLOR_TAG, idx);
                } else {
                    idx = -1;
                }
            }
        }

        textLength = text.length();
        layoutLines();
        // paint changes this to -1 on its first draw after new text.
        scrollState = -2;
    }

    /** Sets the colour parameter array used for {@code %c#%} overrides. */
    public final void setParams(int[] p) {
        params = null;
        // New colours take effect only on the next setText.
        params = p;
    }

    /** Returns the total height of all laid-out text, in pixels. */
    public final int getContentHeight() {
        // The last line has no trailing 2 px gap; for example 3 lines with font height 8 give 28
        // px.
        return lineCount * (font.getHeight() + 2) - 2;
    }

    /** Sets the default text colour to 0x99CCCC; the argument is unused. */
    public final void resetDefaultColor(int idx) {
        defaultColor = 10079436;
    }
}
