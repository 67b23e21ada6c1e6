/*
 * Plays the running MIDlet through GameDriver key presses and checks the menus through the game's
 * fields and screen pixels. Each press is followed by a pause so the game's next tick has handled
 * it before the assertion. Every test but the first starts from the main menu via toMainMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameDriver {
    @Test
    public void loadingBarFillsThenSplashThenMenuOnOk() throws Exception {
        // The loading bar's progress is read from a drawn pixel rather than a field, so the test
        // waits until the bar is drawn at x 52.
        waitFor(() -> game.gameState == 0 && pixel(52, 104) == 0x3a6106, "the loading bar to fill");
        waitFor(() -> game.gameState == 2 && pixel(2, 123) == 0xffffff, "OK on the splash screen");
        press(SOFT_LEFT);
        waitFor(() -> game.gameState == 3, "the main menu");
        assertArrayEquals(new String[] {"Start Game", "Help", "About", "Credits", "Exit"},
                java.util.Arrays.copyOf(game.menuItems, game.itemCount));
    }

    @Test
    public void selectionMovesAndWrapsAtBothEnds() throws Exception {
        toMainMenu();
        // Selection wraps around: UP from the first of five items goes to index 4, and DOWN goes
        // back to 0. The keys '8' and '2' move like DOWN and UP.
        press(UP);
        assertEquals(4, game.selectedItem);
        press(DOWN);
        assertEquals(0, game.selectedItem);
        press('8');
        press('8');
        assertEquals(2, game.selectedItem);
        press('2');
        assertEquals(1, game.selectedItem);
        // Holding DOWN for 500 ms moves only one step, because a press is latched once rather than
        // repeated.
        hold(DOWN, 500);
        assertEquals(2, game.selectedItem);
    }

    @Test
    public void helpAboutCreditsShowTheirTextScrollAndGoBack() throws Exception {
        toMainMenu();
        String[] titles = {"HELP", "ABOUT", "CREDITS"};
        // Each pass moves one item further than the last, so Help, About and Credits open in turn.
        // Returning keeps the selection.
        for (int i = 0; i < titles.length; i++) {
            press(DOWN);
            press(SOFT_LEFT);
            assertEquals(4, game.gameState);
            assertEquals(titles[i], game.titleText);
            // About (i == 1) is not scrolled. Each key changes the offset by one, and leaving
            // resets it to 0.
            if (i != 1) {
                press(DOWN);
                press(DOWN);
                assertEquals(2, AutoText.scrollOffset);
                assertEquals(0xffffff, pixel(62, 116));
                press(UP);
                assertEquals(1, AutoText.scrollOffset);
            }
            press(SOFT_RIGHT);
            assertEquals(3, game.gameState);
            assertEquals(0, AutoText.scrollOffset);
        }
    }

    @Test
    public void exitAsksNoReturnsYesCloses() throws Exception {
        toMainMenu();
        press(UP);
        press(SOFT_LEFT);
        assertEquals(7, game.gameState);
        // SOFT_RIGHT answers no and returns to the menu with Exit still selected, so two SOFT_LEFT
        // presses open and confirm.
        press(SOFT_RIGHT);
        assertEquals(3, game.gameState);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, "the MIDlet to close");
    }

    @Test
    public void startGameStoryThenMissionSelectThenLoading() throws Exception {
        toMainMenu();
        press(SELECT);
        assertEquals(100, game.menuState);
        assertEquals("STORY", game.titleText);
        press(SOFT_LEFT);
        assertEquals(101, game.menuState);
        assertEquals("BIG BOOM", game.titleText);
        press(RIGHT);
        assertEquals("SUDDEN STRIKE", game.titleText);
        press(LEFT);
        assertEquals("BIG BOOM", game.titleText);
        // SOFT_RIGHT on mission select returns to the main menu. Three SOFT_LEFT presses then go
        // through Start Game and the story to loading (102), which ends at 104 with level 3.
        press(SOFT_RIGHT);
        assertEquals(3, game.gameState);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals(102, game.menuState);
        waitFor(() -> game.menuState == 104 && TerrorGame.level == 3, "BIG BOOM");
        assertTrue(game.player != null);
    }
}
