import javax.microedition.lcdui.Graphics;

public final class AutoText {

    public AutoText() {
        if (fonts == null) {
            fonts = ResourceLoader.loadFrames(0x6000);
        }
        if (font == null) {
            font = FontRenderer.create(fonts);
        }
    }

    public static void drawWrapped(Graphics g, String s, String text, int x, int y, int w, int h, int bleh, int bleh2) {
        int k = h / BLAH - 2;
        if (k <= 0) {
            k = 1;
        }
        if (s != null) {
            font.drawString(g, s, 64, 20, Graphics.HCENTER | Graphics.TOP);
        }
        if (text == null) {
            return;
        }
        drawWrappedText(g, text, w, k, x, y, bleh2, bleh);
    }

    private static void drawWrappedText(Graphics g, String text, int w, int k, int x, int y, int font2, int bleh2) {
        int arrows = -1;
        try {
            char characters[] = text.toCharArray();
            int m1 = stringWidth(text, font2), m = text.length();
            int minusde[] = new int[m1 / w + 50];
            int widthal[] = new int[minusde.length - 1];
            minusde[0] = -1;

            int string_length = 0;
            //split to lines; '^' forces a line break
            for (int i = 0; i < m; i++) {
                if (characters[i] != ' ' && characters[i] != '^') {
                    string_length += (charWidth(characters[i], font2) + 1);
                }
                if (i == m - 1 || characters[i] == ' ' || characters[i] == '^') {
                    if (arrows == -1 || widthal[arrows] + string_length + 8 > w) {
                        arrows++;
                    } else {
                        widthal[arrows] += charWidth(characters[i], font2);
                    }
                    widthal[arrows] += string_length;
                    minusde[arrows + 1] = (i == m - 1) ? (i + 1) : i;
                    string_length = 0;
                    if (characters[i] == '^') {
                        characters[i] = ' ';
                        arrows++;
                    }
                }
            }
            if (bleh2 == (Graphics.HCENTER | Graphics.TOP)) {
                x += w / 2;
            }
            if (arrows > k) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                if (scrollOffset < arrows - k) {
                    g.drawImage(TerrorGame.arrowDown, 65, 115, Graphics.HCENTER | Graphics.TOP);
                }
                if (scrollOffset > 0) {
                    g.drawImage(TerrorGame.arrowUp, 55, 115, Graphics.HCENTER | Graphics.TOP);
                }
            }
            StringBuffer t = new StringBuffer(0);
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (arrows >= k && scrollOffset >= arrows - k) {
                scrollOffset = arrows - k;
            }
            for (int i = scrollOffset; i <= scrollOffset + k; i++) {
                if (i < arrows + 1 && i > -1) {
                    t.setLength(0);
                    t.insert(0, text.substring(minusde[i] + 1, minusde[i + 1]));
                    font.drawString(g, t.toString(), x, y + (i - scrollOffset) * BLAH, bleh2);
                }
            }
            g.setClip(0, 0, 128, 160);
        } catch (Exception e) {
            System.out.println(" exception in autoText " + e);
            return;
        }
    }

    private static int charWidth(char c, int i) {
        if (c > 32 && c < 127) {
            if (i == 0) {
                return charWidths[c - 33] + 1;
            }
            if (i == 1) {
                return charAdvance[c - 33] + 1;
            }
            if (i == 2) {
                return charWidths[c - 33] + 1;
            }
        } else {
            if (c == 32) {
                return 4;
            }
            if (c == 9) {
                return 8;
            }
        }
        return 0;
    }

    private static int stringWidth(String string, int i) {
        int m1 = 0, m = string.length();
        for (int j = 0; j < m; j++) {
            m1 += charWidth(string.charAt(j), i);
        }

        return m1;
    }

    public static void drawText(Graphics g, String string, int x, int y, int anchor) {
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
    final static int BLAH = 15;
    public static FontRenderer font;
    public static GlyphSet fonts[];
}
