// The frames of an actor and the animations it plays: each animation is a list of steps.
public final class SpriteSet {
    // a step: frame, duration in ms, dx, dy, tilt
    static final int STEP = 5;

    public GlyphSet[] frames;
    final short[][] animations;

    SpriteSet(short[][] animations) {
        this.animations = animations;
    }
}
