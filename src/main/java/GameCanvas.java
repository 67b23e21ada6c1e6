import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet's screen: a full-screen Canvas that passes the MIDlet's pause and resume on,
// ends the MIDlet, and holds the drawing helpers the engine shares.
public abstract class GameCanvas extends Canvas {
    protected final MIDlet midlet;
    private boolean exiting;

    protected GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    // 0 at start, 1 when the screen is hidden (pauseApp, a call), 2 when it is shown again
    public abstract void onLifecycle(int event);

    public void showNotify() {
        onLifecycle(2);
    }

    public void hideNotify() {
        onLifecycle(1);
    }

    public void exitGame(int reason) {
        if (exiting) {
            return;
        }
        exiting = true;
        onLifecycle(reason);
        midlet.notifyDestroyed();
    }

    public static void appendInt(StringBuffer buffer, int value) {
        buffer.append(value);
    }

    public static Image createBuffer(int w, int h, boolean offscreen, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return image;
    }

    public static void paintImageRegion(Image image, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // insertion sort of the first count keys, ascending
    public static void sortIndices(int[] keys, int count) {
        for (int i = 1; i < count; i++) {
            int key = keys[i];
            int j = i - 1;
            while (j >= 0 && keys[j] > key) {
                keys[j + 1] = keys[j];
                j--;
            }
            keys[j + 1] = key;
        }
    }

    // the first index in keys[0..last] whose key is not below key; last + 1 if there is none
    public static int lowerBound(int[] keys, int last, int key) {
        int low = 0;
        int high = last + 1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (keys[mid] < key) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
