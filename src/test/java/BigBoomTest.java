import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BigBoomTest extends GameDriver {
    void startBigBoom() throws InterruptedException {
        toMainMenu();
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor(() -> game.menuState == 104 && TerrorGame.level == 3 && game.player != null, "BIG BOOM");
        Thread.sleep(300);
    }

    @Test
    public void mapScrollsWithThePlayerHudAndTimerShow() throws Exception {
        startBigBoom();
        assertEquals(0x404040, pixel(2, 2));
        assertEquals(0x00ff00, pixel(17, 7));
        int timer = game.levelTimer;
        hold('6', 600);
        assertTrue(TerrorGame.scrollX > 0 && game.scene.scrollX > 0);
        waitFor(() -> game.levelTimer < timer, "the timer to count down");
    }
}
