/*
 * Each test builds engine objects directly, without the emulator: actors with sprite sets from
 * ResourceLoader, or a frame and glyphs made in place. The tests then check the results through
 * public fields and methods. update's return value marks whether the animation is still running,
 * which the tests use both as an assertion and as a loop condition.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules under the missions: animation steps and their end, hit boxes, the font's widths.
public class EngineTest {
    @Test
    public void animationStepsAdvanceWithTimeMoveTheActorAndHoldTheLastFrame() {
        Actor enemy = new Actor();
        enemy.spriteSet = ResourceLoader.loadSpriteSet(31744);
        enemy.setAnimation(5);
        // Time adds up across calls: 150 ms reaches frame 28 and 100 ms more reaches frame 29, the
        // last frame. Later updates return false and leave the index at 29.
        assertTrue(enemy.update(150));
        assertEquals(28, enemy.frameIndex());
        assertTrue(enemy.update(100));
        assertEquals(29, enemy.frameIndex());
        assertFalse(enemy.update(100));
        assertFalse(enemy.update(100));
        assertEquals(29, enemy.frameIndex());

        Actor player = new Actor();
        player.spriteSet = ResourceLoader.loadSpriteSet(30720);
        player.setAnimation(22);
        assertTrue(player.update(10));
        assertEquals(-5, player.y);
        // The step's horizontal speed is 4, and setDirection(2) mirrors it to -4.
        assertEquals(4, player.dx());
        player.setDirection(2);
        assertEquals(-4, player.dx());
        assertTrue(player.update(10));
        assertEquals(0, player.x);
        // The loop stops once update returns false. A finished animation then has dx 0 and no
        // longer changes y.
        while (player.update(40)) {
        }
        assertEquals(0, player.dx());
        int y = player.y;
        player.update(40);
        assertEquals(y, player.y);
    }

    @Test
    public void hitBoxesCoverTheFrameMirroredWithTheDirection() {
        Actor actor = new Actor();
        actor.spriteSet = ResourceLoader.loadSpriteSet(32768);
        // The single frame is 10 by 20 with offset -2,-20, so its box becomes x,y -2,-20 and WxH
        // 10,20.
        actor.spriteSet.frames = new GlyphSet[] {new GlyphSet(null, 0, 0, 10, 20, -2, -20)};
        actor.setAnimation(0);
        Shape[] boxes = Shape.ensureShapes(Shape.ensureShapes(null, 1), 4);
        assertNotNull(boxes[3]);
        assertEquals(1, actor.hitBoxCount());
        assertEquals(1, actor.fillHitBoxes(boxes, 0));
        assertEquals("x,y:-2,-20, WxH:10,20", boxes[0].toString());
        // Mirrored, the box's x becomes -(-2) - 10 = -8, so it spans x -8 to 2.
        actor.setDirection(2);
        actor.fillHitBoxes(boxes, 0);
        assertEquals(-8, boxes[0].x);
        Shape other = new Shape();
        other.x = 1;
        other.y = -5;
        other.width = other.height = 4;
        assertTrue(boxes[0].overlaps(other));
        // A shape starting at x 2 only touches the box's right edge, which does not count as
        // overlap.
        other.x = 2;
        assertFalse(boxes[0].overlaps(other));
    }

    @Test
    public void fontAdvancesAsAutoTextMeasures() {
        GlyphSet[] glyphs = new GlyphSet[94];
        for (int i = 0; i < glyphs.length; i++) {
            // There are 94 glyphs, one per printable ASCII character from '!' (33) to '~' (126),
            // so character c has index c - 33.
            glyphs[i] = new GlyphSet(null, 0, 0, AutoText.charWidths[i], 9, 0, 0);
        }
        FontRenderer font = FontRenderer.create(glyphs);
        // Each glyph advances by its width plus 1, and the space advances by 4.
        assertEquals(AutoText.charWidths['O' - 33] + 1 + AutoText.charWidths['k' - 33] + 1 + 4, font.stringWidth("Ok "));
    }
}
