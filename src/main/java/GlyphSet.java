import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One frame or glyph: a region of a sheet image and its offset from the anchor point
// (actors are anchored at the centre of their feet, glyphs at their top left).
public final class GlyphSet extends Sprite {
    private final Image image;
    private final int sx;
    private final int sy;
    private final int w;
    private final int h;
    private final int ox;
    private final int oy;

    public GlyphSet(Image image, int sx, int sy, int w, int h, int ox, int oy) {
        this.image = image;
        this.sx = sx;
        this.sy = sy;
        this.w = w;
        this.h = h;
        this.ox = ox;
        this.oy = oy;
    }

    public int width(int direction) {
        return w;
    }

    public int height(int direction) {
        return h;
    }

    public void draw(Graphics graphics, int x, int y, int frame) {
        graphics.drawRegion(image, sx, sy, w, h, frame, x + getOffsetX(frame), y + getOffsetY(frame),
                Graphics.TOP | Graphics.LEFT);
    }

    // a mirrored frame (transforms 2 and 3) hangs the other way from its anchor
    public int getOffsetX(int frame) {
        return (frame & 2) != 0 ? -ox - w : ox;
    }

    public int getOffsetY(int frame) {
        return oy;
    }

    public int getWidth(int frame) {
        return width(frame);
    }

    public int getHeight(int frame) {
        return height(frame);
    }
}
