/*
 * Keeps a view-sized image as a wrap-around ring holding the scrolling world, and repaints into it
 * only the strips uncovered since the last scroll. `paint` then copies the ring to the screen in
 * up to four pieces. Each strip is painted by clipping the buffer, drawing the map's tiles from a
 * sheet cut into equal cells, and then drawing the sprites registered with `addSprite`, found
 * through position-sorted keys. `setTileMap` must come before `setTile`, and `resetSprites` with a
 * positive capacity before `addSprite`. Both `setTile` and `resetSprites` make the next paint
 * redraw the whole view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
   public static TiledBackground create(int viewWidth, int viewHeight) {
      // Creates a buffered, drawing (not headless) background whose buffer is exactly one view in
      // size.
      return new TiledBackground(true, false, false, viewWidth, viewHeight);
   }

   private TiledBackground(boolean hasBuffer, boolean headless, boolean offscreen, int viewWidth, int viewHeight) {
      this.hasBuffer = hasBuffer;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      if(hasBuffer && this.buffer == null) {
         this.buffer = GameCanvas.createBuffer(viewWidth, viewHeight, offscreen, 0);
         this.bufferGraphics = this.buffer.getGraphics();
      }

      this.offscreenOnly = hasBuffer && offscreen;
      this.headless = headless;
   }

   public final void setScroll(int scrollX, int scrollY) {
      this.scrollX = scrollX;
      this.scrollY = scrollY;
   }

   /**
    * Without a buffer nothing is painted.
    */
   public final void paint(Graphics graphics) {
      if(this.hasBuffer) {
         this.paintScrolled(graphics);
      }
   }

   private void paintScrolled(Graphics graphics) {
      // The buffer is brought up to date before it is copied, so newly exposed strips appear in
      // the same paint.
      this.updateScroll();
      this.paintWrapped(graphics);
   }

   // The buffer is used as a wrap-around ring, so it is blitted in up to four pieces.
   private void paintWrapped(Graphics graphics) {
      // A world point with coordinates px,py is kept at buffer position px mod viewWidth, py mod
      // viewHeight. For viewWidth 100 and scrollX 250, offsetX is 50: buffer columns 50 to 99 go
      // to screen x 0, and columns 0 to 49 go to screen x 50.
      int offsetX = this.scrollX % this.viewWidth;
      int offsetY = this.scrollY % this.viewHeight;
      int lowerHeight = this.viewHeight - offsetY;
      int rightWidth = this.viewWidth - offsetX;
      if(offsetX == 0) {
         if(offsetY == 0) {
            GameCanvas.paintImageRegion(this.buffer, 0, 0, this.viewWidth, this.viewHeight, graphics, 0, 0);
         } else {
            GameCanvas.paintImageRegion(this.buffer, 0, offsetY, this.viewWidth, lowerHeight, graphics, 0, 0);
            GameCanvas.paintImageRegion(this.buffer, 0, 0, this.viewWidth, offsetY, graphics, 0, lowerHeight);
         }
      } else if(offsetY == 0) {
         GameCanvas.paintImageRegion(this.buffer, offsetX, 0, rightWidth, this.viewHeight, graphics, 0, 0);
         GameCanvas.paintImageRegion(this.buffer, 0, 0, offsetX, this.viewHeight, graphics, rightWidth, 0);
      } else {
         GameCanvas.paintImageRegion(this.buffer, offsetX, offsetY, rightWidth, lowerHeight, graphics, 0, 0);
         GameCanvas.paintImageRegion(this.buffer, 0, offsetY, offsetX, lowerHeight, graphics, rightWidth, 0);
         GameCanvas.paintImageRegion(this.buffer, offsetX, 0, rightWidth, offsetY, graphics, 0, lowerHeight);
         GameCanvas.paintImageRegion(this.buffer, 0, 0, offsetX, offsetY, graphics, rightWidth, lowerHeight);
      }

   }

   // Repaints only the strips of the buffer that became visible since the last scroll position.
   private void updateScroll() {
      // After a tile or sprite reset, the last position is set one whole view up and left, so both
      // strip sizes clamp to the full view and the full repaint below runs.
      if(this.scrollDirty) {
         this.scrollDirty = false;
         this.lastScrollX = this.scrollX - this.viewWidth;
         this.lastScrollY = this.scrollY - this.viewHeight;
      }

      if(this.lastScrollX != this.scrollX || this.lastScrollY != this.scrollY) {
         int stripX = this.scrollX;
         // The strip is as wide as the scroll step, capped at the view. Scrolling right exposes it
         // at the view's right edge, otherwise at the left. With viewWidth 100 and scrolling from
         // 40 to 50, the strip is 10 wide at world x 140.
         int stripWidth = Math.min(this.viewWidth, Math.abs(this.lastScrollX - this.scrollX));
         if(this.lastScrollX < this.scrollX) {
            stripX += this.viewWidth - stripWidth;
         }

         this.lastScrollX = this.scrollX;
         int stripY = this.scrollY;
         int stripHeight = Math.min(this.viewHeight, Math.abs(this.lastScrollY - this.scrollY));
         if(this.lastScrollY < this.scrollY) {
            stripY += this.viewHeight - stripHeight;
         }

         this.lastScrollY = this.scrollY;
         // A jump of a full view or more on both axes repaints the view once instead of as two
         // strips.
         if(stripWidth == this.viewWidth && stripHeight == this.viewHeight) {
            this.paintCells(this.scrollX, this.scrollY, stripWidth, stripHeight);
            return;
         }

         // The column strip spans the full view height and the row strip the full width, so the
         // corner where they meet is painted twice.
         if(stripWidth > 0) {
            this.paintCells(stripX, this.scrollY, stripWidth, this.viewHeight);
         }

         if(stripHeight > 0) {
            this.paintCells(this.scrollX, stripY, this.viewWidth, stripHeight);
            return;
         }
      }

   }

   private void paintCells(int x, int y, int width, int height) {
      // Maps a world rectangle into the ring and splits it where it runs past the buffer's right
      // or bottom edge, wrapping the rest to 0. With viewWidth 100, x 195 and width 10, bufferX is
      // 95 and the overflow is 5: five columns go at buffer x 95 for world x 195, and five at
      // buffer x 0 for world x 200.
      int bufferX = x % this.viewWidth;
      int bufferY = y % this.viewHeight;
      int overflowX = bufferX + width - this.viewWidth;
      int overflowY = bufferY + height - this.viewHeight;
      if(overflowX <= 0) {
         if(overflowY <= 0) {
            this.paintClipped(this.bufferGraphics, x, y, bufferX, bufferY, width, height);
         } else {
            int firstHeight = height - overflowY;
            this.paintClipped(this.bufferGraphics, x, y, bufferX, bufferY, width, firstHeight);
            this.paintClipped(this.bufferGraphics, x, y + firstHeight, bufferX, 0, width, overflowY);
         }
      } else {
         int firstWidth = width - overflowX;
         if(overflowY <= 0) {
            this.paintClipped(this.bufferGraphics, x, y, bufferX, bufferY, firstWidth, height);
            this.paintClipped(this.bufferGraphics, x + firstWidth, y, 0, bufferY, overflowX, height);
         } else {
            int firstHeight = height - overflowY;
            // When both edges are crossed, the four pieces are top-left, bottom-left, bottom-right
            // and top-right.
            this.paintClipped(this.bufferGraphics, x, y, bufferX, bufferY, firstWidth, firstHeight);
            this.paintClipped(this.bufferGraphics, x, y + firstHeight, bufferX, 0, firstWidth, overflowY);
            this.paintClipped(this.bufferGraphics, x + firstWidth, y + firstHeight, 0, 0, overflowX, overflowY);
            this.paintClipped(this.bufferGraphics, x + firstWidth, y, 0, bufferY, overflowX, firstHeight);
         }
      }
   }

   /**
    * `x` and `y` are the world coordinates of the clip's top-left corner. The clip keeps tile and
    * sprite drawing inside this buffer rectangle, and it stays set on the buffer graphics after
    * this returns.
    */
   private void paintClipped(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      if(!this.hidden) {
         if(this.tileIndices != null) {
            this.drawTileRegion(graphics, x, y, clipX, clipY, clipWidth, clipHeight);
         }

         if(this.spriteCount > 0) {
            this.paintSprites(x, y, clipX, clipY, clipWidth, clipHeight, graphics);
         }
      }

   }

   // Walks the covered cells from the bottom-right one backwards, trimming the border cells.
   private void drawTileRegion(Graphics graphics, int x, int y, int destX, int destY, int width, int height) {
      // Finds the covered cells. With cellWidth 16, x 20 and width 30, the last column is 49 / 16
      // = 3 and the first is 1, so columnSpan is 2 and startX is 4.
      int lastColumn = (x + width - 1) / this.cellWidth;
      int columnSpan = lastColumn - x / this.cellWidth;
      int lastRow = (y + height - 1) / this.cellHeight;
      int index = lastColumn + lastRow * this.columns;
      int rowSpan = lastRow - y / this.cellHeight;
      int startX = x % this.cellWidth;
      int startY = y % this.cellHeight;
      int cutLeft = startX;
      int cutTop = startY;
      // Java's % keeps the dividend's sign, so a negative result is lifted by one cell to get the
      // pixels of the last cell that lie past the region. For startX 4 and width 30, -34 % 16 is
      // -2, giving 14, and 48 - 4 - 14 = 30.
      int cutRight = -(startX + width) % this.cellWidth;
      if(cutRight < 0) {
         cutRight += this.cellWidth;
      }

      int cutBottom;
      if((cutBottom = -(startY + height) % this.cellHeight) < 0) {
         cutBottom += this.cellHeight;
      }

      // Starts at the bottom-right cell's left and top edges in buffer coordinates; destX - startX
      // is where the first, partly clipped cell begins.
      int drawX = destX - startX + this.cellWidth * columnSpan;
      int drawY = destY - startY + this.cellHeight * rowSpan;

      for(int row = rowSpan; row >= 0; --row) {
         for(int column = columnSpan; column >= 0; --column) {
            short cell;
            int tile;
            // The low 12 bits hold the tile number: 0 is an empty cell and n draws sheet tile n -
            // 1. The index is decremented for every cell, empty or not.
            if((tile = (cell = this.tileIndices[index--]) & 4095) > 0) {
               --tile;
               int left = 0;
               int top = 0;
               int right = 0;
               int bottom = 0;
               int sourceWidth;
               // Only border cells are trimmed. Drawing at drawX + left keeps the remaining pixels
               // where the full cell would put them.
               if(column == 0) {
                  left = cutLeft;
               }

               if(column == columnSpan) {
                  right = cutRight;
               }

               if(row == 0) {
                  top = cutTop;
               }

               if(row == rowSpan) {
                  bottom = cutBottom;
               }

               // In headless mode no sheet or source tables exist, so nothing is drawn.
               if(!this.headless) {
                  sourceWidth = this.cellWidth - left - right;
                  int sourceHeight = this.cellHeight - top - bottom;
                  graphics.drawRegion(this.tileSheet, this.tileSrcX[tile] + left, this.tileSrcY[tile] + top, sourceWidth, sourceHeight, 0, drawX + left, drawY + top, Graphics.TOP | Graphics.LEFT);
               }
            }

            drawX -= this.cellWidth;
         }

         // A row walk moves the index back columnSpan + 1 cells. Adding that back returns to the
         // row's last covered column, and subtracting `columns` moves up one row. `drawX` is reset
         // the same way.
         index += 1 + columnSpan - this.columns;
         drawX += this.cellWidth * (columnSpan + 1);
         drawY -= this.cellHeight;
      }

   }

   /**
    * Cuts the sheet row by row, left to right, into cells, so on a 64x32 sheet with 16x16 cells
    * there are 8 tiles and tile 5 starts at 16,16. Every map entry starts at 0, which draws
    * nothing.
    */
   public final void setTileMap(int columns, int rows, Image sheet, int cellWidth, int cellHeight) {
      int sheetWidth = sheet.getWidth();
      int sheetHeight = sheet.getHeight();
      this.clearTileMap();
      this.columns = columns;
      this.tileIndices = new short[columns * rows];
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      int tileCount = (sheetWidth / this.cellWidth) * (sheetHeight / this.cellHeight);
      int maxX = sheetWidth - this.cellWidth;
      int maxY = sheetHeight - this.cellHeight;
      // Headless instances keep the index map but no sheet or source positions.
      if(this.headless) return;
      else {
         this.tileSheet = sheet;
         this.tileSrcX = new char[tileCount];
         this.tileSrcY = new char[tileCount];
         int tile = 0;

         for(int sourceY = 0; sourceY <= maxY; sourceY += this.cellHeight) {
            for(int sourceX = 0; sourceX <= maxX; sourceX += this.cellWidth) {
               this.tileSrcX[tile] = (char)sourceX;
               this.tileSrcY[tile] = (char)sourceY;
               ++tile;
            }
         }
      }
   }

   public final void clearTileMap() {
      this.tileIndices = null;
      if(this.headless) return;
      else {
         this.tileSheet = null;
         this.tileSrcX = null;
         this.tileSrcY = null;
      }
   }

   public final void setTile(int column, int row, int tile) {
      // The value is stored as given, so a caller passes the sheet tile number plus one, or 0 for
      // an empty cell. The next paint redraws the whole view.
      this.tileIndices[row * this.columns + column] = (short)tile;
      this.scrollDirty = true;
   }

   /**
    * Drops all sprites. A capacity of 0 or less leaves every array null, so `addSprite` cannot be
    * used until a positive reset.
    */
   public final void resetSprites(int capacity, boolean sortByY) {
      this.spriteCount = 0;
      this.sprites = null;
      this.spriteOffX = null;
      this.spriteOffY = null;
      this.spriteW = null;
      this.spriteH = null;
      this.spriteX = null;
      this.spriteY = null;
      this.spriteFrame = null;
      this.sortKeys = null;
      this.maxSpriteSize = 0;
      this.sortDirty = true;
      this.visibleSprites = null;
      this.scrollDirty = true;
      if(capacity > 0) {
         this.sortByY = sortByY;
         this.sprites = new Sprite[capacity];
         this.spriteOffX = new short[capacity];
         this.spriteOffY = new short[capacity];
         this.spriteW = new short[capacity];
         this.spriteH = new short[capacity];
         this.spriteX = new short[capacity];
         this.spriteY = new short[capacity];
         this.spriteFrame = new byte[capacity];
         this.sortKeys = new int[capacity];
         this.visibleSprites = new int[capacity];
      }

   }

   /**
    * Records the sprite's bounds for this frame as shorts and its frame as the low two bits. At
    * most `capacity` sprites fit before the arrays overflow, and at most 65536 can be told apart
    * by their key.
    */
   public final void addSprite(Sprite sprite, int x, int y, int frame) {
      int offsetX = sprite.getOffsetX(frame);
      int offsetY = sprite.getOffsetY(frame);
      int width = sprite.getWidth(frame);
      int height = sprite.getHeight(frame);
      int left = x + offsetX;
      int top = y + offsetY;
      this.sprites[this.spriteCount] = sprite;
      this.spriteOffX[this.spriteCount] = (short)offsetX;
      this.spriteOffY[this.spriteCount] = (short)offsetY;
      this.spriteW[this.spriteCount] = (short)width;
      this.spriteH[this.spriteCount] = (short)height;
      this.spriteX[this.spriteCount] = (short)left;
      this.spriteY[this.spriteCount] = (short)top;
      this.spriteFrame[this.spriteCount] = (byte)(frame & 3);
      // sort key: position in the high 16 bits, sprite index in the low 16 bits
      this.sortKeys[this.spriteCount] = (this.sortByY ? top : left) << 16 | this.spriteCount;
      // The largest size along the sort axis tells `paintSprites` how far before a strip a sprite
      // can start and still reach into it.
      this.maxSpriteSize = Math.max(this.maxSpriteSize, this.sortByY ? height : width);
      ++this.spriteCount;
   }

   private void paintSprites(int x, int y, int clipX, int clipY, int width, int height, Graphics graphics) {
      if(this.sortDirty) {
         // Keys are sorted on the first paint after `resetSprites`.
         GameCanvas.sortIndices(this.sortKeys, this.spriteCount);
         this.sortDirty = false;
      }

      int right = x + width;
      int bottom = y + height;
      int limit = this.sortByY ? bottom : right;
      int visibleCount = 0;
      // Any sprite starting more than `maxSpriteSize` before the strip cannot reach it. For y 100
      // and a largest sprite of 32, the search starts at the key 68 << 16. The loop stops at the
      // first key positioned at or past the strip's far edge.
      int startKey = ((this.sortByY ? y : x) - this.maxSpriteSize) << 16;
      int key;

      for(int i = GameCanvas.lowerBound(this.sortKeys, this.spriteCount - 1, startKey); i < this.spriteCount && (key = this.sortKeys[i]) >> 16 < limit; ++i) {
         int index = key & 0xffff;
         short left = this.spriteX[index];
         short top = this.spriteY[index];
         // The sort covers only one axis, so the full rectangle test drops sprites that miss the
         // strip on the other axis.
         if(left < right && top < bottom && x < left + this.spriteW[index] && y < top + this.spriteH[index]) {
            this.visibleSprites[visibleCount++] = index;
         }
      }

      // Sorting the plain indices puts the visible sprites back in the order they were added, so
      // later sprites draw over earlier ones.
      GameCanvas.sortIndices(this.visibleSprites, visibleCount);
      // The shift turns world coordinates into buffer coordinates. Each sprite receives its stored
      // top-left minus its offset, which is the position given to `addSprite`.
      int shiftX = x - clipX;
      int shiftY = y - clipY;

      for(int i = 0; i < visibleCount; ++i) {
         int index = this.visibleSprites[i];
         this.sprites[index].draw(graphics, this.spriteX[index] - this.spriteOffX[index] - shiftX, this.spriteY[index] - this.spriteOffY[index] - shiftY, this.spriteFrame[index]);
      }

   }

   private final boolean hasBuffer;
   private final int viewWidth;
   private final int viewHeight;
   private final boolean offscreenOnly;
   private final boolean headless;
   public int scrollX;
   public int scrollY;
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * These hold the scroll position at the last buffer update and are compared with `scrollX` and
    * `scrollY` to find new strips.
    */
   private int lastScrollX;
   private int lastScrollY;
   /**
    * When set, the next paint redraws the whole view.
    */
   private boolean scrollDirty;
   private int columns;
   /**
    * Row-major, with `columns` entries per row.
    */
   private short[] tileIndices;
   private Image tileSheet;
   private char[] tileSrcX;
   private char[] tileSrcY;
   private int cellWidth;
   private int cellHeight;
   private int spriteCount;
   private Sprite[] sprites;
   private short[] spriteOffX;
   private short[] spriteOffY;
   private short[] spriteW;
   private short[] spriteH;
   private short[] spriteX;
   private short[] spriteY;
   private byte[] spriteFrame;
   private int[] sortKeys;
   private int maxSpriteSize;
   private boolean sortDirty;
   private boolean sortByY;
   private int[] visibleSprites;
   private boolean hidden;
}
