/*
 * Drives the game through GameDriver's key presses, waits and screen reads, each test first
 * reaching the BIG BOOM mission (level 3, menu state 104) from the main menu. Tests then send keys
 * or set game fields directly, and check positions, animations, ammunition, health, menu states
 * and HUD pixels against values the mission's level data and rules produce. Waits poll a condition
 * with a description that names what failed to happen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BigBoomTest extends GameDriver {
    void startBigBoom() throws InterruptedException {
        toMainMenu();
        startBigBoomFromMenu();
    }

    /**
     * Three left soft key presses lead from the main menu into the mission; the 300 ms sleep lets
     * it run before keys are sent or pixels read.
     */
    void startBigBoomFromMenu() throws InterruptedException {
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor(() -> game.menuState == 104 && TerrorGame.level == 3 && game.player != null, "BIG BOOM");
        Thread.sleep(300);
    }

    @Test
    public void mapScrollsWithThePlayerHudAndTimerShow() throws Exception {
        // (2, 2) lies on the grey HUD bar and (17, 7) on the full green health bar. Two timer
        // seconds must take under 3000 ms of real time.
        startBigBoom();
        assertEquals(0x404040, pixel(2, 2));
        assertEquals(0x00ff00, pixel(17, 7));
        int timer = game.levelTimer;
        hold('6', 600);
        assertTrue(TerrorGame.scrollX > 0 && game.scene.scrollX > 0);
        waitFor(() -> game.levelTimer < timer, "the timer to count down");
        int second = game.levelTimer;
        long start = System.currentTimeMillis();
        waitFor(() -> game.levelTimer == second - 2, "two more seconds");
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(elapsed + " ms for two seconds", elapsed < 3000);
    }

    @Test
    public void levelLoaderFeedsTilesMapAndObjectsToTheGame() throws Exception {
        // The map is 80 by 24 tiles of 8 pixels; the cells, patrol ranges, bird count and exit
        // position checked are those level3.txt supplies.
        startBigBoom();
        assertEquals(80, TerrorGame.mapCols);
        assertEquals(24, TerrorGame.mapRows);
        assertEquals(8, TerrorGame.tileH);
        assertEquals(230, game.tileMap[5][21]);
        assertEquals(236, game.tileMap[12][21]);
        assertEquals(45, game.tileMap[2][14]);
        assertEquals(0, game.tileMap[5][20]);
        assertEquals(3, game.birdX.length);
        assertEquals(40, game.patrolRangeA[1]);
        assertEquals(30, game.patrolRangeB[1]);
        assertEquals(598, TerrorGame.exitX[0]);
    }

    @Test
    public void wallStopsStepLiftsJumpCrouchSomersault() throws Exception {
        // The wall holds the player at x 50 however long left is held. Past scroll 60 he stands on
        // the step at y 103. The jump (animation 22) lifts him above y 95 before he lands standing
        // (animation 1). Somersault (animation 4) must carry the scroll more than 20 further.
        startBigBoom();
        pressUntil('4', () -> TerrorGame.playerX == 50, "a step left");
        hold('4', 500);
        assertEquals(50, TerrorGame.playerX);
        runRightUntil(() -> TerrorGame.scrollX > 60, "the run onto the step");
        assertEquals(103, TerrorGame.playerY);
        pressUntil('2', () -> game.player.anim == 22 && TerrorGame.playerY < 95, "the jump");
        waitFor(() -> TerrorGame.playerY >= 96 && !TerrorGame.blocked && game.player.anim == 1, "the landing");
        pressUntil('8', () -> game.crouching && game.player.anim == 3, "the crouch");
        pressUntil('2', () -> game.player.anim != 3, "standing up");
        int scroll = TerrorGame.scrollX;
        pressUntil('9', () -> game.player.anim == 4, "the somersault");
        waitFor(() -> TerrorGame.scrollX > scroll + 20, "the somersault to carry him on");
    }

    @Test
    public void shotsVanishAmmoFallsReloadsEnemiesDieAndDropAPickup() throws Exception {
        // A shot takes ammunition from 20 to 19 with the reserve at 59; reload brings it back to
        // 20. The reserve is cut to 25 and the random source seeded with 2 so that the fallen
        // enemy drops ammunition, worth 20 in the reserve. A health pickup placed 10 pixels above
        // the player raises health from 30 to 70.
        startBigBoom();
        hold('6', 300);
        pressUntil('4', () -> game.player.direction == 2, "turning left");
        pressUntil('5', () -> game.ammo == 19 && game.maxAmmo == 59, "the shot");
        waitFor(() -> bullets() == 0, "the shot to vanish at the wall");
        Thread.sleep(300);
        pressUntil('#', () -> game.ammo == 20 && game.maxAmmo == 59, "the reload");
        game.maxAmmo = 25;
        TerrorGame.rng = new Random(2);
        runRightUntil(() -> TerrorGame.scrollX > 200, "the enemy in sight");
        for (int i = 0; i < 40 && !game.dyingA[0]; i++) {
            press('5');
        }
        waitFor(() -> game.goneA[0] && game.ammoActive, "the enemy to fall and drop ammunition");
        int reserve = game.maxAmmo;
        runRightUntil(() -> !game.ammoActive, "the pickup");
        assertEquals(reserve + 20, game.maxAmmo);
        game.health = 30;
        game.hitType = game.dmgMedium;
        game.healthX = TerrorGame.playerX + TerrorGame.cameraX;
        game.healthY = TerrorGame.playerY + TerrorGame.cameraY - 10;
        game.healthActive = true;
        waitFor(() -> !game.healthActive, "the health pickup");
        assertEquals(70, game.health);
    }

    @Test
    public void enemiesPatrolTurnShootAndStrike() throws Exception {
        // The enemy must turn left (direction 2) and hit the player with a shot, shortening the
        // health bar at (65, 7), then strike (animation 1) for at least 3.
        startBigBoom();
        runRightUntil(() -> TerrorGame.scrollX > 150, "the first enemy's patrol");
        int x = TerrorGame.enemyX[0];
        waitFor(() -> TerrorGame.enemyX[0] != x, "the patrol");
        runRightUntil(() -> TerrorGame.scrollX > 200, "the enemy in range");
        waitFor(() -> game.enemiesA[0].direction == 2 && game.health < game.maxHealth, "a shot from the enemy");
        waitFor(() -> pixel(65, 7) != 0x00ff00, "the health bar to shorten");
        int health = game.health;
        runRightUntil(() -> game.enemiesA[0].anim == 1, "the enemy's strike");
        waitFor(() -> game.health <= health - 3, "the strike's damage");
    }

    @Test
    public void timerOrHealthRunningOutShowsTerrorWinsAndOkGoesToTheMenu() throws Exception {
        // A timer of 1 or health of 1 against enemy fire both lead to state 106; either soft left
        // or select returns to game state 3.
        startBigBoom();
        game.levelTimer = 1;
        waitFor(() -> game.menuState == 106, "Terror Wins Again!");
        press(SOFT_LEFT);
        assertEquals(3, game.gameState);
        startBigBoomFromMenu();
        game.health = 1;
        runRightUntil(() -> TerrorGame.scrollX > 200, "the enemy's fire");
        waitFor(() -> game.menuState == 106, "Terror Wins Again!");
        press(SELECT);
        assertEquals(3, game.gameState);
    }

    @Test
    public void touchingTheExitCompletesTheLevelAndOkGoesToMissionSelect() throws Exception {
        startBigBoom();
        fightRightUntil(() -> game.menuState != 104);
        assertEquals(105, game.menuState);
        press(SOFT_LEFT);
        assertEquals(101, game.menuState);
    }

    @Test
    public void pauseResumesOrQuitsPauseAppPausesAndZeroSkips() throws Exception {
        startBigBoom();
        press(SOFT_RIGHT);
        assertEquals(110, game.menuState);
        press(SOFT_LEFT);
        assertEquals(104, game.menuState);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(110, game.menuState);
        press(SOFT_RIGHT);
        assertEquals(3, game.gameState);
        startBigBoomFromMenu();
        press('0');
        waitFor(() -> TerrorGame.level == 5 && game.menuState == 104, "SUDDEN STRIKE");
    }

    /**
     * Reads the private playerBullets Vector by reflection to count shots in flight.
     */
    int bullets() {
        try {
            java.lang.reflect.Field field = TerrorGame.class.getDeclaredField("playerBullets");
            field.setAccessible(true);
            return ((java.util.Vector) field.get(game)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
