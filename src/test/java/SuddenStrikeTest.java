/*
 * Plays the SUDDEN STRIKE mission with keys: '6' runs right, '3' jumps, '5' shoots or closes the
 * hint, and '2' and '8' climb up and down. Positions are compared as worldX, the scroll plus the
 * player's screen x. The helpers chain in order: play starts the mission and closes the hint,
 * crossTheGapByTheRope takes the rope down to the far side, and jumpOverTheFirstMine clears the
 * first enemy and mine. Later tests reuse these steps to reach later points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuddenStrikeTest extends GameDriver {
    void startSuddenStrike() throws InterruptedException {
        toMainMenu();
        // From the main menu: SOFT_LEFT opens the story, SOFT_LEFT opens mission select, RIGHT
        // picks the second mission, and SOFT_LEFT loads it as level 5.
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press(RIGHT);
        press(SOFT_LEFT);
        waitFor(() -> game.menuState == 104 && TerrorGame.level == 5 && game.player != null, "SUDDEN STRIKE");
        Thread.sleep(300);
    }

    void play() throws InterruptedException {
        startSuddenStrike();
        // A single press can be lost while the game is busy, so '5' is repeated until the hint
        // closes.
        pressUntil('5', () -> !game.showHint, "the hint to close");
    }

    void crossTheGapByTheRope() throws InterruptedException {
        runRightUntil(() -> worldX() >= 212, "the edge of the gap");
        pressUntil('3', () -> game.player.anim == 14, "taking hold of the rope");
        // Holding '8' climbs down off the rope onto the far side.
        hold('8', 800);
    }

    // past the enemy that shoots and over the first mine; the enemy that rushes wakes and runs
    // onto the second mine
    void jumpOverTheFirstMine() throws InterruptedException {
        fightRightUntil(() -> game.dyingA[0]);
        runRightUntil(() -> worldX() >= 425, "the first mine");
        // The jump from world x 425 must carry the player past x 470.
        pressUntil('3', () -> worldX() > 470, "the jump over the mine");
        waitFor(() -> game.dyingB[0], "the enemy that rushes");
    }

    /**
     * This is the player's position in the level, independent of scrolling.
     */
    static int worldX() {
        return TerrorGame.scrollX + TerrorGame.playerX;
    }

    @Test
    public void hintShowsUntilOkThenPlayBegins() throws Exception {
        startSuddenStrike();
        // While the hint shows, running leaves scrollX at 0.
        assertTrue(game.showHint);
        hold('6', 300);
        assertEquals(0, TerrorGame.scrollX);
        press(SELECT);
        assertFalse(game.showHint);
        hold('6', 300);
        assertTrue(TerrorGame.scrollX > 0);
    }

    @Test
    public void jumpOntoTheRopeClimbUpAndDownOntoTheFarSide() throws Exception {
        play();
        runRightUntil(() -> worldX() >= 212, "the edge of the gap");
        pressUntil('3', () -> game.player.anim == 14, "taking hold of the rope");
        // Taking the rope places the player at world x 285 whatever the jump started from.
        // Climbing off keeps that x and leaves the player unblocked.
        assertEquals(285, worldX());
        int y = game.player.y;
        hold('2', 150);
        assertTrue(game.player.y < y);
        display().keyPressed('8');
        waitFor(() -> game.player.anim == 1 && !game.climbing, "climbing down onto the far side");
        display().keyReleased('8');
        assertEquals(285, worldX());
        assertFalse(TerrorGame.blocked);
        assertEquals(104, game.menuState);
    }

    @Test
    public void missingTheRopeFallsIntoTheGapAndEndsTheMission() throws Exception {
        play();
        // A jump from x 190 falls short of the rope. The fall ends the mission at menuState 106,
        // and SOFT_LEFT returns to the main menu.
        runRightUntil(() -> worldX() >= 190, "a run-up short of the gap");
        pressUntil('3', () -> game.player.anim == 21, "the jump");
        waitFor(() -> game.menuState == 106, "Terror Wins Again!");
        press(SOFT_LEFT);
        assertEquals(3, game.gameState);
    }

    @Test
    public void anEnemyDiesOnAMineAndItsBlastSparesThePlayer() throws Exception {
        play();
        crossTheGapByTheRope();
        jumpOverTheFirstMine();
        // mineIdx 1 shows that the second mine, set off by the rushing enemy, went off. The player
        // survives its blast.
        assertEquals(1, game.mineIdx);
        waitFor(() -> game.mineSpent[1], "the end of the blast");
        assertFalse(game.levelDone);
        assertTrue(game.health > 0);
    }

    @Test
    public void theFirstMineKillsThePlayerWhoStepsOnIt() throws Exception {
        play();
        crossTheGapByTheRope();
        fightRightUntil(() -> game.dyingA[0]);
        // Running on without the jump sets off mine 0, which ends the level with health 0.
        runRightUntil(() -> game.levelDone, "the first mine");
        assertEquals(0, game.mineIdx);
        assertEquals(0, game.health);
        waitFor(() -> game.menuState == 106, "Terror Wins Again!");
    }

    @Test
    public void enemiesShootAndDieOfShotsAndTheExitCompletesTheMission() throws Exception {
        play();
        crossTheGapByTheRope();
        // shots that leave the screen hit nothing: not the enemy that shoots, in range off screen
        runRightUntil(() -> worldX() >= 330, "the first enemy's range, off screen");
        int ammo = game.ammo;
        // Shots reduce ammo, but maxHits shots fired from x 330 still leave the first enemy alive.
        pressUntil('5', () -> game.ammo <= ammo - game.maxHits, "the shots");
        Thread.sleep(300);
        assertFalse(game.dyingA[0]);
        runRightUntil(() -> worldX() >= 340, "the first enemy's range");
        // At x 340 the enemy fires back and health falls below maxHealth.
        waitFor(() -> game.health < game.maxHealth, "a shot from the enemy");
        jumpOverTheFirstMine();
        // nor the enemy that rushes, dead on the mine
        press('5');
        Thread.sleep(300);
        assertEquals(0, game.hitCountB[0]);
        // Fighting ends when the mission leaves play. 107 is the completed state, and SOFT_LEFT
        // returns to the main menu.
        fightRightUntil(() -> game.menuState != 104);
        assertEquals(107, game.menuState);
        press(SOFT_LEFT);
        assertEquals(3, game.gameState);
    }
}
