import javax.microedition.lcdui.Graphics;

// Something that plays a SpriteSet's animations at (x, y), the centre of its feet.
// While an animation plays, each update (a tick) moves the actor by its step's dx, dy and
// passes to the next step at most once, when the step's time is up, so a move covers the same
// ground at any frame rate; at its end the last frame stays and update returns false.
public final class Actor {
    public SpriteSet spriteSet;
    public int anim;
    // a Sprite transform: 0 as drawn (facing right), 2 mirrored
    public int direction;
    public int x;
    public int y;
    public short tilt;
    private int step;
    private int time;
    private boolean playing;

    public void setAnimation(int n) {
        anim = n;
        step = 0;
        time = 0;
        playing = true;
        tilt = value(4);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    private short value(int field) {
        return spriteSet.animations[anim][step * SpriteSet.STEP + field];
    }

    public boolean update(int delta) {
        if (!playing) {
            return false;
        }
        x += dx();
        y += dy();
        time += delta;
        if (time >= value(1)) {
            time = 0;
            if (step == spriteSet.animations[anim].length / SpriteSet.STEP - 1) {
                playing = false;
            } else {
                step++;
            }
        }
        tilt = value(4);
        return playing;
    }

    public int dx() {
        if (!playing) {
            return 0;
        }
        return (direction & 2) != 0 ? -value(2) : value(2);
    }

    public int dy() {
        return playing ? value(3) : 0;
    }

    public int frameIndex() {
        return value(0);
    }

    public GlyphSet currentFrame() {
        return spriteSet.frames[frameIndex()];
    }

    public void paint(Graphics g, int dx, int dy, int flags) {
        currentFrame().draw(g, x + dx, y + dy, direction);
    }

    public void paint(Graphics g) {
        paint(g, 0, 0, 0);
    }

    public int hitBoxCount() {
        return spriteSet.frames == null ? 0 : 1;
    }

    // the box the current frame covers, relative to (x, y)
    public int fillHitBoxes(Shape[] shapes, int f) {
        GlyphSet frame = currentFrame();
        Shape box = shapes[0];
        box.kind = 3;
        box.x = frame.getOffsetX(direction);
        box.y = frame.getOffsetY(direction);
        box.width = frame.width(direction);
        box.height = frame.height(direction);
        return 1;
    }
}
