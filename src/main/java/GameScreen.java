/*
 * Runs the whole game screen: the constructor makes this full-screen canvas current and starts a
 * thread. That thread's run() sets up font metrics and the sine table, loads the logo images and
 * music, shows the logos, then loops, repainting synchronously about every 70 ms until gameState
 * becomes 0. Each paint goes through renderFrame, which turns key events into a newly-pressed mask
 * and hands the frame to one screen handler chosen by gameState: logos, asset loading, title menu,
 * level loading, play, pause menu, submenus, scrolling story text or the weapon menu. Handlers
 * pass control to each other only by assigning gameState and resetting shared counters such as
 * stateTimer, loadStep or loadIndex. Level graphics live in an off-screen tile buffer that wraps
 * both ways, is redrawn only where the view moved, and is copied to the screen in up to four
 * pieces under the actors that ActorManager draws.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends FullCanvas implements Runnable {
    public static boolean blankScreen;    // 为真时地图只画黑屏，且不画状态栏
    static int[] stageEnds;
    /**
     * Height in pixels of the black bars that drawScrollingText grows at top and bottom, one pixel
     * per frame up to 30 before the text scrolls, then back down to 0 before the screen is left.
     */
    int curtainHeight;
    static int[] stageStarts;
    int[] dialogEnds;    // 每段剧情对话的结束行
    static boolean doorSealed;    // 显示“门被封印”提示
    String[] dialogLines;
    /**
     * Index into dialogEnds of the story segment shown next. resetGameState zeroes it and
     * drawStoryDialog adds one when a segment closes. loadLevel opens a dialog by itself only on
     * level 0 while it is still 0.
     */
    static int dialogIndex;
    static int[] stageMids;
    public static int gamePhase;
    String[] endingLines;
    /**
     * Twenty ember slots used on level 2 by updateEmbers, each {active flag, x, y} in screen
     * pixels.
     */
    int[][] embers;
    public static int screenHeight;
    /**
     * Spark slots used on level 4, each {active flag, x, y, frame}; updateIceSparks only cycles
     * the first two of the three.
     */
    int[][] iceSparks;
    int animCounter;
    /**
     * Title screen step read by updateSplash: 0 hands control to loading, 1 blinks the start
     * prompt until any key is pressed, and 2 runs the five-row main menu. loadAssets sets it to 1
     * when loading ends.
     */
    byte splashPhase;
    /**
     * Direction of the pause menu band: 0 opens it by 4 pixels a frame, and 1 closes it before a
     * chosen action runs.
     */
    byte slideDir;
    public static boolean levelCleared;
    /**
     * 0 while the curtains open and text scrolls in drawScrollingText, 1 while they close; it is
     * reset to 0 once that screen is left.
     */
    int dialogPhase;
    String[] prologueLines;
    /**
     * Equipped weapon slot. The weapon menu commits it by putting the player actor in state
     * selectedSlot * 10, and drawHud picks the weapon icon from it.
     */
    public static int selectedSlot;
    boolean inGame;
    public static int screenWidth;
    int creditScroll;
    int spriteX;
    int spriteY;
    public static int menuCount;
    /**
     * Nonzero once updateMenuSelection has picked an action (it sets 3). updatePauseMenu runs
     * handleMenuAction on that action, sometimes after closing the band, and then clears this
     * value.
     */
    static int pendingActionTimer;
    /**
     * Action code of the chosen menu entry, or -1 after loadMenuSet; handleMenuAction masks it to
     * its low 16 bits.
     */
    public static int selectedAction;
    public static int splashTimer;
    /**
     * Frames repainted by the current waitFrames call, counted from -1. updateKingLogo uses it to
     * time its white fill at 10 and its move to the intro at 24.
     */
    public static int frameCount;
    static int helpPageCount;
    public static ByteArrayInputStream[] musicStreams;    // 音频流
    int bossDieFrame;
    /**
     * Alternates between 1 and 0 on each weapon menu frame, moving the two arrow images by one
     * pixel.
     */
    int blinkTimer;
    public static int cameraTarget;
    static int flashColor;
    public static DirectGraphics directGraphics;
    public static DirectGraphics bufferDirectGraphics;
    public static Font gameFont;    // 游戏字体
    public static Graphics screenGraphics;
    public static Graphics mapGraphics;    // 地图缓冲的图形
    private static GameScreen instance;
    public static int currentLevel;    // 当前关卡
    static boolean[] weaponUnlocked;
    public static ActorManager world;
    static int portraitShift;
    int viewHeight;
    /**
     * Half the height in pixels of the visible pause menu band. It grows by 4 up to fontHeight * 5
     * / 2 and shrinks back by 4 before most actions.
     */
    int scrollOffset;
    /**
     * Width of each black shutter strip in fadeSequence. loadLevel sets 17 so that the first
     * opening step draws 16-pixel strips, which cover the screen.
     */
    int fadeWidth;
    /**
     * Delays a weapon menu confirm. Confirm sets 1; the next frame turns it to 2 and copies
     * weaponIndex into selectedSlot, and the frame after resets it to 0.
     */
    byte cursorState;
    static boolean flashPending;
    static boolean flashing;    // Boss死亡闪烁动画
    String[] weaponDescs;
    String[] elementNames;
    /**
     * Weapon highlighted in the weapon menu, 0 to 5. It indexes elementNames and the description
     * pair at weaponDescs[2 * weaponIndex], and is reset to 0 whenever the menu closes.
     */
    int weaponIndex;
    int logoTimer;
    /**
     * Tile columns and rows currently held in mapBuffer. drawMap compares them with the range for
     * the new scroll position, so only newly exposed columns or rows get drawn.
     */
    public int lastStartCol;
    public int lastStartRow;
    public int lastEndCol;
    public int lastEndRow;
    public long lastFrameTime;
    static String[] menuItems;    // 菜单选项
    public static int nextLevel;
    static int helpPage;
    int dialogLine;
    /**
     * Step of loadLevel: 0 clears and blacks the screen, 1 loads the map and actors, 7 runs the
     * opening shutters, and 8 hands over to play in state 7.
     */
    int loadStep;
    public static Player[] players;    // 声音播放器
    public static Random random;    // 随机类
    public static boolean gameFinished;
    public static boolean hidden;
    static boolean gameLost;
    public static boolean musicOn;
    public static boolean showingDialog;    // 显示剧情对话
    private static boolean backgrounded;
    public static boolean mapsUpdated;    // 地图是否需要整屏重画
    /**
     * True after drawWrappedText reached the end of its text inside the ten-line window; it
     * decides which page requests are applied.
     */
    public static boolean textComplete;
    public static Image bianfuImage;
    public static Image boss1Image;
    public static Image boss2Image;
    public static Image boss3Image;
    public static Image boss4Image;
    public static Image boss5Image;
    public static Image bossDieImage;
    public static byte[] musicTypes;    // 音频类型
    /**
     * Which submenu state 11 shows: 2 the sound setting, 3 the paged help, 4 a static text page.
     * Title menu rows 2 to 4 open the page with the same number.
     */
    public static byte menuPage;
    /**
     * Page turn request for drawWrappedText: -1 none, 1 next, 2 previous.
     */
    public static byte pageRequest;
    public static byte[][] mapData;
    public static byte[][] musicBytes;
    /**
     * Map cells of the loaded level, stored as two layers of width * height cells with two bytes
     * each. The first byte holds flags: bit 0 is the high bit of the tile index, bits 1 to 5 a
     * tile type, 0x40 and 0x80 mirror flags, and -1 means nothing is drawn. The second byte is the
     * low byte of the tile index. The second layer starts at tileBytes[0].
     */
    public static byte[][] tileData;
    public static Image[] doorImages;
    public static Image enemy1Image;
    public static Image enemy2Image;
    public static Image enemy3Image;
    public static Image enemy4Image;
    public static Image floeImage;
    static byte healthPercent;    // 我方头像血的百分比
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    public static int playerSlot;
    /**
     * Lines of wrapped text scrolled above the top of the page. drawWrappedText moves it by 10 per
     * page turn and updateSubmenu clears it on exit.
     */
    public static byte helpScroll;
    /**
     * Progress of fadeTransition, clamped to 0..40. It is shared, so a later transition continues
     * from wherever the last one stopped.
     */
    static int fadeStep;
    public static int titleStage;
    public static short fontHeight;    // 字体高度
    public static int gameState;    // 游戏状态
    /**
     * Key state, all as keyToMask bits. keysDown is the key currently held (one mask at a time)
     * and prevKeys its value at the last frame. keysNew holds the bits that became set this frame,
     * and keysLatched the keys released before any frame saw them.
     */
    public static int prevKeys;
    public static int keysDown;
    /**
     * Frames left during which keyPressed and keyRepeated are ignored; gameLoop counts it down
     * once per frame.
     */
    public static int inputLockTimer;
    public static int keysLatched;
    public static int keysNew;
    public static int[] musicParams;
    /**
     * Next step of loadAssets, 0 to 16; the progress line is 176 * loadIndex / 16 pixels long.
     */
    public static int loadIndex;
    int introFrame;
    /**
     * Counter reused by many screens, with a meaning that depends on gameState. The pause menu,
     * for example, repaints its background on the frame this reaches 0, so callers set -1 before
     * switching to it.
     */
    public static int stateTimer;
    private static int[][] levelMenuActions;
    public static int[] menuActions;
    /**
     * 1-based cursor: a row of menuActions for menus set by loadMenuSet, or a main menu row 1 to 5
     * on the title screen.
     */
    public static int menuSelect = 1;
    public static int bootFrame;
    public static int angleCount;
    public static int halfAngles;
    public static short[] sinTable;
    /**
     * Tiles per row in each level's two tile sheets. loadStageImages step 9 fills it, and
     * drawTiles uses it to turn a tile index into sheet coordinates.
     */
    public static int[][] tileCounts;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int tileHeight;
    /**
     * Byte length of one tile layer, width * height * 2, which is also the offset of the second
     * layer in tileData[0].
     */
    public static int[] tileBytes;
    public static int tileWidth;
    public static Image attackProImage;
    public static Image bloodImage;
    public static Image boxImage;
    public static Image mapBuffer;    // 地图缓冲
    public static Image coolImage;
    public static Image dialogImage;
    public static Image girl1Image;
    public static Image girl2Image;
    public static Image headImage;
    public static Image iceImage;
    public static Image kingImage;
    public static Image[][] tileImages;
    public static Image redImage;
    /**
     * Slot 0 holds the full-screen splash, replaced by the menu background once the title menu
     * opens. Slot 1 holds the menu item strip, 2 the blinking start prompt and 3 the menu cursor.
     */
    public static Image[] uiImages;
    private static Image[] weaponImages;    // 装备武器图片
    public static Image poImage;
    public static Image po2Image;
    public static Image po3Image;
    public static Image po4Image;
    public static Image tiziImage;
    public static Image jianImage;
    public static Image magicDoorImage;
    public static Image mifengImage;
    public static Image shiziImage;
    public static String[] musicTypeNames;
    public static Image zhizhuImage;
    static boolean bossDead;
    public static String musicStatus;
    int viewWidth;

    static {
        random = new Random();
        gameState = 1;
        tileData = new byte[1][];
        tileCounts = new int[8][2];
        tileImages = new Image[8][2];
        doorImages = new Image[6];
        uiImages = new Image[4];
        weaponImages = new Image[4];
        // Defaults used until loadMap reads a map header. The map buffer size is computed from
        // whatever values these hold at loadStageImages step 9.
        tileWidth = 16;
        tileHeight = 16;
        screenWidth = 176;
        screenHeight = 208;
        gamePhase = 0;
        levelCleared = false;
        blankScreen = false;
        mapsUpdated = true;
        musicStatus = "";
        // Menu tables chosen by loadMenuSet. Element 0 is a header: drawMenuCursor shifts the
        // cursor 10 pixels when it is not 39. Elements 1 to length - 3 are selectable actions, and
        // the last element is the action taken automatically when at most one entry is selectable.
        // Bit 0x20000 in an entry marks it as skipped.
        levelMenuActions = new int[][]{{39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
                {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
        musicOn = true;
        showingDialog = false;
        musicStreams = new ByteArrayInputStream[3];
        players = new Player[3];
        musicTypeNames = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        // Pairs of (byte length, index into musicTypeNames) for the three clips that loadMusic
        // reads back to back from one resource: 7500 bytes of MIDI, then 3107 and 3665 bytes of
        // WAV.
        musicParams = new int[]{7500, 1, 3107, 2, 3665, 2};
        musicBytes = new byte[3][];
        musicTypes = new byte[3];
        // Per-level records, one array for each level index; loadAllMaps passes every array whole,
        // with its length, to ActorManager.load.
        mapData = new byte[][]{{0, 0, 12, 0, 0, 0, 0, 0, 50, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 50, 3,
                31, 0, 0, 0, 0, 0, 0, 0, 0, 19, 1, 12, 0, 0, 0, 0, 1, -64, 0, 47, 0, 0, 0, 0, 0, 0, 0, 0, 20, 3, 4, 0,
                0, 0, 0, 0, 24, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 19, 6, 4, 0, 0, 0, 0, 3, 120, 2, 25, 0, 0, 0, 0, 0, 0, 0,
                0, 29, 0, 12, 0, 0, 0, 0, 4, 116, 2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 12, 0, 0, 0, 0, 5, 88, 0, -97,
                0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 12, 0, 0, 0, 0, 5, 88, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0, 17, 0, 12, 0, 0, 0,
                0, 5, 52, 1, -81, 0, 0, 0, 0, 0, 0, 0, 0, 13, 0, 12, 0, 0, 0, 0, 5, 52, 2, 15, 0, 0, 0, 0, 0, 0, 0, 0,
                14, 0, 12, 0, 0, 0, 0, 5, 52, 2, 127, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 0, -70, 1, -97, 0,
                0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 1, -91, 1, -97, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0,
                0, -18, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 3, 9, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                12, 3, 0, 0, 0, 0, 108, 0, 127, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 1, -25, 0, 127, 0, 0, 0,
                0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 2, -14, 0, 127, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 4,
                126, 1, 63, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 3, 85, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                12, 3, 0, 0, 0, 2, -92, 3, 47, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 3, 0, 0, 0, 3, -103, 2, -49, 0, 0, 0,
                0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, 56, 2, -64, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, 56,
                2, 48, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, 56, 1, -16, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0,
                0, 0, 0, 0, 40, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 40, 1, 112, 0, 0, 0, 0, 0, 0, 0,
                0, 6, 0, 12, 0, 0, 0, 0, 2, 56, 1, 112, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 2, 56, 0, -33, 0,
                0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0,
                0, 56, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 5, 56, 0, 112, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0,
                12, 0, 0, 0, 0, 5, 56, 1, 32, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 2, 88, 1, -16, 0, 0, 0, 0,
                0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 2, 88, 2, 48, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 2, 88, 2,
                -64, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1, 44, 0, 0, 0, 0, 0, 112, 1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1, 44, 0,
                0, 0, 0, 0, 96, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1, 44, 0, 0, 0, 0, 0, 80, 0, -15, 0, 0, 0, 0, 0, 0, 0,
                0, 7, 0, 44, 0, 0, 0, 0, 3, -80, 1, -127, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, -64, 1, 113,
                0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, -48, 1, 97, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0,
                0, 3, -32, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 2, -48, 3, 49, 0, 0, 0, 0, 0, 0, 0, 0,
                7, 0, 44, 0, 0, 0, 0, 2, -32, 3, 33, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 2, -16, 3, 17, 0, 0,
                0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, 64, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3,
                80, 2, -15, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, 96, 2, -31, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0,
                44, 0, 0, 0, 0, 3, -48, 2, 81, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, -32, 2, 65, 0, 0, 0, 0,
                0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 3, -16, 2, 49, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 44, 0, 0, 0, 0, 4, 0, 2,
                33, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 22, 2, 111, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 22, 2, 111, 0, 0,
                0, 0, 0, 0, 0, 0, 19, 0, 4, 0, 0, 0, 0, 5, 80, 2, -58, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 4, 0, 0, 0, 0, 5,
                98, 2, -1, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0, 12, 0, 0, 0, 0, 3, 118, 3, 15, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0,
                12, 6, 0, 0, 0, 0, -62, 2, 111, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 6, 0, 0, 0, 0, 106, 3, 31, 0, 0, 0, 0,
                0, 0, 0, 0, 3, 0, 12, 6, 0, 0, 0, 1, 104, 2, -17, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 12, 6, 0, 0, 0, 2, 122,
                3, 15, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 12, 6, 0, 0, 0, 3, 68, 3, 15, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 6,
                0, 0, 0, 2, 108, 1, 47, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 6, 0, 0, 0, 0, 124, 1, -113, 0, 0, 0, 0, 0, 0,
                0, 0, 3, 0, 12, 6, 0, 0, 0, 0, -112, 0, -65, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 6, 0, 0, 0, 1, -104, 0,
                -65, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 12, 6, 0, 0, 0, 2, -78, 0, -113, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 12, 6,
                0, 0, 0, 4, 88, 0, 95, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 12, 6, 0, 0, 0, 4, -58, 1, 95, 0, 0, 0, 0, 0, 0, 0,
                0, 3, 0, 12, 6, 0, 0, 0, 5, 28, 2, 31, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, -104, 2, 48, 0,
                0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, -104, 1, -16, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0,
                0, 1, -104, 1, 48, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, -104, 0, -16, 0, 0, 0, 0, 0, 0, 0,
                0, 6, 0, 12, 0, 0, 0, 0, 0, 56, 1, 96, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 56, 1, 32, 0, 0,
                0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 56, 0, -112, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0,
                56, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 3, 8, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12,
                0, 0, 0, 0, 3, 8, 2, -48, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 3, 8, 3, 16, 0, 0, 0, 0, 0, 0,
                0, 0, 9, 0, 44, 0, 0, 0, 0, 0, -32, 2, 113, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 0, -16, 2, 97,
                0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 1, 0, 2, 81, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0,
                1, 32, 1, -111, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 1, 48, 1, -127, 0, 0, 0, 0, 0, 0, 0, 0, 9,
                0, 44, 0, 0, 0, 0, 1, 64, 1, 113, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 1, -48, 1, -111, 0, 0,
                0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 1, -64, 1, -127, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0,
                1, -80, 1, 113, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 2, 16, 0, -63, 0, 0, 0, 0, 0, 0, 0, 0, 9,
                0, 44, 0, 0, 0, 0, 2, 32, 0, -79, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 2, 48, 0, -95, 0, 0, 0,
                0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 5, 0, 0, -127, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 4,
                -16, 0, 113, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 4, -128, 1, 97, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1,
                44, 0, 0, 0, 0, 4, 112, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 4, 96, 1, 65, 0, 0, 0, 0,
                0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 4, 80, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 5, 48, 1,
                -95, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 5, 32, 1, -111, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0,
                0, 0, 0, 5, 16, 1, -127, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 5, 0, 1, 113, 0, 0, 0, 0, 0, 0,
                0, 0, 9, 0, 44, 0, 0, 0, 0, 4, 96, 2, 97, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 4, 112, 2, 81,
                0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 4, -128, 2, 65, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0,
                0, 4, -112, 2, 49, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 0, -32, 3, 33, 0, 0, 0, 0, 0, 0, 0, 0,
                9, 0, 44, 0, 0, 0, 0, 0, -16, 3, 17, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 44, 0, 0, 0, 0, 1, 0, 3, 1, 0, 0, 0,
                0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 1, -64, 3, 17, 0, 0, 0, 0, 0, 0, 0, 0, 9, 1, 44, 0, 0, 0, 0, 1,
                -80, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 12, 40, 0, 0, 0, 5, 16, 2, -58, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 8, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 8, 3, 31, 0, 0, 0,
                0, 0, 0, 0, 0, 19, 0, 4, 0, 0, 0, 0, 5, 78, 0, -45, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 4, 0, 0, 0, 0, 5, 96,
                1, 12, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0, 12, 0, 0, 0, 0, 2, -12, 2, 15, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44,
                0, 0, 0, 0, 4, 64, 3, 33, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 4, 80, 3, 17, 0, 0, 0, 0, 0, 0,
                0, 0, 10, 0, 44, 0, 0, 0, 0, 4, 96, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 4, 112, 2, -15,
                0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 1, 0, 2, 97, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0,
                0, 1, 16, 2, 81, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 1, 32, 2, 65, 0, 0, 0, 0, 0, 0, 0, 0,
                10, 1, 44, 0, 0, 0, 0, 2, 0, 2, 97, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 44, 0, 0, 0, 0, 1, -16, 2, 81, 0, 0,
                0, 0, 0, 0, 0, 0, 10, 1, 44, 0, 0, 0, 0, 1, -32, 2, 65, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 44, 0, 0, 0, 0,
                2, -80, 2, -111, 0, 0, 0, 0, 0, 0, 0, 0, 10, 1, 44, 0, 0, 0, 0, 2, -96, 2, -127, 0, 0, 0, 0, 0, 0, 0, 0,
                10, 1, 44, 0, 0, 0, 0, 2, -112, 2, 113, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 0, -80, 1, -15,
                0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0, 0, 0, 0, -64, 1, -31, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 44, 0, 0,
                0, 0, 0, -48, 1, -47, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12, 9, 0, 0, 0, 0, -12, 3, 31, 0, 0, 0, 0, 0, 0, 0,
                0, 28, 0, 12, 9, 0, 0, 0, 3, -40, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 5, 50, 2, -33,
                0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12, 9, 0, 0, 0, 1, 126, 2, 47, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12, 9, 0,
                0, 0, 0, -114, 2, 95, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 3, -126, 2, 15, 0, 0, 0, 0, 0, 0,
                0, 0, 27, 0, 12, 9, 0, 0, 0, 3, -114, 2, -113, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 4, 78, 2,
                47, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 1, -120, 1, -65, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12,
                9, 0, 0, 0, 1, 70, 1, 95, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 0, 62, 1, 31, 0, 0, 0, 0, 0, 0,
                0, 0, 27, 0, 12, 9, 0, 0, 0, 1, 40, 0, -65, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 9, 0, 0, 0, 2, 28, 0,
                -65, 0, 0, 0, 0, 0, 0, 0, 0, 21, 0, 12, 60, 0, 0, 0, 5, 14, 0, -45, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0,
                0, 0, 0, 1, -88, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 1, -88, 2, -64, 0, 0, 0, 0, 0, 0,
                0, 0, 6, 0, 12, 0, 0, 0, 0, 1, -88, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 40, 1, 32, 0,
                0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 0, 40, 0, -32, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0,
                0, 40, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 3, -88, 1, 32, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0,
                12, 0, 0, 0, 0, 3, -88, 0, -128, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 3, -88, 0, 64, 0, 0, 0,
                0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 5, 72, 2, -48, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 5, 72,
                2, -112, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 12, 0, 0, 0, 0, 5, 72, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 20, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 20, 3, 31, 0, 0, 0,
                0, 0, 0, 0, 0, 19, 0, 4, 0, 0, 0, 0, 5, 74, 0, -27, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 4, 0, 0, 0, 0, 5, 92,
                1, 30, 0, 0, 0, 0, 0, 0, 0, 0, 23, 0, 12, 80, 0, 0, 0, 5, 18, 0, -27, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0, 12,
                0, 0, 0, 0, 4, 80, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 12, 12, 0, 0, 0, 0, -94, 3, 31, 0, 0, 0, 0, 0,
                0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 1, -62, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 2, -44,
                3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 12, 12, 0, 0, 0, 3, -72, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 12,
                12, 0, 0, 0, 4, 4, 2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 2, -6, 2, 79, 0, 0, 0, 0, 0,
                0, 0, 0, 25, 0, 12, 12, 0, 0, 0, 1, -64, 2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 0, -38,
                2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 2, 100, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0,
                12, 12, 0, 0, 0, 1, 78, 1, 31, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 12, 12, 0, 0, 0, 0, 124, 0, -33, 0, 0, 0,
                0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0, 0, -56, 0, 127, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 12, 12, 0, 0, 0,
                2, -126, 0, -81, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 16, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 16, 1, 127, 0, 0,
                0, 0, 0, 0, 0, 0, 19, 0, 4, 0, 0, 0, 0, 5, 82, 2, -115, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 4, 0, 0, 0, 0, 5,
                100, 2, -66, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0, 12, 0, 0, 0, 0, 4, 78, 0, -33, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
                12, 15, 0, 0, 0, 0, -78, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0, 1, 116, 1, 127, 0, 0, 0,
                0, 0, 0, 0, 0, 4, 0, 12, 15, 0, 0, 0, 2, -64, 1, 63, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0, 2,
                -68, 0, -49, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0, 4, -56, 0, 95, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
                12, 15, 0, 0, 0, 3, -34, 0, -113, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 12, 15, 0, 0, 0, 4, -100, 0, -33, 0, 0,
                0, 0, 0, 0, 0, 0, 4, 0, 12, 15, 0, 0, 0, 2, -12, 2, 47, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0,
                1, -42, 2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0, 0, -68, 2, 79, 0, 0, 0, 0, 0, 0, 0, 0, 4,
                0, 12, 15, 0, 0, 0, 0, -108, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 12, 15, 0, 0, 0, 1, 94, 3, 31, 0, 0,
                0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0, 0, 0, 1, 38, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0, 0, 0,
                2, 30, 1, 127, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0, 0, 0, 1, -50, 0, -81, 0, 0, 0, 0, 0, 0, 0, 0,
                4, 0, 12, 15, 0, 0, 0, 1, 50, 0, -81, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 12, 15, 0, 0, 0, 0, 122, 0, -81, 0,
                0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0, 0, 0, 2, -128, 0, 111, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0,
                0, 0, 3, 32, 2, 47, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 15, 0, 0, 0, 0, 96, 2, 79, 0, 0, 0, 0, 0, 0, 0,
                0, 12, 0, 12, 15, 0, 0, 0, 2, 44, 3, 31, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 12, 100, 0, 0, 0, 5, 68, 2,
                -115, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 16, 1, 47, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 16, 1, 47, 0, 0, 0,
                0, 0, 0, 0, 0, 27, 0, 12, 6, 0, 0, 0, 1, -76, 1, 111, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 12, 6, 0, 0, 0, 2,
                -44, 1, 63, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12, 6, 0, 0, 0, 3, -24, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0,
                12, 6, 0, 0, 0, 4, -24, 1, 47, 0, 0, 0, 0, 0, 0, 0, 0, 27, 0, 12, 6, 0, 0, 0, 6, -76, 0, -81, 0, 0, 0,
                0, 0, 0, 0, 0, 4, 0, 12, 6, 0, 0, 0, 5, -74, 0, -17, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 1,
                16, 1, 113, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 1, 0, 1, 97, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1,
                44, 0, 0, 0, 0, 0, -16, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 0, -32, 1, 65, 0, 0, 0, 0,
                0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 4, 96, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 4, 80,
                1, 33, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 2, 64, 1, 113, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44,
                0, 0, 0, 0, 2, 80, 1, 97, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 2, 96, 1, 81, 0, 0, 0, 0, 0, 0,
                0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 64, 1, 65, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 80, 1, 49,
                0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 96, 1, 33, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0,
                0, 5, 64, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 5, 80, 1, 33, 0, 0, 0, 0, 0, 0, 0, 0,
                11, 0, 44, 0, 0, 0, 0, 5, 96, 1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 5, 112, 1, 1, 0, 0,
                0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 5, -16, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0,
                6, 0, 0, -31, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 6, 16, 0, -47, 0, 0, 0, 0, 0, 0, 0, 0, 11,
                0, 44, 0, 0, 0, 0, 6, 32, 0, -63, 0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 16, 0, -49, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0, -49, 0, 0,
                0, 0, 0, 0, 0, 0, 28, 0, 12, 6, 0, 0, 0, 1, 90, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 12, 6, 0, 0, 0, 2,
                -26, 1, 79, 0, 0, 0, 0, 0, 0, 0, 0, 28, 0, 12, 6, 0, 0, 0, 4, 80, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0,
                12, 6, 0, 0, 0, 5, 90, 0, -49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 0, -32, 1, 17, 0, 0, 0, 0,
                0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 0, -48, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 0, -64,
                0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 0, -80, 0, -31, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1,
                44, 0, 0, 0, 0, 2, 64, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 2, 48, 1, 65, 0, 0, 0, 0,
                0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 2, 32, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 2, 16,
                1, 33, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 112, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44,
                0, 0, 0, 0, 3, -128, 1, 65, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, -112, 1, 49, 0, 0, 0, 0,
                0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, -96, 1, 33, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 4, -48,
                1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 4, -32, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44,
                0, 0, 0, 0, 4, -16, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 5, 0, 0, -31, 0, 0, 0, 0, 0,
                0, 0, 0},
                {0, 0, 12, 0, 0, 0, 0, 0, 16, 1, -113, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 16, 1, -113, 0,
                0, 0, 0, 0, 0, 0, 0, 18, 0, 12, 0, 0, 0, 0, 4, -66, 0, -81, 0, 0, 0, 0, 0, 0, 0, 0, 29, 0, 12, 0, 0, 0,
                0, 5, 62, 0, -49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 0, -32, 1, -111, 0, 0, 0, 0, 0, 0, 0,
                0, 11, 0, 44, 0, 0, 0, 0, 0, -16, 1, -127, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 1, 0, 1, 113,
                0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 1, -96, 1, 97, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0,
                0, 0, 1, -80, 1, 81, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 1, -64, 1, 65, 0, 0, 0, 0, 0, 0, 0,
                0, 11, 0, 44, 0, 0, 0, 0, 2, -16, 1, 49, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 0, 1, 33, 0,
                0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, 16, 1, 17, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0,
                3, -80, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 3, -64, 0, -15, 0, 0, 0, 0, 0, 0, 0, 0, 11,
                0, 44, 0, 0, 0, 0, 3, -48, 0, -31, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 4, -128, 0, -47, 0, 0,
                0, 0, 0, 0, 0, 0, 11, 0, 44, 0, 0, 0, 0, 4, -112, 0, -63, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0,
                5, 16, 0, -47, 0, 0, 0, 0, 0, 0, 0, 0, 11, 1, 44, 0, 0, 0, 0, 5, 0, 0, -63, 0, 0, 0, 0, 0, 0, 0, 0, 24,
                0, 12, -128, 0, 0, 0, 6, -82, 0, -49, 0, 0, 0, 0, 0, 0, 0, 0}};
        flashPending = false;
        flashing = false;
        fadeStep = 0;
        // buildSinTable writes entries 180 and 270 directly and sinAt wraps with % 360, so the
        // table only works with 360 entries.
        angleCount = 360;
        sinTable = null;
        weaponUnlocked = new boolean[6];
        // Pause menu labels in display order; drawMenuItems appends musicStatus to the third one.
        menuItems = new String[]{"返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
        portraitShift = 0;
        helpPageCount = 5;
        stageStarts = new int[]{2, 6, 10, 14, 19};
        stageMids = new int[]{1, 5, 9, 13, 18};
        stageEnds = new int[]{4, 8, 12, 16, 21};
    }

    /**
     * Builds the per-instance story and weapon text. Then it makes this canvas the current display
     * and starts the game thread last, so run() sees every field already set.
     */
    public GameScreen() {
        bossDieFrame = 0;
        iceSparks = new int[3][4];
        embers = new int[20][3];
        introFrame = 0;
        weaponIndex = 0;
        elementNames = new String[]{"无", "土", "火", "风", "水", "神圣"};
        weaponDescs = new String[]{
                "自己收藏的古老的铁剑", "", "蕴含着大地的愤怒", "",
                "能够挥出地狱的火焰", "", "可以瞬间撕裂敌人", "",
                "挥出绝对零度的冰气", "", "蕴含着混沌之神的神圣", "力量，瞬间毁灭一切。"
        };
        cursorState = 0;
        blinkTimer = 1;
        scrollOffset = 0;
        slideDir = 0;
        splashPhase = 0;
        animCounter = 0;
        viewWidth = 176;
        viewHeight = 208;
        logoTimer = 0;
        curtainHeight = 0;
        creditScroll = 0;
        dialogPhase = 0;
        prologueLines = new String[]{
                "混沌之神在地狱深渊打",
                "造了五件兵器，他把兵",
                "器藏在了一座名叫彩虹",
                "城的城堡中，并留下他",
                "忠心的仆人看守。绝世",
                "的宝物在呼唤着贪婪的",
                "人们，于是有着许多英",
                "雄、恶魔给命运埋葬在",
                "彩虹城。克鲁斯，一个",
                "有着恶魔猎人血统的战",
                "士，也为着那绝世宝物",
                "来到了彩虹城，而出现",
                "在他面前的是无数强大",
                "的怪物。彩虹城究竟是",
                "克鲁斯的归宿还是他的",
                "起点，能量的奢求与道",
                "德的挣扎，战士的最终",
                "之路是……"
        };
        endingLines = new String[]{
                "随着克鲁斯的离开，带",
                "着传奇色彩的彩虹城就",
                "这样倒塌了，无数的怪",
                "物做为它的陪葬品留在",
                "了地狱深渊。克鲁斯走",
                "在那阳光下，感受到天",
                "空某处，神的目光。“",
                "人虽然不具备挑战神的",
                "能力，但是神也不是可",
                "以随便左右人的。”"
        };
        dialogLines = new String[]{
                "克鲁斯：“强大的力量",
                "正在召唤我。”",
                "这是一把强大的武器，",
                "我能在它身上感受到大",
                "地的力量。但究竟是谁",
                "把它留在这里，这可能",
                "是个陷阱，但是我是不",
                "介意去挑战的。",
                "“石剑发出的光芒解除",
                "了门上的封印”",
                "石龙：“年轻人，欢迎",
                "来到彩虹城。可惜我们",
                "已经无法尽地主之谊。",
                "”",
                "克鲁斯：“被囚禁在这",
                "落泊的地方，身为神的",
                "仆人，你可真是让它老",
                "人家丢脸。”",
                "石龙：“在一个月前，",
                "这里来了个强大的恶魔",
                "，他打败了我和我三个",
                "兄弟，但是他没有找到",
                "彩虹剑，所以就把我们",
                "分别囚禁在城堡中。充",
                "斥在城堡中的怪物就是",
                "那个家伙放出来的。”",
                "石龙：“你能带着石之",
                "剑来到这里，说明你具",
                "备了消灭恶魔的能力，",
                "只是你现在还不能发挥",
                "出来。”",
                "",
                "克鲁斯：“你认为我会",
                "帮你消灭那个强大的恶",
                "魔吗。”",
                "",
                "石龙：“你会的，因为",
                "只有这样做，你才能得",
                "到你所想要得到的混沌",
                "神器。来吧，打败我，",
                "证明你的实力。”",
                "",
                "石龙：“年轻人，恭喜",
                "你通过测试。你的实力",
                "很强大，但还不足以消",
                "灭恶魔。拿着这把火之",
                "剑，去寻找消灭恶魔的",
                "方法吧。我的兄弟们会",
                "帮助你的。”",
                "",
                "克鲁斯：“……”",
                "",
                "获得新的武器，可以在",
                "装备菜单中更换装备。",
                "“火剑发出的热量冲破",
                "了门上的封印”",
                "火龙：“神赋予我们的",
                "责任已经被终结，但是",
                "我们不能看着恶魔继续",
                "为非作歹。告诉我，年",
                "轻人你将为了正义而战",
                "。”",
                "克鲁斯：“无所谓正义",
                "不正义，谁的力量强大",
                "，谁就是正义。”",
                "",
                "火龙：“难道神选之人",
                "竟是如此狂妄，告诉我",
                "，用你的实力告诉我，",
                "你是否能够战胜恶魔。”",
                "火龙：“你的实力毋庸",
                "置疑，但是你要知道神",
                "在远方看着，为恶者终",
                "须灭亡。”",
                "克鲁斯：“你实在太多",
                "话了，我的力量就让你",
                "们所说的恶魔来证实吧",
                "。”",
                "获得新的武器，可以在",
                "装备菜单中更换装备。",
                "风剑发出的力量冲散",
                "了门上的封印”",
                "风龙：“能在这里遇到",
                "你，我的两位兄弟应该",
                "已经为战胜恶魔献身了",
                "。”",
                "克鲁斯：“他们已经为",
                "了印证我的实力而升天",
                "了。”",
                "",
                "风龙：“神选择你来拯",
                "救彩虹城，已经证明了",
                "你的能力。消灭恶魔的",
                "道路是艰难的，具备四",
                "把神器的力量亦不能消",
                "灭他。只有得到彩虹剑",
                "的力量，但是这个秘密",
                "也只有我另一个兄弟知",
                "道。”",
                "",
                "克鲁斯：“消灭你之后",
                "我自然会去找他的。”",
                "风龙：“用我的躯体铺",
                "就你的道路吧。”",
                "风龙：“我会在星辰之",
                "中保佑你的。”",
                "克鲁斯：“难道这就是",
                "所谓的正义。来吧，恶",
                "魔。我期待着。”",
                "",
                "获得新的武器，可以在",
                "装备菜单中更换装备。",
                "冰剑发出的寒气冲散",
                "了门上的封印”",
                "冰龙：“神的仆人都回",
                "归星辰之后，彩虹城将",
                "会消失在人们的视线之",
                "中。你要好好把握机会",
                "，消灭恶魔。”",
                "",
                "克鲁斯：“我会完成你",
                "的遗愿的。”",
                "冰龙：“在彩虹城中央",
                "，你会找到彩虹剑的秘",
                "密。神所留下的预言，",
                "请你一定要完成。”",
                "克鲁斯：“神！究竟在",
                "这场游戏中扮演着什么",
                "角色。”",
                "",
                "彩虹剑的秘密？",
                "…………",
                "混沌之神在地域的最深",
                "处打造了四件兵器，风",
                "，土，冰，火四元素之",
                "剑，混沌之神把一部分",
                "神力注入在这四把剑中",
                "，若想得到混沌之神的",
                "力量就要集合四把剑中",
                "的神力，只要在四把剑",
                "前念动合并咒语，剑就",
                "会合并，出现彩虹剑，",
                "剑分为七重力量，力量",
                "强弱与使用者有关。",
                "克鲁斯：跟着魔法书上",
                "的咒语吟唱，紧接着神",
                "奇的事情就发生了，四",
                "把剑在金光中合并为一",
                "把剑，不断的散发七色",
                "彩光。",
                "克鲁斯：这就是传说中",
                "的彩虹剑，它让我全身",
                "充斥着强大的力量。",
                "",
                "获得新的武器，可以在",
                "装备菜单中更换装备。",
                "彩虹剑发出的光芒解除",
                "了门上的封印”",
                "驯龙者麦格：“想不到",
                "居然还有人类来到这里",
                "，看来那四头看门虫真",
                "是信不过。”",
                "克鲁斯：“强大的力量",
                "带来的也不过是人性的",
                "扭曲。虽然我不想受人",
                "摆布，但是我会让你为",
                "彩虹城陪葬的。”",
                "",
                "驯龙者麦格：“彩虹剑",
                "？那四头畜生居然骗我",
                "。把彩虹剑给我留下。",
                "”",
                "驯龙者麦格：“怎么可",
                "能，我才是神选之人”",
                "克鲁斯：“你的信仰遗",
                "弃了你。”"
        };
        dialogEnds = new int[]{1, 7, 9, 41, 51, 53, 55, 69, 77, 79, 81, 103, 109, 111, 113, 121, 129, 153, 155, 157, 171, 175};
        // Static handle used by repaintNow, which lets the static helpers trigger painting.
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    // 排队的整屏闪色在本帧末尾画出
    private static void drawPendingFlash() {
        if (flashPending) {
            fillScreen(flashColor);
            flashPending = false;
        }
    }

    /**
     * Screen for state 8. Step 0 reveals the splash with fadeTransition over 40 frames, and step 1
     * asks whether music should play. Either answer moves to state 6 (loadAssets) and resets the
     * step; only the 0x8000 key turns music on and starts clip 0.
     */
    private void runIntro() {
        switch (introFrame) {
            case 0:
                if (fadeTransition(0)) {
                    introFrame = 1;
                    return;
                }
                break;
            case 1:
                screenGraphics.drawImage(uiImages[0], 0, 0, 20);
                // y places the question one text line plus 12 pixels above the bottom edge; x of
                // -1 centres it.
                drawShadowedTextSimple("是否开启音乐？", -1, 208 - fontHeight - 12, 0xFFE45F, 0);
                drawSoftKeys("是", "否");
                if ((keysNew & 0x8000) != 0) {
                    gameState = 6;
                    musicOn = true;
                    introFrame = 0;
                    playMusic(0);
                    return;
                }
                if ((keysNew & 0x10000) != 0) {
                    gameState = 6;
                    musicOn = false;
                    introFrame = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play state 7, one frame per call. The drawing order matters: map first, then level effects,
     * actors, HUD, the boss death overlay and finally any queued flash, so later steps cover
     * earlier ones.
     */
    private void updateGame() {
        // gameFinished is only tested here, so the ending text (state 12) starts on the first play
        // frame after it is set.
        if (gameFinished) {
            playMusic(0);
            gameState = 12;
            return;
        }
        // While a story dialog is open the world still updates, but the menu and weapon keys are
        // skipped, so key presses reach drawStoryDialog alone. No level effects or flash are drawn
        // on this path.
        if (showingDialog) {
            world.update();
            drawMap(ActorManager.scrollX, ActorManager.scrollY);
            ActorManager.draw();
            drawStoryDialog();
            drawHud();
            return;
        }
        if ((keysNew & 0x8000) != 0) {
            // stateTimer -1 makes the pause menu's first increment reach 0, which repaints its
            // background.
            gameState = 9;
            loadMenuSet(3, 1);
            stateTimer = -1;
            return;
        }
        if ((keysNew & 0x10000) != 0) {
            Actor selectedActor = ActorManager.actors[currentLevel][playerSlot];
            // The weapon menu opens only for slot 0, and only when the player is in one of the
            // states 0, 10, ..., 50, the same states the weapon menu sets through selectedSlot *
            // 10. Either way the world is not updated this frame.
            if (playerSlot == 0 && (selectedActor.state == 0 || selectedActor.state == 10 || selectedActor.state == 20
                    || selectedActor.state == 30 || selectedActor.state == 40 || selectedActor.state == 50)) {
                gameState = 22;
            }
            return;
        }
        world.update();
        drawMap(ActorManager.scrollX, ActorManager.scrollY);
        if (currentLevel == 4) {
            updateIceSparks();
        }
        if (currentLevel == 2) {
            updateEmbers();
        }
        ActorManager.draw();
        drawHud();
        drawBossDeath();
        drawPendingFlash();
    }

    /**
     * 0x900 combines the bits keyToMask gives for key code -2 and KEY_NUM8, so either key counts.
     * The helpers below test -6, -7, and -1 with KEY_NUM2 in the same way.
     */
    private static boolean isDownPressed() {
        return (keysNew & 0x900) != 0;
    }

    private static boolean isLeftSoftPressed() {
        return (keysNew & 0x8000) != 0;
    }

    private static boolean isRightSoftPressed() {
        return (keysNew & 0x10000) != 0;
    }

    private static boolean isUpPressed() {
        return (keysNew & 0x404) != 0;
    }

    /**
     * Weapon menu, state 22. Each frame draws the background, the attack value 10 * (weaponIndex +
     * 1), the element name and two description lines, then single frames cut from sprite strips by
     * clipping. Up and down step through unlocked weapons, and confirm stages a selection through
     * cursorState. The 0x10000 key applies selectedSlot to the player and returns to play.
     */
    private void drawWeaponMenu() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.drawImage(weaponImages[1], 0, 0, 20);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.setFont(gameFont);
        screenGraphics.drawString("攻击力: " + (10 * (weaponIndex + 1)), 6, 50, 20);
        screenGraphics.drawString("属性: " + elementNames[weaponIndex], 6, 75, 20);
        screenGraphics.drawString(weaponDescs[weaponIndex * 2], 88, 168, 17);
        screenGraphics.drawString(weaponDescs[weaponIndex * 2 + 1], 88, 168 + fontHeight + 1, 17);
        screenGraphics.setClip(80, 30, 100, 62);
        // The strips are vertical: shifting the image up by frame * frame height puts that frame
        // inside the clip. For example, selectedSlot 2 draws weaponImages[0] at y 30 - 124.
        screenGraphics.drawImage(weaponImages[0], 80, 30 - (62 * selectedSlot), 20);
        screenGraphics.setClip(118, 112, 32, 32);
        // weaponImages[3] has a 32-pixel frame only for weapons 1 to 4, so nothing is drawn here
        // for weapons 0 or 5.
        if (weaponIndex > 0 && weaponIndex < 5) {
            screenGraphics.drawImage(weaponImages[3], 118, 112 - ((weaponIndex - 1) * 32), 20);
        }
        screenGraphics.setClip(117, 112, 34, 34);
        screenGraphics.drawImage(weaponImages[2], 117, 112 - (weaponIndex * 34), 20);
        screenGraphics.setClip(26, 112, 34, 34);
        screenGraphics.drawImage(weaponImages[2], 26, 112 - (selectedSlot * 34), 20);
        // Both arrows are cut from the rows of the same strip that start at 128. They move apart
        // and together by one pixel as blinkTimer alternates.
        screenGraphics.setClip(126, 99 - blinkTimer, 19, 12);
        screenGraphics.drawImage(weaponImages[3], 126, 99 - blinkTimer - 128, 20);
        screenGraphics.setClip(126, 146 + blinkTimer, 19, 12);
        screenGraphics.drawImage(weaponImages[3], 126, 146 + blinkTimer - 128 - 12, 20);
        if (blinkTimer++ > 0) {
            blinkTimer = 0;
        }
        if (cursorState == 1) {
            cursorState = 2;
            selectedSlot = weaponIndex;
        } else if (cursorState == 2) {
            cursorState = 0;
        }
        if ((keysNew & 0x10000) != 0) {
            // Passing selectedSlot * 10 ties the weapon to the player's base state, the same set
            // of states updateGame checks before opening this menu.
            ActorManager.actors[currentLevel][playerSlot].setState(selectedSlot * 10, 1);
            weaponIndex = 0;
            gameState = 7;
            return;
        }
        if ((keysNew & 0x1414) != 0) {
            int originalWeaponIndex = weaponIndex;
            // Tries each of the six indexes once, wrapping from 0 to 5, and stops at the first
            // unlocked weapon; if the loop runs out, it restores the starting index. Example: at 2
            // with only 0 and 2 unlocked, it steps to 1, then stops at 0.
            for (int i = 0; i < 6; i++) {
                weaponIndex--;
                if (weaponIndex < 0) {
                    weaponIndex = 5;
                }
                if (weaponUnlocked[weaponIndex]) {
                    return;
                }
            }
            weaponIndex = originalWeaponIndex;
            return;
        }
        if ((keysNew & 0x2940) != 0) {
            int originalWeaponIndex = weaponIndex;
            for (int i = 0; i < 6; i++) {
                weaponIndex++;
                if (weaponIndex > 5) {
                    weaponIndex = 0;
                }
                if (weaponUnlocked[weaponIndex]) {
                    return;
                }
            }
            weaponIndex = originalWeaponIndex;
            return;
        }
        // A confirm on the weapon already equipped does nothing; otherwise cursorState starts the
        // two-frame commit.
        if (((keysNew & 0x4020) != 0 || (keysNew & 0x8000) != 0) && selectedSlot != weaponIndex) {
            cursorState = 1;
        }
    }

    /**
     * Used after title menu actions 30, 33 and 34. It locks input for 10 frames, loads menu set 0
     * and restarts loadAssets from step 0 in state 6, so the whole load sequence runs again.
     */
    private static void startLoading() {
        lockInput(10);
        gameState = 5;
        loadMenuSet(0, 1);
        gameState = 6;
        loadIndex = 0;
        stateTimer = 0;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; bytes 0x01 0xF4 give 500. At end of stream read()
     * returns -1, and & 0xff turns that into 0xFF rather than throwing.
     */
    public static int readShort(InputStream filestream) throws Exception {
        return ((filestream.read() & 0xff) << 8) | (filestream.read() & 0xff);
    }

    /**
     * Copies exactly length bytes one at a time and returns length. Bytes read past the end are
     * stored as -1, and only an exception makes it return -1.
     */
    public static int readFully(InputStream filestream, byte[] data, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                data[offset + i] = (byte) filestream.read();
            }
            return length;
        } catch (Exception err) {
            return -1;
        }
    }

    // 按正弦波逐行错开绘制启动图，用于淡入淡出
    private static void drawWavySplash(int animFrame, int maxFrame, int direction, Image effectImage, int offsetX, int offsetY, int verticalOffset) {
        int effectWidth;
        int effectHeight;
        if (direction == 0) {
            effectWidth = effectImage.getWidth();
            effectHeight = effectImage.getHeight();
        } else {
            effectWidth = effectImage.getHeight();
            effectHeight = effectImage.getWidth();
        }
        // Example with a 176 x 208 image at frame 20 of 40 and verticalOffset 4: each row shows 88
        // pixels, shifted by at most 176 * 20 / 160 = 22 pixels, and the phase moves 360 * 4 / 208
        // = 6 degrees per row. At the last frame the full width shows with no shift.
        int radiusX = effectWidth / 2;
        int radiusY = effectHeight;
        int drawWidth = effectWidth * animFrame / maxFrame;
        int centerOffset = effectWidth * (maxFrame - animFrame) / (maxFrame * 4);
        int angleOffset = 360 * animFrame / maxFrame;
        int angleStep = 360 * verticalOffset / radiusY;
        for (int i = 0; i < radiusY; i++) {
            // Scales the sine value by centerOffset and drops the 1024 fixed-point factor with >>
            // 10. Only effectImage's dimensions are used here, since each row draws uiImages[0].
            int xCenter = centerOffset * sinAt(angleOffset) >> 10;
            if (direction == 0) {
                screenGraphics.setClip(offsetX + radiusX - drawWidth / 2 + xCenter, offsetY + i, drawWidth, 1);
                screenGraphics.drawImage(uiImages[0], offsetX + xCenter, offsetY, 20);
            } else {
                // A direction other than 0 swaps the roles, drawing one-pixel columns that shift
                // vertically.
                screenGraphics.setClip(offsetX + i, offsetY + radiusX - drawWidth / 2 + xCenter, 1, drawWidth);
                screenGraphics.drawImage(uiImages[0], offsetX, offsetY + xCenter, 20);
            }
            angleOffset += angleStep;
        }
    }

    /**
     * Loads a menu set and shows the title menu, then forces the cursor to row 5, overriding the
     * start row loadMenuSet chose.
     */
    private static void enterMenu(int menuId) {
        loadMenuSet(menuId, 1);
        gameState = 5;
        menuSelect = 5;
        stateTimer = 1;
    }

    public static void fillScreen(int color) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 176, 208);
    }

    private static final void setClipRect(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    /**
     * Clears to black and moves the shared fadeStep one step toward 40 (direction 0) or toward 0
     * (otherwise), then draws the splash with drawWavySplash at that step. It returns true once
     * the end is reached, which takes 40 calls from the opposite end.
     */
    private static boolean fadeTransition(int direction) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (direction == 0) {
            fadeStep++;
            if (fadeStep >= 40) {
                fadeStep = 40;
            }
        } else {
            fadeStep--;
            if (fadeStep <= 0) {
                fadeStep = 0;
            }
        }
        drawWavySplash(fadeStep, 40, 0, uiImages[0], 0, 0, 4);
        if (direction == 0) {
            return fadeStep >= 40;
        }
        return fadeStep <= 0;
    }

    /**
     * Returns false and leaves the slot unchanged if the image cannot be created.
     */
    private static boolean loadImage(int index, String path) {
        try {
            uiImages[index] = Image.createImage(path);
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Level loading in state 2, spread over frames by loadStep. Each call does one step, and
     * gameState becomes 7 only after the opening shutters finish.
     */
    private void loadLevel() {
        inGame = true;
        gameLost = false;
        blankScreen = false;
        nextLevel = 0;
        if (loadStep == 0) {
            helpScroll = 0;
            ActorManager.restore(false);
            // stateTimer 0 marks the map buffer for a full redraw; step 1 sets mapsUpdated again
            // anyway.
            if (stateTimer == 0) {
                mapsUpdated = true;
                stateTimer = 1;
            }
            loadStep = 1;
            fadeWidth = 17;
            fillScreen(0);
            return;
        }
        if (loadStep == 1) {
            playerSlot = 0;
            cameraTarget = 0;
            gamePhase = 0;
            mapsUpdated = true;
            ActorManager.scrollX = 0;
            ActorManager.scrollY = 0;
            levelCleared = false;
            // The first story segment opens automatically only when the map loads, the level is 0
            // and no segment has been shown yet.
            if (loadMap("/p" + currentLevel + ".bin") != -1 && currentLevel == 0 && dialogIndex == 0) {
                showingDialog = true;
            }
            ActorManager.clear();
            ActorManager.reload();
            // Step 1 falls straight into step 7 in the same frame, so the first shutter frame
            // already shows the new map.
            loadStep = 7;
        }
        if (loadStep == 7) {
            drawMap(ActorManager.scrollX, ActorManager.scrollY);
            ActorManager.draw();
            // Direction 2 narrows the shutters each frame; loadStep becomes 8 on the 18th call,
            // when fadeWidth drops from 0 to -1.
            fadeSequence(11, 2);
            return;
        }
        if (loadStep == 8) {
            loadStep = 0;
            stateTimer = 0;
            gameState = 7;
            return;
        }
        // Only step values other than 0, 1, 7 and 8 reach this line; they count up by one per
        // frame toward 7.
        loadStep++;
    }

    /**
     * Big-endian unsigned 16-bit read from a byte array. Example bytes 0x01, 0xF4: the first gives
     * 1, shifted to 256. The second is -12 as a signed byte, so the result is 256 - 12 + 256 =
     * 500.
     */
    static final int readShortAt(byte[] data, int offset) {
        int result = data[offset++];
        if (result < 0) {
            result += 256;
        }
        result <<= 8;
        result += data[offset];
        if (data[offset] < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Carries out a menu action code, masked to its low 16 bits, for the current screen: title
     * menu state 5 or pause menu state 9. Codes without a case do nothing.
     */
    private void handleMenuAction(int actionFlags) {
        switch (gameState) {
            case 5: {
                int action;
                switch (action = actionFlags & 0xFFFF) {
                    // Action 1 starts a new game directly in loadLevel, skipping the prologue that
                    // the title menu's own row 1 shows.
                    case 1:
                        resetGameState();
                        gameState = 2;
                        return;
                    case 2:
                    case 3:
                    case 4:
                        openSubmenu(action);
                        return;
                    // gameState 0 ends gameLoop, which then stops music and destroys the MIDlet.
                    case 5:
                        gameState = 0;
                        return;
                    case 27:
                        enterMenu(0);
                        return;
                    // Actions 30, 33 and 34 leave the switch and restart asset loading; 33 and 34
                    // also refresh the sound label.
                    case 30:
                        break;
                    case 33:
                    case 34:
                        musicStatus = musicOn ? "开启" : "关闭";
                        break;
                    default:
                        return;
                }
                startLoading();
                return;
            }
            case 9:
                switch (actionFlags & 0xFFFF) {
                    case 1:
                    case 36:
                        gameState = 7;
                        scrollOffset = 0;
                        return;
                    case 2:
                        returnToTitle();
                        scrollOffset = 0;
                        return;
                    case 3:
                        // Here only the flag and label change; stopping or starting clips happens
                        // in updateSubmenu's sound page.
                        musicOn = !musicOn;
                        musicStatus = musicOn ? "开启" : "关闭";
                        return;
                    case 4:
                        gameState = 11;
                        menuPage = 3;
                        return;
                    case 5:
                        gameState = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Switches to the pause screen in its lost form; stateTimer -1 makes it draw the background
     * and labels on its first frame.
     */
    public static void showGameOver() {
        stateTimer = -1;
        gameLost = true;
        gameState = 9;
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream or on an exception.
     */
    static int readByte(InputStream filestream) {
        try {
            return filestream.read();
        } catch (Exception err) {
            return -1;
        }
    }

    /**
     * Fixed-point sine with 1024 standing for 1.0. degrees must not be negative, because % keeps
     * the sign and a negative index throws.
     */
    private static short sinAt(int degrees) {
        return sinTable[degrees % 360];
    }

    /**
     * Shows submenu page subState in state 11; stateTimer 0 makes its first frame clear the screen
     * before the page is drawn.
     */
    private static void openSubmenu(int subState) {
        stateTimer = 0;
        menuPage = (byte) subState;
        gameState = 11;
    }

    /**
     * Gives every supported key its own bit, so masks can be combined and tested with &. Unknown
     * codes give 0, which sets no bit.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case KEY_POUND:
                return 524288;
            case KEY_STAR:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    // 按图块翻转标志调整 spriteX/spriteY 并返回 DirectGraphics 变换
    private int flipSprite(int flags, int imgWidth, int imgHeight) {
        int transform = 0;
        // 0x40 alone mirrors horizontally and 0x80 alone vertically. Both together use
        // DirectGraphics rotation by 180, which equals mirroring both ways; 8192 and 16384 are its
        // FLIP_HORIZONTAL and FLIP_VERTICAL.
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                transform = 180;
                // DirectGraphics flips the whole sheet, so the tile's source position is mirrored
                // too. Example: on a 160-pixel-wide sheet, a tile at srcX 48 with a horizontal
                // flip gives spriteX = 160 - 48 - 16 = 96, where the mirrored tile lies in the
                // flipped image.
                spriteX = imgWidth - spriteX - tileWidth;
                spriteY = imgHeight - spriteY - tileHeight;
            } else {
                transform = 8192;
                spriteX = imgWidth - spriteX - tileWidth;
            }
        } else if ((flags & 0x80) != 0) {
            transform = 16384;
            spriteY = imgHeight - spriteY - tileHeight;
        }
        return transform;
    }

    /**
     * Byte offset of a cell's first-layer entry in tileData[0], or -1 off the map. Example: with
     * width 100, cell (3, 2) gives (2 * 100 + 3) * 2 = 406.
     */
    private static int tileIndexAt(int x, int y) {
        if (x >= 0 && x < mapWidths[0] && y >= 0 && y < mapHeights[0]) {
            return (y * mapWidths[0] + x) * 2;
        }
        return -1;
    }

    /**
     * Reads the type in bits 1 to 5 of the cell's first-layer flags byte, mapping raw type 2 to 1
     * and raw type 1 to 3; cells off the map report 3. Example: flags 0x04 give (0x04 & 0x3e) >> 1
     * = 2, returned as 1, and a flags byte of -1 gives 31.
     */
    public static byte tileTypeAt(int x, int y) {
        if (x >= 0 && x < mapWidths[0] && y >= 0 && y < mapHeights[0]) {
            byte tileValue = (byte) ((tileData[0][(y * mapWidths[0] + x) * 2] & 0x3e) >> 1);
            if (tileValue == 2) {
                return 1;
            }
            if (tileValue == 1) {
                return 3;
            }
            return tileValue;
        }
        return 3;
    }

    /**
     * Called when the canvas leaves the screen. It stops every clip and sets both flags, so
     * gameLoop and waitFrames stop painting and playMusic refuses to start until showNotify clears
     * them.
     */
    protected final void hideNotify() {
        stopAllMusic();
        backgrounded = true;
        hidden = true;
    }

    /**
     * Selects a row of levelMenuActions and counts its selectable entries: positions 1 to length -
     * 3 without bit 0x20000. It then moves the cursor off a skipped entry. Example: set 3 has 8
     * entries, so rows 1 to 5 count and menuCount is 5; set 4 has 4 entries, so only row 1 counts.
     */
    private static void loadMenuSet(int menuId, int startIndex) {
        menuSelect = startIndex;
        menuActions = levelMenuActions[menuId];
        menuCount = 0;
        for (int i = 1; i <= menuActions.length - 3; i++) {
            if ((menuActions[i] & 0x20000) == 0) {
                menuCount++;
            }
        }
        // This guard matters because with no selectable entry the loop below would never end.
        if (menuCount > 0) {
            while ((menuActions[menuSelect] & 0x20000) != 0) {
                menuSelect++;
                if (menuSelect > menuActions.length - 3) {
                    menuSelect = 1;
                }
            }
        }
        pendingActionTimer = 0;
        selectedAction = -1;
    }

    /**
     * Frame loop of the game thread. While hidden it only yields; otherwise it repaints
     * synchronously and spins until 70 ms have passed since the frame began, skipping that wait
     * while backgrounded.
     */
    private void gameLoop() {
        while (gameState != 0) {
            Thread.yield();
            if (!hidden) {
                if (inputLockTimer > 0) {
                    inputLockTimer--;
                }
                lastFrameTime = System.currentTimeMillis();
                repaintNow();
                if (!backgrounded) {
                    long waitTime;
                    // The wait also ends at once when the elapsed time reads 0 or less, so a frame
                    // measured at 0 ms is not held back.
                    do {
                        Thread.yield();
                    } while ((waitTime = System.currentTimeMillis() - lastFrameTime) < 70L && waitTime > 0L);
                }
            }
        }
        // Reached once gameState is 0: music is stopped before the MIDlet is destroyed.
        stopAllMusic();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Per-paint entry. It derives keysNew, publishes the Graphics to the static helpers for this
     * frame only, then runs the handler for gameState; states without a case draw nothing.
     */
    private void renderFrame(Graphics graphics) {
        // Only bits absent last frame count as new, so a held key fires once. prevKeys 0x20 with
        // keysDown 0x20 gives keysNew 0, and keyRepeated setting the same bit adds nothing.
        keysNew = ~prevKeys & keysDown;
        prevKeys = keysDown;
        screenGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        setClipRect(0, 0, 176, 208);
        try {
            switch (gameState) {
                case 1:
                    drawLogoScreen();
                    break;
                case 2:
                    loadLevel();
                    break;
                case 3:
                    updateKingLogo();
                    break;
                case 5:
                    updateSplash();
                    break;
                case 6:
                    loadAssets();
                    break;
                case 7:
                    updateGame();
                    break;
                case 8:
                    runIntro();
                    break;
                case 9:
                    updatePauseMenu();
                    break;
                case 10:
                    drawScrollingText(prologueLines);
                    break;
                case 11:
                    updateSubmenu();
                    break;
                case 12:
                    drawScrollingText(endingLines);
                    break;
                case 22:
                    drawWeaponMenu();
                    break;
                default:
                    break;
            }
            // A key released before any frame saw it stays down for exactly this one frame and is
            // cleared here, so quick taps are not lost.
            if (keysLatched != 0) {
                keysDown = 0;
            }
            keysLatched = 0;
            screenGraphics = null;
        } catch (Exception err) {
            // An exception is printed and ends the frame; the latch and screenGraphics resets
            // above are skipped for that frame.
            err.printStackTrace();
        }
    }

    /**
     * Runs on the game thread before gameLoop. It shows two repaints of the first logo 200 ms
     * apart, then the second logo, whose countdown in drawLogoScreen carries on under gameLoop.
     */
    private void showLogos() {
        gameState = 1;
        logoTimer = -8;
        titleStage = 1;
        waitFrames(1, 200);
        titleStage = 2;
        waitFrames(1, 300);
    }

    /**
     * Submenu screen, state 11, showing the page in menuPage. Keys change settings or request page
     * turns and reset stateTimer to 0. A frame at 0 clears to black, the next one draws the page,
     * and later frames leave it alone.
     */
    private void updateSubmenu() {
        // The 0x10000 key returns to the title menu, or to the pause menu when a game is running,
        // and forgets the help paging.
        if ((keysNew & 0x10000) != 0) {
            if (!inGame) {
                gameState = 5;
            } else {
                stateTimer = -1;
                gameState = 9;
            }
            pageRequest = -1;
            helpPage = 0;
            helpScroll = 0;
            return;
        }
        if (menuPage == 3) {
            if (isUpPressed()) {
                pageRequest = 2; // 上一页
                stateTimer = 0;
            } else if (isDownPressed() || (keysNew & 0x8000) != 0 || (keysNew & 0x4020) != 0) {
                pageRequest = 1; // 下一页
                stateTimer = 0;
            }
        } else if (menuPage == 2 && ((keysNew & 0x8000) != 0 || (keysNew & 0x4020) != 0)) {
            // Unlike pause action 3, this toggle also stops all clips or starts clip 0 at once.
            musicOn = !musicOn;
            if (!musicOn) {
                stopAllMusic();
            } else {
                playMusic(0);
            }
            stateTimer = 0;
        }
        if (stateTimer == 0) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.fillRect(0, 0, 176, 208);
        } else if (stateTimer == 1) {
            if (menuPage == 4) {
                drawWrappedText("发行:^星河游戏^制作:晨光工作室^客服电话：^010-00000000^800 000 0000^客服邮箱:^support@publisher.example^", 0xFFE45F);
            } else if (menuPage == 3) {
                drawWrappedText("故事背景:^混沌之神在地狱深渊打^造了五件兵器，他把兵^器藏在了一座名叫彩虹^城的城堡中，并留下他^忠心的仆人看守。绝世^的宝物在呼唤着贪婪的^人们，于是有着许多英^雄、恶魔给命运埋葬在^彩虹城。克鲁斯，一个^有着恶魔猎人血统的战^士，也为着那绝世宝物^来到了彩虹城，而出现^在他面前的是无数强大^的怪物。彩虹城究竟是^克鲁斯的归宿还是他的^起点，能量的奢求与道^德的挣扎，战士的最终^之路是……^操作说明：^左软键：系统菜单；^右软键：道具菜单；^1.普通状态^方向键上/数字键2：^跳、上梯子；^方向键左/数字键4：^向左移动；^方向键右/数字键6：^向右移动；^方向键下/数字键8：^滑动；^确定键/数字键5：^攻击（连点可连击）；^2.主角在梯子上时^方向键上/数字键2/：^向上移动；^方向键左/数字键4：^下梯子；^方向键右/数字键6：^下梯子；^方向键下/数字键8：^向下移动；^3.主角跑动中^方向键下/数字键8：^向前滑动；^", 0xFFE45F);
                // The page counter always shows helpPageCount as the total, whatever length the
                // text has.
                String pageText = (helpPage + 1) + "/" + helpPageCount;
                drawShadowedTextSimple(pageText, -1, 208 - fontHeight, 0, 0xFFFFFF);
            } else if (menuPage == 2) {
                musicStatus = musicOn ? "音乐:开启" : "音乐:关闭";
                drawWrappedText(musicStatus, 0xFFE45F);
            }
            if (menuPage == 3) {
                drawSoftKeys("下一页", null);
            }
            drawSoftKeys(null, "返回");
        }
        stateTimer++;
    }

    /**
     * Logo state 1: a white background with the stage 1 image, or in stage 2 the second image plus
     * updateCountdown, which moves on to the king logo. Missing images are skipped.
     */
    private void drawLogoScreen() {
        screenGraphics.setColor(-1);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (titleStage == 2) {
            if (redImage != null) {
                screenGraphics.drawImage(redImage, 0, 0, 20);
            }
            updateCountdown();
            return;
        }
        if (boxImage != null) {
            screenGraphics.drawImage(boxImage, 34, 64, 20);
        }
    }

    /**
     * Loading screen, state 6. It does one load step per frame so the progress line can advance,
     * and step 16 enters the title screen with the blinking start prompt.
     */
    private void loadAssets() {
        if (stateTimer <= 0) {
            setClipRect(0, 0, 176, 208);
            if (bootFrame == 0) {
                drawSplashBackground();
            }
            stateTimer = 1;
        }
        drawShadowedTextSimple("装载中......", -1, 165, 0xFFFFFF, 0);
        // Example: at step 8 the white line covers 176 * 8 / 16 = 88 pixels of the red one.
        int loadProgress = 176 * loadIndex / 16;
        screenGraphics.setColor(0xFF0000);
        screenGraphics.drawLine(0, 207, 176, 207);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawLine(0, 207, loadProgress, 207);
        if (loadIndex != 0) {
            if (loadIndex == 1) {
                // The logo images are dropped first, freeing memory before the larger game images
                // load.
                releaseLogoImages();
            } else if (loadIndex == 2) {
                world = new ActorManager();
                if (uiImages[1] == null) {
                    loadImage(1, "/menu.png");
                }
                if (uiImages[2] == null) {
                    loadImage(2, "/splash2.png");
                }
                if (uiImages[3] == null) {
                    loadImage(3, "/jiantou.png");
                }
            } else if (loadIndex >= 3 && loadIndex <= 12) {
                // Steps 3 to 12 map to loadStageImages 0 to 9, so the tile sheets (stage 7) load
                // before the map buffer stage (9) reads their widths.
                loadStageImages(loadIndex - 3);
            } else if (loadIndex >= 13 && loadIndex <= 14) {
                if (loadIndex == 13) {
                    loadAnimations();
                } else {
                    // Loading every level's data changes currentLevel along the way; loadAllMaps
                    // resets it to 0, so the map read next is level 0's.
                    loadAllMaps();
                    loadMap("/p" + currentLevel + ".bin");
                }
            } else if (loadIndex != 15) {
                gameState = 5;
                stateTimer = 1;
                splashPhase = 1;
                return;
            }
        }
        loadIndex++;
    }

    /**
     * Title screen, state 5, drawn over uiImages[0]. splashPhase chooses between returning to
     * loading, the blinking start prompt, and the main menu.
     */
    private void updateSplash() {
        setClipRect(0, 0, 176, 208);
        screenGraphics.drawImage(uiImages[0], 0, 0, 20);
        if (splashPhase == 0) {
            gameState = 6;
        }
        if (splashPhase == 1) {
            // The prompt shows on 6 of every 10 frames, for counter values 0 to 5.
            if (animCounter++ % 10 <= 5) {
                screenGraphics.drawImage(uiImages[2], 24, 56, 20);
            }
            if (keysNew != 0) {
                splashPhase = 2;
                // The menu background replaces the splash in slot 0, so every later screen that
                // draws uiImages[0] shows it.
                loadImage(0, "/splash1.png");
            }
            return;
        }
        if (splashPhase == 2) {
            // Rows are 18 pixels apart from y 106. Each label is a 13-pixel slice of the menu
            // strip, and slice i is shown by moving the strip up i * 13.
            setClipRect(44, 106 + menuSelect * 18 - 18, 79, 15);
            screenGraphics.drawImage(uiImages[3], 44, 106 + menuSelect * 18 - 18, 20);
            for (int i = 0; i < 5; i++) {
                setClipRect(63, 107 + i * 18, 49, 13);
                screenGraphics.drawImage(uiImages[1], 63, 107 + i * 18 - i * 13, 20);
            }
            if ((keysNew & 0x1414) != 0) {
                menuSelect--;
                if (menuSelect < 1) {
                    menuSelect = 5;
                }
                return;
            }
            if ((keysNew & 0x2940) != 0) {
                menuSelect++;
                if (menuSelect > 5) {
                    menuSelect = 1;
                }
                return;
            }
            if ((keysNew & 0x4020) == 0 && (keysNew & 0x8000) == 0) {
                return;
            }
            switch (menuSelect) {
                case 1:
                    // Row 1 starts a new game with the prologue (state 10), which then moves on to
                    // loadLevel.
                    resetGameState();
                    gameState = 10;
                    return;
                case 2:
                case 3:
                case 4:
                    openSubmenu(menuSelect);
                    return;
                case 5:
                    gameState = 0;
                    return;
                default:
                    return;
            }
        }
    }

    // 游戏内暂停菜单，失败时显示“游戏失败”
    private void updatePauseMenu() {
        // stateTimer is incremented first, so a caller that set -1 gets a frame at 0 that repaints
        // the frozen map, actors, labels and HUD once. Later frames only redraw the menu band.
        stateTimer++;
        musicStatus = musicOn ? "：开启" : "：关闭";
        if (stateTimer == 0) {
            setClipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);
            drawMap(ActorManager.scrollX, ActorManager.scrollY);
            if (!gameLost) {
                ActorManager.draw();
            }
            if (gameLost) {
                ActorManager.draw();
                drawShadowedTextSimple("游戏失败", -1, 98, 0, 0xFFFFFF);
            }
            if (!gameLost) {
                drawSoftKeys("确认", "返回");
            } else {
                drawSoftKeys("退出", "继续游戏");
            }
            drawHud();
            stateTimer++;
        }
        if (!gameLost) {
            setClipRect(0, 0, 176, 208);
            // The band is a clip centred on y 102 and 2 * scrollOffset tall, so the menu appears
            // to unroll as scrollOffset grows.
            setClip(screenGraphics, 0, 102 - scrollOffset, 176, scrollOffset << 1);
            drawMenuItems(88, 102);
            drawMenuCursor(102);
            if (slideDir == 0) {
                // Example with a 12-pixel font: the band opens toward 12 * 5 / 2 = 30, which takes
                // 8 frames of 4 pixels and ends at 32.
                if (scrollOffset < fontHeight * menuItems.length / 2) {
                    scrollOffset += 4;
                    return;
                }
            } else if (slideDir == 1 && scrollOffset > 0) {
                // Each closing frame sets stateTimer -1, so the next frame repaints the background
                // and the band visibly shrinks.
                scrollOffset -= 4;
                stateTimer = -1;
                return;
            }
            updateMenuSelection();
            // Actions 1, 2, 4, 5 and 36 close the band first; the pending action then runs on the
            // frame after it is shut. Other actions, such as 3 for sound, run with the band open.
            if (scrollOffset != 0 && pendingActionTimer > 0 && (selectedAction == 1 || selectedAction == 2
                    || selectedAction == 4 || selectedAction == 5 || selectedAction == 36)) {
                slideDir = 1;
                return;
            }
            if (pendingActionTimer > 0) {
                handleMenuAction(selectedAction);
                stateTimer = -1;
                pendingActionTimer = 0;
                slideDir = 0;
            }
            // The 0x10000 key resumes play at once without closing the band.
            if (isRightSoftPressed()) {
                handleMenuAction(1);
                stateTimer = -1;
                pendingActionTimer = 0;
                slideDir = 0;
            }
            return;
        }
        // When the game is lost, 0x10000 reloads the current level with full health and 0x8000
        // returns to the title.
        if (isRightSoftPressed()) {
            healthPercent = 100;
            loadStep = 0;
            gameState = 2;
            return;
        }
        if (isLeftSoftPressed()) {
            returnToTitle();
        }
    }

    /**
     * Reads /a.bin as a 16-bit count followed by that many Animation records, each read by
     * Animation.load. It returns the bytes consumed as reported by those loads, or 0 on any
     * failure, which leaves later sprite slots null.
     */
    private int loadAnimations() {
        try {
            InputStream fileStream;
            int count = readShort(fileStream = getClass().getResourceAsStream("/a.bin"));
            int bytesRead = 2;
            ActorManager.sprites = new Animation[count];
            for (int i = 0; i < count; i++) {
                Animation animation = new Animation();
                ActorManager.sprites[i] = animation;
                bytesRead += animation.load(fileStream);
            }
            fileStream.close();
            return bytesRead;
        } catch (Exception err) {
            System.out.println("err");
            return 0;
        }
    }

    // 用定点数迭代生成正弦表，1024 表示 1.0
    private static void buildSinTable() {
        halfAngles = angleCount >> 1;
        sinTable = new short[angleCount];
        // j works out to 57 here. The loop steps a fixed-point oscillator in which l holds sine *
        // 1024 * j and k, the slope, falls by each new sine value. Trace: i 0 gives 0 and l
        // becomes 1024; i 1 gives 1024 / 57 = 17, k becomes 58351 and l 2047; i 2 gives 35.
        int j = angleCount * 10000 / 2 / 31415;
        int k = 1024 * j;
        int l = 0;
        for (int i = 0; i < angleCount; i++) {
            int i1 = l / j;
            sinTable[i] = (short) i1;
            k -= i1;
            l += k / j;
        }
        // Rounding accumulates over the loop, so the two angles whose exact values are 0 and -1.0
        // are set directly.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Loads one group of images per stage, each only if still null, except the weapon strips,
     * which are reloaded every time. An exception ends the stage silently and leaves the rest of
     * that group null.
     */
    private static void loadStageImages(int stageIndex) {
        try {
            switch (stageIndex) {
                case 0:
                    if (dialogImage == null) {
                        dialogImage = Image.createImage("/dalog.png");
                    }
                    return;
                case 1:
                    if (enemy2Image == null) {
                        enemy2Image = Image.createImage("/enemy2.png");
                    }
                    return;
                case 2:
                    if (girl1Image == null) {
                        girl1Image = Image.createImage("/girl1.png");
                    }
                    if (attackProImage == null) {
                        attackProImage = Image.createImage("/attackpro.png");
                    }
                    return;
                case 3:
                    for (int i = 0; i < 4; i++) {
                        weaponImages[i] = Image.createImage("/w" + (i + 1) + ".png");
                    }
                    return;
                case 4:
                    if (girl2Image == null) {
                        girl2Image = Image.createImage("/girl2.png");
                    }
                    if (bloodImage == null) {
                        bloodImage = Image.createImage("/xue.png");
                    }
                    return;
                case 5:
                    if (enemy1Image == null) {
                        enemy1Image = Image.createImage("/enemy1.png");
                    }
                    if (enemy3Image == null) {
                        enemy3Image = Image.createImage("/enemy3.png");
                    }
                    if (shiziImage == null) {
                        shiziImage = Image.createImage("/shizi.png");
                    }
                    if (zhizhuImage == null) {
                        zhizhuImage = Image.createImage("/zhizhu.png");
                    }
                    if (mifengImage == null) {
                        mifengImage = Image.createImage("/mifeng.png");
                    }
                    if (bianfuImage == null) {
                        bianfuImage = Image.createImage("/bianfu.png");
                    }
                    if (boss1Image == null) {
                        boss1Image = Image.createImage("/boss1.png");
                    }
                    if (boss2Image == null) {
                        boss2Image = Image.createImage("/boss2.png");
                    }
                    if (boss3Image == null) {
                        boss3Image = Image.createImage("/boss3.png");
                    }
                    if (boss4Image == null) {
                        boss4Image = Image.createImage("/boss4.png");
                    }
                    if (boss5Image == null) {
                        boss5Image = Image.createImage("/boss5.png");
                    }
                    if (enemy4Image == null) {
                        enemy4Image = Image.createImage("/enemy4.png");
                    }
                    if (floeImage == null) {
                        floeImage = Image.createImage("/floeberg.png");
                    }
                    for (int i = 0; i < 6; i++) {
                        if (doorImages[i] == null) {
                            doorImages[i] = Image.createImage("/door" + (i + 1) + ".png");
                        }
                    }
                    if (bossDieImage == null) {
                        bossDieImage = Image.createImage("/boss_die.png");
                    }
                    if (jianImage == null) {
                        jianImage = Image.createImage("/jian.png");
                    }
                    if (magicDoorImage == null) {
                        magicDoorImage = Image.createImage("/magicdoor.png");
                    }
                    return;
                case 6:
                    if (iceImage == null) {
                        iceImage = Image.createImage("/ice.png");
                    }
                    return;
                case 7:
                    // Levels 0 to 5 each have their own first-layer sheet, and higher levels
                    // borrow level 5's, as drawTiles does with currentLevel > 5 ? 5. Every level
                    // has its own second-layer sheet.
                    for (int level = 0; level < tileImages.length; level++) {
                        if (level < 6 && tileImages[level][0] == null) {
                            tileImages[level][0] = Image.createImage("/level" + (level + 1) + "_tile.png");
                        }
                        if (tileImages[level][1] == null) {
                            tileImages[level][1] = Image.createImage("/level" + (level + 1) + "_0_tile.png");
                        }
                    }
                    return;
                case 8:
                    if (tiziImage == null) {
                        tiziImage = Image.createImage("/tizi.png");
                    }
                    if (poImage == null) {
                        poImage = Image.createImage("/po.png");
                    }
                    if (po2Image == null) {
                        po2Image = Image.createImage("/po2.png");
                    }
                    if (po3Image == null) {
                        po3Image = Image.createImage("/po3.png");
                    }
                    if (po4Image == null) {
                        po4Image = Image.createImage("/po4.png");
                    }
                    if (coolImage == null) {
                        coolImage = Image.createImage("/cool.png");
                    }
                    if (headImage == null) {
                        headImage = Image.createImage("/head.png");
                    }
                    return;
                case 9:
                    // 地图缓冲比屏幕多两格，并按图块大小对齐
                    mapPixelWidth = 176 + tileWidth * 2 & ~(tileWidth - 1);
                    // With 16-pixel tiles the width above is (176 + 32) & ~15 = 208 and this
                    // height is (208 + 32) & ~15 = 240, exactly the 13 columns and 15 rows drawMap
                    // keeps in range.
                    mapPixelHeight = 208 + tileHeight * 2 & ~(tileHeight - 1);
                    mapBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
                    // Needs the sheets from stage 7; tileCounts records how many tiles fit across
                    // each sheet.
                    for (int j = 0; j < tileCounts.length; j++) {
                        tileCounts[j][0] = tileImages[j > 5 ? 5 : j][0].getWidth() / tileWidth;
                        tileCounts[j][1] = tileImages[j][1].getWidth() / tileWidth;
                    }
                    mapGraphics = mapBuffer.getGraphics();
                    bufferDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);
                    return;
                default:
                    return;
            }
        } catch (Exception err) {
            return;
        }
    }

    /**
     * Feeds every level's record array to ActorManager.load, with currentLevel set to that level's
     * index during the call, then restores level 0. The return value is always 0.
     */
    private static int loadAllMaps() {
        for (int mapID = 0; mapID < mapData.length; mapID++) {
            currentLevel = mapID;
            ActorManager.load(mapData[mapID], mapData[mapID].length);
        }
        currentLevel = 0;
        return 0;
    }

    /**
     * Loads the logo images, the splash if missing, and the music. One try covers them all, so a
     * failed image skips the remaining images and the music.
     */
    private static void loadStartImages() {
        try {
            boxImage = Image.createImage("/bbox.png");
            redImage = Image.createImage("/red.png");
            kingImage = Image.createImage("/king86.png");
            if (uiImages[0] == null) {
                loadImage(0, "/splash.png");
            }
            loadMusic("/s.mid");
        } catch (Exception err) {
            return;
        }
    }

    /**
     * 加载音频
     *
     * @param path 游戏音频路径
     */
    private static void loadMusic(String path) {
        try {
            DataInputStream resourceAsStream = new DataInputStream("a".getClass().getResourceAsStream(path));
            // The resource holds the clips back to back, so they must be read in order with the
            // lengths from musicParams. Each clip gets its own in-memory stream and a realized
            // Player of the matching content type. A short or missing file is reported and stops
            // the loop, keeping the players already created.
            for (int eventId = 0; eventId < 3; eventId++) {
                int musicLength = musicParams[eventId << 1];
                musicBytes[eventId] = new byte[musicLength];
                resourceAsStream.readFully(musicBytes[eventId], 0, musicLength);
                if (musicBytes[eventId] != null) {
                    musicStreams[eventId] = new ByteArrayInputStream(musicBytes[eventId]);
                    musicTypes[eventId] = (byte) musicParams[eventId * 2 + 1];
                    players[eventId] = Manager.createPlayer(musicStreams[eventId], musicTypeNames[musicTypes[eventId]]);
                    players[eventId].realize();
                }
            }
            resourceAsStream.close();
            System.gc();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reads a map file: four big-endian shorts (width, height, tile width, tile height), then two
     * tile layers of width * height * 2 bytes each. Returns 8 plus the bytes read, or -1 on any
     * exception, such as a missing resource.
     */
    private int loadMap(String path) {
        int pos = 0;
        try {
            InputStream fileStream = getClass().getResourceAsStream(path);
            tileData = new byte[1][];
            mapWidths = new int[1];
            mapHeights = new int[1];
            tileBytes = new int[1];
            for (int i = 0; i < 1; i++) {
                mapWidths[0] = readShort(fileStream);
                mapHeights[0] = readShort(fileStream);
                tileWidth = readShort(fileStream);
                tileHeight = readShort(fileStream);
                // Example: a 40 x 30 map gives half = 2400 bytes per layer and full = 4800 bytes
                // in tileData[0].
                int half = mapHeights[0] * mapWidths[0] * 2;
                int full = half * 2;
                tileBytes[0] = half;
                tileData[0] = new byte[full];
                pos = 8 + readFully(fileStream, tileData[0], 0, full);
            }
            fileStream.close();
            return pos;
        } catch (Exception err) {
            System.out.println("err");
            return -1;
        }
    }

    /**
     * With two or more selectable entries, up and down move the cursor with wrap-around past
     * skipped entries, and confirm records the action. Otherwise the menu's last entry becomes the
     * action at once, and with no selectable entries it is handled immediately.
     */
    private void updateMenuSelection() {
        if (menuCount > 1) {
            if ((keysNew & 0x1414) != 0) {
                do {
                    menuSelect--;
                    if (menuSelect <= 0) {
                        menuSelect = menuActions.length - 3;
                    }
                } while ((menuActions[menuSelect] & 0x20000) != 0);
                stateTimer = 0;
            } else if ((keysNew & 0x2940) != 0) {
                do {
                    menuSelect++;
                    if (menuSelect > menuActions.length - 3) {
                        menuSelect = 1;
                    }
                } while ((menuActions[menuSelect] & 0x20000) != 0);
                stateTimer = 0;
            }
            if (((keysNew & 0x4020) != 0 || (keysNew & 0x8000) != 0) && menuCount > 1) {
                selectedAction = menuActions[menuSelect];
                pendingActionTimer = 3;
            }
            return;
        }
        selectedAction = menuActions[menuActions.length - 1];
        pendingActionTimer = 3;
        if (menuCount == 0) {
            handleMenuAction(selectedAction);
        }
    }

    /**
     * Replaces keysDown with the pressed key's single bit, so only the latest key counts as held.
     */
    public final void keyPressed(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown = keyToMask(keyCode);
    }

    /**
     * If the last frame already saw the key, it is cleared now. Otherwise it is latched, so
     * renderFrame lets it count for one frame before clearing it.
     */
    public final void keyReleased(int keyCode) {
        int releasedMask = keyToMask(keyCode);
        if ((prevKeys & releasedMask) != 0) {
            keysDown &= ~releasedMask;
            return;
        }
        keysLatched |= releasedMask;
    }

    /**
     * A repeat sets the bit that is already held, which produces no new keysNew bit.
     */
    public final void keyRepeated(int keyCode) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown = keyToMask(keyCode);
    }

    /**
     * Logo screen, state 3, driven by the waitFrames call in updateCountdown. It fills white
     * whenever stateTimer is 0 and at frame 10. At frame 24 it prepares menu set 5, locks input
     * and moves to the music prompt in state 8.
     */
    private static void updateKingLogo() {
        if (frameCount == 10 || stateTimer == 0) {
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.fillRect(0, 0, 176, 208);
            stateTimer++;
        }
        screenGraphics.drawImage(kingImage, 88, 84, 17);
        if (frameCount >= 24) {
            loadMenuSet(5, 1);
            lockInput(10);
            gameState = 8;
            stateTimer = 0;
            bootFrame = 0;
            splashTimer = 0;
        }
    }

    /**
     * New-game defaults: level 0, full health, only weapon 0 unlocked and equipped, and the story
     * dialog and door message reset.
     */
    private void resetGameState() {
        currentLevel = 0;
        healthPercent = 100;
        loadStep = 0;
        pageRequest = -1;
        selectedSlot = 0;
        weaponUnlocked[0] = true;
        weaponUnlocked[1] = false;
        weaponUnlocked[2] = false;
        weaponUnlocked[3] = false;
        weaponUnlocked[4] = false;
        weaponUnlocked[5] = false;
        bossDead = false;
        dialogLine = 0;
        dialogIndex = 0;
        doorSealed = false;
    }

    public final void paint(Graphics g) {
        renderFrame(g);
    }

    /**
     * Plays clip eventId alone, stopping all clips first. It is ignored when music is off, the
     * index is negative or the app is in the background; failures, including an index above 2, are
     * printed and ignored.
     */
    public static void playMusic(int eventId) {
        if (musicOn && eventId >= 0 && !backgrounded) {
            stopAllMusic();
            try {
                if (players[eventId] != null) {
                    players[eventId].realize();
                    players[eventId].prefetch();
                    players[eventId].start();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Story text screen for states 10 (prologue) and 12 (ending). Black bars close in to 30
     * pixels, the lines scroll up one pixel per frame between them, then the bars open and the
     * screen moves on. The 0x10000 key skips straight to the opening bars.
     */
    private void drawScrollingText(String[] lines) {
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        screenGraphics.drawImage(uiImages[0], 0, 0, 20);
        screenGraphics.fillRect(0, 0, viewWidth, curtainHeight);
        screenGraphics.fillRect(0, viewHeight - curtainHeight, viewWidth, curtainHeight);
        if (dialogPhase == 0) {
            if (curtainHeight >= 30) {
                screenGraphics.setClip(0, 30, viewWidth, viewHeight - 60);
                screenGraphics.setFont(gameFont);
                screenGraphics.setColor(0xFFFFFF);
                for (int i = 0; i < lines.length; i++) {
                    screenGraphics.drawString(lines[i], viewWidth >> 1,
                            viewHeight - 30 - creditScroll + i * (fontHeight + 1), 17);
                }
                creditScroll++;
                // 148 equals the window height viewHeight - 60, so scrolling ends once every line
                // plus one spare line has left the window. With 18 lines and a 12-pixel font that
                // is 19 * 12 + 148 = 376 frames.
                if (creditScroll > (lines.length + 1) * fontHeight + 148) {
                    dialogPhase = 1;
                }
            } else {
                curtainHeight++;
            }
        } else if (curtainHeight > 0) {
            curtainHeight--;
        } else {
            dialogPhase = 0;
            creditScroll = 0;
            stopAllMusic();
            // The prologue leads into loading the first level; the ending goes back to the title.
            if (gameState == 10) {
                gameState = 2;
            } else {
                returnToTitle();
            }
        }
        if ((keysNew & 0x10000) != 0) {
            dialogPhase = 1;
        }
        drawSoftKeys(null, "跳过");
    }

    public static void clearDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Counts logoTimer from its start of -8 up to 20, one per frame. It then switches to the king
     * logo and blocks in waitFrames for 41 repaints 50 ms apart.
     */
    private void updateCountdown() {
        if (logoTimer <= 0) {
            logoTimer++;
            return;
        }
        if (logoTimer < 20) {
            logoTimer++;
            return;
        }
        gameState = 3;
        waitFrames(40, 50);
    }

    /**
     * Drops the logo images and asks for garbage collection.
     */
    private static void releaseLogoImages() {
        redImage = null;
        boxImage = null;
        kingImage = null;
        System.gc();
    }

    /**
     * Draws the bottom-corner labels: the left one at x 3, the right one ending 2 pixels from the
     * edge. A null label is skipped.
     */
    private static void drawSoftKeys(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            drawShadowedTextSimple(leftLabel, 3, 208 - fontHeight, 0, 0xFFFFFF);
        }
        if (rightLabel != null) {
            drawShadowedTextSimple(rightLabel, 176 - gameFont.stringWidth(rightLabel) - 2, 208 - fontHeight, 0, 0xFFFFFF);
        }
    }

    private static void drawSplashBackground() {
        if (splashTimer < 17 && uiImages[0] != null) {
            screenGraphics.drawImage(uiImages[0], 0, 0, 20);
        }
    }

    /**
     * Draws all five pause labels centred on centerX, one font line apart. Example with a 12-pixel
     * font and centerY 102: top is 102 - 30 - 13 = 59, and the labels sit at 71, 83, 95, 107 and
     * 119.
     */
    private static void drawMenuItems(int centerX, int centerY) {
        int top = centerY - menuItems.length * fontHeight / 2;
        int index = 0;
        int lineNo = 1;
        top -= 13;
        for (; index < menuItems.length; index++) {
            String text = menuItems[index];
            if (index == 2) {
                text = menuItems[index] + musicStatus;
            }
            drawShadowedText(text, centerX, top + lineNo * fontHeight, 0, 0xFFFFFF, 17);
            lineNo++;
        }
    }

    /**
     * Redraws the selected label over its white copy in the highlight colour, using the same top
     * as drawMenuItems so the two line up.
     */
    private static void drawMenuCursor(int centerY) {
        if (menuCount <= 0) {
            return;
        }
        int top = centerY - menuItems.length * fontHeight / 2 - 13;
        if ((menuActions[0] & 0xFFFF) != 39) {
            top += 10;
        }
        // Converts the menuActions row to a label index by discounting skipped entries before it.
        // With none skipped, row 3 is label 2, the sound line, which gets musicStatus appended.
        int index = menuSelect - 1;
        for (int i = 0; i < menuSelect; i++) {
            if ((menuActions[i] & 0x20000) != 0) {
                index--;
            }
        }
        String text = menuItems[index];
        if (index == 2) {
            text = menuItems[index] + musicStatus;
        }
        drawShadowedText(text, -1, top + index * fontHeight + fontHeight, 0, 0x6299D2, 20);
    }

    /**
     * HUD over the play field: health bar, weapon icon and portrait frame, plus the soft-key
     * labels only during normal play. Nothing is drawn while blankScreen is set.
     */
    private static void drawHud() {
        if (blankScreen) {
            return;
        }
        if (!showingDialog && gameState == 7) {
            drawSoftKeys("菜单", "装备");
        }
        screenGraphics.setClip(0, 0, 95, 44);
        screenGraphics.setColor(0xFFFF00);
        screenGraphics.fillRect(45, 9, 43, 3);
        screenGraphics.setColor(0xFF0000);
        // The red length is proportional to health: 50 percent gives 43 * 50 / 100 = 21 pixels
        // over the 43-pixel yellow bar.
        screenGraphics.fillRect(45, 9, 43 * healthPercent / 100, 3);
        screenGraphics.drawImage(coolImage, 0, 0, 20);
        screenGraphics.setClip(54, 24, 14, 14);
        screenGraphics.drawImage(coolImage, 54 - 14 * (selectedSlot - 1), -20, 20);
        screenGraphics.setClip(4, 0, 39, 39);
        // Portrait frames are 39 pixels wide. A positive portraitShift shows a later frame and
        // counts down by one on each HUD draw.
        screenGraphics.drawImage(headImage, 4 - 39 * portraitShift, 0, 20);
        if (portraitShift > 0) {
            portraitShift--;
        }
    }

    // 把指定范围的图块画进环形地图缓冲，两层图块各画一次
    private void drawTiles(Graphics renderGraphics, int colStart, int rowStart, int colEnd, int rowEnd) {
        // Draws cells colStart..colEnd by rowStart..rowEnd into the wrapping map buffer; cell (c,
        // r) lands at (c * tileWidth mod mapPixelWidth, r * tileHeight mod mapPixelHeight). Each
        // cell is clipped to its square, and the second layer is drawn first with the first layer
        // over it. Cells empty in both layers leave the buffer pixels as they were.
        DirectGraphics bufGraphics = bufferDirectGraphics;
        int y = rowStart * tileHeight % mapPixelHeight;
        for (int i = rowStart; i <= rowEnd; i++) {
            int x = colStart * tileWidth % mapPixelWidth;
            for (int j = colStart; j <= colEnd; j++) {
                int offset = tileIndexAt(j, i);
                renderGraphics.setClip(x, y, tileWidth, tileHeight);
                if (offset != -1) {
                    for (byte side = 0; side <= 1; side++) {
                        int layerOffset = 0;
                        if (side < 1) {
                            layerOffset = tileBytes[0];
                        }
                        byte flags;
                        if ((flags = tileData[0][offset + layerOffset]) != -1) {
                            // Side 1 is the first layer with sheet 0, and side 0 the second layer
                            // with sheet 1; each uses its own tiles-per-row count.
                            int tilesPerRow = side == 1 ? tileCounts[currentLevel][0] : tileCounts[currentLevel][1];
                            // Example: flags with bit 0 set and a low byte of 5 give index 261.
                            // With 10 tiles per row that is row 26, column 1, so srcY = 416 and
                            // srcX = 16.
                            int index = (tileData[0][offset + layerOffset + 1] & 0xff) + ((flags & 1) << 8);
                            int srcY = index / tilesPerRow * tileHeight;
                            int srcX = index % tilesPerRow * tileWidth;
                            spriteX = srcX;
                            spriteY = srcY;
                            if (side > 0) {
                                if ((flags & 0xc0) == 0) {
                                    // Drawing the whole sheet at (x - srcX, y - srcY) under the
                                    // cell clip shows just the chosen tile. Mirrored tiles go
                                    // through DirectGraphics onto the same buffer.
                                    renderGraphics.drawImage(tileImages[currentLevel > 5 ? 5 : currentLevel][0], x - srcX, y - srcY, 20);
                                } else {
                                    int flipMode = flipSprite(flags, tileImages[currentLevel > 5 ? 5 : currentLevel][0].getWidth(),
                                            tileImages[currentLevel > 5 ? 5 : currentLevel][0].getHeight());
                                    bufGraphics.drawImage(tileImages[currentLevel > 5 ? 5 : currentLevel][0], x - spriteX, y - spriteY, 20, flipMode);
                                }
                            } else if ((flags & 0xc0) == 0) {
                                renderGraphics.drawImage(tileImages[currentLevel][1], x - srcX, y - srcY, 20);
                            } else {
                                int flipMode = flipSprite(flags, tileImages[currentLevel][1].getWidth(),
                                        tileImages[currentLevel][1].getHeight());
                                bufGraphics.drawImage(tileImages[currentLevel][1], x - spriteX, y - spriteY, 20, flipMode);
                            }
                        }
                    }
                }
                // x and y wrap at the buffer edge, so a range that crosses it continues from 0.
                if ((x += tileWidth) >= mapPixelWidth) {
                    x -= mapPixelWidth;
                }
            }
            if ((y += tileHeight) >= mapPixelHeight) {
                y -= mapPixelHeight;
            }
        }
    }

    /**
     * Copies a width x height block of mapBuffer starting at (srcX, srcY) to (clipX, clipY) on
     * screen, by clipping to the target and offsetting the whole buffer.
     */
    private static void drawMapRegion(int srcX, int srcY, int width, int height, int clipX, int clipY) {
        screenGraphics.setClip(clipX, clipY, width, height);
        screenGraphics.clipRect(clipX, clipY, width, height);
        screenGraphics.drawImage(mapBuffer, clipX - srcX, clipY - srcY, 20);
    }

    /**
     * Brings the map buffer up to date for the scroll position and copies the visible 176 x 208
     * area to the screen. The first call after mapsUpdated draws the full range. Later calls draw
     * only the columns or rows that scrolled in, over the ones that scrolled out at the same
     * buffer positions.
     */
    private void drawMap(int scrollX, int scrollY) {
        if (blankScreen) {
            fillScreen(0);
            return;
        }
        Graphics mapBufGraphics = mapGraphics;
        int newStartCol = scrollX / tileWidth;
        // With 16-pixel tiles the range is 13 columns (start to start + 12) and 15 rows, 208 x 240
        // pixels, exactly the buffer size, so each cell in range has its own buffer position.
        int newEndCol = newStartCol + 176 / tileWidth + 1;
        int newStartRow = scrollY / tileHeight;
        int newEndRow = newStartRow + 208 / tileHeight + 1;

        if (mapsUpdated) {
            mapsUpdated = false;
            drawTiles(mapBufGraphics, newStartCol, newStartRow, newEndCol, newEndRow);
            lastStartCol = newStartCol;
            lastEndCol = newEndCol;
            lastStartRow = newStartRow;
            lastEndRow = newEndRow;
        }

        if (lastStartCol != newStartCol) {
            int newCol;
            int oldCol;
            // Example: scrollX going from 0 to 20 moves the start column from 0 to 1 and the end
            // from 12 to 13. Only column 13 is drawn, at x 13 * 16 mod 208 = 0, where column 0
            // was.
            if (lastStartCol < newStartCol) {
                newCol = lastEndCol + 1;
                oldCol = newEndCol;
            } else {
                newCol = newStartCol;
                oldCol = lastStartCol - 1;
            }
            drawTiles(mapBufGraphics, newCol, newStartRow, oldCol, newEndRow);
            lastStartCol = newStartCol;
            lastEndCol = newEndCol;
        }

        if (lastStartRow != newStartRow) {
            int newRow;
            int oldRow;
            if (lastStartRow < newStartRow) {
                newRow = lastEndRow + 1;
                oldRow = newEndRow;
            } else {
                newRow = newStartRow;
                oldRow = lastStartRow - 1;
            }
            drawTiles(mapBufGraphics, newStartCol, newRow, newEndCol, oldRow);
            lastStartRow = newStartRow;
            lastEndRow = newEndRow;
        }

        // 缓冲是环形的，屏幕区域可能跨越缓冲边缘，需要分块拷贝
        int srcScrollX = scrollX % mapPixelWidth;
        int srcScrollY = scrollY % mapPixelHeight;
        int endScrollX = (scrollX + 176) % mapPixelWidth;
        int endScrollY = (scrollY + 208) % mapPixelHeight;

        // Example: scrollX 20 gives source 20 and end 196, so one 176-pixel block is copied.
        // scrollX 40 gives source 40 and end 216 mod 208 = 8, so the copy splits: 168 pixels from
        // x 40 to the buffer edge, then 8 pixels from x 0 placed at screen x 168. Vertical wrap
        // works the same way, giving four blocks when both directions wrap.
        if (endScrollX > srcScrollX) {
            if (endScrollY <= srcScrollY) {
                drawMapRegion(srcScrollX, srcScrollY, 176, 208 - endScrollY, 0, 0);
                drawMapRegion(srcScrollX, 0, 176, endScrollY, 0, 208 - endScrollY);
                return;
            }
            drawMapRegion(srcScrollX, srcScrollY, 176, 208, 0, 0);
        } else {
            if (endScrollY > srcScrollY) {
                drawMapRegion(srcScrollX, srcScrollY, 176 - endScrollX, 208, 0, 0);
                drawMapRegion(0, srcScrollY, endScrollX, 208, 176 - endScrollX, 0);
                return;
            }
            drawMapRegion(srcScrollX, srcScrollY, 176 - endScrollX, 208 - endScrollY, 0, 0);
            drawMapRegion(srcScrollX, 0, 176 - endScrollX, endScrollY, 0, 208 - endScrollY);
            drawMapRegion(0, srcScrollY, endScrollX, 208 - endScrollY, 176 - endScrollX, 0);
            drawMapRegion(0, 0, endScrollX, endScrollY, 176 - endScrollX, 208 - endScrollY);
        }
    }

    // 按 '^' 分行绘制文本，并处理翻页请求
    private static void drawWrappedText(String text, int textColor) {
        int lineStart = 0;
        // A page request is applied only while the last draw did not reach the end of the text, so
        // a next request on the final page stays pending; a previous request there is handled by
        // the second branch. Pages move 10 lines, and helpPage stays within 0 to helpPageCount -
        // 1.
        if (pageRequest != -1 && !textComplete) {
            if (pageRequest == 1) {
                if (helpPage < helpPageCount - 1) {
                    helpPage++;
                    helpScroll += 10;
                }
            } else if (helpPage > 0) {
                helpPage--;
                helpScroll -= 10;
            }
            clearPageRequest();
        } else if (textComplete && helpScroll > 0 && pageRequest == 2 && helpPage > 0) {
            helpScroll -= 10;
            helpPage--;
            clearPageRequest();
        }
        int yOffset = 2 - helpScroll * (fontHeight + 1);
        textComplete = false;
        int nextLineIndex;
        do {
            if (yOffset >= 2 + (fontHeight + 1) * 10) {
                return;
            }
            if ((nextLineIndex = text.indexOf('^', lineStart)) == -1) {
                nextLineIndex = text.length();
            }
            String line = text.substring(lineStart, nextLineIndex);
            if (yOffset >= 2) {
                // Each line gets a dark copy one pixel down and right, then the coloured line
                // drawn centred with no outline, because the shadow argument is -1.
                drawShadowedTextSimple(line, (176 - gameFont.stringWidth(line)) / 2 + 1, yOffset + 1, 0x444444, 0);
                drawShadowedTextSimple(line, -1, yOffset, textColor, -1);
            }
            yOffset += fontHeight + 1;
        } while ((lineStart = nextLineIndex + 1) <= text.length());
        // Reached only when the loop runs out of text, which marks this page as the last.
        textComplete = true;
    }

    /**
     * Draws the text over a one-pixel outline in shadowColor on four sides. An x of -1 centres it
     * across the 176-pixel screen, and a negative shadowColor skips the outline.
     */
    private static void drawShadowedText(String text, int x, int y, int textColor, int shadowColor, int anchorMode) {
        if (x == -1) {
            x = (176 - gameFont.stringWidth(text)) / 2;
        }
        screenGraphics.setFont(gameFont);
        if (shadowColor >= 0) {
            screenGraphics.setColor(shadowColor);
            screenGraphics.drawString(text, x + 1, y, anchorMode);
            screenGraphics.drawString(text, x - 1, y, anchorMode);
            screenGraphics.drawString(text, x, y + 1, anchorMode);
            screenGraphics.drawString(text, x, y - 1, anchorMode);
        }
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, anchorMode);
    }

    /**
     * Same as drawShadowedText, but always anchored top-left and with the clip reset to the whole
     * screen first, so it can follow other clipped drawing.
     */
    private static void drawShadowedTextSimple(String text, int x, int y, int textColor, int shadowColor) {
        if (x == -1) {
            x = (176 - gameFont.stringWidth(text)) / 2;
        }
        screenGraphics.setFont(gameFont);
        screenGraphics.setClip(0, 0, 176, 208);
        if (shadowColor >= 0) {
            screenGraphics.setColor(shadowColor);
            screenGraphics.drawString(text, x + 1, y, 20);
            screenGraphics.drawString(text, x - 1, y, 20);
            screenGraphics.drawString(text, x, y + 1, 20);
            screenGraphics.drawString(text, x, y - 1, 20);
        }
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, 20);
    }

    /**
     * serviceRepaints blocks until paint has run, which keeps one frame from overlapping the next.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Also wipes all key bits, so a key held across the lock does not register as a new press
     * afterwards.
     */
    private static void lockInput(int frames) {
        inputLockTimer = frames;
        prevKeys = 0;
        keysNew = 0;
        keysDown = 0;
    }

    private static void clearPageRequest() {
        pageRequest = -1;
    }

    /**
     * Leaves any game for the title screen in state 5, with the cursor on row 1 and clip 0
     * playing. splashPhase is left unchanged, so the title resumes in the phase it was last in.
     */
    private void returnToTitle() {
        menuSelect = 1;
        inGame = false;
        selectedAction = -1;
        loadStep = 0;
        gameLost = false;
        gameFinished = false;
        playMusic(0);
        gameState = 5;
    }

    /**
     * The order matters: fontHeight must exist before any text layout, the sine table before
     * fadeTransition uses it, and the logo images before showLogos paints them.
     */
    public final void run() {
        gameFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short) gameFont.getHeight();
        Thread.yield();
        buildSinTable();
        loadStartImages();
        showLogos();
        gameLoop();
    }

    private static void setClip(Graphics target, int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    /**
     * Only the first colour queued before the next play frame is kept. drawPendingFlash then fills
     * the whole screen with it after everything else; while a dialog is open the flash waits,
     * because that path does not draw it.
     */
    public static void queueFlash(int color) {
        if (flashPending) {
            return;
        }
        flashColor = color;
        flashPending = true;
    }

    /**
     * While flashing is set, blacks out the screen and shows one of two boss death frames per
     * call, each cut into two clipped pieces. After the second frame it clears flashing.
     */
    private void drawBossDeath() {
        if (!flashing) {
            return;
        }
        fillScreen(0);
        if (bossDieFrame == 0) {
            screenGraphics.setClip(95, 28, 81, 106);
            screenGraphics.drawImage(bossDieImage, 0, -60, 20);
            screenGraphics.setClip(0, 80, 95, 100);
            screenGraphics.drawImage(bossDieImage, 0, -8, 20);
        } else if (bossDieFrame == 1) {
            screenGraphics.setClip(97, 34, 79, 86);
            screenGraphics.drawImage(bossDieImage, -2, 34, 20);
            screenGraphics.setClip(0, 86, 97, 88);
            screenGraphics.drawImage(bossDieImage, 0, 86, 20);
        }
        bossDieFrame++;
        if (bossDieFrame > 1) {
            bossDieFrame = 0;
            flashing = false;
        }
    }

    /**
     * Shows two dialogLines rows at a time in the dialog box. Confirm advances by two, and the
     * segment closes when the pair just shown ends at dialogEnds[dialogIndex]. While doorSealed is
     * set, the sealed-door message replaces the dialog and closes without moving dialogLine.
     */
    private void drawStoryDialog() {
        setClipRect(0, 0, viewWidth, viewHeight);
        screenGraphics.drawImage(dialogImage, 0, viewHeight - dialogImage.getHeight(), 20);
        screenGraphics.setFont(gameFont);
        screenGraphics.setColor(0xFFFFFF);
        if (!doorSealed) {
            screenGraphics.drawString(dialogLines[dialogLine], 18, viewHeight - 43, 20);
            screenGraphics.drawString(dialogLines[dialogLine + 1], 18, viewHeight - 43 + fontHeight + 1, 20);
            if ((keysNew & 0x4020) != 0 || (keysNew & 0x8000) != 0) {
                if (dialogLine == dialogEnds[dialogIndex] - 1) {
                    showingDialog = false;
                    dialogIndex++;
                }
                dialogLine += 2;
            }
            return;
        }
        screenGraphics.drawString("门被一股强大的力量封", 18, viewHeight - 43, 20);
        screenGraphics.drawString("印了,打不开。", 18, viewHeight - 43 + fontHeight + 1, 20);
        if ((keysNew & 0x4020) != 0 || (keysNew & 0x8000) != 0) {
            showingDialog = false;
            doorSealed = false;
        }
    }

    /**
     * Each slot shows a spark for two frames at a random screen point. Frame 0 draws the 15-pixel
     * first cell of iceImage; frame 1 draws a 26-pixel cell taken from 15 pixels along the image,
     * 6 pixels up and left. The next call respawns the slot without drawing.
     */
    private void updateIceSparks() {
        for (int i = 0; i < 2; i++) {
            if (iceSparks[i][0] == 1) {
                if (iceSparks[i][3] == 0) {
                    setClipRect(iceSparks[i][1], iceSparks[i][2], 15, 15);
                    screenGraphics.drawImage(iceImage, iceSparks[i][1], iceSparks[i][2], 20);
                } else {
                    setClipRect(iceSparks[i][1] - 6, iceSparks[i][2] - 6, 26, 26);
                    screenGraphics.drawImage(iceImage, iceSparks[i][1] - 6 - 15, iceSparks[i][2] - 6, 20);
                }
                if (iceSparks[i][3]++ > 0) {
                    iceSparks[i][0] = 0;
                }
            } else {
                iceSparks[i][0] = 1;
                // Applying % before Math.abs keeps the result in 0 to 175 (0 to 197 below), since
                // the remainder lies between -175 and 175.
                iceSparks[i][1] = Math.abs(random.nextInt() % 176);
                iceSparks[i][2] = Math.abs(random.nextInt() % 198);
                iceSparks[i][3] = 0;
            }
        }
    }

    /**
     * Clears the hidden flags. If play was running without a dialog, it switches to the pause menu
     * with a two-frame input lock, so the game does not continue by itself.
     */
    protected final void showNotify() {
        hidden = false;
        backgrounded = false;
        if (gameState == 7 && !showingDialog && !gameFinished) {
            stateTimer = -1;
            gameState = 9;
            loadMenuSet(3, 1);
            lockInput(2);
        }
    }

    /**
     * Each active ember is a 2-pixel yellow line that rises 2 pixels per frame from y viewHeight -
     * 16 and drifts sideways at random.
     */
    private void updateEmbers() {
        setClipRect(0, 0, viewWidth, viewHeight);
        screenGraphics.setColor(0xFFFF00);
        // one ember rises anew a frame, so that they rise apart
        boolean spawned = false;
        for (int i = 0; i < embers.length; i++) {
            if (embers[i][0] != 1) {
                if (!spawned) {
                    embers[i][0] = 1;
                    embers[i][1] = Math.abs(random.nextInt() % 176);
                    embers[i][2] = viewHeight - 16;
                    spawned = true;
                }
                continue;
            }
            screenGraphics.drawLine(embers[i][1], embers[i][2], embers[i][1], embers[i][2] + 1);
            // nextInt() % 4 is between -3 and 3, so the drift has no fixed direction.
            embers[i][1] += random.nextInt() % 4;
            embers[i][2] -= 2;
            // An ember is freed once it has risen more than 80 pixels, about 40 frames at 2 pixels
            // per frame.
            if (embers[i][2] < viewHeight - 16 - 80) {
                embers[i][0] = 0;
            }
        }
    }

    // 竖条百叶窗过渡，direction 为 1 时合上，否则打开
    private void fadeSequence(int columns, int direction) {
        screenGraphics.setColor(0);
        setClipRect(0, 0, 176, 208);
        if (direction == 1) {
            fadeWidth++;
            if (fadeWidth > 16) {
                loadStep = 1;
                return;
            }
        } else {
            fadeWidth--;
            if (fadeWidth < 0) {
                loadStep = 8;
                return;
            }
        }
        // Shutters start every 16 pixels, and 11 of them span 176 pixels, so a width of 16 covers
        // the screen while 8 leaves half of it visible.
        for (int i = 0; i < columns; i++) {
            screenGraphics.fillRect(i * 16, 0, fadeWidth, 208);
        }
    }

    /**
     * Blocks the calling thread for frames + 1 repaints spaced delay ms apart, counting frameCount
     * up from -1; while hidden it only yields. The wait also ends early if the clock goes
     * backwards.
     */
    private static void waitFrames(int frames, int delay) {
        long lastTime = System.currentTimeMillis();
        frameCount = -1;
        while (frameCount < frames) {
            Thread.yield();
            if (!hidden) {
                repaintNow();
                frameCount++;
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - lastTime) < delay && elapsed >= 0L);
                lastTime = System.currentTimeMillis();
            }
        }
    }

    public final void showScreen() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    // 构造时画布已设为当前，这里只恢复 hideNotify 暂停的部分
    public final void resumeDisplay() {
        showNotify();
    }

    /**
     * Stops only the players that are running; any exception ends the loop quietly.
     */
    private static void stopAllMusic() {
        try {
            for (int i = 0; i < 3; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
            }
        } catch (Exception err) {
            return;
        }
    }
}
