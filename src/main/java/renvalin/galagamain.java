/*
 * Runs a single-screen vertical shooter as an applet. run loads sounds and images behind a
 * progress screen, cuts the sprite and font sheets into images, and then loops forever: each pass
 * scrolls the starfield, steps the game (or waits for a start in attract mode) and requests a
 * repaint. All state lives in fields shared between that game thread and paint; forty enemies are
 * parallel arrays indexed 0 to 39, and their astatus code decides how updateEnemies moves them and
 * how paint draws them. paint also advances some state itself: it finishes explosions, detects a
 * cleared level, runs the player's death stages and saves an entered high-score name. Key handlers
 * only set flags that the game thread reads on its next step, and endGame checks the final score
 * against an all-time table and a today table.
 */
package renvalin;

import app.engine.JegConsoleApplet;
import app.engine.RandomUtil;
import app.engine.ScoreTable;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Random;

/**
 * start hands this object to a Thread, so run is the game thread's body, while paint, keyDown and
 * keyUp are called from outside it. paint and initEnemies are synchronized on this object, so
 * paint never runs while the enemy arrays are being replaced.
 */
public class galagamain extends JegConsoleApplet  {
    private final static String EMPTY_STRING = "";

    /**
     * True from endGame, when a score qualified, until paint sees console.acceptingInput turn
     * false. While it is set, keyDown ignores game keys and keyUp sends every released key to
     * thisTable.handleKey.
     */
    private boolean ENTER_NAME_MODE = false;
    /**
     * Second name-entry state, checked by paint and keyUp; when its input ends, paint resets the
     * table's scroll mode and width and saves to the all-time table.
     */
    private boolean SHOW_NAME_ENTRY = false;
    /**
     * Set by endGame from each table's qualifies check. After a name is typed, paint saves to
     * today's table every time and to the all-time table only when NEW_ATHS is true.
     */
    private boolean NEW_ATHS = false;
    private boolean NEW_THS = false;
    private boolean LICENSED = false;

    /**
     * In attract mode, selects which table paint shows; it flips whenever System.currentTimeMillis
     * passes toggleATHS, which is then moved DISPLAY_RECORD_TIME milliseconds ahead.
     */
    private boolean displayATHS = false;

    private String playerName = EMPTY_STRING;
    private String ENTERED_NAME = EMPTY_STRING;

    private int startLives = 3;
    private boolean WEB_SERVE = false;
    private boolean DEV_MODE = false;
    private boolean skipGame = false;
    private boolean CHEAT_MODE = false;
    /**
     * -1 means no override. loadSettings stores a parsed FORCESCORE number, or -69 for BEST;
     * endGame replaces the final score with that number, or with the top all-time score plus one
     * for -69.
     */
    private long FORCE_SCORE = -1;
    private long currentTime = 0;
    /**
     * Milliseconds each high score table stays on screen in attract mode.
     */
    private long DISPLAY_RECORD_TIME = 7000;
    /**
     * Clock time at which paint next flips displayATHS; endGame sets it to 0 so the flip happens
     * on the first attract paint after a game.
     */
    private long toggleATHS = 0;

    // HIGH SCORE SERVER
    private String SERVER = EMPTY_STRING;
    private String HI_PERL_PATH = EMPTY_STRING;
    private String HI_ROLLOVER_PATH = EMPTY_STRING;
    private String HI_DATA_PATH = EMPTY_STRING;
    private String BASE_FILE_NAME = EMPTY_STRING;

    // SITE-LICENSING VARS
    private String ALLOWED_HOSTS = EMPTY_STRING;

    private String gameName = "Renvalin";
    private final static int STRING_TABLE = 0;
    private final static int LATIN_1 = 1;
    private final static int NORWEGIAN = 2;
    private final static int NORWEGIAN_NYNORSK = 3;
    /**
     * Only NORWEGIAN_NYNORSK selects its own texts in the switches below; every other value,
     * including STRING_TABLE, falls to the default English texts.
     */
    private int language = STRING_TABLE;

    // SOUNDS
    private boolean musicOn = false;
    /**
     * Player's S toggle: while set, playSound and loopSound do nothing, and keyUp stops or
     * restarts the looping pickup sound to match.
     */
    private boolean soundEffectsOff = false;
    /**
     * Player's M toggle. musicOn, above, holds what the game currently asks for (on in attract
     * mode and while paused, off during play); setMusicOn loops the clip only when that request is
     * on and musicOff is clear.
     */
    private boolean musicOff = false;

    private Image musicOnIconImage = null;
    private Image musicOffIconImage = null;
    private Image soundOnIconImage = null;
    private Image soundOffIconImage = null;

    // PICKUP VARS
    private boolean shieldEnabled = false;
    /**
     * Judged by what the code does: shieldEnabled makes firePlayerShot fire a second parallel shot
     * and draws playerWithShieldImage over the ship, while secondaryEnabled makes a hit reduce
     * secondaryLife instead of costing a life. loseLife clears only shieldEnabled.
     */
    private boolean secondaryEnabled = false;
    /**
     * State of the one falling pickup: firePowerUpStart sets it, updateGame moves and tests it
     * each step, and clearPickup resets it to false and -1.
     */
    private boolean firePowerUpOnScreen = false;
    private int firePowerUpX = -1;
    private int firePowerUpY = -1;
    /**
     * Pixels the pickup falls per game step; nextStage sets it through RandomUtil.clamp with the
     * current level and bounds 2 and 6.
     */
    private int firePowerUpFR = -1;
    /**
     * -1 when no pickup exists, otherwise SHIELD or SECONDARY; paint starts the looping pickup
     * sound only when a drop has left this above -1.
     */
    private int firePowerUpType = -1;
    /**
     * -1 while secondaryEnabled is off, otherwise a charge that body collisions reduce by 10 and
     * enemy shot hits by 5; updateGame ends the effect once it drops below 1, and paint picks one
     * of three ring frames from it.
     */
    private int secondaryLife = -1;

    /**
     * Pickup type codes shared by dropPickup, firePowerUpStart, setPickupEnabled and the collision
     * switch in updateGame.
     */
    private final static int SHIELD = 0;
    private final static int SECONDARY = 1;

    /**
     * Size of each frame that loadImages cuts from shieldImage; frame f starts at x = f * 46.
     */
    private final static int FPU_WIDTH = 46;
    private final static int FPU_HEIGHT = 46;
    private final static int FPU_DELETE_WHEN_Y = 100;
    private final static int FPU_MOVE_SPEED = 5;
    private final static int FPU_COLLISION_X_VARIANCE = 10;

    private final static int WHEEL_LEFT = 0;
    private final static int WHEEL_RIGHT = 1;

    private Image shieldImage = null;
    private Image[] powerupImages = null;
    private Image playerWithShieldImage = null;
    private Image firePowerUpDrawImage = null;
    private Image nameEntryImage = null;

    // LEVELS
    private int modLevel = 0;

    // TEXT
    private String titlePrefix = EMPTY_STRING;

    private String textLoading = EMPTY_STRING;
    private String textPreparing = EMPTY_STRING;
    private String textLevel = EMPTY_STRING;
    private String textLevelClear = EMPTY_STRING;
    private String textGetReady = EMPTY_STRING;
    private String textGameOver = EMPTY_STRING;
    private String textPaused = EMPTY_STRING;
    private String textThs = EMPTY_STRING;

    // LOADING IMAGE VARS
	private final static int LOADING_IMAGE_HEIGHT = 250;
	/**
	 * Size of the loading logo, used only to centre it and to place the progress text below it.
	 */
	private final static int LOADING_IMAGE_WIDTH = 110;

    // HIGH SCORE VARS
    private ScoreTable ats = null;
    /**
     * ats is the all-time table and ths today's table; setupHighScores builds both with
     * HIGH_SCORE_COUNT rows.
     */
    private ScoreTable ths = null;
    /**
     * Table that endGame chose for name entry: ats when the score qualifies there, else ths, else
     * null. paint and keyUp touch it only while a name-entry flag is set.
     */
    private ScoreTable thisTable = null;

    /**
     * Counts attract-mode paints to blink the start prompt: it shows while count % 40 is below 20,
     * so 20 paints on, 20 off.
     */
    private int count = 0;
    /**
     * Set by keyUp when P is released and consumed by updateGame, so pause toggles once per
     * release rather than per key repeat.
     */
    private boolean pauseKeyDown = false;
    private boolean paused = false;
    private boolean pausedChanged = false;
    /**
     * Checked together with soundEffectsOff by playSound and loopSound; run clears it before
     * loading.
     */
    private boolean soundEffectsSilenced = false;

    /**
     * Row count for both high score tables.
     */
    private final static int HIGH_SCORE_COUNT = 10;

    // characters of the bitmap font, in the order they appear in font1.gif
    private final static String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ:.0123456789$<> ?!'\u00c5@\u00cf";

    // LOADING PROGRESS
    boolean loaded = false;
    /**
     * Total load steps for the progress figure; run sets it to 22, one logo, fourteen sounds and
     * seven images, each followed by one updateLoadProgress call.
     */
    int loadItems = 0;
    int loadedItems = 0;
    /**
     * Whole percent shown on the loading screen, (loadedItems * 100) / loadItems; after 11 of 22
     * items it reads 50.
     */
    int loadPercent = 0;
    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT are compile-time constants, so their later declaration still
     * gives 336 and 432 here.
     */
    int imageWidth = SCREEN_WIDTH;
    int imageHeight = SCREEN_HEIGHT;
    /**
     * Buffer for the loading and notice screens, created in run before the first paint.
     */
    Image frameImage = null;
    Image fontImage;
    /**
     * One image per character of FONT_CHARS, in the same order, cut by loadFonts; drawText indexes
     * it with FONT_CHARS.indexOf.
     */
    Image[] fontImages;
    Graphics frameGraphics;
    /**
     * Set once loadingScreenImage has loaded, so paint does not draw the logo before then.
     */
    boolean loadImageReady = false;
    Image loadingScreenImage;

    /**
     * Thread running run; start creates it only when none exists and stop clears it.
     */
    private Thread gameThread = null;
    /**
     * Set at the end of run's setup; until then paint draws only the loading screen, so its later
     * branches never meet unset fonts, sprites or enemy arrays.
     */
    private boolean loadingDone = false;
    /**
     * Clips indexed by the named sound constants and by plain numbers 0 to 10; slots 1 to 4 follow
     * the enemy type, since addScoreFor plays atype[en].
     */
    private AudioClip[] sounds;

    /**
     * Visible play area in pixels; also sets the sprite sheet grid, 336 / 24 = 14 cells per row.
     */
    private final static int SCREEN_WIDTH = 336;
    private final static int SCREEN_HEIGHT = 432;
    private final static int MAX_STARS = 150;
    /**
     * Used as the 24 pixel spacing of formation columns and rows, the gap between life icons, the
     * right movement limit (336 - 24) and the offset of the star screens in the back buffer.
     */
    private final static int DX = 24;
    /**
     * Player start and respawn point; resetPlayerState and the end of the death sequence both
     * return the ship here.
     */
    private final static int PX = 156;
    private final static int PY = 360;
    /**
     * Initial value only; resetPlayerState sets playerSpeed to 5 before any game starts.
     */
    private final static int PSPEED = 3;
    /**
     * Number of enemy slots; every enemy array, the per-level tables and the enemyKind and getX
     * bands assume 40.
     */
    private final static int MAXEN = 40;
    /**
     * Upper limit of formationSpread; at 0.0075 per step it takes 59 steps to reach.
     */
    private static final double MAX_FORMATION_SPREAD = .44;
    /**
     * Enemy shot horizontal speed is clamped to plus or minus PX_MAX - 2, that is 3 pixels per
     * step.
     */
    private final static int PX_MAX = 5;

    private final static int BW = 24; // sprite width and height
    private final static int EXPLOSIONELEMENTS = 4;
    /**
     * Offset of each quarter image of an explosion from the sprite position, half of BW.
     */
    private final static int EXPLOSIONELEMENTSIZE = 12;
    /**
     * paint sets a finished explosion's astframe to EFRAMES - 2 = 3, the forward heading.
     */
    private final static int EFRAMES = 5;


    private Graphics offScreenGraphics;
    private Image offScreenImage;
    /**
     * backbufferImage holds the scene in its top-left 336 by 432 corner and three pre-drawn star
     * screens elsewhere; fontbufferImage receives a finished copy plus the sound icons before it
     * goes to the screen.
     */
    private Graphics backbufferGraphics, fontbufferGraphics;
    private Image backbufferImage, fontbufferImage;

    /**
     * Indexed [row][2 * heading + wing frame]: row 0 is the player, rows 1 to 4 match enemy atype
     * values, and each row holds 12 headings times 2 images.
     */
    private Image[][] dgalagasprites;
    /**
     * Eleven explosion images: 0 to 2 are whole frames, 3 to 10 are quarters drawn four at a time.
     */
    private Image[] EXPLOSION;
    /**
     * PL[0] is the player shot image and PL[1] the enemy shot image.
     */
    private Image[] PL;
    private Image[] PLAYER_EXPLOSION;

    /**
     * dx and dy locate the visible window inside the star buffer: dx selects one of three star
     * screens and dy scrolls vertically, adding sy each step and wrapping within 0 to 432.
     */
    private int dx = 360, dy = 216, sy = 0, starScreen = 0, starScreenTimer = 0;
    /**
     * Scan direction used by findEdgeEnemy; scrollBackgroundStars flips it each time the star
     * screens cycle back to 0.
     */
    private boolean startDirectionDown = true;
    /**
     * xpFrame counts 0, 1, 2 and gates the player explosion stages; playerFrame is the sprite
     * column (6 at rest) or, while playerDying, the explosion stage 0 to 3.
     */
    private int xpFrame = 0, playerX = PX, playerY = PY, playerSpeed = PSPEED, playerFrame = 6;
    private boolean playerDying = false;
    /**
     * Two slots per weapon, active flag 1 for a live shot; weapon2 slots fire only with
     * shieldEnabled and share their index with weapon1.
     */
    private int[] weapon1X, weapon2X, weapon1Y, weapon2Y, weapon1active, weapon2active;

    // enemy bullets
    private int[] enemyShotX, enemyShotY, enemyShotActive, enemyShotDX;


    /**
     * Per-enemy arrays: position, heading, type, status, path step, path number and entry delay.
     * Status codes used: 0 gone, 1 in formation, 2 exploding, 3 flying a path or returning to its
     * slot, 4 waiting out its entry delay, 10 moving toward y 200.
     */
    private int[] enx, eny, astframe, atype, astatus, astTimer, enpath, enDelay;
    // animate
    private boolean aflap = false;
    /**
     * Counts steps between wing flaps; aflap flips on every seventh updateEnemies call.
     */
    private int flapTimer = 0;
    /**
     * Extra fraction of formation spacing, swinging between 0 and about 0.44 as formationGrowing
     * flips; formationShift moves by one each step in the same direction.
     */
    private double formationSpread = 0;
    private int formationShift = 0;
    private boolean formationGrowing = true;
    /**
     * While true the formation slides sideways by formationShift; afterwards it breathes by
     * formationSpread. Dives, and before diveLevel the shots of flying enemies, wait for this to
     * become false.
     */
    private boolean formationSwaying = true;
    /**
     * Raised by updateEnemies when no enemy has status 3 or 4; the formation code then ends the
     * sway when formationShift reaches 27.
     */
    private boolean allInFormation = false;
    /**
     * Life icons are drawn only while this is false; resetGame clears it and endGame sets it.
     */
    private boolean showLIVES = true;
    private boolean left1 = false, right1 = false;
    /**
     * Set by a space press. In attract mode checkRestart uses it to start a game; during play
     * updateGame treats it as one shot and clears it.
     */
    private boolean startGame = false;
    /**
     * True while paint runs; the game loop skips repaint requests meanwhile.
     */
    private boolean processingPaint = false;
    /**
     * True on the title and high score screens; the game loop then calls checkRestart instead of
     * updateGame.
     */
    private boolean attractMode = false;

     // GAME VARS
    private final static int FORMATION_X = 168;
    /**
     * Formation anchor: getX adds column offsets to FORMATION_X and getY adds row offsets to
     * FORMATION_Y.
     */
    private final static int FORMATION_Y = 11;

    private boolean showGO = false;
    /**
     * Set by paint when the level-clear pause ends; updateGame then calls nextStage.
     */
    private boolean nextStageDue = false;
    private boolean levelCleared = false;
    /**
     * Paints left in the level-clear pause; it counts down only while no pickup is on screen.
     */
    private int levelClearCounter = 0;
    /**
     * Length, in paints, of the level-clear, get-ready and game-over texts.
     */
    private final static int END_GAME_DELAY_SPEED = 60;
    /**
     * Set by nextStage and cleared when the get-ready text ends, so enemies freeze only during the
     * banner that opens a level, not the one after a lost life.
     */
    private boolean atMaxLevel = false;
    private boolean showLL = false;
    private int showLLCounter = 0;
    /**
     * Set when the game-over countdown runs out; together with showGO it makes updateGame call
     * endGame.
     */
    private boolean showExpl = false;
    private int endGameCounter = 0;
    private int currentLIVES;
    /**
     * Shown under the high score heading; loadHighScores starts it at the top all-time score and
     * addScoreFor raises it to the running score when passed.
     */
    private long starHIGHSCORE = 10000;
    private long sessionplayerScore = 0;
    /**
     * Extra lives already given, 0, 1 or 2, at 30000 and 80000 points.
     */
    private int extraLivesGiven = 0;
    private final static long addspecialLIVESAt_1 = 30000;
    private final static long addspecialLIVESAt_2 = 80000;
    /**
     * Both become 2 * currentLevel; updateGame compares a value in 0 to 125 with half of each, so
     * level 3 gives a 4 in 126 chance per step.
     */
    private int shootChance = 0;
    private int diveChance = 0;
    /**
     * Above this level, flying enemies may shoot even while the formation still sways.
     */
    private int diveLevel = 5;
    private int currentLevel = 0;
    /**
     * Dive path for the next left-side diver, alternating between 4 and 6; right-side divers take
     * the path after it, 5 or 7.
     */
    private int nextDivePath = 4;
    private Random r;
    private boolean showAllTH = false;


