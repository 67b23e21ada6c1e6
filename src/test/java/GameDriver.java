import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet on MicroEmulator's headless device, as its launcher does, and plays it with
// the key codes MicroEmulator sends while the game's own loop runs.
public abstract class GameDriver {
    /**
     * These are MicroEmulator's negative codes for arrows, select and soft keys. Digits, '#' and
     * '*' are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    protected MIDlet midlet;
    protected TerrorGame game;

    @Before
    public void startMidlet() throws Exception {
        // The system class loader lets the tests share the game's classes and static fields.
        Headless.main(new String[] {"--appclassloader", "system", "D3_COMMANDO_FORCEMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The screen is set only once the MIDlet has started.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, "the game's screen");
        game = (TerrorGame) Display.getDisplay(midlet).getCurrent();
    }

    @After
    public void stopMidlet() throws Exception {
        // The context is gone once the MIDlet has closed itself, as Exit does.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void waitFor(Condition condition, String what) throws InterruptedException {
        // Waits up to 15 s, checking every 5 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    // a press and release between two ticks, which the game latches at its next tick
    void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    // presses again, as a player would, while the game is busy with the move before
    void pressUntil(int keyCode, Condition condition, String what) throws InterruptedException {
        // Presses at most 8 times, 100 ms apart, then keeps waiting for the condition.
        for (int i = 0; i < 8 && !condition.holds(); i++) {
            press(keyCode);
            Thread.sleep(100);
        }
        waitFor(condition, what);
    }

    void hold(int keyCode, int ms) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(ms);
        display().keyReleased(keyCode);
        Thread.sleep(100);
    }

    void runRightUntil(Condition condition, String what) throws InterruptedException {
        display().keyPressed('6');
        waitFor(condition, what);
        display().keyReleased('6');
        // Lets the run come to a stop before the next step.
        Thread.sleep(300);
    }

    // runs right and shoots the enemies that come in range, as a player would
    void fightRightUntil(Condition condition) throws InterruptedException {
        // Gives up after 400 rounds. The caller then checks the outcome.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            if (enemyInSight()) {
                press('5');
            } else {
                hold('6', 100);
            }
        }
    }

    boolean enemyInSight() {
        for (int i = 0; i < game.enemiesA.length; i++) {
            // The screen x is under 110 of the 128 pixels, so the enemy is in range of a shot.
            if (!game.dyingA[i] && TerrorGame.enemyX[i] - TerrorGame.scrollX < 110) {
                return true;
            }
        }
        for (int i = 0; i < game.enemiesB.length; i++) {
            if (!game.dyingB[i] && TerrorGame.enemyBX[i] - TerrorGame.scrollX < 110) {
                return true;
            }
        }
        return false;
    }

    void toMainMenu() throws InterruptedException {
        waitFor(() -> game.gameState == 2, "the splash screen");
        press(SOFT_LEFT);
        waitFor(() -> game.gameState == 3, "the main menu");
    }

    // the colour of a pixel of the screen as the game last drew it
    int pixel(int x, int y) {
        // The screen is 128 by 128. The mask drops the alpha byte.
        Image screen = Image.createImage(128, 128);
        game.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
