/*
 * Draws text with a shared bitmap font, wrapping a string into lines that fit a width and showing
 * one scrollable page of them. The constructor fills the static font fields that every static draw
 * method uses, so an instance must exist before any drawing. drawWrapped sizes the page, then
 * drawWrappedText measures words with charWidth, records line ends, clamps the shared scrollOffset
 * and draws the visible lines and arrows.
 */
import javax.microedition.lcdui.Graphics;

public final class AutoText {

    public AutoText() {
        // Both are static, so later instances reuse the loaded glyphs and font instead of loading
        // them again.
        if (fonts == null) {
            fonts = ResourceLoader.loadFrames(0x6000);
        }
        if (font == null) {
            font = FontRenderer.create(fonts);
        }
    }

    public static void drawWrapped(Graphics g, String title, String text, int x, int y, int w, int h, int anchor, int widthTable) {
        // Two line heights are held back: h=120 gives 120/15-2 = 6, and anything under 1 is raised
        // to 1.
        int pageLines = h / LINE_HEIGHT - 2;
        if (pageLines <= 0) {
            pageLines = 1;
        }
        if (title != null) {
            // The title goes at a fixed point, independent of x, y, w and h.
            font.drawString(g, title, 64, 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (text == null) {
            return;
        }
        drawWrappedText(g, text, w, pageLines, x, y, widthTable, anchor);
    }

    private static void drawWrappedText(Graphics g, String text, int w, int pageLines, int x, int y, int widthTable, int anchor) {
        int lastLine = -1;
        try {
            char characters[] = text.toCharArray();
            int textWidth = stringWidth(text, widthTable), length = text.length();
            int lineEnds[] = new int[textWidth / w + 50];
            int lineWidths[] = new int[lineEnds.length - 1];
            lineEnds[0] = -1;

            int wordWidth = 0;
            //split to lines; '^' forces a line break
            for (int i = 0; i < length; i++) {
                if (characters[i] != ' ' && characters[i] != '^') {
                    wordWidth += (charWidth(characters[i], widthTable) + 1);
                }
                if (i == length - 1 || characters[i] == ' ' || characters[i] == '^') {
                    // A word starts a new line if it is the first word or would bring the line
                    // within 8 pixels of w; otherwise the delimiter's width is counted as well.
                    if (lastLine == -1 || lineWidths[lastLine] + wordWidth + 8 > w) {
                        lastLine++;
                    } else {
                        lineWidths[lastLine] += charWidth(characters[i], widthTable);
                    }
                    lineWidths[lastLine] += wordWidth;
                    // The end is exclusive, which drops the delimiter from the line; at the end of
                    // the text it moves past the last character so that character is kept.
                    lineEnds[lastLine + 1] = (i == length - 1) ? (i + 1) : i;
                    wordWidth = 0;
                    if (characters[i] == '^') {
                        characters[i] = ' ';
                        // A '^' closes the line; the next word then meets an empty line of width
                        // 0.
                        lastLine++;
                    }
                }
            }
            if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                x += w / 2;
            }
            // Arrows appear only when the lines exceed one page: down while lines remain below, up
            // once scrolled.
            if (lastLine > pageLines) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                if (scrollOffset < lastLine - pageLines) {
                    g.drawImage(TerrorGame.arrowDown, 65, 115, Graphics.HCENTER | Graphics.TOP);
                }
                if (scrollOffset > 0) {
                    g.drawImage(TerrorGame.arrowUp, 55, 115, Graphics.HCENTER | Graphics.TOP);
                }
            }
            StringBuffer line = new StringBuffer(0);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (lastLine >= pageLines && scrollOffset >= lastLine - pageLines) {
                scrollOffset = lastLine - pageLines;
            }
            for (int i = scrollOffset; i <= scrollOffset + pageLines; i++) {
                if (i < lastLine + 1 && i > -1) {
                    line.setLength(0);
                    line.insert(0, text.substring(lineEnds[i] + 1, lineEnds[i + 1]));
                    font.drawString(g, line.toString(), x, y + (i - scrollOffset) * LINE_HEIGHT, anchor);
                }
            }
            g.setClip(0, 0, 128, 160);
        } catch (Exception e) {
            System.out.println(" exception in autoText " + e);
            return;
        }
    }

    private static int charWidth(char c, int widthTable) {
        if (c > 32 && c < 127) {
            // Tables 0 and 2 both use charWidths and table 1 uses charAdvance, indexed by c-33.
            // Any other table number gives 0 for these characters.
            if (widthTable == 0) {
                return charWidths[c - 33] + 1;
            }
            if (widthTable == 1) {
                return charAdvance[c - 33] + 1;
            }
            if (widthTable == 2) {
                return charWidths[c - 33] + 1;
            }
        } else {
            // A space counts 4 and a tab 8; any other control or non-ASCII character measures 0.
            if (c == 32) {
                return 4;
            }
            if (c == 9) {
                return 8;
            }
        }
        return 0;
    }

    private static int stringWidth(String string, int widthTable) {
        int width = 0, length = string.length();
        for (int j = 0; j < length; j++) {
            width += charWidth(string.charAt(j), widthTable);
        }

        return width;
    }

    public static void drawText(Graphics g, String string, int x, int y, int anchor) {
        // Only anchors 0, 1 and 2 draw; any other value draws nothing.
        if (anchor == 0) {
            font.drawString(g, string, x, y, anchor);
        }
        if (anchor == 1) {
            font.drawString(g, string, x, y, anchor);
        }
        if (anchor == 2) {
            font.drawString(g, string, x, y, anchor);
        }
    }
    static public int scrollOffset = 0;
    static public final byte charAdvance[] = {5, 7, 10, 9, 15, 10, 4, 7, 7, 9, 10, 4, 6, 4, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 10, 10, 10, 7, 12, 9, 9, 9, 10, 8, 8, 10, 10, 6, 7, 9, 8, 11, 10, 11, 9, 11, 9, 8, 8, 10, 9, 14, 9, 10, 8, 6, 8, 6, 10, 9, 9, 8, 8, 8, 8, 8, 6, 8, 8, 4, 5, 8, 4, 12, 8, 8, 8, 8, 6, 7, 6, 8, 8, 12, 8, 8, 7, 9, 6, 9, 10};
    public final static byte charWidths[] = {1, 3, 7, 5, 8, 5, 1, 2, 2, 6, 5, 2, 3, 1, 4, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 1, 2, 4, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 4, 3, 5, 5, 2, 4, 4, 4, 4, 4, 4, 4, 4, 1, 3, 4, 1, 5, 4, 4, 4, 4, 3, 5, 4, 4, 5, 5, 5, 4, 4, 4, 1, 4, 5};
    final static int LINE_HEIGHT = 15;
    public static FontRenderer font;
    public static GlyphSet fonts[];
}