    // ENEMIES
    private int[][] delay = { {8,10,12,14,20,21,9,0,2,11,17,16,22,23,13,4,6,15,19,18,32,33,29,28,3,1,24,25,34,35,37,36,31,30,7,5,27,26,38,39},
                              {8,10,12,14,20,21,9,0,2,11,17,16,22,23,13,4,6,15,19,18,32,33,29,28,3,1,24,25,34,35,37,36,31,30,7,5,27,26,38,39},
                              {8,10,12,14,20,21,9,0,2,11,17,16,22,23,13,4,6,15,19,18,32,33,29,28,3,1,24,25,34,35,37,36,31,30,7,5,27,26,38,39},
                              {8,10,12,14,20,21,9,0,2,11,17,16,22,23,13,4,6,15,19,18,32,33,29,28,3,1,24,25,34,35,37,36,31,30,7,5,27,26,38,39},
                              {8,10,12,14,20,21,9,0,2,11,17,16,22,23,13,4,6,15,19,18,32,33,29,28,3,1,24,25,34,35,37,36,31,30,7,5,27,26,38,39}
                            };
    /**
     * Per level layout (rows 0 to 4), the entry path 0 to 3 each enemy flies; delay, above, gives
     * each enemy's entry order, which computeDelay turns into a wait. All five rows of both tables
     * are the same.
     */
    private int[][] tp = {  {2,2,2,2,3,3,2,0,0,2,3,3,3,3,2,0,0,2,3,3,0,0,1,1,1,1,1,1,0,0,0,0,1,1,1,1,1,1,0,0},
                            {2,2,2,2,3,3,2,0,0,2,3,3,3,3,2,0,0,2,3,3,0,0,1,1,1,1,1,1,0,0,0,0,1,1,1,1,1,1,0,0},
                            {2,2,2,2,3,3,2,0,0,2,3,3,3,3,2,0,0,2,3,3,0,0,1,1,1,1,1,1,0,0,0,0,1,1,1,1,1,1,0,0},
                            {2,2,2,2,3,3,2,0,0,2,3,3,3,3,2,0,0,2,3,3,0,0,1,1,1,1,1,1,0,0,0,0,1,1,1,1,1,1,0,0},
                            {2,2,2,2,3,3,2,0,0,2,3,3,3,3,2,0,0,2,3,3,0,0,1,1,1,1,1,1,0,0,0,0,1,1,1,1,1,1,0,0}
                        };
    /**
     * Per level and path, how many path points stepEnemy plays before the enemy heads back to its
     * slot; each entry must not exceed the length of that path's rows in dx_pa and dy_pa, since
     * stepEnemy indexes them with astTimer.
     */
    private int[][] sp = {{47,47,50,50,28,28,43,43},{100,100,65,65,100,100,40,40},{60,60,75,75,60,60,60,60},{60,60,75,75,50,50,60,60},{50,50,75,75,50,50,60,60}};
    /**
     * Per level, x data for the flight paths. Paths 0 to 3 are absolute screen positions used for
     * entry; paths 4 to 7 are per-step x offsets added to the current position, used for dives.
     * modLevel = currentLevel % 5 reads only rows 0 to 4.
     */
    private int[][][] dx_pa = {{{144, 147, 148, 151, 154, 157, 163, 168, 176, 184, 191, 202, 212, 222, 233, 246, 255, 265,
            271, 276, 281, 285, 287, 290, 293, 293, 292, 291, 285, 278, 270, 262, 252, 240, 230, 219, 208, 199, 186,
            177, 171, 166, 159, 155, 154, 154, 154},
            {192, 189, 188, 185, 182, 179, 173, 168, 160, 152, 145, 134, 124, 114, 103, 90, 81, 71, 65, 60, 55, 51, 49,
            46, 43, 43, 44, 45, 51, 58, 66, 74, 84, 96, 106, 117, 128, 137, 150, 159, 165, 170, 177, 181, 182, 182, 182},
            {335, 325, 317, 308, 300, 291, 286, 279, 270, 261, 254, 247, 241, 232, 225, 219, 213, 209, 204, 202, 197,
            192, 191, 192, 193, 198, 203, 209, 219, 228, 237, 245, 251, 255, 259, 260, 260, 257, 251, 241, 234, 224,
            215, 205, 201, 195, 195, 192, 191, 192},
            {1, 11, 19, 28, 36, 45, 50, 57, 66, 75, 82, 89, 95, 104, 111, 117, 123, 127, 132, 134, 139, 144, 145, 144,
            143, 138, 133, 127, 117, 108, 99, 91, 85, 81, 77, 76, 76, 79, 85, 95, 102, 112, 121, 131, 135, 141, 141,
            144, 145, 144},
            {-40, -28, -18, -9, 1, 9, 14, 19, 20, 18, 15, 9, 3, -2, -7, -12, -14, -14, -15, -13, -11, -8, -4, -1, 4, 6,
            11, 12, 15, 15, 14, 11, 8, 2, -2, -8, -12, -15, -16, -15, -12, -9, -3, 1, 7, 13, 19, 24, 28, 30},
            {-3, -1, 0, 0, 0, -1, -1, -2, -3, -2, -3, -2, -2, -2, -1, 0, -1, -1, 0, -1, 0, 0, 0, 1, 2, 3, 3, 6, 6, 7, 8,
            9, 8, 8, 7, 6, 5, 3, 2, 0, 0, -2, -3, -5, -6, -8, -9, -10, -9, -7},
            {40, 28, 18, 9, -1, -9, -14, -19, -20, -18, -15, -9, -3, 2, 7, 12, 14, 14, 15, 13, 11, 8, 4, 1, -4, -6, -11,
            -12, -15, -15, -14, -11, -8, -2, 2, 8, 12, 15, 16, 15, 12, 9, 3, -1, -7, -13, -19, -24, -28, -30},
            {0, 8, 8, 10, 9, 8, 8, 7, 8, 7, 8, 5, 5, 3, -3, -4, -5, -5, -7, -7, -8, -9, -7, -7, -3, 1, 5, 5, 6, 6, 7,
            10, 6, 0, -5, -7, -8, -5, -7, -6, -4, 2, 6},
            {3, 1, 0, 0, 0, 1, 1, 2, 3, 2, 3, 2, 2, 2, 1, 0, 1, 1, 0, 1, 0, 0, 0, -1, -2, -3, -3, -6, -6, -7, -8, -9,
            -8, -8, -7, -6, -5, -3, -2, 0, 0, 2, 3, 5, 6, 8, 9, 10, 9, 7},
            {0, -8, -8, -10, -9, -8, -8, -7, -8, -7, -8, -5, -5, -3, 3, 4, 5, 5, 7, 7, 8, 9, 7, 7, 3, -1, -5, -5, -6,
            -6, -7, -10, -6, 0, 5, 7, 8, 5, 7, 6, 4, -2, -6}},
            {{127, 126, 126, 126, 126, 127, 129, 132, 134, 138, 142, 146, 150, 155, 159, 163, 167, 170, 172, 174, 176,
            176, 176, 175, 174, 172, 169, 165, 161, 157, 152, 146, 141, 134, 128, 122, 115, 109, 103, 97, 92, 87, 82,
            79, 76, 74, 73, 72, 73, 74, 76, 79, 83, 88, 93, 99, 105, 111, 118, 125, 132, 140, 147, 154, 160, 167, 173,
            179, 184, 189, 193, 197, 200, 203, 205, 207, 208, 209, 209, 209, 208, 206, 204, 201, 198, 194, 189, 184,
            179, 173, 166, 160, 152, 145, 137, 130, 123, 115, 108, 101},
            {209, 210, 210, 210, 210, 209, 207, 204, 202, 198, 194, 190, 186, 181, 177, 173, 169, 166, 164, 162, 160,
            160, 160, 161, 162, 164, 167, 171, 175, 179, 184, 190, 195, 202, 208, 214, 221, 227, 233, 239, 244, 249,
            254, 257, 260, 262, 263, 264, 263, 262, 260, 257, 253, 248, 243, 237, 231, 225, 218, 211, 204, 196, 189,
            182, 176, 169, 163, 157, 152, 147, 143, 139, 136, 133, 131, 129, 128, 127, 127, 127, 128, 130, 132, 135,
            138, 142, 147, 152, 157, 163, 170, 176, 184, 191, 199, 206, 213, 221, 228, 235},
            {255, 254, 252, 249, 244, 238, 230, 220, 209, 197, 185, 171, 157, 144, 131, 118, 107, 96, 88, 81, 75, 72,
            71, 72, 75, 81, 88, 97, 107, 119, 133, 147, 162, 177, 192, 206, 219, 232, 242, 251, 257, 261, 263, 262, 259,
            253, 245, 235, 223, 211, 198, 185, 173, 162, 153, 146, 141, 138, 137, 137, 138, 139, 141, 142, 143},
            {81, 82, 84, 87, 92, 98, 106, 116, 127, 139, 151, 165, 179, 192, 205, 218, 229, 240, 248, 255, 261, 264,
            265, 264, 261, 255, 248, 239, 229, 217, 203, 189, 174, 159, 144, 130, 117, 104, 94, 85, 79, 75, 73, 74, 77,
            83, 91, 101, 113, 125, 138, 151, 163, 174, 183, 190, 195, 198, 199, 199, 198, 197, 195, 194, 193},
            {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, -1, 0, 0, -1, 0,
            0, -1, 0, -1, 0, -1, 0, -1, 0, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0,
            0, 0, 0, 1, 1, 2, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 2, 2, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1, -2, -2,
            -1, -2, -2, -2},
            {0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0,
            1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, -1, -1, -2, -1,
            -2, -2, -3, -3, -3, -3, -3, -3, -3, -2, -3, -2, -2, -2, -1, -1, -1, 0, 0, 1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 2},
            {14, 17, 17, 15, 13, 8, 4, -1, -6, -10, -14, -15, -14, -13, -9, -4, 1, 6, 11, 14, 16, 15, 14, 10, 5, 0, -6,
            -10, -12, -12, -10, -5, 2, 7, 11, 11, 7, -2, -11, -18},
            {-14, -17, -17, -15, -13, -8, -4, 1, 6, 10, 14, 15, 14, 13, 9, 4, -1, -6, -11, -14, -16, -15, -14, -10, -5,
            0, 6, 10, 12, 12, 10, 5, -2, -7, -11, -11, -7, 2, 11, 18}},
            {{0, 31, 50, 69, 89, 107, 125, 142, 157, 170, 180, 187, 189, 187, 181, 172, 160, 146, 130, 113, 96, 79, 63,
            48, 35, 24, 15, 10, 9, 12, 18, 27, 40, 55, 72, 90, 108, 127, 146, 163, 180, 194, 207, 217, 224, 228, 229,
            226, 221, 212, 201, 188, 174, 159, 143, 127, 111, 96, 81, 67},
            {336, 305, 286, 267, 247, 229, 211, 194, 179, 166, 156, 149, 147, 149, 155, 164, 176, 190, 206, 223, 240,
            257, 273, 288, 301, 312, 321, 326, 327, 324, 318, 309, 296, 281, 264, 246, 228, 209, 190, 173, 156, 142,
            129, 119, 112, 108, 107, 110, 115, 124, 135, 148, 162, 177, 193, 209, 225, 240, 255, 269},
            {0, 10, 16, 21, 27, 33, 39, 45, 52, 60, 67, 75, 84, 93, 102, 111, 121, 131, 142, 152, 163, 174, 184, 195,
            205, 216, 226, 235, 245, 253, 262, 270, 277, 284, 290, 296, 300, 304, 307, 309, 310, 310, 310, 308, 305,
            302, 297, 292, 287, 281, 274, 267, 260, 253, 246, 239, 232, 225, 218, 211, 205, 199, 193, 187, 182, 178,
            174, 170, 167, 165, 163, 162, 162, 162, 162},
            {336, 326, 320, 315, 309, 303, 297, 291, 284, 276, 269, 261, 252, 243, 234, 225, 215, 205, 194, 184, 173,
            162, 152, 141, 131, 120, 110, 101, 91, 83, 74, 66, 59, 52, 46, 40, 36, 32, 29, 27, 26, 26, 26, 28, 31, 34,
            39, 44, 49, 55, 62, 69, 76, 83, 90, 97, 104, 111, 118, 125, 131, 137, 143, 149, 154, 158, 162, 166, 169,
            171, 173, 174, 174, 174, 174},
            {-15, -12, -10, -9, -10, -10, -10, -11, -10, -11, -11, -10, -10, -8, -8, -6, -5, -4, -2, -1, 1, 2, 3, 4, 5,
            6, 6, 7, 6, 6, 6, 6, 5, 6, 5, 5, 5, 5, 5, 6, 5, 6, 6, 7, 6, 7, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 7, 6, 5, 4,
            2, 1, -2, -3, -5, -7, -9, -9, -11, -12, -12, -11, -10, -9},
            {15, 12, 10, 9, 10, 10, 10, 11, 10, 11, 11, 10, 10, 8, 8, 6, 5, 4, 2, 1, -1, -2, -3, -4, -5, -6, -6, -7, -6,
            -6, -6, -6, -5, -6, -5, -5, -5, -5, -5, -6, -5, -6, -6, -7, -6, -7, -6, -7, -7, -7, -7, -7, -8, -8, -8, -8,
            -8, -7, -6, -5, -4, -2, -1, 2, 3, 5, 7, 9, 9, 11, 12, 12, 11, 10, 9},
            {7, 6, 6, 5, 6, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -1, -2, -3, -3, -3, -4, -3, -4, -3, -3, -4, -3, -3, -3, -3,
            -2, -3, -3, -3, -3, -3, -3, -4, -3, -3, -2, -3, -2, -2, -3, -2, -2, -3, -2, -4, -3, -4, -4, -5, -5, -4, -5,
            -4, -4, -4, -2, -2, 0, 1, 3, 3, 5, 5, 7, 6, 7, 7, 7, 7, 7},
            {-7, -6, -6, -5, -6, -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 1, 2, 3, 3, 3, 4, 3, 4, 3, 3, 4, 3, 3, 3, 3, 2,
            3, 3, 3, 3, 3, 3, 4, 3, 3, 2, 3, 2, 2, 3, 2, 2, 3, 2, 4, 3, 4, 4, 5, 5, 4, 5, 4, 4, 4, 2, 2, 0, -1, -3, -3,
            -5, -5, -7, -6, -7, -7, -7, -7, -7}},
            {{26, 28, 30, 33, 37, 42, 49, 57, 66, 74, 82, 89, 95, 101, 106, 110, 115, 119, 123, 127, 132, 136, 142, 147,
            153, 159, 166, 173, 181, 189, 197, 205, 214, 223, 232, 241, 250, 259, 268, 277, 286, 293, 300, 305, 308,
            310, 308, 304, 297, 288, 277, 264, 249, 234, 218, 203, 189, 175, 160, 142},
            {310, 308, 306, 303, 299, 294, 287, 279, 270, 262, 254, 247, 241, 235, 230, 226, 221, 217, 213, 209, 204,
            200, 194, 189, 183, 177, 170, 163, 155, 147, 139, 131, 122, 113, 104, 95, 86, 77, 68, 59, 50, 43, 36, 31,
            28, 26, 28, 32, 39, 48, 59, 72, 87, 102, 118, 133, 147, 161, 176, 194},
            {0, 10, 16, 21, 27, 33, 39, 45, 52, 60, 67, 75, 84, 93, 102, 111, 121, 131, 142, 152, 163, 174, 184, 195,
            205, 216, 226, 235, 245, 253, 262, 270, 277, 284, 290, 296, 300, 304, 307, 309, 310, 310, 310, 308, 305,
            302, 297, 292, 287, 281, 274, 267, 260, 253, 246, 239, 232, 225, 218, 211, 205, 199, 193, 187, 182, 178,
            174, 170, 167, 165, 163, 162, 162, 162, 162},
            {336, 326, 320, 315, 309, 303, 297, 291, 284, 276, 269, 261, 252, 243, 234, 225, 215, 205, 194, 184, 173,
            162, 152, 141, 131, 120, 110, 101, 91, 83, 74, 66, 59, 52, 46, 40, 36, 32, 29, 27, 26, 26, 26, 28, 31, 34,
            39, 44, 49, 55, 62, 69, 76, 83, 90, 97, 104, 111, 118, 125, 131, 137, 143, 149, 154, 158, 162, 166, 169,
            171, 173, 174, 174, 174, 174},
            {-11, -14, -13, -13, -12, -8, -4, 2, 6, 12, 14, 16, 17, 14, 10, 4, -1, -6, -11, -13, -14, -15, -13, -11, -7,
            -4, 0, 5, 10, 14, 17, 17, 15, 10, 4, -4, -11, -17, -20, -19, -15, -10, -3, 2, 9, 15, 20, 25, 26, 21},
            {11, 14, 13, 13, 12, 8, 4, -2, -6, -12, -14, -16, -17, -14, -10, -4, 1, 6, 11, 13, 14, 15, 13, 11, 7, 4, 0,
            -5, -10, -14, -17, -17, -15, -10, -4, 4, 11, 17, 20, 19, 15, 10, 3, -2, -9, -15, -20, -25, -26, -21},
            {7, 6, 6, 5, 6, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -1, -2, -3, -3, -3, -4, -3, -4, -3, -3, -4, -3, -3, -3, -3,
            -2, -3, -3, -3, -3, -3, -3, -4, -3, -3, -2, -3, -2, -2, -3, -2, -2, -3, -2, -4, -3, -4, -4, -5, -5, -4, -5,
            -4, -4, -4, -2, -2, 0, 1, 3, 3, 5, 5, 7, 6, 7, 7, 7, 7, 7},
            {-7, -6, -6, -5, -6, -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 1, 2, 3, 3, 3, 4, 3, 4, 3, 3, 4, 3, 3, 3, 3, 2,
            3, 3, 3, 3, 3, 3, 4, 3, 3, 2, 3, 2, 2, 3, 2, 2, 3, 2, 4, 3, 4, 4, 5, 5, 4, 5, 4, 4, 4, 2, 2, 0, -1, -3, -3,
            -5, -5, -7, -6, -7, -7, -7, -7, -7}},
            {{4, 8, 14, 20, 27, 35, 44, 53, 61, 70, 78, 85, 92, 98, 102, 106, 108, 109, 109, 108, 106, 102, 99, 94, 89,
            84, 78, 73, 68, 64, 60, 57, 56, 55, 56, 58, 62, 67, 73, 81, 90, 99, 109, 119, 128, 136, 142, 146, 147, 145},
            {332, 328, 322, 316, 309, 301, 292, 283, 275, 266, 258, 251, 244, 238, 234, 230, 228, 227, 227, 228, 230,
            234, 237, 242, 247, 252, 258, 263, 268, 272, 276, 279, 280, 281, 280, 278, 274, 269, 263, 255, 246, 237,
            227, 217, 208, 200, 194, 190, 189, 191},
            {10, 20, 31, 43, 56, 70, 85, 100, 115, 131, 147, 162, 176, 190, 204, 217, 229, 240, 250, 259, 268, 275, 282,
            288, 292, 296, 299, 301, 303, 304, 305, 306, 306, 306, 306, 306, 306, 305, 305, 305, 304, 304, 303, 302,
            301, 299, 296, 293, 288, 283, 276, 269, 260, 249, 238, 227, 214, 202, 190, 179, 168, 159, 151, 145, 139,
            136, 133, 131, 129, 128, 127, 127, 126, 125, 125},
            {326, 316, 305, 293, 280, 266, 251, 236, 221, 205, 189, 174, 160, 146, 132, 119, 107, 96, 86, 77, 68, 61,
            54, 48, 44, 40, 37, 35, 33, 32, 31, 30, 30, 30, 30, 30, 30, 31, 31, 31, 32, 32, 33, 34, 35, 37, 40, 43, 48,
            53, 60, 67, 76, 87, 98, 109, 122, 134, 146, 157, 168, 177, 185, 191, 197, 200, 203, 205, 207, 208, 209, 209,
            210, 211, 211},
            {-11, -14, -13, -13, -12, -8, -4, 2, 6, 12, 14, 16, 17, 14, 10, 4, -1, -6, -11, -13, -14, -15, -13, -11, -7,
            -4, 0, 5, 10, 14, 17, 17, 15, 10, 4, -4, -11, -17, -20, -19, -15, -10, -3, 2, 9, 15, 20, 25, 26, 21},
            {11, 14, 13, 13, 12, 8, 4, -2, -6, -12, -14, -16, -17, -14, -10, -4, 1, 6, 11, 13, 14, 15, 13, 11, 7, 4, 0,
            -5, -10, -14, -17, -17, -15, -10, -4, 4, 11, 17, 20, 19, 15, 10, 3, -2, -9, -15, -20, -25, -26, -21},
            {7, 6, 6, 5, 6, 5, 5, 5, 4, 4, 3, 2, 1, 0, -1, -1, -2, -3, -3, -3, -4, -3, -4, -3, -3, -4, -3, -3, -3, -3,
            -2, -3, -3, -3, -3, -3, -3, -4, -3, -3, -2, -3, -2, -2, -3, -2, -2, -3, -2, -4, -3, -4, -4, -5, -5, -4, -5,
            -4, -4, -4, -2, -2, 0, 1, 3, 3, 5, 5, 7, 6, 7, 7, 7, 7, 7},
            {-7, -6, -6, -5, -6, -5, -5, -5, -4, -4, -3, -2, -1, 0, 1, 1, 2, 3, 3, 3, 4, 3, 4, 3, 3, 4, 3, 3, 3, 3, 2,
            3, 3, 3, 3, 3, 3, 4, 3, 3, 2, 3, 2, 2, 3, 2, 2, 3, 2, 4, 3, 4, 4, 5, 5, 4, 5, 4, 4, 4, 2, 2, 0, -1, -3, -3,
            -5, -5, -7, -6, -7, -7, -7, -7, -7}},
            {new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}}};

    /**
     * y counterpart of dx_pa with the same indexing; in every level paths 0 and 1, 2 and 3, 4 and
     * 5, and 6 and 7 share the same y rows, so each pair differs only in x.
     */
    private int[][][] dy_pa = {{{0, 12, 24, 33, 43, 52, 62, 72, 80, 89, 96, 104, 111, 120, 125, 132, 139, 148, 153, 160,
            168, 177, 186, 194, 204, 214, 225, 237, 248, 255, 263, 267, 272, 278, 280, 282, 281, 280, 277, 273, 267,
            259, 245, 232, 218, 205, 194},
            {0, 12, 24, 33, 43, 52, 62, 72, 80, 89, 96, 104, 111, 120, 125, 132, 139, 148, 153, 160, 168, 177, 186, 194,
            204, 214, 225, 237, 248, 255, 263, 267, 272, 278, 280, 282, 281, 280, 277, 273, 267, 259, 245, 232, 218,
            205, 194},
            {375, 371, 367, 363, 357, 350, 345, 341, 334, 326, 319, 313, 308, 299, 291, 282, 273, 267, 260, 255, 247,
            237, 229, 222, 216, 208, 202, 199, 196, 196, 200, 204, 209, 216, 221, 229, 237, 245, 253, 257, 260, 257,
            256, 251, 245, 236, 225, 208, 200, 186},
            {375, 371, 367, 363, 357, 350, 345, 341, 334, 326, 319, 313, 308, 299, 291, 282, 273, 267, 260, 255, 247,
            237, 229, 222, 216, 208, 202, 199, 196, 196, 200, 204, 209, 216, 221, 229, 237, 245, 253, 257, 260, 257,
            256, 251, 245, 236, 225, 208, 200, 186},
            {0, 13, 14, 14, 12, 11, 9, 8, 4, 4, 3, 1, -1, -3, -5, -7, -8, -11, -10, -11, -7, -5, -4, -4, -4, -3, -2, 0},
            {0, 13, 14, 14, 12, 11, 9, 8, 4, 4, 3, 1, -1, -3, -5, -7, -8, -11, -10, -11, -7, -5, -4, -4, -4, -3, -2, 0},
            {0, 0, 3, 3, 3, 4, 3, 3, 3, 5, 4, 4, 4, 7, 8, 5, 4, 4, 0, 0, 2, 0, 2, 4, 8, 7, 7, 6, 4, 3, 3, 3, 5, 7, 7, 2,
            3, 2, 1, 1, 6, 7, 6},
            {0, 0, 3, 3, 3, 4, 3, 3, 3, 5, 4, 4, 4, 7, 8, 5, 4, 4, 0, 0, 2, 0, 2, 4, 8, 7, 7, 6, 4, 3, 3, 3, 5, 7, 7, 2,
            3, 2, 1, 1, 6, 7, 6}},
            {{10, 19, 28, 36, 45, 53, 60, 68, 75, 83, 90, 98, 105, 113, 121, 130, 138, 147, 155, 164, 172, 181, 189,
            197, 204, 212, 218, 225, 231, 237, 243, 248, 253, 258, 263, 268, 272, 277, 282, 287, 292, 298, 303, 309,
            315, 321, 327, 333, 338, 344, 350, 356, 361, 366, 370, 375, 378, 382, 385, 387, 390, 391, 392, 393, 393,
            393, 392, 390, 389, 386, 383, 380, 376, 371, 366, 360, 353, 346, 339, 331, 322, 314, 305, 295, 286, 276,
            267, 258, 248, 239, 231, 223, 215, 207, 200, 194, 188, 183, 178, 173},
            {10, 19, 28, 36, 45, 53, 60, 68, 75, 83, 90, 98, 105, 113, 121, 130, 138, 147, 155, 164, 172, 181, 189, 197,
            204, 212, 218, 225, 231, 237, 243, 248, 253, 258, 263, 268, 272, 277, 282, 287, 292, 298, 303, 309, 315,
            321, 327, 333, 338, 344, 350, 356, 361, 366, 370, 375, 378, 382, 385, 387, 390, 391, 392, 393, 393, 393,
            392, 390, 389, 386, 383, 380, 376, 371, 366, 360, 353, 346, 339, 331, 322, 314, 305, 295, 286, 276, 267,
            258, 248, 239, 231, 223, 215, 207, 200, 194, 188, 183, 178, 173},
            {12, 22, 31, 39, 46, 53, 59, 63, 67, 70, 73, 75, 76, 78, 80, 82, 85, 88, 92, 97, 102, 107, 113, 118, 124,
            129, 133, 137, 141, 144, 147, 150, 153, 156, 161, 166, 172, 179, 187, 196, 207, 218, 229, 240, 251, 261,
            269, 276, 280, 283, 282, 279, 273, 265, 255, 243, 230, 215, 201, 186, 171, 157, 145, 134, 127},
            {12, 22, 31, 39, 46, 53, 59, 63, 67, 70, 73, 75, 76, 78, 80, 82, 85, 88, 92, 97, 102, 107, 113, 118, 124,
            129, 133, 137, 141, 144, 147, 150, 153, 156, 161, 166, 172, 179, 187, 196, 207, 218, 229, 240, 251, 261,
            269, 276, 280, 283, 282, 279, 273, 265, 255, 243, 230, 215, 201, 186, 171, 157, 145, 134, 127},
            {5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 4, 5, 4, 5, 4, 4, 4, 4, 4, 3, 4, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 3, 2, 3, 2, 3, 2, 2, 2, 1,
            2, 1, 0, 0, 0, 0, -1, -1, -2, -2, -2, -2, -3, -2, -3, -3, -3, -2, -3, -2, -2, -2, -2, -1, -2, -1, 0, -1},
            {5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 4, 5, 4, 5, 4, 4, 4, 4, 4, 3, 4, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 3, 2, 3, 2, 3, 2, 2, 2, 1,
            2, 1, 0, 0, 0, 0, -1, -1, -2, -2, -2, -2, -3, -2, -3, -3, -3, -2, -3, -2, -2, -2, -2, -1, -2, -1, 0, -1},
            {-10, -6, -1, 4, 8, 11, 12, 13, 14, 13, 13, 13, 14, 15, 17, 16, 16, 14, 11, 7, 3, -3, -6, -10, -12, -12,
            -10, -7, -3, 1, 6, 8, 8, 6, 2, -4, -9, -11, -9, -3},
            {-10, -6, -1, 4, 8, 11, 12, 13, 14, 13, 13, 13, 14, 15, 17, 16, 16, 14, 11, 7, 3, -3, -6, -10, -12, -12,
            -10, -7, -3, 1, 6, 8, 8, 6, 2, -4, -9, -11, -9, -3}},
            {{425, 415, 404, 393, 381, 370, 359, 348, 337, 327, 318, 310, 302, 296, 291, 288, 286, 284, 283, 283, 282,
            282, 281, 280, 278, 275, 272, 268, 263, 257, 251, 245, 239, 233, 226, 220, 214, 209, 203, 197, 191, 184,
            178, 170, 163, 155, 148, 141, 134, 129, 125, 123, 122, 122, 122, 123, 123, 124, 124, 123},
            {425, 415, 404, 393, 381, 370, 359, 348, 337, 327, 318, 310, 302, 296, 291, 288, 286, 284, 283, 283, 282,
            282, 281, 280, 278, 275, 272, 268, 263, 257, 251, 245, 239, 233, 226, 220, 214, 209, 203, 197, 191, 184,
            178, 170, 163, 155, 148, 141, 134, 129, 125, 123, 122, 122, 122, 123, 123, 124, 124, 123},
            {425, 417, 410, 401, 393, 385, 376, 367, 357, 348, 338, 328, 318, 308, 298, 289, 279, 269, 259, 249, 240,
            230, 221, 212, 203, 195, 186, 178, 169, 161, 153, 145, 137, 129, 121, 113, 105, 97, 90, 82, 75, 68, 62, 56,
            50, 45, 41, 37, 34, 31, 29, 28, 27, 26, 25, 26, 26, 27, 28, 30, 32, 34, 37, 41, 44, 49, 54, 59, 65, 71, 77,
            83, 88, 94, 98},
            {425, 417, 410, 401, 393, 385, 376, 367, 357, 348, 338, 328, 318, 308, 298, 289, 279, 269, 259, 249, 240,
            230, 221, 212, 203, 195, 186, 178, 169, 161, 153, 145, 137, 129, 121, 113, 105, 97, 90, 82, 75, 68, 62, 56,
            50, 45, 41, 37, 34, 31, 29, 28, 27, 26, 25, 26, 26, 27, 28, 30, 32, 34, 37, 41, 44, 49, 54, 59, 65, 71, 77,
            83, 88, 94, 98},
            {10, 8, 8, 7, 8, 8, 8, 9, 9, 10, 9, 10, 10, 11, 10, 11, 11, 10, 11, 9, 10, 8, 7, 6, 5, 3, 3, 0, -1, -2, -3,
            -4, -5, -6, -6, -6, -5, -6, -5, -4, -3, -2, 0, 0, 2, 2, 4, 4, 4, 4, 5, 4, 3, 2, 0, 0, -3, -4, -5, -8, -9,
            -10, -11, -11, -11, -11, -11, -9, -8, -7, -5, -4, -3, -2, 0},
            {10, 8, 8, 7, 8, 8, 8, 9, 9, 10, 9, 10, 10, 11, 10, 11, 11, 10, 11, 9, 10, 8, 7, 6, 5, 3, 3, 0, -1, -2, -3,
            -4, -5, -6, -6, -6, -5, -6, -5, -4, -3, -2, 0, 0, 2, 2, 4, 4, 4, 4, 5, 4, 3, 2, 0, 0, -3, -4, -5, -8, -9,
            -10, -11, -11, -11, -11, -11, -9, -8, -7, -5, -4, -3, -2, 0},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15}},
            {{417, 402, 387, 373, 358, 344, 332, 322, 315, 310, 307, 306, 307, 309, 312, 315, 318, 319, 319, 317, 313,
            307, 299, 290, 279, 267, 255, 243, 232, 223, 214, 208, 203, 200, 198, 196, 195, 194, 191, 188, 183, 177,
            169, 160, 150, 140, 129, 120, 111, 102, 95, 89, 84, 80, 77, 75, 74, 74, 74, 75},
            {417, 402, 387, 373, 358, 344, 332, 322, 315, 310, 307, 306, 307, 309, 312, 315, 318, 319, 319, 317, 313,
            307, 299, 290, 279, 267, 255, 243, 232, 223, 214, 208, 203, 200, 198, 196, 195, 194, 191, 188, 183, 177,
            169, 160, 150, 140, 129, 120, 111, 102, 95, 89, 84, 80, 77, 75, 74, 74, 74, 75},
            {425, 417, 410, 401, 393, 385, 376, 367, 357, 348, 338, 328, 318, 308, 298, 289, 279, 269, 259, 249, 240,
            230, 221, 212, 203, 195, 186, 178, 169, 161, 153, 145, 137, 129, 121, 113, 105, 97, 90, 82, 75, 68, 62, 56,
            50, 45, 41, 37, 34, 31, 29, 28, 27, 26, 25, 26, 26, 27, 28, 30, 32, 34, 37, 41, 44, 49, 54, 59, 65, 71, 77,
            83, 88, 94, 98},
            {425, 417, 410, 401, 393, 385, 376, 367, 357, 348, 338, 328, 318, 308, 298, 289, 279, 269, 259, 249, 240,
            230, 221, 212, 203, 195, 186, 178, 169, 161, 153, 145, 137, 129, 121, 113, 105, 97, 90, 82, 75, 68, 62, 56,
            50, 45, 41, 37, 34, 31, 29, 28, 27, 26, 25, 26, 26, 27, 28, 30, 32, 34, 37, 41, 44, 49, 54, 59, 65, 71, 77,
            83, 88, 94, 98},
            {2, 4, 7, 10, 14, 17, 18, 18, 15, 13, 8, 4, -2, -6, -10, -12, -13, -9, -6, 1, 7, 13, 19, 23, 26, 27, 26, 23,
            19, 14, 8, 2, -5, -10, -12, -12, -9, -3, 5, 12, 19, 23, 24, 24, 22, 19, 14, 10, 4, 0},
            {2, 4, 7, 10, 14, 17, 18, 18, 15, 13, 8, 4, -2, -6, -10, -12, -13, -9, -6, 1, 7, 13, 19, 23, 26, 27, 26, 23,
            19, 14, 8, 2, -5, -10, -12, -12, -9, -3, 5, 12, 19, 23, 24, 24, 22, 19, 14, 10, 4, 0},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15}},
            {{69, 63, 58, 53, 50, 47, 45, 45, 45, 47, 50, 53, 58, 63, 70, 76, 84, 91, 99, 107, 116, 124, 132, 140, 149,
            157, 165, 174, 183, 192, 200, 209, 218, 227, 236, 244, 251, 258, 263, 267, 270, 270, 269, 265, 260, 252,
            243, 232, 220, 208},
            {69, 63, 58, 53, 50, 47, 45, 45, 45, 47, 50, 53, 58, 63, 70, 76, 84, 91, 99, 107, 116, 124, 132, 140, 149,
            157, 165, 174, 183, 192, 200, 209, 218, 227, 236, 244, 251, 258, 263, 267, 270, 270, 269, 265, 260, 252,
            243, 232, 220, 208},
            {380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 381, 381, 381, 381, 380, 380, 378, 376,
            373, 369, 364, 358, 350, 341, 330, 319, 307, 293, 280, 266, 251, 236, 222, 207, 192, 178, 164, 150, 136,
            123, 111, 98, 87, 76, 66, 56, 48, 41, 34, 29, 24, 21, 18, 16, 15, 15, 16, 17, 20, 23, 28, 33, 39, 46, 54,
            62, 71, 80, 89, 98, 109, 121},
            {380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 380, 381, 381, 381, 381, 380, 380, 378, 376,
            373, 369, 364, 358, 350, 341, 330, 319, 307, 293, 280, 266, 251, 236, 222, 207, 192, 178, 164, 150, 136,
            123, 111, 98, 87, 76, 66, 56, 48, 41, 34, 29, 24, 21, 18, 16, 15, 15, 16, 17, 20, 23, 28, 33, 39, 46, 54,
            62, 71, 80, 89, 98, 109, 121},
            {2, 4, 7, 10, 14, 17, 18, 18, 15, 13, 8, 4, -2, -6, -10, -12, -13, -9, -6, 1, 7, 13, 19, 23, 26, 27, 26, 23,
            19, 14, 8, 2, -5, -10, -12, -12, -9, -3, 5, 12, 19, 23, 24, 24, 22, 19, 14, 10, 4, 0},
            {2, 4, 7, 10, 14, 17, 18, 18, 15, 13, 8, 4, -2, -6, -10, -12, -13, -9, -6, 1, 7, 13, 19, 23, 26, 27, 26, 23,
            19, 14, 8, 2, -5, -10, -12, -12, -9, -3, 5, 12, 19, 23, 24, 24, 22, 19, 14, 10, 4, 0},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15},
            {11, 10, 10, 11, 12, 13, 13, 14, 15, 14, 14, 13, 13, 11, 10, 8, 6, 4, 2, 1, -1, -1, -1, -1, 0, 0, 3, 3, 5,
            7, 7, 8, 8, 7, 7, 5, 4, 2, 0, -1, -4, -5, -6, -7, -8, -8, -8, -7, -7, -4, -4, -2, 0, 0, 2, 2, 1, 1, 0, -2,
            -4, -6, -9, -10, -12, -13, -14, -14, -15, -13, -14, -12, -13, -12, -15}},
            {new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}, new int[]{}}};

    /**
     * Returns a fixed description; gameName may already have been replaced by setLanguageStrings
     * when this is read.
     */
    public String getAppletInfo() {
        return "Applet  : " + gameName + "\r\n" +
               "Author  : Jane Doe, John Roe, Alex Poe" + "\r\n" +
               "Contact : contact@studio.example / www.studio.example" + "\r\n" +
               "Copyright (C) 2000 :) Sample Studio. All Rights Reserved" + "\r\n\r\n";
    }

    /**
     * Left empty; all setup happens in run on the game thread after start.
     */
    public void init() {
    }

    public void destroy() {
    }

    /**
     * Replaces the default update, which clears the component first, so each repaint goes straight
     * to paint.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Before setup ends only the loading screen is drawn, and without a licence only a notice.
     * Otherwise the window at (dx, dy) of the star buffer is copied to its top-left corner, the
     * high score screens or the play scene are drawn over it, score texts and life icons are
     * added, and the result is copied to fontbufferImage, given the sound icons and put on screen.
     * Explosions, the level clear, the death stages and high score saving also advance here.
     */
    public synchronized void paint(Graphics g) {
        // Read by the game loop so it does not request another repaint while this one is running.
        processingPaint = true;
        // Loading screen: drawn into frameImage and returned early, using nothing that the rest of
        // setup creates.
        if (loadingDone == false) {
            if (frameImage != null) {
                frameGraphics.setColor(Color.black);
                frameGraphics.setPaintMode();
                frameGraphics.fillRect(0, 0, imageWidth, imageHeight);
				// With the 432 high screen and 250 high logo this is (432 - 250) / 4 = 45; the
				// logo's x is (336 - 110) / 2 = 113.
				int startPos = (imageHeight - LOADING_IMAGE_HEIGHT) / 4;
                if (loadImageReady == true && loadingScreenImage != null) {
					frameGraphics.drawImage(loadingScreenImage, (imageWidth-LOADING_IMAGE_WIDTH)/2, startPos, null);
                }
                frameGraphics.setColor(Color.white);
                Font f = new Font("Helvetica", Font.BOLD, 16);
                FontMetrics fm = getFontMetrics(f);
                frameGraphics.setFont(f);
                // loaded switches the text from textLoading to textPreparing once every file is
                // fetched, before fonts and sprites are cut.
                String s = (loaded == false ? textLoading : textPreparing) + " ... " + Integer.toString(loadPercent) + "%";
				frameGraphics.drawString(s, (imageWidth - fm.stringWidth(s)) / 2, LOADING_IMAGE_HEIGHT + startPos + (2 * fm.getHeight()));
                g.drawImage(frameImage, 0, 0, null);
            }
            processingPaint = false;
            return;
        }
        // LICENSED comes from console.isLicensed at the end of run; when false this notice is all
        // that is drawn.
        if (LICENSED == false) {
            frameGraphics.setColor(Color.black);
            frameGraphics.fillRect(0, 0, imageWidth, imageHeight);
            int position = 100;
            drawText(frameGraphics, "THIS IS AN UNLICENSED", imageWidth / 2, position, false, 8);
            drawText(frameGraphics, "INSTALLATION OF", imageWidth / 2, position + 25, false, 8);
            drawText(frameGraphics, "'" + gameName.toUpperCase() + "'", imageWidth / 2, position + 50, false, 8);
            drawText(frameGraphics, "PLEASE CONTACT :", imageWidth / 2, position + 80, false, 8);
            drawText(frameGraphics, "LICENSING@STUDIO.EXAMPLE", imageWidth / 2, position + 100, false, 8);
            g.drawImage(frameImage, 0, 0, null);
            return;
        }

        // Scroll the background
        backbufferGraphics.copyArea(dx, dy, SCREEN_WIDTH, SCREEN_HEIGHT, -dx, -dy);

        // if we are in attract mode
        if (attractMode) {
           // the player is entering a name for a new high score
           if(ENTER_NAME_MODE) {

                // Name entry: thisTable draws itself with the prompt lines and the typed input
                // while game keys are off.
                Font thsbuttonFont = new Font("Helvetica", Font.BOLD | Font.ITALIC, 14);
                backbufferGraphics.setColor(Color.white);
                backbufferGraphics.setFont(thsbuttonFont);
                thisTable.draw(backbufferGraphics, SCREEN_WIDTH, SCREEN_HEIGHT);


                // endGame set console.acceptingInput true; once it reads false the typed input
                // becomes playerName and is saved.
                if (console.acceptingInput == false) {
                    playerName = thisTable.input;
                    ENTER_NAME_MODE = false;
                    // Today's table is written after every entry, the all-time table only when
                    // NEW_ATHS is set.
                    saveTodayHighScore();
                    if (NEW_ATHS) {
                        saveHighScore();
                    }
                }
            } else if(SHOW_NAME_ENTRY) {

                // Draws the table with nameEntryImage centred over it; when input ends the text is
                // stored and saved to the all-time table.
                thisTable.draw(backbufferGraphics, SCREEN_WIDTH, SCREEN_HEIGHT);

                if (nameEntryImage != null) {
					backbufferGraphics.drawImage(nameEntryImage, (imageWidth-nameEntryImage.getWidth(null)) / 2, (imageHeight-nameEntryImage.getHeight(null)) / 2, null);
                }

                if (console.acceptingInput == false) {
                    SHOW_NAME_ENTRY = false;
                    ENTERED_NAME = thisTable.input;
                    thisTable.setScrollMode(false);
                    thisTable.setMaxWidth(-1);
                    saveHighScore();
                    ENTERED_NAME = thisTable.input;
                }
			} else { // display the high score tables
                // Attract screen: alternates the two tables, labels the one shown and blinks a
                // start prompt.
                Font thsbuttonFont = new Font("Helvetica", Font.BOLD | Font.ITALIC, 14);
                backbufferGraphics.setColor(Color.white);
                backbufferGraphics.setFont(thsbuttonFont);
                frameGraphics.setFont(thsbuttonFont);
				currentTime = System.currentTimeMillis();

                // After endGame sets toggleATHS to 0 and displayATHS to false, the first paint
                // flips to the all-time table and schedules the next flip 7000 ms later.
                if(currentTime > toggleATHS) {
                    displayATHS = !displayATHS;
                    toggleATHS = currentTime + DISPLAY_RECORD_TIME;
                }
				if (displayATHS) {
                    textThs = "ALLTIME HIGH SCORES";
                    ats.paintTable(backbufferGraphics, SCREEN_WIDTH, SCREEN_HEIGHT);
				} else {
                    textThs = "TODAY'S BEST SCORES";
                    ths.paintTable(backbufferGraphics, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
                drawText(backbufferGraphics, textThs, imageWidth/2, 70, false, 8);

                // Only NORWEGIAN_NYNORSK gets its own prompt; every other language uses the
                // English one.
                switch(language) {
                    case NORWEGIAN_NYNORSK:
                        textThs = "TRYKK MELLOMROM FOR SPILL";
                        break;
                    default:
                        textThs = "PRESS SPACE TO PLAY";
                    break;
                }
                // Prompt visible while count modulo 40 is 0 to 19, hidden for 20 to 39.
                if(count++ % 40 < 20) {
                    drawText(backbufferGraphics, textThs, imageWidth/2, imageHeight-30, false, 8);
				}
            }
        } else {

            // Counts enemies with status 0; when all 40 are gone the level counts as cleared
            // below. Exploding enemies (status 2) are not counted, so the clear waits for the last
            // explosion to finish.
            int deadCount = 0;
            for (int f = 0; f < MAXEN; f ++) {
                switch(astatus[f]) {
                    case 0:
                        deadCount++;
                        break;
                    case 1:

                    // Statuses 1 and 3 draw the enemy sprite; status 4 (waiting to enter) draws
                    // nothing.
                    case 3: {
                        int x = enx[f];
                        int y = eny[f];
                        // Skips sprites wholly off screen; the -24 limit keeps a 24 pixel sprite
                        // that is partly in from the top or left.
                        if ((x >= -24 && x <= imageWidth) && (y >= -24 && y <= imageHeight)) {
                            // aflap picks the even or odd image of the heading's pair; heading 3
                            // uses images 6 and 7.
                            if (aflap) {
                                backbufferGraphics.drawImage(dgalagasprites[atype[f]][2*astframe[f]],enx[f],eny[f],null);
                            } else  {
                                backbufferGraphics.drawImage(dgalagasprites[atype[f]][(2*astframe[f])+1],enx[f],eny[f],null);
                            }
                        }
                        break;
                    }
                    // Explosions advance one stage per paint, not per game step: stages 0 to 2
                    // draw one image, 3 and 4 draw four quarters offset by 12 pixels, and after
                    // stage 4 the enemy is gone.
                    case 2:
                        // explosion frame 0-4
                        switch (astframe[f]) {
                            case 0:
                                backbufferGraphics.drawImage(EXPLOSION[0],enx[f],eny[f],null);
                                astframe[f]++;
                                break;
                            case 1:
                                backbufferGraphics.drawImage(EXPLOSION[1],enx[f],eny[f],null);
                                astframe[f]++;
                                break;
                            case 2:
                                backbufferGraphics.drawImage(EXPLOSION[2],enx[f],eny[f],null);
                                astframe[f]++;
                                break;
                            case 3:
                                backbufferGraphics.drawImage(EXPLOSION[3],enx[f]-EXPLOSIONELEMENTSIZE,eny[f]-EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[4],enx[f]-EXPLOSIONELEMENTSIZE,eny[f]+EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[5],enx[f]+EXPLOSIONELEMENTSIZE,eny[f]-EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[6],enx[f]+EXPLOSIONELEMENTSIZE,eny[f]+EXPLOSIONELEMENTSIZE,null);
                                astframe[f]++;
                                break;
                            case 4:
                                backbufferGraphics.drawImage(EXPLOSION[7],enx[f]-EXPLOSIONELEMENTSIZE,eny[f]-EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[8],enx[f]-EXPLOSIONELEMENTSIZE,eny[f]+EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[9],enx[f]+EXPLOSIONELEMENTSIZE,eny[f]-EXPLOSIONELEMENTSIZE,null);
                                backbufferGraphics.drawImage(EXPLOSION[10],enx[f]+EXPLOSIONELEMENTSIZE,eny[f]+EXPLOSIONELEMENTSIZE,null);
                                // Status 0 makes the enemy count toward deadCount on the next
                                // paint; astframe returns to the forward heading 3.
                                astatus[f] = 0;
                                astframe[f] = EFRAMES-2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        break;
                    default:
                        if(DEV_MODE) console.printMessage("unknown astatus[f]=" + astatus[f] + " ; f=" + f + " in paint()");
                        break;
                }
                // Debug aid: labels each exploding or flying enemy with its index.
                if (DEV_MODE==true && astatus[f] > 1 && (astatus[f] < 4)) {
                    if ( inBounds(enx[f], eny[f]) ) {
                        backbufferGraphics.setColor(Color.gray);
                        backbufferGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
                        backbufferGraphics.drawString("" + f,enx[f]+6,eny[f]+12);
                    }
                }
            }

            // level cleared: drop a pickup
            if (!levelCleared && !nextStageDue && deadCount==MAXEN) {
                // Pickup by modLevel: layouts 0 and 2 drop SHIELD and 1 and 3 drop SECONDARY, each
                // only if not already held; layout 4 drops whichever is missing, a random one if
                // neither is held, and SECONDARY if both are.
                switch(modLevel) {
                    case 0:
                    case 2:
                        if(!shieldEnabled) {
                            dropPickup(SHIELD);
                        }
                        break;
                    case 1:
                    case 3:
                        if(!secondaryEnabled) {
                            dropPickup(SECONDARY);
                        }
                       break;
                    case 4:
                    case 5:
                   if (shieldEnabled && !secondaryEnabled) {
                        dropPickup(SECONDARY);
                   } else if(secondaryEnabled && !shieldEnabled) {
                        dropPickup(SHIELD);
                   } else if (!secondaryEnabled && !shieldEnabled) {
                        dropPickup(RandomUtil.randomInt(0, 1) == 0 ? SECONDARY : SHIELD);
                    } else {
                         dropPickup(SECONDARY);
                   }
                     break;
                     default:
                        if(DEV_MODE) console.printMessage("unknown modLevel=" + modLevel + " in @ pickupDrop in paint()");
                        break;

                }
                // Starts the looping pickup sound only if a pickup was dropped; clearPickup stops
                // it.
                if (firePowerUpType>-1) {
                    loopSound(PICKUP_ON_SCREEN);
                }
                // Runs once per clear: levelCleared stays true through the pause, and the next
                // level's fresh enemies keep deadCount below 40.
                levelClearCounter = END_GAME_DELAY_SPEED;
                nextStageDue = false;
                levelCleared = true;
            }

            if(levelCleared) {
                // While the pickup falls the pause does not count down, so the next level waits
                // until it is caught or leaves the screen.
                if (firePowerUpOnScreen)  {
                    backbufferGraphics.drawImage(firePowerUpDrawImage,firePowerUpX,firePowerUpY,null);
                } else {
                    // After 60 paints with no pickup on screen, nextStageDue hands the level
                    // switch to the game thread.
                    if (--levelClearCounter <= 0) {
                        nextStageDue = true;
                        levelCleared = false;
                    } else {
                        drawText(backbufferGraphics, textLevelClear, imageWidth/2, (imageHeight/2)-16, false, 8);
					}
                }
            }

            // Get-ready banner for 60 paints after a new level or a lost life; ending it clears
            // atMaxLevel so enemies move again.
            if (showLL) {
				drawText(backbufferGraphics, textGetReady, imageWidth/2, (imageHeight/2)-32, false, 8);
				// currentLevel starts at 0, so the first level is shown as level 1.
				drawText(backbufferGraphics, textLevel + " " + (currentLevel+1),imageWidth/2,(imageHeight/2)+16, false, 8);
                if (--showLLCounter <= 0) {
                    showLL = false;
                    atMaxLevel = false;
                }
			}
            // Game-over text for 60 paints; then showExpl is set and updateGame calls endGame.
            if (showGO) {
				drawText(backbufferGraphics, textGameOver, imageWidth/2, (imageHeight/2)-16, false, 8);
                if (--endGameCounter <= 0) {
                    showExpl = true;
			    }
            }
            // Draws live player shots; weapon2 shots only while shieldEnabled.
            for (int f = 0; f < 2; f++) {
                if (weapon1active[f] == 1) {
                    backbufferGraphics.drawImage(PL[0],weapon1X[f],weapon1Y[f],null);
                }
                if (shieldEnabled) {
                    if (weapon2active[f] == 1) {
                        backbufferGraphics.drawImage(PL[0],weapon2X[f],weapon2Y[f],null);
                    }
                }
            }
            // Up to four enemy shots, drawn only inside the screen.
            for (int f = 0; f < 4; f++) {
                if (enemyShotActive[f] == 1 && inBounds(enemyShotX[f],enemyShotY[f]))  {
                    backbufferGraphics.drawImage(PL[1],enemyShotX[f],enemyShotY[f],null);
                }
            }

            // The ship is drawn only while alive and before game over; the ring under
            // secondaryEnabled goes first so the ship sits on top.
            if (!playerDying) {
                if (!showExpl && !showGO) {
                    if (secondaryEnabled) {
                        int xpos = playerX-11;
                        int ypos = playerY-11;
                        // Ring frame from the remaining charge: 100 gives 0 / 33 = 0, 60 gives 40
                        // / 33 = 1, and 30 gives 70 / 33 = 2.
                        int img = (100-secondaryLife)/33;
                        if(DEV_MODE) {
                            backbufferGraphics.setColor(Color.gray);
                            backbufferGraphics.setFont(new Font("Helvetica", Font.PLAIN, 10));
                            backbufferGraphics.drawString("" + secondaryLife,xpos-5,ypos);
                        }
                        backbufferGraphics.drawImage(powerupImages[img],xpos,ypos,null);
                    }
                    // playerFrame is 6 outside the death sequence, the same image used for the
                    // life icons.
                    backbufferGraphics.drawImage(dgalagasprites[0][playerFrame],playerX,playerY,null);
                    if (shieldEnabled) {
                        backbufferGraphics.drawImage(playerWithShieldImage,playerX,playerY,null);
                    }
                }
            } else {
                // while dying, playerFrame is the explosion stage
                switch(playerFrame) {
                    // Death sequence: each stage draws four quarter images around the ship and
                    // moves on during a paint that finds xpFrame at 0, which scrollBackgroundStars
                    // cycles 0, 1, 2.
                    case 0:
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[0],playerX+EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[1],playerX+EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[2],playerX-EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[3],playerX-EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        if (xpFrame == 0) {
                            playerFrame++;
                        }
                        break;
                    case 1:
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[4],playerX+EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[5],playerX+EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[6],playerX-EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[7],playerX-EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        if (xpFrame == 0) {
                            playerFrame++;
                        }
                        break;
                    case 2:
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[8],playerX+EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[9],playerX+EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[10],playerX-EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[11],playerX-EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        if (xpFrame == 0) {
                            playerFrame++;
                        }
                        break;
                    case 3:
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[12],playerX+EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[13],playerX+EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[14],playerX-EXPLOSIONELEMENTSIZE,playerY-EXPLOSIONELEMENTSIZE,null);
                        backbufferGraphics.drawImage(PLAYER_EXPLOSION[15],playerX-EXPLOSIONELEMENTSIZE,playerY+EXPLOSIONELEMENTSIZE,null);
                        // Last stage restores the ship, then starts game over when no lives remain
                        // or shows the get-ready banner otherwise.
                        if (xpFrame == 0) {
                            playerFrame = 6;
                            playerDying = false;
                            playerX = PX;
                            playerY = PY;
                            if (currentLIVES == 0) {
                                endGameCounter = END_GAME_DELAY_SPEED;
                                showGO = true;
                                break;
                            }
                            showLLCounter = END_GAME_DELAY_SPEED;
                            showLL = true;
                        }
                        break;
                    default:
                        break;
                }
            }
	    }

        // The paused text goes over a frozen scene: updateGame returns early, but paint keeps
        // running.
        if (paused) {
		    drawText(backbufferGraphics, textPaused, imageWidth/2, imageHeight/2, false, 8);
        }

        // DRAW SCORE
        drawScore();
        // DRAW HISCORE
        switch(language) {
            case NORWEGIAN_NYNORSK:
                textThs = "MEST POENG";
                break;
            default:
                textThs = "HISCORE";
                break;
        }
        // High score heading and value at x 224, to the right of the score drawn at 112.
        drawText(backbufferGraphics, textThs, 224, 12, false, 8);
        String lives = "" + starHIGHSCORE;
        drawText(backbufferGraphics, lives, 224, 30, false, 8);

        // PAINT LIVES
        if (showLIVES==false) {
            // One ship icon per remaining life along y 396, 24 pixels apart.
            for (int ii = 0; ii < currentLIVES; ii++) {
                backbufferGraphics.drawImage(dgalagasprites[0][6],ii*DX,396,null);
            }
        }

        // PAINT TO FRONT BUFFER
        fontbufferGraphics.drawImage(backbufferImage,0,0,null);

        // BLACK BORDER
        fontbufferGraphics.setColor(Color.black);
        fontbufferGraphics.fillRect(0,0,SCREEN_WIDTH,0);
        fontbufferGraphics.fillRect(0,0,0,SCREEN_HEIGHT);
        fontbufferGraphics.fillRect(0,SCREEN_HEIGHT,SCREEN_WIDTH, 0);
        fontbufferGraphics.fillRect(SCREEN_WIDTH,0,0,SCREEN_HEIGHT);

        // PAINT MUSIC BUTTON
		drawSoundIcons(fontbufferGraphics);

        // DISPLAY IMAGE BUFFER
        g.drawImage(fontbufferImage,0,0,null);

        // MADE IT THROUGH THE PAINTING CALL
        processingPaint = false;
    }


    /**
     * Starts the game thread once; calling start again while it exists does nothing.
     */
    public void start() {
        if(gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Stops every sound and the game thread, then calls registry.destroyAll when a registry
     * exists.
     */
    public void stop() {
        if(gameThread != null) {
            stopAllSounds();
            gameThread.stop();
            gameThread = null;
        }
        if(registry != null) {
            registry.destroyAll();
        }
    }

    /**
     * Named slots in sounds; other slots are used by number: 0 game start, 1 to 4 enemy hits, 6
     * and 8 dives, 9 enemy shots, 10 extra life.
     */
    private final static int MUSIC            = 11;
    private final static int PLAYER_FIRE              = 5;
    private final static int PLAYER_EXP       = 7;
    private final static int PICKUP_ON_SCREEN = 13;
    private final static int PICKUP_OCCURED   = 12;

    /**
     * Size of the sounds array; stopAllSounds walks every slot.
     */
    private final static int MAXSOUNDS        = 14;

    /**
     * Loops only when effects are not muted and the clip exists; stopSound ignores the mute flags,
     * so a muted clip can still be stopped.
     */
    private void loopSound(int sound) {
        if ((!soundEffectsSilenced) && (!soundEffectsOff) && (sounds[sound]!=null)) {
            sounds[sound].loop();
        }
    }

    private void playSound(int sound) {
        if ((!soundEffectsSilenced) && (!soundEffectsOff) && (sounds[sound]!=null)) {
            sounds[sound].play();
        }
    }

    private void stopSound(int sound) {
        if (sounds[sound]!=null) {
            sounds[sound].stop();
        }
    }

    private void stopAllSounds() {
        for(int i = 0; i < MAXSOUNDS; i++) {
            stopSound(i);
        }
    }

    /**
     * Fetches the clip from the code base, then plays and stops it once straight away.
     */
    private AudioClip loadSound(String filename) {
        AudioClip clip = getAudioClip(getCodeBase(), filename);
        clip.play();
        clip.stop();
        return clip;
    }

    /**
     * Counts one finished item, recomputes the percent and paints the loading screen at once
     * through getGraphics rather than waiting for repaint.
     */
    private void updateLoadProgress() {
        loadedItems++;
        loadPercent = (loadedItems*100)/loadItems;
        paint(getGraphics());
    }

    /**
     * Blocks on a MediaTracker, id 999, until the image has loaded or failed; an interrupt just
     * ends the wait. Every call advances the load progress by one item.
     */
    private Image loadImage(String filename){
        MediaTracker mt = new MediaTracker(this);
        Image image = getImage(getCodeBase(), filename);
        mt.addImage(image, 999);
        try {
            mt.waitForID(999);
        } catch (InterruptedException e) { }
        updateLoadProgress();
        return image;
    }

    /**
     * Game thread body: creates the console, reads settings, builds buffers and high score tables,
     * loads every asset with progress, cuts sprites and fonts, checks the licence, then loops
     * forever.
     */
    public void run() {
        this.requestFocus();
        console = null;
        // console is created here on the game thread; keyDown and keyUp skip it while it is still
        // null.
        console = registry.create(this, 256, 16, 16, gameName, 20L, gameThread);
        soundEffectsSilenced = false;
        // Runs before setupHighScores, which builds file names from HI_DATA_PATH and
        // BASE_FILE_NAME and picks headers by language, all set in loadSettings.
        loadSettings();

        console.setKeysEnabled("D", true);
        console.setKeysEnabled("I", true);

        resize(SCREEN_WIDTH, SCREEN_HEIGHT);

        // fontbufferImage is screen sized; the larger back buffer is created after the sounds.
        offScreenGraphics = (offScreenImage = createImage(SCREEN_WIDTH, SCREEN_HEIGHT)).getGraphics();
        fontbufferGraphics = (fontbufferImage = createImage(SCREEN_WIDTH, SCREEN_HEIGHT)).getGraphics();

        r = new Random();

        // Tables are built and loaded before the loading screen appears; loadHighScores also seeds
        // starHIGHSCORE.
        setupHighScores();
        loadHighScores();
        // create the buffer for the loading screen
        frameGraphics = (frameImage = createImage(imageWidth, imageHeight)).getGraphics();
        // paint the current frame (containing the loading progress indicator)
        paint(getGraphics());
        // LOAD "LOADING SCREEN" LOGO
        loadItems = 22;
        // loadItems was just set to 22: this logo, fourteen sounds and seven images, each followed
        // by exactly one updateLoadProgress call, so the percent ends at 100.
        loadingScreenImage = loadImage("images/loading.jpg");
        loadImageReady = true;
        this.requestFocus();
        sounds = new AudioClip[MAXSOUNDS];
        for(int i = 0; i < MAXSOUNDS; i++) {
            sounds[i] = null;
        }
        // Music loads first so enableMusic can start it during the rest of the loading.
        sounds[MUSIC] = loadSound("sounds/music.au");
        updateLoadProgress();
        enableMusic();
        sounds[0] = loadSound("sounds/in.au");
        updateLoadProgress();
        sounds[1] = loadSound("sounds/a1.au");
        updateLoadProgress();
        sounds[2] = loadSound("sounds/a2.au");
        updateLoadProgress();
        sounds[3] = loadSound("sounds/a3.au");
        updateLoadProgress();
        sounds[4] = loadSound("sounds/a4.au");
        updateLoadProgress();
        sounds[PLAYER_FIRE] = loadSound("sounds/ps.au");
        updateLoadProgress();
        sounds[6] = loadSound("sounds/sw.au");
        updateLoadProgress();
        sounds[PLAYER_EXP] = loadSound("sounds/pd.au");
        updateLoadProgress();
        sounds[8] = loadSound("sounds/sw2.au");
        updateLoadProgress();
        sounds[9] = loadSound("sounds/efire.au");
        updateLoadProgress();
        sounds[10] = loadSound("sounds/elife.au");
        updateLoadProgress();
        sounds[PICKUP_OCCURED] = loadSound("sounds/dock.au");
        updateLoadProgress();
        sounds[PICKUP_ON_SCREEN] = loadSound("sounds/predock.au");
        updateLoadProgress();

        // CREATE BACK BUFFER IMAGE
        backbufferGraphics = (backbufferImage = createImage(1368,864)).getGraphics();
        // 1368 is the 336 wide scene plus three 336 wide star screens at x 360, 696 and 1032 (1032
        // + 336 = 1368); 864 is 432 twice, so any vertical offset from 0 to 432 finds a full
        // screen of stars.
        backbufferGraphics.setColor(Color.black);
        backbufferGraphics.fillRect(0, 0, 1368, 864);

        // DRAW THE STARS IN THE BUFFER
        drawStarfield(backbufferGraphics);

        // LOAD ALL IMAGES
        Image spritesImage = loadImage("images/sprites.gif");
        // The font image must be loaded before loadFonts cuts it below.
        fontImage = loadImage("images/font1.gif");
        shieldImage = loadImage("images/shield.gif");
        musicOnIconImage = loadImage("images/musicplay.gif");
        musicOffIconImage = loadImage("images/musicmute.gif");
        soundOnIconImage = loadImage("images/sfxplay.gif");
        soundOffIconImage = loadImage("images/sfxmute.gif");

        // From here the loading screen shows textPreparing instead of textLoading.
        loaded = true;
        repaint();
        // Fonts and sprites are cut only after every image has finished loading through loadImage.
        loadFonts();
        loadImages();

        // Split the sprites
        splitGameSprites(spritesImage);

        // Starts on the high score screen; space then starts a game through checkRestart.
        attractMode = true;

        // Creates the enemy and enemy shot arrays before any game step or full paint reads them.
        initEnemies();

        // Creates the player shot arrays and puts the ship at its start point.
        resetPlayerState();
        this.requestFocus();
        repaint();

        // check the site license
        console.checkLicense("galagamain.java", ALLOWED_HOSTS);
        // Cached once; paint and drawSoundIcons read only this field.
        this.LICENSED = console.isLicensed();

        // Unlocks the full paint path; everything it reads now exists.
        loadingDone = true;

        // The all-time table shows first, for DISPLAY_RECORD_TIME milliseconds.
        displayATHS = true;
        toggleATHS = System.currentTimeMillis() + DISPLAY_RECORD_TIME;

        console.setAnimMode(1);
        console.startLoop(true);
        for(;;) {
            try {
                // Never taken; it keeps the catch clause below legal whatever the loop body
                // declares, since Java rejects catching a checked exception that the try block
                // cannot throw.
                if (false) {
                    throw new InterruptedException();
                }
                // One pass: scroll stars unless paused, update the game or wait for a start,
                // request a repaint unless one is running, then console.frameStep.
                for(;;) {
                    if (!paused) {
                        scrollBackgroundStars();
                    }

                    if (!attractMode) {
                        updateGame();
                    } else  {
                        checkRestart();
                    }
                    if (!processingPaint) {
                        repaint();
                    }
                    console.frameStep();
                }
            } catch(InterruptedException e) {
                // An interrupt stops the sounds and the thread through stop.
                stop();
            }

        }
    }

    // random value below limit, drawn from the bits of mask
    private int randomBelow(int limit, int mask)  {
        // Draws nextInt() & mask, giving 0 to mask, and retries until the value is below limit.
        // With limit 336 and mask 511, draws of 336 to 511 are repeated, about a third of tries.
        // limit must be at least 1 and at most mask + 1, or the loop cannot finish.
        int value = 0;
        boolean found = false;
        while (!found) {
            value = r.nextInt() & mask;
            if (value < limit) {
               found = true;
            }
        }
        return value;
    }

    /**
     * From startPos, walks toward higher indices when startDirectionDown is set, else lower ones,
     * until it finds an enemy whose status is not 0. Upward it stops at 39 and downward at 0
     * without checking that slot, so callers test the returned enemy's astatus, as updateGame
     * does.
     */
    private int findEdgeEnemy(int startPos) {
        int ddx = startPos;
        boolean spotfound = false;
        if (startDirectionDown) {
            while (!spotfound && (ddx < MAXEN-1) ) {
                if (astatus[ddx] != 0) {
                    spotfound = true;
                } else {
                   ddx++;
				}
            }
        } else {
            while (!spotfound && (ddx > 0) ) {
                if (astatus[ddx] != 0) {
                    spotfound = true;
                } else {
                   ddx--;
				}
            }
        }
        return ddx;
    }

    /**
     * Draws 150 two-by-two stars of random colour into the back buffer, each in two of the three
     * star screens, then restores dx to the current screen.
     */
    private void drawStarfield(Graphics lg) {
        Color starColour;
        final int TWINKLE_SPEED = 256;
        final int TWINKLE_SEED = 255;
        int x, y, pattern = 0, red, green, blue;
        for (int stars = 0; stars < MAX_STARS; stars++) {
            // Position within one screen, x 0 to 335 and y 0 to 431; mask 511 covers both limits.
            x = randomBelow(SCREEN_WIDTH, 511);
            y = randomBelow(SCREEN_HEIGHT, 511);
            // Limit 256 with mask 255 always succeeds on the first draw, giving 0 to 255.
            red = randomBelow(TWINKLE_SPEED, TWINKLE_SEED);
            green = randomBelow(TWINKLE_SPEED, TWINKLE_SEED);
            blue = randomBelow(TWINKLE_SPEED, TWINKLE_SEED);
            starColour = new Color(blue, red, green);
            lg.setColor(starColour);

            // each star goes into two of the three star screens
            switch (pattern++) {

            // pattern cycles 0, 1, 2, placing stars in screens 0 and 1, then 0 and 2, then 1 and
            // 2, so each switch of screen keeps some stars and swaps others.
            case 0:
                drawStar(lg, 0, x, y);
                drawStar(lg, 1, x, y);
                break;

            case 1:
                drawStar(lg, 0, x, y);
                drawStar(lg, 2, x, y);
                break;

            case 2:
                drawStar(lg, 1, x, y);
                drawStar(lg, 2, x, y);
                break;

            default:
                break;
            }
            if (pattern > 2) {
                pattern = 0;
            }
        }
        // drawStar moved dx to each screen it drew in; this puts it back to the screen
        // scrollBackgroundStars shows.
        dx = (starScreen + 1) * SCREEN_WIDTH + DX;
    }

    /**
     * Draws one star in star screen star (0 to 2), whose left edge is 360, 696 or 1032, plus a
     * copy 432 rows away.
     */
    private void drawStar( Graphics lg, int star, int rx, int ry  ) {
        dx = (star + 1) * SCREEN_WIDTH + DX;
        // dy is 216 when the field is drawn, so a star at y 100 lands on row 316 and its copy on
        // row 748.
        lg.fillRect(dx + rx, dy + ry, 2, 2);
        // copy wrapped vertically so the scroll is seamless
        if (ry < SCREEN_HEIGHT / 2) {
            lg.fillRect(dx + rx, (dy + SCREEN_HEIGHT) + ry, 2, 2);
        } else {
            lg.fillRect(dx + rx, (dy - SCREEN_HEIGHT) + ry, 2, 2);
        }
    }

    /**
     * One formation step: flip the wing frame, grow or shrink the formation, then move each enemy
     * according to its status.
     */
    private void updateEnemies() {
        // The test sees the old value, so calls with 0 to 5 pass and the call with 6 flips aflap
        // and resets, a flip every seventh call.
        if (flapTimer++ > 5) {
            flapTimer = 0;
            aflap = !aflap;
        }

        // ANIMATE THE FORMATION
        if (formationGrowing) {
            // Growth phase: spread and shift rise together until spread reaches
            // MAX_FORMATION_SPREAD.
            formationSpread = formationSpread + 0.0075;
            formationShift ++;
            // At shift 27 the two layouts agree: getX gives 168 + (column - 1) * 24 + 27 while
            // swaying and 168 + column * 24 + 3 at zero spread, both 171 + 24 * column, and getY
            // matches too, so ending the sway here moves nobody.
            if ((allInFormation) && (formationShift == 27)) {
                formationSwaying = false;
                allInFormation = false;
                formationSpread = 0;
            }
            if (formationSpread >= MAX_FORMATION_SPREAD) {
                formationGrowing = false;
            }
        } else {
            formationSpread= formationSpread - 0.0075;
            formationShift --;
            if ((allInFormation) && (formationShift == 27)) {
                allInFormation = false;
                formationSwaying = false;
                formationSpread = 0;
            }
            if (formationSpread <= 0) {
                formationGrowing = true;
            }
        }

        // Set when any enemy is flying or waiting; if none is, allInFormation is raised below.
        int moving = 0;
        for (int en=0; en<MAXEN; en++) {
            switch(astatus[en]) {
                // Slots move with spread and shift, so formation positions are recomputed every
                // step.
                case 1:
                    // in formation
                    enx[en] = getX(en);
                    eny[en] = getY(en);
                    break;
                case 3:
                    moving=1;
                    // Follows its path for sp[modLevel][path] points, then flies back toward its
                    // current slot; on arrival it gets status 1 and the forward heading.
                    if (astTimer[en] < sp[modLevel][enpath[en]]) {
                        stepEnemy(en);
                    } else {
                        if ( moveEnemyToward(en, getX(en), getY(en) ) ) {
                            // back in formation
                            astatus[en] = 1;
                            astTimer[en] = 0;
                            astframe[en] = 3;
                        }
                    }
                    break;
                case 4:
                    moving=1;
                    // Post-decrement: an enemy with delay 4 waits five calls, then starts its path
                    // with status 3.
                    if ( enDelay[en]-- <= 0) {
                        enDelay[en] = 0;
                        astatus[en] = 3;
                    }
                    break;
                // Status 10 homes in on y 200 at its current x.
                case 10:
                    moveEnemyToward(en, enx[en], 200);
                    break;
                default:
                    break;
            }
        }
        // allInFormation is raised only here; the formation code lowers it when it ends the sway.
        if ((moving==0) && (!allInFormation)) {
            allInFormation = true;
        }
	}

    /**
     * Called each loop pass unless paused: scrolls the field, cycles xpFrame and moves to the next
     * star screen every five calls.
     */
    private void scrollBackgroundStars() {

        if (!playerDying) {
            // sy is -2 in play and 0 in attract mode; scrolling halts while the player explodes.
            dy += sy;
        }
        // Keeps dy in 0 to 432 so the copied window stays inside the 864 row buffer.
        if (dy < 0) {
            dy += SCREEN_HEIGHT;
        }
        if (dy > SCREEN_HEIGHT) {
            dy -= SCREEN_HEIGHT;
        }
        // Cycles 0, 1, 2: the test sees the old value, so only a value of 2 leads to the reset.
        if (xpFrame++ > 1) {
            xpFrame=0;
        }
        // The screen changes every 5 calls and cycles 0, 1, 2, so startDirectionDown flips every
        // 15 calls.
        if (starScreenTimer++ > 3) {
            starScreenTimer=0;
            starScreen ++;
            // 3 star screens
            if (starScreen == 3) {
                starScreen = 0;

                startDirectionDown = !startDirectionDown;
            }
        }

        // Gives 360, 696 or 1032 for screens 0, 1 and 2.
        dx = (starScreen + 1) * SCREEN_WIDTH + DX;
    }

    /**
     * Reads the top 240 rows of the sprite sheet, ten rows of 24 pixel cells, and cuts the player
     * and enemy headings, the explosion frames, the two shot images and the shield overlay from
     * them.
     */
    private void splitGameSprites(Image image) {
        int[] pixels = new int[SCREEN_WIDTH * (SCREEN_HEIGHT-192)];
        PixelGrabber pg = new PixelGrabber(image, 0, 0, SCREEN_WIDTH,(SCREEN_HEIGHT-192), pixels, 0, SCREEN_WIDTH);

        try {
            pg.grabPixels();
        } catch (InterruptedException e) {}

        // Five rows of 24 images: row 0 the player, rows 1 to 4 the enemy types that atype
        // selects.
        dgalagasprites = new Image[5][24];
        splitPlayerRow(pixels,0,0);
        // Enemy rows 1 to 3 start at cells 8, 16 and 24; row 4, the look of a type 1 enemy after
        // one hit, starts at cell 127.
        splitEnemyRow(pixels,1,8);
        splitEnemyRow(pixels,2,16);
        splitEnemyRow(pixels,3,24);
        splitEnemyRow(pixels,4,127);

        EXPLOSION = new Image[11];
        // Cells 65 to 75 become EXPLOSION 0 to 10; cells 32 to 47 below become PLAYER_EXPLOSION 0
        // to 15.
        for( int eb=65; eb<76; eb++ ) {
            EXPLOSION[eb-65] = imageCut(pixels, eb);
        }

        PLAYER_EXPLOSION = new Image[16];
        for( int eb=32; eb<48; eb++  ) {
            PLAYER_EXPLOSION[eb-32] = imageCut(pixels, eb);
        }

        PL = new Image[2];
        PL[0]=imageCut(pixels, 48);
        PL[1]=imageCut(pixels, 49);

        // PLAYER SHIP IMAGE WHEN POWER UP PICKED
        playerWithShieldImage = imageCut(pixels, 135);
    }

    /**
     * Seven sheet cells fill the player's 24 images; each call stores a cell's original, mirrored,
     * turned and flipped copies in the slots listed, -1 meaning none.
     */
    private void splitPlayerRow(int[] pixels, int y, int pp) {
        imageSplitter(pixels, y, pp+0,0,12,-1,-1);
        imageSplitter(pixels, y, pp+1,1,11,13,23);
        imageSplitter(pixels, y, pp+2,2,10,14,22);
        imageSplitter(pixels, y, pp+3,3,9,15,21);
        imageSplitter(pixels, y, pp+4,4,8,16,20);
        imageSplitter(pixels, y, pp+5,5,7,17,19);
        imageSplitter(pixels, y, pp+6,6,-1,18,-1);
    }

    /**
     * Eight cells per enemy row; cells 0 and 1 are the two wing images of the left heading, and
     * their mirrors at 12 and 13 give the right heading, 6.
     */
    private void splitEnemyRow(int[] pixels, int y, int pp) {
        imageSplitter(pixels, y, pp+0,0,12,-1,-1);
        imageSplitter(pixels, y, pp+1,1,13,-1,-1);
        imageSplitter(pixels, y, pp+2,2,10,14,22);
        imageSplitter(pixels, y, pp+3,3,11,15,23);
        imageSplitter(pixels, y, pp+4,4,8,16,20);
        imageSplitter(pixels, y, pp+5,5,9,17,21);
        imageSplitter(pixels, y, pp+6,6,-1,18,-1);
        imageSplitter(pixels, y, pp+7,7,-1,19,-1);
    }

    /**
     * Copies one 24 by 24 cell from the sheet pixels unchanged.
     */
    private Image imageCut(int[] pixels, int bit) {
        int[] bits= new int[BW*BW];
        // Cell number to pixels on a sheet 14 cells wide: cell 135 is column 135 - 9 * 14 = 9 and
        // row 9, so x 216 and y 216.
        int px = (bit -  (bit/(SCREEN_WIDTH/BW)) * (SCREEN_WIDTH/BW)) * BW;
        int py = (bit/(SCREEN_WIDTH/BW))*BW;
        int pn = 0;
        int xvar=0;
        int yvar=0;
        for (yvar = 0; yvar < BW; yvar++) {
            for (xvar = 0; xvar < BW; xvar++) {
                bits[pn]   = pixels[((py+yvar) * SCREEN_WIDTH) + px + xvar];
                pn++;
            }
        }
        return createImage(new MemoryImageSource(BW, BW, bits, 0, BW));
    }

   // cuts one sprite cell and stores it plus its mirrored and rotated copies
   private void imageSplitter(int[] pixels, int adjust, int bit, int g, int g2, int g3, int g4) {
        int[] bits1= new int[BW*BW];
        int[] bits2= new int[BW*BW];
        int[] bits3= new int[BW*BW];
        int[] bits4= new int[BW*BW];

        // Same cell math as imageCut: cell 127 gives x 24 and y 216.
        int px = (bit -  (bit/(SCREEN_WIDTH/BW)) * (SCREEN_WIDTH/BW)) * BW;
        int py = (bit/(SCREEN_WIDTH/BW))*BW;
        int pn = 0;
        int xvar=0;
        int yvar=0;
        for (yvar = 0; yvar < BW; yvar++) {
            for (xvar = 0; xvar < BW; xvar++) {
                // Fills four copies in one pass: as drawn, mirrored left to right, turned 180
                // degrees, and flipped top to bottom.
                bits1[pn]   = pixels[((py+yvar) * SCREEN_WIDTH) + px + xvar];
                bits2[pn]  = pixels[((py+yvar) * SCREEN_WIDTH) + px + ((BW-1)-xvar)];
                bits3[pn]  = pixels[(((py+BW-1)-yvar) * SCREEN_WIDTH) + px + ((BW-1)-xvar)];
                bits4[pn]  = pixels[(((py+BW-1)-yvar) * SCREEN_WIDTH) + px + xvar];
                pn++;
            }
        }

        // Each copy is stored only when its slot is not -1, so one cell supplies one to four
        // images.
        if (g>-1) {
            dgalagasprites[adjust][g] = createImage(new MemoryImageSource(BW, BW, bits1, 0, BW));
        }
        if (g2>-1) {
            dgalagasprites[adjust][g2] = createImage(new MemoryImageSource(BW, BW, bits2, 0, BW));
        }
        if (g3>-1) {
            dgalagasprites[adjust][g3] = createImage(new MemoryImageSource(BW, BW, bits3, 0, BW));
        }
        if (g4>-1) {
            dgalagasprites[adjust][g4] = createImage(new MemoryImageSource(BW, BW, bits4, 0, BW));
        }

    }

    /**
     * Starts a game after space in attract mode: music off, game state reset, pause state cleared,
     * then attractMode off so the loop calls updateGame from the next pass.
     */
    private void checkRestart( ) {

        if (startGame) {
            disableMusic();
            startGame = false;
            resetGame();
            attractMode = false;
            paused = false;
            pausedChanged = false;
            pauseKeyDown = false;
        }
    }

    /**
     * Advances to the next level: restarts the sway, raises the level and difficulty, rebuilds
     * enemies and shows the get-ready banner with enemies frozen.
     */
    private void nextStage() {

        System.gc();

        // Reset enemies to start swaying
        formationGrowing = true;
        formationSwaying = true;
        allInFormation = false;

        currentLevel++;
        // Layouts repeat every five levels; level 7 uses layout 2.
        modLevel = currentLevel % 5;

        // DIFFICULTY
        shootChance = currentLevel * 2;
        // Shot and dive chances grow by 2 per level.
        diveChance = currentLevel * 2;

        // initEnemies reads modLevel, so modLevel is set first.
        initEnemies();
        nextStageDue = false;
        showLLCounter = END_GAME_DELAY_SPEED;
        // Holds the enemies still until the banner ends.
        atMaxLevel = true;
        showLL = true;
        // Fall speed of this level's pickup.
        firePowerUpFR = RandomUtil.clamp(currentLevel, 2, 6);
    }

    /**
     * Fresh game: currentLevel and modLevel go to -1 so nextStage lands on level 0 and layout 0;
     * then the ship, lives, score, scroll and flags are reset.
     */
    private void resetGame() {
        System.gc();
        playSound(0);
        extraLivesGiven = 0;
        currentLevel = -1;
        modLevel = -1;
        nextStage();
        // Restores the ship and gives it empty shot slots.
        resetPlayerState();
        currentLIVES = startLives;
        sessionplayerScore = 0;
        levelClearCounter = END_GAME_DELAY_SPEED;
        levelCleared = false;
        // Starts the star scroll used during play.
        sy = -2;
        showLIVES = false;
        showGO = false;
        showExpl = false;
        secondaryLife = -1;
    }

    /**
     * Ends a game: music on, back to attract mode, scrolling stopped, and the final score checked
     * against both tables to begin name entry.
     */
    private void endGame() {
        stopAllSounds();
        enableMusic();
        System.gc();
        showLIVES = true;
        attractMode = true;
        // Stops the star scroll for the high score screens.
        sy = 0; //stop scrolling
        showGO = false;

        // Parameter override: a number replaces the score, and -69 (BEST) makes it one more than
        // the current top all-time score.
        if (FORCE_SCORE > -1) {
            sessionplayerScore=FORCE_SCORE;
        } else if(FORCE_SCORE == -69) {
            // FORCE HIGH SCORE
            sessionplayerScore = ats.scoreAt(0) + 1;
        }

        NEW_ATHS = ats.qualifies(sessionplayerScore);
        NEW_THS = ths.qualifies(sessionplayerScore);

        // When both tables qualify, the entry is shown on the all-time table; paint writes today's
        // table after every entry anyway.
        thisTable = ( NEW_ATHS ? ats : (NEW_THS ? ths : null));

        if (NEW_ATHS || NEW_THS) {

            String msg1;
            String msg2;
            String msg3;
            String msg4;

            switch(language) {
                case NORWEGIAN_NYNORSK:
                    msg1 = "GRATULERER !";
                    msg2 = "Du kom inn p\u00e5 topplisten";
                    msg3 = "Skriv navnet ditt:";
                    msg4 = "Skriv din e-post:";
                    break;
                default:
                    msg1 = "CONGRATULATIONS !";
                    msg2 = "You have a new " + (NEW_ATHS ? "all-time " : "") + "high score";
                    msg3 = "Please enter your name:";
                    msg4 = "Please enter your email address:";
                    break;
            }
            // The three prompt lines reach the table as one string separated by the | character.
            thisTable.parseNames(msg1 + "|" + msg2 + "|" + msg3);
            ENTER_NAME_MODE = true;
            // Prefills the input with the last name entered, or the default set by
            // setLanguageStrings.
            thisTable.input = playerName;
            console.acceptingInput = true;
        }

        // Makes the next attract paint flip straight to the all-time table.
        toggleATHS = 0;
        displayATHS = false;

    }

    /**
     * One game step: handle pause, cheat keys, movement and firing, move the falling pickup, start
     * a level or end the game, then let enemies shoot, dive and collide, and finally move the
     * formation.
     */
    private void updateGame() {
        // Are we paused ?
        if (pauseKeyDown) {
            // Pause toggles once per P release; music plays while paused and stops on resume.
            paused = !paused;
            pausedChanged = true;
            pauseKeyDown = false;
            if (paused) {
                enableMusic();
            } else {
                disableMusic();
            }

        }
         // While paused nothing in the game advances.
         if (paused) {
            return;
        }

        // cheat keys
        if (CHEAT_MODE==true || DEV_MODE==true) {
            // Cheat keys flip the two pickup effects; setPickupEnabled plays the pickup sound when
            // one turns on.
            if ( console.isAnyKeyDown("D") ) {
                setPickupEnabled(!shieldEnabled, SHIELD);
            }
            if ( console.isAnyKeyDown("I") ) {
                setPickupEnabled(!secondaryEnabled, SECONDARY);
            }
        }
        // Moves playerSpeed pixels, tested against x 0 on the left and 312 (336 - 24) on the
        // right, and not at all while exploding.
        if (left1 && playerX > 0 && !playerDying)   { playerX = playerX - playerSpeed; }
        if (right1 && playerX < (SCREEN_WIDTH-DX) && !playerDying) { playerX = playerX + playerSpeed; }

        // Space fires once per press event and is cleared here; no firing during banners, death,
        // game over or a level clear.
        if (startGame) {
            startGame = false;
            if (!showExpl && !showLL && !playerDying && !showGO && !levelCleared && !nextStageDue) {
                // FIRE
                firePlayerShot();
            }
        }
        // falling pickup
        if (firePowerUpOnScreen) {
            // Falls firePowerUpFR pixels per step from y 0.
            firePowerUpY += firePowerUpFR;

            // wobble every second step
            if ( (firePowerUpY % (firePowerUpFR*2)) == 0 ) {
                // Y is always a multiple of the fall rate, so this passes every second step; with
                // a rate of 3 at y 6, 12, 18 and so on, shifting x by RandomUtil.randomInt(-1, 1).
                int wobble = 1;
                firePowerUpX += RandomUtil.randomInt( -wobble, wobble );
            }
            boolean within = false;
            boolean over = false;
            boolean collision = false;

            switch(firePowerUpType) {
               case SHIELD:
                    // A SHIELD pickup is reached once its y reaches the player's and its x is less
                    // than 24 pixels from the player's x.
                    within = firePowerUpY >= playerY;
                    over = firePowerUpX > (playerX-DX) && firePowerUpX < (playerX + DX);
                    collision = (firePowerUpX > (playerX-6) && firePowerUpX < (playerX + 6));
                    collision = over;
                    break;
                case SECONDARY:
                    // A SECONDARY pickup is reached 16 pixels higher, with x strictly between
                    // playerX - 22 and playerX + 24.
                    within = firePowerUpY >= (playerY - 16);
                    over = firePowerUpX > (playerX-(DX-2)) && firePowerUpX < (playerX + DX);
                    collision = over;
                    break;
               default:
                    if (DEV_MODE==true) {
                        console.printMessage("unknown pickupType=" + firePowerUpType + " in doGame");
                    }
                    break;
           }
            // Once reached and over the ship, the pickup is applied and removed.
            if (within) {
               if (DEV_MODE==true) console.printMessage("pickup near=" + within);
               if (over) {
                   if (DEV_MODE==true) console.printMessage("pickup over=" + over);
                   if (collision) {
                       setPickupEnabled(true,firePowerUpType);
                   } else {
                        loseLife();
                   }
                   if (DEV_MODE==true) console.printMessage("dock=" + collision);
                   clearPickup();
               }
           }
           // A pickup falling below the screen is removed with no effect.
           if (firePowerUpY > SCREEN_HEIGHT) {
               if (DEV_MODE==true) console.printMessage("pickup offscreen -- removing");
               clearPickup();
           }
        }

        // Runs after paint set nextStageDue at the end of the level-clear pause.
        if (nextStageDue) {
            nextStage();
        }

        // SKIPGAME: each started game ends at its first step, and endGame returns to attract mode,
        // so this fires once per start.
        if (skipGame==true) {
            endGame();
        }

        // paint sets showExpl when the game-over countdown ends.
        if (showGO && showExpl) {
            endGame();
        }

        // Shooting, dives, collisions and shot movement run only during normal play.
        if (!showExpl && !showLL && !playerDying && !showGO) {

           // Enemies shoot
           if (randomBelow(126, 127) <= shootChance/2 ) {
               // randomBelow(39, 63) gives a start index of 0 to 38; findEdgeEnemy then moves to
               // the nearest enemy still present.
               int jj = findEdgeEnemy(randomBelow(MAXEN-1, 63));
               // shot from the formation
               if (astatus[jj] == 1) {
                   fireEnemyShot(jj);
               }
               // Flying enemies shoot only above diveLevel, or at lower levels once the formation
               // has stopped swaying.
               if (currentLevel > diveLevel) {
                   if (astatus[jj] == 3) {
                       fireEnemyShot(jj);
                   }
               } else {
                   if (formationSwaying!=true ) {
                       if (astatus[jj] == 3) {
                           fireEnemyShot(jj);
                       }
                   }
               }
           }
           // Enemies dive
           if (formationSwaying!=true && randomBelow(126, 127) <= diveChance/2) {
               // Dives start only after the sway ends, using the same chance scheme with
               // diveChance.
               int jj = findEdgeEnemy(randomBelow(MAXEN-1, 63));
               if (astatus[jj] == 1) {
                   // Snaps the diver to its slot, because dive paths add offsets to its current
                   // position.
                   enx[jj] = getX(jj);
                   eny[jj] = getY(jj);
                   astTimer[jj] = 0;
                   // The left half of the formation dives on nextDivePath and the right half on
                   // the path after it.
                   if (enx[jj] < FORMATION_X) {
                       enpath[jj] = nextDivePath;
                   } else {
                       enpath[jj] = nextDivePath + 1;
                   }
                   // Alternates dive shapes for successive divers.
                   if (nextDivePath == 4) {
                       nextDivePath = 6;
                   } else {
                       nextDivePath = 4;
                   }
                   astatus[jj] = 3;
                   // Dive sound 6 or 8, chosen by one bit of r.
                   playSound((r.nextInt() & 1) == 1 ? 6 : 8); // play diving sound
               }
           }
           // Collision runs first: if it starts the death sequence, loseLife has already cleared
           // enemy shots and playerDying keeps updateShots from taking a second life.
           checkPlayerCollision();
           updateShots();
       }

       // The ring effect ends once its charge drops below 1.
       if (secondaryEnabled && secondaryLife < 1) {
            setSecondaryEnabled(false);
       }

       // Enemies freeze only while the banner that opens a level is up.
       if (!showLL || !atMaxLevel) {
            updateEnemies();
       }
    }

    /**
     * Starts the death sequence that paint plays, clears every player and enemy shot, drops the
     * twin shot and takes a life, not going below 0.
     */
    private void loseLife() {
         playerFrame = 0;
         playerDying = true;
         shieldEnabled = false;
         // turn off shots
         for (int i = 0; i < 2; i++) {
             weapon1active[i] = 0;
             weapon2active[i] = 0;
        }
         for (int i = 0; i < 4; i++) {
             enemyShotActive[i] = 0;
         }
         if (currentLIVES > 0) { currentLIVES--; }
         playSound(PLAYER_EXP);
    }

    /**
     * Fires from enemy en into the first free of four slots, aimed at the player; the shot sound
     * plays even when no slot is free.
     */
    private void fireEnemyShot(int en) {
        int i=0;
        while ( (i<4) && (enemyShotActive[i]==1) ) { i++; }

        if (i<4) {
            enemyShotActive[i] = 1;
            enemyShotX[i] = enx[en];
            enemyShotY[i] = eny[en] + 12;
            // aim towards the player
            int distanceY = playerY-eny[en];
            // Avoids dividing by zero when enemy and player share a row.
            if (distanceY==0) { distanceY++; }
            // Shots fall 12 pixels per step, so this is the x change per 12 pixels down: an enemy
            // at (96, 107) and player at (156, 360) give 60 * 12 / 253 = 2, while an enemy 144
            // pixels right and 60 above gives -28, clamped to -3.
            enemyShotDX[i] = (playerX-enx[en])*12 / distanceY;
            if (enemyShotDX[i] > PX_MAX-2) {
                enemyShotDX[i] = PX_MAX-2;
            }
            if (enemyShotDX[i] < -(PX_MAX-2)) {
                enemyShotDX[i] = -(PX_MAX-2);
            }
        }

        playSound(9);
    }

    /**
     * Uses the first free of two slots; with shieldEnabled it fires a pair at playerX - 6 and
     * playerX + 10 under the same slot index, otherwise one at playerX. With no slot free there is
     * no shot and no sound.
     */
    private void firePlayerShot() {
        int i=0;
        while ( (i<2) && (weapon1active[i]==1) ) { i++; }

        if (i<2) {
            playSound(PLAYER_FIRE);

            if (shieldEnabled) {
				weapon1active[i] = 1;
				weapon1X[i] = playerX-6;
				weapon1Y[i] = playerY-24;
				weapon2active[i] = 1;
				weapon2X[i] = playerX+10;
				weapon2Y[i] = playerY-24;
            } else {
				weapon1active[i] = 1;
				weapon1X[i] = playerX;
				weapon1Y[i] = playerY-24;
            }
        }
    }

    private void checkPlayerCollision() {
		// Boxes are inset by BW / 8 = 3 pixels on each side, giving 18 by 18.
		Rectangle playerBox = new Rectangle(playerX+(BW/8),playerY+(BW/8),BW-(BW/4),BW-(BW/4));
        int i = 0;
        boolean hit = false;
        // Finds the lowest-index enemy in formation or flying whose box overlaps the ship; i ends
        // at 40 if none does.
        while ( (i<MAXEN) && (false==hit) ) {
            if ((astatus[i] == 1) || (astatus[i] == 3)) {
                Rectangle astBox = new Rectangle(enx[i]+(BW/8),eny[i]+(BW/8),BW-(BW/4),BW-(BW/4));
                hit = playerBox.intersects(astBox);
            }
            if (!hit) { i++; }
        }

        if (i < MAXEN ) {
            // A type 1 enemy is not destroyed: it scores and turns into type 4; any other enemy
            // scores and starts exploding.
            if(atype[i] == 1) { // Boss takes two hits
                addScoreFor(i);
                atype[i] = 4;
            } else {
                addScoreFor(i);
                markHit(i);
            }
            hit = true;
        }

        // Contact costs a life, or 10 ring charge while secondaryEnabled.
        if (hit) {
           if (!secondaryEnabled) {
                 loseLife();
            } else {
                secondaryLife-=10;
            }
       }

    }

    /**
     * Moves and tests the player's shots (two per weapon) and the four enemy shots for one step.
     */
    private void updateShots() {
        int i, ii;
        boolean hit;
        // player shots
        for (i = 0; i < 2; i++) {
           if (weapon1active[i] == 1) {
               // Shot box: 6 pixels wide and 24 high, starting 9 pixels into the shot sprite.
               Rectangle shotBox = new Rectangle(weapon1X[i]+(BW/4)+3,weapon1Y[i],BW/4,BW);
               ii = 0;
               hit = false;
               // First overlapping enemy in formation or flying, lowest index first.
               while( (ii<MAXEN) && (false==hit) ) {
                   if ((astatus[ii] == 1) || (astatus[ii] == 3)) {
					   Rectangle astBox = new Rectangle(enx[ii]+(BW/8),eny[ii]+(BW/8),BW-(BW/4),BW-(BW/4));
                       hit = shotBox.intersects(astBox);
                   }
                   if (!hit) { ii++; }
                }

                // A hit removes the shot; scoring runs before atype changes, so the first hit on a
                // type 1 enemy scores as type 1.
                if (ii < MAXEN) {
                    weapon1active[i] = 0;
                    if(atype[ii] == 1) { // Boss
                        addScoreFor(ii);
                        atype[ii] = 4;
                    } else {
                        addScoreFor(ii);
                        markHit(ii);
                    }
                }

                // Shots climb 12 pixels per step and are removed once y is 24 or less.
                weapon1Y[i] -= 12;
                if (weapon1Y[i] <= 24) { weapon1active[i] = 0; }
           }
           // The second weapon, only under shieldEnabled, is handled the same way.
           if (shieldEnabled) {
               if (weapon2active[i] == 1) {
                   Rectangle shotBox = new Rectangle(weapon2X[i]+(BW/4)+3,weapon2Y[i],BW/4,BW);
                   ii = 0;
                   hit = false;
					while( (ii<MAXEN) && (false==hit) ) {
						if ((astatus[ii] == 1) || (astatus[ii] == 3)) {
							Rectangle astBox = new Rectangle(enx[ii]+(BW/8),eny[ii]+(BW/8),BW-(BW/4),BW-(BW/4));
							hit = shotBox.intersects(astBox);
						}
						if (!hit) { ii++; }
					}
                   if (ii < MAXEN) {
                       weapon2active[i] = 0;
                       if(atype[ii] == 1) { // Boss
                           addScoreFor(ii);
                           atype[ii] = 4;
                       } else {
                           addScoreFor(ii);
                           markHit(ii);
                       }
                   }
                   weapon2Y[i] -= 12;
                   if (weapon2Y[i] <= 24) { weapon2active[i] = 0; }
               }
           }
        }
        // enemy shots
        hit = false;
        // Each enemy shot either meets the player's box and is removed, or moves by its dx and 12
        // pixels down and is removed at y 396.
        for (i = 0; i < 4; i++) {
			if (enemyShotActive[i] == 1) {
				Rectangle shotBox = new Rectangle(enemyShotX[i]+(BW/4)+3,enemyShotY[i],BW/4,BW);
				Rectangle playerBox = new Rectangle(playerX+(BW/8),playerY+(BW/8),BW-(BW/4),BW-(BW/4));
				if (shotBox.intersects(playerBox)) {
					enemyShotActive[i] = 0;
					// Hits during the death sequence only remove the shot.
					if (!playerDying) {
						hit = true;
					}
				} else {
					enemyShotX[i] += enemyShotDX[i];
					enemyShotY[i] += 12;
					if (enemyShotY[i] >= 396) {
						enemyShotActive[i] = 0;
					}
				}
			}
        }
        // Any number of hits in one step costs one life, or 5 ring charge while secondaryEnabled.
        if (hit) {
           if (secondaryEnabled==false) {
                loseLife();
            } else {
                secondaryLife-=5;
            }

        }
    }

    /**
     * Plays the sound matching the enemy type and adds points: 50 bonus if the enemy was flying,
     * plus 50, 80, 100 or 150 for types 1 to 4. A flying type 3 enemy gives 150.
     */
    private void addScoreFor(int en) {
        playSound(atype[en]);
        if (astatus[en] == 3) {
            // bonus for hitting a diving enemy
            sessionplayerScore += 50;
        }
        switch (atype[en]) {
            case 1:
                sessionplayerScore += 50;
                break;
            case 2:
                sessionplayerScore += 80;
                break;
            case 3:
                sessionplayerScore += 100;
                break;
            case 4:
                sessionplayerScore += 150;
                break;
            default:
                break;
        }
        // Keeps the displayed high score at least the running score.
        if (sessionplayerScore > starHIGHSCORE) {
            starHIGHSCORE = sessionplayerScore;
        }
        // The 80000 test comes first, so a call that gives the 30000 life cannot also give the
        // second; at most one extra life per call.
        if (extraLivesGiven == 1 && sessionplayerScore >= addspecialLIVESAt_2) {
            currentLIVES++;
            extraLivesGiven++;
            playSound(10);
        }
        if (extraLivesGiven == 0 && sessionplayerScore >= addspecialLIVESAt_1) {
            currentLIVES++;
            extraLivesGiven++;
            playSound(10);
        }
    }

    /**
     * Starts the explosion only for enemies in formation or flying; other statuses are left alone.
     */
    private void markHit(int en) {
        if (astatus[en] == 1 || astatus[en] == 3) {
            astatus[en] = 2;
            astframe[en] = 0;
        }
    }

    /**
     * Puts the ship back at the start with speed 5 and the rest frame, with fresh empty shot slots
     * and no twin shot.
     */
    private void resetPlayerState() {
        playerX = PX;
        playerY = PY;
        playerSpeed = 5;
        playerFrame = 6;
        weapon1X = null;
        weapon1Y = null;
        weapon1active = null;
        weapon2X = null;
        weapon2Y = null;
        weapon2active = null;
        weapon1X = new int[2];
        weapon1Y = new int[2];
        weapon1active = new int[2];
        weapon2X = new int[2];
        weapon2Y = new int[2];
        weapon2active = new int[2];
        for (int i=0; i<2; i++ ) {
            weapon1active[i]= 0; weapon2active[i]= 0;
        }
        shieldEnabled = false;
    }

    /**
     * Rebuilds every enemy and enemy shot array for the current modLevel; being synchronized like
     * paint, it never overlaps a frame being drawn.
     */
    private synchronized void initEnemies() {
        enx = null;
        eny = null;
        astframe = null;
        atype = null;
        astatus = null;
        astTimer = null;
        enpath = null;
        enDelay = null;

        // SHOT
        enemyShotX = null;
        enemyShotY = null;
        enemyShotActive = null;
        enemyShotDX = null;

        enx = new int[MAXEN];
        eny = new int[MAXEN];
        astframe = new int[MAXEN];
        atype = new int[MAXEN];
        astatus = new int[MAXEN];
        astTimer = new int[MAXEN];
        enpath = new int[MAXEN];
        enDelay = new int[MAXEN];

        // SHOT
        enemyShotX = new int[4];
        enemyShotY = new int[4];
        enemyShotActive = new int[4];
        enemyShotDX = new int[4];
        for (int bb = 0 ; bb < 4 ; bb++) {enemyShotActive[bb] = 0;}

        int enemiesThisTime = MAXEN;

        for (int en = 0; en< enemiesThisTime ; en++) {
         // Each enemy starts at the first point of its entry path and waits with status 4, facing
         // forward.
         enpath[en] = tp[modLevel][en];
         enx[en] = dx_pa[modLevel][enpath[en]][0];
         eny[en] = dy_pa[modLevel][enpath[en]][0];
         astframe[en] = 3;
         // Type from the slot index: 0 to 3 type 1, 4 to 19 type 2, 20 to 39 type 3.
         atype[en] = enemyKind(en);
         astatus[en] = 4;
         astTimer[en] = 0;
         // Wait from the entry order in delay; order 10 waits 10 * 3 + 60 = 90 steps.
         enDelay[en] = computeDelay(delay[modLevel][en]);
        }
    }

    // DRAW A STEP OF ANIMATION
    private void stepEnemy(int f) {
        // Moves enemy f to the next point of its path and turns its sprite the way it moved;
        // astTimer must stay below the path's length, which updateEnemies keeps by stopping at sp.
        int fromX = enx[f];
        int fromY = eny[f];
        int y=0;
        int x=0;
        // Direction code: 1 left, 2 right, 3 up, 6 down, summed for diagonals (4 up-left, 5
        // up-right, 7 down-left, 8 down-right); no move (0) and up (3) both give heading 3.
        int[] directionFrames =  { 3,0,6,3,1,4,9,10,7}  ;
        int direction  = 0;

        int path = enpath[f];
        int index = astTimer[f];
        // paths above 3 are relative moves
        int nx  = (path>3 ? enx[f] : 0) + dx_pa[modLevel][path][index];
        // Paths above 3 add the table value to the current position; paths 0 to 3 use it as the
        // position itself.
        int ny  = (path>3 ? eny[f] : 0) + dy_pa[modLevel][path][index];
        if (nx > fromX) { direction = direction+2; x = nx-fromX;  }
        if (nx < fromX) { direction = direction+1; x = fromX-nx;  }
        if (ny > fromY) { direction = direction+6; y = ny-fromY;  }
        if (ny < fromY) { direction = direction+3; y = fromY-ny;  }
        astframe[f] = directionFrames[direction];
        // Diagonals have two images: heading 1 and 7 move on by one when the step is at least as
        // vertical as horizontal, 4 and 10 when it is at least as horizontal. Up-left by 5 across
        // and 2 up stays 1; by 2 across and 5 up it becomes 2.
        if ( (astframe[f] == 1) && (y >= x) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 4) && (x >= y) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 10) && (x >= y) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 7) && (y >= x) ) { astframe[f] = astframe[f]+1; }

        // Same values as nx and ny above, now stored.
        enx[f] = (path>3 ? enx[f] : 0) + dx_pa[modLevel][path][index];
        eny[f] = (path>3 ? eny[f] : 0) + dy_pa[modLevel][path][index];
        astTimer[f]++;
        return;
    }

    // move an enemy towards a point; true once it is there
    private boolean moveEnemyToward(int f, int moveX, int moveY) {

        // Steps enemy f toward (moveX, moveY) on each axis by 8, 4, 2 or 1 pixels depending on the
        // remaining distance and sets its heading; it returns true without moving once both
        // differences masked with 0x1fc are 0, which holds for differences of 0 to 3.
        int step=8;
        int stepX=step;
        int stepY=step;

        int fromX = enx[f];
        int fromY = eny[f];
        int x=0;
        int y=0;
        int[] directionFrames =  { 3,0,6,3,1,4,9,10,7}  ;
        int direction  = 0;

        // Example with no vertical distance: 13 pixels to the right moves 8, then 4, leaving 1,
        // and the next call returns true.
        if (( (moveX - fromX) & 0x1fc) == 0 && ((moveY - fromY) & 0x1fc) == 0) {
            return true;
        }
        // HORIZONTAL
        if (moveX > fromX) {
            direction = direction+2;
            x = moveX-fromX;
            // Distance bands: 8 or more moves 8, 4 to 7 moves 4, 2 or 3 moves 2, and 1 moves 1.
            if (x >= stepX) { enx[f] = enx[f]+ step; }
            if (x >= stepX/2 && x < stepX) { enx[f] = enx[f]+ step/2 ; }
            if (x >= stepX/4 && x < stepX/2) { enx[f] = enx[f]+ step/4; }
            if (x < stepX/4) { enx[f] = enx[f]+ step/8; }
        }
        // HORIZONTAL
        if (moveX < fromX) {
            direction = direction+1;
            x = fromX-moveX;
            if (x >= stepX) { enx[f] = enx[f]- step; }
            if (x >= stepX/2 && x < stepX) { enx[f] = enx[f]- step/2; }
            if (x >= stepX/4 && x < stepX/2) { enx[f] = enx[f]- step/4; }
            if (x < stepX/4) { enx[f] = enx[f]- step/8; }
        }
        // VERTICAL
        if (moveY > fromY) {
            direction = direction+6;
            y = moveY-fromY;
            if (y >= stepY) { eny[f] = eny[f]+ step; }
            if (y >= stepY/2 && y < stepY) { eny[f] = eny[f]+ step/2; }
            if (y >= stepY/4 && y < stepY/2) { eny[f] = eny[f]+ step/4; }
            if (y < stepY/4) { eny[f] = eny[f]+ step/8; }
        }
        // VERTICAL
        if (moveY < fromY) {
            direction = direction+3;
            y = fromY-moveY;
            if (y >= stepY) { eny[f] = eny[f]- step; }
            if (y >= stepY/2 && y < stepY) { eny[f] = eny[f]- step/2; }
            if (y >= stepY/4 && y < stepY/2) { eny[f] = eny[f]- step/4; }
            if (y < stepY/4) { eny[f] = eny[f]- step/8; }
        }
        // UPDATE
        astframe[f] = directionFrames[direction];
        // Same steep or flat choice as in stepEnemy, using the remaining distances.
        if ( (astframe[f] == 1) && (y >= x) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 4) && (x >= y) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 10) && (x >= y) ) { astframe[f] = astframe[f]+1; }
        if ( (astframe[f] == 7) && (y >= x) ) { astframe[f] = astframe[f]+1; }
        // A horizontal remainder of at most 1 with no vertical remainder keeps the forward heading
        // 3.
        if ( (x <= 1) && (y == 0) ) {
            astframe[f] = directionFrames[3];
        }
        return false;
    }

    // delay before an enemy enters
    private int computeDelay(int order) {
        // Turns an entry order 0 to 39 into a wait in steps: orders 0 to 7 start in pairs at 0, 0,
        // 2, 2, 4, 4, 6, 6; later orders wait three steps per order plus 60 for each group of
        // eight past the first, so order 39 waits 117 + 240 = 357.
        int ticks;
        if (order < 8) {
            ticks = order & 0xfe;
        } else {
            ticks = order * 3;
        }
        if (order >= 8 && order < 16) {  ticks = ticks + 60; }
        if (order >= 16 && order < 24) { ticks = ticks + 120; }
        if (order >= 24 && order < 32) { ticks = ticks + 180; }
        if (order >= 32 ) { ticks = ticks + 240; }
        return ticks;
    }

    /**
     * Slots 4 to 11 and 12 to 19 both get type 2, and 20 to 39 type 3.
     */
    private int enemyKind(int en) {
        int type = 0;
        // CHOOSE THE MODEL TO DISPLAY
        if (en < 4) { type = 1; }
        if (en >= 4 && en < 12) { type = 2; }
        if (en >= 12 && en < 20) { type = 2; }
        if (en >= 20 && en < 30) { type = 3; }
        if (en  >= 30) { type = 3; }
        return type;
    }

    // formation x position
    private int getX(int en) {
        // Slot x. column runs -2 to 1 for the first four slots, -4 to 3 for the two rows of eight
        // and -5 to 4 for the two rows of ten.
        double column = 0;

        // column
        if (en < 4) { column = en-2; }
        if (en >= 4 && en < 12) { column = en-8; }
        if (en >= 12 && en < 20) { column = en-16; }
        if (en >= 20 && en < 30) { column = en-25; }
        if (en >= 30) { column = en-35; }

        // Swaying: fixed 24 pixel spacing shifted by formationShift; slot 0 at shift 0 sits at 168
        // - 72 = 96.
        if (formationSwaying) {
            return FORMATION_X + (int) ((column - 1) * DX) + formationShift;
        }
        // Breathing: spacing scales by 1 + formationSpread; slot 0 (column -2) at zero spread
        // gives 168 + (int) -45 = 123.
        return FORMATION_X + (int) (column * DX * (1 + formationSpread) + 3);
    }

    // formation y position
    private int getY(int en) {
        // Slot y: rows 1 to 5 from the same slot bands as getX; slot 25 is row 4, so y 11 + 96 =
        // 107 while swaying.
        double row = 1;

        // row
        if (en >= 4) { row += 1; }
        if (en >= 12) { row += 1; }
        if (en >= 20) { row += 1; }
        if (en >= 30) { row += 1; }

        // Rows keep fixed spacing while swaying and spread with formationSpread afterwards.
        if (formationSwaying) {
            return FORMATION_Y + (int) (row * DX);
        }
        return FORMATION_Y + (int) (row * DX * (1 + formationSpread));
    }

    // cut the font image into one image per character
    private void loadFonts() {
        // Cuts fontImage into one image per FONT_CHARS character. The bottom row marks characters
        // as runs of one colour: each colour change ends the current character, which becomes an
        // image of that run's width and the image's height less one, stopping after
        // FONT_CHARS.length() cuts.
        fontImages = new Image[FONT_CHARS.length()];
        Point imgSize = getImageSize(fontImage);

        int pixels[] = grabPixels(fontImage, 0, 0, imgSize.x, imgSize.y);

        if (imgSize != null) {
            int x = 0, lastx = 0;
            int bgCol, count = 0;
            // the last row marks the character boundaries by colour changes
            int ap = imgSize.x * (imgSize.y - 1);
            // ap is the index of the first pixel of the bottom row.
            int lastbg = pixels[ap];
            int loopTo = imgSize.x;
            int countTo = FONT_CHARS.length();
             while ( (x <= loopTo) && (count < countTo) ) {
                // Past the last column, -lastbg stands in as a different colour so the final run
                // is cut too.
                if (x == loopTo) {
                    bgCol = -lastbg;
                } else {
                    bgCol = pixels[x + ap];
                    x++;
                }
                // cut the image
                 if (lastbg != bgCol) {
                    // The sub-image reads the shared pixel array through an offset and stride; a
                    // run from x 10 to x 18 gives an 8 pixel wide character.
                    fontImages[count] = createSubImage(pixels, lastx, 0, x - lastx, imgSize.y - 1, imgSize.x);
                    count++;
                    lastx = x; lastbg = bgCol;
                }
            }
        }
    }

  /**
   * Width and height of img as a Point, x holding the width.
   */
  public Point getImageSize(Image img) {
        return new Point(img.getWidth(null), img.getHeight(null));
    }

    /**
     * Copies the width by height block at (x, y) into a new array row by row; returns null if the
     * grab fails or is interrupted.
     */
    public int[] grabPixels(Image img, int x, int y, int width, int height) {
        int pixels[] = new int[width * height];
        PixelGrabber pg = new PixelGrabber(img, x, y, width, height, pixels, 0, width);
        try {
            if (!pg.grabPixels() ) {
                return null;
            }
        } catch (InterruptedException ie) {
            return null;
        }
        return pixels;
    }

    /**
     * Image over part of pixels: the region starts at index y * stride + x and each row advances
     * stride entries.
     */
    private Image createSubImage(int pixels[], int x, int y, int width, int height, int stride) {
        return createImage(new MemoryImageSource(width, height, pixels, y * stride + x, stride));
    }

    // draw text with the bitmap font; unknown characters advance by charpace
    private void drawText(Graphics g, String str, int x, int y, boolean left,int charpace) {
        // Draws str with the bitmap font. A first pass sums glyph widths, using charpace for
        // characters missing from FONT_CHARS, to centre the text on x unless left is true; y is
        // the text's vertical centre.
        int strLen = str.length(), linex = x, width = 0;
        String lineBreak = EMPTY_STRING;
        Point imgSize;
        int index = -1;
        for (int k = 0; k < strLen; k++) {
            String ch = str.substring(k, k + 1);
            index = FONT_CHARS.indexOf(ch);
            if (index < 0) { width += charpace; } else { width += (getImageSize(fontImages[index])).x; }
        }
        if (!left) { linex -= width / 2; }

        for (int k = 0; k < strLen; k++) {
            String ch = str.substring(k, k + 1);
            if ((index = FONT_CHARS.indexOf(ch)) < 0) {
                linex += charpace;
            } else {
                imgSize = getImageSize(fontImages[index]);
                // Each glyph is raised by half its height so y marks its middle.
                g.drawImage(fontImages[index], linex, y - imgSize.y / 2, null);
                linex += imgSize.x;
            }
        }
    }

    // PAINT THE SCORE
    private void drawScore() {

        // Score label and value, centred at x 112, left of the high score.
        switch(language) {
            case NORWEGIAN_NYNORSK:
                textThs = "POENG";
                break;
            default:
                textThs = "SCORE";
                break;
        }

        drawText(backbufferGraphics, textThs, 112, 12, false, 8);

        drawText(backbufferGraphics, "" + sessionplayerScore, 112, 30, false, 8);

    }

    /**
     * Reads applet parameters through console and fixes the high score paths and the licence host
     * list.
     */
    private void loadSettings() {

        // DEV_MODE is read first because readLanguage and later steps log only when it is set.
        DEV_MODE = console.hasParameter("DEVMODE","1");

        console.setDebugEnabled(DEV_MODE);

        console.showFps = false;
        console.setLogEnabled(false);

        // Texts are set as soon as the language is known; setLanguageStrings also sets gameName
        // and the default playerName.
        language = readLanguage();
        setLanguageStrings();

        CHEAT_MODE = console.hasParameter("CHEATMODE","1");

        WEB_SERVE = console.hasParameter("WEBSERVE","1");

        // skip straight to the high score entry
        skipGame = console.hasParameter("SKIPGAME","1");

        // FORCESCORE: BEST stores -69, a number is parsed, and anything else logs the parse error
        // and keeps -1.
        FORCE_SCORE = -1;
        String force = console.getParameter("FORCESCORE");
        if (!console.isEmpty(force)) {
            if (force.equalsIgnoreCase("BEST")) {
                FORCE_SCORE = -69; // beat the best all-time score
            } else {
                try {
                    FORCE_SCORE = Long.parseLong(force);
                } catch (Exception e) {
                    console.printMessage(e.toString());
                }
            }

        }

        // HIGH SCORE SERVER
        SERVER = null;
        // SERVER stays null here; saveHighScore and saveTodayHighScore pass it to post, and
        // loadHighScores to rollover.
        HI_PERL_PATH = "/cgi-bin/jeghitable.pl";
        HI_ROLLOVER_PATH = "/cgi-bin/jeghitablerollover.pl";
        HI_DATA_PATH = "../htdocs/studiogames/renvalin/";
        BASE_FILE_NAME = "renvalin";

        // Comma-separated host list that run passes to console.checkLicense.
        ALLOWED_HOSTS = "192.168.0.163,e:/source/,studio.example,studiogames.example";
    }

    /**
     * LANGUAGE parameter as a number; a missing, unparsable or rejected value falls back to
     * STRING_TABLE, 0.
     */
    private int readLanguage() {
        int current;
        current = 0;
        String languageString = getParameter("LANGUAGE");
        if(languageString != null) {
            try {
                current = Integer.parseInt(languageString);
            } catch(Exception e) {
                current = STRING_TABLE;
            }
        }
        if (!isValidLanguage(current)) { current = STRING_TABLE; }
        if (DEV_MODE == true) { console.printMessage("LANGUAGE=" + current); }
        return current;

    }

    /**
     * Accepts item only if it appears in the comma-separated list given to console, here the
     * literal "0".
     */
    private boolean isValidLanguage(int item) {
        int intsize = console.countTokens("0",",");
        for (int i = 0; i < intsize; i++) {
            int index = console.nthInt("0", "," , i);
            if (item == index) {
                return true;
            }
        }
        return false;
    }
    /**
     * Sets gameName, the loading and banner texts and the default player name; only
     * NORWEGIAN_NYNORSK has its own set.
     */
    private void setLanguageStrings() {
        switch(language) {
            case NORWEGIAN_NYNORSK:

               gameName = "Rex og Piratene";
               titlePrefix = "n_";

                textLoading = "Laster";
                textPreparing = "Forbereder";
                playerName = "SPILLER";
                textLevel = "NIV\u00c5";
                textLevelClear = "NIV\u00c5 FERDIG";
                textGetReady = "GJ\u00cfR KLAR!";
                textGameOver = "GAME OVER";
                textPaused = "PAUSE";

                break;
            default:

                gameName = "Renvalin";
                titlePrefix = "";

                textLoading = "Loading";
                textPreparing = "Chopping";
                playerName = "PLAYER";
                textLevel = "LEVEL";
                textLevelClear = "LEVEL CLEAR";
                textGetReady = "GET READY!";
                textGameOver = "GAME OVER";
                textPaused = "PAUSED";
				
                break;
        }
    }

    /**
     * Builds both tables with ten rows and default scores, centred on screen with headers in the
     * current language; only today's table gets a rollover setting. It relies on loadSettings for
     * the paths and language.
     */
    private void setupHighScores() {
        // Default scores as score and name pairs separated by |, from 1000 down to 100.
        String DEFAULT_HISCORE = "1000|AAA|900|BBB|800|CCC|700|DDD|600|EEE|500|FFF|400|GGG|300|HHH|200|III|100|JJJ";

        String basePath = HI_DATA_PATH + BASE_FILE_NAME;

        // File names built from HI_DATA_PATH and BASE_FILE_NAME, which loadSettings sets.
        String alltime = basePath + ".hi,"+basePath + ".def";
        String rollover = HI_DATA_PATH + "rollover.txt," + "24," + alltime;

        String inputHeaders;
        switch(language) {
            case NORWEGIAN_NYNORSK:
                inputHeaders = "PLASS|POENG|NAVN";
                break;
            default:
                inputHeaders = "RANK|SCORE|NAME";
                break;
        }

        // ONE ALL TIME TABLE AND ONE TODAY TABLE
        ats = console.createWidget(HIGH_SCORE_COUNT,true,16,DEFAULT_HISCORE);
        ats.setPosition(imageWidth/2,imageHeight/2);
        ats.parseHeaders(inputHeaders);

        ths = console.createWidget(HIGH_SCORE_COUNT,true,16,DEFAULT_HISCORE);
        ths.setPosition(imageWidth/2,imageHeight/2);

        String today        = basePath + "_today.hi,"+basePath + "_today.def";
        String rolloverName = HI_DATA_PATH + "rollover_today.txt," + "24," + today;
        // Today's table gets its rollover file list; loadHighScores calls rollover on it before
        // loading.
        ths.setRollover(HI_ROLLOVER_PATH, rolloverName);
        ths.parseHeaders(inputHeaders);
    }

    /**
     * Loads both tables, logging a failed load (or every load in DEV_MODE); returns true only if
     * both loaded.
     */
    private boolean loadHighScores() {
        boolean allTimeLoaded=false;
        boolean todayLoaded=false;
        String fileDef = BASE_FILE_NAME + ".hi";
        allTimeLoaded = ats.load(fileDef);
        if (DEV_MODE==true || allTimeLoaded==false) {
            console.printMessage("Load     : " + fileDef + " = " + allTimeLoaded);
        }

        // The displayed high score starts from the top all-time entry.
        starHIGHSCORE = ats.scoreAt(0);

        fileDef = BASE_FILE_NAME + "_today.hi";
        // Rollover runs before today's table is loaded.
        ths.rollover(SERVER);
        todayLoaded=ths.load(fileDef);
        if (DEV_MODE==true || todayLoaded==false) {
            console.printMessage("Load     : " + fileDef + " = " + todayLoaded);
        }

        return todayLoaded && allTimeLoaded; // both
    }

    /**
     * Inserts the final score under playerName into the all-time table, posts it with the data
     * path and returns insertScore's result.
     */
    private int saveHighScore() {
        ENTER_NAME_MODE = false;
        SHOW_NAME_ENTRY = false;
        String fileDef = BASE_FILE_NAME + ".hi";
        int last = ats.insertScore(sessionplayerScore, playerName);
        if (DEV_MODE==true) {
            console.printMessage("Saving hiscores to : " + fileDef);
            console.printMessage("SERVER = " + SERVER);
            console.printMessage("HI_PERL_PATH = " + HI_PERL_PATH);
            console.printMessage("HI_DATA_PATH + fileName = " + HI_DATA_PATH + fileDef);
        }
        ats.post(last,SERVER,HI_PERL_PATH,HI_DATA_PATH + fileDef);
        return last;
    }

    /**
     * Same for today's table, using the _today file name.
     */
    private int saveTodayHighScore() {
        ENTER_NAME_MODE = false;
        SHOW_NAME_ENTRY = false;
        String fileDef = BASE_FILE_NAME + "_today.hi";
        int last = ths.insertScore(sessionplayerScore, playerName);
        if (DEV_MODE==true) {
            console.printMessage("Saving hiscores to : " + fileDef);
            console.printMessage("SERVER = " + SERVER);
            console.printMessage("HI_PERL_PATH = " + HI_PERL_PATH);
            console.printMessage("HI_DATA_PATH + fileName = " + HI_DATA_PATH + fileDef);
        }

        ths.post(last,SERVER,HI_PERL_PATH,HI_DATA_PATH + fileDef);
        return last;
    }

    /**
     * Shorthands for setMusicOn; musicOn records the request even while musicOff keeps the clip
     * silent.
     */
    private void enableMusic() { setMusicOn(true); }

    private void disableMusic() { setMusicOn(false); }

    /**
     * Inclusive screen bounds, 0 to 336 by 0 to 432.
     */
    private boolean inBounds(int x, int y) {
        if (x < 0 || x > imageWidth || y < 0 || y > imageHeight) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cuts three 46 by 46 ring frames from shieldImage at x 0, 46 and 92.
     */
    private void loadImages() {
        powerupImages = new Image[3];
        for(int f = 0; f < 3; f++) {
            // cut the powerup frames from the shield image
            powerupImages[f] = console.createImageFrom(shieldImage, f*FPU_WIDTH, 0, FPU_WIDTH, FPU_HEIGHT);
        }
    }

    /**
     * Routes to the matching effect and plays the pickup sound when enabling.
     */
    private void setPickupEnabled(boolean enabled, int type) {
        switch(type) {
            case SHIELD:
                setShieldEnabled(enabled);
                break;
            case SECONDARY:
                setSecondaryEnabled(enabled);
				break;
            default:
                if(DEV_MODE==true) { console.printMessage("unknown type=" + type + " in PlayerEnablePickup()"); }
                break;
        }
        if(enabled) playSound(PICKUP_OCCURED);
    }

    // SHIELD
    private void setShieldEnabled(boolean enabled) {
        shieldEnabled = enabled;
    }

    /**
     * Enabling sets the charge from RandomUtil.clamp with 100 - 5 * currentLevel and bounds 30 and
     * 100 (level 4 passes 80); disabling sets -1.
     */
    private void setSecondaryEnabled(boolean enabled) {
        if (enabled) {
            secondaryLife = RandomUtil.clamp(100-currentLevel*5, 30, 100);
        } else {
            secondaryLife=-1;
        }
        secondaryEnabled=enabled;
    }

    /**
     * Starts a pickup at the top of the screen at x RandomUtil.randomInt(24, 312); SHIELD falls as
     * the shield overlay image and SECONDARY as the first ring frame.
     */
    private void firePowerUpStart(int type) {
        firePowerUpX = RandomUtil.randomInt(24,SCREEN_WIDTH-24);
        firePowerUpY = 0;
        firePowerUpOnScreen = true;
        firePowerUpType = type;
        switch(type) {
            case SHIELD:
                firePowerUpDrawImage = playerWithShieldImage;
                break;
            case SECONDARY:
                firePowerUpDrawImage = powerupImages[0];
				break;
            default:
                if(DEV_MODE==true) {
                    console.printMessage("unkown type=" + type + " in PickupSet()");
				}
                break;
        }
    }

    private void dropPickup(int type) {
        firePowerUpStart(type);
    }

    /**
     * Removes the pickup; the looping sound is stopped only if one was on screen.
     */
    private void clearPickup() {
        if (firePowerUpOnScreen) {
            stopSound(PICKUP_ON_SCREEN);
        }
        firePowerUpOnScreen = false;
        firePowerUpX = -1;
        firePowerUpY = -1;
        firePowerUpType = -1;
        firePowerUpDrawImage = null;
    }

    /**
     * Applies a music request: off stops the clip; on loops it, or stops it when musicOff is set.
     * The request is stored in musicOn either way so the M key can apply it again.
     */
    private void setMusicOn(boolean turnItOn) {
        if(sounds[MUSIC] == null) {
            return;
        }
        if(!turnItOn) {
            sounds[MUSIC].stop();
        } else {
            if(musicOff) {
                sounds[MUSIC].stop();
            } else {
                sounds[MUSIC].loop();
            }
        }
        musicOn = turnItOn;
    }

    /**
     * Draws the music and effect icons at (10, 10) and (30, 10), showing play or mute by the
     * player's toggles; nothing before setup ends or without a licence.
     */
    private void drawSoundIcons(Graphics g) {
        if(musicOnIconImage == null || musicOffIconImage == null || soundOnIconImage == null || soundOffIconImage == null || loadingDone==false || LICENSED==false) {
            return;
        }
        Image musicImage = musicOff ? musicOffIconImage : musicOnIconImage;
        Image soundImage = soundEffectsOff ? soundOffIconImage : soundOnIconImage;

        g.drawImage(musicImage, 10, 10, null);
        g.drawImage(soundImage, 30, 10, null);
    }

    // EVENT HANDLER METHOD
    public boolean keyDown(Event e, int key) {
        // Outside name entry, passes the key to console and sets flags: space sets startGame, the
        // arrows start movement. During name entry keys are ignored here and handled in keyUp.
        if(ENTER_NAME_MODE == false) {

            if(console != null) {
                console.keyDown(key);
            }

            switch(key) {
                // 32 is the space key.
                case 32:
                    startGame = true;
                    break;
                case Event.LEFT:
                    left1 = true;
                    break;
                case Event.RIGHT:
                    right1 = true;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Outside name entry, releases clear space and the arrows and P sets pauseKeyDown; during name
     * entry every released key goes to thisTable. The M and S toggles act only outside name entry.
     */
    public boolean keyUp(Event e, int key) {
        if(ENTER_NAME_MODE == false && SHOW_NAME_ENTRY == false) {

            if(console != null) {
                console.keyUp(key);
            }

            switch(key) {
                case 32:
                    startGame = false;
                    break;
               case 80: //P
               case 112: //p
                    pauseKeyDown = true;
                    break;
               case Event.LEFT:
                    left1 = false;
                    break;
               case Event.RIGHT:
                    right1 = false;
                    break;
               default:
                    break;
            }
        } else {

                // Typing into the table is driven by key releases.
                thisTable.handleKey(key);
        }

        // m toggles the music
        if((key == 109) || (key == 77)) {
            // Flips musicOff and applies the current request again, so music stops or restarts at
            // once.
            if(ENTER_NAME_MODE == false && SHOW_NAME_ENTRY == false) {
                musicOff = !musicOff;
                setMusicOn(musicOn);
            }
        }
        // s toggles the sound effects
        if((key == 115) || (key == 83)) {
            if(ENTER_NAME_MODE == false && SHOW_NAME_ENTRY == false) {
                soundEffectsOff = !soundEffectsOff;
                // Keeps the looping pickup sound in step with the new setting.
                if (firePowerUpOnScreen) {
                    if (soundEffectsOff) {
                        stopSound(PICKUP_ON_SCREEN);
                    } else {
                        loopSound(PICKUP_ON_SCREEN);
                    }
                }
            }
        }
        return true;

    }

}
