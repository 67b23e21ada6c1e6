/*
 * Runs the game on its own thread, which onLifecycle(0) starts and which showNotify triggers the
 * first time the canvas is shown. Each pass of the loop measures frameTime, then step() ticks the
 * game, draws it into an off-screen image and has paint copy that image to the screen. Key events
 * arrive on the UI thread and are recorded under a lock on the down array; updateKeys copies them
 * into the pressed and held arrays that the game reads. loadLevel reads a bank entry as a bit
 * stream, one section byte at a time, and calls the abstract callbacks in the order the data lays
 * out until section 0 appears.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The game loop under TerrorGame: it ticks and paints the game into a frame buffer, latches
// the keys once a tick, and reads the levels, handing what it reads to the level callbacks.
public abstract class BaseCanvas extends GameCanvas implements Runnable {
    // level sections; any other number is the game's own, read in onSectionStart
    public static final int SECTION_END = 0;
    public static final int SECTION_TILES = 1;
    public static final int SECTION_MAP = 2;
    public static final int SECTION_OBJECTS = 3;

    /**
     * Static and set by each constructor, so screenWidth and screenHeight return 0 until a canvas
     * has been built.
     */
    private static int width;
    private static int height;

    public int frameTime;
    private final Image frame;
    private Thread loop;
    /**
     * Volatile because lifecycle calls write it on one thread while the loop thread reads it.
     */
    private volatile boolean running;

    // key states by byte code: down now, went down since the last tick, and as latched for this tick
    private final boolean[] down = new boolean[32];
    private final boolean[] pending = new boolean[32];
    private final boolean[] pressed = new boolean[32];
    private final boolean[] held = new boolean[32];

    private DataInputStream level;
    private int bits;
    private int bitCount;

    protected BaseCanvas(MIDlet midlet) {
        super(midlet);
        width = getWidth();
        height = getHeight();
        frame = Image.createImage(width, height);
    }

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    public abstract void tick();

    public abstract void paintGame(Graphics graphics);

    public abstract void onSectionStart(int section);

    public abstract void initTiles(int count, int imageId, int tileW, int tileH);

    public abstract void readTileType(int id);

    public abstract void createMap(int cols, int rows);

    public abstract void placeTile(int x, int y, int tile);

    public abstract void allocObjects(int type, int count);

    public abstract void addObject(int type, int x, int y);

    public void onLifecycle(int event) {
        // loop is never set back to null, so event 0 starts at most one thread per canvas.
        if (event == 0 && loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        } else if (event == 3) {
            running = false;
        } else {
            // Hiding or showing clears every key, so a key held across the change does not read as
            // held afterwards.
            clearKeys();
        }
    }

    public void showNotify() {
        if (loop == null) {
            onLifecycle(0);
        } else {
            super.showNotify();
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Wall-clock milliseconds since the previous pass; the first pass gives about 0.
            frameTime = (int) (now - last);
            last = now;
            step();
        }
    }

    // one frame: the game's tick, then its picture in the frame buffer, then on the screen
    protected void step() {
        tick();
        paintGame(frame.getGraphics());
        repaint();
        // serviceRepaints waits for the pending paint, so the next tick does not draw into frame
        // while paint is still copying it.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int key = keyByte(keyCode);
        if (key >= 0) {
            synchronized (down) {
                down[key] = true;
                // pending stays true until updateKeys runs, so a press and release inside one tick
                // still counts as a press.
                pending[key] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyByte(keyCode);
        if (key >= 0) {
            synchronized (down) {
                down[key] = false;
            }
        }
    }

    // MIDP game actions keep their numbers, digits are 16-25, # is 3, the soft keys 27 and 29
    private static int keyByte(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // For example, KEY_NUM5 (53) gives 16 + 53 - 48 = 21.
            return 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_POUND:
                return 3;
            case -1:
                // Every code returned here is below 32, so it is a valid index into the key
                // arrays.
                return UP;
            case -2:
                return DOWN;
            case -3:
                return LEFT;
            case -4:
                return RIGHT;
            case -5:
                return FIRE;
            case -6:
                return 27;
            case -7:
                return 29;
            default:
                return -1;
        }
    }

    public void updateKeys() {
        synchronized (down) {
            for (int i = 0; i < down.length; i++) {
                // pressed holds only the presses since the previous call, and clearing pending
                // keeps each press to a single latch.
                pressed[i] = pending[i];
                held[i] = down[i];
                pending[i] = false;
            }
        }
    }

    private void clearKeys() {
        synchronized (down) {
            for (int i = 0; i < down.length; i++) {
                down[i] = pending[i] = pressed[i] = held[i] = false;
            }
        }
    }

    public boolean isKeyPressed(byte key) {
        // key must lie in 0 to 31.
        return pressed[key];
    }

    public boolean isKeyHeld(byte key) {
        return held[key];
    }

    // Reads a level: sections of tiles, the map and object groups, until the end section.
    public void loadLevel(int id) {
        level = ResourceLoader.bank.openStream(id);
        // Drops any bits a previous level left in the buffer, so reading starts on a byte
        // boundary.
        bitCount = 0;
        int section;
        while ((section = readBits(8)) != SECTION_END) {
            onSectionStart(section);
            if (section == SECTION_TILES) {
                int count = readBits(16);
                // Java evaluates arguments from left to right, so the sheet id, tile width and
                // tile height are read in the order they were written.
                initTiles(count, readBits(16), readBits(8), readBits(8));
                for (int i = 1; i <= count; i++) {
                    // Tile types are numbered from 1, and readTileType reads each type's own bits.
                    readTileType(i);
                }
            } else if (section == SECTION_MAP) {
                int cols = readBits(16);
                int rows = readBits(16);
                createMap(cols, rows);
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < cols; x++) {
                        placeTile(x, y, readBits(8));
                    }
                }
            } else if (section == SECTION_OBJECTS) {
                int type = readBits(8);
                int count = readBits(16);
                allocObjects(type, count);
                for (int i = 0; i < count; i++) {
                    // x is read before y, matching the order the level data stores them.
                    addObject(type, readBits(16), readBits(16));
                }
            }
        }
        level = null;
    }

    // the next n bits of the level, most significant first
    public int readBits(int n) {
        int value = 0;
        try {
            while (n > 0) {
                if (bitCount == 0) {
                    bits = level.readUnsignedByte();
                    bitCount = 8;
                }
                // Example: with 3 bits left in 0b10110101 and n = 5, the first pass takes 0b101;
                // the second loads a new byte and appends its top 2 bits.
                int take = Math.min(n, bitCount);
                bitCount -= take;
                value = value << take | (bits >> bitCount) & ((1 << take) - 1);
                n -= take;
            }
        } catch (java.io.IOException e) {
            // A read error, such as data that ends early, becomes unchecked, so loadLevel and its
            // callbacks declare no IOException.
            throw new RuntimeException("level data ends early: " + e);
        }
        return value;
    }
}
