/*
 * Runs the whole game on one full-screen canvas: start allocates the actor pool and back buffers
 * and launches run, which calls repaint and serviceRepaints about every 80 ms, so paint is the
 * frame step for both logic and drawing. Each paint takes one key snapshot queued by keyPressed
 * and keyReleased, derives held, pressed and tapped masks, then runs the branch for gameState,
 * while setState switches screens and resets the per-screen counters. Level play reads stage
 * chunks from resources into tile layers and an object table, keeps up to 30 Actor shells on
 * linked active and free lists, gives objects actors as they enter the camera box, and draws the
 * tile layers into a wrapping 256x320 back buffer that is redrawn only where the view moved.
 * Progress and high scores live in record 1 of the "Level" record store, and music plays as MIDI
 * through a media Player.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Wraps the Graphics passed to the current paint call; paint replaces it every frame, so it is
     * valid only for that frame's drawing.
     */
    public static DirectGraphics directGraphics;

    /**
     * DirectGraphics view of tileGraphics, used by redrawTiles to draw horizontally mirrored tiles
     * into the 16x16 tileImage, which the plain Graphics cannot flip.
     */
    private static DirectGraphics offscreenDirect;
    private static Graphics tileGraphics;
    /**
     * 16x16 scratch image created in start; each tile is drawn here first and then copied into the
     * back buffer.
     */
    private static Image tileImage;
    /**
     * Key masks of the hidden sequence on the main menu: two presses of mask 1, then two of mask
     * 8. secretStep counts how many have matched.
     */
    private int[] secretKeys = {1, 1, 8, 8};
    /**
     * Index into secretKeys of the next expected press; state 7 resets it to 0 on any other new
     * press and after the fourth match.
     */
    private static int secretStep;

    /**
     * While set, updateCamera follows groupActor instead of the player and updateLevel lets
     * scripted group members run updateScripted; the end of a group and the closing of a dialog
     * clear it.
     */
    static boolean sceneRunning;

    /**
     * The two tileset images of the current level, one per drawn layer; loadProgress loads them
     * when null and releaseLevelAssets(true) drops them.
     */
    private static Image[] levelTiles;
    /**
     * Tileset paths, two per level: level n uses entries 2n and 2n+1, so level 3 loads the seventh
     * and eighth.
     */
    private static String[] levelTileNames = {
        "/t11.png", "/t12.png",
        "/t21.png", "/t22.png",
        "/t31.png", "/t32.png",
        "/t41.png", "/t42.png",
        "/t51.png", "/t52.png",
        "/t61.png", "/t62.png",
        "/wl.png"
    };
    /**
     * Image paths indexed like spriteImages; loadProgress and the stage change in state 38 load
     * and drop single entries per level and per stageChunk.
     */
    private static String[] spriteNames = {
        "/ra.png", "/st.png", "/tr.png", "/hh.png", "/wr.png", "/fa.png",
        "/so.png", "/ma.png", "/or.png", "/st2.png", "/st5.png", "/st3.png",
        "/st4.png", "/ro.png", "/rock.png", "/or_01.png"
    };
    static Image[] spriteImages = new Image[16];
    private static Effect[] effects = new Effect[16];
    /**
     * Two images for bitmap text: drawText puts index 1 into sprites[15] when its color argument
     * is 1, else index 0.
     */
    private static Image[] buttonImages = new Image[2];
    private static Image[] arrowImages = new Image[2];
    
    /**
     * Sprite definitions parsed from the /a resource in state 1; entries whose flag byte has bit 7
     * set share the object of an earlier entry instead of holding their own.
     */
    static Sprite[] sprites;
    /**
     * Bytes of the current stage's object chunk, filled by loadObjects; parseLevelData walks it
     * and chunkOffsets keeps where each object's record begins.
     */
    static byte[] levelData;
    /**
     * Byte offset in levelData of each object's record, pointing at its 2-byte length field.
     */
    static int[] chunkOffsets;
    static short[] objectBounds; // x1, y1, x2, y2 for each object
    
    private static int spriteCount;
    private static Image[] titleImages;
    private static Image logoImage;
    private static Image[] valueImages;
    /**
     * Distance from the right edge at which titleImages[12] is drawn on the framed screens.
     */
    private static int hudOffset = 94;
    /**
     * Request valueImages[0] or [1] during play; state 10 clears both when flashTimer reaches 24.
     */
    static boolean flashA, flashB;
    private static boolean flashOn;
    private static int flashTimer = 0;
    /**
     * Save record layout: byte 0 is levelUnlocked, bytes 1 to 30 are five decimal digits for each
     * of the six scores.
     */
    private static byte[] saveBuffer = new byte[31];
    /**
     * Number of levels selectable in the level menu, since drawLevelMenu passes it to navigate; it
     * starts at 1 and the result screen raises it.
     */
    private static int levelUnlocked = 1;
    private static int totalScore;
    /**
     * Six saved scores; index 5 receives the running total of the current game, and the high score
     * screen sorts the array in place and shows the first five.
     */
    private static int[] highScores = new int[6];
    /**
     * Digit scratch for save and load: score i occupies entries 5i to 5i+4, most significant
     * first.
     */
    private static int[] scoreDigits = new int[30];
    
    /**
     * Fixed pool of 30 Actor shells allocated in start; activateActor binds an actor to a free
     * shell and deactivateActor hands the shell back.
     */
    static Actor[] actors;
    /**
     * Next link for each shell; the same array threads both the active list from activeHead and
     * the free list from freeHead, so a shell is in one list at a time, and -1 ends a list.
     */
    static short[] actorNext;
    /**
     * Previous link for each shell, -1 at a list head; it lets deactivateActor unlink a shell from
     * the middle of the active list without a walk.
     */
    private static short[] actorPrev;
    static int activeHead;  // start of the active links
    private static int freeHead; // start of the free links
    /**
     * Per-frame draw order: drawLevel rebuilds it on each call as a list sorted by posY, kept
     * apart from actorNext so the update order is untouched.
     */
    private static short[] sortNext;
    /**
     * Shared list cursor: updateLevel saves the next shell here before updating an actor, because
     * an update that deactivates the actor rewrites actorNext for that shell; drawLevel reuses it
     * for the sorted walk.
     */
    private static int iterNext;
    /**
     * Current id for an actor with no level object in each shell. It starts at -slot-64 and drops
     * by 64 on each release, so negating the id and masking with 0x3f still gives the slot while
     * an id from an earlier use no longer matches. Slot 5 goes from -69 to -133; 69 & 63 and 133 &
     * 63 are both 5.
     */
    private static int[] actorIds;
    private static int activeCount; // # of active actors
    
    /**
     * Layers in a stage file; redrawTiles draws layers 0 and 1, and layer 2 is read only by
     * tileAt.
     */
    private static int layerCount = 3;
    private static int[] layerCols, layerRows;
    /**
     * Row-major tile bytes per layer, at index row * cols + column.
     */
    private static byte[][] layerTiles;
    private static int[] layerPixelW, layerPixelH; // layer width/height in pixels
    /**
     * When false, drawLevel fills the view black instead of copying the back buffer.
     */
    private static boolean drawBackground = true;
    /**
     * Forces the next redrawViewport to redraw its whole tile range; set when a stage is reset and
     * when the debug camera slide ends.
     */
    private static boolean scrollDirty;
    /**
     * Tile range last drawn into the back buffer; redrawViewport compares it with the new range to
     * draw only the columns and rows that came into view.
     */
    private static int tileLeft, tileRight, tileTop, tileBottom;
    
    /**
     * Back buffer size in pixels, 256x320, set in start. Tiles are stored at their world position
     * modulo this size, so the buffer wraps in both directions.
     */
    private static int viewW, viewH;
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Columns of 16-pixel tiles in each tileset image, image width / 16; a tileset 128 pixels wide
     * gives 8.
     */
    private static int[] tileCols;
    
    /**
     * True only while redrawTiles draws a layer-0 tile; drawSprite checks it to send unflipped
     * images through its plain Graphics fallback.
     */
    private static boolean drawingSprite = false;
    
    /**
     * Number of scripted groups in the stage, read from the end of levelData.
     */
    private static int groupCount;
    /**
     * Per group, the phase count at which the group ends.
     */
    private static short[] groupPhases;
    /**
     * Per group, the member count; the group's rows in groupMembers and groupFrames have this many
     * entries.
     */
    private static byte[] groupSizes;
    /**
     * Per group, the object id of each member.
     */
    private static short[][] groupMembers;
    /**
     * Per group and member, the 8-byte frame entries copied from levelData; the end of a group
     * places the player from the last entry.
     */
    static byte[][][] groupFrames;
    
    /**
     * Index of the running group, -1 when none. updateLevel sets up a group whose groupPhase is
     * still -1 and clears both when groupPhase reaches the group's entry in groupPhases.
     */
    static int activeGroup;
    /**
     * -1 before setup, 1 right after setup, then one more each frame.
     */
    static int groupPhase;
    /**
     * Counts up by 3 per frame of a running group, starting from 3 after setup.
     */
    static int groupTick;
    /**
     * Object index whose actor is released when the running group ends; -1 when none.
     */
    static int groupTrigger;
    /**
     * Actor the camera follows while sceneRunning; updateLevel also claims camera focus on it at
     * priority -5 while the group is active.
     */
    static Actor groupActor;
    /**
     * True from group setup until its end; while it and sceneRunning are both set, input is wiped
     * each frame.
     */
    private static boolean groupActive;
    
    private static int focusX, focusY; // requested camera focus position
    /**
     * Priority of the current focus claim. Each updateCamera resets it to 0 and the focus to -1,
     * so a claim lasts one frame; updateLevel's claim at -5 replaces only a higher value, and a
     * negative value makes updateCamera aim at focusX and focusY instead of the followed actor.
     */
    private static int focusPriorityX, focusPriorityY;
    /**
     * Screen-center bounds for the camera; when the center passes camBottomLimit or camRightLimit
     * the camera is held at it for that frame and that limit is reset to Integer.MAX_VALUE.
     */
    private static int camTopLimit, camBottomLimit, camLeftLimit, camRightLimit;
    static int cameraX, cameraY;
    /**
     * Camera step per frame in smooth mode, averaged with the remaining error each frame.
     */
    private static int camVelX, camVelY;
    /**
     * Camera rectangle in pixels as x1, y1, x2, y2, tested against object bounds to decide which
     * objects get actors.
     */
    private static short[] viewBox = new short[4];
    /**
     * Screen center in world pixels, set from the camera at the end of each updateCamera; the
     * debug states move it directly.
     */
    private static int centerX, centerY;
    /**
     * Left scroll bound in 8-bit fixed point; in normal play updateCamera keeps the target from
     * going left of it.
     */
    static int scrollMinX;
    /**
     * World x at which horizontal scrolling stops; 0 turns the stop off.
     */
    static int lockX;
    private static int lastCamX; // previous cameraX, used for locking the camera
    private static boolean noSlide = false;
    private static int objectCount;
    static int[] objectFlags; // flags for each object
    /**
     * Current level, 0 to 5; it picks tilesets, sprite images, level strings and stats, and
     * startWipe advances it.
     */
    private static int levelIndex;
    /**
     * Stage within the current level, compared with levelSteps; it also selects the chunk of the
     * level's tile file.
     */
    private static int stageIndex;
    
    private static short[] actorForObject; // actor shell index for each object
    private static int frameCounter;
    
    /**
     * Set by the main menu's hidden key sequence; the menu then opens the level list unless
     * handleSelect changed state first, because setState clears it.
     */
    private static boolean waitingNext = false;
    /**
     * Object index to activate even when out of view, unless its flag 0x400 is set; -1 for none,
     * and reset when a group ends.
     */
    static int pendingSlot = -1;
    /**
     * Screen shake: while shaking, shakeDir flips sign and is added to cameraY each frame until
     * shakeCount drops below 0.
     */
    private static boolean shaking = false;
    private static int shakeCount = 0;
    private static int shakeDir = 4;
    /**
     * Ends the run loop, which then calls quitGame.
     */
    static boolean quitFlag;
    private static long frameStart; // mark the start time of the current frame
    /**
     * Health bar length in pixels, health / 5.
     */
    private static int barWidth;
    
    /**
     * While set, drawMessage shows the dialog box during play and the pause key is ignored.
     */
    static boolean dialogOpen;

    /**
     * It also serves as the loading bar width in state 9 and as the step selector in loadProgress;
     * setState resets it to 0.
     */
    private static int levelCounter = 0; // loading progress
    /**
     * Screen selector for paint; it is changed through setState, which also resets the per-screen
     * counters.
     */
    static int gameState;
    /**
     * State that the back key in handleSelect returns to; screens that can be entered from play or
     * from the menu also use it to pick their layout.
     */
    private static int returnState;
    /**
     * Frames spent in the current state; paint adds one only when the state did not change during
     * the frame, so a new state starts its count at 0.
     */
    private static int stateTicks = 0;
    static Graphics currentGraphics;
    
    /**
     * Time of the previous paint end, used for the fps figure.
     */
    private static long frameTime;
    private static int fpsCounter = 0;
    private static int fps = 0;
    private static long updateMs, drawMs; // profiling timestamps
    /**
     * Start time of the level in ms; startWipe turns it into the elapsed ms when the level ends,
     * which the result screen scores.
     */
    private static long levelStartMs;
    /**
     * Score of the finished level, computed each frame on the result screen and added to
     * totalScore when it is confirmed.
     */
    private static int scoreRaw;
    /**
     * Help page shown in state 29, 0 or 1.
     */
    private static int helpPage;
    /**
     * Presses counted while a dialog is open.
     */
    private static int dialogTimer;
    
    /**
     * String index that drawMessage shows during play.
     */
    static int dialogTextIndex;
    /**
     * Presses the open dialog needs before it closes, passed to drawMessage as maxTicks.
     */
    static int dialogPresses;
    
    /**
     * y of the first credit line; it drops 2 pixels every 100 ms and returns to 240 once the last
     * line reaches y 50.
     */
    private static int creditY = 240;
    private static long creditTime = 0L;
    /**
     * Credit text drawn 30 pixels apart in state 43.
     */
    private static String[] creditLines = {"\u5730\u4e0b\u4f26\u6566,\u4e0e\u4f26\u6566\u76f8",
            "\u5e73\u884c\u7684\u4e16\u754c;\u8fd9\u91cc\u6709\u7740",
            "\u6076\u9b54\u4e0e\u5929\u4f7f,\u6076\u4eba\u4e0e\u5723",
            "\u4eba,\u8fd9\u91cc\u65e2\u6709\u6700\u73b0\u4ee3\u5316",
            "\u7684\u4ea4\u901a\u5de5\u5177,\u4e5f\u6709\u6700\u4e3a",
            "\u53e4\u8001\u7684\u6076\u9b54\u8bc5\u5492;", "\u8fd9\u91cc\u6709\u7eb5\u6a2a\u4ea4\u9519\u7684",
            "\u5730\u4e0b\u94c1\u8def\u7f51\uff0c\u4e0b\u6c34\u9053\uff0c",
            "\u72ed\u7a84\u7684\u8857\u533a\uff0c\u5e9f\u65e7\u7684",
            "\u5de5\u5382\u4ee5\u53ca\u795e\u79d8\u7684\u6559\u5802\uff1b",
            "\u8fd9\u91cc\u662f\u8fde\u63a5\u4eba\u95f4\u4e0e\u5730\u72f1",
            "\u7684\u67a2\u7ebd\uff0c\u4e5f\u662f\u4eba\u7c7b\u62b5\u6297",
            "\u5730\u72f1\u6076\u9b54\u7684\u6700\u540e\u7684\u9632\u7ebf",
            "\u800c\u73b0\u5728\uff0c\u8fd9\u91cc\u6b63\u906d\u53d7\u7740",
            "\u6765\u81ea\u5730\u72f1\u6076\u9b54\u7684\u4fb5\u88ad\uff0c",
            "\u4e00\u65e6\u8fd9\u4e2a\u57ce\u5e02\u88ab\u6bc1\u706d\uff0c",
            "\u4eba\u7c7b\u4e5f\u5c06\u8d70\u5411\u706d\u4ea1\u3002",
            "\u4f60\uff0c\u83ab\u83f2\u65af\uff0c\u4e00\u4e2a\u4f26\u6566",
            "\u7684\u5c0f\u4eba\u7269\uff0c\u5728\u65e0\u610f\u4e2d",
            "\u6765\u5230\u4e86\u8fd9\u4e2a\u4e16\u754c..."};
    
    /**
     * Height of each of the 12 black bands of the stage-change wipe: 26 covers the view, 0 hides
     * the bands.
     */
    private static int wipeHeight;
    /**
     * Set when the band animation reaches its end.
     */
    private static boolean wipeDone;
    /**
     * Set by startWipe when the finished stage was the last of its level.
     */
    private static boolean levelFinished;
    /**
     * Set by startWipe after the sixth level; the result screen then goes to the ending instead of
     * the next level.
     */
    private static boolean gameCompleted;
    /**
     * Width of the iris bars; stepWipe grows or shrinks it by 6 each frame.
     */
    private static int wipeStep;
    private static int wipeTop;
    private static int wipeLeft;
    private static int wipeRight;
    private static int wipeBottom;
    /**
     * Largest of the four distances startWipe measures from the player; the closing iris ends when
     * wipeStep reaches it.
     */
    private static int wipeRadius;
    
    /**
     * Sprite whose glyph table and image draw bitmap text; drawText sets it to sprites[15].
     */
    private static Sprite fontSprite;
    /**
     * Style argument of the current drawText call; it picks the font size and offsets bitmap glyph
     * numbers by style * charsetLength.
     */
    private static int fontStyle;
    private static Font fontLarge = Font.getDefaultFont();
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static Font fontCurrent;
    /**
     * Length of the bitmap charset string that drawText also searches; glyph numbers for style s
     * start at s * charsetLength.
     */
    private static int charsetLength = "继续游戏新的冒险设置操作帮助排行榜关于退出主菜单声音开关连击".length();
    /**
     * True when drawText uses the system font, false for bitmap glyphs.
     */
    private static boolean useFontRender;
    /**
     * Glyph number for each character of the line being drawn, indexed from the line start;
     * charMissing is indexed by position in the whole text. Both hold 800 entries.
     */
    private static short[] charPos = new short[800];
    private static boolean[] charMissing = new boolean[800];
    
    /**
     * Main menu entries as string indexes; handleSelect uses the same numbers as action codes.
     */
    private static int[] menuMain = {44, 45, 52, 46, 47, 48, 49};
    private static int[] menuSettings = {16, 52, 18, 19, 20, 21};
    /**
     * Level names as string indexes, one per level.
     */
    private static int[] menuLevels = {29, 30, 31, 32, 33, 34};
    private static int[] menuExtra = {50, 51};
    private static int[] menuSingle = {56};
    private static int[] menuHighScores = {61, 62, 63, 64, 65};
    /**
     * Selected row of the current menu; setState resets it to 0.
     */
    private static int menuIndex;
    /**
     * Rows drawn by the level menu.
     */
    private static int menuCount = 6;
    private static boolean musicOn;
    /**
     * Vertical distance between menu rows in pixels.
     */
    private static int menuSpacing = 33;
    /**
     * Added to the screen center to give the x of menu titles and items.
     */
    private static int menuItemSpacing = 14;
    
    /**
     * Key mask of the current frame's snapshot.
     */
    private static int keysHeld;
    /**
     * Bits down in this frame but not in the previous one, so a held key counts once.
     */
    static int keysPressed;
    /**
     * Press mask repeated within 4 frames of the same press, set for one frame.
     */
    private static int keysTapped;
    /**
     * Previous press mask for tap detection, cleared after a tap.
     */
    private static int lastKeys;
    private static int tapCounter;
    /**
     * Live key mask kept by the key callbacks; each change is also queued.
     */
    private static int keyState;
    /**
     * Ring buffer of key snapshots that paint reads one per frame; one slot stays empty to tell
     * full from empty, so it holds at most 5.
     */
    private static int[] keyQueue = new int[6];
    private static int queueHead;
    private static int queueTail;
    private static boolean pauseFlag = false;
    
    private static byte[] levelSteps = {3, 3, 2, 3, 3, 2}; // stages per level
    /**
     * Global stage number across all levels, used as the chunk index in /c; it starts at the sum
     * of levelSteps before levelIndex and startWipe adds one per stage.
     */
    private static int stageChunk;
    /**
     * Chunk end offsets from the last openChunk, 4 bytes each; chunkSize reads it, so it must
     * follow openChunk on the same resource.
     */
    private static byte[] chunkTable;
    private static int chunkCount;
    /**
     * All UI text, loaded once from /s; menus and screens refer to it by index.
     */
    private static String[] strings;
    private static byte[] spriteFlags;
    private static Sound[] sounds;
    /**
     * Player for the loaded track; null after stopMusic closes it.
     */
    private static Player musicPlayer;
    private static int soundSlots = 8;
    /**
     * Track loaded into musicPlayer, -1 when none; levels 0 to 5 play tracks 1 to 6 and the menus
     * play 0.
     */
    static int currentTrack = -1;
    /**
     * Stream over /a, open only while state 1 parses sprites.
     */
    private static DataInputStream resourceStream;
    private static Random random = new Random();
    
    /**
     * Intro jingle, realized by loadSound1 and started once in state 46 if music is on.
     */
    private static Player introPlayer;
    /**
     * Resource folder prefix for the logo and intro images.
     */
    private String baseUrl;
    /**
     * Keeps the intro jingle from being started more than once.
     */
    private static boolean introPending = true;
    private Image mainLogo;
    private Image logoHeart;
    private Image logoRedHeart;
    private Image logoBanner;
    /**
     * Frame counter for the logo wait in state 45 and the intro length in state 46.
     */
    private static int introTimer = 0;
    private static boolean introDone = false;
    /**
     * Makes state 26 start or preload the menu track only on its first frame.
     */
    private static boolean firstPaint = true;
    private Image bgImage;
    private Image lastImage;
    private Image logo0;
    private Image logo1;
    /**
     * Six intro images; introPositions refers to them by index 0 to 5.
     */
    private Image[] logoPieces;
    /**
     * Frames of the intro so far: below 8 the pieces stand still, 8 to 10 they move down by
     * introOffsets, and from 12 each piece follows its introPositions row.
     */
    private static int introStep;
    /**
     * Downward offsets for intro frames 8, 9 and 10.
     */
    private static int[] introOffsets = {4, 8, 12};
    // per logo piece: {image index or -1, y offset} for each animation frame
    private static int[][][] introPositions = {
        {
            {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1},
            {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0},
            {-1, 1},
            {1, 14}, {1, 14}, {1, 14}, {1, 14}, {1, 14}, {1, 14}, {1, 14}
        },
        {
            {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0}, {4, 0},
            {0, 14}, {0, 14}, {0, 14}, {0, 14}, {0, 14}, {0, 14}, {0, 14}
        },
        {
            {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1}, {-1, 1},
            {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0},
            {4, 0}, {3, 0}, {5, 0}, {4, 0}, {3, 0}, {5, 0},
            {-1, 1},
            {2, 7}, {2, 7}, {2, 7}, {2, 7}
        }
    };
    /**
     * Current frame of each piece in introPositions; each stops at its last entry, so the final
     * pose holds until the intro ends.
     */
    private static int introIdxLeft;
    private static int introIdxMiddle;
    private static int introIdxRight;
    private Image soundAskImage;

    static {
        String[] tags = new String[1];
        tags[0] = "racoon";
    }

    /**
     * Reads record 1 of the "Level" store into levelUnlocked and highScores, rebuilding each score
     * from five digit bytes: 0,1,2,3,4 gives 1234. With no record yet, the scores are zeroed and
     * levelUnlocked keeps its value. An exception is printed and stops the read where it happened.
     * The store is closed in every case.
     */
    private static void loadHighScores() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("Level", true)).getNumRecords()
                    != 0) {
                // The whole record is read into saveBuffer, so a record longer than 31 bytes fails
                // here and the scores keep their values.
                store.getRecord(1, saveBuffer, 0);
                levelUnlocked = saveBuffer[0];

                for (int i = 0; i < scoreDigits.length; i++)
                    scoreDigits[i] = saveBuffer[i + 1];

                for (int i = 0; i < highScores.length; i++)
                    highScores[i] =
                            scoreDigits[i * 5] * 10000 + scoreDigits[i * 5 + 1] * 1000
                            + scoreDigits[i * 5 + 2] * 100 + scoreDigits[i * 5 + 3] * 10
                        + scoreDigits[i * 5 + 4];

                return;
            }

            
            for (int i = 0; i < 6; i++)
                highScores[i] = 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Writes levelUnlocked and the six scores to record 1 of the "Level" store, creating the store
     * when needed. Each score is split into five decimal digits, so 1234 gives 0, 1, 2, 3, 4; a
     * score of 123456 leaves 12 as the first digit, which loadHighScores multiplies back by 10000.
     * Failures are printed.
     */
    public static void saveHighScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("Level", true);

            int[] scores = highScores;
            
            saveBuffer[0] = (byte) levelUnlocked;

            for (int i = 0; i < scores.length; i++) {
                scoreDigits[i * 5] = scores[i] / 10000;
                scoreDigits[i * 5 + 1] =
                        (scores[i] - scoreDigits[i * 5] * 10000) / 1000;
                scoreDigits[i * 5 + 2] =
                        (scores[i] - scoreDigits[i * 5] * 10000
                        - scoreDigits[i * 5 + 1] * 1000) / 100;
                scoreDigits[i * 5 + 3] =
                        (scores[i] - scoreDigits[i * 5] * 10000
                        - scoreDigits[i * 5 + 1] * 1000
                        - scoreDigits[i * 5 + 2] * 100) / 10;
                scoreDigits[i * 5 + 4] =
                        scores[i] - scoreDigits[i * 5] * 10000
                        - scoreDigits[i * 5 + 1] * 1000
                            - scoreDigits[i * 5 + 2] * 100 - scoreDigits[i * 5 + 3] * 10;
            }

            for (int i = 0; i < scoreDigits.length; i++)
                saveBuffer[i + 1] = (byte) scoreDigits[i];

            // The first save adds the record, which takes id 1 in a new store; later saves
            // overwrite record 1, where loadHighScores reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(saveBuffer, 0, 31);
            } else {
                store.setRecord(1, saveBuffer, 0, 31);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Puts all 30 shells on the free list in order 0..29 and empties the active list. Shell
     * indexes held elsewhere become stale; resetLevel clears actorForObject after calling this.
     */
    private static void resetActors() {
        activeCount = 0;

        for (int i = 0; i < 30; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].slot = -1;
            actors[i].reset();
            actorIds[i] = -i - 64;
        }

        actorPrev[0] = -1;
        // The loop left actorNext[29] at 30; -1 ends the free list.
        actorNext[29] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /** Activate an actor by its ID, optionally forcing reload.
     *
     * @param actorId     Actor ID, or negative for an actor without a level object
     * @param force       If false, won't reload actors already active
     * @return The activated actor, or null if activation failed
     */
    static Actor activateActor(int actorId, boolean force) {
        short shell;
        // A negative freeHead means all 30 shells are in use, so nothing is activated.
        if ((shell = (short) freeHead) < 0)
            return null;

        // An object that already has a shell is skipped unless force is set, while objectless
        // actors with a negative id always take a new shell. Actor.claim can still refuse, which
        // leaves both lists unchanged.
        if ((actorId < 0 || force || actorForObject[actorId] < 0)
                && actors[shell].claim(shell, actorId)) {
            if (actorId >= 0)
                actorForObject[actorId] = shell;
            else
                actorId = actors[shell].actorId = actorIds[shell];

            // Pop the shell from the head of the free list.
            if ((freeHead = actorNext[shell]) >= 0)
                actorPrev[freeHead] = -1;

            // Push it on the front of the active list, so the newest actor is updated first.
            actorNext[shell] = (short) activeHead;
            if (activeHead >= 0)
                actorPrev[activeHead] = shell;
            activeHead = shell;
            activeCount++;

            // Only actors tied to a level object get onActivate.
            if (actorId >= 0)
                actors[shell].onActivate();

            return actors[shell];
        }
        return null;
    }
    
    /**
     * Releases the actor in shell slot if Actor.canRelease allows, returning it, or null when
     * refused. Its object mapping is cleared, or for an objectless actor the slot's id drops by 64
     * so old ids stop matching. The shell is unlinked from the active list and pushed on the front
     * of the free list, so the next activateActor reuses it first.
     */
    static Actor deactivateActor(int slot) {
        if (actors[slot].canRelease()) {
            int actorId;
            if ((actorId = actors[slot].actorId) >= 0) {
                actorForObject[actorId] = -1;
            } else {
                actorIds[slot] -= 64;
            }
            
            // Fix the predecessor's link, or move activeHead when the shell was the head.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                activeHead = actorNext[slot];
            }
            
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            
            actorPrev[slot] = -1;
            actorNext[slot] = (short) freeHead;
            
            if (freeHead >= 0)
                actorPrev[freeHead] = (short) slot;

            freeHead = slot;
            activeCount--;
            return actors[slot];
        }
        return null;
    }
    
    /**
     * Finds the actor for an id. A non-negative id is an object index looked up in actorForObject,
     * and an object with no actor is activated with force. A negative id names its slot in the low
     * 6 bits of its negation and matches only while it equals that slot's current id: -69 gives
     * slot 5, and after that shell is released -69 returns null.
     */
    private static Actor actorForId(int id) {
        int found;
        if (id >= 0) {
            found = actorForObject[id];
        } else {
            int slot = -id & 0x3f;
            found = id == actorIds[slot] ? slot : -1;
        }
        
        if (found < 0) {
            if (id >= 0) {
                return activateActor(id, true);
            }
            return null;
        }
        return actors[found];
    }

    /**
     * Brings the back buffer up to date for a camera at pixel (x, y). The view covers tiles x/16
     * to x/16+15 and y/16 to y/16+20. After scrollDirty the whole range is redrawn; otherwise only
     * the columns, then the rows, that entered are drawn, over the wrapped buffer cells of those
     * that left. Camera x moving from 200 to 232 shifts the left tile from 12 to 14, so columns 28
     * and 29 are drawn.
     */
    private static void redrawViewport(int x, int y) {
        boolean wasDirty = scrollDirty;
        scrollDirty = false;
        
        int newLeft;
        int newRight = (newLeft = x / 16) + 15;
        int newTop;
        int newBottom = (newTop = y / 16) + 20; // viewport size in tiles

        // The full redraw also stores the new range, so the passes below find nothing left to do.
        if (wasDirty) {
            redrawTiles(newLeft, newTop, newRight, newBottom);
            tileLeft = newLeft;
            tileTop = newTop;
            tileRight = newRight;
            tileBottom = newBottom;
        }

        if (tileLeft != newLeft || tileRight != newRight) {
            int from;
            int to;
            // Moving right draws from past the old right edge to the new one; moving left draws
            // from the new left edge up to the old one.
            if (tileLeft < newLeft) {
                from = tileRight + 1;
                to = newRight;
            } else {
                from = newLeft;
                to = tileLeft - 1;
            }
            redrawTiles(from, newTop, to, newBottom);
            tileLeft = newLeft;
            tileRight = newRight;
        }

        // Rows are done after columns and across the new column range, so the corner exposed by a
        // diagonal move is covered.
        if (tileTop != newTop || tileBottom != newBottom) {
            int from;
            int to;
            if (tileTop < newTop) {
                from = tileBottom + 1;
                to = newBottom;
            } else {
                from = newTop;
                to = tileTop - 1;
            }
            redrawTiles(newLeft, from, newRight, to);
            tileTop = newTop;
            tileBottom = newBottom;
        }
    }
    
    /**
     * Copies a w x h block of the back buffer from (srcX, srcY) to (dstX, dstY): the clip limits
     * drawing to the target block and the whole buffer is drawn shifted so the source point lands
     * on the target. Anchor 20 is TOP | LEFT.
     */
    private static void drawBuffer(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 20);
    }
    
    /**
     * Draws tile columns x0 to x1 and rows y0 to y1 of layers 0 and 1 into the back buffer, after
     * clamping the range to layer 0's grid. Tile (tx, ty) goes to pixel (16tx mod 256, 16ty mod
     * 320), so column 20 lands at x 64. A tile byte holds the tileset index in its low 7 bits and
     * a mirror flag in bit 7; index 127 draws nothing for that layer.
     */
    private static void redrawTiles(int x0, int y0, int x1, int y1) {
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 1;
        }
        if (x1 >= layerCols[0]) {
            x1 = layerCols[0] - 1;
        }
        if (y1 >= layerRows[0]) {
            y1 = layerRows[0] - 1;
        }

        int py = (y0 << 4) % viewH;
        
        for (int ty = y0; ty <= y1; ty++) {
            int px = (x0 << 4) % viewW;
            for (int tx = x0; tx <= x1; tx++) {
                // Each layer's tile is drawn into the 16x16 tileImage and then copied, because a
                // mirrored tile needs DirectGraphics. Layer 1 is drawn over what layer 0 left
                // there, so its transparent pixels show layer 0.
                backGraphics.setClip(px, py, 16, 16);
                for (int layer = 0; layer < layerCount - 1; layer++) {
                    if (layer != 2) { // skip collision layer
                        int index = layerCols[layer] * ty + tx;
                        int raw = layerTiles[layer][index] & 0xff;
                        int flip = 0;
                        int tileIdx;
                        // Index 11 in a tileset 8 tiles wide is row 1, column 3, so the source is
                        // (48, 16).
                        int srcY = (tileIdx = raw & 0x7f) / tileCols[layer] << 4;
                        int srcX = tileIdx % tileCols[layer] << 4;

                        if ((raw & 0x80) != 0) {
                            // Flipping mirrors the whole tileset, so the source column is
                            // counted from the right edge.
                            flip = DirectGraphics.FLIP_HORIZONTAL;
                            // In a 128-pixel tileset, source column 48 becomes 128 - 48 - 16 = 64
                            // after mirroring.
                            srcX = levelTiles[layer].getWidth() - srcX - 16;
                        }

                        if ((raw & 0x7f) != 127) {
                            // drawingSprite is raised only for layer 0, around both draws of the
                            // tile.
                            if (layer == 0) {
                                drawingSprite = true;
                            }

                            if (flip == 0) {
                                tileGraphics.drawImage(levelTiles[layer], -srcX, -srcY, 20);
                            } else {
                                offscreenDirect.drawImage(levelTiles[layer], -srcX, -srcY, 20, flip);
                            }
                            backGraphics.drawImage(tileImage, px, py, 20);
                            drawingSprite = false;
                        }
                    }
                }
                px += 16;
                // Wrap at the buffer width; tiles are whole and 256 is a multiple of 16, so px
                // wraps exactly to 0.
                if (px >= viewW) {
                    px -= viewW;
                }
            }
            py += 16;
            if (py >= viewH) {
                py -= viewH;
            }
        }
    }
    
    /** Return the group index that contains the given sprite,
     * or -1 if the sprite is not part of any group.
     */
    static int findObjectGroup(int objectId) {
        for (int g = 0; g < groupCount; g++) {
            for (int i = 0; i < groupSizes[g]; i++) {
                if (groupMembers[g][i] == objectId)
                    return g;
            }
        }
        return -1;
    }
    
    /**
     * Moves the camera (top-left corner, in pixels) toward its target. The target is the claimed
     * focus point if any, otherwise groupActor while sceneRunning, otherwise the player, shifted by
     * half the 240x320 screen. Actor positions are fixed point with 8 fraction bits.
     */
    static void updateCamera(boolean smooth) {
        int targetX;
        int targetY;
        
        if (sceneRunning) {
            targetX = focusPriorityX < 0 ? focusX : groupActor.posX >> 8;
            targetY = focusPriorityY < 0 ? focusY : groupActor.posY >> 8;
        } else {
            targetX = focusPriorityX < 0 ? focusX : Actor.player.posX >> 8;
            targetY = focusPriorityY < 0 ? focusY : Actor.player.posY >> 8;
        }

        // Shift from the followed point to the left edge of a view centered on it.
        targetX -= 120;
        
        if (!sceneRunning) {
            if (cameraX - (scrollMinX >> 8) > 100) {
                scrollMinX = cameraX - centerX << 8;
            }
            
            if (targetX < scrollMinX >> 8) {
                targetX = scrollMinX >> 8;
            }

        }
        
        // Keep the view inside layer 0: a level 100 tiles wide, 1600 pixels, caps targetX at 1359.
        if (targetX < 0)
            targetX = 0;
        if (targetX >= layerPixelW[0] - 240)
            targetX = (layerCols[0] << 4) - 240 - 1;
        
        targetY -= 160;
        if (targetY < 0)
            targetY = 0;
        if (targetY >= layerPixelH[0] - 320)
            targetY = (layerRows[0] << 4) - 320 - 1;
        
        // Smooth mode adds the error to the last step and takes a quarter: an error of 100 gives
        // steps of 25, 25 and then 18 as the error shrinks to 75 and 50. The horizontal step is
        // then clamped to 30 in play and 200 in scenes; the vertical step has no clamp.
        if (smooth) {
            camVelX = targetX - cameraX + camVelX; // accumulate position error
            camVelY = targetY - cameraY + camVelY;
            
            camVelX /= 4;
            camVelY /= 4;
            
            if (!sceneRunning) {
                if (camVelX < -30)
                    camVelX = -30;
                if (camVelX > 30)
                    camVelX = 30;

            } else {
                if (camVelX < -200)
                    camVelX = -200;
                if (camVelX > 200)
                    camVelX = 200;
            }
            
            cameraX += camVelX;
            cameraY += camVelY;
        } else {
            cameraX = targetX; // jump to target
            cameraY = targetY;
            camVelX = 0;
            camVelY = 0;
        }
        
        if (cameraY + 160 < 0) {
            cameraY = -160;
            camTopLimit = 0;
        }
        
        // Passing a limit holds the camera at it for this frame and then drops that limit, so each
        // limit set stops the camera once.
        if (cameraY + 160 > camBottomLimit) {
            cameraY = camBottomLimit - 160;
            camBottomLimit = Integer.MAX_VALUE;
        }
        
        if (cameraX + 120 < 0) {
            cameraX = -120;
            camLeftLimit = 0;
        }
        
        if (cameraX + 120 > camRightLimit) {
            cameraX = camRightLimit - 120;
            camRightLimit = Integer.MAX_VALUE;
        }
        
        if (shaking) {
            shaking = --shakeCount >= 0;
            shakeDir = -shakeDir;
            cameraY += shakeDir;
        }

        viewBox[0] = (short) cameraX;
        viewBox[1] = (short) cameraY;
        viewBox[2] = (short) (cameraX + 240);
        viewBox[3] = (short) (cameraY + 320);

        centerX = cameraX + 120;
        centerY = cameraY + 160;
        // Focus claims are cleared here, so anything that wants the camera must claim again each
        // frame before this runs.
        focusPriorityX = 0;
        focusPriorityY = 0;
        focusX = -1;
        focusY = -1;
        // With lockX set, once the view's right edge reaches lockX the camera stays where it was
        // last frame: lockX 1000 freezes it from cameraX 760 on. lastCamX is kept only in normal
        // play.
        if (!sceneRunning) {
            if (lockX != 0 && cameraX >= lockX - 240) {
                cameraX = lastCamX;
            }

            lastCamX = cameraX;
        }
    }

    /**
     * Prepares a freshly parsed stage. It empties the actor pool and group state and zeroes the
     * player timers and camera limits. It then runs one updateLevel so visible objects get actors
     * and the camera is placed before the first draw. objectCount and actorForObject of the new
     * stage must already be set.
     */
    private static void resetLevel() {
        scrollDirty = true;
        resetActors();
        Actor.player = null;
        frameCounter = 0;
        activeGroup = -1;
        groupPhase = -1;
        groupTrigger = -1;
        groupActor = null;
        groupActive = false;
        
        for (int i = 0; i < objectCount; i++)
            actorForObject[i] = -1;

        scrollMinX = 0;
        lockX = 0;
        cameraX = 0;
        Actor.invincibleTimer = 0;
        Actor.comboTimer = 0;
        Actor.comboCount = 0;
        Actor.attackTimer = 0;
        Actor.hurtTimer = 0;
        Actor.jumpTimer = 0;
        Actor.rageTimer = 0;
        Actor.actionTimer = 0;

        camTopLimit = 0;
        camBottomLimit = Integer.MAX_VALUE;
        camLeftLimit = 0;
        camRightLimit = Integer.MAX_VALUE;
        focusPriorityX = 0;
        focusPriorityY = 0;
        focusX = -1;
        focusY = -1;
        updateLevel();
        shaking = false;
    
        System.gc();
    }
    
    /**
     * Advances play by one frame: actors update, the running group advances, objects gain or lose
     * actors by visibility, then the camera moves and the back buffer catches up. The camera step
     * comes after the actors so it follows their new positions, and the viewport redraw comes
     * after the camera. resetLevel runs it once; state 10 and the debug slide state run it each
     * frame.
     */
    private static void updateLevel() {
        // During a running scene all key state and the queue are wiped, so input read later in the
        // frame is empty.
        if (sceneRunning && groupActive) {
            keysHeld = 0;
            keysPressed = 0;
            keysTapped = 0;
            lastKeys = 0;
            tapCounter = 0;
            keyState = 0;
            
            for (int i = 0; i < 6; i++)
                keyQueue[i] = 0;

            queueTail = 0;
            queueHead = 0;
        }
        
        for (int cur = activeHead; cur >= 0; cur = iterNext) {
            iterNext = actorNext[cur];
            Actor actor = actors[cur];

            // During a running scene, an actor that still holds a groupIndex moves only by script,
            // and only if its id is a member of the active group; every other actor runs its
            // normal update.
            if (sceneRunning && actor.groupIndex >= 0 && groupActive) {
                for (int i = 0; i < groupSizes[activeGroup]; i++) {
                    if (groupMembers[activeGroup][i] == actor.actorId)
                        actor.updateScripted();
                }
            } else {
                actor.update();
            }

        }
        
        if (activeGroup >= 0) {
            // groupPhase -1 marks a group not yet set up: every active actor's groupIndex is
            // cleared, then each member is found or activated, numbered, has stateTemp saved to
            // savedState and zeroed, and runs its first scripted step.
            if (groupPhase < 0) {
                for (int cur = activeHead; cur >= 0; cur = actorNext[cur])
                    actors[cur].groupIndex = -1;

                groupPhase = 0;
                groupTick = 0;
                
                for (int i = 0; i < groupSizes[activeGroup]; i++) {
                    Actor actor = actorForId(groupMembers[activeGroup][i]);
                    actor.groupIndex = i;
                    actor.groupTick = 0;
                    actor.savedState = actor.stateTemp;
                    actor.stateTemp = 0;
                    actor.updateScripted();
                }

                groupPhase = 1;
                groupTick = 3;
                groupActive = true;
            } else {
                // groupTick gains 3 per frame, and the group ends when groupPhase reaches its
                // groupPhases entry.
                groupTick += 3;
                
                // The group ends on the frame groupPhase reaches its groupPhases entry: with an
                // entry of 40 that is the 39th frame after setup, since setup leaves groupPhase at
                // 1. Each member then gets its saved stateTemp back.
                if (++groupPhase >= groupPhases[activeGroup]) {
                    for (int i = 0; i < groupSizes[activeGroup]; i++) {
                        Actor actor = actorForId(groupMembers[activeGroup][i]);
                        actor.stateTemp = actor.savedState;
                        actor.savedState = 0;
                        
                        if (actor == Actor.player) {
                            byte[] frames = groupFrames[activeGroup][i];
                            // The player is placed at the last 8-byte frame entry. With 24 bytes,
                            // the entry starts at 16, and x is read from bytes 19 and 20.
                            int last = frames.length / 8 - 1 << 3; // last entry offset in bytes

                            Actor.player.posX = combine(frames[last + 3], frames[last + 3 + 1]) << 8;
                            Actor.player.posY = combine(frames[last + 5], frames[last + 5 + 1]) << 8;
                        }
                    }

                    // Ending: the actor of groupTrigger is released and sceneRunning is cleared,
                    // handing input back.
                    activeGroup = -1;
                    groupPhase = -1;
                    
                    short shell;
                    // Release the trigger object's actor, if it has one.
                    if ((shell = actorForObject[groupTrigger]) >= 0)
                        deactivateActor(actors[shell].slot);

                    groupTrigger = -1;
                    groupActor = null;
                    groupActive = false;
                    sceneRunning = false;
                    pendingSlot = -1;
                }
            }
        }
        
        // Visibility pass over each object: one without an actor gets one when its bounds overlap
        // viewBox (or flag 0x10 is set) and none of flags 4, 0x400 and 0x20 is set, or when it is
        // pendingSlot without 0x400. One with an actor, flag 0x20 and not 0x10 is released and
        // reset if Actor.canRelease allows.
        for (int i = 0; i < objectCount; i++) {
            int flags = objectFlags[i];
            short shell;
            if ((shell = actorForObject[i]) < 0) {
                boolean inView = true;
                
                if ((flags & 0x10) == 0) { // bit 4 set = skip bounds check
                    short[] view = viewBox;
                    short[] box = Actor.bounds;
                    
                    box[0] = objectBounds[i << 2];
                    box[1] = objectBounds[(i << 2) + 1];
                    box[2] = objectBounds[(i << 2) + 2];
                    box[3] = objectBounds[(i << 2) + 3];
                    
                    // Standard AABB overlap test
                    inView = view[0] != view[2] && box[0] != box[2] && view[0] < box[2]
                            && view[2] > box[0] && view[1] < box[3] && view[3] > box[1];
                }
                
                // A zero-width box or view fails the test, so such an object gets an actor only
                // through flag 0x10 or pendingSlot.
                if (inView && (flags & 4) == 0 && (flags & 0x400) == 0 && (flags & 0x20) == 0) {
                    activateActor(i, false);
                } else if (pendingSlot == i && (flags & 0x400) == 0) {
                    activateActor(i, false);
                }
            } else {
                Actor actor;
                if ((flags & 0x10) == 0 && (flags & 0x20) != 0
                        && (actor = deactivateActor(shell)) != null)
                    actor.reset();
            }
        }
        
        // While a group runs, the camera is steered to groupActor with priority -5 unless a lower
        // claim already exists this frame.
        if (groupActor != null && groupActive) {
            int px = groupActor.posX >> 8;
            if (-5 < focusPriorityX) {
                focusPriorityX = -5;
                focusX = px;
            }
            
            int py = groupActor.posY >> 8;
            if (-5 < focusPriorityY) {
                focusPriorityY = -5;
                focusY = py;
            }
        }
        
        updateCamera(true); // smooth scrolling
        redrawViewport(cameraX, cameraY);
        frameCounter++;
    }
    
    /**
     * Draws one play frame: the wrapped back buffer copied to the screen in up to four pieces,
     * black bands with frame images over the top and bottom, then the active actors in posY order.
     * The buffer is read from 60 rows below cameraY.
     */
    private static void drawLevel(Graphics graphics) {
        int camY = cameraY + 60;
        if (!drawBackground) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            // Where the 240x320 window crosses a wrap edge, it is copied in pieces. viewW 256 and
            // cameraX 200 give x0 = 200 and x1 = 184: 56 columns from 200, then 184 from 0. viewH
            // equals the window height, so y1 always equals y0 and the vertical split is always
            // taken; at y0 = 0 its second piece is empty.
            int x0 = cameraX % viewW;
            int y0 = camY % viewH;
            int x1 = (cameraX + 240) % viewW;
            int y1 = (camY + 320) % viewH;
            
            if (x1 > x0) {
                if (y1 > y0) {
                    drawBuffer(graphics, x0, y0, 240, 320, 0, 0);
                } else {
                    drawBuffer(graphics, x0, y0, 240, 320 - y1, 0, 0);
                    drawBuffer(graphics, x0, 0, 240, y1, 0, 320 - y1);
                }
            } else {
                if (y1 > y0) {
                    drawBuffer(graphics, x0, y0, 240 - x1, 320, 0, 0);
                    drawBuffer(graphics, 0, y0, x1, 320, 240 - x1, 0);
                } else {
                    drawBuffer(graphics, x0, y0, 240 - x1, 320 - y1, 0, 0);
                    drawBuffer(graphics, x0, 0, 240 - x1, y1, 0, 320 - y1);
                    drawBuffer(graphics, 0, y0, x1, 320 - y1, 240 - x1, 0);
                    drawBuffer(graphics, 0, 0, x1, y1, 240 - x1, 320 - y1);
                }
            }
        }
        
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        // The bands cover y 0 to 69 and 261 to 319, leaving rows 70 to 260 of the level visible.
        graphics.fillRect(0, 0, 240, 70);
        graphics.fillRect(0, 261, 240, 59);
        graphics.drawImage(titleImages[14], 0, 49, 20);
        graphics.drawImage(titleImages[15], 120, 49, 20);
        graphics.drawImage(titleImages[14], 0, 261, 20);
        graphics.drawImage(titleImages[15], 120, 261, 20);
        int head = -1;
        
        // sort active actors by y so that lower ones are drawn on top
        for (int cur = activeHead; cur >= 0; cur = actorNext[cur]) {
            int posY;
            // Insertion into the list at head: the walk stops at the first actor whose posY is not
            // smaller, so a new actor goes before any with equal posY and is drawn beneath them.
            // Actors with negative posY are left out and not drawn.
            if ((posY = actors[cur].posY) >= 0) {
                int prev = head;
                int before = -1;
                while (prev >= 0 && actors[prev].posY < posY) {
                    before = prev;
                    prev = sortNext[prev];
                }
                
                if (before < 0) {
                    head = cur;
                } else {
                    sortNext[before] = (short) cur;
                }
                
                sortNext[cur] = (short) prev;
            }
        }
        
        iterNext = head;
        while (iterNext >= 0) {
            // Kinds 16 and 17 are skipped in this pass.
            if (actors[iterNext].kind != 16 && actors[iterNext].kind != 17) {
                actors[iterNext].draw(graphics);
            }
            iterNext = sortNext[iterNext];
        }
    }
    
    public static byte tileAt(int px, int py) { // return the tile type at fixed-point position (x, y)
        int tx;
        int ty;
        // A position exactly on a tile boundary counts as the tile to its left or above: x 32 px
        // is tile 1 and x 33 px is tile 2. Negative coordinates map to -1.
        if ((px >> 8) % 16 == 0) {
            tx = px < 0 ? -1 : (px >> 8) / 16 - 1;
        } else {
            tx = px < 0 ? -1 : (px >> 8) / 16;
        }

        if ((py >> 8) % 16 == 0) {
            ty = py < 0 ? -1 : (py >> 8) / 16 - 1;
        } else {
            ty = py < 0 ? -1 : (py >> 8) / 16;
        }

        int index;
        byte result;
        // Only layer 2 is read; anything outside its grid reports type 10.
        if ((index = tx >= 0 && tx < layerCols[2] && ty >= 0 && ty < layerRows[2]
                ? ty * layerCols[2] + tx : -1) >= 0) {
            result = layerTiles[2][index];
        } else {
            result = 10;
        }
        
        return result;
    }

    /**
     * Sets the intro resource prefix, leaves the intro images unloaded for the loaders in state 2,
     * and switches the canvas to full screen.
     */
    public GameCanvas() {
        baseUrl = "/logo";

        mainLogo = null;
        logoHeart = null;
        logoRedHeart = null;
        logoBanner = null;
        bgImage = null;
        lastImage = null;
        logo0 = null;
        logo1 = null;

        logoPieces = new Image[6];

        soundAskImage = null;

        String vendor;
        if ((vendor = DevilHunter.midlet.getAppProperty("MIDlet-Vendor")) != null) {
            vendor.indexOf("ExampleSoft");
        }
        setFullScreenMode(true);
    }
    
    /**
     * Allocates the 30-shell actor pool with its link arrays, the 256x320 back buffer and the
     * 16x16 tile scratch image, then starts the frame thread. It must run before any level is
     * loaded, since resetActors and redrawTiles use these objects.
     */
    final void start() {
        actors = new Actor[30];
        actorNext = new short[30];
        actorPrev = new short[30];
        sortNext = new short[30];
        actorIds = new int[30];

        for (int i = 0; i < 30; i++) {
            actors[i] = new Actor();
        }

        viewW = 256;
        viewH = 320;
        backBuffer = Image.createImage(viewW, viewH);
        backGraphics = backBuffer.getGraphics();
        tileImage = Image.createImage(16, 16);
        tileGraphics = tileImage.getGraphics();
        offscreenDirect = DirectUtils.getDirectGraphics(tileGraphics);
        levelCounter = 0;

        new Thread(this).start();
    }

    /**
     * Resets the player's stats for levelIndex: health and max health 100 + 50 per level, attack 5
     * + 5 per level, defense 10 + 5 per level and speed 5 + 5 per level, so level 2 gives 200, 15,
     * 20 and 15. Energy is cleared only at level 0, and active power-ups are switched off.
     */
    private static void setupActorStats() {
        Actor.healthPerLevel = 50;
        Actor.statPerLevel = 5;
        Actor.invincibleTimer = 0;
        Actor.rageTimer = 0;
        if (levelIndex <= 0) {
            Actor.energy = 0;
        }
        Actor.health = 100 + Actor.healthPerLevel * levelIndex;
        Actor.maxHealth = 100 + Actor.healthPerLevel * levelIndex;
        Actor.attackPower = 5 + Actor.statPerLevel * levelIndex;
        Actor.defensePower = 10 + Actor.statPerLevel * levelIndex;
        Actor.moveSpeed = 5 + Actor.statPerLevel * levelIndex;
        Actor.killCount = 0;
        Actor.comboBonus = 0;
        if (Actor.powerUpActive) {
            Actor.powerUpActive = false;
            Actor.powerUpDefense = false;
            Actor.powerUpAttack = false;
            Actor.powerUpSpeed = false;
        }
    }
    
    /**
     * Closes the current track's player and destroys the MIDlet through destroyApp.
     */
    private static void quitGame() {
        stopMusic(currentTrack, false);
        DevilHunter.midlet.destroyApp(true);
    }

    /**
     * Frame loop: repaint plus serviceRepaints has paint run to completion, then the loop yields
     * until 80 ms have passed since the frame began, about 12 frames a second. The second test
     * ends the wait early if the clock goes backwards.
     */
    public final void run() {
        while (!quitFlag) {
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            do {
                Thread.yield();
            } while (System.currentTimeMillis() < frameStart + 80L && System.currentTimeMillis() >= frameStart);
        }

        quitGame();
    }

    /**
     * Starts track, looping forever for tracks below 7 and once for 7 and above; nothing happens
     * while music is off. Outside state 18 the current player is closed first, which sets
     * currentTrack to -1, so the track is always reloaded; in state 18 a paused player for the
     * same track is restarted without reloading.
     */
    static void playMusic(int track) {
        int loops = -1; // infinite loop

        if (track >= 7)
            loops = 1; // play once

        if (!musicOn)
            return;

        if (currentTrack != -1 && gameState != 18)
            stopMusic(currentTrack, false);

        if (track != currentTrack) {
            loadMusic(track);
        }

        try {
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With pause set, the player is stopped but kept so playMusic can restart it, and with no
     * player only currentTrack is reset; without pause it is closed and dropped and currentTrack
     * becomes -1. A negative track does nothing.
     */
    static void stopMusic(int track, boolean pause) {
        if (track < 0) {
            return;
        }

        try {
            if (pause) {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    return;
                }
                currentTrack = -1;
                return;
            }

            if (musicPlayer == null) {
                return;
            }
            musicPlayer.close();
            musicPlayer = null;
            currentTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the canvas is hidden during play, the four direction bits are cleared so no direction
     * stays held on return, the pause menu opens, and music is paused. A repaint is forced at
     * once.
     */
    protected final void hideNotify() {
        if (gameState == 10) {
            clearKeyHeld(4);
            clearKeyHeld(8);
            clearKeyHeld(1);
            clearKeyHeld(2);
            setState(11);
        }

        if (musicOn) {
            stopMusic(currentTrack, true);
        }

        repaint();
        serviceRepaints();
    }

    /**
     * When the canvas is shown again in state 2, 26 or 7 with music on, track levelIndex is
     * started.
     */
    protected final void showNotify() {
        if ((gameState == 2 || gameState == 26 || gameState == 7) && musicOn) {
            playMusic(levelIndex);
        }
    }

    /**
     * Switches screens; each counter a screen counts from its start is reset here, including
     * menuIndex and levelCounter, so a loading screen always begins at step 0.
     */
    static void setState(int state) {
        gameState = state;
        stateTicks = 0;
        menuIndex = 0;
        waitingNext = false;
        levelCounter = 0;
    }

    /**
     * Draws the health frame and bar. The frame grows by one 10-pixel piece per 50 max health
     * above 100, so max health 200 draws two pieces and an end cap at x 67. The bar is six 1-pixel
     * rows, each one pixel shorter than the last, starting barWidth long, so 200 health gives 40
     * pixels.
     */
    private static void drawHud(Graphics graphics) {
        barWidth = Actor.health / 5;
        graphics.drawImage(titleImages[1], 5, 5, 20);
        graphics.drawImage(titleImages[2], 28, 17, 20);
        
        for (int i = 0; i < Actor.maxHealth / 50 - 2; i++) {
            graphics.drawImage(titleImages[9], 49 + i * 10, 21, 20);
        }

        graphics.drawImage(titleImages[10], 47 + (Actor.maxHealth / 50 - 2) * 10, 21, 20);
        graphics.setColor(16711680);

        if (Actor.energy / 50 <= 39) {
            graphics.drawRect(39, 37, Actor.energy / 50, 1);
        } else {
            graphics.drawRect(39, 37, 53, 1);
        }
        graphics.setColor(29, 255, 39);

        for (int i = 0; i < 6; i++) {
            graphics.fillRect(40, i + 23, barWidth - i, 1);
        }

    }
    
    /**
     * Shows strings[index] while a dialog is open. Each press of mask 65536 counts dialogTimer up,
     * and the press after it reaches maxTicks closes the dialog and clears sceneRunning. With
     * maxTicks 0, the first press closes it.
     */
    private static void drawMessage(Graphics graphics, int index, int maxTicks) {
        if (dialogOpen) {
            graphics.setColor(0);
            graphics.fillRect(0, 270, 240, 50);
            graphics.drawImage(titleImages[5], 120, 270, 17);
            graphics.drawImage(titleImages[4], 220, 320, 33);
            drawText(strings[index], 0, 8, 272, 4, 20, 120, true, 0, 0, false);
            if (isPressed(65536)) {
                if (dialogTimer < maxTicks) {
                    dialogTimer++;
                    return;
                }
                dialogTimer = 0;
                dialogOpen = false;
                sceneRunning = false;
            }
        }
    }

    /**
     * Frame step for the whole game, run once per loop of run. It turns the next key snapshot into
     * held, pressed and tapped masks, runs the branch for gameState, which both updates and draws
     * that screen, then updates the fps figure and counts stateTicks.
     */
    protected final void paint(Graphics graphics) {
        System.out.println(new StringBuffer(" s_gameStatus =  ").append(gameState).toString());
        currentGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        int frameKeys;
        // One queued snapshot is used per frame, so a press and release that both happen between
        // frames still show up on consecutive frames; with the queue empty the live keyState is
        // used.
        if (queueHead == queueTail) {
            frameKeys = keyState;
        } else {
            frameKeys = keyQueue[queueTail];
            queueTail = (queueTail + 1) % 6;
        }

        keysPressed = ~keysHeld & frameKeys;
        keysHeld = frameKeys;
        tapCounter++;

        // A tap is the same press mask again within 4 frames: a press on frame 10, a release, and
        // a press on frame 12 set keysTapped on frame 12. Any other press starts a new window.
        if (keysPressed != 0) {
            if (lastKeys != 0 && tapCounter < 4 && lastKeys == keysPressed) {
                keysTapped = keysPressed;
                lastKeys = 0;
            } else {
                tapCounter = 0;
                keysTapped = 0;
                lastKeys = keysPressed;
            }
        } else if (keysTapped != 0) {
            keysTapped = 0;
        }
        
        // Remembered so stateTicks is not counted on the frame a state changes.
        int stateAtStart = gameState;
        switch (gameState) {
            // Debug free move: the held direction moves the player and screen center by 2 *
            // stateTicks pixels per frame, capped at 72; with no direction held the ramp restarts.
            // The camera jumps straight to its target.
            case -1: {
                if (stateTicks > 36) {
                    stateTicks = 36;
                }

                int step = stateTicks << 1;

                if (isPressed(8192)) {
                    setState(10); // exit debug camera
                } else if (isHeld(4)) {
                    Actor.player.posX -= step << 8;
                    centerX -= step;
                } else if (isHeld(8)) {
                    Actor.player.posX += step << 8;
                    centerX += step;
                } else if (isHeld(1)) {
                    Actor.player.posY -= step << 8;
                    centerY -= step;
                } else if (isHeld(2)) {
                    Actor.player.posY += step << 8;
                    centerY += step;
                } else {
                    stateTicks = 0;
                }

                updateCamera(false);
                redrawViewport(cameraX, cameraY);
                drawLevel(graphics);
                break;
            }
            
            // Fills black, then falls through to the sprite loading of state 1.
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            case 1:
                try {
                    // Parsing waits until stateTicks exceeds 1 and switches to state 2 before it
                    // starts, so the long parse happens on the third frame of the state.
                    if (stateTicks > 1) {
                        setState(2);
                        
                        // /a holds an unsigned short count, then a flag byte and an 8-byte key per
                        // sprite, then per sprite either a 4-byte offset when flag bit 7 names an
                        // earlier sprite to share, or a skipped unsigned short followed by the
                        // sprite's own data.
                        spriteFlags = new byte[spriteCount = (resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"))).readUnsignedShort()];
                        Sprite.keys = new long[spriteCount];

                        for (int i = 0; i < spriteCount; i++) {
                            spriteFlags[i] = resourceStream.readByte();
                            Sprite.keys[i] = resourceStream.readLong();
                        }

                        sprites = new Sprite[spriteCount];
                        Sprite.offsets = new int[spriteCount];

                        for (int i = 0; i < spriteCount; i++) {
                            if ((spriteFlags[i] & 0x80) != 0) { // reuse previous sprite data
                                sprites[i] = sprites[spriteFlags[i] & 0x7f];
                                Sprite.offsets[i] = resourceStream.readInt();
                            } else {
                                try {
                                    resourceStream.readUnsignedShort();
                                    Sprite created = new Sprite();
                                    sprites[i] = created;
                                    created.readFrom(resourceStream);
                                    Sprite.offsets[i] = created.frameRef;
                                } catch (IOException ignored) {
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        resourceStream.close();
                        resourceStream = null;
                    }
                } catch (IOException ignored) {
                }
                break;
            
            // Loads the shared screen images, strings and button images, then the logos, sound
            // question and intro jingle; state 45 follows only when those three loaders all
            // succeed, otherwise the whole step runs again next frame.
            case 2:
                try {
                    titleImages = new Image[16];
                    for (int i = 1; i <= titleImages.length; i++) {
                        if (titleImages[i - 1] == null)
                            titleImages[i - 1] = Image.createImage(new StringBuffer("/title_").append(i).append(".png").toString());
                    }

                    valueImages = new Image[2];

                    for (int i = 0; i < valueImages.length; i++) {
                        if (valueImages[i] == null) {
                            valueImages[i] = Image.createImage(new StringBuffer("/value_").append(i).append(".png").toString());
                        }
                    }

                    logoImage = Image.createImage("/logo_2007.png");
                } catch (IOException ignored) {
                }

                loadStrings();

                try {
                    if (buttonImages[0] == null) {
                        buttonImages[0] = Image.createImage("/f.png");
                    }

                    if (buttonImages[1] == null) {
                        buttonImages[1] = Image.createImage("/bf.png");
                    }

                    if (arrowImages[0] == null) {
                        arrowImages[0] = Image.createImage("/or.png");
                    }

                    if (arrowImages[1] == null) {
                        arrowImages[1] = Image.createImage("/or_01.png");
                    }
                } catch (IOException ignored) {
                }

                if (loadLogos() && loadSoundAsk() && loadSound1()) {
                    setState(45);
                }

                break;
            
            // About screen with fixed centred lines; the back key returns to the main menu.
            case 6:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[menuMain[5]].toUpperCase(), 0, 120 + menuItemSpacing, 48, 1, 1, 80, false, 0, 0, true);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.setFont(fontCurrent);
                graphics.drawString("开发商:", 120 - (fontCurrent.stringWidth("开发商:") >> 1), 80, 20);
                graphics.drawString("示例游戏工作室", 120 - (fontCurrent.stringWidth("示例游戏工作室") >> 1), 100, 20);
                graphics.drawString("为 但丁勇闯恶魔城", 120 - (fontCurrent.stringWidth("为 但丁勇闯恶魔城") >> 1), 120, 20);
                graphics.drawString("游戏的软件著作权人", 120 - (fontCurrent.stringWidth("游戏的软件著作权人") >> 1), 140, 20);
                graphics.drawString("客服电话:", 120 - (fontCurrent.stringWidth("客服电话:") >> 1), 160, 20);
                graphics.drawString("000-00000000", 120 - (fontCurrent.stringWidth("000-00000000") >> 1), 180, 20);
                graphics.drawString("客服邮箱:", 120 - (fontCurrent.stringWidth("客服邮箱:") >> 1), 200, 20);
                graphics.drawString("support@studio.example", 120 - (fontCurrent.stringWidth("support@studio.example") >> 1), 220, 20);
                drawSoftKeys(strings[10], null);

                if (isPressed(65536))
                    setState(7);

                break;
            
            case 7: {
                // secret key sequence opens the level menu
                if (isPressed(secretKeys[secretStep])) {
                    // The test uses the value before the increment, so the fourth match, at step
                    // 3, sets waitingNext; any other new press restarts the sequence.
                    if (secretStep++ >= 3) {
                        waitingNext = true;
                        secretStep = 0;
                    }
                } else if (hasNewPress()) {
                    secretStep = 0;
                }
                
                returnState = 7;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // Highlight behind the selected row, 33 pixels per row; anchor 3 centres it.
                graphics.drawImage(titleImages[8], 120, 55 + menuSpacing * menuIndex, 3);
                drawBackdrop(graphics, true, false, false);
                drawMenuItems(graphics, menuMain, menuIndex, 120 + menuItemSpacing, 70, 16777215);
                
                drawText("更多游戏", 0, 120 + fontCurrent.stringWidth("更多游戏") + 5,
                        320 - fontCurrent.getHeight() - 8, 1, 1, 80, false, 0, 16777215, false);
                drawSoftKeys("", strings[9]);
                navigate(menuMain.length);
                handleSelect(menuMain[menuIndex]);

                // Tested last: if handleSelect already changed state, setState has cleared
                // waitingNext.
                if (waitingNext)
                    setState(8);

                break;
            }
            
            case 8:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawLevelMenu();
                break;
            
            // Level loading screen: the level text and a red bar levelCounter pixels wide, while
            // loadProgress performs one loading step per frame. Stats are reset for levelIndex
            // each frame.
            case 9: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawText(strings[35 + levelIndex], 0, 8, 95, 2, 10, 100, true, 0, 0, false);
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 95);
                graphics.fillRect(0, 0, 240, 95);
                graphics.drawImage(titleImages[5], 120, 85, 17);
                graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
                graphics.drawImage(titleImages[0], 0, 0, 20);
                graphics.setClip(0, 254, 240, 66);
                graphics.fillRect(0, 254, 240, 66);
                graphics.drawImage(titleImages[5], 120, 254, 17);
                graphics.drawImage(titleImages[7], 120, 275, 24);
                graphics.drawImage(titleImages[13], 120, 275, 20);
                graphics.setColor(16711680);
                graphics.fillRect(65, 283, levelCounter, 3);
                drawText(strings[menuLevels[levelIndex]], 0, 120, 36, 1, 0, 80, false, 1, 0, false);
                setupActorStats();
                loadProgress();
                break;
            }
            
            // Gameplay. The pause key works only outside scenes and dialogs; keypad 9 and 7 enter
            // the debug free move and camera slide states.
            case 10: {
                if (!sceneRunning && !dialogOpen && isPressed(131072)) {
                    if (musicOn) {
                        stopMusic(currentTrack, true);
                    }
                    setState(11);
                } else if (isPressed(8192)) {
                    setState(-1); // debug free move, left with the same key
                } else if (isPressed(2048)) {
                    setState(40); // debug camera slide, left with the same key
                }
                updateMs = System.currentTimeMillis();
                updateLevel();
                updateMs = System.currentTimeMillis() - updateMs;
                drawMs = System.currentTimeMillis();
                if (stateTicks % 12 >= 0) {
                    flashOn = true;
                }
                drawLevel(graphics);
                drawHud(graphics);
                // The value images show until flashTimer reaches 24; then the timer restarts and
                // both flags clear, so a flag raised mid-cycle shows only for the rest of that
                // cycle.
                if (flashOn && flashTimer < 24) {
                    if (flashA) {
                        graphics.drawImage(valueImages[0], 190, 120, 33);
                    }

                    if (flashB) {
                        graphics.drawImage(valueImages[1], 190, 120, 33);
                    }

                    if (Actor.bonusFlash) {
                        graphics.drawImage(titleImages[3], 190, 120, 33);
                    }
                } else {
                    flashTimer = 0;
                    flashOn = false;
                    flashA = false;
                    flashB = false;
                }
                
                drawMessage(graphics, dialogTextIndex, dialogPresses);
                if (!dialogOpen) {
                    graphics.drawString("暂停", 2, 317, 36);
                }

                flashTimer++;
                drawMs = System.currentTimeMillis() - drawMs; // measure draw time
                break;
            }
            
            // Pause menu over the frozen level: drawLevel runs without updateLevel, and back
            // returns to play through returnState 10.
            case 11:
                drawLevel(graphics);
                drawMenuItems(graphics, menuSettings, menuIndex, 134, 286, 0);
                navigate(menuSettings.length);
                handleSelect(menuSettings[menuIndex]);
                returnState = 10;
                drawSoftKeys(strings[8], strings[9]);
                break;
            
            // Sound setting, reached from the main menu with returnState 7 or from the pause menu.
            // The toggle keys flip musicOn: from the menu the current track restarts at once; in
            // play nothing starts here, and leaving the pause menu later plays the track.
            case 18:
                if (returnState == 7) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawBackdrop(graphics, false, false, false);
                    drawText(strings[52], 0, 120 + menuItemSpacing, 47, 1, 1, 80, false, 0, 1, true);
                } else {
                    drawLevel(graphics);
                    drawHatch(graphics, 2, 8421504);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 70);
                    graphics.fillRect(0, 250, 240, 70);
                    graphics.drawImage(titleImages[5], 120, 70, 17);
                    graphics.drawImage(titleImages[1], 120, 55, 17);
                    graphics.drawImage(titleImages[5], 120, 250, 17);
                    graphics.drawImage(titleImages[0], 0, 0, 20);
                    graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
                }

                graphics.setColor(16777215);
                drawSoftKeys(strings[8], "切换");
                drawMenuItems(graphics, menuSingle, menuIndex, 110, 135, 0);

                if (isPressed(65536)) {
                    if (returnState == 7) {
                        setState(7);
                    } else {
                        if (musicOn) {
                            stopMusic(currentTrack, true);
                        }
                        setState(11);
                    }
                } else if (isPressed(131072) || isPressed(1048576)) {
                    if (musicOn = !musicOn) {
                        if (returnState == 7) {
                            playMusic(currentTrack);
                        } else {
                            return;
                        }
                    } else {
                        stopMusic(currentTrack, true);
                    }
                }
                break;
            
            // Title screen. The first frame starts the menu track, or with music off only loads it
            // so a later toggle can start it. The prompt shows on every third frame, and any new
            // press opens the main menu.
            case 26: {
                if (firstPaint) {
                    firstPaint = false;
                    if (musicOn) {
                        playMusic(0);
                    } else {
                        loadMusic(0);
                    }
                }

                loadHighScores();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(logoImage, 120, 0, 17);

                if (stateTicks % 3 == 0) {
                    drawText("请按任意键开始",
                            0, 120, 280, 1, 1, 80, false, 0, 16777215, false);
                }
                if (hasNewPress()) {
                    setState(7);
                }
                break;
            }
            
            // Help and about menu, shared with the pause menu; when entered from play its back key
            // returns to the pause menu through returnState 11.
            case 27:
                if (returnState == 7) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawBackdrop(graphics, false, false, false);
                    drawText(strings[1].toUpperCase(), 0, 120 + menuItemSpacing, 47, 1, 1, 80, false, 0, 0, true);
                } else {
                    drawLevel(graphics);
                    drawHatch(graphics, 2, 8421504);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 70);
                    graphics.fillRect(0, 250, 240, 70);
                    graphics.drawImage(titleImages[5], 120, 70, 17);
                    graphics.drawImage(titleImages[1], 120, 55, 17);
                    graphics.drawImage(titleImages[5], 120, 250, 17);
                    graphics.drawImage(titleImages[0], 0, 0, 20);
                    graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
                    returnState = 11;
                }

                drawMenuItems(graphics, menuExtra, menuIndex, 120 + menuItemSpacing, 135, 0);
                drawSoftKeys(strings[10], strings[11]);
                navigate(menuExtra.length);
                handleSelect(menuExtra[menuIndex]);
                break;
            
            // High score screen: a descending bubble sort in place, then the first five of the six
            // scores.
            case 28: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[59].toUpperCase(), 0, 120 + menuItemSpacing, 47, 1, 1, 80, false, 0, 0, true);
                drawSoftKeys(strings[10], null);

                for (int i = 1; i < highScores.length; i++) {
                    for (int j = 0; j <= highScores.length - i - 1; j++) {
                        if (highScores[j] < highScores[j + 1]) {
                            int tmp = highScores[j];
                            highScores[j] = highScores[j + 1];
                            highScores[j + 1] = tmp;
                        }
                    }
                }
                graphics.setColor(16777215);
                for (int i = 0; i < highScores.length - 1; i++) {
                    drawText(new StringBuffer().append(highScores[i]).toString(),
                            0, 140, 75 + i * 35, 4, 1, 80, false, 0, 0, false);
                }

                String[] ranks = {
                    "第一名",
                    "第二名",
                    "第三名",
                    "第四名",
                    "第五名",
                };
                for (int i = 0; i < menuHighScores.length; i++) {
                    drawText(ranks[i], 0, 35, 75 + i * 35, 4, 1, 80, false, 0, 0, false);
                }

                if (isPressed(65536)) {
                    setState(7);
                }
                break;
            }
            
            // Help text in two pages switched by key 131072; back returns to the help menu.
            case 29:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[1], 0, 120 + menuItemSpacing, 47, 1, 1, 80, false, 0, 0, true);
                drawSoftKeys(strings[70], strings[71]);

                if (isPressed(65536)) {
                    setState(27);
                }
                if (isPressed(131072) && ++helpPage > 1) {
                    helpPage = 0;
                }
                if (helpPage == 0) {
                    drawText(strings[66], 0, 25, 85, 4, 20, 120, true, 0, 0, false);
                } else if (helpPage == 1) {
                    drawText(strings[67], 0, 25, 85, 4, 20, 120, true, 0, 0, false);
                }
                break;
            
            case 30:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[58].toUpperCase(), 0, 120 + menuItemSpacing, 47, 1, 1, 80, false, 0, 0, true);
                drawText(strings[69].toUpperCase(), 0, 25, 95, 4, 20, 120, true, 0, 0, false);
                drawSoftKeys(strings[10], null);

                if (isPressed(65536)) {
                    setState(27);
                }
                break;
            
            // Level result. The raw score is 300 - elapsed seconds + 200 - health lost + 10 per
            // kill + the combo bonus: 120 s, 40 health lost, 12 kills and bonus 30 give 490, grade
            // C. Above 1000 is S; from 600, 500, 200 and 100 come A to D; lower is F.
            case 31: {
                drawIris();
                stopMusic(currentTrack, false);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                
                String grade;
                if ((scoreRaw = 300 - (int) levelStartMs / 1000 + 200 - (Actor.maxHealth - Actor.health) + 10 * Actor.killCount + Actor.comboBonus) > 1000) {
                    grade = "S";
                } else if (scoreRaw >= 600) {
                    grade = "A";
                } else if (scoreRaw >= 500) {
                    grade = "B";
                } else if (scoreRaw >= 200) {
                    grade = "C";
                } else if (scoreRaw >= 100) {
                    grade = "D";
                } else {
                    grade = "F";
                }

                int[] scores = {
                    500 - (int) levelStartMs / 1000,
                    200 - (Actor.maxHealth - Actor.health),
                    10 * Actor.killCount,
                    Actor.comboBonus
                };
                
                for (int i = 0; i < menuHighScores.length; i++) {
                    drawText(strings[menuHighScores[i]], 0, 35, 75 + i * 30, 4, 1, 80, false, 0, 0, false);
                }

                // The listed parts use 500 - seconds for time and show negative parts as positive.
                for (int i = 0; i < scores.length; i++) {
                    if (scores[i] < 0) {
                        scores[i] = -scores[i];
                    }
                    drawText(new StringBuffer().append(scores[i]).toString(),
                            0, 170, 75 + i * 30, 4, 1, 80, false, 0, 0, false);
                }

                drawText(grade, 0, 175, 195, 4, 1, 80, false, 0, 0, false);
                drawText(strings[60], 0, 120, 30, 1, 1, 80, false, 1, 1, false);
                drawSoftKeys(null, strings[12]);

                // Mask 1179648 is keys 131072 and 1048576 together. startWipe already advanced
                // levelIndex, so levelIndex + 1 unlocks the level after it: finishing level 0
                // leaves levelIndex 1 and makes two levels selectable.
                if (isPressed(1179648)) {
                    if (levelUnlocked <= levelIndex && levelUnlocked < 6) {
                        levelUnlocked = levelIndex + 1;
                    }
                    totalScore += scoreRaw;
                    
                    // The running total goes into slot 5, which the next save writes.
                    highScores[5] = totalScore;
                    scoreRaw = 0;
                    
                    if (gameCompleted) {
                        gameCompleted = false;
                        stopMusic(currentTrack, false);
                        setState(44);
                        playMusic(0);
                    } else {
                        setState(36);
                    }
                }
                
                break;
            }
            
            // Sound question: back turns music off and only loads the menu track; the other keys
            // turn it on and play it. Both open the title.
            case 35:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString(strings[24], 120, 140, 17);
                drawSoftKeys(strings[6], strings[7]);

                if (isPressed(65536)) {
                    musicOn = false;
                    loadMusic(0);
                    setState(26);
                } else if (isPressed(131072) || isPressed(1048576)) {
                    musicOn = true;
                    setState(26);
                    playMusic(0);
                }
                break;
            
            // Closing iris before the next level; stepWipe opens the loading screen when it is
            // done.
            case 36:
                stepWipe(true);
                break;
            
            case 37:
                stepWipe(false);
                drawIris();
                break;
            
            // Stage change inside a level: the bands are drawn fully closed, the old stage data is
            // dropped while the tilesets stay, sprite images are swapped for the new stageChunk,
            // and the next stage is loaded and reset before the bands open in state 39.
            case 38: {
                animateWipe(true);
                fillWipe();
                drawIris();
                wipeDone = true;

                if (true != false) {
                    releaseLevelAssets(false);

                    switch (stageChunk) {
                        case 1:
                            spriteImages[4] = null;
                            break;
                        case 4:
                            spriteImages[3] = null;
                            spriteImages[5] = null;
                            break;
                        case 7:
                            spriteImages[1] = null;
                            spriteImages[3] = null;
                            break;
                        case 9:
                            spriteImages[3] = null;
                            spriteImages[6] = null;
                            break;
                        case 12:
                            spriteImages[3] = null;
                            spriteImages[7] = null;
                            break;
                        case 13:
                            spriteImages[6] = null;
                            break;
                        case 15:
                            spriteImages[3] = null;
                            spriteImages[4] = null;
                            break;
                        default:
                            break;
                    }

                    System.gc();
                    
                    try {
                        try {
                            switch (stageChunk) {
                                case 1:
                                    spriteImages[3] = Image.createImage(spriteNames[3]);
                                    break;
                                case 4:
                                    spriteImages[4] = Image.createImage(spriteNames[4]);
                                    spriteImages[7] = Image.createImage(spriteNames[7]);
                                    break;
                                case 5:
                                    spriteImages[9] = Image.createImage(spriteNames[9]);
                                    break;
                                case 7:
                                    spriteImages[4] = Image.createImage(spriteNames[4]);
                                    spriteImages[7] = Image.createImage(spriteNames[7]);
                                    break;
                                case 9:
                                    spriteImages[5] = Image.createImage(spriteNames[5]);
                                    break;
                                case 10:
                                    spriteImages[4] = Image.createImage(spriteNames[4]);
                                    break;
                                case 12:
                                    spriteImages[4] = Image.createImage(spriteNames[4]);
                                    spriteImages[6] = Image.createImage(spriteNames[6]);
                                    break;
                                case 13:
                                    spriteImages[5] = Image.createImage(spriteNames[5]);
                                    break;
                                case 15:
                                    spriteImages[6] = Image.createImage(spriteNames[6]);
                                    spriteImages[13] = Image.createImage(spriteNames[13]);
                                    break;
                                default:
                                    break;
                            }
                        } catch (IOException ignored) {
                        }

                        loadLevelTiles(levelIndex);
                        loadObjects(stageChunk);
                    } catch (Exception ignored) {
                    }
                    
                    // parseLevelData sets objectCount, which sizes the new actor map before
                    // resetLevel fills it with -1.
                    parseLevelData();
                    actorForObject = new short[objectCount];
                    resetLevel();
                    updateCamera(true);
                    redrawViewport(cameraX, cameraY);
                    wipeHeight = 26;
                    wipeDone = false;
                    setState(39);
                }
                break;
            }
            
            // The bands shrink by one pixel a frame from 26; when they pass 0, play resumes with
            // the level's track.
            case 39:
                animateWipe(false);
                fillWipe();

                if (wipeDone) {
                    setState(10);
                    if (musicOn)
                        playMusic(levelIndex + 1);
                }
                break;
            
            // Debug camera slide: the held direction moves the screen center by stateTicks pixels
            // per frame, up to 18, while the level keeps updating. Leaving forces a full buffer
            // redraw.
            case 40: {
                if (stateTicks > 18) {
                    stateTicks = 18;
                }

                int speed = stateTicks;

                if (isPressed(2048)) {
                    noSlide = false;
                    scrollDirty = true;
                    setState(10);
                } else if (isHeld(4)) {
                    centerX -= speed;
                } else if (isHeld(8)) {
                    centerX += speed;
                } else if (isHeld(1)) {
                    centerY -= speed;
                } else if (isHeld(2)) {
                    centerY += speed;
                } else {
                    stateTicks = 0;
                }

                updateCamera(false);
                redrawViewport(cameraX, cameraY);
                updateLevel();
                drawLevel(graphics);
                break;
            }
            
            // Continue prompt: back returns to the main menu at level 0; confirm reloads the
            // current level with fresh stats.
            case 41:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawText("你想继续冒险吗?", 0, 120, 140, 1, 2, 80, true, 0, 0, false);
                drawSoftKeys(strings[41], strings[42]);

                if (isPressed(65536)) {
                    stopMusic(currentTrack, false);
                    levelIndex = 0;
                    setState(7);
                    playMusic(0);
                }

                if (isPressed(1179648)) {
                    setupActorStats();
                    stopMusic(currentTrack, false);
                    setState(9);
                }

                break;
            
            // Exit confirmation from the main menu: key 131072 goes to the exit screen, back
            // returns to the menu.
            case 42:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[26].toUpperCase(), 0, 120, 160, 1, 1, 80, false, 0, 0, false);
                drawSoftKeys(strings[6], strings[7]);

                if (isPressed(65536)) {
                    setState(7);
                }

                if (isPressed(131072)) {
                    setState(47);
                }

                System.out.println("GAME_STATE_OVER");
                break;
            
            // Scrolling credit text; after 500 frames or on confirm the level loads with fresh
            // stats, and back returns to the main menu.
            case 43: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(16777215);
                fontCurrent = fontSmall;
                
                int y = 0;

                for (int i = 0; i < creditLines.length; i++) {
                    y = i * 30 + creditY;
                    graphics.drawString(creditLines[i], 1, y, 20);
                }

                if (System.currentTimeMillis() - creditTime >= 100L) {
                    creditY -= 2;
                    creditTime = System.currentTimeMillis();
                }

                if (y <= 50) {
                    creditY = 240;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 80);
                graphics.fillRect(0, 240, 240, 80);
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 95);
                graphics.fillRect(0, 0, 240, 95);
                graphics.drawImage(titleImages[5], 120, 85, 17);
                graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
                graphics.drawImage(titleImages[0], 0, 0, 20);
                graphics.setClip(0, 264, 240, 56);
                graphics.fillRect(0, 264, 240, 56);
                graphics.drawImage(titleImages[5], 120, 284, 17);
                graphics.drawImage(titleImages[1], 120, 264, 17);
                drawSoftKeys(strings[8], strings[12]);

                if (stateTicks > 500 || isPressed(1179648)) {
                    setupActorStats();
                    stopMusic(currentTrack, false);
                    setState(9);
                }

                if (isPressed(65536)) {
                    setState(7);
                }
                break;
            }
            
            // Ending text scrolling up one pixel per frame; after 360 frames or on confirm the
            // main menu and its track return.
            case 44:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawText(strings[90], 0, 10, 160 - stateTicks, 2, 22, 100, true, 0, 0, false);
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, 95);
                graphics.fillRect(0, 0, 240, 95);
                graphics.drawImage(titleImages[5], 120, 85, 17);
                graphics.drawImage(titleImages[0], 0, 0, 20);
                graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
                graphics.setClip(0, 264, 240, 56);
                graphics.fillRect(0, 264, 240, 56);
                graphics.drawImage(titleImages[5], 120, 284, 17);
                graphics.drawImage(titleImages[1], 120, 264, 17);
                drawSoftKeys(null, strings[12]);

                if (stateTicks > 360 || isPressed(1179648)) {
                    stopMusic(currentTrack, false);
                    setState(7);
                    playMusic(0);
                }

                break;
            
            // Logo screen: after 20 frames the sound question image appears, and either answer
            // sets musicOn, frees the logo images, loads the intro images and starts the intro.
            case 45:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(mainLogo,
                        120 - (mainLogo.getWidth() >> 1), 30, 20);
                graphics.drawImage(logoBanner,
                        120 - (logoBanner.getWidth() >> 1), 160, 20);
                if (!introDone && ++introTimer > 20) {
                    introDone = true;
                    introTimer = 0;
                }
                if (introDone) {
                    graphics.drawImage(soundAskImage, 0,
                            320 - soundAskImage.getHeight(), 20);
                    if (isPressed(65536)) {
                        musicOn = false;
                        clearLogos();
                        loadIntroImages();
                        setState(46);
                    } else if (isPressed(131072) || isPressed(1048576)) {
                        musicOn = true;
                        clearLogos();
                        loadIntroImages();
                        setState(46);
                    }
                }
                break;
            
            // Intro animation of 56 frames over bgImage; the jingle starts on its first frame when
            // music is on, and frame 11 shows only the background. At the end the intro images
            // except lastImage are dropped and the title opens.
            case 46:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);

                if (musicOn && introPending) {
                    try {
                        introPending = false;
                        introPlayer.start();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                
                graphics.drawImage(bgImage, 0, 0, 20);

                if (introStep < 8) {
                    graphics.drawImage(logoPieces[0], 25, 110, 20);
                    graphics.drawImage(logo0, 95, 120, 20);
                    graphics.drawImage(logo1, 168, 120, 20);
                } else if (introStep < 11) {
                    graphics.drawImage(logoPieces[0], 25,
                            110 + introOffsets[introStep - 8], 20);
                    graphics.drawImage(logo0, 95,
                            120 + introOffsets[introStep - 8], 20);
                    graphics.drawImage(logo1, 168,
                            120 + introOffsets[introStep - 8], 20);
                } else if (introStep >= 12) {
                    // The left row is centred at x 48, the middle at 119 and the right at 191;
                    // image -1 hides that piece for the frame.
                    if (introPositions[0][introIdxLeft][0] != -1) {
                        graphics
                            .drawImage(logoPieces[introPositions[0][introIdxLeft][0]],
                                48 - (logoPieces[introPositions[0][introIdxLeft][0]]
                                    .getWidth() >> 1),
                                93 + introPositions[0][introIdxLeft][1], 20);
                    }

                    if (introPositions[1][introIdxMiddle][0] != -1) {
                        graphics
                            .drawImage(logoPieces[introPositions[1][introIdxMiddle][0]],
                                119 - (logoPieces[introPositions[1][introIdxMiddle][0]]
                                    .getWidth() >> 1),
                                100 + introPositions[1][introIdxMiddle][1], 20);
                    }

                    if (introPositions[2][introIdxRight][0] != -1) {
                        graphics
                            .drawImage(logoPieces[introPositions[2][introIdxRight][0]],
                                191 - (logoPieces[introPositions[2][introIdxRight][0]]
                                    .getWidth() >> 1),
                                100 + introPositions[2][introIdxRight][1], 20);
                    }

                    if (introIdxLeft < introPositions[0].length - 1) {
                        introIdxLeft++;
                    }

                    if (introIdxMiddle < introPositions[1].length - 1) {
                        introIdxMiddle++;
                    }

                    if (introIdxRight < introPositions[2].length - 1) {
                        introIdxRight++;
                    }
                }

                introStep++;
                
                if (++introTimer > 55) {
                    introTimer = 0;
                    introStep = 0;
                    if (introPlayer != null) {
                        introPlayer.close();
                    }

                    introPlayer = null;
                    releaseMenuImages();
                    setState(26);
                }
                break;
            
            // Exit screen: music is stopped; back quits, and mask 1179648 first starts a Worker on
            // this canvas, then quits.
            case 47:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(lastImage, 120 - (lastImage.getWidth() >> 1),
                        160 - (lastImage.getHeight() >> 1), 20);
                graphics.setColor(16777215);
                graphics.setFont(fontCurrent);
                graphics.drawString("进入", 0, 320 - fontCurrent.getHeight(), 20);
                graphics.drawString("退出",
                        240 - fontCurrent.stringWidth("退出"), 320 - fontCurrent.getHeight(), 20);

                if (musicOn) {
                    try {
                        musicPlayer.stop();
                        musicOn = false;
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }

                if (isPressed(65536)) {
                    quitGame();
                    break;
                }

                if (isPressed(1179648)) {
                    new Worker(this).start();
                    quitGame();
                }
                break;
            
            // Exit confirmation from play: back returns to the pause menu, key 131072 goes to the
            // exit screen.
            case 48:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText(strings[26].toUpperCase(), 0, 120, 160, 1, 1, 80, false, 0, 0, false);
                drawSoftKeys(strings[6], strings[7]);

                if (isPressed(65536)) {
                    setState(11);
                }

                if (isPressed(131072)) {
                    setState(47);
                }

                System.out.println("GAME_STATE_SECOND_OVER_1 = ");
                break;
            
            // Return-to-menu confirmation from play: key 131072 plays the menu track and opens the
            // main menu.
            case 49: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawBackdrop(graphics, false, false, false);
                drawText("是否要回到主菜单",
                        0, 115, 160, 1, 1, 80, false, 0, 16777215, false);
                drawSoftKeys(strings[6], strings[7]);

                if (isPressed(65536)) {
                    setState(11);
                }

                if (isPressed(131072)) {
                    playMusic(0);
                    setState(7);
                }
                break;
            }
            
            default:
                break;
        }

        // frameTime holds the time since the previous paint end; every 10 frames fps is taken from
        // that single frame.
        frameTime = System.currentTimeMillis() - frameTime;
        if (++fpsCounter >= 10) {
            if (frameTime != 0L) {
                fps = (int) (1000L / frameTime);
            }

            fpsCounter = 0;
        }

        frameTime = System.currentTimeMillis();
        // stateTicks stops at 268435456 so it cannot overflow.
        if (stateAtStart == gameState && stateTicks <= 268435455) {
            stateTicks++;
        }
        
    }
    
    /**
     * Draws the shared frame images: the top-left and top-right pieces always, plus either the
     * menu layout, with the divider at y 35 when top is set and 55 otherwise and a bottom bar, or,
     * with bottomOnly, the pause-menu layout.
     */
    private static void drawBackdrop(Graphics graphics, boolean top, boolean compact, boolean bottomOnly) {
        if (!bottomOnly) {
            if (top) {
                graphics.drawImage(titleImages[5], 120, 35, 17);
            } else {
                graphics.drawImage(titleImages[5], 120, 55, 17);
            }

            graphics.drawImage(titleImages[5], 120, 284, 17);
            graphics.drawImage(titleImages[1], 120, 264, 17);
        } else {
            graphics.drawImage(titleImages[5], 120, 70, 17);
            graphics.drawImage(titleImages[1], 120, 55, 17);
            graphics.drawImage(titleImages[5], 120, 250, 17);
            graphics.drawImage(titleImages[4], 120, 286, 17);
            graphics.drawImage(titleImages[11], 120, 242, 17);
        }

        graphics.drawImage(titleImages[0], 0, 0, 20);
        graphics.drawImage(titleImages[12], 240 - hudOffset, 0, 20);
    }

    /**
     * Redraws the level and moves wipeHeight one pixel toward its end: up past 26 when opening is
     * set, so the bands close over the view, or down past 0 otherwise; wipeDone marks the end.
     */
    private static void animateWipe(boolean opening) {
        drawLevel(currentGraphics);
        currentGraphics.setColor(0);
        
        if (opening) {
            if (++wipeHeight > 26) {
                wipeDone = true;
                return;
            }
        } else if (--wipeHeight < 0) {
            wipeDone = true;
        }

    }

    /**
     * Draws 12 black bands 26 pixels apart, each wipeHeight high; at 26 they cover y 0 to 311.
     */
    private static void fillWipe() {
        for (int i = 0; i < 12; i++) {
            currentGraphics.fillRect(0, i * 26, 240, wipeHeight);
        }

    }
    
    /**
     * Ends the current stage. It measures the iris bounds from the player's position, advances
     * stageChunk and stageIndex, and moves to the next level when stageIndex reaches that level's
     * levelSteps entry, wrapping to level 0 and setting gameCompleted after the sixth. A finished
     * level goes to the result screen with the iris open; otherwise state 38 changes the stage.
     */
    static void startWipe() {
        int focusTileY = (Actor.player.posY >> 8) - 16 << 8;
        int dx = Math.abs((cameraX << 8) - Actor.player.posX >> 8);
        int dy = Math.abs((cameraY << 8) - focusTileY >> 8);
        int dx2 = Math.abs((cameraX + 320 << 8) - Actor.player.posX >> 8);
        int dy2 = Math.abs((cameraY + 320 << 8) - focusTileY >> 8);
        wipeRadius = Math.max(Math.max(dx, dx2), Math.max(dy, dy2));

        if (dy >= 160) {
            wipeTop = dy - wipeRadius;
            wipeBottom = dy + wipeRadius;
        } else {
            wipeTop = 320 - (wipeRadius << 1);
            wipeBottom = 320 + (wipeRadius - dy2);
        }

        if (dx >= 120) {
            wipeLeft = dx - wipeRadius;
            wipeRight = dx + wipeRadius;
        } else {
            wipeLeft = 320 - (wipeRadius << 1);
            wipeRight = 320 + (wipeRadius - dx2);
        }

        stageChunk++;

        // Level 0 has 3 stages: the third call resets stageIndex and moves levelIndex to 1.
        if (++stageIndex >= levelSteps[levelIndex]) {
            stageIndex = 0;
            if (++levelIndex >= 6) {
                gameCompleted = true;
                levelIndex = 0;
            }

            levelFinished = true;
            levelStartMs = System.currentTimeMillis() - levelStartMs;
        } else {
            levelFinished = false;
        }

        if (levelFinished) {
            setState(31);
            wipeStep = 0;
            return;
        }
        setState(38);
        wipeStep = wipeRadius;
    }

    /**
     * Moves the iris 6 pixels a frame. Opening grows wipeStep until it reaches wipeRadius, then
     * the loading screen opens; otherwise wipeStep shrinks and play resumes once it is 0 or below.
     */
    private static void stepWipe(boolean opening) {
        if (opening) {
            if (wipeRadius <= wipeStep) {
                System.gc();
                setState(9);
            }
            wipeStep += 6;
            return;
        }
        if (wipeStep <= 0) {
            setState(10);
        }
        wipeStep -= 6;
    }

    /**
     * Draws the level, then four black bars wipeStep wide at the left, right, top and bottom iris
     * bounds.
     */
    private static void drawIris() {
        drawLevel(currentGraphics);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(wipeLeft, 0, wipeStep, 320);
        currentGraphics.fillRect(wipeRight - wipeStep, 0, wipeStep, 320);
        currentGraphics.fillRect(0, wipeTop, 320, wipeStep);
        currentGraphics.fillRect(0, wipeBottom - wipeStep, 320, wipeStep);
    }

    /**
     * Draws up to maxLines lines of text from character start, either with the font (style 0
     * small, else large; color 0 white, else red) or, with useSprite, with bitmap glyphs from
     * sprites[15]. Lines end at '|' when paged, else near lineWidth characters. Anchor 8
     * right-aligns at x, 1 centres, any other value keeps x as the left edge, and 4 also skips
     * measuring. Lines are 21 pixels apart, 16 for glyphs. It returns true only when the text or
     * the lines run out while y is still negative.
     */
    private static boolean drawText(String text, int start, int x, int y, int anchor,
            int maxLines, int lineWidth, boolean paged, int style, int color, boolean useSprite) {
        fontStyle = style;
        currentGraphics.setClip(0, 0, 240, 320);
        
        if (useSprite) {
            if (color == 1) {
                sprites[15].image = buttonImages[1];
            } else {
                sprites[15].image = buttonImages[0];
            }

            fontSprite = sprites[15];
            useFontRender = false;
        } else {
            if (fontStyle == 0) {
                fontCurrent = fontSmall;
            } else {
                fontCurrent = fontLarge;
            }

            if (color == 0) {
                currentGraphics.setColor(16777215); // white
            } else {
                currentGraphics.setColor(16711680); // red
            }

            useFontRender = true;
        }
        
        currentGraphics.setFont(fontCurrent);

        int pos = 0;

        int length = text.length();
        while (maxLines > 0) {
            // find the end of the current line
            if (paged) {
                while (pos < length && text.charAt(pos) != '|') {
                    pos++;
                }
            } else if ((pos += lineWidth) < length) {
                while (pos > start && text.charAt(pos) != ' ') {
                    pos--;
                }
                if (pos > start) {
                    pos++;
                }
            } else {
                pos = length;
            }

            if (y > 320) {
                return false;
            }

            // Lines above the top are skipped but still advance y, so scrolled text can begin off
            // screen.
            if (y > 0) {
                int curX = x;
                int glyphIdx = 0;
                
                int width = 0;

                for (int i = start; i < pos; i++) {
                    try {
                        charMissing[i] = false;
                        char ch = text.charAt(i);

                        if (!useFontRender) {
                            // Glyph numbers: a to z are 0 to 25, A to Z 26 to 51, digits 52 to 61,
                            // anything else its position in the charset string, or -1.
                            if (ch >= 'a' && ch <= 'z') {
                                glyphIdx = ch - 'a';
                            } else if (ch >= 'A' && ch <= 'Z') {
                                glyphIdx = ch - 'A' + 26;
                            } else if (ch >= '0' && ch <= '9') {
                                glyphIdx = ch - '0' + 52;
                            } else {
                                glyphIdx = "继续游戏新的冒险设置操作帮助排行榜关于退出主菜单声音开关连击".indexOf(ch);
                            }

                            // After -1 becomes 0, glyph 0 also means not found, so charMissing
                            // marks the characters that really map to 0. When drawing, a glyph
                            // that is a multiple of charsetLength is drawn only if marked, while
                            // its width is still added.
                            if (glyphIdx == 0) {
                                charMissing[i] = true;
                            } else if (glyphIdx < 0) {
                                glyphIdx = 0;
                            }

                            charPos[i - start] = (short) (glyphIdx + fontStyle * charsetLength);
                        }

                        // Width is measured only for right-aligned or centred text: the font path
                        // adds charWidth per character, the glyph path the glyph width plus one.
                        if (glyphIdx >= 0 && anchor != 4) {
                            if (useFontRender) {
                                width += fontCurrent.charWidth(ch) - 1;
                            } else {
                                // Each glyph has four entries in the glyph table; the fourth is
                                // its advance width.
                                width += fontSprite.glyphs[(glyphIdx + fontStyle * charsetLength << 2)
                                        + 3];
                            }

                            width++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (anchor == 8) {
                    curX = x - width;
                } else if (anchor == 1) {
                    curX = x - width / 2;
                }

                if (useFontRender) {
                    currentGraphics.setFont(fontCurrent);
                    currentGraphics.drawString(text.substring(start, pos), curX, y,
                            20);
                } else {
                    for (int i = start; i < pos; i++) {
                        short glyph;
                        if ((glyph = charPos[i - start]) % charsetLength != 0 || charMissing[i]) {
                            fontSprite.drawGlyph(glyph, curX, y, false, false);
                        }

                        if (glyph >= 0) {
                            curX += fontSprite.glyphs[(glyph << 2) + 3];
                            curX++;
                        }
                    }
                }
            }

            if (pos == length) {
                if (y < 0) {
                    return true;
                }

                return false;
            }

            if (useSprite) {
                y += 16;
            } else {
                y += 21;
            }

            // Skip the '|' that ended the line.
            if (paged) {
                pos++;
            }

            start = pos;
            maxLines--;
        }

        if (y < 0) {
            return true;
        }

        return false;
    }

    /**
     * Level list: every name in red, then the selected one in white over it. navigate is limited
     * to levelUnlocked, so locked levels cannot be selected; confirm loads the chosen level and
     * back returns to the main menu.
     */
    private void drawLevelMenu() {
        for (int i = 0; i < menuCount; i++) {
            drawText(strings[menuLevels[i]], 0, 120, 70 + i * 30, 1, 1, 80, false, 1, 1, false);
        }
        drawText(strings[menuLevels[menuIndex]], 0, 120, 70 + menuIndex * 30, 1, 1, 80, false, 1, 0, false);
        drawSoftKeys(strings[8], strings[9]);
        navigate(levelUnlocked);
        
        if (isPressed(1180160)) {
            levelIndex = menuIndex;
            stopMusic(currentTrack, false);
            setState(9);
        }
        if (isPressed(65536)) {
            setState(7);
        }

    }

    /**
     * Labels the soft keys one font height above the bottom: the first string right-aligned at x
     * 238, the second left-aligned at x 2, both uppercased. A null string draws nothing on that
     * side.
     */
    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            drawText(left.toUpperCase(), 0, 238,
                    320 - Font.getDefaultFont().getHeight(), 8, 1, 80, false, 0, 0, false);
        }
        if (right != null) {
            drawText(right.toUpperCase(), 0, 2, 320 - Font.getDefaultFont().getHeight(),
                    4, 1, 80, false, 0, 0, false);
        }

    }

    /**
     * Draws menu rows in bitmap text with a layout chosen by gameState: the pause menu shows only
     * the selected item over a hatched level; the main and help menus draw each row with the
     * second button image and redraw the selected one with the first, menuSpacing apart; other
     * states also draw the music setting 60 pixels right of the first row.
     */
    private void drawMenuItems(Graphics graphics, int[] items, int selected, int x, int y, int color) {
        if (gameState == 11) {
            drawHatch(graphics, 2, 8421504);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 70);
            graphics.fillRect(0, 250, 240, 70);
            drawBackdrop(graphics, false, false, true);
            graphics.setColor(color);
            drawText(strings[items[selected]], 0, x, y, 1, 1, 80, false, 0, 0, true);
            return;
        }

        if (gameState == 7) {
            graphics.setColor(color);

            for (int i = 0; i < menuMain.length; i++) {
                drawText(strings[items[i]], 0, x, y + i * menuSpacing, 1, 1, 80, false, 0, 1, true);
            }

            drawText(strings[items[selected]], 0, x, y + selected * menuSpacing, 1, 1, 80, false, 0, 0, true);
            return;
        }

        if (gameState == 27) {
            for (int i = 0; i < items.length; i++) {
                drawText(strings[items[i]].toUpperCase(), 0, x, y + i * menuSpacing,
                        1, 1, 80, false, 0, 1, true);
            }
            drawText(strings[items[selected]].toUpperCase(), 0, x, y + selected * menuSpacing, 1, 1, 80, false, 0, 0, true);
            return;
        }

        for (int i = 0; i < items.length; i++) {
            drawText(strings[items[i]].toUpperCase(), 0, x, y + i * menuSpacing, 1, 1, 80, false, 0, 1, true);
            drawText((musicOn ? strings[4] : strings[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80, false, 0, 1, true);
        }

        drawText(strings[items[selected]].toUpperCase(), 0, x, y + selected * menuSpacing, 1, 1, 80, false, 0, 0, true);
        drawText((musicOn ? strings[4] : strings[5]).toUpperCase(), 0, x + 60, y, 1, 1, 80, false, 0, 0, true);
    }

    /**
     * Covers a 320x320 square with grey diagonal lines every 2 pixels from all four sides, drawn
     * over the frozen level behind pause screens.
     */
    private static void drawHatch(Graphics graphics, int step, int color) {
        graphics.setColor(8421504);
        
        int size = Math.max(320, 240);
        
        for (int i = 0; i < size; i += 2) {
            graphics.drawLine(i, 0, size, size - i);
            graphics.drawLine(0, i, size - i, size);
            graphics.drawLine(size - i, 0, 0, size - i);
            graphics.drawLine(size, i, i, size);
        }
    }

    /**
     * Moves menuIndex with up (mask 1) and down (mask 2), wrapping: with 6 rows, up from 0 goes to
     * 5 and down from 5 goes to 0. Returns true when one of these keys was pressed; with count 0,
     * up leaves the index at 0.
     */
    private static boolean navigate(int count) {
        if (isPressed(1)) {
            if (--menuIndex < 0) {
                if (count <= 0)
                    menuIndex = count;
                else
                    menuIndex = count - 1;
            }

            return true;
        }

        if (isPressed(2)) {
            if (++menuIndex >= count)
                menuIndex = 0;

            return true;
        }

        return false;
    }

    /**
     * Acts on the selected item's code when a confirm key is pressed (mask 1180160, which includes
     * 131072 and 1048576), mostly through setState. The back key 65536 quits from the main menu
     * after starting a Ticker and stopping the player, resumes music when leaving the pause menu,
     * and otherwise returns to returnState.
     */
    private void handleSelect(int item) {
        if (isPressed(1180160)) {
            switch (item) {
                // 16 resumes play, restarting the paused track.
                case 16:
                    stopMusic(currentTrack, true);
                    setState(10);
                    playMusic(currentTrack);
                    break;
                case 18:
                    setState(27);
                    break;
                case 19:
                    stopMusic(currentTrack, false);
                    setState(9);
                    break;
                // 20 asks before returning to the main menu and resets to level 0.
                case 20:
                    levelIndex = 0;
                    setState(49);
                    break;
                case 21:
                    setState(48);
                    break;
                // 44 refreshes stats and opens the level list, keeping the current state as
                // returnState.
                case 44:
                    setupActorStats();
                    returnState = gameState;
                    setState(8);
                    break;
                case 45:
                    setupActorStats();
                    setState(43);
                    break;
                case 46:
                    returnState = 7;
                    setState(27);
                    break;
                case 47:
                    setState(28);
                    break;
                case 48:
                    setState(6);
                    break;
                case 49:
                    setState(42);
                    break;
                case 50:
                    setState(29);
                    break;
                case 51:
                    setState(30);
                    break;
                // 52 opens the sound setting and remembers where it came from, which decides its
                // layout and exit.
                case 52:
                    returnState = gameState;
                    setState(18);
                    break;
                default:
                    break;
            }
        }
        
        if (isPressed(65536)) {
            if (gameState == 7) {
                new Ticker(this).start();

                try {
                    musicPlayer.stop();
                    musicOn = false;
                } catch (MediaException e) {
                    e.printStackTrace();
                }

                quitGame();
                return;
            }

            if (gameState == 11 && musicOn)
                playMusic(currentTrack);
            setState(returnState);
        }

    }

    /**
     * Adds a key snapshot to the ring; when it already holds 5 the snapshot is dropped and false
     * returned, though keyState keeps the change.
     */
    private static boolean queueKey(int key) {
        if ((queueHead + 1) % 6 == queueTail)
            return false;
        keyQueue[queueHead] = key;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    static boolean isHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasNewPress() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops bits from the live key state and queues the result, so paint sees them released.
     */
    static void clearKeyHeld(int mask) {
        queueKey(keyState &= ~mask);
    }

    /**
     * Each key event queues the whole new keyState, so paint replays presses and releases in
     * order, one per frame.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        queueKey(keyState |= mask);
    }

    protected final void keyReleased(int keyCode) {
        queueKey(keyState &= ~keyCodeToMask(keyCode));
    }

    /**
     * Maps a key code to its bit. Masks 1, 2, 4, 8, 1048576, 131072 and 65536 each come from a
     * negative code or a keypad key (2, 8, 4, 6, 5, * and # in that order); keypad 0, 1, 3, 7 and
     * 9 have bits of their own. Unmapped codes give 0, which leaves keyState unchanged.
     */
    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case KEY_POUND:
                return 65536;
            case -6:
            case KEY_STAR:
                return 131072;
            case -5:
            case KEY_NUM5:
                return 1048576;
            case -4:
            case KEY_NUM6:
                return 8;
            case -3:
            case KEY_NUM4:
                return 4;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Reads chunk stageIndex of the level's tile file /l<level> and splits it into three layers.
     * After one leading byte, each layer has a 2-byte column count, a 2-byte row count, 2 skipped
     * bytes and cols * rows tile bytes, so a 100 x 20 layer takes 6 + 2000 bytes.
     */
    private static void loadLevelTiles(int level) throws IOException {
        DataInputStream stream = openChunk(new StringBuffer("/l").append(level).toString(), stageIndex);
        
        byte[] bytes = new byte[chunkSize(stageIndex)];
        stream.readFully(bytes);
        stream.close();

        System.gc();
        int offset = 1;
        layerTiles = new byte[3][];
        layerCols = new int[3];
        layerRows = new int[3];
        layerPixelW = new int[3];
        layerPixelH = new int[3];

        for (int i = 0; i < 3; i++) {
            layerCols[i] = readShort(bytes, offset);
            offset += 2;
            layerRows[i] = readShort(bytes, offset);
            offset += 2;
            layerPixelW[i] = layerCols[i] << 4;
            layerPixelH[i] = layerRows[i] << 4;
            offset += 2;
            layerTiles[i] = new byte[layerCols[i] * layerRows[i]];
            copyBytes(bytes, offset, layerTiles[i]);
            offset += layerTiles[i].length;
        }

        System.gc();
    }

    /**
     * Reads the given chunk of /c, the object data of one stage, into levelData for
     * parseLevelData.
     */
    private static void loadObjects(int chunk) throws IOException {
        DataInputStream stream = openChunk("/c", chunk);
        
        levelData = new byte[chunkSize(chunk)];
        stream.readFully(levelData);
        stream.close();
        System.gc();
    }

    /**
     * Indexes levelData: a 2-byte object count, one record per object, then the group table. A
     * record starts with a 2-byte length L and spans L + 6 bytes; its flags sit at offset 4 and
     * its bounds x1, y1, x2, y2 at offsets 14 to 21. With a first record of length 20, the second
     * starts at 2 + 26 = 28.
     */
    private static void parseLevelData() {
        chunkOffsets = new int[objectCount = readInt(levelData, 0, 2)];
        int offset = 2;
        objectBounds = new short[objectCount << 2];
        objectFlags = new int[objectCount];

        for (int i = 0; i < objectCount; i++) {
            chunkOffsets[i] = offset;
            // The 4-byte flags are cut to their low 16 bits, sign-extended.
            objectFlags[i] = (short) readInt(levelData, offset + 4, 4);
            objectBounds[i << 2] =
                    (short) readInt(levelData, offset + 14, 2); // X1
            objectBounds[(i << 2) + 1] =
                    (short) readInt(levelData, offset + 16, 2); // Y1
            objectBounds[(i << 2) + 2] =
                    (short) readInt(levelData, offset + 18, 2); // X2
            objectBounds[(i << 2) + 3] =
                    (short) readInt(levelData, offset + 20, 2); // Y2
            offset += 6 + readInt(levelData, offset, 2);
        }
        int cursor = offset;

        // A group count of 0 allocates no group arrays.
        if ((groupCount = levelData[cursor]) != 0) {
            cursor++;
            groupPhases = new short[groupCount];
            groupSizes = new byte[groupCount];
            groupMembers = new short[groupCount][];
            groupFrames = new byte[groupCount][][];

            // Each group has a 2-byte phase count (stored in groupPhases) and a 1-byte member
            // count. Each member then has a 2-byte object id, a 1-byte frame count and 8 bytes per
            // frame.
            for (int g = 0; g < groupCount; g++) {
                groupPhases[g] = readShort(levelData, cursor);
                cursor += 2;
                byte count = levelData[cursor];
                cursor++;
                groupSizes[g] = count;
                groupMembers[g] = new short[count];
                groupFrames[g] = new byte[count][];

                for (int k = 0; k < count; k++) {
                    groupMembers[g][k] = readShort(levelData, cursor);
                    cursor += 2;
                    byte frameCount = levelData[cursor];
                    cursor++;
                    groupFrames[g][k] = new byte[frameCount << 3];
                    copyBytes(levelData, cursor, groupFrames[g][k]);
                    cursor += groupFrames[g][k].length;
                }
            }
        }
    }

    /**
     * Fills all of dst from src starting at offset and returns dst.
     */
    private static byte[] copyBytes(byte[] src, int offset, byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    /**
     * Signed big-endian 16-bit value: 0x01 0x2C gives 300 and 0xFF 0xFE gives -2.
     */
    private static short readShort(byte[] src, int offset) {
        return (short) ((src[offset] << 8) + (src[offset + 1] & 255));
    }

    /**
     * Opens a chunked resource at the start of chunk index. The file holds an unsigned short count
     * N, N 4-byte end offsets measured from the end of the table, then the data; the stream skips
     * to the end of chunk index - 1. With ends 100 and 250, chunk 1 starts 100 bytes into the data
     * and is 150 long. The table stays in chunkTable for chunkSize.
     */
    private static DataInputStream openChunk(String name, int index) throws IOException {
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        chunkTable = new byte[(chunkCount = stream.readUnsignedShort()) << 2];

        stream.readFully(chunkTable, 0, chunkCount << 2);
        int skip = 0;
        if (index > 0) {
            skip = readInt(chunkTable, index - 1 << 2, 4);
        }

        stream.skip(skip);
        return stream;
    }

    /**
     * Reads /s: an unsigned short count, then that many modified UTF-8 strings through readUTF. A
     * failure keeps the entries read so far and leaves the rest null.
     */
    private static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            strings = new String[stream.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = stream.readUTF();

            stream.close();
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Performs one level-loading step per call, selected by levelCounter, which also sets the
     * loading bar width. Step 0 frees the old level, 0 and 1 call Loader.advance, 3 loads the
     * tilesets and sprite images for levelIndex, 40 loads the stage, 45 sizes the actor map, and
     * 68 resets the level, loads its music and starts play. The steps between only count up, so
     * loading takes 43 calls. An exception goes to Loader.report and leaves levelCounter, so that
     * step is tried again next frame.
     */
    private static int loadProgress() {
        try {
            if (levelCounter <= 0) {
                releaseLevelAssets(true);
                Loader.advance(true);
                levelCounter = 1;
            } else if (levelCounter < 2) {
                Loader.advance(true);
                levelCounter = 2;
            } else if (levelCounter < 3) {
                levelCounter++;
            } else if (levelCounter < 5) {
                if (levelTiles == null) {
                    levelTiles = new Image[2];
                    tileCols = new int[2];

                    levelTiles[0] = Image.createImage(levelTileNames[levelIndex << 1]);
                    tileCols[0] = levelTiles[0].getWidth() / 16;
                    levelTiles[1] = Image.createImage(levelTileNames[(levelIndex << 1) + 1]);
                    tileCols[1] = levelTiles[1].getWidth() / 16;
                }

                try {
                    spriteImages[0] = Image.createImage(spriteNames[0]);
                    spriteImages[2] = Image.createImage(spriteNames[2]);
                    spriteImages[8] = Image.createImage(spriteNames[8]);
                    spriteImages[15] = Image.createImage(spriteNames[15]);
                    switch (levelIndex) {
                        case 0:
                            spriteImages[1] = Image.createImage(spriteNames[1]);
                            spriteImages[4] = Image.createImage(spriteNames[4]);
                            break;
                        case 1:
                            spriteImages[3] = Image.createImage(spriteNames[3]);
                            spriteImages[5] = Image.createImage(spriteNames[5]);
                            break;
                        case 2:
                            spriteImages[1] = Image.createImage(spriteNames[1]);
                            spriteImages[3] = Image.createImage(spriteNames[3]);
                            spriteImages[11] = Image.createImage(spriteNames[11]);
                            break;
                        case 3:
                            spriteImages[3] = Image.createImage(spriteNames[3]);
                            spriteImages[6] = Image.createImage(spriteNames[6]);
                            spriteImages[12] = Image.createImage(spriteNames[12]);
                            break;
                        case 4:
                            spriteImages[3] = Image.createImage(spriteNames[3]);
                            spriteImages[7] = Image.createImage(spriteNames[7]);
                            spriteImages[10] = Image.createImage(spriteNames[10]);
                            break;
                        case 5:
                            spriteImages[3] = Image.createImage(spriteNames[3]);
                            spriteImages[4] = Image.createImage(spriteNames[4]);
                            spriteImages[14] = Image.createImage(spriteNames[14]);
                            break;
                        default:
                            break;
                    }
                } catch (IOException ignored) {
                }
                levelCounter = 5;
            } else if (levelCounter < 20) {
                levelCounter++;
            } else if (levelCounter < 21) {
                levelCounter = 21;
            } else if (levelCounter < 39) {
                levelCounter++;
            } else if (levelCounter < 40) {
                levelCounter++;
            } else if (levelCounter < 45) {
                stageChunk = 0;
                stageIndex = 0;
                // The first chunk of a level is the sum of the stage counts before it: level 2
                // starts at chunk 3 + 3 = 6.
                for (int i = 0; i < levelSteps.length; i++) {
                    if (i < levelIndex) {
                        stageChunk += levelSteps[i];
                    }
                }
                loadLevelTiles(levelIndex);
                loadObjects(stageChunk);
                parseLevelData();
                levelCounter = 45;
            } else if (levelCounter < 50) {
                actorForObject = new short[objectCount];
                levelCounter = 50;
            } else if (levelCounter < 60) {
                levelCounter = 68;
            } else if (levelCounter == 68) {
                resetLevel();
                loadMusic(levelIndex + 1);
                setState(10);
                if (musicOn)
                    playMusic(levelIndex + 1);
                levelStartMs = System.currentTimeMillis();
            }
        } catch (Exception e) {
            Loader.report(e);
        }
        
        return levelCounter;
    }
    
    /**
     * Drops the current stage's data, group tables and actors and resets the pool; with all set it
     * also drops the tilesets and all 16 sprite images. The logo image is dropped in both cases.
     */
    private static void releaseLevelAssets(boolean all) {
        logoImage = null;
            
        objectFlags = null;
        actorForObject = null;
        
        groupPhases = null;
        groupSizes = null;
        groupMembers = null;
        groupFrames = null;
        
        activeGroup = -1;
        groupPhase = -1;
        groupTrigger = -1;
        groupActive = false;
        resetActors();
        layerTiles = null;

        if (all) {
            levelTiles = null;
            for (int i = 0; i < effects.length; i++)
                spriteImages[i] = null;

        }

        levelData = null;
        layerCols = null;
        layerRows = null;
        layerPixelW = null;
        layerPixelH = null;
        System.gc();
    }
    
    /**
     * Loads the given chunk of /sound as MIDI bytes into a new realized player. currentTrack
     * changes only when the player was created and realized; on failure the error is printed.
     */
    private static void loadMusic(int track) {
        try {
            DataInputStream stream = openChunk("/sound", track);
            
            if (sounds == null) {
                sounds = new Sound[soundSlots];
            }

            byte[] bytes = new byte[chunkSize(track)];
            stream.readFully(bytes);
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/midi");
            musicPlayer.realize();
            currentTrack = track;
            stream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unsigned big-endian value of size bytes: 00 00 01 2C gives 300. With size 4 the top bit
     * becomes the sign.
     */
    static int readInt(byte[] src, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | src[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Signed 16-bit value from a high and a low byte.
     */
    static short combine(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }
    
    /**
     * Length of chunk index from the table of the last openChunk: its end offset minus the end of
     * the chunk before.
     */
    private static int chunkSize(int index) {
        int start = 0;

        if (index > 0)
            start = readInt(chunkTable, index - 1 << 2, 4);

        return readInt(chunkTable, index << 2, 4) - start;
    }
    
    /**
     * Moves an x1, y1, x2, y2 box by (dx, dy).
     */
    static void shiftBox(short[] box, int dx, int dy) {
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
    }

    /**
     * Returns a random number from low to high, both included.
     */
    static int randomInt(int low, int high) {
        return low + Math.abs(random.nextInt()) % (high - low + 1);
    }
    
    /**
     * Stream readers that pass read errors on unchecked: rethrow throws the original exception
     * without a throws clause.
     */
    static byte readByte(DataInputStream stream) {
        try {
            return stream.readByte();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    
    static byte readUByte(DataInputStream stream) {
        try {
            return (byte) (stream.readByte() & 0xff);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Unsigned 16-bit big-endian: 0xFF 0xFE gives 65534.
     */
    static int readUShort(DataInputStream stream) {
        try {
            return (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Signed 16-bit big-endian: 0xFF 0xFE gives -2.
     */
    static short readShortBE(DataInputStream stream) {
        try {
            return (short) (stream.readByte() << 8 | stream.readByte() & 0xff);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    
    /**
     * 32-bit big-endian value, most significant byte first.
     */
    static int readIntBE(DataInputStream stream) {
        try {
            return (stream.readByte() & 0xff) << 24 | (stream.readByte() & 0xff) << 16
                    | (stream.readByte() & 0xff) << 8 | stream.readByte() & 0xff;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads count bytes into buffer from its first element and returns count, or -1 when buffer is
     * null, too small, or the stream ends or fails.
     */
    static int readFullyInto(DataInputStream stream, byte[] buffer, int offset, int count) {
        if (buffer == null) {
            return -1;
        }
        if (count > buffer.length) {
            return -1;
        }
        int i = 0;

        while (i < count) {
            try {
                buffer[i] = stream.readByte();
                i++;
            } catch (Exception e1) {
                return -1;
            }
        }

        return i;
    }
    
    /**
     * Draws a source rectangle of image at (x, y), optionally mirrored. The whole image is drawn,
     * placed so the rectangle lands on (x, y), and a mirrored axis measures the offset from the
     * far edge: a 64-pixel image with the rectangle at srcX 16, width 16, drawn at x 100, goes to
     * 84 unflipped and to 100 - (64 - 16 - 16) = 68 flipped. With Sprite.mirrored set, flags bit 2
     * means horizontal and bit 1 vertical; otherwise flags carry DirectGraphics flip constants.
     */
    static void drawSprite(DirectGraphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int x, int y, int flags,
            Graphics fallback) {
        boolean flipX;
        boolean flipY;

        if (Sprite.mirrored) {
            flipX = (flags & 2) != 0;
            flipY = (flags & 1) != 0;
        } else {
            flipX = (flags & DirectGraphics.FLIP_HORIZONTAL) != 0;
            flipY = (flags & DirectGraphics.FLIP_VERTICAL) != 0;
        }

        int mask = (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0)
                | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
        int dstX;
        if ((mask & DirectGraphics.FLIP_HORIZONTAL) != 0 || mask == DirectGraphics.ROTATE_180) {
            dstX = x - (image.getWidth() - srcX - srcW);
        } else {
            dstX = x - srcX;
        }

        int dstY;
        if ((mask & DirectGraphics.FLIP_VERTICAL) != 0 || mask == DirectGraphics.ROTATE_180) {
            dstY = y - (image.getHeight() - srcY - srcH);
        } else {
            dstY = y - srcY;
        }

        // Unflipped drawing while drawingSprite is set goes through the plain Graphics.
        if (mask == 0 && drawingSprite) {
            fallback.drawImage(image, dstX, dstY, 20);
            return;
        }
        graphics.drawImage(image, dstX, dstY, 20, mask);
    }
    
    /**
     * Creates and realizes the intro MIDI player from baseUrl/sound1.mid, set to play once;
     * returns false on any failure so state 2 tries again.
     */
    private boolean loadSound1() {
        try {
            (introPlayer = Manager.createPlayer(getClass()
                    .getResourceAsStream(new StringBuffer(String.valueOf(baseUrl))
                            .append("/sound1.mid").toString()),
                            "audio/midi")).realize();
            introPlayer.setLoopCount(1);
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Loads the four logo images still missing; one failure clears all four, so the next call
     * loads them all again.
     */
    private boolean loadLogos() {
        try {
            if (mainLogo == null) {
                mainLogo = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo.png").toString());
            }

            if (logoHeart == null) {
                logoHeart = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/h_xin.png").toString());
            }

            if (logoRedHeart == null) {
                logoRedHeart = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/r_xin.png").toString());
            }

            if (logoBanner == null) {
                logoBanner = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/b.png").toString());
            }

            return true;
        } catch (IOException e) {
            mainLogo = null;
            logoHeart = null;
            logoRedHeart = null;
            logoBanner = null;
            System.out.println(new StringBuffer("asd").append(e).toString());
            return false;
        }
    }

    /**
     * Drops the logo and sound question images once the intro starts.
     */
    private void clearLogos() {
        mainLogo = null;
        logoHeart = null;
        logoRedHeart = null;
        logoBanner = null;
        soundAskImage = null;
    }
    
    /**
     * Loads the intro background, the exit-screen image, logo0, logo1 and the six intro pieces; on
     * failure all are cleared and logoPieces is set to null.
     */
    private void loadIntroImages() {
        try {
            bgImage = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/bg.png").toString());
            lastImage = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/last.png").toString());
            logo0 = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo0.png").toString());
            logo1 = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo1.png").toString());
            logoPieces[0] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo2.png").toString());
            logoPieces[1] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo3.png").toString());
            logoPieces[2] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo4.png").toString());
            logoPieces[3] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo5.png").toString());
            logoPieces[4] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo51.png").toString());
            logoPieces[5] = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/logo52.png").toString());
        } catch (IOException e1) {
            bgImage = null;
            lastImage = null;
            logo0 = null;
            logo1 = null;
            for (int i = 0; i < logoPieces.length; i++) {
                logoPieces[i] = null;
            }
            logoPieces = null;
            return;
        }
    }

    /**
     * Drops the intro images after the intro but keeps lastImage, which the exit screen draws.
     */
    private void releaseMenuImages() {
        bgImage = null;
        logo0 = null;
        logo1 = null;
        for (int i = 0; i < logoPieces.length; i++) {
            logoPieces[i] = null;
        }
        logoPieces = null;
    }

    /**
     * Loads the sound question image once; returns false on failure.
     */
    private boolean loadSoundAsk() {
        try {
            if (soundAskImage == null) {
                soundAskImage = Image.createImage(new StringBuffer(String.valueOf(baseUrl)).append("/soundAsk.png").toString());
            }
            return true;
        } catch (IOException e1) {
            soundAskImage = null;
            return false;
        }
    }

    /**
     * Throws cause unchanged. The unchecked cast to T lets callers throw a checked exception
     * without declaring it, and the RuntimeException return type lets them write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }
}
