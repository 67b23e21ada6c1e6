import javax.microedition.lcdui.Graphics;

// A bitmap font of the 94 printable characters '!' to '~'; each advances by its glyph's width
// and a pixel, a space by 4, as AutoText measures them.
public final class FontRenderer {
    private final GlyphSet[] glyphs;

    private FontRenderer(GlyphSet[] glyphs) {
        this.glyphs = glyphs;
    }

    public static FontRenderer create(GlyphSet[] glyphs) {
        return new FontRenderer(glyphs);
    }

    private GlyphSet glyph(char c) {
        return c > ' ' && c - '!' < glyphs.length ? glyphs[c - '!'] : null;
    }

    private int advance(char c) {
        GlyphSet glyph = glyph(c);
        if (glyph != null) {
            return glyph.width(0) + 1;
        }
        return c == ' ' ? 4 : c == '\t' ? 8 : 0;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    // anchor: Graphics anchor bits; no horizontal bit means LEFT, no vertical bit TOP
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int height = glyphs[0].height(0);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            GlyphSet glyph = glyph(c);
            if (glyph != null) {
                glyph.draw(g, x, y, 0);
            }
            x += advance(c);
        }
    }
}
