/*
 * Runs a side-scrolling shooter on a 128x128 view. Public loader methods (initTiles, readTileType,
 * createMap, placeTile, allocObjects, addObject) fill a grid of tile type codes and per-kind
 * position tables. tick() sleeps 30 ms, applies any level change and advances the screen chosen by
 * gameState, and paintGame() draws that screen. Inside gameState 5 a second code, menuState, picks
 * the story, mission select, loading, play, pause or result screen. During play, updatePlayer,
 * updateCamera, checkCollisions and the enemy updaters run from tick, but several draw methods
 * also move bullets and test pickups, mines, gates and lifts, so painting changes game state too.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TerrorGame extends BaseCanvas {
    /**
     * Enemy shots held as Slot objects: col and row are screen pixels, and kind is 0 for rightward
     * or 1 for leftward travel. This vector and the two below are created only by onLifecycle(0),
     * and resetLevelState empties all three, so that event must arrive before the first tick.
     */
    private Vector enemyBullets;
    private Vector playerBullets;
    private Vector effects;
    /**
     * Tile size in pixels, set by initTiles. With mapCols and mapRows from createMap it gives the
     * world size, and tileW * mapCols - 128 is the largest horizontal camera offset: 8 px tiles
     * and 500 columns give 3872.
     */
    public static int tileW;
    public static int tileH;
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile-map renderer built by createMap with a 128x128 view. resetLevelState sets it to null
     * and only releases images while it is non-null, so a second reset in a row skips that step.
     */
    public TiledBackground scene;
    public boolean crouching;
    /**
     * Divisor for the health bar and the value health is reset to. resetStats sets it to 100 on
     * levels 2 and 3 and to 150 on level 5, and leaves it unchanged on other levels.
     */
    public short maxHealth = 100;
    /**
     * Hits before an enemy dies. Three bullets start the death animation of a group A or group B
     * enemy, while melee swings against group A need only maxHits - 1, which is two.
     */
    public byte maxHits = 3;
    /**
     * Set by enemy shots and enemy contact to request damage. On its next pass updatePlayer calls
     * applyDamage once and clears the flag, and drawHud tints the bar red while the flag is set.
     */
    public boolean hitFlash;
    /**
     * Raised when the player dies: health reaching 0, a level 5 fall, or a mine the player
     * triggered. While it is set, updatePlayer plays animation 7 and moves menuState to 106 once
     * deathTicks passes 25.
     */
    public boolean levelDone;
    /**
     * Initialised from maxHealth, which is declared earlier, so it starts at 100.
     */
    public short health = maxHealth;
    /**
     * Damage codes stored in hitType. applyDamage takes 1 health for dmgLight, 3 for dmgMedium, 25
     * for dmgHeavy and sets health to 0 for dmgFatal. Code 0 changes nothing but still recomputes
     * the bar.
     */
    public byte dmgLight = 1;
    public byte dmgMedium = 2;
    public byte dmgHeavy = 3;
    public byte hitType = 0;
    public byte dmgFatal = 4;
    /**
     * Per-enemy state for group A, indexed like enemiesA and sized by allocObjects(4). dyingA
     * marks an enemy in its death animation, goneA one that is no longer drawn or updated, and
     * alertedA one within 10 px of the player.
     */
    public boolean[] dyingA;
    public boolean[] goneA;
    public boolean[] alertedA;
    /**
     * deathFramesA counts paints since death began, and hitCountA counts bullet or melee hits
     * taken. Both start at 0 when the arrays are allocated.
     */
    public byte[] deathFramesA;
    public byte[] hitCountA;
    /**
     * Group B counterparts. engagedB latches true once the player enters an enemy's watch band;
     * from then on that enemy chases the player at any distance until it starts dying.
     */
    public boolean[] engagedB;
    public boolean[] dyingB;
    public boolean[] goneB;
    public byte[] deathFramesB;
    public byte[] hitCountB;
    /**
     * Set when the player touches a group A enemy other than index 4, or has no rounds left. While
     * it is set, the fire key starts a swing (animation 9) instead of a shot.
     */
    public boolean meleeMode;
    /**
     * Set by a melee swing. updateEnemiesA clears it when it counts the swing as a hit on an enemy
     * the player is touching.
     */
    public boolean swinging;
    /**
     * Per-enemy contact flag for group A: 1 while the player overlaps that enemy's body, 0
     * otherwise. Leaving contact resets it and clears meleeMode.
     */
    public byte[] stateA;
    /**
     * While true, updateLevel skips all level 2 and level 5 updates and drawHints shows its text.
     * A select key press in checkHints clears it.
     */
    public boolean showHint;
    /**
     * One flag per hostage spot, set when the player presses a select key while touching that
     * spot.
     */
    public boolean[] rescued;
    /**
     * Used only to place result-screen text: screenH / 4 is 40 and screenH / 3 + 20 is 73.
     */
    public static int screenH = 160;
    public static int offsetY = 54;
    public static Random rng;
    /**
     * Current and previous level. prevLevel starts at 100 so the first tick sees a change, and any
     * later assignment to level makes handleStateChange clear and reload on the next tick.
     */
    public static int level;
    public static int prevLevel;
    public Image hitFx;
    public Image exitImg;
    public Image ammoIcon;
    public Image healthIcon;
    public Image pickupFrames;
    public Image hudBg;
    public AutoText autoText;
    /**
     * Resource id of the tile image, recorded by initTiles and read by createMap.
     */
    public int bankBase;
    /**
     * Maps a tile id to the one-byte type read by readTileType. Slot 0 is fixed at 0, so cells
     * placed with id 0 get type 0.
     */
    public short[] tileBuffer;
    /**
     * Type code of every map cell, indexed [column][row]. Every wall, floor, bullet-stop and stair
     * test in this class compares these codes, not tile image ids, and an index outside the map
     * throws the array exception that several callers catch.
     */
    public short[][] tileMap;
    /**
     * Lift trigger cells. Each entry is the world x,y of a tileW by tileH rectangle;
     * checkCollisions tests them on level 2 and leaves the first match in zoneIdx.
     */
    public short[][] triggerZones;
    public byte triggerCount;
    /**
     * Stair cells as [x, y] in world pixels. When the player's head meets stairsUp[i],
     * checkCollisions takes the landing y from stairsDown[i], so stairsDown needs at least as many
     * entries as stairsUp.
     */
    public short[][] stairsUp;
    public byte stairsUpCount;
    public short[][] stairsDown;
    public byte stairsDownCount;
    /**
     * Spawn position of each group A enemy in world pixels. patrolRangeA holds the extra 16-bit
     * value read after each position: how far right of spawn the enemy walks, with 0 selecting the
     * non-patrolling branch of updateEnemiesA.
     */
    public short[][] patrolA;
    public byte patrolCountA;
    public short[] patrolRangeA;
    public byte patrolIndexA;
    public short[][] patrolB;
    public byte patrolCountB;
    public short[] patrolRangeB;
    public byte patrolIndexB;
    public short[][] gates;
    public short[][] decorA;
    public short[][] lifts;
    public short[][] decorB;
    public short[][] hostageSpots;
    public byte hostageSpotCount;
    public short[][] markers;
    public short[][] exits;
    public byte exitCount;
    public short[][] props;
    /**
     * Bird positions in world pixels; only level 3 draws them, one sprite frame each.
     */
    public int[] birdX;
    public int[] birdY;
    public int birdCount;
    public GlyphSet[] flashSprite;
    public GlyphSet[] birdSprite;
    public GlyphSet[] impactSprite;
    public GlyphSet[] sparkleSprite;
    public GlyphSet[] dustSprite;
    public GlyphSet[] smokeSprite;
    public GlyphSet[] bladeSprite;
    public GlyphSet[] bombSprite;
    public GlyphSet[] doorSprite;
    public GlyphSet[] cableSprite;
    public GlyphSet[] lampSprite;
    public GlyphSet[] explodeSprite;
    public GlyphSet[] fireSprite;
    public GlyphSet[] liftSprite;
    public GlyphSet[] decorSpriteB;
    public GlyphSet[] decorSpriteA;
    public GlyphSet[] propSprite;
    public GlyphSet[] markerSprite;
    public GlyphSet[] iconSprite;
    public GlyphSet[] boxSprite;
    public GlyphSet[] platformSprite;
    public GlyphSet[] pitSprite;
    public GlyphSet[] mineSprite;
    public GlyphSet[] healthSprite;
    public GlyphSet[] ammoSprite;
    public GlyphSet[] hostageSprite;
    public GlyphSet[] tankSprite;
    public GlyphSet[] signSprite;
    /**
     * Object tables filled by addObject as [x, y] pairs in world pixels, mostly used by level 5.
     * resetFlags zeroes each count, so a new level's records are written from index 0.
     */
    public short[][] boxes;
    public byte boxCount;
    public short[][] platforms;
    public byte platformCount;
    public short[][] pits;
    public byte pitCount;
    public short[][] doorSlots;
    public byte doorIdx;
    /**
     * One flag per mine. A flag is set once that mine's blast animation reaches frame 7, and a
     * spent mine is not blasted again.
     */
    public boolean[] mineSpent;
    public short[][] mines;
    public byte mineCount;
    public short[][] bridges;
    public byte bridgeCount;
    public short[][] tanks;
    public byte tankCount;
    public short[][] signs;
    public byte signCount;
    public GlyphSet[] bossSprite;
    /**
     * Player position in screen pixels: x is the sprite's horizontal centre and y its bottom. The
     * player box is therefore (playerX - playerW / 2, playerY - playerH, playerW, playerH), and
     * adding cameraX and cameraY gives world pixels.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Enemy positions in world pixels, with centre x and bottom y like the player. The enemy
     * updaters move these values and copy them into the actors, which are painted with -cameraX
     * and -cameraY offsets.
     */
    public static short[] enemyX;
    public static short[] enemyY;
    public static short[] enemyBX;
    public static short[] enemyBY;
    public static short[] gateX;
    public static short[] gateY;
    public static short[] liftX;
    public static short[] liftY;
    public static short[] decorBX;
    public static short[] decorBY;
    public static short[] decorAX;
    public static short[] decorAY;
    /**
     * Lift door size. The opening fill grows to liftWidth wide and liftHeight tall, and liftWidth
     * is also the number of ticks a lift waits before it moves and the length of the arrival
     * pause.
     */
    public static byte liftWidth;
    public static byte liftHeight;
    public static short[] hostageX;
    public static short[] hostageY;
    public static short[] markerX;
    public static short[] markerY;
    public static short[] exitX;
    public static short[] exitY;
    public static short[] propX;
    public static short[] propY;
    /**
     * Set when the ground test finds no ground code under or just behind the player. While it is
     * set, updateCamera drops the player 4 px per call and almost every key branch in updatePlayer
     * is skipped.
     */
    public static boolean blocked;
    /**
     * holdCamera stops recenterCamera. followMotion lets updateCamera add the player actor's dx to
     * scrollX, so animations that carry their own motion move the view instead of the sprite.
     */
    public static boolean holdCamera;
    public static int playerW;
    public static int playerH;
    public FontRenderer font;
    public GlyphSet[] glyphSet;
    /**
     * scrollX and scrollY are the view offsets requested by input, lifts and teleports. cameraX
     * and cameraY are those values clamped to 0 .. world size - 128 by updateCamera, and every
     * world-to-screen conversion subtracts them.
     */
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static boolean followMotion;
    /**
     * Counts updateCamera calls spent falling on level 5. checkCollisions resets it on ground;
     * above 44 the fall kills the player.
     */
    public static int fallTicks;
    public Actor player;
    public Actor[] enemiesA;
    public Actor[] enemiesB;
    public Actor mineBlast;
    /**
     * Shared sprite-set slot. The player, group A and group B loaders each overwrite it, so only
     * the reference each actor took at creation keeps its own set.
     */
    public SpriteSet spriteSet;
    public GlyphSet[] blastFrames;
    public SpriteSet blastSpriteSet;
    public GlyphSet[] gateSprite;
    public int hintX;
    public int hintY;
    public String okLabel;
    /**
     * Size of the box around a hostage spot that the player must touch to get a hint.
     */
    public short reachW;
    public short reachH;
    /**
     * Picks the level 2 hint text: 0 for the first hostage spot, 1 for any other spot.
     */
    public int hintKind;
    public short bulletX;
    public short bulletY;
    /**
     * barWidth is the full bar width, barFill the filled part, and barOffset the empty part that
     * drawHud clips away. applyDamage keeps barFill + barOffset equal to barWidth.
     */
    public int barWidth;
    public int barFill;
    /**
     * ammo is the loaded count, refilled up to clipSize. maxAmmo counts every round left including
     * loaded ones, since each shot decrements both, and an ammo pickup adds 20 to it.
     */
    public int clipSize;
    public int ammo;
    public int maxAmmo;
    public int barOffset;
    public Image bulletImg;
    /**
     * Set when the player or a group B enemy steps on a mine. mineIdx names the mine, and
     * mineVictim is 1 for the player or 2 for an enemy. drawMineBlast runs the blast and clears
     * the flag.
     */
    public boolean mineTriggered;
    public int lastMine;
    /**
     * Index into ropes and ropeSpawns of the rope the player holds, copied from hitIndex when the
     * rope is caught.
     */
    public static int ropeIdx;
    /**
     * True while the player animation is one of 13 to 17. It suspends followMotion scrolling in
     * updateCamera and all of recenterCamera.
     */
    public boolean climbing;
    /**
     * Set by the level 5 ground test when ground code 48 is under or just behind the player. While
     * it is set, updateRopes lets only animations 21 and 22 catch a rope.
     */
    public boolean onGround;
    /**
     * Rope actors kept in world pixels. drawRopes shifts each one by the scroll only for the
     * duration of its paint.
     */
    public static Actor[] ropes;
    /**
     * Each entry is [x, y, starting animation]; addObject stores animation 0.
     */
    public static short[][] ropeSpawns;
    public int ropeCount;
    /**
     * Scratch hit-box pools of 25 and 5 shapes, created in tick's start-up step. hitTest fills the
     * first with the tested actors' boxes and the second with the target's boxes, so it must not
     * run before start-up ends.
     */
    private static Shape[] hitShapesA;
    private static Shape[] hitShapesB;
    /**
     * Index of the actor found by the last successful hitTest. A failed test leaves the earlier
     * value in place.
     */
    public static int hitIndex;
    public int mineVictim;
    public int dropRoll;
    /**
     * healthSpawned and ammoSpawned allow one successful roll per kind per level. The Active flags
     * mark a dropped pickup that is still waiting to be touched.
     */
    public boolean healthSpawned;
    public boolean healthActive;
    public boolean ammoSpawned;
    public boolean ammoActive;
    public int healthX;
    public int healthY;
    public int ammoX;
    public int ammoY;
    /**
     * pickupFrame cycles 0 to 4, advancing every fourth paint. pickupLift draws the animated strip
     * 10 px above the pickup icon.
     */
    public int pickupFrame;
    public int pickupTick;
    public int pickupLift;
    public short shotX;
    public short shotY;
    /**
     * liftBusy is set while the arrival pause runs, and it stops level 2 group A updates.
     * gateTriggered is set once the player passes gateTriggerX + 50.
     */
    public static boolean liftBusy;
    public static boolean gateTriggered;
    /**
     * liftTicks counts the wait before a lift moves and the arrival pause after. fadeA and fadeB
     * widen the fills over the two gates, and fadeDelay holds the second gate for 15 paints after
     * enemy 4 starts dying.
     */
    public static byte liftTicks;
    public static byte fadeA;
    public static byte fadeB;
    public static byte fadeTicks;
    public static byte fadeDelay;
    /**
     * Set when a lift ride ends. drawLifts then holds the player in animation 19 until liftTicks
     * passes liftWidth.
     */
    public static boolean liftArrived;
    /**
     * Shared paint counter. Door and arrival steps advance only when it is a multiple of 3, so
     * they run at one third of the paint rate.
     */
    public static byte animCtr;
    /**
     * liftBlink drives the indicator blink, liftDoor is the half-width of the door fill, and
     * liftIdle counts paints spent outside every trigger zone.
     */
    public int liftBlink;
    public int liftDoor;
    public int liftIdle;
    public boolean liftOpen;
    /**
     * Passes since a lift ride was requested; the car moves only after this exceeds 10.
     */
    public static int liftWait;
    public boolean animLooped;
    /**
     * Set when a shot is requested, and cleared when a bullet spawns or when the player touches an
     * enemy, so one request yields at most one bullet.
     */
    public boolean fireReady;
    /**
     * True from an up or down request in a trigger zone until the ride ends. It replaces normal
     * input in updatePlayer, stops followMotion, and on level 2 freezes group A enemies.
     */
    public boolean liftMoving;
    /**
     * World x that starts enemy 4's gate sequence: past it the gate locks, past +50 it opens, and
     * moving left is refused until the player reaches +70.
     */
    public int gateTriggerX;
    /**
     * gateLocked pins the camera and refuses scrolling and the key 25 and 23 moves. gateOpen is
     * set once the first gate's fill passes half its width.
     */
    public boolean gateLocked;
    public boolean gateOpen;
    /**
     * Passes since death began; when it passes 25 menuState becomes 106.
     */
    public int deathTicks;
    /**
     * exitFrame is 0 for five ticks and 1 for the next five, taken from exitTick modulo 10.
     */
    public int exitFrame;
    public int exitTick;
    /**
     * Size of the box around an exit point that ends the level when touched.
     */
    public short exitW;
    public short exitH;
    /**
     * Loop index of updateEnemiesA, kept in a field because enemyShoot reads it. enemyShoot must
     * therefore be called only from inside that loop.
     */
    public byte enemyIndex;
    /**
     * Last measured frame size of each enemy, refreshed on every update. Hit tests use it, so it
     * stays 0 until the enemy's first update.
     */
    public byte[] enemyWidthA;
    public byte[] enemyHeightA;
    public byte enemyIndexB;
    public byte[] enemyWidthB;
    public byte[] enemyHeightB;
    /**
     * Value returned by update() for the enemy being processed, shared by both enemy loops. Most
     * animation switches are skipped only when it is true and the enemy already plays the target
     * animation.
     */
    public static boolean enemyAnimDone;
    /**
     * Patrol leg per enemy: false walks right toward spawn + range, true walks back left to spawn.
     */
    public static boolean[] retreatingA;
    public static boolean[] retreatingB;
    /**
     * Passes since the last enemy shot, shared by every group A enemy, so several shooters speed
     * it up. Thresholds differ by branch, for example 17 and 35 on level 2.
     */
    public static byte shotGap;
    /**
     * Delay counter for shots from animations 3 and 4: the bullet leaves on the sixth qualifying
     * pass.
     */
    public static byte bulletTimer;
    /**
     * Index of the level 3 enemy last sent into its drop animation 7. It starts at 10, and the
     * same enemy is not sent into that animation again until another enemy has been.
     */
    public byte focusEnemy;
    /**
     * Level 2 only: true while enemy 4 (shieldedA) or enemy 5 (shieldedB) overlaps its gate. A
     * bullet touching a shielded enemy is not removed and counts no hit.
     */
    public boolean shieldedA;
    public boolean shieldedB;
    public boolean pinned;
    public int mineIdx;
    /**
     * True while a group A enemy is within 10 px. It blocks keys 17, 19 and 25 and the switch to
     * animation 22.
     */
    public boolean nearEnemy;
    /**
     * Alternates calls to enemyShoot, so the firing animation is applied on every second call.
     */
    public byte shootCounter;
    /**
     * hostageEvent 1 or 2 selects a warning in drawHints. With value 2, a select press ends the
     * game.
     */
    public int hostageEvent;
    public boolean hostageWarn;
    /**
     * Cleared by the wall probes in checkCollisions, and canRight also by enemy contact. Left and
     * right movement, jumps and the gate lock check these flags.
     */
    public static boolean canRight;
    public static boolean canLeft;
    /**
     * inZone is true when the player overlaps trigger zone zoneIdx on level 2. After a scan with
     * no match, zoneIdx equals the length of triggerZones.
     */
    public static boolean inZone;
    public static short zoneIdx;
    /**
     * Width in pixels of the start-up loading bar fill. It starts at -50 and counts up to viewW -
     * 102, which is 26.
     */
    public int loadProgress;
    public Actor sniper;
    public boolean sniperUp;
    public int sniperOffset;
    /**
     * Top-level screen: 0 start-up loading, 2 intro, 3 main menu, 4 text page, 5 game, 6 a black
     * screen that still runs updateLevel, 7 quit confirmation. Both tick and paintGame switch on
     * it.
     */
    public byte gameState;
    /**
     * Screen inside gameState 5: 100 story, 101 mission select, 102 loading, 104 playing, 105 and
     * 107 level complete, 106 game over, 110 paused.
     */
    public byte menuState;
    /**
     * Mission shown on the select screen. drawLoading turns it into a level number.
     */
    public int menuIndex;
    public int removeCount;
    public Image loadingImg;
    public Image loadingBar;
    public String titleText;
    public String bodyText;
    public Image pauseLeft;
    public Image pauseRight;
    public Image pauseImg;
    public Image introImg;
    public Image introImg2;
    /**
     * Level 2 and 4 hint text appears only once this reaches 4. checkHints resets it to 0 when a
     * hint is dismissed.
     */
    public int autoCounter;
    /**
     * Mission loading progress: drawLoading adds 2 per paint, and at 130 it picks the level.
     */
    public static int loadTicks;
    public int loadFrame;
    public int loadTick;
    public boolean onStairsUp;
    public boolean onStairsDown;
    /**
     * Stair index waiting for its teleport, or -100 when none is pending.
     */
    public int stairIdx;
    public Image pauseIcon;
    public boolean pauseReady;
    public Image timerBg;
    public static int[] timerDigits;
    public int timerWidth;
    public int timerX;
    public int timerY;
    /**
     * Millisecond readings that updateClock uses to take one second off levelTimer for each full
     * second between readings.
     */
    public long levTimerNow;
    public long levTimerPrev;
    public int levelTimer;
    public int viewW;
    public int viewH;
    /**
     * Menu layout: at most menuCapacity items, rows menuTop + row * (itemHeight + menuSpacing)
     * pixels down, and up to visibleCount rows shown from firstVisible to lastVisible.
     */
    public int menuCapacity;
    public int menuTop;
    public int menuSpacing;
    public String menuTitle;
    public int itemCount;
    public int selectedItem;
    public int titleAnchor;
    public String[] menuItems;
    public int firstVisible;
    public int lastVisible;
    public int itemHeight;
    public int visibleCount;
    public static Image arrowUp;
    public static Image arrowDown;
    public static Image cursorImg;
    public static Image leftArrowImg;
    public short blinkPeriod;
    /**
     * Permutation tables for the wire, colour and key puzzle. pickPatterns copies one random row
     * of each into wirePattern, colorPattern and keyPattern.
     */
    public int[][] wireOrders;
    public int[] wirePattern;
    public int[][] colorOrders;
    public int[][] keyOrders;
    public int[] keyPattern;
    public int[] colorPattern;
    public int patternIndex;
    public static Image digitsImg;

    static {
        // level 0 and prevLevel 100 differ, so the first tick runs resetLevelState once before
        // anything else has loaded.
        level = 0;
        prevLevel = 100;
        playerX = 0;
        playerY = 0;
        liftWidth = 44;
        liftHeight = 67;
        playerW = 0;
        playerH = 0;
        fallTicks = 0;
        ropeIdx = 0;
        // -1 means no hitTest has succeeded yet.
        hitIndex = -1;
        liftTicks = 0;
        fadeA = 0;
        fadeB = 0;
        fadeTicks = 0;
        fadeDelay = 0;
        animCtr = 0;
        liftWait = 0;
        shotGap = 20;
        bulletTimer = 0;
        canRight = true;
        canLeft = true;
        inZone = false;
        zoneIdx = 0;
        loadTicks = 0;
        timerDigits = new int[4];
        // The menu arrows and the cursor images load during class initialisation, before any
        // instance exists.
        arrowUp = ResourceLoader.loadImage(11269);
        arrowDown = ResourceLoader.loadImage(11264);
        cursorImg = ResourceLoader.loadImage(23552);
        leftArrowImg = ResourceLoader.loadImage(23553);
    }

    /**
     * Sets per-instance defaults only. Fonts, images and random numbers come later from tick's
     * start-up state, and level data comes when handleStateChange loads a level.
     */
    public TerrorGame(MIDlet midlet) {
        super(midlet);
        birdCount = 0;
        okLabel = "Press Ok";
        reachW = 8;
        reachH = 8;
        hintKind = 0;
        bulletX = 0;
        bulletY = 0;
        barWidth = 50;
        barFill = barWidth;
        clipSize = 20;
        ammo = clipSize;
        maxAmmo = 100;
        barOffset = 0;
        climbing = false;
        onGround = false;
        ropeCount = 0;
        mineVictim = 0;
        pickupFrame = 0;
        pickupTick = 0;
        pickupLift = 10;
        shotX = 0;
        shotY = 0;
        liftBlink = 0;
        liftDoor = 0;
        liftIdle = 0;
        animLooped = false;
        fireReady = false;
        liftMoving = false;
        gateTriggerX = 3560;
        gateLocked = false;
        gateOpen = false;
        deathTicks = 0;
        exitFrame = 0;
        exitTick = 0;
        exitW = 8;
        exitH = 8;
        focusEnemy = 10;
        mineIdx = -100;
        shootCounter = 0;
        hostageEvent = 0;
        hostageWarn = true;
        // Starting below zero delays the visible bar: fillRect draws nothing for a negative width,
        // and growing from -50 to 26 takes 76 ticks.
        loadProgress = -50;
        sniperUp = true;
        sniperOffset = 0;
        gameState = 0;
        menuState = 100;
        menuIndex = 0;
        titleText = "";
        bodyText = "";
        autoCounter = 0;
        loadFrame = 0;
        loadTick = 0;
        stairIdx = -100;
        timerWidth = 41;
        // 64 - 41 / 2 is 44 with integer division, which centres the 41 px timer on the 128 px
        // view.
        timerX = 64 - timerWidth / 2;
        timerY = 20;
        levTimerNow = 0L;
        levTimerPrev = 0L;
        levelTimer = 60;
        viewW = 128;
        viewH = 128;
        menuCapacity = 20;
        menuTop = 15;
        menuSpacing = 3;
        itemCount = 0;
        selectedItem = 0;
        titleAnchor = 20;
        menuItems = new String[menuCapacity];
        firstVisible = 0;
        lastVisible = 0;
        itemHeight = 15;
        visibleCount = 7;
        blinkPeriod = 15;
        // Each row is one order of three values. pickPatterns picks a row from 0..2 here and from
        // 0..5 in the six-row colour and key tables.
        wireOrders = new int[][]{{1, 2, 3}, {2, 3, 1}, {3, 1, 2}};
        wirePattern = new int[]{1, 2, 3};
        colorOrders = new int[][]{{5, 4, 6}, {4, 5, 6}, {6, 4, 5}, {5, 6, 4}, {4, 6, 5}, {6, 5, 4}};
        keyOrders = new int[][]{{3, 1, 2}, {1, 2, 3}, {2, 3, 1}, {1, 3, 2}, {3, 2, 1}, {2, 1, 3}};
        keyPattern = new int[]{1, 2, 3};
        colorPattern = new int[]{4, 5, 6};
        patternIndex = 0;
    }

    /**
     * Event 0 creates the two shot vectors and the effects vector. Events 1 and 2 move a running
     * game (menuState 104) to the pause screen 110. Every event is then passed to BaseCanvas.
     */
    public final void onLifecycle(int event) {
        if (event == 0) {
            enemyBullets = new Vector();
            playerBullets = new Vector();
            effects = new Vector();
        } else if (event == 1) {
            if (menuState == 104) {
                menuState = 110;
            }
        } else if (event == 2 && menuState == 104) {
            menuState = 110;
        }
        super.onLifecycle(event);
    }

    /**
     * Section 6 makes four readBits(16) calls and discards the results; other sections do nothing
     * here.
     */
    public final void onSectionStart(int section) {
        switch (section) {
            case 6:
                {
                    readBits(16);
                    readBits(16);
                    readBits(16);
                    readBits(16);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sizes tileBuffer with one extra slot so ids 0..count index it directly, fixes slot 0 at type
     * 0, and records the tile image resource and tile size that createMap and the collision code
     * use.
     */
    public final void initTiles(int count, int resourceId, int width, int height) {
        tileBuffer = new short[count + 1];
        tileBuffer[0] = 0;
        bankBase = resourceId;
        tileW = width;
        tileH = height;
    }

    /**
     * Stores the next 8-bit value as the type of this tile id. placeTile copies types into
     * tileMap, so each id's type must be read before that id is placed.
     */
    public final void readTileType(int id) {
        tileBuffer[id] = (short) readBits(8);
    }

    /**
     * Builds the 128x128 scene from the tile image that initTiles recorded, so initTiles must run
     * first. It then allocates tileMap one column of rows at a time; calling it again replaces
     * both.
     */
    public final void createMap(int cols, int rows) {
        mapCols = cols;
        mapRows = rows;
        scene = TiledBackground.create(128, 128);
        scene.setTileMap(cols, rows, ResourceLoader.loadImage(bankBase), tileW, tileH);
        scene.resetSprites(800, false);
        tileMap = new short[cols][];
        for (int x = 0; x < cols; x++) {
            tileMap[x] = new short[rows];
        }
    }

    // x = tile column, y = tile row, id = tile number
    public final void placeTile(int x, int y, int id) {
        // Draws the tile and copies its type into the same tileMap cell; an id beyond the count
        // given to initTiles throws an index exception.
        scene.setTile(x, y, id);
        tileMap[x][y] = tileBuffer[id];
    }

    /**
     * Allocates the table for one object kind ahead of that kind's addObject calls, sized by
     * count. Kinds 4 and 5 also create the parallel state arrays of group A and group B enemies.
     * Counters are not touched here; resetFlags zeroes them.
     */
    public final void allocObjects(int type, int count) {
        switch (type) {
            case 0:
                birdX = new int[count];
                birdY = new int[count];
                return;
            case 2:
                boxes = new short[count][2];
                return;
            case 4:
                enemiesA = new Actor[count];
                enemyX = new short[count];
                enemyY = new short[count];
                enemyWidthA = new byte[count];
                enemyHeightA = new byte[count];
                retreatingA = new boolean[count];
                patrolA = new short[count][2];
                patrolRangeA = new short[count];
                dyingA = new boolean[count];
                goneA = new boolean[count];
                alertedA = new boolean[count];
                deathFramesA = new byte[count];
                hitCountA = new byte[count];
                stateA = new byte[count];
                for (int i = 0; i < count; i++) {
                    deathFramesA[i] = 0;
                    hitCountA[i] = 0;
                    stateA[i] = 0;
                }
                return;
            case 5:
                enemiesB = new Actor[count];
                enemyBX = new short[count];
                enemyBY = new short[count];
                retreatingB = new boolean[count];
                patrolB = new short[count][2];
                patrolRangeB = new short[count];
                enemyWidthB = new byte[count];
                enemyHeightB = new byte[count];
                dyingB = new boolean[count];
                goneB = new boolean[count];
                engagedB = new boolean[count];
                deathFramesB = new byte[count];
                hitCountB = new byte[count];
                for (int i = 0; i < count; i++) {
                    deathFramesB[i] = 0;
                    hitCountB[i] = 0;
                }
                return;
            case 12:
                triggerZones = new short[count][2];
                return;
            case 13:
                stairsUp = new short[count][2];
                return;
            case 14:
                stairsDown = new short[count][2];
                return;
            case 15:
                exits = new short[count][2];
                exitX = new short[count];
                exitY = new short[count];
                return;
            case 16:
                ropeSpawns = new short[count][3];
                return;
            case 17:
                platforms = new short[count][2];
                return;
            case 18:
                pits = new short[count][2];
                return;
            case 19:
                bridges = new short[count][2];
                return;
            case 23:
                tanks = new short[count][2];
                return;
            case 24:
                mineSpent = new boolean[count];
                mines = new short[count][2];
                return;
            case 29:
                signs = new short[count][2];
                break;
            case 38:
                hostageSpots = new short[count][2];
                hostageX = new short[count];
                hostageY = new short[count];
                rescued = new boolean[count];
                return;
            default:
                break;
        }
    }

    /**
     * Appends one object at world x,y to its kind's table and advances that kind's counter, so the
     * number of calls per kind must not exceed the count given to allocObjects. Decoration kinds
     * instead load their frames on first use and add frame 0 to the scene at x,y.
     */
    public final void addObject(int type, int x, int y) {
        switch (type) {
            case 0:
                // The bird arrays are int, but values pass through a short cast, so coordinates
                // beyond ±32767 wrap.
                birdX[birdCount] = (short) x;
                birdY[birdCount] = (short) y;
                birdCount++;
                return;
            case 2:
                boxes[boxCount][0] = (short) x;
                boxes[boxCount][1] = (short) y;
                boxCount++;
                return;
            case 4:
                patrolA[patrolCountA][0] = (short) x;
                patrolA[patrolCountA][1] = (short) y;
                patrolCountA++;
                // Enemy records carry one more 16-bit value after the position, the patrol range.
                // Index and count advance together, so entry i of each array belongs to the same
                // enemy.
                patrolRangeA[patrolIndexA] = (short) readBits(16);
                patrolIndexA++;
                return;
            case 5:
                patrolB[patrolCountB][0] = (short) x;
                patrolB[patrolCountB][1] = (short) y;
                patrolCountB++;
                patrolRangeB[patrolIndexB] = (short) readBits(16);
                patrolIndexB++;
                return;
            case 7:
                if (flashSprite == null) {
                    flashSprite = ResourceLoader.loadFrames(10240);
                }
                scene.addSprite(flashSprite[0], x, y, 0);
                return;
            case 8:
                if (impactSprite == null) {
                    impactSprite = ResourceLoader.loadFrames(14336);
                }
                scene.addSprite(impactSprite[0], x, y, 0);
                return;
            case 12:
                triggerZones[triggerCount][0] = (short) x;
                triggerZones[triggerCount][1] = (short) y;
                triggerCount++;
                return;
            case 13:
                stairsUp[stairsUpCount][0] = (short) x;
                stairsUp[stairsUpCount][1] = (short) y;
                stairsUpCount++;
                return;
            case 14:
                stairsDown[stairsDownCount][0] = (short) x;
                stairsDown[stairsDownCount][1] = (short) y;
                stairsDownCount++;
                return;
            case 15:
                exits[exitCount][0] = (short) x;
                exits[exitCount][1] = (short) y;
                exitCount++;
                return;
            case 16:
                {
                    // readBits is called with width 0 and its result ignored; the rope spawn is
                    // then stored with starting animation 0.
                    readBits(0);
                    ropeSpawns[ropeCount][0] = (short) x;
                    ropeSpawns[ropeCount][1] = (short) y;
                    ropeSpawns[ropeCount][2] = 0;
                    ropeCount++;
                    return;
                }
            case 17:
                platforms[platformCount][0] = (short) x;
                platforms[platformCount][1] = (short) y;
                platformCount++;
                return;
            case 18:
                pits[pitCount][0] = (short) x;
                pits[pitCount][1] = (short) y;
                pitCount++;
                return;
            case 19:
                bridges[bridgeCount][0] = (short) x;
                bridges[bridgeCount][1] = (short) y;
                bridgeCount++;
                return;
            case 20:
                if (healthSprite == null) {
                    healthSprite = ResourceLoader.loadFrames(22530);
                }
                scene.addSprite(healthSprite[0], x, y, 0);
                return;
            case 21:
                if (ammoSprite == null) {
                    ammoSprite = ResourceLoader.loadFrames(22531);
                }
                scene.addSprite(ammoSprite[0], x, y, 0);
                return;
            case 22:
                if (hostageSprite == null) {
                    hostageSprite = ResourceLoader.loadFrames(22528);
                }
                scene.addSprite(hostageSprite[0], x, y, 0);
                return;
            case 23:
                tanks[tankCount][0] = (short) x;
                tanks[tankCount][1] = (short) y;
                tankCount++;
                return;
            case 24:
                mines[mineCount][0] = (short) x;
                mines[mineCount][1] = (short) y;
                mineSpent[doorIdx] = false;
                mineCount++;
                return;
            case 26:
                if (smokeSprite == null) {
                    smokeSprite = ResourceLoader.loadFrames(3072);
                }
                scene.addSprite(smokeSprite[0], x, y, 0);
                return;
            case 27:
                if (sparkleSprite == null) {
                    sparkleSprite = ResourceLoader.loadFrames(3073);
                }
                scene.addSprite(sparkleSprite[0], x, y, 0);
                return;
            case 28:
                if (dustSprite == null) {
                    dustSprite = ResourceLoader.loadFrames(3074);
                }
                scene.addSprite(dustSprite[0], x, y, 0);
                return;
            case 29:
                signs[signCount][0] = (short) x;
                signs[signCount][1] = (short) y;
                signCount++;
                break;
            case 30:
                if (fireSprite == null) {
                    fireSprite = ResourceLoader.loadFrames(25600);
                }
                scene.addSprite(fireSprite[0], x, y, 0);
                return;
            case 31:
                if (bladeSprite == null) {
                    bladeSprite = ResourceLoader.loadFrames(25601);
                }
                scene.addSprite(bladeSprite[0], x, y, 0);
                return;
            case 32:
                if (bombSprite == null) {
                    bombSprite = ResourceLoader.loadFrames(25602);
                }
                scene.addSprite(bombSprite[0], x, y, 0);
                return;
            case 33:
                if (doorSprite == null) {
                    doorSprite = ResourceLoader.loadFrames(15361);
                }
                scene.addSprite(doorSprite[0], x, y, 0);
                return;
            case 34:
                if (cableSprite == null) {
                    cableSprite = ResourceLoader.loadFrames(6144);
                }
                scene.addSprite(cableSprite[0], x, y, 0);
                return;
            case 35:
                if (lampSprite == null) {
                    lampSprite = ResourceLoader.loadFrames(5122);
                }
                scene.addSprite(lampSprite[0], x, y, 0);
                return;
            case 36:
                if (explodeSprite == null) {
                    explodeSprite = ResourceLoader.loadFrames(1024);
                }
                scene.addSprite(explodeSprite[0], x, y, 0);
                return;
            case 37:
                if (bossSprite == null) {
                    bossSprite = ResourceLoader.loadFrames(13312);
                }
                scene.addSprite(bossSprite[0], x, y, 0);
                return;
            case 38:
                hostageSpots[hostageSpotCount][0] = (short) x;
                hostageSpots[hostageSpotCount][1] = (short) y;
                hostageSpotCount++;
                return;
            default:
                break;
        }
    }

    /**
     * Loads level 5's object sprites, keeping any set that is already loaded, and builds rope
     * actors when ropes were read. It must run after the level data so that ropeCount is known.
     */
    private void loadLevelImages() {
        if (iconSprite == null) {
            iconSprite = ResourceLoader.loadFrames(19456);
        }
        if (ropeCount > 0) {
            createRopes();
        }
        if (platformSprite == null) {
            platformSprite = ResourceLoader.loadFrames(20480);
        }
        if (pitSprite == null) {
            pitSprite = ResourceLoader.loadFrames(20481);
        }
        if (mineSprite == null) {
            mineSprite = ResourceLoader.loadFrames(22532);
        }
        if (boxSprite == null) {
            boxSprite = ResourceLoader.loadFrames(17408);
        }
        if (tankSprite == null) {
            tankSprite = ResourceLoader.loadFrames(22529);
        }
        if (signSprite == null) {
            signSprite = ResourceLoader.loadFrames(7169);
        }
    }

    /**
     * Drops the references to level images and sprite sets so the next level loads its own. The
     * font glyphs, the menu images and the pause icon are kept.
     */
    private void releaseImages() {
        hitFx = null;
        exitImg = null;
        ammoIcon = null;
        healthIcon = null;
        pickupFrames = null;
        bulletImg = null;
        hudBg = null;
        bossSprite = null;
        flashSprite = null;
        fireSprite = null;
        impactSprite = null;
        exitImg = null;
        gateSprite = null;
        decorSpriteA = null;
        flashSprite = null;
        birdSprite = null;
        impactSprite = null;
        sparkleSprite = null;
        dustSprite = null;
        smokeSprite = null;
        bladeSprite = null;
        bombSprite = null;
        doorSprite = null;
        cableSprite = null;
        lampSprite = null;
        explodeSprite = null;
        fireSprite = null;
        liftSprite = null;
        decorSpriteB = null;
        markerSprite = null;
        decorSpriteA = null;
        loadingImg = null;
        loadingBar = null;
        propSprite = null;
        bossSprite = null;
        iconSprite = null;
        platformSprite = null;
        pitSprite = null;
        mineSprite = null;
        healthSprite = null;
        ammoSprite = null;
        hostageSprite = null;
        boxSprite = null;
        tankSprite = null;
    }

    /**
     * One logic step, called repeatedly by BaseCanvas. Level changes are applied first, then key
     * state is refreshed, then the current gameState is advanced, and menu keys are handled last.
     */
    public final void tick() {
        try {
            Thread.sleep(30L);
            // Runs before the state switch, so a level that drawLoading or a menu key assigned is
            // loaded before any update uses it.
            handleStateChange();
            updateKeys();
            switch (gameState) {
                case 0:
                    // Start-up loading: each tick widens the bar by one pixel, and the first tick
                    // also loads the loading images, glyphs and font. Once the bar reaches 26 px
                    // the random generator, shape pools and menu are created and the intro screen
                    // follows.
                    if (loadProgress < viewW - 102) {
                        loadProgress++;
                        if (loadingImg == null) {
                            loadingImg = ResourceLoader.loadImage(11270);
                        }
                        if (loadingBar == null) {
                            loadingBar = ResourceLoader.loadImage(11265);
                        }
                        if (glyphSet == null) {
                            glyphSet = ResourceLoader.loadFrames(24576);
                        }
                        if (font == null) {
                            font = FontRenderer.create(glyphSet);
                        }
                        if (autoText == null) {
                            autoText = new AutoText();
                        }
                        break;
                    }
                    if (rng == null) {
                        rng = new Random();
                    }
                    // The two hit-box pools that hitTest fills; ensureShapes receives null, so
                    // these pools are made here on the first pass.
                    hitShapesA = Shape.ensureShapes(null, 25);
                    hitShapesB = Shape.ensureShapes(null, 5);
                    buildMenu();
                    gameState = 2;
                    break;
                case 3:
                    toggleBlink();
                    break;
                case 5:
                    updateLevel();
                    handleKeys();
                    break;
                case 6:
                    updateLevel();
                    break;
                default:
                    break;
            }
            // Runs in every state, after the update, so a select or back press acts on the state
            // that was just advanced.
            handleMenuKeys();
            return;
        } catch (Exception e) {
            System.out.println(" error in tickgamelogic>>>> " + e);
            return;
        }
    }

    /**
     * Level 5 climbing input. Up (UP or 18) moves animation 15 to 14, down (DOWN or 24) moves 14
     * to 15, and each re-applies its animation while animLooped is false. Animation 16 returns to
     * 1 when animLooped is false, and animation 17 sets blocked and switches to 15.
     */
    private void handleKeys() {
        if (level == 5 && player != null) {
            if (isKeyHeld((byte) UP) || isKeyHeld((byte) 18)) {
                if (player.anim == 15) {
                    player.setAnimation(14);
                } else if (player.anim == 14 && !animLooped) {
                    player.setAnimation(14);
                }
            }
            if (isKeyHeld((byte) DOWN) || isKeyHeld((byte) 24)) {
                if (player.anim == 14) {
                    player.setAnimation(15);
                } else if (player.anim == 15 && !animLooped) {
                    player.setAnimation(15);
                }
            }
            if (player.anim == 16 && !animLooped) {
                player.setAnimation(1);
            }
            if (player.anim == 17) {
                blocked = true;
                if (!animLooped && player.anim != 15) {
                    player.setAnimation(15);
                }
            }
        }
    }

    /**
     * Runs only while playing (menuState 104) or in gameState 6. It picks the updaters per level;
     * the player itself moves only in menuState 104, and level 4 has no updater here.
     */
    private void updateLevel() {
        if (menuState == 104 || gameState == 6) {
            int delta = super.frameTime;
            // Levels 1 and 6 only move the sniper offset.
            if (level == 1) {
                updateSniper();
                return;
            }
            if (level == 2) {
                if (!showHint) {
                    if (menuState == 104) {
                        updatePlayer(delta);
                    }
                    // Group A freezes while a lift moves or its arrival pause runs, so enemies
                    // cannot fire at the player during a ride.
                    if (!liftMoving && !liftBusy) {
                        updateEnemiesA(delta);
                    }
                    updateCamera();
                    return;
                }
            } else {
                if (level == 3) {
                    if (menuState == 104) {
                        updatePlayer(delta);
                    }
                    updateEnemiesA(delta);
                    updateEnemiesB(delta);
                    updateCamera();
                    return;
                }
                if (level != 4) {
                    if (level == 5) {
                        if (!showHint) {
                            if (menuState == 104) {
                                updatePlayer(delta);
                            }
                            updateEnemiesA(delta);
                            updateEnemiesB(delta);
                            if (level == 5) {
                                updateRopes(delta);
                            }
                            updateCamera();
                            return;
                        }
                    } else if (level == 6) {
                        updateSniper();
                    }
                }
            }
        }
    }

    /**
     * Applies level changes. Key 16 advances the level during play, and any difference from
     * prevLevel clears the old level and loads the new one in a fixed order. Each branch ends by
     * setting menuState 104 so play starts.
     */
    private void handleStateChange() {
        if (isKeyPressed((byte) 16) && level >= 0 && level <= 5
                && (gameState == 6 || gameState == 5 && menuState == 104)) {
            // The remap skips levels 2 and 4 and wraps past 5: level 1 becomes 3, level 3 becomes
            // 5, and level 5 becomes 1.
            level++;
            if (level == 2) {
                level = 3;
            } else if (level == 4) {
                level = 5;
            } else if (level > 5) {
                level = 1;
            }
        }
        // A change is detected by comparing with prevLevel, so any code that assigns level (menu,
        // loading screen or skip key) causes this reload on the next tick.
        if (prevLevel != level) {
            prevLevel = level;
            if (level == 2) {
                level = 3;
            } else if (level == 4) {
                level = 5;
            } else if (level > 5) {
                level = 1;
            }
            // The old level's flags, counts and actors are cleared before loading, so counters
            // such as patrolCountA start at 0 when new records arrive.
            resetLevelState();
            if (level == 1) {
                return;
            }
            if (level == 2) {
                loadEnemiesA();
                ResourceLoader.release();
                ResourceLoader.release();
                ResourceLoader.release();
                ResourceLoader.release();
                ResourceLoader.release();
                loadPlayer();
                ResourceLoader.release();
                initHostages();
                ResourceLoader.release();
                initExits();
                ResourceLoader.release();
                loadHudImage();
                ResourceLoader.release();
                loadPickupImages();
                ResourceLoader.release();
                updateCamera();
                resetPlayerPos();
                menuState = 104;
                return;
            }
            // Order matters: loadEnemiesA reads enemiesA and patrolA, initExits reads exits, and
            // resetPlayerPos reads player and mapRows, so those have to exist before these calls.
            if (level == 3) {
                loadLevel(28672);
                ResourceLoader.release();
                loadExitImage();
                ResourceLoader.release();
                loadEnemiesA();
                ResourceLoader.release();
                loadEnemiesB();
                ResourceLoader.release();
                loadPlayer();
                ResourceLoader.release();
                loadHudImage();
                ResourceLoader.release();
                initExits();
                ResourceLoader.release();
                loadPickupImages();
                ResourceLoader.release();
                updateCamera();
                resetPlayerPos();
                menuState = 104;
                return;
            }
            if (level == 4) {
                ResourceLoader.release();
                pickPatterns();
                menuState = 104;
                return;
            }
            // Level 5 also loads the mine blast actor and the object sprites used by
            // drawPlatforms, drawBoxes, drawTanks and drawPits.
            if (level == 5) {
                loadLevel(5126);
                loadMineBlast();
                ResourceLoader.release();
                loadLevelImages();
                ResourceLoader.release();
                loadEnemiesA();
                ResourceLoader.release();
                loadEnemiesB();
                ResourceLoader.release();
                loadPlayer();
                ResourceLoader.release();
                loadHudImage();
                ResourceLoader.release();
                initExits();
                ResourceLoader.release();
                loadPickupImages();
                ResourceLoader.release();
                updateCamera();
                resetPlayerPos();
                menuState = 104;
            }
        }
    }

    /**
     * Clears everything a level owns: props, actors, sprite sets, all three shot vectors, counters
     * and stats. Scene images are released only while a scene exists. The vectors must already
     * exist, which onLifecycle(0) ensures.
     */
    private void resetLevelState() {
        clearProps();
        clearActors();
        clearSprites();
        enemyBullets.removeAllElements();
        playerBullets.removeAllElements();
        effects.removeAllElements();
        resetFlags();
        // The scene is set to null here, so a second reset in a row skips this block.
        if (scene != null) {
            releaseImages();
            scene.clearTileMap();
            scene = null;
        }
    }

    /**
     * Drops the player, both enemy groups and the mine blast, so loadPlayer and the enemy loaders
     * build fresh actors.
     */
    private void clearActors() {
        player = null;
        enemiesA = null;
        enemiesB = null;
        blastFrames = null;
        blastSpriteSet = null;
        mineBlast = null;
    }

    private void clearSprites() {
        mineBlast = null;
        blastSpriteSet = null;
        blastFrames = null;
        healthSprite = null;
        ammoSprite = null;
        hostageSprite = null;
        ropes = null;
        spriteSet = null;
        clearProps();
    }

    /**
     * Zeroes every per-level counter and latch so addObject refills the tables from index 0. It
     * also restarts the timer, pickups, gates and lift state, then calls resetStats, which reads
     * the new level number.
     */
    private void resetFlags() {
        meleeMode = false;
        triggerCount = 0;
        stairsUpCount = 0;
        stairsDownCount = 0;
        levelDone = false;
        patrolCountA = 0;
        patrolIndexA = 0;
        patrolCountB = 0;
        patrolIndexB = 0;
        gateLocked = false;
        liftMoving = false;
        hostageSpotCount = 0;
        exitCount = 0;
        tankCount = 0;
        nearEnemy = false;
        fadeA = 0;
        fadeB = 0;
        fadeTicks = 0;
        fadeDelay = 0;
        healthSpawned = false;
        healthActive = false;
        ammoSpawned = false;
        ammoActive = false;
        signCount = 0;
        scrollX = 0;
        scrollY = 0;
        loadProgress = 0;
        levelTimer = 60;
        sniperOffset = 0;
        sniperUp = true;
        hostageEvent = 0;
        hostageWarn = true;
        fadeA = 0;
        fadeB = 0;
        gateOpen = false;
        gateTriggered = false;
        birdCount = 0;
        bridgeCount = 0;
        platformCount = 0;
        pitCount = 0;
        doorIdx = 0;
        mineCount = 0;
        boxCount = 0;
        ropeCount = 0;
        healthSpawned = false;
        healthActive = false;
        // Levels 4 and 5 keep showHint, and level 5's resetPlayerPos turns it on for the key help.
        if (level != 4 && level != 5) {
            showHint = false;
        }
        mineVictim = 0;
        levelDone = false;
        mineTriggered = false;
        if (doorSlots != null) {
            for (int i = 0; i < doorSlots.length; i++) {
                mineSpent[i] = false;
            }
        }
        lastMine = -100;
        mineIdx = -100;
        crouching = false;
        // Relies on level already holding the new value, because maxHealth and maxAmmo depend on
        // it.
        resetStats();
    }

    /**
     * Draws the screen chosen by gameState. In state 5 drawGameScreen takes over and picks the
     * screen by menuState. Exceptions are printed and the frame is dropped.
     */
    public final void paintGame(Graphics graphics) {
        try {
            // A menuIndex of 0 is raised to 1 at the start of each paint, so mission select opens
            // on entry 1.
            if (menuIndex == 0) {
                menuIndex = 1;
            }
            switch (gameState) {
                case 0:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    graphics.drawImage(loadingBar, viewW / 2, viewH / 2 - 50, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0);
                    AutoText.drawText(graphics, "LOADING...", viewW / 2, viewH - 80 + 30, 1);
                    graphics.setColor(0xffffff);
                    // Loading bar: the outline is viewW - 100 = 28 px wide at x 50, and the fill
                    // starts at x 51 with width loadProgress, so nothing shows while the value is
                    // negative.
                    graphics.drawRect(50, viewH - 60 + 30, viewW - 100, 15);
                    graphics.setColor(58, 97, 6);
                    graphics.fillRect(51, viewH - 59 + 30, loadProgress, 13);
                    return;
                case 2:
                    fillBlack(graphics);
                    if (introImg == null) {
                        introImg = ResourceLoader.loadImage(11267);
                    }
                    if (introImg2 == null) {
                        introImg2 = ResourceLoader.loadImage(11268);
                    }
                    graphics.drawImage(introImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
                    return;
                case 3:
                    drawMainMenu(graphics);
                    return;
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    fillBlack(graphics);
                    AutoText.drawWrapped(graphics, titleText, "", -10, 30, 150, 118, Graphics.HCENTER | Graphics.TOP, 0);
                    AutoText.drawWrapped(graphics, "", bodyText, -10, 40, 150, 100, Graphics.HCENTER | Graphics.TOP, 0);
                    font.drawString(graphics, "BACK", viewW - 1, viewH - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                case 5:
                    drawGameScreen(graphics);
                    return;
                case 6:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    return;
                case 7:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                    fillBlack(graphics);
                    titleText = "EXIT";
                    bodyText = "";
                    AutoText.drawWrapped(graphics, titleText, bodyText, 40, 50, 150, 100, Graphics.HCENTER | Graphics.TOP, 0);
                    font.drawString(graphics, "Do you really", viewW / 2, viewH / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                    font.drawString(graphics, "want to Quit?", viewW / 2, viewH / 2 + 20, Graphics.HCENTER | Graphics.TOP);
                    font.drawString(graphics, "YES", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
                    font.drawString(graphics, "NO", viewW - 1, viewH - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            System.out.println(" error in paintgameview>>>> " + e);
            return;
        }
    }

    /**
     * Follows the player with the view and applies falling. It converts the requested scroll into
     * the clamped camera, then syncs the player actor with playerX and playerY in whichever
     * direction the current animation needs, and finally refreshes playerW and playerH.
     */
    private void updateCamera() {
        if (menuState == 104) {
            if (level == 5) {
                if (player.anim == 1) {
                    // Level 5, animation 1: the tile code under the player's front edge must be
                    // 48, otherwise the player starts falling.
                    if (tileMap[(player.x + playerW / 2 + cameraX) / tileW][(player.y + cameraY) / tileH] != 48) {
                        blocked = true;
                    } else {
                        blocked = false;
                    }
                }
                // Animations 13 to 17 count as climbing; climbing stops followMotion here and
                // recentering in recenterCamera.
                if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                        && player.anim != 15) {
                    climbing = false;
                } else {
                    climbing = true;
                }
            }
            // With followMotion on and the player inside the -70..198 band, the animation's dx
            // scrolls the world instead of moving the sprite, unless a wall probe has cleared
            // canLeft or canRight. Animation 24 is the exception and moves playerX directly.
            if (followMotion && !liftMoving && !climbing) {
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (playerX - playerW / 2 > -70 && playerX + playerW / 2 < 198 && playerY - playerH > 0
                        && playerY < 128) {
                    if (canRight && canLeft && player.anim != 24) {
                        scrollX += player.dx();
                    }
                    if (player.anim == 24) {
                        playerX += player.dx();
                    }
                }
            }
            // Falling: each call forces animation 25 unless the player is in one of the listed
            // animations, or is in animation 4, and drops playerY 4 px. The camera is held with
            // followMotion on.
            if (blocked) {
                holdCamera = true;
                followMotion = true;
                if (playerX - playerW / 2 > -70 && playerX + playerW / 2 < 198 && playerY - playerH > 0
                        && playerY < 128) {
                    if (player.anim != 25 && player.anim != 21 && player.anim != 22 && player.anim != 1
                            && player.anim != 18 && player.anim != 19 && player.anim != 23 && player.anim != 24
                            && player.anim != 6 && player.anim != 13 && player.anim != 14 && player.anim != 16
                            && player.anim != 17 && player.anim != 15 && player.anim != 8 && player.anim != 7
                            || player.anim == 4) {
                        player.setAnimation(25);
                    }
                    if (level == 5 && player.anim != 13 && player.anim != 14 && player.anim != 16
                            && player.anim != 17 && player.anim != 15) {
                        // Level 5 falls are lethal: 45 calls at 4 px, 180 px in all, set
                        // levelDone.
                        fallTicks++;
                        if (fallTicks > 44) {
                            System.out.println(" here ");
                            levelDone = true;
                        }
                    }
                    playerY += 4;
                }
            }
        }
        int targetX = scrollX;
        int targetY = scrollY;
        // Clamps the requested scroll to the map. With 8 px tiles and 500 columns, scrollX 4000
        // becomes 3872 and scrollX -6 becomes 0; the camera uses these clamped values.
        int viewX = Math.max(0, Math.min(targetX, tileW * mapCols - 128));
        int viewY = Math.max(0, Math.min(targetY, tileH * mapRows - 128));
        cameraX = viewX;
        cameraY = viewY;
        // When the camera hit a map edge, scrolling stops, so the animation's dx moves the player
        // instead. This happens only while the player is still on screen and not already past 35
        // (moving left) or 93 (moving right), and scrollX is pulled back to the limit.
        if (followMotion && !liftMoving && !climbing) {
            if (scrollX != viewX) {
                if ((playerX >= 35 && player.dx() < 0 || playerX <= 93 && player.dx() > 0)
                        && playerX - playerW / 2 > 0 && playerX + playerW / 2 < 128 && playerY - playerH > 0
                        && playerY < 128) {
                    playerX += player.dx();
                }
                if (scrollX > tileW * mapCols - 128) {
                    scrollX = tileW * mapCols - 128;
                }
            }
            if (scrollY > tileH * mapRows - 128) {
                scrollY = tileH * mapRows - 128;
            }
            // Vertical animation motion always moves the player rather than the view, within the
            // same 35..93 limits.
            if ((playerY >= 35 && player.dy() < 0 || playerY <= 93 && player.dy() > 0)
                    && playerX - playerW / 2 > 0 && playerX + playerW / 2 < 128 && playerY - playerH > 0
                    && playerY < 128) {
                playerY += player.dy();
            }
        }
        scene.setScroll(viewX, viewY);
        // In non-climbing animations playerX and playerY drive the actor. While climbing,
        // updateRopes moves the actor, so the values are copied back the other way.
        if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                && player.anim != 15) {
            player.setY(playerY);
            player.setX(playerX);
        } else {
            playerY = player.y;
            playerX = player.x;
        }
        // Collision boxes use these, so they must follow the frame and facing just drawn.
        playerW = player.currentFrame().width(player.direction);
        playerH = player.currentFrame().height(player.direction);
    }

    /**
     * Loads the player frames and sprite set and joins them. The player actor is created only if
     * clearActors removed the old one, and resetPlayerPos places it.
     */
    private void loadPlayer() {
        GlyphSet[] frames = ResourceLoader.loadFrames(30721);
        spriteSet = ResourceLoader.loadSpriteSet(30720);
        ResourceLoader.release();
        spriteSet.frames = frames;
        if (player == null) {
            player = new Actor();
            player.spriteSet = spriteSet;
            resetPlayerPos();
        }
    }

    /**
     * Loads the blast frames once and creates one blast actor; drawMineBlast repositions it at
     * each mine.
     */
    private void loadMineBlast() {
        if (blastFrames == null) {
            blastFrames = ResourceLoader.loadFrames(8193);
            blastSpriteSet = ResourceLoader.loadSpriteSet(8192);
            ResourceLoader.release();
            blastSpriteSet.frames = blastFrames;
        }
        if (mineBlast == null) {
            mineBlast = new Actor();
            mineBlast.spriteSet = blastSpriteSet;
            mineBlast.setAnimation(0);
        }
    }

    /**
     * Icons drawn by drawPickups and the animated strip shown above them; each loads once per
     * level.
     */
    private void loadPickupImages() {
        if (ammoIcon == null) {
            ammoIcon = ResourceLoader.loadImage(2052);
        }
        if (healthIcon == null) {
            healthIcon = ResourceLoader.loadImage(7170);
        }
        if (pickupFrames == null) {
            pickupFrames = ResourceLoader.loadImage(26624);
        }
    }

    /**
     * Creates one actor per group A spawn that has none yet, places it at its spawn, and copies
     * the spawn into enemyX and enemyY. allocObjects(4) must have run, and spawns never passed to
     * addObject stay at 0,0.
     */
    private void loadEnemiesA() {
        GlyphSet[] frames = ResourceLoader.loadFrames(31745);
        spriteSet = ResourceLoader.loadSpriteSet(31744);
        ResourceLoader.release();
        spriteSet.frames = frames;
        for (int i = 0; i < enemiesA.length; i++) {
            if (enemiesA[i] == null) {
                enemiesA[i] = new Actor();
                enemiesA[i].spriteSet = spriteSet;
                enemiesA[i].setAnimation(0);
                enemiesA[i].setDirection(0);
                enemiesA[i].setX(patrolA[i][0]);
                enemiesA[i].setY(patrolA[i][1]);
                enemyX[i] = (short) enemiesA[i].x;
                enemyY[i] = (short) enemiesA[i].y;
            }
        }
    }

    private void loadExitImage() {
        if (exitImg == null) {
            exitImg = ResourceLoader.loadImage(4096);
        }
    }

    /**
     * Group B version of loadEnemiesA, needing allocObjects(5) and filling enemyBX and enemyBY.
     */
    private void loadEnemiesB() {
        GlyphSet[] frames = ResourceLoader.loadFrames(32769);
        spriteSet = ResourceLoader.loadSpriteSet(32768);
        ResourceLoader.release();
        spriteSet.frames = frames;
        for (int i = 0; i < enemiesB.length; i++) {
            if (enemiesB[i] == null) {
                enemiesB[i] = new Actor();
                enemiesB[i].spriteSet = spriteSet;
                enemiesB[i].setAnimation(0);
                enemiesB[i].setDirection(0);
                enemiesB[i].setX(patrolB[i][0]);
                enemiesB[i].setY(patrolB[i][1]);
                enemyBX[i] = (short) enemiesB[i].x;
                enemyBY[i] = (short) enemiesB[i].y;
            }
        }
    }

    private void loadHudImage() {
        if (hudBg == null) {
            hudBg = ResourceLoader.loadImage(27648);
        }
    }

    /**
     * Copies each hostage spot into hostageX and hostageY; kind 38 must have been allocated,
     * otherwise hostageSpots is null.
     */
    private void initHostages() {
        for (int i = 0; i < hostageSpots.length; i++) {
            hostageX[i] = hostageSpots[i][0];
            hostageY[i] = hostageSpots[i][1];
        }
    }

    /**
     * Copies each exit point into exitX and exitY so checkExits and drawExits can read them; does
     * nothing when no exits were allocated.
     */
    private void initExits() {
        if (exits != null) {
            for (int i = 0; i < exits.length; i++) {
                exitX[i] = exits[i][0];
                exitY[i] = exits[i][1];
            }
            return;
        }
    }

    /**
     * Draws hint text. On level 2 there is one box per hostage not yet rescued, plus a warning box
     * for hostageEvent 1 or 2, with text shown only once autoCounter reaches 4. Level 4 shows the
     * puzzle hint while showHint is set, and level 5 shows the key help.
     */
    private void drawHints(Graphics graphics) {
        if (level == 2) {
            for (int i = 0; i < hostageSpots.length; i++) {
                if (!rescued[i]) {
                    drawHintBox(graphics);
                    switch (hintKind) {
                        case 0:
                            bodyText = "Quickly shoot the terrorist or he will execute the hostage!";
                            if (autoCounter >= 4) {
                                AutoText.drawWrapped(graphics, "", bodyText, hintX + 10, hintY, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                            }
                            break;
                        case 1:
                            bodyText = "Press 2/Up or 8/Down key in front of an elevator to move up/down.";
                            if (autoCounter >= 4) {
                                AutoText.drawWrapped(graphics, "", bodyText, hintX + 10, hintY, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (hostageEvent == 1 && hostageWarn) {
                    bodyText = "Loss of innocent lives will lead to a mission failure.";
                    drawHintBox(graphics);
                    if (autoCounter >= 4) {
                        AutoText.drawWrapped(graphics, "", bodyText, hintX + 10, hintY, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                    }
                } else if (hostageEvent == 2 && hostageWarn) {
                    bodyText = "Too many hostages were killed!";
                    drawHintBox(graphics);
                    if (autoCounter >= 4) {
                        AutoText.drawWrapped(graphics, "", bodyText, hintX + 10, hintY, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
            }
            // The OK prompt is drawn once below the boxes after the loop, using the same 4-count
            // gate.
            if (autoCounter >= 4) {
                AutoText.drawWrapped(graphics, "", okLabel, hintX + 60, hintY + 60, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                return;
            }
            return;
        }
        if (level == 4) {
            if (showHint) {
                bodyText = "Trace the wire from the flashing section and press the right key. Hurry,for you have very little time!";
                drawHintBox(graphics);
                if (autoCounter == 4) {
                    AutoText.drawWrapped(graphics, "", bodyText, hintX + 10, hintY + 25, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                    AutoText.drawWrapped(graphics, "", okLabel, hintX + 60, hintY + 100, 165, 100, Graphics.TOP | Graphics.LEFT, 0);
                    return;
                }
            }
        } else if (level == 5 && showHint) {
            // Level 5 text is drawn without the autoCounter gate, so it shows at once.
            bodyText = "Key 3 - Jump to the Right^Key 1 - Jump to the Left^Beware of the hidden mines!^     PRESS OK";
            drawHintBox(graphics);
            AutoText.drawWrapped(graphics, "", bodyText, 20, 15, 100, 100, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * Dismisses or raises hints from touches and select presses (key 21 or FIRE). On level 2,
     * touching a hostage spot shows its hint and a select press rescues it. Levels 4 and 5 only
     * dismiss on select.
     */
    private void checkHints() {
        if (level == 2) {
            for (int i = 0; i < hostageSpots.length; i++) {
                if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH, hostageX[i] - cameraX,
                        hostageY[i] - cameraY, reachW, reachH) && !rescued[i]) {
                    showHint = true;
                    hintX = 30;
                    hintY = 70;
                    // The first spot gets hint 0 and every other spot hint 1.
                    if (i == 0) {
                        hintKind = 0;
                    } else {
                        hintKind = 1;
                    }
                    if (isKeyPressed((byte) 21) || isKeyPressed((byte) FIRE)) {
                        showHint = false;
                        rescued[i] = true;
                        autoCounter = 0;
                    }
                }
            }
            // Warning handling: with hostageEvent 2, a select press goes to game over (menuState
            // 106). With hostageEvent 1, it clears the warning and falls through to hide the hint.
            if (hostageEvent != 1 || !hostageWarn) {
                if (hostageEvent == 2 && hostageWarn && (isKeyPressed((byte) 21) || isKeyPressed((byte) FIRE))) {
                    showHint = false;
                    hostageWarn = false;
                    hostageEvent = 0;
                    autoCounter = 0;
                    menuState = 106;
                    return;
                }
                return;
            }
            if (!isKeyPressed((byte) 21) && !isKeyPressed((byte) FIRE)) {
                return;
            }
            hostageWarn = false;
        } else {
            if (level == 4) {
                if (!isKeyPressed((byte) 21) && !isKeyPressed((byte) FIRE)) {
                    return;
                }
                showHint = false;
                autoCounter = 0;
                return;
            }
            if (level != 5 || !isKeyPressed((byte) 21) && !isKeyPressed((byte) FIRE)) {
                return;
            }
        }
        showHint = false;
        autoCounter = 0;
    }

    /**
     * Restores health and ammo for the new level: maxHealth 100 on levels 2 and 3 and 150 on level
     * 5, a full 50 px bar, a clip of 20, and reserves of 50, 60 or 120. Other levels keep the
     * previous maxHealth and maxAmmo.
     */
    private void resetStats() {
        if (level != 2 && level != 3) {
            if (level == 5) {
                maxHealth = 150;
            }
        } else {
            maxHealth = 100;
        }
        health = maxHealth;
        barWidth = 50;
        barFill = barWidth;
        clipSize = 20;
        ammo = clipSize;
        if (level == 2) {
            maxAmmo = 50;
        } else if (level == 3) {
            maxAmmo = 60;
        } else if (level == 5) {
            maxAmmo = 120;
        }
        barOffset = 0;
    }

    /**
     * Tops the clip up. With ammo 3, clipSize 20 and maxAmmo 50 it becomes 20. When fewer rounds
     * remain than a clip, for example maxAmmo 12, it stops at 12, and with nothing left it returns
     * unchanged.
     */
    private void reload() {
        if (ammo < clipSize) {
            // Below a full clip, the whole remaining reserve is loaded, since maxAmmo already
            // includes loaded rounds.
            if (maxAmmo < clipSize) {
                while (ammo != maxAmmo) {
                    if (maxAmmo <= 0) {
                        return;
                    }
                    ammo++;
                }
            } else {
                while (ammo != clipSize && maxAmmo > 0) {
                    ammo++;
                }
            }
        }
    }

    /**
     * Draws the HUD: background, loaded rounds at x 83, "/ reserve" at x 99, and the health bar.
     * The clip is reset to the full view afterwards.
     */
    private void drawHud(Graphics graphics) {
        graphics.drawImage(hudBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        font.drawString(graphics, String.valueOf(ammo), 83, 3, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xffffff);
        font.drawString(graphics, "/ " + maxAmmo, 99, 3, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 255, 0);
        // The bar is clipped to 50 - barOffset px: health 75 of 100 gives barFill 37 and barOffset
        // 13, so 37 px of green show.
        graphics.setClip(16, 6, 50 - barOffset, 4);
        graphics.fillRect(16, 6, 50, 4);
        // While damage is pending, the same width is redrawn in red.
        if (hitFlash) {
            graphics.setColor(255, 0, 0);
            graphics.setClip(16, 6, 50 - barOffset, 4);
            graphics.fillRect(16, 6, 50, 4);
        }
        graphics.setClip(0, 0, viewW, viewH);
    }

    /**
     * Paints the player first, then moves each shot 10 px per paint (right for kind 0, left for
     * kind 1) and draws bullet frame 1 or 0. Shots are dropped at stopping tiles and near the
     * screen edges; movement happens here, so bullet speed follows the paint rate.
     */
    private void drawPlayerBullets(Graphics graphics) {
        player.paint(graphics, 0, 0, 0);
        if (bulletImg == null) {
            bulletImg = ResourceLoader.loadImage(8195);
        }
        for (int i = 0; i < playerBullets.size(); i++) {
            // Bullets are moved in the paint path, so updateEnemiesA tests positions left by the
            // previous paint.
            if (((Slot) playerBullets.elementAt(i)).kind == 0) {
                ((Slot) playerBullets.elementAt(i)).col += 10;
            } else if (((Slot) playerBullets.elementAt(i)).kind == 1) {
                ((Slot) playerBullets.elementAt(i)).col -= 10;
            }
            bulletX = (short) ((Slot) playerBullets.elementAt(i)).col;
            bulletY = (short) ((Slot) playerBullets.elementAt(i)).row;
            // The bullet image is a two-frame strip: frame 1 faces right and frame 0 left.
            if (((Slot) playerBullets.elementAt(i)).kind == 0) {
                drawFrame(graphics, bulletImg, bulletImg.getWidth() / 2, bulletImg.getHeight(), bulletX, bulletY, 1);
            } else {
                drawFrame(graphics, bulletImg, bulletImg.getWidth() / 2, bulletImg.getHeight(), bulletX, bulletY, 0);
            }
            if (level == 2) {
                // Level 2 stops a shot on tile codes 79, 104 and 105, or once its column leaves
                // 11..117. Level 3 stops on code 45 with the same column limits.
                if (tileMap[(bulletX + cameraX) / tileW][(bulletY + cameraY) / tileH] != 79
                        && tileMap[(bulletX + cameraX) / tileW][(bulletY + cameraY) / tileH] != 104
                        && tileMap[(bulletX + cameraX) / tileW][(bulletY + cameraY) / tileH] != 105
                        && ((Slot) playerBullets.elementAt(i)).col > 10
                        && ((Slot) playerBullets.elementAt(i)).col < 118) {
                    if (bulletX + cameraX < cameraX || bulletX + cameraX > cameraX + 128
                            || ((Slot) playerBullets.elementAt(i)).col <= 10
                            || ((Slot) playerBullets.elementAt(i)).col >= 118) {
                        playerBullets.removeElementAt(i);
                    }
                } else {
                    playerBullets.removeElementAt(i);
                }
            } else if (level == 3) {
                if (tileMap[(bulletX + cameraX) / tileW][(bulletY + cameraY) / tileH] != 45
                        && tileMap[(bulletX + cameraX) / tileW][(bulletY + cameraY) / tileH] != 45
                        && ((Slot) playerBullets.elementAt(i)).col > 10
                        && ((Slot) playerBullets.elementAt(i)).col < 118) {
                    if (bulletX + cameraX < cameraX || bulletX + cameraX > cameraX + 128
                            || ((Slot) playerBullets.elementAt(i)).col <= 10
                            || ((Slot) playerBullets.elementAt(i)).col >= 118) {
                        playerBullets.removeElementAt(i);
                    }
                } else {
                    playerBullets.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Draws one marker sprite per marker entry, converting world to screen coordinates.
     */
    private void drawMarkers(Graphics graphics) {
        for (int i = 0; i < markers.length; i++) {
            markerSprite[0].draw(graphics, markerX[i] - cameraX, markerY[i] - cameraY, 0);
        }
    }

    /**
     * Runs the blast of a triggered mine and paints the blast actor every frame. The blast
     * restarts when the actor has left animation 0 or a different mine fired, kills the player
     * when the player was the victim, and marks the mine spent at frame 7.
     */
    private void drawMineBlast(Graphics graphics) {
        if (mineTriggered && !mineSpent[mineIdx]) {
            int delta = super.frameTime;
            mineBlast.update(delta);
            // The blast is drawn 20 px right of the mine at world y 150, in world coordinates,
            // since paint subtracts the camera.
            mineBlast.setX(mines[mineIdx][0] + 20);
            mineBlast.setY(150);
            // lastMine tracks which mine the current blast belongs to, so a new mine restarts the
            // animation from frame 0.
            if (mineBlast.anim != 0 || mineIdx != lastMine) {
                lastMine = mineIdx;
                mineBlast.setAnimation(0);
                if (mineVictim == 1) {
                    health = 0;
                    barOffset = maxHealth;
                    levelDone = true;
                }
            }
            // At frame 7 the mine is marked spent and the trigger released, so further stepping
            // there does nothing.
            if (mineBlast.frameIndex() == 7) {
                mineTriggered = false;
                mineSpent[mineIdx] = true;
                mineVictim = 0;
            }
        }
        mineBlast.paint(graphics, -cameraX, -cameraY, 0);
    }

    /**
     * Draws one prop sprite per prop entry at its screen position.
     */
    private void drawProps(Graphics graphics) {
        for (int i = 0; i < props.length; i++) {
            propSprite[0].draw(graphics, propX[i] - cameraX, propY[i] - cameraY, 0);
        }
    }

    /**
     * Catches the rope named by ropeIdx: animation 14, and x set 1 px right of the rope's spawn x,
     * converted to screen by subtracting the scroll.
     */
    private void alignToRope() {
        player.setAnimation(14);
        player.setX(ropeSpawns[ropeIdx][0] + 1 - scene.scrollX);
    }

    /**
     * Level 5 rope handling. Each rope animates, and a rope only counts as touched while the
     * player climbs (13 to 17) or is in 21 or 22, and not on ground unless in 21 or 22. Touching
     * from outside a climb catches the rope, climbing keeps x on the swinging rope, and losing
     * contact drops to 1 from 15 or to 16 from 13 or 14.
     */
    private void updateRopes(int delta) {
        if (ropes != null) {
            for (int i = 0; i < ropes.length; i++) {
                ropes[i].update(delta);
            }
            // The player is the target, so hitTest adds no scroll to the player's boxes, which are
            // already in screen pixels.
            boolean collision = hitTest(ropes, player);
            if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                    && player.anim != 15 && player.anim != 21 && player.anim != 22) {
                collision = false;
            }
            // Standing on ground blocks a catch unless the player is in animation 21 or 22.
            if (onGround && player.anim != 21 && player.anim != 22) {
                collision = false;
            }
            // On a catch ropeIdx comes from hitIndex, which the successful hitTest just set.
            if (collision) {
                if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                        && player.anim != 15) {
                    ropeIdx = hitIndex;
                    alignToRope();
                    return;
                }
                if (player.anim != 14 && player.anim != 15) {
                    return;
                }
                if (player.direction == 0) {
                    short tilt;
                    int shift;
                    // Tilt offsets the grip: tilt 1 moves the player 2 px left, any other value
                    // except 0 and 2 (tilt 3, for example) moves 2 px right, and 0 or 2 leaves it
                    // centred.
                    if ((tilt = ropes[ropeIdx].tilt) != 0 && tilt != 2) {
                        if (tilt == 1) {
                            shift = -2;
                        } else {
                            shift = 2;
                        }
                    } else {
                        shift = 0;
                    }
                    player.setX(ropeSpawns[ropeIdx][0] + 1 + shift - scene.scrollX);
                    return;
                }
                short tilt;
                int shift;
                if ((tilt = ropes[ropeIdx].tilt) != 0 && tilt != 2) {
                    if (tilt == 1) {
                        shift = -2;
                    } else {
                        shift = 2;
                    }
                } else {
                    shift = 0;
                }
                player.setX(ropeSpawns[ropeIdx][0] + 1 + shift - scene.scrollX);
                return;
            }
            // Losing contact outside climbs 13 to 15 does nothing; in 15 the player drops to
            // animation 1, otherwise to 16.
            if (player.anim != 13 && player.anim != 14 && player.anim != 15) {
                return;
            }
            if (player.anim == 15) {
                player.setAnimation(1);
                return;
            }
            player.setAnimation(16);
            return;
        }
    }

    /**
     * Ropes are stored in world pixels, so each is shifted to screen coordinates for its paint and
     * shifted back straight after.
     */
    private void drawRopes(Graphics graphics) {
        if (ropes != null) {
            for (int i = 0; i < ropes.length; i++) {
                ropes[i].setX(ropes[i].x - scene.scrollX);
                ropes[i].setY(ropes[i].y - scene.scrollY);
                ropes[i].paint(graphics);
                ropes[i].setX(ropes[i].x + scene.scrollX);
                ropes[i].setY(ropes[i].y + scene.scrollY);
            }
            return;
        }
    }

    /**
     * Builds one rope actor per rope spawn with its starting animation and world position; only
     * level 5 has ropes.
     */
    private void createRopes() {
        if (level == 5) {
            GlyphSet[] frames = ResourceLoader.loadFrames(5121);
            SpriteSet sprites = ResourceLoader.loadSpriteSet(5120);
            ResourceLoader.release();
            sprites.frames = frames;
            ropes = new Actor[ropeCount];
            for (int i = 0; i < ropes.length; i++) {
                ropes[i] = new Actor();
                ropes[i].spriteSet = sprites;
                ropes[i].setAnimation(ropeSpawns[i][2]);
                ropes[i].setX(ropeSpawns[i][0]);
                ropes[i].setY(ropeSpawns[i][1]);
            }
            return;
        }
    }

    /**
     * Returns true when any of the target's hit boxes overlaps any box of an actor within -64..192
     * px of the scroll, and records that actor's index in hitIndex. The actors' boxes move to
     * screen pixels by subtracting the scroll, while the target's boxes get only the target
     * position, so the target must already be in screen pixels.
     */
    private boolean hitTest(Actor[] actors, Actor target) {
        if (actors != null && target != null) {
            for (int i = 0; i < actors.length; i++) {
                // Actors far off screen are skipped without testing their boxes.
                if (actors[i].x - scene.scrollX >= -64 && actors[i].x - scene.scrollX <= 192) {
                    int frames = actors[i].hitBoxCount();
                    for (int f = 0; f < frames; f++) {
                        int parts = actors[i].fillHitBoxes(hitShapesA, f);
                        for (int p = 0; p < parts; p++) {
                            Shape box = hitShapesA[p];
                            // fillHitBoxes writes frame-relative boxes into the pool, so each box
                            // is moved to the actor's screen position before testing.
                            box.x += actors[i].x - scene.scrollX;
                            box.y += actors[i].y - scene.scrollY;
                            int targetFrames = target.hitBoxCount();
                            for (int tf = 0; tf < targetFrames; tf++) {
                                int targetParts = target.fillHitBoxes(hitShapesB, tf);
                                for (int tp = 0; tp < targetParts; tp++) {
                                    Shape targetBox = hitShapesB[tp];
                                    // The target's pool is refilled for each of its frames, so
                                    // these offsets are added only once per fill.
                                    targetBox.x += target.x;
                                    targetBox.y += target.y;
                                    if (targetBox.overlaps(box)) {
                                        hitIndex = i;
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the level 5 platforms, mines and signs. It also arms a mine when the player's box
     * touches a 15x10 trigger 15 px right of the mine and 5 px above its y, so mine detection
     * depends on this paint.
     */
    private void drawPlatforms(Graphics graphics) {
        for (int i = 0; i < platforms.length; i++) {
            platformSprite[0].draw(graphics, platforms[i][0] - cameraX, platforms[i][1] - cameraY, 0);
        }
        for (int i = 0; i < mines.length; i++) {
            // Only mines within -64..192 px of the scroll are drawn or tested.
            if (mines[i][0] - scene.scrollX >= -64 && mines[i][0] - scene.scrollX <= 192) {
                mineSprite[0].draw(graphics, mines[i][0] - cameraX, mines[i][1] - cameraY, 0);
                // The mineIdx != i test stops the mine that fired last from arming again while the
                // player stays on it.
                if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH,
                        mines[i][0] - cameraX + 15, mines[i][1] - cameraY - 5, 15, 10)
                        && mineIdx != i) {
                    mineIdx = i;
                    mineTriggered = true;
                    mineVictim = 1;
                }
            }
        }
        for (int i = 0; i < signs.length; i++) {
            signSprite[0].draw(graphics, signs[i][0] - cameraX, signs[i][1] - cameraY, 0);
        }
    }

    /**
     * Draws one pit sprite per pit entry at its screen position.
     */
    private void drawPits(Graphics graphics) {
        for (int i = 0; i < pits.length; i++) {
            pitSprite[0].draw(graphics, pits[i][0] - cameraX, pits[i][1] - cameraY, 0);
        }
    }

    private void drawTanks(Graphics graphics) {
        for (int i = 0; i < tanks.length; i++) {
            tankSprite[0].draw(graphics, tanks[i][0] - cameraX, tanks[i][1] - cameraY, 0);
        }
    }

    private void drawBoxes(Graphics graphics) {
        for (int i = 0; i < boxes.length; i++) {
            boxSprite[0].draw(graphics, boxes[i][0] - cameraX, boxes[i][1] - cameraY, 0);
        }
    }

    /**
     * Decides drops from a dying enemy. Below half health, a health pickup appears on a roll of 1
     * out of 0..2, about one chance in three. With under 30 rounds left, ammo appears on a 1 out
     * of 0..1, about one in two. Each kind can succeed once per level.
     */
    private void rollPickups() {
        if (health < maxHealth / 2 && !healthSpawned) {
            // randomInRange(0, 2, 10) returns 0, 1 or 2 with roughly equal odds.
            dropRoll = randomInRange(0, 2, 10);
            if (dropRoll == 1) {
                healthSpawned = true;
                healthActive = true;
            }
        }
        if (maxAmmo < 30 && !ammoSpawned) {
            dropRoll = randomInRange(0, 1, 10);
            if (dropRoll == 1) {
                ammoSpawned = true;
                ammoActive = true;
            }
        }
    }

    /**
     * Animates, draws and collects pickups. The strip frame advances every fourth paint and wraps
     * after 4. Touching a visible pickup gives 40 health or 20 reserve rounds and hides it.
     */
    private void drawPickups(Graphics graphics) {
        pickupTick++;
        if (pickupTick % 4 == 0) {
            pickupFrame++;
        }
        if (pickupFrame > 4) {
            pickupFrame = 0;
        }
        if (healthActive) {
            graphics.drawImage(healthIcon, healthX - cameraX, healthY - cameraY, Graphics.TOP | Graphics.LEFT);
            drawFrame(graphics, pickupFrames, pickupFrames.getWidth() / 4, pickupFrames.getHeight(),
                    healthX - cameraX - 11, healthY - cameraY - pickupLift, pickupFrame);
        }
        if (ammoActive) {
            graphics.drawImage(ammoIcon, ammoX - cameraX, ammoY - cameraY, Graphics.TOP | Graphics.LEFT);
            drawFrame(graphics, pickupFrames, pickupFrames.getWidth() / 4, pickupFrames.getHeight(),
                    ammoX - cameraX - 6, ammoY - cameraY - pickupLift, pickupFrame);
        }
        // The health gain goes through applyDamage with code 0 only to recompute the bar; health
        // itself is raised by the += above.
        if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH, healthX - cameraX,
                healthY - cameraY, healthIcon.getWidth(), healthIcon.getHeight()) && healthActive) {
            healthActive = false;
            health += 40;
            hitType = 0;
            applyDamage();
        }
        if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH, ammoX - cameraX,
                ammoY - cameraY, ammoIcon.getWidth(), ammoIcon.getHeight()) && ammoActive) {
            ammoActive = false;
            maxAmmo += 20;
        }
    }

    /**
     * Paints group A and advances death animations. A dying enemy counts paints, rolls pickups on
     * the fourth paint if none is showing, and disappears on the fifth. Exceptions are printed and
     * end this paint's enemy drawing.
     */
    private void drawEnemiesA(Graphics graphics) {
        try {
            for (int i = 0; i < enemiesA.length; i++) {
                if (!goneA[i]) {
                    enemiesA[i].paint(graphics, -cameraX, -cameraY, 0);
                }
                if (dyingA[i] && !goneA[i]) {
                    deathFramesA[i]++;
                    // Pickups start at the enemy's world x and 10 px above the player's feet in
                    // world coordinates.
                    if (deathFramesA[i] == 4 && !ammoActive && !healthActive) {
                        healthX = enemyX[i];
                        healthY = playerY + cameraY - 10;
                        ammoX = enemyX[i];
                        ammoY = playerY + cameraY - 10;
                        rollPickups();
                    }
                }
                // deathFramesA reaches 5 on the fifth paint after death, which marks the enemy
                // gone; pinning it at 5 keeps the test true afterwards.
                if (dyingA[i] && deathFramesA[i] % 5 == 0) {
                    deathFramesA[i] = 5;
                    goneA[i] = true;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println(" error in paint enemy 1>>>> " + e);
            return;
        }
    }

    /**
     * Moves enemy shots 7 px per paint and draws them with the player's bullet image, which
     * drawPlayerBullets loads. Shots stop on tile codes 104 and 105 (and 79 on level 2), leave
     * when off screen, and on touching the player request a dmgLight hit.
     */
    private void drawEnemyBullets(Graphics graphics) {
        for (int i = 0; i < enemyBullets.size(); i++) {
            if (((Slot) enemyBullets.elementAt(i)).kind == 0) {
                ((Slot) enemyBullets.elementAt(i)).col += 7;
            } else if (((Slot) enemyBullets.elementAt(i)).kind == 1) {
                ((Slot) enemyBullets.elementAt(i)).col -= 7;
            }
            shotX = (short) ((Slot) enemyBullets.elementAt(i)).col;
            shotY = (short) ((Slot) enemyBullets.elementAt(i)).row;
            if (((Slot) enemyBullets.elementAt(i)).kind == 0) {
                drawFrame(graphics, bulletImg, bulletImg.getWidth() / 2, bulletImg.getHeight(), shotX, shotY, 1);
            } else if (((Slot) enemyBullets.elementAt(i)).kind == 1) {
                drawFrame(graphics, bulletImg, bulletImg.getWidth() / 2, bulletImg.getHeight(), shotX, shotY, 0);
            }
            // The tile looked up is the one under the shot in world pixels, so walls stop shots
            // even off the player's row.
            if (tileMap[(shotX + cameraX) / tileW][(shotY + cameraY) / tileH] != 104
                    && tileMap[(shotX + cameraX) / tileW][(shotY + cameraY) / tileH] != 105
                    && (tileMap[(shotX + cameraX) / tileW][(shotY + cameraY) / tileH] != 79 || level != 2)) {
                // The shot box is 6x2 px. A hit is ignored once the player is already dead.
                if (rectsOverlap(shotX, shotY, 6, 2, playerX - playerW / 2, playerY - playerH, playerW, playerH)
                        && !levelDone) {
                    enemyBullets.removeElementAt(i);
                    hitFlash = true;
                    hitType = dmgLight;
                } else if (shotX + cameraX < cameraX || shotX + cameraX > cameraX + 128) {
                    enemyBullets.removeElementAt(i);
                }
            } else {
                enemyBullets.removeElementAt(i);
            }
        }
    }

    /**
     * Applies hitType to health and rescales the bar. With barWidth 50 and maxHealth 150, health
     * 90 gives barFill 30 and barOffset 20. At 0 or below it sets levelDone and refills health for
     * the next start.
     */
    private void applyDamage() {
        if (hitType == dmgLight) {
            health--;
        } else if (hitType == dmgMedium) {
            health -= 3;
        } else if (hitType == dmgHeavy) {
            health -= 25;
        } else if (hitType == dmgFatal) {
            health = 0;
        }
        // Integer maths: 50 * 37 / 100 is 18, so the bar rounds down.
        barFill = barWidth * health / maxHealth;
        barOffset = barWidth - barFill;
        // Refilling here means the death screen follows even though health reads full.
        if (health <= 0) {
            levelDone = true;
            health = maxHealth;
        }
    }

    /**
     * Group B version of drawEnemiesA: pickups roll on the sixth paint after death and the enemy
     * disappears on the seventh.
     */
    private void drawEnemiesB(Graphics graphics) {
        try {
            for (int i = 0; i < enemiesB.length; i++) {
                if (!goneB[i]) {
                    enemiesB[i].paint(graphics, -cameraX, -cameraY, 0);
                }
                if (dyingB[i] && !goneB[i]) {
                    deathFramesB[i]++;
                    // Same pickup placement as group A: the enemy's world x, 10 px above the
                    // player's feet.
                    if (deathFramesB[i] == 6 && !ammoActive && !healthActive) {
                        healthX = enemyBX[i];
                        healthY = playerY + cameraY - 10;
                        ammoX = enemyBX[i];
                        ammoY = playerY + cameraY - 10;
                        rollPickups();
                    }
                }
                if (dyingB[i] && deathFramesB[i] % 7 == 0) {
                    deathFramesB[i] = 7;
                    goneB[i] = true;
                }
            }
            return;
        } catch (Exception e) {
            System.out.println(" error in paint enemy 4>>>> " + e);
            return;
        }
    }

    /**
     * Draws decoration sprites of kind A at their screen positions, once the sprite frames are
     * loaded.
     */
    private void drawDecorA(Graphics graphics) {
        for (int i = 0; i < decorA.length; i++) {
            if (decorSpriteA != null) {
                decorSpriteA[0].draw(graphics, decorAX[i] - cameraX, decorAY[i] - cameraY, 0);
            }
        }
    }

    private void drawDecorB(Graphics graphics) {
        for (int i = 0; i < decorB.length; i++) {
            if (decorSpriteB != null) {
                decorSpriteB[0].draw(graphics, decorBX[i] - cameraX, decorBY[i] - cameraY, 0);
            }
        }
    }

    /**
     * Level 2 gate sequence. While the gate is locked the camera is held and moving left is
     * refused until the player reaches gateTriggerX + 70 in world pixels. Once triggered, a black
     * fill opens across the second gate entry; after enemy 4 starts dying and 15 more paints pass,
     * the first entry opens the same way.
     */
    private void drawGates(Graphics graphics) {
        if (gateLocked) {
            holdCamera = true;
            followMotion = false;
            // gateTriggerX 3560 plus 70 gives world x 3630, which re-enables left movement.
            if (playerX + cameraX >= gateTriggerX + 70) {
                canLeft = true;
            } else {
                canLeft = false;
            }
        }
        for (int i = 0; i < gates.length; i++) {
            if (gateSprite != null) {
                gateSprite[0].draw(graphics, gateX[i] - cameraX, gateY[i] - cameraY, 0);
            }
            // The fill is 2 * fadeA px wide and centred on the 48 px gate (x + 24), growing one
            // pixel per side per paint to 24. Past 12 gateOpen is set. At 24 fadeA jumps to -24
            // and counts up toward -1, drawing nothing with a negative width, then stops.
            if (gateLocked && gateTriggered) {
                fadeTicks++;
                if (fadeA != -1) {
                    if (fadeA < 24) {
                        fadeA++;
                    }
                    if (fadeA > 12) {
                        gateOpen = true;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(gateX[1] + 24 - fadeA - cameraX, gateY[1] - cameraY - 77, 2 * fadeA, 77);
                    if (fadeA >= 24) {
                        fadeA = -24;
                    }
                }
            } else if (dyingA[4]) {
                // The second gate waits for fadeDelay to pass 15 paints after enemy 4 starts
                // dying, then opens with the same fill and counters using fadeB.
                fadeDelay++;
                if (fadeDelay > 15) {
                    fadeTicks++;
                    if (fadeB != -1) {
                        graphics.setColor(0, 0, 0);
                        if (fadeB < 24) {
                            fadeB++;
                        }
                        graphics.fillRect(gateX[0] + 24 - fadeB - cameraX, gateY[0] - cameraY - 77, 2 * fadeB, 77);
                        if (fadeB >= 24) {
                            fadeB = -24;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each lift, its door fill, arrival pause and floor indicators. The door opens while
     * liftOpen is set and shuts after 100 paints outside every zone, or as the player boards. An
     * arrival holds the player in animation 19 for liftWidth steps.
     */
    private void drawLifts(Graphics graphics) {
        // At zone index 8 with the view at scrollY 0 or 192, liftMoving is cleared.
        if ((scrollY == 0 || scrollY == 192) && zoneIdx == 8) {
            liftMoving = false;
        }
        for (int i = 0; i < lifts.length; i++) {
            if (liftSprite != null) {
                if (liftMoving) {
                    liftArrived = false;
                    if (player.anim != 18) {
                        player.setAnimation(18);
                    }
                }
                liftSprite[0].draw(graphics, liftX[i] - cameraX, liftY[i] - cameraY, 0);
                // The door half-width grows by 1 every third paint up to liftWidth / 2 = 22, so a
                // full opening takes 66 paints, and shrinks back at the same rate when closed.
                if (liftOpen) {
                    if (liftDoor < liftWidth / 2) {
                        animCtr++;
                        if (animCtr % 3 == 0) {
                            liftDoor++;
                        }
                        graphics.setColor(67, 7, 7);
                        graphics.fillRect(liftX[i] + liftWidth / 2 - liftDoor - cameraX, liftY[i] - cameraY - liftHeight,
                                2 * liftDoor, liftHeight);
                    } else {
                        graphics.setColor(67, 7, 7);
                        graphics.fillRect(liftX[i] + liftWidth / 2 - liftDoor - cameraX, liftY[i] - cameraY - liftHeight,
                                2 * liftDoor, liftHeight);
                    }
                } else if (liftDoor != 0) {
                    animCtr++;
                    if (animCtr % 3 == 0) {
                        liftDoor--;
                    }
                    graphics.setColor(67, 7, 7);
                    graphics.fillRect(liftX[i] + liftWidth / 2 - liftDoor - cameraX, liftY[i] - cameraY - liftHeight,
                            2 * liftDoor, liftHeight);
                } else {
                    graphics.setColor(67, 7, 7);
                    graphics.fillRect(liftX[i] + liftWidth / 2 - liftDoor - cameraX, liftY[i] - cameraY - liftHeight,
                            2 * liftDoor, liftHeight);
                }
                // Away from every zone the idle count climbs, and above 100 the door closes;
                // inside a zone the count restarts.
                if (!inZone) {
                    liftIdle++;
                    if (liftIdle > 100) {
                        liftOpen = false;
                    }
                } else {
                    liftIdle = 0;
                }
                // Boarding closes the door: more than 10 ticks after the ride was requested, once
                // the player reaches frame 119 or 121.
                if (inZone && liftWait > 10 && (player.frameIndex() == 119 || player.frameIndex() == 121)) {
                    liftOpen = false;
                }
                // The arrival pause advances every third paint and ends when liftTicks passes
                // liftWidth, which releases liftBusy and the frozen enemies.
                if (liftArrived) {
                    liftBusy = true;
                    if (player.anim != 19) {
                        player.setAnimation(19);
                    }
                    animCtr++;
                    if (animCtr % 3 == 0) {
                        liftTicks++;
                    }
                    if (liftTicks > liftWidth) {
                        liftArrived = false;
                        liftTicks = 0;
                        liftBusy = false;
                    }
                }
            }
            // Frame 0 of the three-frame indicator strip is drawn every time. Zones 0 to 3 blink
            // frame 2, and zones 4 to 7 blink frame 1 nine pixels higher, on 5 of every 10 paints.
            drawFrame(graphics, hitFx, hitFx.getWidth() / 3, hitFx.getHeight(), liftX[i] - cameraX - liftWidth / 2,
                    liftY[i] - cameraY - liftHeight / 2, 0);
            // Zones 0 to 3 are the ones a down press rides, and 4 to 7 the ones an up press rides.
            if (zoneIdx == 0 || zoneIdx == 1 || zoneIdx == 2 || zoneIdx == 3) {
                liftBlink++;
                if (liftBlink % 10 >= 0 && liftBlink % 10 <= 4) {
                    drawFrame(graphics, hitFx, hitFx.getWidth() / 3, hitFx.getHeight(),
                            liftX[i] - cameraX - liftWidth / 2, liftY[i] - cameraY - liftHeight / 2, 2);
                }
            }
            if (zoneIdx == 4 || zoneIdx == 5 || zoneIdx == 6 || zoneIdx == 7) {
                liftBlink++;
                if (liftBlink % 10 >= 0 && liftBlink % 10 <= 4) {
                    drawFrame(graphics, hitFx, hitFx.getWidth() / 3, hitFx.getHeight(),
                            liftX[i] - cameraX - liftWidth / 2, liftY[i] - cameraY - liftHeight / 2 - 9, 1);
                }
            }
        }
    }

    /**
     * Places the player at the level start (56,109 on levels 2 and 5, 56,111 on level 3), turns on
     * the level 5 key hint, and resets lift state. The view starts at the left edge and the bottom
     * of the map.
     */
    private void resetPlayerPos() {
        if (level != 1) {
            if (level == 2) {
                player.setX(56);
                player.setY(109);
            } else if (level == 3) {
                player.setX(56);
                player.setY(111);
            } else if (level != 4 && level == 5) {
                player.setX(56);
                player.setY(109);
                showHint = true;
                hintX = 30;
                hintY = 70;
            }
        }
        liftTicks = 0;
        liftMoving = false;
        liftArrived = false;
        inZone = false;
        scrollX = 0;
        // Bottom of the map: 8 px tiles and 60 rows give scrollY 480 - 128 = 352.
        scrollY = tileH * mapRows - 128;
        player.setAnimation(1);
        player.setDirection(0);
        playerX = player.x;
        playerY = player.y;
    }

    /**
     * Main player step. It advances the animation, then runs death, damage, normal input or a lift
     * ride, and always finishes with checkExits. In normal play the key branches form one else-if
     * chain, so at most one move, jump, climb, crouch, fire, roll or reload starts per pass,
     * checked in that order.
     */
    private void updatePlayer(int delta) {
        animLooped = player.update(delta);
        if (!liftMoving) {
            // While dead, the player is snapped to the floor tile under them so the death
            // animation rests on the ground, and after 25 more passes the game-over screen
            // follows.
            if (levelDone) {
                hitFlash = false;
                if (player.anim != 7) {
                    player.setAnimation(7);
                }
                try {
                    // Tile lookups run only while the player is fully on screen, which keeps
                    // indexes inside tileMap.
                    if (playerX - playerW / 2 > 0 && playerX + playerW / 2 < 128 && playerY - playerH > 0
                            && playerY < 128) {
                        switch (level) {
                            case 2:
                                if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 101
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 102
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 107
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 108
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 110
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 109
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 0) {
                                    blocked = true;
                                    break;
                                }
                                // Snapping to a multiple of 8 puts the feet on a tile row: 109
                                // becomes 104.
                                playerY -= playerY % 8;
                                blocked = false;
                                break;
                            case 3:
                                if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 230
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 231) {
                                    blocked = true;
                                    break;
                                }
                                blocked = false;
                                break;
                            case 5:
                                if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 48
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 28) {
                                    blocked = true;
                                    break;
                                }
                                blocked = false;
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    System.out.println(" Problem in playerAnimation " + e);
                }
                // deathTicks reaching 26 ends the death animation phase.
                deathTicks++;
                if (deathTicks > 25) {
                    deathTicks = 0;
                    menuState = 106;
                }
            } else if (hitFlash) {
                // A pending hit plays animation 8 once, pins the camera, applies damage and clears
                // the crouch.
                if (player.anim != 8 && player.anim != 9 && player.anim != 25) {
                    holdCamera = true;
                    followMotion = false;
                    player.setAnimation(8);
                }
                applyDamage();
                hitFlash = false;
                crouching = false;
            } else {
                // Level 5: dropping below y 122 on screen counts as a deadly fall.
                if (level == 5 && playerY > 122) {
                    levelDone = true;
                }
                hitFlash = false;
                // Without a camera hold the view eases back toward the player; see recenterCamera.
                if (!holdCamera) {
                    recenterCamera();
                }
                // Left (LEFT or 20) is refused during jumps, climbs, lift animations, reloads and
                // the listed frames. While shooting or crouched (animations 0, 3, 4) it only turns
                // the player; otherwise a press starts animation 26 and holding starts animation
                // 2.
                if (canLeft && !blocked && (isKeyHeld((byte) LEFT) || isKeyHeld((byte) 20) || isKeyPressed((byte) LEFT)
                        || isKeyPressed((byte) 20)) && player.anim != 21 && player.anim != 22 && player.anim != 24
                        && player.anim != 6 && player.anim != 18 && player.anim != 19 && player.anim != 23
                        && player.anim != 24 && player.anim != 6 && player.anim != 11 && player.frameIndex() != 119
                        && player.frameIndex() != 120 && player.frameIndex() != 60 && player.frameIndex() != 138) {
                    // Direction 2 is the left-facing value used throughout, and direction 0 the
                    // right-facing one.
                    player.setDirection(2);
                    if (player.anim != 0 && player.anim != 3 && player.anim != 4) {
                        if (player.anim == 1 && player.anim != 8 && player.anim != 11 && player.anim != 9
                                && (isKeyPressed((byte) LEFT) || isKeyPressed((byte) 20))) {
                            player.setAnimation(26);
                        }
                        if (player.anim == 1 && player.anim != 8 && player.anim != 11 && player.anim != 9
                                && (isKeyHeld((byte) LEFT) || isKeyHeld((byte) 20))) {
                            player.setAnimation(2);
                        }
                        if (player.anim != 8) {
                            // Moving left scrolls the world 6 px while the map and gate allow, and
                            // shifts the listed shots 3 px. At the map edge the player walks
                            // instead, down to x 40.
                            if (scrollX > 0 && !gateLocked) {
                                scrollX -= 6;
                                holdCamera = false;
                                for (int i = 0; i < enemyBullets.size(); i++) {
                                    ((Slot) enemyBullets.elementAt(i)).col += 3;
                                }
                                for (int i = 0; i < effects.size(); i++) {
                                    ((Slot) effects.elementAt(i)).col += 3;
                                }
                                for (int i = 0; i < playerBullets.size(); i++) {
                                    ((Slot) playerBullets.elementAt(i)).col += 3;
                                }
                            } else if (playerX > 40) {
                                playerX -= 6;
                                holdCamera = true;
                            }
                        }
                    }
                } else if (canRight && !blocked && (isKeyHeld((byte) RIGHT) || isKeyPressed((byte) RIGHT)
                        || isKeyPressed((byte) 22) || isKeyHeld((byte) 22)) && player.anim != 21 && player.anim != 22
                        && player.anim != 24 && player.anim != 6 && player.anim != 23 && player.anim != 24
                        && player.anim != 6 && player.anim != 11 && player.anim != 18 && player.anim != 19
                        && player.frameIndex() != 119 && player.frameIndex() != 120 && player.frameIndex() != 60
                        && player.frameIndex() != 138) {
                    player.setDirection(0);
                    if (player.anim != 0 && player.anim != 3 && player.anim != 4) {
                        if (player.anim == 1 && player.anim != 8 && player.anim != 11 && player.anim != 9
                                && (isKeyPressed((byte) RIGHT) || isKeyPressed((byte) 22))) {
                            player.setAnimation(26);
                        }
                        if (player.anim == 1 && player.anim != 8 && player.anim != 11 && player.anim != 9
                                && (isKeyHeld((byte) RIGHT) || isKeyHeld((byte) 22))) {
                            player.setAnimation(2);
                        }
                        if (player.anim != 8) {
                            if (scrollX <= tileW * mapCols - 128 && !gateLocked) {
                                scrollX += 6;
                                holdCamera = false;
                                for (int i = 0; i < enemyBullets.size(); i++) {
                                    ((Slot) enemyBullets.elementAt(i)).col -= 3;
                                }
                                for (int i = 0; i < effects.size(); i++) {
                                    ((Slot) effects.elementAt(i)).col -= 3;
                                }
                                for (int i = 0; i < playerBullets.size(); i++) {
                                    ((Slot) playerBullets.elementAt(i)).col -= 3;
                                }
                            } else if (playerX < 88) {
                                playerX += 6;
                                holdCamera = true;
                            }
                        }
                    }
                } else if (!blocked && isKeyPressed((byte) 17) && player.anim != 22 && player.anim != 21
                        && player.anim != 8 && player.anim != 25 && !nearEnemy) {
                    // Key 17 (and key 19 below) jumps only on level 5: crouch or stair animations
                    // first return to 1, then animation 21 starts facing left (17) or right (19)
                    // if that side is open.
                    if (level == 5) {
                        if (player.anim == 23 || player.anim == 6) {
                            player.setAnimation(1);
                        }
                        holdCamera = true;
                        followMotion = true;
                        crouching = false;
                        player.setDirection(2);
                        if (player.direction == 2 && canLeft && player.anim != 21) {
                            player.setAnimation(21);
                        }
                    }
                } else if (!blocked && isKeyPressed((byte) 19) && player.anim != 22 && player.anim != 21
                        && player.anim != 8 && player.anim != 25 && !nearEnemy) {
                    if (level == 5) {
                        if (player.anim == 23 || player.anim == 6) {
                            player.setAnimation(1);
                        }
                        holdCamera = true;
                        followMotion = true;
                        crouching = false;
                        player.setDirection(0);
                        if (player.direction == 0 && canRight && player.anim != 21) {
                            player.setAnimation(21);
                        }
                    }
                } else if (!blocked && (isKeyPressed((byte) UP) || isKeyPressed((byte) 18)) && player.anim != 21
                        && player.anim != 22 && player.anim != 25) {
                    System.out.println(" iojo ");
                    // In a zone other than 0 to 3 and not crouched, up requests a lift ride.
                    // Otherwise up starts animation 22, from a crouch stands up first, and from
                    // stair animations 23 or 6 switches to 24.
                    if (inZone && zoneIdx != 0 && zoneIdx != 1 && zoneIdx != 2 && zoneIdx != 3 && player.anim != 3) {
                        if (inZone && player.anim != 18 && player.anim != 19) {
                            liftMoving = true;
                        }
                    } else {
                        // Past world x 3840 the camera is held.
                        holdCamera = false;
                        if (playerX > 3840 - cameraX) {
                            holdCamera = true;
                        }
                        if (!pinned) {
                            followMotion = true;
                            crouching = false;
                            if (player.anim == 3) {
                                player.setAnimation(1);
                            } else if (player.anim != 22 && player.anim != 21 && player.anim != 23 && player.anim != 24
                                    && player.anim != 6 && player.anim != 8 && player.anim != 7 && !nearEnemy) {
                                player.setAnimation(22);
                            }
                        }
                    }
                    // During stair animations 23 or 6 an up press switches to 24 with the camera
                    // following the animation.
                    if (player.anim == 23 || player.anim == 6) {
                        holdCamera = false;
                        followMotion = true;
                        player.setAnimation(24);
                    }
                } else if (!blocked && (isKeyPressed((byte) DOWN) || isKeyPressed((byte) 24)) && player.anim != 21
                        && player.anim != 22 && player.anim != 24 && player.anim != 3 && player.anim != 6) {
                    // In a zone outside 4 to 7, or while crouched, down requests a lift ride.
                    // Otherwise down crouches (animation 3), steps off stairs 5 px to the side, or
                    // on level 5 checks for a rope below to climb down.
                    if (inZone && zoneIdx != 4 && zoneIdx != 5 && zoneIdx != 6 && zoneIdx != 7 || player.anim == 3) {
                        if (inZone && player.anim != 18 && player.anim != 19) {
                            liftMoving = true;
                        }
                    } else {
                        holdCamera = false;
                        followMotion = false;
                        if (playerX > 3840 - cameraX) {
                            holdCamera = true;
                        }
                        if (player.anim != 23 && player.anim != 6) {
                            if (player.anim != 3) {
                                // Level 5 probes 32 px below: if a rope is there the player
                                // catches it in animation 17, otherwise the player crouches. The
                                // actor's y is restored in both cases.
                                if (level == 5) {
                                    player.setY(player.y + 32);
                                    boolean onHostage;
                                    if (!(onHostage = hitTest(ropes, player))) {
                                        player.setY(player.y - 32);
                                        player.setAnimation(3);
                                        crouching = true;
                                    } else {
                                        player.setY(player.y - 32);
                                        ropeIdx = hitIndex;
                                        alignToRope();
                                        player.setAnimation(17);
                                        animLooped = true;
                                    }
                                } else {
                                    player.setAnimation(3);
                                    crouching = true;
                                }
                            }
                        } else {
                            if (player.direction == 2) {
                                playerX += 5;
                            } else {
                                playerX -= 5;
                            }
                            player.setAnimation(1);
                        }
                    }
                } else if (!blocked && (isKeyPressed((byte) 21) || isKeyPressed((byte) FIRE)) && player.anim != 21
                        && player.anim != 22 && player.anim != 24 && player.anim != 6 && player.anim != 2
                        && player.anim != 26) {
                    holdCamera = false;
                    followMotion = false;
                    // With no rounds left the fire key switches to melee for good, until a reset
                    // clears meleeMode.
                    if (maxAmmo < 1) {
                        meleeMode = true;
                    }
                    if (meleeMode) {
                        fireReady = false;
                        swinging = true;
                        if ((!animLooped || player.anim != 9) && player.anim != 0) {
                            player.setAnimation(9);
                        }
                    } else if (!meleeMode) {
                        // From other animations fire starts animation 0. Already in 0, 3 or 4 it
                        // just arms fireReady so the firing code below spawns the bullet.
                        if (player.anim != 0 && player.anim != 3 && player.anim != 4) {
                            player.setAnimation(0);
                            fireReady = true;
                            playerW = player.currentFrame().width(player.direction);
                            playerH = player.currentFrame().height(player.direction);
                        } else if (!animLooped && player.anim != 0 || player.anim == 3 && player.anim != 4) {
                            fireReady = true;
                            playerW = player.currentFrame().width(player.direction);
                            playerH = player.currentFrame().height(player.direction);
                        }
                    }
                } else if (canRight && !blocked && isKeyPressed((byte) 25) && player.anim != 22 && player.anim != 21
                        && player.anim != 2 && player.anim != 26 && player.anim != 23 && player.anim != 24
                        && player.anim != 6 && !nearEnemy && player.anim != 25 && !gateLocked) {
                    followMotion = true;
                    holdCamera = false;
                    if (playerX > 3840 - cameraX) {
                        holdCamera = true;
                    }
                    player.setDirection(0);
                    if (player.direction == 0 && (!animLooped || player.anim != 4)) {
                        player.setAnimation(4);
                    }
                } else if (canLeft && !blocked && isKeyPressed((byte) 23) && player.anim != 22 && player.anim != 21
                        && player.anim != 2 && player.anim != 26 && player.anim != 23 && player.anim != 24
                        && player.anim != 6 && player.anim != 25 && !gateLocked) {
                    followMotion = true;
                    holdCamera = false;
                    if (playerX > 3840 - cameraX) {
                        holdCamera = true;
                    }
                    player.setDirection(2);
                    if (player.direction == 2 && (!animLooped || player.anim != 4)) {
                        player.setAnimation(4);
                    }
                } else if (isKeyPressed((byte) 3) && player.anim != 15 && player.anim != 14 && player.anim != 17
                        && player.anim != 16 && player.anim != 23 && player.anim != 13 && player.anim != 25
                        && player.anim != 21 && player.anim != 22 && player.anim != 18 && player.anim != 19
                        && player.anim != 24 && player.anim != 6 && player.anim != 8 && player.anim != 7
                        && player.anim != 4 && maxAmmo > 0) {
                    if (player.anim != 11) {
                        player.setAnimation(11);
                    }
                    reload();
                }
                // An empty clip with reserve left reloads on its own, playing animation 11.
                if (ammo <= 0 && maxAmmo > 0) {
                    if (player.anim != 11) {
                        player.setAnimation(11);
                    }
                    reload();
                }
                if (player.anim == 2) {
                    followMotion = false;
                }
                // When the animation did not report a loop and it is not a crouch, roll, stair or
                // pinned state, the player falls back to animation 1.
                if (!blocked && !animLooped && player.anim != 3 && player.anim != 4 && player.anim != 23
                        && player.anim != 24 && player.anim != 6 && !pinned) {
                    player.setAnimation(1);
                }
                // Wall, ground, stair and lift-zone tests run after input, so they can cancel a
                // move started on this pass.
                checkCollisions();
                // Bullet spawn: standing fire leaves at frame 1, while crouched fire (animation 3)
                // and animation 4 fire leave after 6 passes. Each bullet starts at the facing
                // edge, playerX ± playerW / 2, and 2 px below the sprite top (6 px for animation
                // 4). Each shot costs one round from both counters.
                if ((player.anim == 0 || player.anim == 3 || player.anim == 4) && maxAmmo >= 0 && ammo > 0) {
                    if (player.frameIndex() == 1 && fireReady) {
                        if (player.direction == 0) {
                            playerBullets.addElement(new Slot(playerX + playerW / 2, playerY - playerH + 6 - 4, (byte) 0));
                        } else if (player.direction == 2) {
                            playerBullets.addElement(new Slot(playerX - playerW / 2, playerY - playerH + 6 - 4, (byte) 1));
                        }
                        ammo--;
                        maxAmmo--;
                        fireReady = false;
                    } else if (player.anim == 3 && fireReady) {
                        // Crouched shots wait bulletTimer past 5, so a held crouch fires at most
                        // one bullet every 6 passes.
                        bulletTimer++;
                        if (bulletTimer > 5) {
                            if (player.direction == 0) {
                                playerBullets.addElement(new Slot(playerX + playerW / 2, playerY - playerH + 6 - 4, (byte) 0));
                            } else if (player.direction == 2) {
                                playerBullets.addElement(new Slot(playerX - playerW / 2, playerY - playerH + 6 - 4, (byte) 1));
                            }
                            ammo--;
                            maxAmmo--;
                            fireReady = false;
                            bulletTimer = 0;
                        }
                    } else if (fireReady && player.anim == 4 && !animLooped) {
                        // Animation 4 fires only while animLooped is false, on the same 6-pass
                        // timer.
                        bulletTimer++;
                        if (bulletTimer > 5) {
                            if (player.direction == 0) {
                                playerBullets.addElement(new Slot(playerX + playerW / 2, playerY - playerH + 6, (byte) 0));
                            } else if (player.direction == 2) {
                                playerBullets.addElement(new Slot(playerX - playerW / 2, playerY - playerH + 6, (byte) 1));
                            }
                            ammo--;
                            maxAmmo--;
                            fireReady = false;
                            bulletTimer = 0;
                        }
                    }
                }
            }
        } else if (liftMoving) {
            // Lift ride. After a 10-pass boarding wait and liftWidth more passes, zones 0 to 3
            // scroll the view down 5 px per pass until scrollY reaches tileH * mapRows - 320, then
            // arriveBottom teleports. Zones 4 to 7 scroll up until scrollY is 0, then arriveTop
            // teleports.
            liftWait++;
            // A crouched rider first stands up (animation 1) before any movement.
            if (zoneIdx != 4 && zoneIdx != 5 && zoneIdx != 6 && zoneIdx != 7 || player.anim == 3 || liftWait <= 10) {
                if (player.anim == 3) {
                    player.setAnimation(1);
                } else if ((zoneIdx == 0 || zoneIdx == 1 || zoneIdx == 2 || zoneIdx == 3) && player.anim != 3
                        && liftWait > 10) {
                    // With 8 px tiles and 60 rows the descent runs until scrollY reaches 160;
                    // arriveBottom then jumps to the bottom view at 352.
                    if (scrollY < tileH * mapRows - 320) {
                        liftArrived = false;
                        liftTicks++;
                        if (liftTicks > liftWidth) {
                            scrollY += 5;
                            playerY -= 5;
                        }
                    } else {
                        // zoneIdx still names the zone that started the ride, which selects the
                        // destination.
                        arriveBottom(zoneIdx);
                        liftTicks = 0;
                        liftMoving = false;
                        liftWait = 0;
                        liftArrived = true;
                    }
                }
            } else if (scrollY > 0) {
                // playerY moves opposite to the scroll, so the player stays still on screen while
                // the shaft moves.
                liftArrived = false;
                liftTicks++;
                if (liftTicks > liftWidth) {
                    scrollY -= 5;
                    playerY += 5;
                }
            } else {
                arriveTop(zoneIdx);
                liftTicks = 0;
                liftMoving = false;
                liftWait = 0;
                liftArrived = true;
            }
        }
        checkExits();
    }

    /**
     * Level 3 only: each exit blinks between frames 0 and 1 of its two-frame image. exitTick
     * advances once per exit, so several exits share the count.
     */
    private void drawExits(Graphics graphics) {
        if (level == 3) {
            for (int i = 0; i < exits.length; i++) {
                exitTick++;
                if (exitTick % 10 >= 0 && exitTick % 10 <= 4) {
                    exitFrame = 0;
                } else {
                    exitFrame = 1;
                }
                drawFrame(graphics, exitImg, exitImg.getWidth() / 2, exitImg.getHeight(), exitX[i] - cameraX,
                        exitY[i] - cameraY, exitFrame);
            }
            return;
        }
    }

    /**
     * Ends the level when the player's box touches an 8x8 exit box: menuState 105 on levels 2 and
     * 3, and 107 on level 5. It does nothing while a result, mission select or loading screen is
     * already showing.
     */
    private void checkExits() {
        if (menuState != 105 && menuState != 101 && menuState != 102) {
            switch (level) {
                case 2:
                    for (int i = 0; i < exits.length; i++) {
                        if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH, exitX[i] - cameraX,
                                exitY[i] - cameraY, exitW, exitH)) {
                            menuState = 105;
                        }
                    }
                    return;
                case 3:
                    for (int i = 0; i < exits.length; i++) {
                        if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH, exitX[i] - cameraX,
                                exitY[i] - cameraY, exitW, exitH)) {
                            menuState = 105;
                        }
                    }
                    return;
                case 5:
                    if (exits != null) {
                        for (int i = 0; i < exits.length; i++) {
                            if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH,
                                    exitX[i] - cameraX, exitY[i] - cameraY, exitW, exitH)) {
                                menuState = 107;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the player after an up ride. Each of zones 4 to 7 has a fixed screen x,y and scrollX,
     * with scrollY 0 at the top of the map. A crouched player keeps the old position, but every
     * case resets facing to right and animation to 1.
     */
    private void arriveTop(int zone) {
        if (zone == 4 && player.anim != 3) {
            playerX = 58;
            playerY = 80;
            scrollX = 1056;
            scrollY = 0;
            inZone = false;
        } else if (zone == 5 && player.anim != 3) {
            playerX = 58;
            playerY = 130;
            scrollX = 1416;
            scrollY = 0;
            inZone = false;
        } else if (zone == 6 && player.anim != 3) {
            playerX = 58;
            playerY = 170;
            scrollX = 3008;
            scrollY = 0;
            inZone = false;
        } else if (zone == 7 && player.anim != 3) {
            playerX = 58;
            playerY = 170;
            scrollX = 3472;
            scrollY = 0;
            inZone = false;
        }
        player.setDirection(0);
        player.setAnimation(1);
    }

    /**
     * Places the player after a down ride at the bottom view. With 8 px tiles the player's y is
     * 128 - 72 = 56, and zone 3 starts at x 48 instead of 58. A crouched player keeps the old
     * position.
     */
    private void arriveBottom(int zone) {
        if (zone == 0 && player.anim != 3) {
            playerX = 58;
            playerY = 128 - tileH * 9;
            scrollX = 1056;
            scrollY = tileH * mapRows - 128;
            inZone = false;
        } else if (zone == 1 && player.anim != 3) {
            playerX = 58;
            playerY = 128 - tileH * 9;
            scrollX = 1416;
            scrollY = tileH * mapRows - 128;
            inZone = false;
        } else if (zone == 2 && player.anim != 3) {
            playerX = 58;
            playerY = 128 - tileH * 9;
            scrollX = 3024;
            scrollY = tileH * mapRows - 128;
            inZone = false;
        } else if (zone == 3 && player.anim != 3) {
            playerX = 48;
            playerY = 128 - tileH * 9;
            scrollX = 3472;
            scrollY = tileH * mapRows - 128;
            inZone = false;
        }
        player.setDirection(0);
        player.setAnimation(1);
    }

    /**
     * Updates every group A enemy within -64..192 px of the scroll that is not gone: contact and
     * melee, patrols, gate behaviour, shooting by animation frame, and bullet hits. Player boxes
     * are in screen pixels, so enemy positions have cameraX and cameraY subtracted before each
     * test.
     */
    private void updateEnemiesA(int delta) {
        // shots that reach the screen's edge go, hitting nothing, before either enemy group tests them
        for (int i = 0; i < playerBullets.size(); i++) {
            if (((Slot) playerBullets.elementAt(i)).col <= 10 || ((Slot) playerBullets.elementAt(i)).col >= 118) {
                playerBullets.removeElementAt(i--);
            }
        }
        enemyIndex = 0;
        // enemyIndex is a field so enemyShoot can read it during this loop.
        while (enemyIndex < enemiesA.length) {
            if (enemyX[enemyIndex] - scene.scrollX >= -64 && enemyX[enemyIndex] - scene.scrollX <= 192
                    && !goneA[enemyIndex]) {
                enemyAnimDone = enemiesA[enemyIndex].update(delta);
                // Within 10 px horizontally and vertically the enemy is alerted: right movement is
                // refused and nearEnemy blocks jumps. Moving away clears both flags.
                if (Math.abs(playerX + playerW / 2 - (enemyX[enemyIndex] - cameraX)) < 10 && !dyingA[enemyIndex]
                        && Math.abs(playerY - (enemyY[enemyIndex] - cameraY)) < 10) {
                    alertedA[enemyIndex] = true;
                    canRight = false;
                    if (alertedA[enemyIndex]) {
                        nearEnemy = true;
                    }
                } else if (alertedA[enemyIndex]) {
                    alertedA[enemyIndex] = false;
                    nearEnemy = false;
                }
                // Level 3 drop-in: when the player overlaps a 40 px band 91 to 51 px left of the
                // enemy (3 * 128 / 4 - 5 = 91) and stands at least 8 px lower, the enemy starts
                // animation 7, falling toward the floor.
                if (level == 3 && rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH,
                        enemyX[enemyIndex] - cameraX - 3 * viewW / 4 + 5, enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex],
                        40, enemyHeightA[enemyIndex]) && !dyingA[enemyIndex] && playerY - 8 > enemyY[enemyIndex] - cameraY
                        && focusEnemy != enemyIndex) {
                    focusEnemy = enemyIndex;
                    enemiesA[enemyIndex].setAnimation(7);
                    meleeMode = false;
                    stateA[enemyIndex] = 0;
                } else if (rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, playerH,
                        enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex], enemyWidthA[enemyIndex],
                        enemyHeightA[enemyIndex]) && !dyingA[enemyIndex]) {
                    // Body contact: no shot can be armed, the enemy turns to the player and,
                    // except for enemy 4, melee mode starts. Each pass the enemy can restart
                    // animation 1 and request dmgMedium, 3 health.
                    fireReady = false;
                    stateA[enemyIndex] = 1;
                    if (stateA[enemyIndex] == 1 && !dyingA[enemyIndex] && !meleeMode) {
                        if (playerX + cameraX < enemyX[enemyIndex]) {
                            enemiesA[enemyIndex].setDirection(2);
                        } else {
                            enemiesA[enemyIndex].setDirection(0);
                        }
                        if (enemyIndex != 4) {
                            meleeMode = true;
                        }
                    } else if (stateA[enemyIndex] == 1 && !dyingA[enemyIndex] && meleeMode
                            && player.anim == dmgMedium) {
                        meleeMode = false;
                    }
                    // A swing lands here: two hits (maxHits - 1) kill, otherwise the enemy plays
                    // its hurt animation 8, on level 3 only below y 140.
                    if (swinging) {
                        swinging = false;
                        hitCountA[enemyIndex]++;
                        if (hitCountA[enemyIndex] >= maxHits - 1) {
                            if (enemiesA[enemyIndex].anim != 2) {
                                enemiesA[enemyIndex].setAnimation(2);
                                dyingA[enemyIndex] = true;
                                hitCountA[enemyIndex] = 0;
                            }
                        } else if (level == 3) {
                            if (enemyY[enemyIndex] > 140 && (!enemyAnimDone || enemiesA[enemyIndex].anim != 8)
                                    && enemiesA[enemyIndex].anim != 2) {
                                enemiesA[enemyIndex].setAnimation(8);
                            }
                        } else if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 8) && enemiesA[enemyIndex].anim != 2) {
                            enemiesA[enemyIndex].setAnimation(8);
                        }
                    }
                    if (playerX + cameraX < enemyX[enemyIndex]) {
                        enemiesA[enemyIndex].setDirection(2);
                    } else {
                        enemiesA[enemyIndex].setDirection(0);
                    }
                    // Enemy 4 never deals contact damage.
                    if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 1) && !dyingA[enemyIndex] && enemyIndex != 4) {
                        enemiesA[enemyIndex].setAnimation(1);
                        hitFlash = true;
                        hitType = dmgMedium;
                    }
                } else {
                    // Without contact, any melee engagement with this enemy ends before the patrol
                    // and shooting logic runs.
                    if (stateA[enemyIndex] == 1) {
                        meleeMode = false;
                        stateA[enemyIndex] = 0;
                    }
                    // Patrolling enemies shoot when the player enters a watch band, otherwise they
                    // walk 2 px per pass between spawn and spawn + range. Enemy 3 watches from its
                    // spawn over range + 60 px, and the others from 120 px left of spawn over
                    // range + 120 px. Both need the enemy on screen.
                    if (patrolRangeA[enemyIndex] != 0) {
                        // Enemy 3 gets its own narrower watch band.
                        if (enemyIndex == 3) {
                            if (rectsOverlap(playerX, playerY - playerH, playerW, playerH, patrolA[enemyIndex][0] - cameraX,
                                    patrolA[enemyIndex][1] - enemyHeightA[enemyIndex] - cameraY,
                                    patrolRangeA[enemyIndex] + 60, enemyHeightA[enemyIndex])
                                    && enemyX[enemyIndex] > cameraX && enemyX[enemyIndex] < cameraX + 128
                                    && enemyY[enemyIndex] > cameraY && enemyY[enemyIndex] < cameraY + 128) {
                                if (playerX + cameraX < enemyX[enemyIndex]) {
                                    enemiesA[enemyIndex].setDirection(2);
                                } else {
                                    enemiesA[enemyIndex].setDirection(0);
                                }
                                // While not already in animation 5 with a finished loop, the enemy
                                // aims, its size is refreshed, and the shared gap grows by one
                                // pass.
                                if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 5) && !dyingA[enemyIndex]) {
                                    enemyShoot();
                                    enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                    enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                    shotGap++;
                                    // Bullets leave on frames 29 and 31 only: frame 29 fires at
                                    // once, 10 px above mid-height, and frame 31 fires 7 px above
                                    // mid-height when more than 4 passes have passed since the
                                    // last shot.
                                    if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                        if (enemiesA[enemyIndex].frameIndex() == 29) {
                                            if (enemiesA[enemyIndex].direction == 0) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                            } else if (enemiesA[enemyIndex].direction == 2) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                            }
                                            shotGap = 0;
                                        } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 4) {
                                            if (enemiesA[enemyIndex].direction == 0) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                            } else if (enemiesA[enemyIndex].direction == 2) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                            }
                                            shotGap = 0;
                                        }
                                    }
                                }
                            } else {
                                // Patrol: walk right 2 px per pass to spawn + range, then set
                                // retreatingA and walk back to spawn, where the flag clears and
                                // the cycle repeats.
                                if (enemyX[enemyIndex] < patrolA[enemyIndex][0] + patrolRangeA[enemyIndex]
                                        && !retreatingA[enemyIndex] && !dyingA[enemyIndex]) {
                                    enemiesA[enemyIndex].setDirection(0);
                                    enemyX[enemyIndex] += 2;
                                } else if (enemyX[enemyIndex] > patrolA[enemyIndex][0] && !dyingA[enemyIndex]) {
                                    retreatingA[enemyIndex] = true;
                                    enemiesA[enemyIndex].setDirection(2);
                                    enemyX[enemyIndex] -= 2;
                                } else {
                                    retreatingA[enemyIndex] = false;
                                }
                                if (!enemyAnimDone && !dyingA[enemyIndex]) {
                                    enemiesA[enemyIndex].setAnimation(0);
                                }
                            }
                        } else if (rectsOverlap(playerX, playerY - playerH, playerW, playerH,
                                patrolA[enemyIndex][0] - cameraX - 120,
                                patrolA[enemyIndex][1] - enemyHeightA[enemyIndex] - cameraY,
                                patrolRangeA[enemyIndex] + 120, enemyHeightA[enemyIndex])
                                && enemyX[enemyIndex] > cameraX && enemyX[enemyIndex] < cameraX + 128
                                && enemyY[enemyIndex] > cameraY && enemyY[enemyIndex] < cameraY + 128) {
                            if (playerX + cameraX < enemyX[enemyIndex]) {
                                enemiesA[enemyIndex].setDirection(2);
                            } else {
                                enemiesA[enemyIndex].setDirection(0);
                            }
                            if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 5) && !dyingA[enemyIndex]) {
                                enemyShoot();
                                enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                shotGap++;
                                if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                    if (enemiesA[enemyIndex].frameIndex() == 29) {
                                        if (enemiesA[enemyIndex].direction == 0) {
                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                        } else if (enemiesA[enemyIndex].direction == 2) {
                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                        }
                                        shotGap = 0;
                                    } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 4) {
                                        if (enemiesA[enemyIndex].direction == 0) {
                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                        } else if (enemiesA[enemyIndex].direction == 2) {
                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                        }
                                        shotGap = 0;
                                    }
                                }
                            }
                        } else {
                            if (enemyX[enemyIndex] < patrolA[enemyIndex][0] + patrolRangeA[enemyIndex]
                                    && !retreatingA[enemyIndex] && !dyingA[enemyIndex]) {
                                enemiesA[enemyIndex].setDirection(0);
                                enemyX[enemyIndex] += 2;
                            } else if (enemyX[enemyIndex] > patrolA[enemyIndex][0] && !dyingA[enemyIndex]) {
                                retreatingA[enemyIndex] = true;
                                enemiesA[enemyIndex].setDirection(2);
                                enemyX[enemyIndex] -= 2;
                            } else {
                                retreatingA[enemyIndex] = false;
                            }
                            if (!enemyAnimDone && !dyingA[enemyIndex]) {
                                enemiesA[enemyIndex].setAnimation(0);
                            }
                        }
                    } else if (patrolRangeA[enemyIndex] == 0) {
                        // A level 3 enemy in its drop animation falls 2 px per pass until it is
                        // 110 px below the camera top, then switches to animation 5.
                        if (level == 3 && enemiesA[enemyIndex].anim == 7) {
                            enemiesA[enemyIndex].setX(enemyX[enemyIndex] + enemiesA[enemyIndex].dx());
                            enemiesA[enemyIndex].setY(enemyY[enemyIndex] + enemiesA[enemyIndex].dy());
                            try {
                                if (enemyY[enemyIndex] - cameraY < 110) {
                                    enemyY[enemyIndex] += 2;
                                } else if (!enemyAnimDone) {
                                    enemiesA[enemyIndex].setAnimation(5);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (playerX + cameraX < enemyX[enemyIndex]) {
                                enemiesA[enemyIndex].setDirection(2);
                            } else {
                                enemiesA[enemyIndex].setDirection(0);
                            }
                            // Level 5 guards shoot when the player's box, taken twice as tall,
                            // overlaps a band from 70 px left of the enemy and 4 enemy widths
                            // wide. Frame 29 needs a gap above 17 and frame 31 above 35, and the
                            // gap grows twice per pass here, so shots come at least 9 or 18 passes
                            // apart.
                            if (level == 5 && rectsOverlap(playerX - playerW / 2, playerY - playerH, playerW, 2 * playerH,
                                    enemyX[enemyIndex] - cameraX - 70, enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex],
                                    4 * enemyWidthA[enemyIndex], enemyHeightA[enemyIndex]) && !dyingA[enemyIndex]) {
                                shotGap++;
                                if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 5) && !dyingA[enemyIndex]) {
                                    enemyShoot();
                                    enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                    enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                    shotGap++;
                                    if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                        if (enemiesA[enemyIndex].frameIndex() == 29 && shotGap > 17) {
                                            if (enemiesA[enemyIndex].direction == 0) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                            } else if (enemiesA[enemyIndex].direction == 2) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                            }
                                            shotGap = 0;
                                        } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 35) {
                                            if (enemiesA[enemyIndex].direction == 0) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                            } else if (enemiesA[enemyIndex].direction == 2) {
                                                enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                        enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                            }
                                            shotGap = 0;
                                        }
                                    }
                                }
                            }
                            // Wide band for non-patrolling enemies: from 200 px left of spawn,
                            // range + 400 px wide, at half enemy height, with the enemy on screen.
                            // Outside it the enemy idles in animation 3.
                            if (rectsOverlap(playerX, playerY - playerH, playerW, playerH,
                                    patrolA[enemyIndex][0] - cameraX - 200,
                                    patrolA[enemyIndex][1] - enemyHeightA[enemyIndex] / 2 - cameraY,
                                    patrolRangeA[enemyIndex] + 400, enemyHeightA[enemyIndex] / 2)
                                    && enemyX[enemyIndex] > cameraX && enemyX[enemyIndex] < cameraX + 128
                                    && enemyY[enemyIndex] > cameraY && enemyY[enemyIndex] < cameraY + 128) {
                                if (level == 2) {
                                    if (enemyIndex != 4 && enemyIndex != 5) {
                                        shotGap++;
                                        if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 5) && !dyingA[enemyIndex]) {
                                            enemyShoot();
                                            enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                            enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                            shotGap++;
                                            if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                                if (enemiesA[enemyIndex].frameIndex() == 29 && shotGap > 17) {
                                                    if (enemiesA[enemyIndex].direction == 0) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                                    } else if (enemiesA[enemyIndex].direction == 2) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                                    }
                                                    shotGap = 0;
                                                } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 35) {
                                                    if (enemiesA[enemyIndex].direction == 0) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                                    } else if (enemiesA[enemyIndex].direction == 2) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                                    }
                                                    shotGap = 0;
                                                }
                                            }
                                        }
                                    } else if (enemyIndex == 4) {
                                        // Enemy 4 runs the gate: past gateTriggerX the gate locks,
                                        // past +50 it triggers, and the lock lifts once this enemy
                                        // starts dying.
                                        if (playerX + cameraX > gateTriggerX && !dyingA[enemyIndex]) {
                                            gateLocked = true;
                                            holdCamera = true;
                                        }
                                        if (dyingA[4]) {
                                            gateLocked = false;
                                        }
                                        // The gate fill in drawGates uses gateTriggered to start
                                        // opening.
                                        if (playerX + cameraX > gateTriggerX + 50) {
                                            gateTriggered = true;
                                        }
                                        // Once the gate is open and the enemy is left of the
                                        // player, it runs left 8 px per pass to 60 px left of its
                                        // spawn, dropping 2 px while the tile code under it is not
                                        // 109. Then it shoots with gaps of just 1 and 7.
                                        if (gateOpen && gateTriggered && enemyX[enemyIndex] + enemyWidthA[enemyIndex] - cameraX < playerX) {
                                            if (enemyX[enemyIndex] > patrolA[enemyIndex][0] - 60) {
                                                if (!dyingA[enemyIndex]) {
                                                    enemiesA[enemyIndex].setDirection(2);
                                                    if (!enemyAnimDone) {
                                                        enemiesA[enemyIndex].setAnimation(0);
                                                    }
                                                    enemyX[enemyIndex] -= 8;
                                                    if (tileMap[(enemyX[enemyIndex] - cameraX) / tileW][(enemyY[enemyIndex] - cameraY) / tileH] != 109) {
                                                        enemyY[enemyIndex] += 2;
                                                    }
                                                }
                                            } else if (!dyingA[enemyIndex] && (!enemyAnimDone || enemiesA[enemyIndex].anim == 6)) {
                                                enemyShoot();
                                                enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                                enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                                shotGap++;
                                                if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                                    if (enemiesA[enemyIndex].frameIndex() == 29 && shotGap > 1) {
                                                        if (enemiesA[enemyIndex].direction == 0) {
                                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                                        } else if (enemiesA[enemyIndex].direction == 2) {
                                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                                        }
                                                        shotGap = 0;
                                                    } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 7) {
                                                        if (enemiesA[enemyIndex].direction == 0) {
                                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                                        } else if (enemiesA[enemyIndex].direction == 2) {
                                                            enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                    enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                                        }
                                                        shotGap = 0;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (enemyIndex == 5 && dyingA[4]) {
                                        // Enemy 5 waits for enemy 4 to start dying, then runs
                                        // right 8 px per pass to 60 px right of its spawn and
                                        // shoots like enemy 4.
                                        if (enemyX[enemyIndex] < patrolA[enemyIndex][0] + 60) {
                                            if (!dyingA[enemyIndex]) {
                                                enemiesA[enemyIndex].setDirection(0);
                                                if (!enemyAnimDone) {
                                                    enemiesA[enemyIndex].setAnimation(0);
                                                }
                                                enemyX[enemyIndex] += 8;
                                                if (tileMap[(enemyX[enemyIndex] - cameraX) / tileW][(enemyY[enemyIndex] - cameraY) / tileH] != 109) {
                                                    enemyY[enemyIndex] += 2;
                                                }
                                            }
                                        } else if (!dyingA[enemyIndex] && (!enemyAnimDone || enemiesA[enemyIndex].anim == 6)) {
                                            enemyShoot();
                                            enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                            enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                            shotGap++;
                                            if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                                if (enemiesA[enemyIndex].frameIndex() == 29 && shotGap > 1) {
                                                    if (enemiesA[enemyIndex].direction == 0) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                                    } else if (enemiesA[enemyIndex].direction == 2) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                                    }
                                                    shotGap = 0;
                                                } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 7) {
                                                    if (enemiesA[enemyIndex].direction == 0) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                                    } else if (enemiesA[enemyIndex].direction == 2) {
                                                        enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                                enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                                    }
                                                    shotGap = 0;
                                                }
                                            }
                                        }
                                    }
                                } else if (level != 2 && level != 5) {
                                    // Non-patrolling enemies on levels other than 2 and 5 shoot at
                                    // gaps of 10 and 20, with the gap growing twice per pass.
                                    shotGap++;
                                    if ((!enemyAnimDone || enemiesA[enemyIndex].anim != 5) && !dyingA[enemyIndex]) {
                                        enemyShoot();
                                        enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                                        enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                                        shotGap++;
                                        if (enemiesA[enemyIndex].frameIndex() == 29 || enemiesA[enemyIndex].frameIndex() == 31) {
                                            System.out.println(" gggg ");
                                            if (enemiesA[enemyIndex].frameIndex() == 29 && shotGap > 10) {
                                                if (enemiesA[enemyIndex].direction == 0) {
                                                    enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                            enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 0));
                                                } else if (enemiesA[enemyIndex].direction == 2) {
                                                    enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                            enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 10, (byte) 1));
                                                }
                                                shotGap = 0;
                                            } else if (enemiesA[enemyIndex].frameIndex() == 31 && shotGap > 20) {
                                                if (enemiesA[enemyIndex].direction == 0) {
                                                    enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX + enemyWidthA[enemyIndex] / 2,
                                                            enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 0));
                                                } else if (enemiesA[enemyIndex].direction == 2) {
                                                    enemyBullets.addElement(new Slot(enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                                                            enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex] / 2 - 7, (byte) 1));
                                                }
                                                shotGap = 0;
                                            }
                                        }
                                    }
                                }
                            } else if (enemiesA[enemyIndex].anim != 5 && enemiesA[enemyIndex].anim != 2 && !dyingA[enemyIndex]) {
                                // Outside the band the enemy stands in animation 3, unless it is
                                // shooting or dying.
                                enemiesA[enemyIndex].setAnimation(3);
                            }
                        }
                    }
                    // The actor takes the logical position plus its animation offset, and the
                    // stored size follows the new frame so hit boxes match what is drawn.
                    enemiesA[enemyIndex].setX(enemyX[enemyIndex] + enemiesA[enemyIndex].dx());
                    enemiesA[enemyIndex].setY(enemyY[enemyIndex] + enemiesA[enemyIndex].dy());
                    enemyWidthA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().width(enemiesA[enemyIndex].direction);
                    enemyHeightA[enemyIndex] = (byte) enemiesA[enemyIndex].currentFrame().height(enemiesA[enemyIndex].direction);
                }
                // Bullet hits use a 12x3 box per bullet against the enemy's body box. Hits on a
                // dying enemy are ignored.
                for (int i = 0; i < playerBullets.size(); i++) {
                    if (!dyingA[enemyIndex] && rectsOverlap(((Slot) playerBullets.elementAt(i)).col,
                            ((Slot) playerBullets.elementAt(i)).row, 12, 3,
                            enemyX[enemyIndex] - cameraX - enemyWidthA[enemyIndex] / 2,
                            enemyY[enemyIndex] - cameraY - enemyHeightA[enemyIndex], enemyWidthA[enemyIndex],
                            enemyHeightA[enemyIndex])) {
                        System.out.println(" colllllllllll ");
                        switch (level) {
                            case 2:
                                // Level 2: enemies 4 and 5 are shielded while their 30x59 box
                                // overlaps the 48x77 box of gate 1 or gate 0. A shielded enemy
                                // lets the bullet fly on and counts no hit, though the hurt
                                // animation below still plays.
                                shieldedA = rectsOverlap(enemyX[4] - cameraX - 15, enemyY[4] - 59 - cameraY, 30, 59,
                                        gateX[1] - cameraX, gateY[1] - cameraY - 77, 48, 77);
                                shieldedB = rectsOverlap(enemyX[5] - cameraX - 15, enemyY[5] - 59 - cameraY, 30, 59,
                                        gateX[0] - cameraX, gateY[0] - cameraY - 77, 48, 77);
                                if (enemyIndex != 4 && enemyIndex != 5) {
                                    playerBullets.removeElementAt(i);
                                    hitCountA[enemyIndex]++;
                                } else if (enemyIndex == 4 && !shieldedA) {
                                    playerBullets.removeElementAt(i);
                                    hitCountA[enemyIndex]++;
                                } else if (enemyIndex == 5 && !shieldedB) {
                                    playerBullets.removeElementAt(i);
                                    hitCountA[enemyIndex]++;
                                }
                                if (shieldedA && shieldedB) {
                                    meleeMode = false;
                                }
                                break;
                            case 3:
                                // Level 3 enemies above y 140 (still up high) let bullets pass
                                // without a hit.
                                if (enemyY[enemyIndex] <= 140) {
                                    break;
                                }
                                playerBullets.removeElementAt(i);
                                hitCountA[enemyIndex]++;
                                break;
                            default:
                                playerBullets.removeElementAt(i);
                                hitCountA[enemyIndex]++;
                                break;
                        }
                        // Three hits start the death animation and reset the count. Fewer play
                        // hurt animation 8.
                        if (hitCountA[enemyIndex] >= maxHits) {
                            if (enemiesA[enemyIndex].anim != 2) {
                                enemiesA[enemyIndex].setAnimation(2);
                                dyingA[enemyIndex] = true;
                                hitCountA[enemyIndex] = 0;
                            }
                        } else if (level == 3) {
                            if (enemyY[enemyIndex] > 140 && (!enemyAnimDone || enemiesA[enemyIndex].anim != 8)) {
                                enemiesA[enemyIndex].setAnimation(8);
                            }
                        } else if (!enemyAnimDone || enemiesA[enemyIndex].anim != 8) {
                            enemiesA[enemyIndex].setAnimation(8);
                        }
                    }
                }
            }
            enemyIndex++;
        }
    }

    /**
     * Switches the current enemy to a firing animation on every second call: animation 5 against a
     * standing player, animation 6 while the player crouches or shows frame 18. It uses
     * enemyIndex, so only updateEnemiesA may call it.
     */
    private void enemyShoot() {
        if (!crouching && player.frameIndex() != 18) {
            shootCounter++;
            if (shootCounter > 1) {
                shootCounter = 0;
                if (level == 3 && tileMap[(enemyX[enemyIndex] - cameraX) / tileW][(enemyY[enemyIndex] - cameraY) / tileH] == 230
                        && tileMap[(enemyX[enemyIndex] - cameraX) / tileW][(enemyY[enemyIndex] - cameraY) / tileH] == 230) {}
                enemiesA[enemyIndex].setAnimation(5);
            }
        } else {
            shootCounter++;
            if (shootCounter > 1) {
                shootCounter = 0;
                // The alternate firing animation 6 is used against a crouched player.
                enemiesA[enemyIndex].setAnimation(6);
                return;
            }
        }
    }

    /**
     * Updates every group B enemy within -64..192 px of the scroll. On level 5 an enemy that walks
     * onto a mine dies and sets off the blast. Otherwise it idles until the player enters its
     * band, then chases, and on touching the player kills both itself and the player.
     */
    private void updateEnemiesB(int delta) {
        enemyIndexB = 0;
        while (enemyIndexB < enemiesB.length) {
            if (enemyBX[enemyIndexB] - scene.scrollX >= -64 && enemyBX[enemyIndexB] - scene.scrollX <= 192) {
                if (level == 5) {
                    // The enemy's mine trigger is a 15x10 box 15 px right of the mine and 25 px
                    // above its y.
                    for (int i = 0; i < mines.length; i++) {
                        if (rectsOverlap(enemyBX[enemyIndexB] - cameraX - enemyWidthB[enemyIndexB] / 2,
                                enemyBY[enemyIndexB] - cameraY - enemyHeightB[enemyIndexB], enemyWidthB[enemyIndexB],
                                enemyHeightB[enemyIndexB], mines[i][0] - cameraX + 15,
                                mines[i][1] - cameraY - 25, 15, 10) && mineIdx != i) {
                            mineIdx = i;
                            mineTriggered = true;
                            mineVictim = 2;
                            dyingB[enemyIndexB] = true;
                            if (enemiesB[enemyIndexB].anim != 2) {
                                enemiesB[enemyIndexB].setAnimation(2);
                            }
                        }
                    }
                }
                enemyAnimDone = enemiesB[enemyIndexB].update(delta);
                // Idle unless the player's box meets a band from 128 px left of spawn, range + 128
                // px wide; an engaged enemy keeps chasing even outside it.
                if (!rectsOverlap(playerX, playerY - playerH, playerW, playerH, patrolB[enemyIndexB][0] - cameraX - 128,
                        patrolB[enemyIndexB][1] - enemyHeightB[enemyIndexB] - cameraY, patrolRangeB[enemyIndexB] + 128,
                        enemyHeightB[enemyIndexB]) && (!engagedB[enemyIndexB] || dyingB[enemyIndexB])) {
                    retreatingB[enemyIndexB] = false;
                    if (!enemyAnimDone && !dyingB[enemyIndexB]) {
                        enemiesB[enemyIndexB].setAnimation(1);
                    }
                } else {
                    // The chase closes 2 px per pass until within 20 px of the player's world x.
                    engagedB[enemyIndexB] = true;
                    if (playerX + cameraX < enemyBX[enemyIndexB]) {
                        enemiesB[enemyIndexB].setDirection(0);
                        if (enemyBX[enemyIndexB] - (playerX + cameraX) > 20 && !dyingB[enemyIndexB]) {
                            enemyBX[enemyIndexB] -= 2;
                        }
                    } else {
                        enemiesB[enemyIndexB].setDirection(2);
                        if (playerX + cameraX - enemyBX[enemyIndexB] > 20 && !dyingB[enemyIndexB]) {
                            enemyBX[enemyIndexB] += 2;
                        }
                    }
                    // Contact uses a box widened 8 px left and 20 px overall. It starts the
                    // enemy's death and requests dmgFatal, which sets health to 0.
                    if (rectsOverlap(playerX - playerW / 3, playerY - playerH, playerW, playerH,
                            enemyBX[enemyIndexB] - cameraX - 8, enemyBY[enemyIndexB] - cameraY - enemyHeightB[enemyIndexB],
                            enemyWidthB[enemyIndexB] + 20, enemyHeightB[enemyIndexB]) && !dyingB[enemyIndexB]) {
                        enemiesB[enemyIndexB].setAnimation(2);
                        dyingB[enemyIndexB] = true;
                        hitCountB[enemyIndexB] = 0;
                        hitFlash = true;
                        hitType = dmgFatal;
                    }
                    // A chasing enemy that is not dying keeps animation 0 running.
                    if ((!enemyAnimDone || enemiesB[enemyIndexB].anim != 0) && !dyingB[enemyIndexB]) {
                        enemiesB[enemyIndexB].setAnimation(0);
                    }
                }
                // The size is refreshed before the bullet tests below, so they use the current
                // frame.
                enemyWidthB[enemyIndexB] = (byte) enemiesB[enemyIndexB].currentFrame().width(enemiesB[enemyIndexB].direction);
                enemyHeightB[enemyIndexB] = (byte) enemiesB[enemyIndexB].currentFrame().height(enemiesB[enemyIndexB].direction);
                enemiesB[enemyIndexB].setX(enemyBX[enemyIndexB] + enemiesB[enemyIndexB].dx());
                enemiesB[enemyIndexB].setY(enemyBY[enemyIndexB] + enemiesB[enemyIndexB].dy());
                // Group B is hit with a 6x2 bullet box. The third hit kills, and lesser hits turn
                // the enemy and play animation 3.
                for (int i = 0; i < playerBullets.size(); i++) {
                    if (!dyingB[enemyIndexB] && rectsOverlap(((Slot) playerBullets.elementAt(i)).col,
                            ((Slot) playerBullets.elementAt(i)).row, 6, 2,
                            enemyBX[enemyIndexB] - cameraX - enemyWidthB[enemyIndexB] / 2,
                            enemyBY[enemyIndexB] - cameraY - enemyHeightB[enemyIndexB], enemyWidthB[enemyIndexB],
                            enemyHeightB[enemyIndexB]) && !dyingB[enemyIndexB]) {
                        playerBullets.removeElementAt(i);
                        hitCountB[enemyIndexB]++;
                        // hitCountB resets on death, so a further hit on a dying enemy starts a
                        // new count.
                        if (hitCountB[enemyIndexB] == maxHits) {
                            enemiesB[enemyIndexB].setAnimation(2);
                            dyingB[enemyIndexB] = true;
                            hitCountB[enemyIndexB] = 0;
                        } else if ((!enemyAnimDone || enemiesB[enemyIndexB].anim != 3) && enemiesB[enemyIndexB].anim != 2) {
                            if (playerX + cameraX < enemyBX[enemyIndexB]) {
                                enemiesB[enemyIndexB].setDirection(2);
                            } else {
                                enemiesB[enemyIndexB].setDirection(0);
                            }
                            enemiesB[enemyIndexB].setAnimation(3);
                        }
                    }
                }
            }
            enemyIndexB++;
        }
    }

    /**
     * Collision pass, run only while the player is fully on screen, so tile indexes stay inside
     * the map. It probes walls ahead, then tests ground or a landing, headroom during jumps, and
     * on level 2 stairs and lift trigger zones.
     */
    private void checkCollisions() {
        // The on-screen test covers every tileMap lookup below, keeping indexes inside the map.
        if (playerX - playerW / 2 > 0 && playerX + playerW / 2 < 128 && playerY - playerH > 0 && playerY < 128) {
            try {
                // Right wall probe, 12 px past the player's front edge at foot height: a wall code
                // facing right clears canRight and stops in animation 1. The codes are 104 and 79
                // on level 2, 45 on level 3, and 6 on level 5 when not climbing.
                rightCheck: switch (level) {
                    case 2:
                        {
                            int step = 12;
                            while (true) {
                                if (step <= 0) {
                                    break rightCheck;
                                }
                                if ((tileMap[(player.x + playerW / 2 + step + cameraX) / tileW][(player.y + cameraY) / tileH] == 104
                                        || tileMap[(player.x + playerW / 2 + step + cameraX) / tileW][(player.y + cameraY) / tileH] == 79)
                                        && player.direction == 0) {
                                    break;
                                }
                                canRight = true;
                                step--;
                            }
                            if (player.anim != 22 && player.anim != 23 && player.anim != 2 && player.anim != 26
                                    && player.anim != 24) {
                                player.setAnimation(1);
                            }
                            canRight = false;
                            break;
                        }
                    case 3:
                        // Any of the 12 probes hitting the wall code leaves canRight false;
                        // otherwise it ends true.
                        for (int step = 0; step < 12; step++) {
                            if (tileMap[(player.x + playerW / 2 + step + cameraX) / tileW][(player.y + cameraY) / tileH] == 45
                                    && player.direction == 0) {
                                player.setAnimation(1);
                                canRight = false;
                                break;
                            }
                            canRight = true;
                        }
                        break;
                    case 5:
                        if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                                && player.anim != 15) {
                            // Level 5 skips wall probes while climbing, so a rope can pass beside
                            // walls.
                            for (int step = 0; step < 12; step++) {
                                if (tileMap[(player.x + playerW / 2 + step + cameraX) / tileW][(player.y + cameraY) / tileH] == 6
                                        && player.direction == 0) {
                                    player.setAnimation(1);
                                    canRight = false;
                                    break;
                                }
                                canRight = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Mirror of the right probe for the left side, with codes 105 and 79 on level 2.
                leftCheck: switch (level) {
                    case 2:
                        {
                            int step = 12;
                            while (true) {
                                if (step <= 0) {
                                    break leftCheck;
                                }
                                if ((tileMap[(player.x - playerW / 2 - step + cameraX) / tileW][(player.y + cameraY) / tileH] == 105
                                        || tileMap[(player.x - playerW / 2 - step + cameraX) / tileW][(player.y + cameraY) / tileH] == 79)
                                        && player.direction == 2) {
                                    break;
                                }
                                canLeft = true;
                                step--;
                            }
                            if (player.anim != 22 && player.anim != 23 && player.anim != 21 && player.anim != 2
                                    && player.anim != 26 && player.anim != 24) {
                                player.setAnimation(1);
                            }
                            canLeft = false;
                            break;
                        }
                    case 3:
                        for (int step = 0; step < 12; step++) {
                            if (tileMap[(player.x - playerW / 2 - step + cameraX) / tileW][(player.y + cameraY) / tileH] == 45
                                    && player.direction == 2) {
                                player.setAnimation(1);
                                canLeft = false;
                                break;
                            }
                            canLeft = true;
                        }
                        break;
                    case 5:
                        if (player.anim != 13 && player.anim != 14 && player.anim != 16 && player.anim != 17
                                && player.anim != 15) {
                            for (int step = 0; step < 12; step++) {
                                if (tileMap[(player.x - playerW / 2 - step + cameraX) / tileW][(player.y + cameraY) / tileH] == 6
                                        && player.direction == 2) {
                                    player.setAnimation(1);
                                    canLeft = false;
                                    break;
                                } else {
                                    canLeft = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                System.out.println("Exp in Wall col tile");
            }
            // Ground test, for every animation except 21, 22, 23, 24, 6 and 3. The tiles under the
            // feet and 2 and 4 px behind are checked, and if none holds a ground code the player
            // falls (blocked).
            if (player.anim != 21 && player.anim != 22 && player.anim != 23 && player.anim != 24 && player.anim != 6
                    && player.anim != 3) {
                short under = 0;
                short behind = 0;
                short farBehind = 0;
                try {
                    // under is at the feet; behind and farBehind are 2 and 4 px toward the back,
                    // the left for direction 0 and the right for direction 2, so the player stays
                    // up while the back foot is still on a ledge.
                    under = tileMap[(player.x + cameraX) / tileW][(player.y + cameraY) / tileH];
                    if (player.direction == 0) {
                        behind = tileMap[(player.x - 2 + cameraX) / tileW][(player.y + cameraY) / tileH];
                        farBehind = tileMap[(player.x - 4 + cameraX) / tileW][(player.y + cameraY) / tileH];
                    }
                    if (player.direction == 2) {
                        behind = tileMap[(player.x + 2 + cameraX) / tileW][(player.y + cameraY) / tileH];
                        farBehind = tileMap[(player.x + 4 + cameraX) / tileW][(player.y + cameraY) / tileH];
                    }
                } catch (Exception e) {
                    System.out.println(" EX   " + e);
                }
                switch (level) {
                    case 2:
                        // Level 2: standing inside a code-0 cell lifts the player 8 px. Ground
                        // codes are 101, 108, 109 and 110, and on 101 or 109 the feet snap to a
                        // tile row.
                        if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] == 0) {
                            playerY -= 8;
                        }
                        // None of the sampled tiles holds a level 2 ground code and the player is
                        // not inside a code-0 cell, so the player falls.
                        if (under != 109 && under != 101 && under != 110 && under != 108 && behind != 109
                                && behind != 101 && behind != 110 && behind != 108 && farBehind != 109
                                && farBehind != 101 && farBehind != 110 && farBehind != 108
                                && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 0) {
                            blocked = true;
                            break;
                        }
                        if (player.frameIndex() == 18) {
                            if (playerX > 3840 - cameraX) {
                                holdCamera = true;
                            } else {
                                holdCamera = false;
                            }
                        }
                        if (player.frameIndex() == 138) {
                            player.setAnimation(1);
                        }
                        // Snapping trims the feet to a multiple of 8, so on 101 or 109 a y of 109
                        // becomes 104.
                        if (under != 109 && behind != 109 && farBehind != 109) {
                            if (under == 101 || behind == 101 || farBehind == 101) {
                                playerY -= playerY % 8;
                            }
                        } else {
                            playerY -= playerY % 8;
                        }
                        blocked = false;
                        break;
                    case 3:
                        // Level 3: standing inside codes 236 to 244 lifts the player 8 px, and
                        // ground is code 230.
                        if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] >= 236
                                && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] <= 244) {
                            playerY -= 8;
                        }
                        if (under != 230 && behind != 230 && farBehind != 230) {
                            blocked = true;
                            break;
                        }
                        blocked = false;
                        break;
                    case 5:
                        if (tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] >= 36
                                && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] <= 42) {
                            playerY -= 8;
                        }
                        // Level 5: ground code 48 sets onGround and ends a fall count; without it
                        // the player falls.
                        if (under != 48 && behind != 48 && farBehind != 48) {
                            onGround = false;
                            blocked = true;
                            break;
                        }
                        onGround = true;
                        blocked = false;
                        fallTicks = 0;
                        break;
                    default:
                        break;
                }
            } else if (player.anim != 21 && player.anim != 22 && player.anim != 1 && player.anim != 23
                    && player.anim != 24 && player.anim != 6 && player.anim != 8 && player.anim != 25) {
                if (player.anim == 24 && player.anim != 6 && !animLooped && level == 2 && player.frameIndex() == 147) {
                    holdCamera = false;
                    followMotion = true;
                    player.setAnimation(1);
                    blocked = true;
                }
            } else {
                if (player.frameIndex() == 147) {
                    player.setAnimation(1);
                }
                // Landing scan for animations 21, 22, 23, 24 and 6. Each pixel of this frame's
                // downward motion is sampled under the centre, front and back; finding ground
                // there switches to animation 1 and clears blocked.
                if (player.dy() > 0) {
                    for (int step = 0; step < player.dy(); step++) {
                        short under = 0;
                        short front = 0;
                        short back = 0;
                        if (level == 3) {
                            if ((player.x + cameraX) / tileW / tileW < 551 && (player.y + cameraY + step) / tileH < 551) {
                                under = tileMap[(player.x + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                            if ((player.x + playerW / 2 + cameraX) / tileW < 551 && (player.y + cameraY + step) / tileH < 551) {
                                front = tileMap[(player.x + playerW / 2 + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                            if ((player.x - playerW / 2 + cameraX) / tileW < 551 && (player.y + cameraY + step) / tileH < 551) {
                                back = tileMap[(player.x - playerW / 2 + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                        } else if (level == 2 || level == 5) {
                            if ((player.x + cameraX) / tileW / tileW < 511 && (player.y + cameraY + step) / tileH < 511) {
                                under = tileMap[(player.x + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                            if ((player.x + playerW / 2 + cameraX) / tileW < 511 && (player.y + cameraY + step) / tileH < 511) {
                                front = tileMap[(player.x + playerW / 2 + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                            if ((player.x - playerW / 2 + cameraX) / tileW < 511 && (player.y + cameraY + step) / tileH < 511) {
                                back = tileMap[(player.x - playerW / 2 + cameraX) / tileW][(player.y + cameraY + step) / tileH];
                            }
                        }
                        switch (level) {
                            case 2:
                                if (under != 101 && under != 109 && under != 110 && under != 108 && front != 101
                                        && front != 109 && front != 110 && front != 108 && back != 101 && back != 109
                                        && back != 110 && back != 108
                                        && tileMap[(playerX + cameraX) / tileW][(playerY + cameraY) / tileH] != 0) {
                                    break;
                                }
                                player.setAnimation(1);
                                blocked = false;
                                break;
                            case 3:
                                // Level 3 lands only when centre, front and back all hold code 230
                                // or 45.
                                if (under != 230 && under != 45 || front != 230 && front != 45 || back != 230 && back != 45) {
                                    break;
                                }
                                player.setAnimation(1);
                                blocked = false;
                                break;
                            case 5:
                                // Level 5 lands only when all three hold code 48 or 6, and the
                                // feet then snap to a tile row.
                                if (under != 48 && under != 6 || front != 48 && front != 6 || back != 48 && back != 6) {
                                    break;
                                }
                                player.setAnimation(1);
                                blocked = false;
                                playerY -= playerY % 8;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Headroom during animations 21 and 22: the tile at the top of the leading edge ends
            // the jump, in animation 25 on level 2 (codes 1 or 76) and in animation 1 on level 3
            // (code 45).
            if (player.anim == 22 || player.anim == 21) {
                short overhead = 0;
                if (player.direction == 0) {
                    if ((player.x + cameraX + playerW / 2) / tileW < 552 && (player.y - playerH + cameraY) / tileH < 552) {
                        overhead = tileMap[(player.x + cameraX + playerW / 2) / tileW][(player.y - playerH + cameraY) / tileH];
                    }
                } else if (player.direction == 2 && (player.y - playerH + cameraY) / tileH > 0
                        && (player.x + cameraX - playerW / 2) / tileW > 0) {
                    overhead = tileMap[(player.x + cameraX - playerW / 2) / tileW][(player.y - playerH + cameraY) / tileH];
                }
                switch (level) {
                    case 2:
                        if (overhead != 1 && overhead != 76) {
                            break;
                        }
                        holdCamera = false;
                        followMotion = false;
                        if (player.anim != 25) {
                            player.setAnimation(25);
                        }
                        break;
                    case 3:
                        if (overhead == 45) {
                            holdCamera = false;
                            followMotion = false;
                            if (player.anim != 1) {
                                player.setAnimation(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Level 2 stair and lift-zone checks. The head and feet probes sit at the leading edge
            // in world pixels, and the stair cells are compared directly with them.
            if (level == 2) {
                int headX = 0;
                int headY = 0;
                int feetX = 0;
                int feetY = 0;
                if (player.direction == 0) {
                    headX = player.x + cameraX + playerW / 2;
                    headY = player.y - playerH + cameraY;
                    feetX = player.x + cameraX + playerW / 2;
                    feetY = player.y + cameraY;
                } else if (player.direction == 2) {
                    headX = player.x + cameraX - playerW / 2;
                    headY = player.y - playerH + cameraY;
                    feetX = player.x + cameraX - playerW / 2;
                    feetY = player.y + cameraY;
                }
                // Stair checks are skipped while already moving on stairs (animations 23, 6, 24).
                if (player.anim != 23 && player.anim != 6 && player.anim != 24) {
                    int up = 0;
                    while (up < stairsUp.length) {
                        boolean headBack = false;
                        boolean feetBack = false;
                        boolean head = false;
                        boolean feet = false;
                        boolean headFront = false;
                        boolean feetFront = false;
                        if (player.direction == 0) {
                            headBack = rectsOverlap(headX - playerW / 2, headY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            feetBack = rectsOverlap(feetX - playerW / 2, feetY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            head = rectsOverlap(headX, headY, 3 * tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            headFront = rectsOverlap(headX + playerW / 2, headY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                        } else if (player.direction == 2) {
                            headBack = rectsOverlap(headX - playerW / 2, headY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            feetBack = rectsOverlap(feetX - playerW / 2, feetY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            head = rectsOverlap(headX, headY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            feet = rectsOverlap(feetX, feetY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            headFront = rectsOverlap(headX + playerW / 2, headY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                            feetFront = rectsOverlap(feetX + playerW / 2, feetY, tileW, tileH, stairsUp[up][0], stairsUp[up][1], tileW, tileH);
                        }
                        // Head meets a stairsUp cell during a jump: the player jumps to the paired
                        // stairsDown row and starts stair animation 23. At the top view (cameraY
                        // 0) the landing is 30 px below that row's y, otherwise 60 px below.
                        if ((headBack || head || headFront) && (player.anim == 22 || player.anim == 21)) {
                            if (cameraY == 0) {
                                playerX = stairsUp[up][0] + 8 - cameraX + playerW / 4;
                                playerY = stairsDown[up][1] - cameraY + 30;
                            } else {
                                playerX = stairsUp[up][0] - cameraX + playerW / 2;
                                playerY = stairsDown[up][1] + 47 - cameraY + 13;
                            }
                            if (player.anim != 23 && player.anim != 6) {
                                holdCamera = false;
                                followMotion = false;
                                player.setAnimation(23);
                            }
                            break;
                        }
                        // Feet on a stairsUp cell while crouched: the stair index is stored and
                        // animation 6 starts. drawPlaying completes the move when that animation
                        // reaches frame 130.
                        if (!feetBack && !feet && !feetFront || player.anim != 3) {
                            up++;
                            continue;
                        }
                        holdCamera = true;
                        followMotion = false;
                        onStairsUp = true;
                        stairIdx = up;
                        if (player.anim != 23 && player.anim != 6 && player.anim != 3) {
                            holdCamera = true;
                            followMotion = false;
                            player.setAnimation(6);
                        }
                        break;
                    }
                    // Same for stairsDown. A head hit during a jump leaves the loop to the
                    // teleport code after it, while a crouch on the cell queues the move for
                    // drawPlaying.
                    int down = 0;
                    stairsDownCheck: {
                        while (true) {
                            if (down >= stairsDown.length) {
                                break stairsDownCheck;
                            }
                            boolean headBack = false;
                            boolean feetBack = false;
                            boolean head = false;
                            boolean feet = false;
                            boolean headFront = false;
                            boolean feetFront = false;
                            if (player.direction == 0) {
                                headBack = rectsOverlap(headX - playerW / 2, headY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                head = rectsOverlap(headX, headY, 3 * tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                feet = rectsOverlap(feetX, feetY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                headFront = rectsOverlap(headX + playerW / 2, headY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                feetFront = rectsOverlap(feetX + playerW / 2, feetY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                            } else if (player.direction == 2) {
                                headBack = rectsOverlap(headX - playerW / 2, headY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                feetBack = rectsOverlap(feetX - playerW / 2, feetY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                head = rectsOverlap(headX, headY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                feet = rectsOverlap(feetX, feetY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                headFront = rectsOverlap(headX + playerW / 2, headY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                                feetFront = rectsOverlap(feetX + playerW / 2, feetY, tileW, tileH, stairsDown[down][0], stairsDown[down][1], tileW, tileH);
                            }
                            if ((headBack || head || headFront) && (player.anim == 22 || player.anim == 21)) {
                                break;
                            }
                            if (!feetBack && !feet && !feetFront || player.anim != 3) {
                                down++;
                                continue;
                            }
                            onStairsDown = true;
                            stairIdx = down;
                            if (player.anim != 23 && player.anim != 6 && player.anim != 3) {
                                holdCamera = true;
                                followMotion = false;
                                player.setAnimation(6);
                            }
                            break stairsDownCheck;
                        }
                        // Reached only by a head hit during a jump: the player lands at the
                        // stairsDown cell in animation 23.
                        holdCamera = true;
                        followMotion = false;
                        playerX = stairsDown[down][0] - cameraX - playerW / 4;
                        playerY = stairsDown[down][1] + 47 - cameraY + 13;
                        if (player.anim != 23 && player.anim != 6) {
                            holdCamera = true;
                            followMotion = false;
                            player.setAnimation(23);
                        }
                    }
                }
                // Lift zone probe: a 6 px wide strip of the player's height, starting 6 px (facing
                // right) or 3 px (facing left) behind the actor's x, in world pixels.
                int zoneX = 0;
                int zoneY = 0;
                if (player.direction == 0) {
                    zoneX = cameraX + player.x - 6;
                    zoneY = cameraY + player.y - playerH;
                } else if (player.direction == 2) {
                    zoneX = cameraX + player.x - 3;
                    zoneY = cameraY + player.y - playerH;
                }
                zoneIdx = 0;
                // Zone 8 is never entered through this probe. The first overlapping zone opens its
                // lift door and returns, leaving zoneIdx on that zone for the up and down
                // handlers.
                while (zoneIdx < triggerZones.length) {
                    if (zoneIdx != 8) {
                        inZone = rectsOverlap(zoneX, zoneY, 6, playerH, triggerZones[zoneIdx][0], triggerZones[zoneIdx][1],
                                tileW, tileH);
                        if (inZone) {
                            liftOpen = true;
                            return;
                        }
                    }
                    zoneIdx++;
                }
                return;
            }
        }
    }

    /**
     * Eases the view back toward the player unless climbing. Facing left below x 58, or facing
     * right above x 70, the world scrolls 5 px and the player moves 5 px back, so a player at x 80
     * facing right ends at 75. Shots shift 3 px with the world.
     */
    private void recenterCamera() {
        if (!climbing) {
            if (player.direction == 2 && playerX < 58 && scrollX > 0) {
                scrollX -= 5;
                playerX += 5;
                for (int i = 0; i < enemyBullets.size(); i++) {
                    ((Slot) enemyBullets.elementAt(i)).col += 3;
                }
                for (int i = 0; i < effects.size(); i++) {
                    ((Slot) effects.elementAt(i)).col += 3;
                }
                for (int i = 0; i < playerBullets.size(); i++) {
                    ((Slot) playerBullets.elementAt(i)).col += 3;
                }
            }
            // The right shift stops once scrollX passes the map limit, while the left shift needs
            // scrollX above 0.
            if (player.direction == 0 && playerX > 70 && scrollX <= tileW * mapCols - 128) {
                scrollX += 5;
                playerX -= 5;
                for (int i = 0; i < enemyBullets.size(); i++) {
                    ((Slot) enemyBullets.elementAt(i)).col -= 3;
                }
                for (int i = 0; i < effects.size(); i++) {
                    ((Slot) effects.elementAt(i)).col -= 3;
                }
                for (int i = 0; i < playerBullets.size(); i++) {
                    ((Slot) playerBullets.elementAt(i)).col -= 3;
                }
                return;
            }
        }
    }

    /**
     * Axis-aligned overlap of two x,y,w,h rectangles in which touching edges count: (0,0,10,10)
     * and (10,0,5,5) overlap because 0 + 10 >= 10.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    /**
     * Moves sniperOffset one step per call while the sniper is in animation 0. On level 6 it
     * swings between -35 and 32, and on other levels between -55 and 32. Exceptions are printed
     * and ignored.
     */
    private void updateSniper() {
        try {
            if (level == 6) {
                if (sniper.anim == 0) {
                    if (sniperUp) {
                        sniperOffset--;
                    } else {
                        sniperOffset++;
                    }
                    // Reaching the low bound reverses the direction, and reaching 32 reverses it
                    // back.
                    if (sniperOffset == -35) {
                        sniperUp = false;
                    }
                    if (sniperOffset == 32) {
                        sniperUp = true;
                        return;
                    }
                }
                return;
            }
            if (sniper.anim != 0) {
                return;
            }
            // The same cycle with a low bound of -55: 87 steps down and 87 back up.
            if (sniperUp) {
                sniperOffset--;
            } else {
                sniperOffset++;
            }
            if (sniperOffset == -55) {
                sniperUp = false;
            }
            if (sniperOffset != 32) {
                return;
            }
            sniperUp = true;
            return;
        } catch (Exception e) {
            System.out.println(" error in run_Sniper>>>> " + e);
            return;
        }
    }

    // Draws one frame of a horizontal strip image
    private void drawFrame(Graphics graphics, Image image, int frameW, int frameH, int x, int y, int frame) {
        // The clip is one frame wide and the frame height plus 2 tall, so only the wanted frame of
        // the strip shows.
        graphics.setClip(x, y, frameW, frameH + 2);
        // Shifting the image left by frame * frameW brings that frame under the clip: frame 2 of 6
        // px frames at x 50 draws the strip from x 38. The clip is then reset to the full view,
        // replacing any clip the caller set.
        graphics.drawImage(image, x - frame * frameW, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, viewW, viewH);
    }

    /**
     * Routes keys to the current screen each tick. A select key (27 or FIRE) is checked first, and
     * back (29) only when no select key is down. Left and right map to commands -3 and -4, and up
     * and down to -1 and -2 on the menu or to text scrolling on text and game screens.
     */
    private void handleMenuKeys() {
        // Back: text page 4 and quit screen 7 return to the menu, state 6 rebuilds the menu first,
        // and in game state 5 back becomes command -7.
        if (!isKeyPressed((byte) 27) && !isKeyPressed((byte) FIRE)) {
            if (isKeyPressed((byte) 29)) {
                switch (gameState) {
                    case 4:
                        gameState = 3;
                        AutoText.scrollOffset = 0;
                        break;
                    case 5:
                        handleGameCommand(-7);
                        break;
                    case 6:
                        buildMenu();
                        gameState = 3;
                        break;
                    case 7:
                        gameState = 3;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Select: the intro goes to the menu and frees its images, the menu and game screens
            // receive command -6, and the quit screen calls exitGame.
            switch (gameState) {
                case 2:
                    gameState = 3;
                    releaseIntroImages();
                    break;
                case 3:
                    handleMenuCommand(-6);
                    break;
                case 5:
                    handleGameCommand(-6);
                    break;
                case 7:
                    exitGame(3);
                    break;
                default:
                    break;
            }
        }
        // Left is read even when select or back was also handled on this tick.
        if (isKeyPressed((byte) LEFT) || isKeyPressed((byte) 20)) {
            switch (gameState) {
                case 3:
                    handleMenuCommand(-3);
                    break;
                case 5:
                    handleGameCommand(-3);
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed((byte) RIGHT)) {
            switch (gameState) {
                case 3:
                    handleMenuCommand(-4);
                    break;
                case 5:
                    handleGameCommand(-4);
                    break;
                default:
                    break;
            }
        }
        // On text screens and in game, up and down move the AutoText scroll offset by one.
        if (isKeyPressed((byte) UP) || isKeyPressed((byte) 18)) {
            switch (gameState) {
                case 3:
                    handleMenuCommand(-1);
                    break;
                case 4:
                case 5:
                    AutoText.scrollOffset--;
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed((byte) DOWN) || isKeyPressed((byte) 24)) {
            switch (gameState) {
                case 3:
                    handleMenuCommand(-2);
                    return;
                case 4:
                case 5:
                    AutoText.scrollOffset++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles game-screen commands: -3 and -4 step through missions on mission select (101), -6
     * confirms or continues on the current screen, and -7 goes back or pauses.
     */
    private void handleGameCommand(int command) {
        // Left on mission select: 2 goes to 1, and 1 goes to 0, which wraps to 2 below, so left
        // alternates between entries 1 and 2.
        if (command == -3) {
            if (menuState == 101) {
                if (menuIndex >= 0) {
                    menuIndex--;
                    if (level == 2) {
                        level = 3;
                    } else if (level == 4) {
                        level = 5;
                    } else if (level > 5) {
                        level = 1;
                    }
                }
                // Below 0 the index wraps to 2, and the scroll offset resets for the new text.
                if (menuIndex < 0) {
                    menuIndex = 2;
                }
                AutoText.scrollOffset = 0;
            }
            // An index of 0 is turned into 2 here on every left command, whatever the screen.
            if (menuIndex == 0) {
                menuIndex = 2;
            }
            switch (menuState) {
                case 101:
                    switch (menuIndex) {
                        case 0:
                            titleText = "SNIPER ACTION";
                            bodyText = "At 11:21 hours today, terrorists infiltrated Hotel Red Pearl.  All guests and staff are being held hostage. Find and eliminate the terrorists. Rescue all hostages.";
                            return;
                        case 1:
                            titleText = "BIG BOOM";
                            bodyText = "There has been an incident in Avastipur station. Terrorists have taken over the station and planted a powerful bomb. Kill all hostiles and defuse the bomb in time.";
                            return;
                        case 2:
                            titleText = "SUDDEN STRIKE";
                            bodyText = "Satellite images have revealed the terrorist hideout. You will be air-dropped near the target area. Infiltrate the enemy base and plant the C4 charges. Eliminate all enemies.";
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Right on mission select: 1 goes to 2, and 2 goes to 3, which wraps to 0 and then becomes
        // 1 below, so right alternates between 1 and 2 as well.
        if (command == -4) {
            if (menuState == 101) {
                if (menuIndex <= 2) {
                    menuIndex++;
                    if (level == 2) {
                        level = 3;
                    } else if (level == 4) {
                        level = 5;
                    } else if (level > 5) {
                        level = 1;
                    }
                }
                if (menuIndex > 2) {
                    menuIndex = 0;
                }
                AutoText.scrollOffset = 0;
            }
            switch (menuState) {
                case 101:
                    // An index of 0 becomes 1 before the text is chosen.
                    if (menuIndex == 0) {
                        menuIndex = 1;
                    }
                    switch (menuIndex) {
                        case 0:
                            titleText = "SNIPER ACTION";
                            bodyText = "At 11:21 hours today, terrorists infiltrated Hotel Red Pearl.  All guests and staff are being held hostage. Find and eliminate the terrorists. Rescue all hostages.";
                            return;
                        case 1:
                            titleText = "BIG BOOM";
                            bodyText = "There has been an incident in Avastipur station. Terrorists have taken over the station and planted a powerful bomb. Kill all hostiles and defuse the bomb in time.";
                            return;
                        case 2:
                            titleText = "SUDDEN STRIKE";
                            bodyText = "Satellite images have revealed the terrorist hideout. You will be air-dropped near the target area. Infiltrate the enemy base and plant the C4 charges. Eliminate all enemies.";
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Select outside play: the story advances to mission select, mission select to loading
        // (102), a completed level returns to mission select, game over or final completion go to
        // the main menu at level 0, and pause resumes.
        if (command == -6 && menuState != 104) {
            switch (menuState) {
                case 100:
                    switch (menuIndex) {
                        case 1:
                            titleText = "BIG BOOM";
                            bodyText = "There has been an incident in Avastipur station. Terrorists have taken over the station and planted a powerful bomb. Kill all hostiles and defuse the bomb in time.";
                            break;
                        default:
                            break;
                    }
                    AutoText.scrollOffset = 0;
                    // menuState 100 becomes 101.
                    menuState++;
                    return;
                case 101:
                    AutoText.scrollOffset = 0;
                    bodyText = "There has been an incident in Avastipur station. Terrorists have taken over the station and planted a powerful bomb. Kill all hostiles and defuse the bomb in time.";
                    switch (menuIndex + 1) {
                        case 1:
                            bodyText = "";
                            break;
                        case 2:
                            bodyText = "";
                            break;
                        case 4:
                            bodyText = "";
                            break;
                        case 5:
                            bodyText = "";
                            break;
                        default:
                            break;
                    }
                    bodyText = "There has been an incident in Avastipur station. Terrorists have taken over the station and planted a powerful bomb. Kill all hostiles and defuse the bomb in time.";
                    // menuState 101 becomes 102, where drawLoading picks the level.
                    menuState++;
                    return;
                case 102:
                    return;
                case 104:
                    return;
                // After a completed level the state is cleared and play returns to mission select.
                case 105:
                    resetLevelState();
                    AutoText.scrollOffset = 0;
                    menuState = 101;
                    return;
                // Game over and final completion reset to level 0 and rebuild the menu; setting
                // level 0 makes the next tick run resetLevelState again.
                case 106:
                    resetLevelState();
                    AutoText.scrollOffset = 0;
                    level = 0;
                    menuIndex = 0;
                    buildMenu();
                    gameState = 3;
                    return;
                case 107:
                    resetLevelState();
                    AutoText.scrollOffset = 0;
                    level = 0;
                    menuIndex = 0;
                    buildMenu();
                    gameState = 3;
                    return;
                // Resuming from pause drops the pause images, which drawGameScreen loads again on
                // the next pause.
                case 110:
                    menuState = 104;
                    gameState = 5;
                    pauseLeft = null;
                    pauseRight = null;
                    pauseImg = null;
                    break;
                default:
                    break;
            }
            return;
        }
        // Back: story and mission select return to the main menu without changing menuState, so
        // the next game start sets menuState explicitly. During play it pauses once a playing
        // frame has been drawn and no hint is open, and from pause it leaves to the main menu.
        if (command == -7) {
            switch (menuState) {
                case 100:
                    gameState = 3;
                    AutoText.scrollOffset = 0;
                    return;
                case 101:
                    gameState = 3;
                    AutoText.scrollOffset = 0;
                    return;
                case 102:
                    return;
                case 103:
                    return;
                case 104:
                    // pauseReady is set by drawPlaying, so back cannot pause before the first
                    // playing frame is shown.
                    if (pauseReady && !showHint) {
                        menuState = 110;
                        AutoText.scrollOffset = 0;
                        return;
                    }
                    break;
                // Leaving from pause keeps menuState 110; starting a new game later sets it to
                // 100.
                case 110:
                    buildMenu();
                    gameState = 3;
                    pauseLeft = null;
                    pauseRight = null;
                    pauseImg = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the screen for menuState inside gameState 5. The pause screen loads its three images
     * on first use and draws them over the frame already on the canvas.
     */
    private void drawGameScreen(Graphics graphics) {
        switch (menuState) {
            case 100:
                drawStory(graphics);
                return;
            case 101:
                drawMissionSelect(graphics);
                return;
            case 102:
                drawLoading(graphics);
                pauseReady = false;
                return;
            case 104:
                drawPlaying(graphics);
                return;
            case 105:
                drawLevelComplete(graphics);
                return;
            case 106:
                drawGameOver(graphics);
                return;
            case 107:
                drawMissionComplete(graphics);
                return;
            case 108:
                return;
            case 110:
                // Loaded lazily and released when play resumes or the player leaves to the menu.
                if (pauseLeft == null) {
                    pauseLeft = ResourceLoader.loadImage(12291);
                }
                if (pauseRight == null) {
                    pauseRight = ResourceLoader.loadImage(12289);
                }
                if (pauseImg == null) {
                    pauseImg = ResourceLoader.loadImage(12290);
                }
                graphics.drawImage(pauseLeft, 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(pauseRight, viewW - 1, viewH - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawImage(pauseImg, viewH / 2 - pauseImg.getWidth() / 6, viewH / 2 - pauseImg.getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Story screen: black background, title and wrapped body text, with OK and BACK labels in the
     * bottom corners.
     */
    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        fillBlack(graphics);
        AutoText.drawWrapped(graphics, titleText, "", -10, 40, 150, 100, Graphics.HCENTER | Graphics.TOP, 0);
        AutoText.drawWrapped(graphics, "", bodyText, -10, 40, 150, 100, Graphics.HCENTER | Graphics.TOP, 0);
        font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
        font.drawString(graphics, "BACK", viewW - 1, viewH - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Clears the whole canvas to black.
     */
    private void fillBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
    }

    /**
     * Black 100x70 box at 15,16 behind hint text.
     */
    private static void drawHintBox(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(15, 16, 100, 70);
    }

    /**
     * Mission select: arrows at both sides, the wrapped title and briefing, and OK and BACK
     * labels.
     */
    private void drawMissionSelect(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        fillBlack(graphics);
        graphics.drawImage(cursorImg, 110, 64, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(leftArrowImg, 6, 64, Graphics.TOP | Graphics.LEFT);
        AutoText.drawWrapped(graphics, titleText, bodyText, 12, 45, 100, 60, Graphics.HCENTER | Graphics.TOP, 0);
        font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
        font.drawString(graphics, "BACK", viewW - 1, viewH - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Loading screen. loadTicks grows by 2 per paint; at 130, after 65 paints, menuIndex picks the
     * level and loadTicks resets. handleStateChange then notices the new level on the next tick
     * and loads it.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        // loadTick and loadFrame advance here, loadFrame cycling 0 to 9 every 10 paints.
        if (loadTicks <= 130) {
            loadTicks += 2;
            loadTick++;
            if (loadTick % 10 == 0) {
                loadFrame++;
            }
            if (loadFrame > 9) {
                loadFrame = 0;
            }
            AutoText.drawText(graphics, "LOADING...", viewW / 2, viewH - 70, 1);
        }
        // menuIndex 0 gives level 1, 1 gives level 2 (remapped to 3), 2 gives level 5, and 3 and 4
        // give levels 5 and 6.
        if (loadTicks >= 130) {
            switch (menuIndex + 1) {
                case 1:
                    System.out.println(" xxxx xxxxxxxxxxxxxxxxxx");
                    // Only this case enters play directly; the others rely on handleStateChange
                    // setting menuState 104 once loading ends.
                    level = menuIndex + 1;
                    menuState = 104;
                    loadTicks = 0;
                    return;
                // Level 2 is turned into 3 by handleStateChange.
                case 2:
                    level = menuIndex + 1;
                    loadTicks = 0;
                    return;
                // The third mission maps straight to level 5.
                case 3:
                    level = 5;
                    loadTicks = 0;
                    return;
                // menuIndex + 2 gives level 5 for index 3 and level 6 for index 4.
                case 4:
                    level = menuIndex + 2;
                    loadTicks = 0;
                    return;
                case 5:
                    level = menuIndex + 2;
                    loadTicks = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a playing frame in level-specific order. Several calls here also run game logic:
     * bullet movement, pickups, mine triggers, gates, lifts and hints. On level 2 this also
     * finishes stair teleports. The pause icon is drawn last and pauseReady set.
     */
    private void drawPlaying(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        if (pauseIcon == null) {
            pauseIcon = ResourceLoader.loadImage(11266);
        }
        // Level 1 draws only the pause icon.
        if (level != 1) {
            if (level == 2) {
                scene.paint(graphics);
                drawDecorB(graphics);
                drawLifts(graphics);
                drawProps(graphics);
                // While the gate is closed enemies are drawn before the gates, so the gate covers
                // them. Once it is open they are drawn on top.
                if (!gateOpen) {
                    drawEnemiesA(graphics);
                }
                drawGates(graphics);
                if (gateOpen) {
                    drawEnemiesA(graphics);
                }
                drawEnemyBullets(graphics);
                // drawPlayerBullets also paints the player, so these lift tests hide the player
                // during part of a ride and its arrival.
                if (!liftArrived && liftTicks < 22) {
                    if (player.frameIndex() != 119 && player.frameIndex() != 121 || player.anim == 19) {
                        drawPlayerBullets(graphics);
                    }
                } else if (liftArrived && liftTicks > 22
                        && (player.frameIndex() != 119 && player.frameIndex() != 121 || player.anim == 19)) {
                    drawPlayerBullets(graphics);
                }
                drawPickups(graphics);
                drawDecorA(graphics);
                drawMarkers(graphics);
                if (showHint) {
                    drawHints(graphics);
                }
                checkHints();
                drawHud(graphics);
                // Completes a queued stair move when stair animation 6 reaches frame 130: the
                // player is moved to the stored stair, the index is cleared to -100, and stair
                // animation 23 starts.
                if (player.anim == 6 && stairIdx >= 0 && player.frameIndex() == 130) {
                    if (onStairsDown && stairIdx != -100) {
                        playerX = stairsDown[stairIdx][0] - cameraX - playerW / 4;
                        playerY = stairsDown[stairIdx][1] + 47 - cameraY + 13;
                        onStairsDown = false;
                        stairIdx = -100;
                    }
                    if (onStairsUp && stairIdx != -100) {
                        playerX = stairsUp[stairIdx][0] + 8 - cameraX + playerW / 4;
                        if (cameraY == 0) {
                            playerY = stairsUp[stairIdx][1] - cameraY + 60;
                        } else {
                            playerY = stairsUp[stairIdx][1] + 47 - cameraY + 13;
                        }
                        onStairsUp = false;
                        stairIdx = -100;
                    }
                    if (player.anim != 23) {
                        holdCamera = true;
                        followMotion = false;
                        player.setAnimation(23);
                    }
                }
            } else if (level == 3) {
                scene.paint(graphics);
                drawExits(graphics);
                drawPlayerBullets(graphics);
                drawEnemiesA(graphics);
                drawEnemyBullets(graphics);
                drawEnemiesB(graphics);
                // Level 3 draws birds, pickups, the HUD and the countdown timer, loading the bird
                // frames and timer images on first use.
                if (birdSprite == null) {
                    birdSprite = ResourceLoader.loadFrames(9216);
                }
                for (int i = 0; i < birdX.length; i++) {
                    birdSprite[0].draw(graphics, birdX[i] - cameraX, birdY[i] - cameraY, 0);
                }
                drawPickups(graphics);
                drawHud(graphics);
                if (timerBg == null) {
                    timerBg = ResourceLoader.loadImage(4097);
                }
                if (digitsImg == null) {
                    digitsImg = ResourceLoader.loadImage(3075);
                }
                drawTimer(graphics);
            } else if (level == 4) {
                if (showHint) {
                    drawHints(graphics);
                }
                checkHints();
            } else if (level == 5) {
                scene.paint(graphics);
                drawPlatforms(graphics);
                drawEnemiesA(graphics);
                drawBoxes(graphics);
                drawEnemyBullets(graphics);
                drawRopes(graphics);
                drawPlayerBullets(graphics);
                drawEnemiesB(graphics);
                drawTanks(graphics);
                drawPits(graphics);
                drawMineBlast(graphics);
                drawPickups(graphics);
                if (showHint) {
                    drawHints(graphics);
                }
                checkHints();
                drawHud(graphics);
            } else if (level != 6) {
                // Any level other than 1 to 6 shows a message with the level number.
                graphics.setColor(0xff0000);
                AutoText.drawText(graphics, "LEVEL  " + level, 64, 39, 1);
                AutoText.drawText(graphics, "SORRY! ONLY  '6'  LEVELS", 64, 64, 1);
            }
        }
        // The clip set for the pause icon is left in place after this paint.
        graphics.setClip(116, 115, 12, 13);
        graphics.drawImage(pauseIcon, 116, 115, Graphics.TOP | Graphics.LEFT);
        pauseReady = true;
    }

    /**
     * Counts the level timer down and draws it; at 0 or below the game-over screen follows.
     */
    private void drawTimer(Graphics graphics) {
        updateClock();
        graphics.drawImage(timerBg, timerX, timerY, Graphics.TOP | Graphics.LEFT);
        drawDigits(graphics, levelTimer);
        // Running out of time sets menuState 106 directly, without the death animation.
        if (levelTimer <= 0) {
            menuState = 106;
        }
    }

    /**
     * Draws the timer from a digit strip of 6x7 px frames: frame 0 twice, frame 10, then the tens
     * and ones digits, all 9 px below the timer top.
     */
    private void drawDigits(Graphics graphics, int value) {
        // Splits the value into two digits: 47 gives frames 4 and 7, drawn at timerX + 23 and
        // timerX + 31.
        timerDigits[0] = value / 10;
        timerDigits[1] = value % 10;
        for (int i = 0; i < timerDigits.length; i++) {
            // Every pass of this loop draws the same five frames at the same places.
            drawFrame(graphics, digitsImg, 6, 7, timerX + 4, timerY + 5 + 4, 0);
            drawFrame(graphics, digitsImg, 6, 7, timerX + 5 + 7, timerY + 5 + 4, 0);
            drawFrame(graphics, digitsImg, 6, 7, timerX + 5 + 10, timerY + 5 + 4, 10);
            drawFrame(graphics, digitsImg, 6, 7, timerX + 5 + 18, timerY + 5 + 4, timerDigits[0]);
            drawFrame(graphics, digitsImg, 6, 7, timerX + 5 + 26, timerY + 5 + 4, timerDigits[1]);
        }
    }

    /**
     * Takes one second off levelTimer whenever at least 1000 ms have passed since the last
     * decrement; levTimerPrev starts at 0, so the first call decrements at once.
     */
    private void updateClock() {
        levTimerNow = System.currentTimeMillis();
        // Division by 1000 floors, so 1999 ms counts as one second and the remainder is discarded
        // when levTimerPrev resets.
        if ((levTimerNow - levTimerPrev) / 1000L >= 1L) {
            levelTimer--;
            levTimerPrev = System.currentTimeMillis();
        }
    }

    /**
     * Result screen for menuState 105, with the text placed from screenH: 40 and 73 px down.
     */
    private void drawLevelComplete(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("LEVEL COMPLETE", 30, screenH / 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Mission Accomplished!", 14, screenH / 3 + 20, Graphics.TOP | Graphics.LEFT);
        font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Game-over screen for menuState 106, with an OK label that returns to the main menu.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("Terror Wins Again!", 14, screenH / 3, Graphics.TOP | Graphics.LEFT);
        font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Result screen for menuState 107, like drawLevelComplete with slightly different x positions.
     */
    private void drawMissionComplete(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
        graphics.setColor(0xffffff);
        graphics.drawString("LEVEL COMPLETE", 20, screenH / 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Mission Accomplished!", 10, screenH / 3 + 20, Graphics.TOP | Graphics.LEFT);
        font.drawString(graphics, "OK", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Rebuilds the main menu: removes every existing entry from the front, then adds the five
     * fixed entries.
     */
    private void buildMenu() {
        removeCount = itemCount;
        // itemCount shrinks with each removal, so the starting count is saved first.
        for (int i = 0; i < removeCount; i++) {
            removeMenuItem(0);
        }
        menuTitle = "MENU";
        addMenuItem("Start Game");
        addMenuItem("Help");
        addMenuItem("About");
        addMenuItem("Credits");
        addMenuItem("Exit");
    }

    /**
     * Keeps selectedItem inside the visible window of visibleCount rows. The window slides up or
     * down to reach it, grows back when shorter than visibleCount, and is clamped to the item
     * list. With 5 items and 7 visible rows the window is 0 to 4.
     */
    private void updateMenuWindow() {
        // Selecting above the window moves its top to the selection.
        if (selectedItem < firstVisible) {
            firstVisible = selectedItem;
            lastVisible = firstVisible + visibleCount - 1;
        } else if (selectedItem > lastVisible) {
            lastVisible = selectedItem;
            firstVisible = lastVisible - visibleCount + 1;
        } else if (lastVisible - firstVisible < visibleCount - 1) {
            firstVisible--;
        }
        // The clamps keep the window inside 0 .. itemCount - 1.
        if (lastVisible >= itemCount) {
            lastVisible = itemCount - 1;
        }
        if (firstVisible < 0) {
            firstVisible = 0;
        }
    }

    /**
     * Main-menu commands: -6 and -5 act on the selected entry, -2 moves down and -1 up, both
     * wrapping.
     */
    private void handleMenuCommand(int command) {
        switch (command) {
            case -6:
            case -5:
                {
                    // Entry numbers are selectedItem + 1: 1 starts a game with the story screen
                    // and level 1, 2 to 4 open text pages (help, about, credits), and 5 opens the
                    // quit confirmation.
                    switch (selectedItem + 1) {
                        case 0:
                            gameState = 5;
                            return;
                        case 1:
                            // Starting a game sets level 1, which handleStateChange loads on the
                            // next tick.
                            level = 1;
                            menuIndex = 0;
                            titleText = "STORY";
                            bodyText = "You are the newest recruit of the elite Indian Counter-Terrorism Commando Force - D3, designed specially to handle terrorist scenarios with deadly force. It's Dadagiri against Terrorism - Indian style!";
                            menuState = 100;
                            gameState = 5;
                            return;
                        case 2:
                            titleText = "HELP";
                            bodyText = "Normal Mode: ^^ 4/Left Arrow - Run Left 6/Right Arrow - Run Right 5/Ok - Shoot/Perform ^Melee Attack ^2/Up Arrow - Climb Up ^3 - Jump to the Right ^1 - Jump to the Left ^8/Down Arrow - Crouch/Climb Down ^7 - Ground Somersault to the Left ^9 - Ground Somersault to the Right ^# - Manual Reload ^^ ";
                            gameState = 4;
                            return;
                        case 3:
                            titleText = "ABOUT";
                            bodyText = "Terror Attack^v1.1.1^July, 2010^ (c) 2010 Examplesoft Ltd.^Developed by Studio Northwind ^(Examplesoft Ltd.)^All Rights Reserved.^support@examplesoft.example^www.examplesoft.example";
                            gameState = 4;
                            return;
                        case 4:
                            titleText = "CREDITS";
                            bodyText = "CEO^Alex Doe^^COO^Blake Doe^^Studio Head^Casey Roe^^Studio Manager^Dana Roe^^Game Designer^Eli Poe^^Team Lead^Finn Poe^^Programmers^Gale Moe^Hale Moe^Ira Moe^Jay Moe^Kim Moe^Lee Moe^^Art Lead^Max Loe^^Graphic Team Lead^Ned Loe^^Graphic Designers^Oli Koe^Pat Koe^Quin Koe^Ray Koe^Sam Koe^Ted Koe^Uma Koe^Val Koe^^QA Lead^Wes Joe^^Specialist QA^Xan Joe^^Team Lead^Yul Joe^^Quality Assurance^Zed Voe^Abe Voe^^Sound^Bo Voe";
                            gameState = 4;
                            return;
                        case 5:
                            gameState = 7;
                            return;
                        default:
                            return;
                    }
                }
            // Down wraps from the last entry to the first.
            case -2:
                if (itemCount > 0) {
                    selectedItem = (selectedItem + 1) % itemCount;
                    updateMenuWindow();
                    return;
                }
                break;
            case -1:
                if (itemCount > 0) {
                    // Up adds itemCount before the final remainder because Java's % keeps the
                    // sign: from 0 with 5 items, (-1 % 5 + 5) % 5 = 4.
                    selectedItem = ((selectedItem - 1) % itemCount + itemCount) % itemCount;
                    updateMenuWindow();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Alternates blinkPeriod between 15 and 10 on each call, once per menu tick.
     */
    private void toggleBlink() {
        if (blinkPeriod == 15) {
            blinkPeriod = 10;
            return;
        }
        if (blinkPeriod == 10) {
            blinkPeriod = 15;
        }
    }

    /**
     * Draws the menu rows from firstVisible to lastVisible, with a cursor image beside the
     * selected row and that row in yellow. Arrows show when entries lie above or below the window.
     */
    private void drawMainMenu(Graphics graphics) {
        int row = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(255, 255, 255);
        if (itemCount > 0) {
            // Row y is menuTop + row * 18 + 3, so with menuTop 15 the third visible row (row 2)
            // sits at 54, and its cursor at 56.
            for (int item = this.firstVisible; item <= lastVisible; item++) {
                // The selected row gets the cursor at x 10 and yellow text; every other row is
                // white.
                if (selectedItem == item) {
                    if (lastVisible != 5) {
                        if (item % 2 != 0) {
                            graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                    }
                    if (lastVisible != 5) {
                        if (item % 2 == 0) {
                            graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (item % 2 != 0) {
                        graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing) + 5, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(cursorImg, 10, menuTop + row * (itemHeight + menuSpacing), Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(255, 242, 0);
                } else {
                    graphics.setColor(255, 255, 255);
                }
                // Both paths draw the label centred on the view.
                drawItem: {
                    if (lastVisible == 5) {
                        if (item % 2 != 0) {
                            font.drawString(graphics, menuItems[item], viewW / 2, menuTop + row * (itemHeight + menuSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
                            break drawItem;
                        }
                    }
                    font.drawString(graphics, menuItems[item], viewW / 2, menuTop + row * (itemHeight + menuSpacing) + 3, Graphics.HCENTER | Graphics.TOP);
                }
                row++;
            }
        } else {
            // With no entries a placeholder is drawn instead of rows.
            font.drawString(graphics, "No Data", (viewW - font.stringWidth(menuTitle)) / 2 + 1, menuTop, titleAnchor);
        }
        graphics.setColor(0);
        font.drawString(graphics, "SELECT", 1, viewH - 1, Graphics.BOTTOM | Graphics.LEFT);
        // The up arrow shows when entries exist above the window, and the down arrow when entries
        // exist below it.
        if (this.firstVisible > 0 && arrowUp != null) {
            graphics.drawImage(arrowUp, viewW - 5, menuTop, Graphics.TOP | Graphics.RIGHT);
        }
        if (lastVisible < itemCount - 1 && arrowDown != null) {
            graphics.drawImage(arrowDown, viewW - 5, menuTop + (visibleCount - 1) * (itemHeight + menuSpacing), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Drops the prop sprites and resets the puzzle pattern index.
     */
    private void clearProps() {
        propSprite = null;
        patternIndex = 0;
    }

    // Draws random values until one falls within [min, max]
    private static int randomInRange(int min, int max, int modulus) {
        int value;
        // Java's % keeps the dividend's sign, so nextInt() % modulus ranges over -(modulus - 1) to
        // modulus - 1. With min 0 the negatives are rejected. max must be below modulus, otherwise
        // values above modulus - 1 never occur.
        while ((value = rng.nextInt() % modulus) < min || value > max) {}
        return value;
    }

    /**
     * Chooses the puzzle answer: a random row from each order table copied into its pattern. The
     * wire table has 3 rows, picked from 0..2, and the colour and key tables 6, picked from 0..5.
     */
    private void pickPatterns() {
        // randomInRange(0, 2, 10) returns 0, 1 or 2, the only valid rows of wireOrders.
        int wire = randomInRange(0, 2, 10);
        for (int i = 0; i < 3; i++) {
            wirePattern[i] = wireOrders[wire][i];
        }
        int color = randomInRange(0, 5, 10);
        for (int i = 0; i < 3; i++) {
            colorPattern[i] = colorOrders[color][i];
        }
        int key = randomInRange(0, 5, 10);
        for (int i = 0; i < 3; i++) {
            keyPattern[i] = keyOrders[key][i];
        }
    }

    /**
     * Appends a label and widens the visible window while it is shorter than visibleCount. No
     * capacity check exists, so at most menuCapacity (20) items fit.
     */
    private void addMenuItem(String label) {
        menuItems[itemCount] = label;
        itemCount++;
        // The window grows only while it has room and more items lie beyond lastVisible.
        if (lastVisible - firstVisible < visibleCount - 1 && lastVisible < itemCount - 1) {
            lastVisible++;
        }
    }

    /**
     * Sets the title used to centre the placeholder text on an empty menu.
     */
    public final void setTitle(String title) {
        this.menuTitle = title;
    }

    /**
     * Removes the entry at index by shifting later entries down one slot, then keeps selectedItem
     * and the window valid. Out-of-range indexes and an empty menu do nothing.
     */
    private void removeMenuItem(int index) {
        if (index < itemCount && itemCount > 0) {
            for (int i = index; i < itemCount; i++) {
                // The shift reads the slot at itemCount, so itemCount must stay below menuCapacity
                // for this read to stay in bounds.
                menuItems[i] = menuItems[i + 1];
            }
            menuItems[itemCount] = null;
            itemCount--;
            // When the last entry was selected and shown as the last visible row, the selection
            // moves up one.
            if (selectedItem >= itemCount && selectedItem != 0 && lastVisible == selectedItem) {
                selectedItem--;
            }
            updateMenuWindow();
            return;
        }
    }

    /**
     * Releases the loading and intro images once the player leaves the intro; gameState 2 reloads
     * them if shown again.
     */
    private void releaseIntroImages() {
        loadingImg = null;
        loadingBar = null;
        introImg = null;
        introImg2 = null;
        // ResourceLoader.release() is followed by a garbage-collection request, so the dropped
        // images can be reclaimed before menu images load.
        ResourceLoader.release();
        System.gc();
    }
}
