/*
 * Holds a rectangle or oval with a position, size and optional colour, which can be drawn through
 * the sprite interface and tested for overlap with another shape. The overlap test depends on the
 * two kinds: two rectangles use an axis-aligned box check, a rectangle and an oval use a
 * circle-against-box check, and two ovals compare centre distances. Ovals are treated as circles
 * whose diameter is the width, so their height plays no part in overlap. `ensureShapes` keeps a
 * reusable array of shapes so callers can avoid allocating each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Shape extends Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    // 3: rectangle; 4: oval (treated as a circle in overlap tests)
    public int kind = 3;
    public boolean filled;
    public boolean colored;
    public int color;

   /**
    * Any kind other than 3 takes a circle path, and each circle's radius and centre come from its
    * width alone.
    */
   public final boolean overlaps(Shape other) {
      int radius;
      hit: {
         if(this.kind == 3) {
            if(other.kind == 3) {
               // The comparisons are strict, so shapes that only touch edges do not overlap: with
               // this at x 0, width 10 and other at x 10, the check 0 + 10 > 10 fails. A zero or
               // negative size on either shape also gives false.
               if(other.width + other.x > this.x && other.height + other.y > this.y && this.x + this.width > other.x && this.y + this.height > other.y && other.width > 0 && other.height > 0 && this.width > 0 && this.height > 0) {
                  break hit;
               }
            } else {
               // The radius is half the width, rounded down, and the centre is the corner plus the
               // radius, so width 9 gives radius 4 and centre x + 4.
               radius = other.width >> 1;
               return circleOverlapsRect(other.x + radius, other.y + radius, radius, this);
            }
         } else if(other.kind == 3) {
            radius = this.width >> 1;
            return circleOverlapsRect(this.x + radius, this.y + radius, radius, other);
         } else {
            radius = this.width >> 1;
            int centerX = this.x + radius;
            int centerY = this.y + radius;
            int otherRadius = other.width >> 1;
            return circlesOverlap(centerX, centerY, radius, other.x + otherRadius, other.y + otherRadius, otherRadius);
         }

         return false;
      }

      return true;
   }

   public final String toString() {
      return (new StringBuffer()).append("x,y:").append(this.x).append(",").append(this.y).append(", WxH:").append(this.width).append(",").append(this.height).toString();
   }

   /**
    * Moves the shape by the offset just for this draw and then restores it, so the stored position
    * is unchanged afterwards; the frame is ignored.
    */
   public final void draw(Graphics graphics, int dx, int dy, int frame) {
      this.x += dx;
      this.y += dy;
      this.drawShape(graphics);
      this.x -= dx;
      this.y -= dy;
   }

   private void drawShape(Graphics graphics) {
      // A shape with zero or negative width or height draws nothing.
      if(this.width > 0 && this.height > 0) {
         int previousColor = 0;
         if(this.colored) {
            // The caller's colour is saved here and restored after drawing, so a coloured shape
            // leaves the graphics colour unchanged.
            previousColor = graphics.getColor();
            graphics.setColor(this.color);
         }

         if(this.kind == 4) {
            if(this.filled) {
               // Arcs and outlined rectangles get width - 1 and height - 1, while filled
               // rectangles get the full size.
               graphics.fillArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
            } else {
               graphics.drawArc(this.x, this.y, this.width - 1, this.height - 1, 0, 360);
            }
         } else if(this.filled) {
            graphics.fillRect(this.x, this.y, this.width, this.height);
         } else {
            graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
         }

         if(this.colored) {
            graphics.setColor(previousColor);
         }
      }

   }

   /**
    * The offset is the shape's own position whatever the frame.
    */
   public final int getOffsetX(int frame) {
      return this.x;
   }

   public final int getOffsetY(int frame) {
      return this.y;
   }

   public final int getWidth(int frame) {
      return this.width;
   }

   public final int getHeight(int frame) {
      return this.height;
   }

   private static boolean circlesOverlap(int x1, int y1, int radius1, int x2, int y2, int radius2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      // Squared distances are compared so no square root is needed, and touching circles count as
      // overlapping: centres 10 apart with radii 4 and 6 give 100 <= 100.
      int distanceSquared = dx * dx + dy * dy;
      int radii = radius1 + radius2;
      return distanceSquared <= radii * radii;
   }

   private static boolean circleOverlapsRect(int centerX, int centerY, int radius, Shape rect) {
      int halfWidth = rect.width >> 1;
      int halfHeight = rect.height >> 1;
      // The distances from the box centre are taken as absolute values, so only one quadrant of
      // the box needs testing.
      int dx = Math.abs(centerX - rect.x - halfWidth);
      int dy = Math.abs(centerY - rect.y - halfHeight);
      // Beyond half-size plus radius on either axis there is no overlap. If the centre lies within
      // the box's span on either axis, it overlaps. Otherwise the nearest corner decides: for a
      // half-size of 5, radius 3 and dx = dy = 7, the corner gap 2,2 gives 8 <= 9, so it overlaps.
      if(dx > halfWidth + radius) {
         return false;
      } else if(dy > halfHeight + radius) {
         return false;
      } else if(dx <= halfWidth) {
         return true;
      } else if(dy <= halfHeight) {
         return true;
      } else {
         int cornerX = dx - halfWidth;
         int cornerY = dy - halfHeight;
         return cornerX * cornerX + cornerY * cornerY <= radius * radius;
      }
   }

   /**
    * Returns the given array unchanged if it can hold `count` shapes. A null or too-short array is
    * replaced by a new one of at least 4 freshly created shapes, and the old shapes are not
    * carried over.
    */
   public static Shape[] ensureShapes(Shape[] shapes, int count) {
      if(shapes == null || shapes.length < count) {
         shapes = new Shape[Math.max(4, count)];

         for(int i = 0; i < shapes.length; ++i) {
            shapes[i] = new Shape();
         }
      }

      return shapes;
   }
}
