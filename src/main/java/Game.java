import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A full-screen canvas that also implements Runnable. Nearly all game state is static, so a second
 * Game instance would share and overwrite it.
 */
public final class Game extends Canvas implements Runnable {

    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private int menuMode = 0;
    /** 屏幕宽度 */
    int screenWidth = 240;
    /** 屏幕高度 */
    int screenHeight = 320;

    static boolean paused;
    private static boolean confirmPending;
    private static String[] nameTable;
    private static String[] battleMessages;
    private String[] hintTexts = {"\u597d\u6837\u7684\u56fd\u96c4\u529b\u3002\u4f60\u6709\u4e00\u5929\u4e00\u5b9a\u4f1a\u79f0\u9738\u94c3\u5170\uff01",
        "\u8fd9\u91cc\u662f\u836f\u54c1\u8865\u7ed9\u7684\u5730\u65b9\uff0c\u6b22\u8fce\u6765\u5230\u8fd9\u91cc\uff01",
        "\u8fd9\u91cc\u5df2\u7ecf\u88ab\u56fd\u96c4\u529b\u5360\u9886"};
    /**
     * Nine rows, the same count as the hero tables below. Rows 5 and 6 are empty, so reading any
     * index from them throws. Every other row holds three strings, and the third is the same
     * string in each.
     */
    private String[][] questTexts = {{"\u4e00\u6279\u5171\u540c\u6218\u6597\u670b\u53cb\u805a\u96c6\u5230\u4e86\u56fd\u96c4\u529b\u8eab\u8fb9\uff0c\u65b0\u52bf\u529bGPS\uff08\u610f\u4e3a\u6e90\u6cbb\u5b8c\u5168\u5236\u9738\uff09\u52a0\u5165\u4e86\u94c3\u5170\u7eb7\u4e71\u7684\u6218\u5c40\u3002\u6ec2\u6cb1\u5927\u96e8\u4e4b\u4e2d\uff0c\u56fd\u96c4\u529b\u548c\u82b9\u6cfd\u5c55\u5f00\u4e86\u4e00\u573a\u6076\u6597\u2026\u2026 \u6ce8\u610f\uff01\uff01\uff01\u4e0d\u540c\u7684\u654c\u4eba\u8981\u7528\u4e0d\u540c\u7684\u6280\u80fd\u6765\u5bf9\u4ed8\uff01\u9009\u62e9\u5408\u9002\u7684\u6280\u80fd\u4f1a\u7ed9\u654c\u4eba\u5e26\u6765\u6709\u6548\u7684\u4f24\u5bb3\uff01\u76f8\u53cd\uff0c\u5219\u4f24\u5bb3\u4f1a\u5f88\u4f4e\uff01\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\u3002\u5f53\u6389\u8840\u663e\u793a\u4e3a\u5927\u5b57\u4f53\u65f6\u5c31\u662f\u4e3a\u6709\u6548\u4f24\u5bb3\uff01",
        "\u8fd9\u91cc\u5df2\u7ecf\u6062\u590d\u4e86\u5e73\u9759!\u6539\u6210\u56fd\u96c4\u529b\u7ee7\u7eed\u524d\u8fdb",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
        {"\u79f0\u9738\u94c3\u5170\u7684\u8def\u4e0a\uff0c\u56fd\u96c4\u529b\u53d1\u73b0\u4e86\u8bb8\u591a\u4f0a\u5d0e\u77ac\u7684\u722a\u7259\uff0c\u6253\u8d25\u4ed6\u4eec\uff0c\u7136\u540e\u51fb\u8d25\u4f0a\u5d0e\u77ac\uff0c\u5c31\u53ef\u4ee5\u5728\u5b66\u4e60\u83b7\u5f97\u4e00\u5e2d\u4e4b\u5730\u4e86.",
        "\u4f0a\u5d0e\u77ac\u7684\u722a\u7259\u5df2\u7ecf\u88ab\u6253\u8d25\uff0c\u4e0b\u9762\u5c31\u662f\u4f0a\u5d0e\u77ac\uff01",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
        {"\u6253\u8d25\u4f0a\u5d0e\u77ac\uff01", "\u56fd\u96c4\u529b\u7ee7\u7eed\u5f81\u9014",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
        {"\u62a5\u7740\u6210\u4e3a\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\uff0c\u56fd\u96c4\u529b\u6765\u5230\u4e86\u91ce\u5916\uff0c\u5728\u8fd9\u91cc\u5374\u5f97\u5230\u4e86\u7267\u6fd1\u9686\u53f2\u7684\u963b\u62e6\u3002",
        "\u7267\u6fd1\u9686\u53f2\u7684\u624b\u4e0b\u5df2\u7ecf\u88ab\u6253\u8d25\u4e86\uff0c\u7ee7\u7eed\u524d\u8fdb\uff0c\u6311\u6218\u7267\u6fd1\u9686\u53f2\u5427\uff01",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
        {"\u6253\u8d25\u7267\u6fd1\u9686\u53f2\uff01",
        "\u56fd\u96c4\u529b\u524d\u5f80\u7267\u6fd1\u9686\u53f2\u7684\u5de2\u7a74!",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"}, new String[0], new String[0],
        {"\u6253\u8d25\u6850\u5c9b\u5e7f\u6d77\uff01",
        "\u6850\u5c9b\u5e7f\u6d77\u5df2\u7ecf\u8d25\u5728\u56fd\u96c4\u529b\u7684\u624b\u4e0b\uff0c\u63a5\u7740\u5c31\u5269\u4e0b\u552f\u4e00\u7684\u963b\u788d\u6749\u539f\u8bda\u4e86\u3002\u53bb\u4e4b\u524d\u8981\u505a\u597d\u5145\u5206\u7684\u51c6\u5907",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"},
        {"\u56fd\u96c4\u529b\u6765\u5230\u4e86\u6749\u539f\u8bda\u7684\u85cf\u8eab\u4e4b\u5730\uff0c\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\u5c31\u5728\u4eca\u5929\u5b8c\u6210\u5427\uff01",
        "\u56fd\u96c4\u529b\u5b8c\u6210\u79f0\u9738\u94c3\u5170\u7684\u68a6\u60f3\u2026\u2026\u5c31\u5728\u4eca\u5929\uff01",
        "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210!\u4e0d\u80fd\u79bb\u5f00!"}};
    private int selectedIndex;
    private int battleMode;
    private int pageOffset;
    private boolean dialogOpen = false;
    private String[] dialogLines = null;
    private boolean autoMove = false;
    private int scrollRow = 0;
    private static int fState;
    private static boolean keyPending;
    /**
     * On the 240 by 320 screen, 16-pixel tiles give 15 columns and 20 rows.
     */
    private int tileSize = 16;
    static boolean actionReady;
    private static int animTimer;
    private static String[] enemyNames;
    private static String[] itemNames;
    private static String[] menuTexts;
    private static String[] helpTexts;
    private static String[] mainMenuItems;
    private static String emptyRecordText;
    private static String[] equipSlotNames;
    private static String[] headerTexts;
    private static String[] buyMenuItems;
    private static String[] actionNames;
    private static String[] altSlotButtons;
    private static String[] slotButtons;
    private static String[] helpLines;
    private static String[] levelNames;
    private static String[] errorLines;
    private static String[] bonusLabels;
    private static String[] costLabels;
    private static String[][] dialogTable;
    private static String[][] boxNames;
    private static byte[] enemyTypeIds;
    private static byte[] boxIds;
    private static int[][] equipStats;
    private static int[][] effectStats;
    private static byte activePanel;
    static boolean[] flags;
    static boolean soundOn;
    private static byte activeScene;
    private static byte armorType;
    /**
     * Package-private statics like this one can be read and written by any class in the same
     * package, not just Game.
     */
    static byte state;
    static boolean bossDefeated;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean busy;
    /**
     * Because font and fontHeight are static final with no initializer here, each must be assigned
     * exactly once in a static initializer.
     */
    static final Font font;
    static final int fontHeight;
    private static int charWidth;
    private Thread gameThread;
    private static int bgmVolume;
    private static Hero player;
    public static int canvasWidth;
    public static int canvasHeight;
    static Random random;
    static Image shadowImage;
    private static Image backImage;
    private static Image enemyImage;
    private static Image bossImage;
    private static Image[] arrowFrames;
    private static Image cpImage;
    private static Image[] backgroundImages;
    private static Image[] cursorImages;
    private static Image[] hpImages;
    private static Image[] monsterImages;
    private static Image boxImage;
    private static Image titleImage;
    private static Image cursorImage;
    private static Image buttonImage;
    static Image bannerImage;
    private static Image[] boxImages;
    private static Image[] boxIndexImages;
    private static Image armImage;
    private static Image armImageSource;
    private static Image boardImageB;
    private static Image cloudImage;
    private static Image groundTile;
    private static Image overlayImage;
    private static Image[] dialogFrames;
    private static byte charIndex;
    private static Image[] frameTiles;
    private byte[][] backLayer;
    private byte[][] frontLayer;
    private Image backBuffer;
    private static Sprite focusSprite;
    private static int actorCount;
    private static int effectCount;
    private static Sprite[] actors;
    private static Effect[] effects;
    int offsetX;
    int offsetY;
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int shakeX;
    private int shakeY;
    /**
     * cacheUsed and cacheSize are bytes, so they top out at 127 and wrap to negative past it.
     */
    private static byte cacheUsed;
    private static byte cacheSize;
    private static String[] cacheNames;
    private static Image[] bulletFrames;
    private static byte hudMode;
    private int blockingId;
    private boolean blocked;
    private boolean autoMoveFlag;
    private int hitFlash;
    private int damageShown;
    private int entityIdSeq;
    private static int frameCount;
    static int frame;
    boolean blinkFlag = false;
    /**
     * Four entries, matching the four in lastPressTimes.
     */
    private int[] attackBuffer = new int[4];
    boolean fireFlag = false;
    private int energy;
    int gold;
    private static boolean dirty;
    private int experience;
    private static int actionCounter;
    boolean chargeFlag = false;
    private boolean helpOpen = false;
    private boolean saveOpen = false;
    private int selectedSlot = 1;
    private static int idleTicks;
    private static int enemyCount;
    private static int enemyMax;
    private boolean popupVisible = false;
    private int animTick = 0;
    private long[] lastPressTimes = new long[4];
    private int popupTimer = 0;
    private int menuCursor = 0;
    private static int bestScore;
    private static String[] dialogLines2;
    private static int dialogX;
    private static int dialogWidth;
    private static int dialogHeight;
    public int chapter;
    private int loadStage;
    /**
     * Each hero table has nine rows, and each row holds two pairs of values. Rows whose pairs are
     * {-1, -1} are the only negative entries, and the four tables must keep the same row count.
     */
    private int[][][] heroMoveTable = new int[][][]{{{29, 22}, {29, 23}}, {{36, 39}, {37, 39}}, {{11, 1}, {12, 1}}, {{0, 31}, {0, 32}}, {{8, 1}, {9, 1}}, {{2, 39}, {3, 39}}, {{6, 38}, {7, 38}}, {{4, 19}, {5, 19}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroAttackTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{35, 39}, {38, 39}}, {{13, 1}, {13, 1}}, {{27, 39}, {28, 39}}, {{10, 1}, {10, 1}}, {{4, 39}, {4, 39}}, {{8, 38}, {8, 38}}, {{19, 3}, {19, 4}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroJumpTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{13, 1}, {14, 1}}, {{16, 19}, {17, 19}}, {{29, 39}, {29, 39}}, {{2, 19}, {3, 19}}, {{20, 19}, {20, 19}}, {{0, 18}, {0, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroHurtTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{12, 1}, {15, 1}}, {{18, 19}, {18, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{0, 20}, {0, 20}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    /**
     * Nine rows of four links. Every value is -1 or a row index from 0 to 8, so inserting or
     * removing a row here or in the hero tables shifts every link after it.
     */
    private int[][] animationLinks = new int[][]{{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1}, {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
    private int[][] collisionBoxes;
    /**
     * 36 rows of two values. As in the hero tables, {-1, -1} is the only negative entry.
     */
    private int[][] hitboxTable = new int[][]{{13, 2}, {-1, -1}, {-1, -1}, {-1, -1}, {12, 2}, {12, 2}, {28, 22}, {28, 22}, {36, 38}, {36, 38}, {1, 31}, {1, 31}, {17, 18}, {9, 2}, {9, 2}, {-1, -1}, {28, 38}, {28, 38}, {3, 38}, {-1, -1}, {2, 18}, {2, 18}, {7, 37}, {-1, -1}, {20, 20}, {20, 20}, {17, 4}, {17, 4}, {11, 5}, {1, 19}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * 24 durations made of two identical runs of 12 (2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3). Changing
     * one half without the other makes the two runs differ.
     */
    private byte[] frameDurations = new byte[]{2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
    private int[] frameTimes;
    private byte animState;
    private boolean animLoop;
    private int lastKey;
    private Player musicPlayer;
    private Image mapBuffer;
    private Image drawBuffer;
    private Graphics mapGraphics;
    private Graphics drawGraphics;
    private int lastTileX;
    private int lastTileY;
    private boolean fullRedraw;
    private static byte[] compressedMap;
    private static byte[] compressedTiles;
    private Menu mainMenu;
    private Menu menuA;
    private Menu menuB;
    private Menu armorPanel;
    private Menu boardMenu;
    private Menu helpMenu;
    /**
     * Both key code arrays hold seven entries. The last three entries of keyCodesB are all 145.
     */
    private int[] keyCodesA = new int[]{68, 21, 67, 114, 45, 74, 103};
    private int[] keyCodesB = new int[]{18, 48, 83, 46, 145, 145, 145};
    private int buttonWidth = 72;
    private int buttonHeight = 55;
    private static byte[][] levelData;
    private static byte[] enemyData;
    private static byte[] equipped;
    private static byte[] boxRow;
    private static byte[] boxItems;
    private static byte[] bagRow;
    private static byte[] bagItems;
    private static byte[] spareBuffer;
    private static int hpMax;
    private static int dropIndex;
    private static int atkValue;
    private static int defValue;
    private static int gridCursor;
    private static int choiceIndex;
    private static int bagIndex;
    private static int cursorY;
    private static int cursorAltX;
    private static int cursorAltY;
    private boolean firstInit = true;
    private int dialogIndex = 0;
    /**
     * This starts negative, so it lifts whatever it offsets by 4 pixels rather than pushing it
     * down.
     */
    private int cursorOffset = -4;
    private static int frameSync;
    private boolean running = true;
    private boolean hasSave = false;
    private int eventCount;
    private boolean hasEvent;
    private Image lastImage = null;
    private boolean exitPrompt = false;
    static Image iconImage;
}
