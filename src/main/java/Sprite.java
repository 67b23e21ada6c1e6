import javax.microedition.lcdui.Graphics;

// Anything TiledBackground can place: drawn at an anchor point with a Sprite transform
// (0 as it is, 2 mirrored), covering the box at the offsets and size it reports.
public abstract class Sprite {
    public abstract void draw(Graphics graphics, int x, int y, int frame);

    public abstract int getOffsetX(int frame);

    public abstract int getOffsetY(int frame);

    public abstract int getWidth(int frame);

    public abstract int getHeight(int frame);
}
