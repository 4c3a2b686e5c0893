/*
 * Runs a tile-map action role-playing game on an MIDP Canvas, with one game thread driving
 * everything through the byte `state`. The constructor starts run(). Each tick, run() takes at
 * most one key queued by keyPressed, advances the logic for the current state, drops closed menus,
 * repaints, and then waits until paint sets frameSync. startLevel loads a chapter's map through
 * Hero and loadMap, spawns actors from codes in the map layers, and turns the exit tables into
 * tile indexes that moveAlongPath watches; updateWorld, canMove and scrollCamera then move actors
 * and the camera. The equipment slots, box and bag are static byte arrays shown through small row
 * windows, and saveRole and startLevel(true) write and read them, with the hero's stats, in the
 * "ROLE" record store in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static, so every Game instance shares one set of actors, inventories and images;
 * the instance fields hold the map, the camera and the dialog progress.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Opened with MIDlet.platformRequest when the player confirms on the state 98 screen or on the
     * second prompt of state 99; the app quits right after.
     */
    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private int menuMode = 0;  // 说明对话框关闭后返回：2=游戏内菜单，其他=主菜单
    /** 屏幕宽度 */
    int screenWidth = 240;
    /** 屏幕高度 */
    int screenHeight = 320;

    static boolean effectiveHit;
    /**
     * Set when chapter 8 is cleared. While it is true, closing the last page of the state 33
     * dialog calls showResultMessage(-1) instead of returning to play, and that screen wipes the
     * inventories and reloads to the main menu. The state 31 loading pass clears it, and saveRole
     * stores it.
     */
    private static boolean confirmPending;
    // 属性名称：金钱、等级、经验、生命、力量、防御
    static String[] nameText;
    // 各关任务目标
    private static String[] battleMessages;
    /**
     * Indexed by the blocking actor's kind minus 11 when state 34 opens, so kinds 11, 12 and 13
     * pick entries 0, 1 and 2.
     */
    private String[] hintTexts = {"\u597d\u6837\u7684\u56fd\u96c4\u529b\u3002\u4f60\u6709\u4e00\u5929\u4e00\u5b9a\u4f1a\u79f0\u9738\u94c3\u5170\uff01",
        "\u8fd9\u91cc\u662f\u836f\u54c1\u8865\u7ed9\u7684\u5730\u65b9\uff0c\u6b22\u8fce\u6765\u5230\u8fd9\u91cc\uff01",
        "\u8fd9\u91cc\u5df2\u7ecf\u88ab\u56fd\u96c4\u529b\u5360\u9886"};
    /**
     * Rows follow chapter and columns follow questPrompt - 1. Column 0 is shown when a level
     * starts with questPrompt 1, column 1 when all enemies are down (questPrompt 2), and column 2
     * when the hero steps on an exit before that (questPrompt 3). Rows 5 and 6 are empty, and
     * startLevel does not set questPrompt 1 for chapters 5 and 6.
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
    // 对话框逐字显示：当前行已显示字数、当前页首行、页内行偏移
    private int selectedIndex;
    /**
     * Index of the first line of the page being typed. Each page shows two lines, so turning a
     * page adds 2.
     */
    private int battleMode;
    private int pageOffset;
    // 当前页已全部显示
    private boolean dialogOpen = false;
    // 对话框行
    private String[] dialogLines = null;
    /**
     * Becomes true on the first tick with no enemy left. From then on, stepping onto an exit tile
     * loads the linked chapter instead of setting questPrompt 3, and the task page shows the
     * completion text. startLevel clears it when it starts a task, and saveRole stores it.
     */
    private boolean autoMove = false;
    /**
     * Counts cleared tasks. It rises once per clear in chapters 0 to 4 and 7. startLevel compares
     * it with a threshold for each chapter: chapter 1 spawns its enemies only while stage is below
     * 2, and chapter 2 only while it is below 3.
     */
    private int stage = 0;
    /**
     * 0 means no dialog is due, 1 the level's opening text, 2 the clear text and 3 the exit
     * refusal. updateWorld opens state 33 for it and sets it back to 0.
     */
    private static int questPrompt;
    /**
     * Set by every accepted key press; updateWorld opens the questPrompt 1 text only when this is
     * true.
     */
    private static boolean keyPending;
    /**
     * Step used to lay out tiles in drawScrollingMap and in paint's map offset, and loadMap sizes
     * the buffers with << 4. Maps must therefore use 16-pixel tiles for the drawing to line up
     * with tileWidth and tileHeight from the map header.
     */
    private int tileSize = 16;
    static boolean playerHit;
    /**
     * Paint counter for the intro. drawIntroScreen adds one per frame and starts the first level
     * once it passes 780; setState(32) and startLevel reset it.
     */
    private static int animTimer;
    /**
     * Lines of menuTexts[0], wrapped to canvasWidth - 20 during loading and scrolled up in the
     * intro until animTimer reaches 550.
     */
    private static String[] enemyNames;
    /**
     * Lines of menuTexts[1], wrapped the same way and scrolled up in the intro once animTimer
     * passes 570.
     */
    private static String[] itemNames;
    // 游戏背景故事
    private static String[] menuTexts;
    // 按键帮助与关于游戏
    private static String[] helpTexts;  // 帮助/说明文本
    /**
     * Six entries, cycled by left and right in state 4, which draws only the entry under
     * menuCursor. Entry 1 is replaced by emptyRecordText when no save exists, and entry 2 gets
     * onOffText[charIndex] appended.
     */
    private static String[] mainMenuItems;
    private static String emptyRecordText;
    /**
     * Entry 4 replaces the first choice of the state 18 dialog when the cursor is on the box row
     * (slotCursor 4), where that choice puts an item on.
     */
    static String[] equipTypeText;
    static String[] shopText;
    /**
     * Index 1 of each of these pairs is the cancel choice; updateState does nothing for it except
     * return to the page that opened the dialog.
     */
    private static String[] orderText;
    private static String[] orderText1;
    private static String[] orderText2;
    private static String[] orderText3;
    /**
     * Four entries, one per case of the state 11 menu: back to play, help, save, and return to the
     * main menu. drawMenu and the box size computed in state 6 read their widths.
     */
    private static String[] pauseMenuItems;
    /**
     * Indexed by charIndex, so 0 and 1 are its only valid indexes.
     */
    private static String[] onOffText;
    /**
     * Labels for the two lines that head every item dialog built by buildItemDialog.
     */
    private static String[] infoTabText;
    /**
     * Five labels for the equipment dialog. Entries 0 to 2 go with equipStats columns 1 to 3,
     * entry 3 with column 4 and entry 4 with column 6.
     */
    private static String[] bonusLabels;
    /**
     * Entry 0 labels the heal amount (itemStats column 1) of an item with effect 0, and entry 1
     * labels the column 4 value of an item with effect 1.
     */
    private static String[] costLabels;
    /**
     * Column 1 is the name shown when an equipment piece is awarded. Columns 2 and 3 are the two
     * lines under infoTabText in the dialog. Rows line up with equipStats by index.
     */
    static String[][] equipTexts;
    /**
     * Column 0 is the name used in reward messages; columns 1 and 2 are the two lines under
     * infoTabText in the dialog.
     */
    static String[][] itemTexts;
    private static byte[] rewardEquipIds;
    private static byte[] rewardItemIds;
    // 装备数值表
    private static int[][] equipStats;
    // 物品数值表
    private static int[][] itemStats;
    /**
     * 0 puts the cursor in the left panel of states 22 and 23 (the hero's bag or box), and 1 in
     * the right panel (the shop stock).
     */
    static byte activePanel;
    /**
     * flags[0] is set when select is pressed in play while player.action is 1, and flags[1] while
     * it is 2.
     */
    static boolean[] flags;
    // 同一方向键 300 毫秒内连按两次
    static boolean dashing;
    /**
     * 22 for the item shop and 23 for the equipment shop. It decides whether states 24 and 25 sell
     * from and buy into the bag or the box. run resets it to 0 when the board menu is dropped.
     */
    private static byte shopState;
    // 物品对话框关闭后返回的状态
    private static byte returnState;
    /**
     * Drives input, logic and drawing together. Values used here: 0 music prompt, 1 splash, 2
     * title, 3 text page, 4 main menu, 6 play, 8 panel menu, 9 level loading, 11 pause menu, 13
     * defeat, 15 to 21 game menu and its pages, 22 and 23 shops, 24 and 25 sell and buy dialogs,
     * 26 to 29 short messages, 30 task complete, 31 resource loading, 32 intro, 33 and 34 dialogs,
     * 97 to 99 confirmation screens.
     */
    static byte state;
    /**
     * The four held flags are set by the direction keys in state 6 and cleared by keyReleased
     * unless Sprite.rageActive is set.
     */
    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * While true, keyPressed drops keys and run leaves an already queued key waiting. startLevel
     * holds it for the whole load, and the select key in state 15 sets it.
     */
    static boolean busy;
    /**
     * Font.getFont(0, 1, 8) asks for the system face, bold style and small size. Every string is
     * measured and drawn with this font.
     */
    static final Font font;
    static final int fontHeight;
    /**
     * Width of the character given in the static block, used to right-align the second answer on
     * the music prompt.
     */
    private static int charWidth;
    private Thread gameThread;
    /**
     * Minimum length of one tick in milliseconds; run yields until this much time has passed since
     * the tick began.
     */
    private static int tickMillis;
    /**
     * Opened on a pak file by loadPak, and loadMap reads the map bytes from it. startLevel unloads
     * and drops it at its end, so a map can only be read inside that one startLevel call.
     */
    private static Hero mapLoader;
    public static int canvasWidth;    //自身宽、高
    public static int canvasHeight;
    /**
     * Shared source for the random facings of spawned enemies and for reward rolls.
     */
    static Random random;
    static Image shadowImage;
    private static Image backImage;
    private static Image enemyImage;
    private static Image bossImage;
    /**
     * Two frames that alternate every two ticks at the edge of the dialog strip once a page is
     * fully shown.
     */
    private static Image[] arrowFrames;
    private static Image cpImage;
    private static Image[] backgroundImages;
    private static Image[] cursorImages;
    /**
     * Frames of the top-left and top-right HUD panels, drawn over both bars.
     */
    private static Image[] bar;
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
    private static Image loadingImage;
    /**
     * Three panel images from /ui/p0 to /ui/p2. They are passed to every Menu built here and drawn
     * by drawPanel, and clearLevel drops them.
     */
    private static Image[] dialogFrames;
    /**
     * Music setting: 1 on, 0 off. The splash sets it to 0 and the state 0 prompt chooses. run
     * starts the player in state 2 only when it is not 0, saveSettings stores it, and onOffText
     * shows it.
     */
    private static byte charIndex;
    /**
     * Seven frame tiles, loaded one per tick in state 31. Entries 0, 1 and 2 frame the dialog
     * strip of states 33 and 34.
     */
    private static Image[] frameTiles;
    /**
     * [col][row] tile codes from the map file. The absolute value picks the tile image, and 0
     * draws nothing. A back value of 0 or below, or a front value below 0, blocks walking.
     * startLevel also reads some values as spawn codes.
     */
    private byte[][] backLayer;
    private byte[][] frontLayer;
    /**
     * Tile sheet for the current map. Tile id n draws the cell at column (n - 1) % tilesPerRow and
     * row (n - 1) / tilesPerRow of this image.
     */
    private Image backBuffer;
    /**
     * The hero. loadMap puts it in the actor slot at actorCount, which is 0 after clearLevel, and
     * spawnLevelSprites, updateWorld and the attack effects read actors[0] as the hero.
     */
    static Sprite player;
    /**
     * Number of used slots in actors, and the upper bound of every loop over them; clearLevel
     * resets it to 0.
     */
    private static int actorCount;
    /**
     * Upper bound of the used effect slots. Finished effects leave null holes below it, and
     * addSprite fills those before raising it.
     */
    private static int effectCount;
    /**
     * Holds up to 200 actors.
     */
    private static Sprite[] actors;
    /**
     * 90 effect slots, shared by the hero's attacks and the enemies' attacks.
     */
    private static Effect[] effects;
    /**
     * Screen position of the map's top-left corner, so it is 0 or negative. scrollCamera moves it
     * by the hero's step, and isOnScreen uses its absolute value as the visible left edge.
     */
    int offsetX;
    int offsetY;
    /**
     * Map size in tiles, read from the first two header bytes by loadMap.
     */
    int mapCols;
    int mapRows;
    /**
     * Tile size in pixels from the map header; canMove, scrollCamera and spawn placement work in
     * these units.
     */
    private int tileWidth;
    private int tileHeight;
    /**
     * Tiles needed to cover the screen, plus one partly shown tile. With a 240-pixel width and
     * 16-pixel tiles, 240 / 16 = 15 is not 0, so shakeX is 16; 320 / 16 = 20 gives shakeY 21.
     */
    private int shakeX;
    private int shakeY;
    /**
     * cacheNames and bulletFrames form a path-to-image cache of up to cacheSize entries. cacheUsed
     * counts the entries, and getCachedImage appends at that position.
     */
    private static byte cacheUsed;
    private static byte cacheSize;
    private static String[] cacheNames;
    private static Image[] bulletFrames;
    private static byte hudMode;
    /**
     * Variant id of the actor that last blocked the hero, or -1. canMove sets it, the select key
     * in play reads it to choose an action, and state 34 reads it to pick its text.
     */
    private int blockingId;
    /**
     * Set by canMove when the map, not an actor, stopped the step; the enemy code then turns the
     * actor around.
     */
    private boolean blocked;
    /**
     * Set by canMove when a non-hero actor is stopped by actors[0]; the enemy code then calls
     * setState(1) on that actor.
     */
    private boolean autoMoveFlag;
    /**
     * Read position in the map bytes while loadMap decodes them.
     */
    private int readPos;
    // Tile index the player stood on during the last step.
    private int lastStepTile;
    private int entityIdSeq;
    /**
     * Tick counter that run wraps back to 0 after 500 and that setState resets. The timed loading,
     * splash, blinking, enemy cycles and result screens count it.
     */
    private static int frameCount;
    static int frame;
    /**
     * blinkFlag and attackBuffer hold the opening animation of drawPanel. attackBuffer[0] is the
     * panel's half width, attackBuffer[2] its half height, and blinkFlag turns on once both are
     * full. Starting a panel clears them.
     */
    boolean blinkFlag = false;
    private int[] attackBuffer = new int[4];
    /**
     * Set when a reward raises the hero's level. Once true, collectReward restarts
     * player.titleTimer even when the roll gave nothing.
     */
    boolean fireFlag = false;
    /**
     * Saved and loaded with the role record, and set to 0 for a new game.
     */
    private int energy;
    int gold;
    private static boolean dirty;
    private int experience;
    /**
     * Counts updates of kind 23 actors; startLevel sets it to 0.
     */
    private static int actionCounter;
    /**
     * True from tick 25 to tick 35 of every 60-tick cycle while a kind 22 actor is updated.
     */
    boolean chargeFlag = false;
    private boolean helpOpen = false;
    private boolean saveOpen = false;
    private int selectedSlot = 1; // 1..4
    /**
     * Set to 0 when the skill keys 1 and 7 change selectedSlot.
     */
    private static int idleTicks;
    /**
     * enemyMax counts the actors startLevel spawned for the task. updateWorld recomputes
     * enemyCount every tick as enemyMax minus the dead actors, so a clear is detected when it
     * reaches 0.
     */
    private static int enemyCount;
    private static int enemyMax;
    /**
     * Shows the weapon-change banner; paint counts popupTimer and hides the banner after 11
     * frames.
     */
    private boolean popupVisible = false;
    private int animTick = 0;
    private long[] lastPressTimes = new long[4]; // [up, down, left, right]
    private int popupTimer = 0;
    private int menuCursor = 0;   // 主菜单光标：0-开始游戏 1-继续游戏 2/3-说明文本
    /**
     * Stored and restored with the role record.
     */
    private static int bestScore;
    /**
     * Lines for the text page of state 3, the item dialogs and the task page, drawn from
     * dialogIndex on by drawList.
     */
    static String[] dialogLines2;
    /**
     * fontHeight * 5 + 26; buildItemDialog uses it as the text part of the dialog height.
     */
    private static int dialogX;
    /**
     * Size of the current dialog or message box, which paint centres on screen. showResultMessage
     * sizes it to one line of text plus 4 by 8.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Index 0 to 8, shared by questTexts, battleMessages, the four exit tables, animationLinks,
     * frameDurations (through chapter << 1), hitboxTable (through chapter << 2) and the map and
     * pak chosen in startLevel.
     */
    public int chapter;
    /**
     * Progress of startLevel from 0 to 20. drawTitleScreen uncovers canvasHeight / 15 pixels per
     * stage, so the ground is fully shown by stage 15.
     */
    private int loadStage;
    /**
     * For each chapter, two tile pairs {col, row}. startLevel turns heroMoveTable,
     * heroAttackTable, heroJumpTable and heroHurtTable into exit groups 0 to 3 of collisionBoxes.
     * A pair {-1, -1} becomes -1 - mapCols, which no tile index reaches, so it marks an exit that
     * is not used.
     */
    private int[][][] heroMoveTable = new int[][][]{{{29, 22}, {29, 23}}, {{36, 39}, {37, 39}}, {{11, 1}, {12, 1}}, {{0, 31}, {0, 32}}, {{8, 1}, {9, 1}}, {{2, 39}, {3, 39}}, {{6, 38}, {7, 38}}, {{4, 19}, {5, 19}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroAttackTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{35, 39}, {38, 39}}, {{13, 1}, {13, 1}}, {{27, 39}, {28, 39}}, {{10, 1}, {10, 1}}, {{4, 39}, {4, 39}}, {{8, 38}, {8, 38}}, {{19, 3}, {19, 4}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroJumpTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{13, 1}, {14, 1}}, {{16, 19}, {17, 19}}, {{29, 39}, {29, 39}}, {{2, 19}, {3, 19}}, {{20, 19}, {20, 19}}, {{0, 18}, {0, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    private int[][][] heroHurtTable = new int[][][]{{{-1, -1}, {-1, -1}}, {{12, 1}, {15, 1}}, {{18, 19}, {18, 19}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}, {{0, 20}, {0, 20}}, {{-1, -1}, {-1, -1}}, {{-1, -1}, {-1, -1}}};
    /**
     * For each chapter, the chapter that each of the four exit groups leads to, or -1 where that
     * group has no exit. Chapter 1 leads to 2 through groups 0 and 1, and to 0 through groups 2
     * and 3.
     */
    private int[][] animationLinks = new int[][]{{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1}, {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
    private int[][] collisionBoxes;
    /**
     * 36 rows, four per chapter, read at (chapter << 2) + exit group. Each row is the tile {col,
     * row} the hero is centred on in the next chapter. Leaving chapter 1 through group 0 reads row
     * 4, {12, 2}.
     */
    private int[][] hitboxTable = new int[][]{{13, 2}, {-1, -1}, {-1, -1}, {-1, -1}, {12, 2}, {12, 2}, {28, 22}, {28, 22}, {36, 38}, {36, 38}, {1, 31}, {1, 31}, {17, 18}, {9, 2}, {9, 2}, {-1, -1}, {28, 38}, {28, 38}, {3, 38}, {-1, -1}, {2, 18}, {2, 18}, {7, 37}, {-1, -1}, {20, 20}, {20, 20}, {17, 4}, {17, 4}, {11, 5}, {1, 19}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    /**
     * Facing given to the hero after an exit, read at (chapter << 1) + exit group. Leaving chapter
     * 1 through group 0 reads index 2, which holds 2.
     */
    private byte[] frameDurations = new byte[]{2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
    /**
     * Start tile {col, row} that startLevel passes to centerView. New games, loads, the town
     * portal and exits each fill it.
     */
    private int[] frameTimes;
    /**
     * Facing applied to the hero after centerView. It stays 3 until an exit sets it from
     * frameDurations.
     */
    private byte animState;
    // 有待处理的按键
    private boolean keyQueued;
    /**
     * Key code of the last accepted press, with -11 already mapped to -7. Several states overwrite
     * it with mapKeyCode(lastKey) before testing it.
     */
    private int lastKey;
    private Player musicPlayer;
    /**
     * mapBuffer caches the visible tiles, one tile wider and taller than the screen. drawBuffer is
     * a one-tile-high strip used to shift it. loadMap creates both and clearLevel drops them.
     */
    private Image mapBuffer;
    private Image drawBuffer;
    private Graphics mapGraphics;
    private Graphics drawGraphics;
    /**
     * Top-left tile held in mapBuffer. drawScrollingMap compares it with the camera's tile to pick
     * the strip to redraw.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Set by loadMap so that the next paint redraws mapBuffer in full.
     */
    private boolean fullRedraw;
    // 游戏动作码与对应的原始按键码
    private static byte[] gameActionCodes;
    private static byte[] rawKeyCodes;
    /**
     * mainMenu is the state 15 menu built by initSprite. menuA, menuB, bagPanel and helpMenu are
     * its pages for states 16, 17, 19 and 21, and boardMenu backs the shop states 22 and 23.
     */
    private Menu mainMenu;
    private Menu menuA;
    private Menu menuB;
    private Menu bagPanel;            // 背包面板
    private Menu boardMenu;
    private Menu helpMenu;       // 任务说明
    private Menu panelMenu;      // the menu of state 8; null until a line opens one
    private int[] keyCodesA = new int[]{68, 21, 67, 114, 45, 74, 103};
    private int[] keyCodesB = new int[]{18, 48, 83, 46, 145, 145, 145};
    private int buttonWidth = 72;
    private int buttonHeight = 55;
    /**
     * Two stock lists of equipStats rows; loadEquipShopRow adds 1 to each before storing it in
     * shopRow.
     */
    private static byte[][] equipShopIds;
    private static byte[] itemShopIds;
    /**
     * All three inventories store a table row index plus 1, with 0 meaning empty. Equipment and
     * box ids index equipStats, and bag ids index itemStats.
     */
    static byte[] equipped;    // 装备栏（4格）
    static byte[] boxRow;        // 箱子当前显示的格子
    private static byte[] boxItems;        // 箱子全部数据
    static byte[] bagRow;         // 背包当前显示的格子
    private static byte[] bagItems;         // 背包全部数据
    static byte[] shopRow;         // 右侧面板当前显示的格子
    /**
     * Values 0 to 3 select an equipment slot in state 17, and 4 selects the box row beneath them.
     */
    static int slotCursor;
    static int dropIndex; // 箱子光标（0..35）
    /**
     * Index of the first box cell shown in boxRow on the equipment page.
     */
    static int boxTop;
    /**
     * bagTop is the first visible row of the three-wide bag grid of state 19; gridCursor is the
     * absolute bag index, 0 to 35.
     */
    static int bagTop;
    static int gridCursor;
    /**
     * 0 for the action choice and 1 for cancel; left and right set it in the item dialogs.
     */
    private static int choiceIndex;
    /**
     * Left-panel cursor of states 22 and 23, as an absolute index into the bag or box, with
     * cursorY the first visible row of that two-wide grid. cursorAltX and cursorAltY hold the same
     * values for the shop panel.
     */
    static int bagIndex;
    static int cursorY;
    static int cursorAltX;
    static int cursorAltY;
    /**
     * True until the first startLevel, which allocates the row windows (3 box cells, 9 bag cells,
     * 6 shop cells) and, on a new game, empties the inventories.
     */
    private boolean firstInit = true;
    /**
     * First line drawn by drawList; reset to 0 whenever new dialog text is set.
     */
    private int dialogIndex = 0;
    private int cursorOffset = -4;
    /**
     * Set to 1 once paint has run. run waits for it after each repaint and then clears it, so
     * ticks cannot run ahead of painting.
     */
    private static int frameSync;
    /**
     * Cleared by hideNotify, which makes paint draw the pause overlay. The next key press only
     * sets it again and is not queued.
     */
    private boolean running = true;
    /**
     * Whether a "ROLE" record exists, checked at tick 14 of state 31. Continue in the main menu
     * works only when it is true.
     */
    private boolean hasSave = false;
    /**
     * eventCount becomes chapter + 1 after a return scroll opens a portal. hasEvent is true only
     * while the portal's return trip reloads chapter 0, and during that reload startLevel places a
     * portal back next to the start tile.
     */
    private int eventCount;
    private boolean hasEvent;
    /**
     * Full-screen image of states 98 and 99, loaded by setState and dropped when leaving those
     * states.
     */
    private Image lastImage = null;
    /**
     * Second step of the state 99 exit screen. False asks whether to exit; true offers the channel
     * and the two final choices.
     */
    private boolean exitPrompt = false;
    static Image iconImage;

    /**
     * All shared state is static and set up once in this block, so every instance sees the same
     * values.
     */
    static {
        effectiveHit = false;
        confirmPending = false;
        nameText = new String[]{"\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1"};
        battleMessages = new String[]{"\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01", "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01",
                "\u6253\u8d25\u4f0a\u5d0e\u77ac\uff01", "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff01",
                "\u6253\u8d25\u708e\u4e4b\u514b\u5229\u65af\uff01",
                "\u524d\u5f80\u516b\u6b67\u5927\u86c7\u7684\u5de2\u7a74!", "\u627e\u5230\u5927\u86c7!",
                "\u6d88\u706d\u5362\u5361\u5c14!", "\u6d88\u706d\u516b\u6b67\u5927\u86c7!"};
        questPrompt = 0;
        keyPending = false;
        playerHit = false;
        animTimer = 0;
        enemyNames = null;
        itemNames = null;
        menuTexts = new String[]{"\n\u94c3\u5170\u7537\u5b50\u9ad8\u4e2d\u5916\u53f7\u201c\u4e4c\u9e26\u5b66\u6821\u201d\uff0c\u8fd9\u91cc\u805a\u96c6\u7740\u4e00\u7fa4\u597d\u6253\u67b6\u7684\u4e0d\u826f\u5b66\u751f\uff0c\u5b66\u6821\u91cc\u5404\u6d3e\u7eb7\u4e89\u4e0d\u65ad\uff0c\u81f3\u4eca\u5c1a\u672a\u6709\u4eba\u80fd\u79f0\u9738\u94c3\u5170\u3002\u4ece\u672a\u6709\u8fc7\u8d25\u7ee9\u3001\u53f7\u79f0\u53bf\u5185\u6700\u5f3a\u7684\u6797\u7530\u60e0\u662f\u94c3\u5170\u4e8c\u5e74\u7ea7\u7684\u5b66\u751f\uff0c\u4f46\u4ed6\u5bf9\u6d3e\u7cfb\u6597\u4e89\u4e1d\u6beb\u4e0d\u611f\u5174\u8da3\uff0c\u4e5f\u4e0d\u60f3\u5728\u5b66\u6821\u91cc\u79f0\u8001\u5927\u3002\u76ee\u524d\u6821\u5185\u6700\u6709\u52bf\u529b\u7684\u662f\u4e09\u5e74\u7ea7\u5b66\u751f\u82b9\u6cfd\u591a\u6469\u96c4\u7387\u9886\u7684\u82b9\u6cfd\u519b\u56e2\u3002\u82b9\u6cfd\u53f7\u79f0\u201c\u767e\u517d\u4e4b\u738b\u201d\uff0c\u4ed6\u975e\u5e38\u80fd\u6253\uff0c\u5728\u5144\u5f1f\u4eec\u4e2d\u7684\u5a01\u671b\u4e5f\u5f88\u9ad8\u3002\u82b9\u6cfd\u9ebe\u4e0b\u4ee5\u5bc6\u53cb\u8fb0\u5ddd\u65f6\u751f\u4e3a\u9996\uff0c\u805a\u96c6\u4e86\u4e00\u6279\u5b9e\u529b\u597d\u624b\u3002\u5b66\u6821\u91cc\u8fd8\u5b58\u5728\u7740\u4e0e\u82b9\u6cfd\u9488\u950b\u76f8\u5bf9\u7684\u5176\u5b83\u52bf\u529b\u3002\u6bd4\u5982\u4e09\u5e74\u7ea7\u7684\u4f0a\u5d0e\u77ac\u548c\u7267\u6fd1\u9686\u53f2\u7b49\u4eba\u3001\u540c\u6837\u4e09\u5e74\u7ea7\u7684\u51f6\u6076\u53cc\u80de\u80ce\u4e09\u4e0a\u5144\u5f1f\u4fe9\u3001\u6469\u6258\u961f\u201c\u6b66\u88c5\u6218\u7ebf\u201d\u56db\u5929\u738b\u4e4b\u4e00\u7684\u962a\u4e1c\u79c0\u4eba\u96c6\u56e2\u3001\u4ee5\u53ca\u76f8\u5f53\u523a\u5934\u7684\u4e00\u5e74\u7ea7\u4e09\u4eba\u7ec4\u6850\u5c9b\u5e7f\u6d77\u3001\u672c\u57ce\u4fca\u660e\u548c\u6749\u539f\u8bda\u3002\n",
                "\u5728\u7fa4\u96c4\u5272\u636e\u7684\u94c3\u5170\u9ad8\u4e2d\uff0c\u7a81\u7136\u6765\u4e86\u4e00\u4e2a\u4e09\u5e74\u7ea7\u8f6c\u6821\u751f\u56fd\u96c4\u529b\uff08\u4e3b\u89d2\uff09\u3002\u4ed6\u4e0d\u559c\u6b22\u6210\u7fa4\u7ed3\u961f\uff0c\u7d20\u6765\u72ec\u6765\u72ec\u5f80\u3002\u56fd\u96c4\u529b\u548c\u94c3\u5170\u6bd5\u4e1a\u7684\u9ed1\u9053\u6df7\u6df7\u7247\u6850\u62f3\u5076\u7136\u76f8\u8bc6\uff0c\u6210\u4e86\u597d\u670b\u53cb\u3002\u7247\u6850\u5e0c\u671b\u56fd\u96c4\u529b\u80fd\u5b8c\u6210\u81ea\u5df1\u6ca1\u80fd\u5b8c\u6210\u7684\u68a6\u60f3\u2014\u2014\u79f0\u9738\u94c3\u5170\u3002"};
        helpTexts = new String[]{"\n\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\n5\u952e\uff1a\u780d\u6740\n*\u952e\uff1a\u5207\u6362\u6b66\u5668\n",
                "\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1:\n000-00000000\nsupport@studio.example"};
        mainMenuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9",
                "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};
        emptyRecordText = "\u6ca1\u6709\u8bb0\u5f55";
        String[] switchText = {"\u72b6\u6001", "\u88c5\u5907", "\u7269\u54c1", "\u6280\u80fd"};
        equipTypeText = new String[]{"\u9888\u94fe", "\u811a\u90e8", "\u80f8\u7532", "\u624b\u6307", "\u88c5\u5907"};
        shopText = new String[]{"\u7269\u54c1\u5e97\u94fa", "\u88c5\u5907\u5e97\u94fa"};
        orderText = new String[]{"\u4e70\u8fdb", "\u53d6\u6d88"};
        orderText1 = new String[]{"\u5356\u51fa", "\u53d6\u6d88"};
        orderText2 = new String[]{"\u4f7f\u7528", "\u53d6\u6d88"};
        orderText3 = new String[]{"\u5378\u4e0b", "\u53d6\u6d88"};
        pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u4fdd\u5b58\u6e38\u620f",
                "\u9000\u51fa\u6e38\u620f"};
        onOffText = new String[]{"\u5173", "\u5f00"};
        infoTabText = new String[]{"\u5c5e\u6027", "\u8bf4\u660e"};
        bonusLabels = new String[]{"\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b\u63d0\u5347",
                "\u9700\u8981\u7b49\u7ea7"};
        costLabels = new String[]{"\u8840", "\u5185\u529b"};
        String[] tutorialInfo = {"\u4f60\u662f\u7b2c\u4e00\u6b21\u6765\u5230\u8fd9\u91cc\u5427\uff01\u5728\u53bb\u505a\u4efb\u52a1\u4e4b\u524d\uff0c\u5148\u505a\u4e00\u4e0b\u7ec3\u4e60\u5427\uff01\u9762\u671d\u5357\u65b9\uff0c\u7136\u540e\u8fde\u7eed3\u6b21\u63095\u952e\u53ef\u4ee5\u53d1\u52a8\u8fde\u51fb\uff01",
                "\u5f88\u597d\uff01\u63a5\u4e0b\u6765\u63091\u62167\u952e\u53ef\u4ee5\u9009\u62e9\u6280\u80fd\u9b54\u6cd5\uff0c\u9009\u62e9\u540e\u63090\u952e\u53d1\u52a8\u9b54\u6cd5",
                "\u5f88\u597d\uff01\u63a5\u4e0b\u6765\u6309\u4f4f5\u952e\uff0c\u5f53\u80fd\u91cf\u69fd\u6ee1\u7684\u65f6\u5019\u677e\u5f00\uff0c\u5c31\u4f1a\u53d1\u52a8\u8865\u51b2\u9b54\u6cd5\u503c\u6280\u80fd",
                "\u5f88\u597d\uff01\u53bb\u627e\u5c06\u519b\u5b8c\u6210\u4f60\u7684\u4efb\u52a1\u5427!\u4ed6\u5c31\u5728\u6211\u897f\u9762\uff01",
                "\u5f88\u597d\uff01\u53bb\u627e\u5c06\u519b\u5b8c\u6210\u4f60\u7684\u4efb\u52a1\u5427!\u4ed6\u5c31\u5728\u6211\u897f\u9762\uff01"};
        String[] goodHeroInfo = {"\u770b\u770b\u6211\u7684\u4e1c\u897f\u5427\uff01\u80fd\u7ed9\u4f60\u5e26\u6765\u60f3\u4e0d\u5230\u7684\u60ca\u559c",
                "\u57ce\u5916\u6709\u8bb8\u591a\u4f20\u8bf4\u7684\u602a\u7269,\u65e2\u6709\u7269\u7406\u653b\u51fb\u7684\uff0c\u4e5f\u6709\u9b54\u6cd5\u653b\u51fb\u7684\uff0c\u5bf9\u4ed8\u4ed6\u4eec\u8981\u7528\u76f8\u5e94\u7684\u529e\u6cd5\uff01\uff01",
                "\u4f60\u5df2\u7ecf\u9886\u5b8c\u4efb\u52a1\u4e86\u5417\uff1f\u8d76\u5feb\u884c\u52a8\u5427\uff01\uff01",
                "\u6709\u4ec0\u4e48\u9700\u8981\uff1f\u8981\u4e70\u4ec0\u4e48\u5bf9\u6211\u8bf4\u5427\uff01\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u662f\u6700\u597d\u7684\uff01"};
        String[] guardHeroInfo = {"\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\u3002\u4f60\u8fd8\u6ca1\u6709\u63a5\u5230\u4efb\u52a1\uff0c\u6211\u4e0d\u80fd\u8ba9\u4f60\u8fc7\u53bb\uff01",
                "\u5728\u5927\u575f\u5893\u7684\u6b63\u524d\u65b9\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u5f00\u542f\u575f\u5893\u673a\u5173\uff0c\u8fd9\u6837\u624d\u80fd\u901a\u8fc7\u673a\u5173\u5bc6\u5e03\u7684\u575f\u573a\uff01\u6ce8\u610f\uff01\u5728\u575f\u573a\u91cc\u4fdd\u5b58\u540e\u518d\u8bfb\u6863\u4f1a\u88ab\u9001\u56de\u5165\u53e3\u7684\uff01",
                "\u5728\u5de8\u77f3\u6b63\u524d\u65b9\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u4f7f\u4ed6\u79fb\u52a8\uff0c\u8fd9\u6837\u624d\u80fd\u987a\u5229\u7684\u901a\u8fc7\u8ff7\u5bab\uff01\u6ce8\u610f\uff01\u5728\u8fd9\u4e2a\u8ff7\u5bab\u91cc\u4fdd\u5b58\u540e\u518d\u8bfb\u6863\u4f1a\u88ab\u9001\u56de\u5165\u53e3\u7684\uff01",
                "\u8d70\u4e0a\u95ea\u70c1\u7684\u5706\u76d8\uff0c\u5c31\u80fd\u5c06\u4f60\u4f20\u9001\u5230\u4e0b\u4e00\u4e2a\u5730\u70b9\uff0c\u76f4\u5230\u8d70\u51fa\u8ff7\u5bab\uff01",
                "\u4f60\u597d\uff01\u6211\u5c31\u662f\u536b\u5175\u7edf\u9886\u3002\u6765\u5230\u8fd9\u91cc\u5f88\u4e0d\u5bb9\u6613\u5427\uff01\u6211\u7684\u4efb\u52a1\u4e5f\u5b8c\u6210\u4e86\uff0c\u53ef\u4ee5\u56de\u53bb\u4e86\uff01"};
        String[] eventInfo = {"",
                "\u57ce\u5916\u5357\u65b9\u7684\u575f\u573a\u6700\u8fd1\u6709\u5f02\u5e38\u60c5\u51b5\u53d1\u751f\uff01\u597d\u50cf\u5e7d\u7075\u53c8\u590d\u6d3b\u4e86\uff01\u4e3a\u4e86\u57ce\u9547\u7684\u5b89\u5168\u53bb\u6d88\u706d\u4ed6\u4eec\u5427\uff01",
                "\u57ce\u5916\u5317\u65b9\u795e\u575b\u597d\u50cf\u53c8\u6709\u602a\u7269\u51fa\u6ca1\uff0c\u53bb\u6d88\u706d\u5b83\u4eec\uff01",
                "\u6211\u4eec\u7684\u536b\u5175\u7edf\u9886\u53bb\u4e86\u57ce\u5916\u4e1c\u65b9\uff0c\u53ea\u6709\u5c06\u4ed6\u627e\u56de\u624d\u80fd\u5b8c\u6210\u6700\u540e\u7684\u4efb\u52a1",
                "\u536b\u5175\u7edf\u9886\u5df2\u7ecf\u56de\u6765\u4e86\uff0c\u53bb\u57ce\u5916\u897f\u65b9\u5b8c\u6210\u6700\u540e\u7684\u4efb\u52a1\uff0c\u8ba9\u57ce\u9547\u6062\u590d\u4ee5\u524d\u7684\u6837\u5b50\u5427\uff01"};
        String[] itemTitle = {"ID", "\u9053\u5177\u540d\u5b57", "\u751f\u547d", "\u529b\u91cf", "\u9632\u5fa1",
                "\u5185\u529b", "\u4f69\u5e26\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0"};
        equipTexts = new String[][]{{"0", "\u4f5b\u73e0 ", "\u9888\u94fe",
                "\u542c\u8bf4\u80fd\u4fdd\u547d\uff0c\u4fe1\u5219\u6709\u4e0d\u4fe1\u5219\u6ca1\u6709"},
                {"1", "\u743c\u52fe\u7389\u9879\u94fe ", "\u9888\u94fe",
                "\u70ed\u8840\u9ad8\u6821\u5e7f\u53d7\u6b22\u8fce\u7684\u88c5\u9970"},
                {"2", "\u516b\u54ab\u955c ", "\u9888\u94fe",
                "\u795e\u4e50\u4e00\u65cf\u5b88\u62a4\u7684\u4e09\u795e\u5668\u3002"},
                {"3", "\u767d\u5e03\u978b", "\u6218\u9774",
                "\u5b66\u6821\u53d1\u7684\u978b\u5b50\uff0c\u9632\u5fa1\u529b\u666e\u901a\u3002"},
                {"4", "\u5e06\u5e03\u978b", "\u6218\u9774",
                "\u5bbd\u5a01\uff0c\u80fd\u627f\u53d7\u8f83\u9ad8\u7684\u653b\u51fb\u3002"},
                {"5", "\u8fd0\u52a8\u978b", "\u6218\u9774",
                "\u8010\u5ba2\uff0c\u5177\u6709\u5f88\u5f3a\u7684\u9632\u5fa1\u529b\u3002"},
                {"6", "\u76ae\u978b", "\u6218\u9774",
                "\u725b\u76ae\u978b,\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u636e\u4f20\u8bf4\u8fd8\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6218\u6597\u529b\u7684\u6548\u679c\u3002"},
                {"7", "\u9ed1\u76ae\u978b", "\u6218\u9774",
                "\u795e\u5668\uff0c\u6cd5\u56fd\u8001\u4eba\u5934\u3002\u5a01\u529b\u65e0\u7a77\u3002"},
                {"8", "\u6821\u670d", "\u80f8\u7532",
                "\u5b66\u6821\u53d1\u7684\u5916\u5957\uff0c\u9632\u5fa1\u529b\u666e\u901a\u3002"},
                {"9", "\u9ad8\u7ea7\u6821\u670d", "\u80f8\u7532",
                "\u4e0d\u826f\u5c11\u5e74\u800d\u5e05\u65f6\u7a7f\u7684\u8863\u670d"},
                {"10", "00\u6b3e\u98ce\u8863", "\u80f8\u7532",
                "\u9632\u5fa1\u529b\u589e\u52a0\u7684\u65b0\u6b3e\u5916\u5957\uff0c\u6253\u9020\u6781\u5176\u56f0\u96be\uff0c\u4f46\u5177\u6709\u5f88\u5f3a\u7684\u9632\u5fa1\u529b\u3002"},
                {"11", "\u76ae\u8863", "\u80f8\u7532",
                "\u9632\u5fa1\u529b\u589e\u52a0\u7684\u76ae\u8863,\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u636e\u4f20\u8bf4\u8fd8\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6218\u6597\u529b\u7684\u6548\u679c\u3002"},
                {"12", "MI2\u5916\u8863", "\u80f8\u7532",
                "\u795e\u5668\uff0c\u9ad8\u79d1\u6280\u6750\u8d28\u7684\u5916\u5957\u3002\u5a01\u529b\u65e0\u7a77\u3002"},
                {"13", "\u62a4\u624b\u7ef7\u5e26 ", "\u6212\u6307", "\u70ed\u8840\u9ad8\u6821\u7684\u8c61\u5f81"},
                {"14", "\u8d85\u7ea7\u624b\u5957 ", "\u6212\u6307",
                "\u5bb6\u65cf\u4f20\u7684\u624b\u5957\uff0c\u5341\u5206\u540d\u8d35\uff0c\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c14\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
                {"15", "\u8d85\u7ea7\u4e4b\u5251 ", "\u6212\u6307",
                "\u5b88\u62a4\u7684\u4e09\u795e\u5668\uff0c\u80fd\u4f7f\u4eba\u7cbe\u795e\u632f\u594b\uff0c\u63d0\u9ad8\u653b\u51fb\u529b\u3002"}};
        itemTexts = new String[][]{{"\u5c0f\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u80fd\u8fc5\u901f\u6062\u590d\u4f53\u529b\u3002"},
                {"\u4e2d\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u8fc5\u901f\u6062\u590d\u4f53\u529b\uff0c\u6548\u679c\u6bd4\u5c0f\u8840\u74f6\u66f4\u52a0\u660e\u663e\u3002"},
                {"\u5927\u8840\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u5f3a\u529b\u6062\u590d\u4f53\u529b\u836f\u6c34\uff0c\u6548\u679c\u6700\u597d\u7684\u836f\u54c1\u3002"},
                {"\u56de\u7a0b\u5377", "\u4f7f\u7528\u7269\u54c1",
                "\u53ef\u4ee5\u53ec\u5524\u4e00\u9053\u65f6\u7a7a\u4e4b\u95e8\uff0c\u5f80\u8fd4\u4e8e\u6218\u573a\u4e0e\u57ce\u5e02\u4e4b\u95f4\u3002"},
                {"\u5c0f\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1", "\u80fd\u8fc5\u901f\u6062\u590d\u6cd5\u529b\u3002"},
                {"\u4e2d\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u6cd5\u529b\uff0c\u6548\u679c\u6bd4\u5c0f\u74f6\u66f4\u597d\u3002"},
                {"\u5927\u84dd\u74f6", "\u4f7f\u7528\u7269\u54c1",
                "\u5f3a\u529b\u6062\u590d\u6cd5\u529b\u836f\u6c34\uff0c\u6548\u679c\u6700\u597d\u7684\u836f\u54c1\u3002"}};
        // Row indexes into the equipment tables, at most 13, so equipStats and equipTexts must
        // keep at least 14 rows.
        rewardEquipIds = new byte[]{0, 1, 3, 4, 8, 9, 10, 13};
        // Row indexes into the item tables, at most 5, which stays within the 7 rows of itemTexts
        // and itemStats.
        rewardItemIds = new byte[]{0, 1, 1, 4, 5};
        // Column 0 is the slot (0 to 3) the item fills, columns 1 to 3 are the bonuses
        // applyItemStats adds, column 4 is a further shown value, column 5 is the price and column
        // 6 is the level needed to wear it. Row 2, {0, 0, 0, 20, 0, 80, 10}, costs 80 and needs
        // level 10.
        equipStats = new int[][]{{0, 0, 0, 20, 0, 10, 0}, {0, 0, 0, 20, 0, 30, 2}, {0, 0, 0, 20, 0, 80, 10},
                {1, 0, 0, 20, 0, 10, 0}, {1, 0, 0, 35, 0, 20, 4}, {1, 0, 0, 40, 0, 40, 6}, {1, 0, 0, 60, 0, 80, 12},
                {1, 0, 0, 80, 0, 130, 30}, {2, 0, 0, 20, 0, 10, 0}, {2, 0, 0, 35, 0, 20, 4}, {2, 0, 0, 60, 0, 80, 12},
                {2, 0, 0, 80, 0, 130, 30}, {3, 0, 0, 20, 0, 20, 0}, {3, 0, 0, 20, 0, 50, 7}, {3, 0, 0, 20, 0, 90, 13}};
        // 7 rows, one per entry of itemTexts and in the same order. The first value is 0 in every
        // row except row 3, where it is 3.
        itemStats = new int[][]{{0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}, {3, 0, 0, 0, 0, 20},
                {0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}};
        flags = new boolean[2];
        dashing = false;
        font = Font.getFont(0, 1, 8);
        fontHeight = font.getHeight();
        charWidth = font.charWidth('\u53e3');
        random = new Random();
        backImage = null;
        enemyImage = null;
        bossImage = null;
        arrowFrames = null;
        cloudImage = null;
        groundTile = null;
        loadingImage = null;
        charIndex = 1;
        actors = new Sprite[200];
        effects = new Effect[90];
        cacheSize = 30;
        cacheNames = new String[30];
        bulletFrames = new Image[cacheSize];
        hudMode = 30;
        dirty = false;
        idleTicks = 0;
        dialogX = fontHeight * 5 + 26;
        gameActionCodes = new byte[]{1, 6, 2, 5, 20, 22, 21};
        rawKeyCodes = new byte[]{-1, -2, -3, -4, -5, -6, -7};
        equipShopIds = new byte[][]{{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
        // Identity for every index except 3, which maps to 2, so itemShopIds[3] and itemShopIds[2] both
        // give 2. The array has 7 entries, one per row of itemStats and itemTexts, so indexes run 0
        // to 6.
        itemShopIds = new byte[]{0, 1, 2, 2, 4, 5, 6};
        frameSync = 0;
    }

	/**
	 * Reads the two ints of a "kof97" record and discards them, fixes the canvas at 240 by 320,
	 * allocates empty inventories, enters state 1 and starts the game thread. setState(1) runs
	 * before the thread starts, so the first tick already sees the splash state.
	 */
	public Game() {
        RecordStore rs = null;
        try {
            // The store is created if missing. A failure only prints a message, and closeStore
            // runs either way.
            rs = RecordStore.openRecordStore("kof97", true);
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                dis.readInt();
                dis.readInt();
                dis.close();
                bais.close();
            }
        } catch (Exception e) {
        	System.out.println("Can't load Role RMS");
        } finally {
            closeStore(rs);
        }
        
        setFullScreenMode(true);
        canvasWidth = 240;
        canvasHeight = 320;
        // Default start tile (16, 14). A new game, a load or an exit overwrites it before a map is
        // placed.
        frameTimes = new int[2];

        frameTimes[0] = 16;
        frameTimes[1] = 14;

        animState = 3;
        equipped = new byte[4];
		boxItems = new byte[36];
		bagItems = new byte[36];
		
      setState((byte)1);
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }

        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        
        tickMillis = 80;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

	
    protected final void showNotify() {
    	
    }

  /**
   * Clearing running makes paint overlay the pause text. Passing lastKey to keyReleased drops the
   * held direction flags (unless rageActive), so the hero does not keep walking on return.
   */
  protected final void hideNotify() {
	  running = false;
	this.keyReleased(lastKey);
	
  }

    /**
     * Stops the player only when its state is 400, Player.STARTED. It is then deallocated, closed
     * and cleared whether or not it was playing, so the next use needs a new Player.
     */
    public final void stopMusic() {
    if (this.musicPlayer != null) {
            try {
                if (this.musicPlayer.getState() == 400) {
                    this.musicPlayer.stop();
                }
            } catch (Exception e) {
               
            }
            this.musicPlayer.deallocate();
            this.musicPlayer.close();
            this.musicPlayer = null;  
        }
    }

    
    /**
     * Stores charIndex as a one-byte record in "SND", updating record 1 when the store already has
     * a record and adding one otherwise. Errors are dropped.
     */
    public static void saveSettings() {
		byte[] data;
		(data = new byte[1])[0] = charIndex;

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SND", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

		} catch (Exception e) {
		} finally {
			closeStore(rs);
		}
	}

    /**
     * Enters a state and restarts frameCount, which the timed states count from. Some states load
     * their data here: 31 its loading images, 33 the quest text for chapter and questPrompt, 34
     * the hint for the blocking actor, 98 and 99 their image. Code that assigns state directly
     * skips both steps.
     */
    private void setState(byte newState) {
		state = newState;
		frameCount = 0;
		switch (state) {
		// The music prompt follows the splash, so the loading images are dropped here; state 31
		// reloads them only when they are missing.
		case 0:
			cloudImage = null;
			groundTile = null;
			loadingImage = null;
			break;
		case 31:
			if (cloudImage == null) {
				cloudImage = loadImage("/loadIcon.png");
			}

			if (groundTile == null) {
				groundTile = loadImage("/loadIcon2.png");
			}

			if (loadingImage == null) {
				loadingImage = loadImage("/load.png");
			}
			break;
		case 32:
			animTimer = 0;
			break;
		case 33:
			// questPrompt must be at least 1 when entering state 33, or the index becomes -1.
			dialogLines = wrapText(questTexts[chapter][questPrompt - 1], canvasWidth - 50);
			System.out.println("keyIndex = " + chapter);
			System.out.println("fstate = " + (questPrompt - 1));
			// Starts the typewriter at the first line of the first page, with nothing shown yet.
			pageOffset = 0;
			battleMode = 0;
			selectedIndex = 0;
			dialogOpen = false;
			break;
		case 34:
			// blockingId must name a live actor here, because findEntityById returns null for an
			// unknown id.
			Sprite entity = findEntityById(blockingId);
			dialogLines = wrapText(hintTexts[entity.kind - 11], canvasWidth - 50);
			pageOffset = 0;
			battleMode = 0;
			selectedIndex = 0;
			dialogOpen = false;
			break;
		case 98:
		case 99:
			this.lastImage = loadImage("/last.png");
		}

	}

	/**
	 * Runs the two-step exit screen of state 99. On the first step, left soft (-6) moves to the
	 * second prompt and right soft (-7) goes back to the main menu. On the second step, left soft
	 * opens serverUrl and then quits, and right soft quits.
	 */
	private void handleEndScreenKey(int key) {
		if (this.exitPrompt) {
			if (key == -6) {
				try {
	                ((MIDlet) iApp.midlet).platformRequest(serverUrl);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            iApp.quit();
			}

	        if (key == -7) {
	        	lastImage = null;
	        	iApp.quit();
	        	return;
	        }
		} else {
		if (key == -6) {
			this.exitPrompt = true;
			return;
		}

		if (key == -7) {
			lastImage = null;
			setState((byte)4);
		}
		}
	}

	/**
	 * Runs the one-step screen of state 98: left soft opens serverUrl and quits, and right soft
	 * returns to the main menu.
	 */
	private void handleEndLinkKey(int key) {
		if (key == -6) {
			try {
				((MIDlet) iApp.midlet).platformRequest(serverUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			iApp.quit();
		}

		if (key == -7) {
			lastImage = null;
			setState((byte)4);
		}
	}

	/**
	 * One tick of play. It opens any due quest dialog, moves the hero from the held direction
	 * flags, counts the dead against enemyMax, resolves effect hits, steers enemies toward the
	 * hero and retires finished effects.
	 */
	private void updateWorld() {
		// setState must run before questPrompt is cleared, because state 33 reads
		// questTexts[chapter][questPrompt - 1]; questPrompt is 1 here.
		if(keyPending && questPrompt==1) {
			setState((byte)33);
			questPrompt=0;
		}
		// The clear text of chapter 8 also arms confirmPending, so closing that dialog ends the
		// game.
		if(questPrompt==2) {
			setState((byte)33);
			questPrompt=0;
			if(chapter==8) confirmPending =true;
		}
		// questPrompt 3 comes from moveAlongPath when the hero reaches an exit before the task is
		// done.
		if(questPrompt==3) {
			setState((byte)33);
			questPrompt=0;
		}
		// Input priority is upHeld, then down, then left, then right. With none of these
		// held, the player is woken.
		if (upHeld) {
			if (dashing) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(1, 2);
				} else {
					moveAlongPath(2, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+4,
							actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(2, 1);
		} else if (downHeld) {
			if (dashing) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(2, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+4,
							actors[0].posY + 30, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(1, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+3,
							actors[0].posY - 4, 0, 0, 1, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(1, 1);
		} else if (leftHeld) {
			if (dashing) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(3, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX-6,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(4, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+13,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			} 
			moveAlongPath(4, 1);
		} else if (rightHeld) {
			if (dashing) {
				if (Sprite.phase == 2 && player.action == 3) {
					moveAlongPath(4, 2);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX+13,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				} else {
					moveAlongPath(3, 1);
					addSprite(new Effect(-1, player.icon, 3, actors[0].posX-6,
							actors[0].posY + 22, 0, 0, 2, 0, (byte) 1, (byte) 0));
				}
			}
			moveAlongPath(3, 1);
		} else {
			player.wake();
		}

		// Rebuilt from enemyMax every tick, so each dead actor seen in the loop lowers it once per
		// tick and never more.
		enemyCount = enemyMax;
		for (int i1 = 0; i1 < actorCount; i1++) {
			// In chapters 0 to 4 and 7, a clear sets questPrompt 2 and advances stage. Chapters 5
			// and 6 are not counted by either branch.
			if (chapter < 5 || chapter == 7) {
				if (actors[i1].dead) {
					--enemyCount;
				}

				// The autoMove guard makes the clear trigger, and the stage increment, happen
				// once rather than every frame.
				if (enemyCount == 0 && !autoMove) {
					questPrompt = 2;
					autoMove = true;
					++stage;
				}
			}
			// Chapter 8 clears the same way but does not add to stage.
			if(chapter == 8) {
				if (actors[i1].dead) {
					--enemyCount;
				}

				if (enemyCount == 0 && !autoMove) {
					questPrompt = 2;
					autoMove = true;
				}
			}
			// Only live actors inside the view take hits or act.
			if (!actors[i1].dead && this.isOnScreen(actors[i1])) {
				if (actors[i1].kind >0) {
					for (int p = 0; p < effectCount; p++) {
						if (effects[p] != null) {
							// Whether an effect deals full damage depends on the weapon phase:
							// phase 0 against kinds 2 and 3, phase 1 against kinds 1 and 5, phase
							// 2 against kinds 4 and 6, and any phase except 2 against kinds 7 to
							// 10. A kind 5 actor hit in phase 0 goes to hitResistant.
							if (((Sprite.phase == 0)
									&& (actors[i1].kind == 2 || actors[i1].kind == 3))
									|| ((Sprite.phase == 1)
											&& ((actors[i1].kind == 1) || (actors[i1].kind == 5)))
									|| (Sprite.phase == 2
											&& ((actors[i1].kind == 4) || (actors[i1].kind == 6)))
									|| (Sprite.phase != 2
											&& ((actors[i1].kind == 7) || (actors[i1].kind == 8) || (actors[i1].kind == 9)  || (actors[i1].kind == 10)))) {
								effects[p].hitVulnerable(actors[i1]);
							} else {
								effects[p].hitResistant(actors[i1]);
							}
						}
					}
				}

				// Kind 0 actors only block effects, through hitObstacle.
				if (actors[i1].kind == 0) {
					for (int p = 0; p < effectCount; p++) {
						if (effects[p] != null) {
							effects[p].hitObstacle(actors[i1]);
						}
					}
				}
				
				// Enemy kinds 1 to 10 and 17 act on even ticks, with dx and dy as tile distances
				// to the hero. In the first 10 ticks of each 20 they line up horizontally first;
				// in the other 10, vertically. They attack when within one tile along that axis on
				// ticks divisible by 8. An actor 2 tiles away horizontally turns toward the hero
				// but does not attack.
				if (actors[i1].kind != 0 && (actors[i1].kind < 11 || actors[i1].kind == 17) && (frameCount % 2) == 0) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						
						int dx = Math.abs(s.posX -player.posX)/tileWidth;
						int dy = Math.abs(s.posY-player.posY)/tileHeight;
						if(frameCount%20<10) {
							if(dx<=3&&dx>=0) {
								if(s.posX>player.posX) {
									s.setFacing(3);
									if(dx<=1&&dx>=0&&frameCount%8==0){
										
										// Rows are x offset, y offset, then the two values Effect
										// receives after the position, indexed by facing - 1.
										// Facing 3 gives x - 18, y + 10, then -1 and 0.
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										// The attacker's interval goes into the Effect together
										// with the hero's first sharp frame.
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								} else if(s.posX<player.posX) {
									s.setFacing(4);
									if(dx<=1&&dx>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								}
							} else if(dx==0&&dy<=3&&dy>=0) {
								if(s.posY>player.posY) {
									s.setFacing(1);
								} else if(s.posY<player.posY) {
									s.setFacing(2);
								}
							}
						} else {
							if(dy<=3&&dy>=0) {
								if(s.posY>player.posY) {
									s.setFacing(1);
									if(dy<=1&&dy>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								} else if(s.posY<player.posY) {
									s.setFacing(2);
									if(dy<=1&&dy>=0&&frameCount%8==0){
										
										int[][] data = new int[][] { { 0, 0, -18, 0 }, { -10, 5, 10, 10 }, { 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
										int icon = s.interval;
										addSprite(new Effect(10, player.sharpFrames[0], 1, s.posX
												+ data[0][s.facing - 1], s.posY + data[1][s.facing - 1],
												data[2][s.facing - 1], data[3][s.facing - 1], 1, icon,
												(byte) 1, (byte) 1, s.facing));
									}
								}
							} else if(dy==0&&dx<=3&&dx>=0) {
								if(s.posX>player.posX) {
									s.setFacing(3);
								} else if(s.posX<player.posX) {
									s.setFacing(4);
								}
							}
						}
						// A step the map refuses turns the actor to the opposite facing. A step
						// the hero blocks calls setState(1) on the actor. A free step moves it by
						// its step.
						if (!g.canMove(s)) {
							int d = 1;
							if (g.blocked) {
								// turn to the opposite facing
								switch (s.facing) {
								case 1:
									d = 2;
									break;
								case 2:
									d = 1;
									break;
								case 3:
									d = 4;
									break;
								case 4:
									d = 3;
								}

								turnEntity(s, (byte) d);
							} else if (g.autoMoveFlag) {
								s.setState((byte) 1);
							}
						} else {
							stepEntity(s);
						}
					}
				}
				// Kind 21 measures from a point 20 pixels right of and 10 below its position, and
				// cycles every 60 ticks: horizontal first for ticks 0 to 34, vertical first for
				// ticks 35 to 59. This block only turns and walks it and adds no attack effect.
				if(actors[i1].kind == 21 ) {
					Sprite s = actors[i1];
					Game g = this;
					int dx=0,dy=0;
					if(!s.dead) {
						if(s.kind>20) {
							dx = Math.abs(s.posX + 20 -player.posX)/tileWidth;
							dy = Math.abs(s.posY+10-player.posY)/tileHeight;
						}
						if(frameCount%60<35) {
							if(dx<=3&&dx>=0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} else if(dx==0&&dy<=3&&dy>=0) {
								if(s.posY + 10>player.posY) {
									s.setFacing(1);
								} else if(s.posY + 10<player.posY) {
									s.setFacing(2);
								}
							}
						} 
						if(frameCount%60>=35){
							if(dy<=3&&dy>=0) {
								if(s.posY+10>player.posY) {
									s.setFacing(1);
								} else if(s.posY+10<player.posY) {
									s.setFacing(2);
								}
							} else if(dy==0&&dx<=3&&dx>=0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							}
						}
							
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
						}
					}
				
				// Kind 22 faces the hero horizontally in ticks 0 to 24 of each 60 when within 4
				// tiles, raises chargeFlag in ticks 25 to 35, and turns vertically after tick 35
				// when within 4 tiles.
				if(actors[i1].kind == 22 ) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						
						int dx = Math.abs(s.posX + 20 -player.posX)/tileWidth;
						int dy = Math.abs(s.posY+30-player.posY)/tileHeight;
						if(frameCount%60<25&&dx<=4&&dx>=0) {
							
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} if(frameCount%60>=25&&frameCount%60<=35){
							chargeFlag=true;
							} if (frameCount%60>35){
								chargeFlag=false;
								if(dy<=4&&dy>=0) {
									if(s.posY+30>player.posY) {
										s.setFacing(1);
									} else if(s.posY+30<player.posY) {
										s.setFacing(2);
									}
								}
							}
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
							}
						}
				// Kind 23 uses a 30-tick cycle and a 4-tile range, and ignores a distance of 0
				// along the axis it tests. Each update also counts actionCounter.
				if(actors[i1].kind == 23 ) {
					Sprite s = actors[i1];
					Game g = this;
					if(!s.dead) {
						actionCounter+=1;
						int dx = Math.abs(s.posX + 20-player.posX)/tileWidth;
						int dy = Math.abs(s.posY+25-player.posY)/tileHeight;
						if(frameCount%30<=14) {
							if(dx<=4&&dx>0) {
								if(s.posX + 20>player.posX) {
									s.setFacing(3);
								} else if(s.posX + 20<player.posX) {
									s.setFacing(4);
								}
							} else if(dx==0&&dy<=4&&dy>0) {
								if(s.posY+35>player.posY) {
									s.setFacing(1);
								} else if(s.posY+35<player.posY) {
									s.setFacing(2);
								}
							}
						}if(frameCount%30>15&&dy<=4&&dy>0) {
							if(s.posY+35>player.posY) {
								s.setFacing(1);
							} else if(s.posY+35<player.posY) {
								s.setFacing(2);
							}
						} else if(frameCount%30>15&&dy==0&&dx<=4&&dx>0) {
							if(s.posX + 20>player.posX) {
								s.setFacing(3);
							} else if(s.posX + 20<player.posX) {
								s.setFacing(4);
							}
						}
							if (!g.canMove(s)) {
								int d = 1;
								if (g.blocked) {
									switch (s.facing) {
									case 1:
										d = 2;
										break;
									case 2:
										d = 1;
										break;
									case 3:
										d = 4;
										break;
									case 4:
										d = 3;
									}

									turnEntity(s, (byte) d);
								} else if (g.autoMoveFlag) {
									s.setState((byte) 1);
								}
							} else {
								stepEntity(s);
							}
							}
						}
					}
				}

		
			// Nulling a finished effect leaves a hole below effectCount that addSprite reuses.
			for (int i1 = 0; i1 < effectCount; i1++) {
				if (effects[i1] != null) {
					if (effects[i1].finished) {
						effects[i1] = null;
					} else {
						effects[i1].update();
					}
				}
			}
		}

    //---------------------------------线程
    /**
     * The game loop. Each tick handles at most one pending key, runs the logic for the current
     * state, releases finished menus, repaints, and then waits for frameSync and a minimum tick
     * length. state selects the branch in each of these steps.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            // frameCount runs 1 to 500 and then back to 0, so cycle checks such as frameCount % 60
            // restart at the wrap.
            if (frameCount < 500) {
                frameCount++;
            } else {
                frameCount = 0;
            }
            frame++;
            //-----------------键盘事件-----------------
            if (keyQueued) {
                if (!busy) {
                    switch (state) {
                        case 0:           // 声音开关：左软键开启，右软键关闭
                            switch (lastKey) {
                                case -7:
                                    // Right soft (-7) turns music off and left soft (-6) turns it
                                    // on; resource loading starts either way.
                                    charIndex = (byte) 0;
                                    setState((byte) (31));
                                    break;
                                case -6:
                                    charIndex = (byte) 1;
                                    setState((byte) (31));
                                    break;
                            }
                            break;

                        case 2:                    //主菜单
                            // Any key leaves the title. Assigning state directly keeps frameCount
                            // running.
                            menuCursor = (byte) 0;
                            state = 4;
                            break;

                        case 3:
                            // mapKeyCode turns -6, -5 and 53 into -5, so right soft or any of
                            // these closes the page. menuMode picks whether the pause menu or the
                            // main menu comes back.
                            if (lastKey == -7 || mapKeyCode(lastKey) == -5) {
                                dialogLines2 = null;
                                if (menuMode == 2) {
                                    state = 11;
                                } else {
                                    state = 4;
                                }
                            }
                            repaint();
                            break;

                        case 4:                  //主菜单
                            switch (mapKeyCode(lastKey)) {
                                case -5:
                                    switch (menuCursor) {
                                        case 0:
                                            // 开始游戏
                                            cursorImages = null;
                                            backgroundImages = null;
                                            chapter = 0;
                                            energy = 0;
                                            dirty = false;
                                            // A new game starts at tile (1, 28). The intro of
                                            // state 32 plays first, and startLevel(false) follows
                                            // it.
                                            frameTimes = new int[2];
                                            frameTimes[0] = 1;
                                            frameTimes[1] = 28;
                                            System.gc();
                                            setState((byte) (32));
                                            break;
                                        case 1:
                                            if (hasSave) {
                                                cursorImages = null;
                                                backgroundImages = null;
                                                startLevel(true);
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            // Entries 2 and 3 show helpTexts[0] and helpTexts[1]
                                            // as a text page.
                                            dialogLines2 = wrapText(helpTexts[menuCursor - 2], canvasWidth - 20);
                                            dialogIndex = 0;
                                            menuMode = 0;
                                            state = 3;
                                            break;
                                        case 4:
                                            setState((byte) (99));
                                            break;
                                        case 5:
                                            setState((byte) (98));
                                            break;
                                    }
                                    break;
                                case -4:
                                    ++menuCursor;
                                    if (menuCursor > mainMenuItems.length - 1) {
                                        menuCursor = 0;
                                    }
                                    break;
                                case -3:
                                    --menuCursor;
                                    if (menuCursor < 0) {
                                        menuCursor = mainMenuItems.length - 1;
                                    }
                                    break;
                            }
                            break;

                        case 6:              //游戏界面
                            switch (lastKey) {
                                case -7:     // 打开游戏内菜单
                                    // The pause box is sized to its widest entry plus 8, and to
                                    // one fontHeight per entry plus 10.
                                    dialogWidth = font.stringWidth(pauseMenuItems[0]);
                                    for (int i = 0; i < pauseMenuItems.length; i++) {
                                        if (font.stringWidth(pauseMenuItems[i]) > dialogWidth) {
                                            dialogWidth = font.stringWidth(pauseMenuItems[i]);
                                        }
                                    }
                                    dialogWidth += 8;
                                    dialogHeight = fontHeight * pauseMenuItems.length + 10;
                                    menuCursor = 0;
                                    state = 11;
                                    break;
                                case -6:
                                    // Left soft opens the game menu of state 15.
                                    initSprite();
                                    break;
                                case 53:
                                case -5:     // 中
                                {
                                    if (player.action == 1) {
                                        flags[0] = true;
                                    }
                                    if (player.action == 2) {
                                        flags[1] = true;
                                    }
                                    // Select acts on the actor that stopped the hero's last step.
                                    // Kinds 11 to 16 open the dialog of state 34. Kind 17, the one
                                    // the return scroll places, takes the hero back to chapter 0
                                    // at tile (7, 9). Kind 20 is pushed one step. Anything else,
                                    // or no blocker, calls player.setState(1). Testing for > 0
                                    // skips an id of 0.
                                    if (blockingId > 0 && !findEntityById(blockingId).dead) {
                                        if (findEntityById(blockingId).kind >= 11 && findEntityById(blockingId).kind <= 16) {
                                            setState((byte) (34));
                                        } else if (findEntityById(blockingId).kind == 17) {
                                            if (chapter > 0) {
                                                // hasEvent makes startLevel add a portal back at (5,
                                                // 9), two columns left of the start tile, when a
                                                // scroll was used (eventCount of at least 1).
                                                hasEvent = true;
                                                chapter = 0;
                                                frameTimes = new int[2];
                                                frameTimes[0] = 7;
                                                frameTimes[1] = 9;
                                                clearLevel(false);
                                                startLevel(false);
                                                hasEvent = false;
                                            }
                                        } else if (findEntityById(blockingId).kind == 20) {  //木箱
                                            player.setState((byte) 1);
                                            Sprite sprite = findEntityById(blockingId);
                                            sprite.setFacing(player.facing);
                                            // The crate takes the hero's facing and moves only
                                            // when player.overlaps reports contact with its frame
                                            // and canMove lets it step.
                                            if (player.overlaps(sprite.posX, sprite.posY, sprite.frameW, sprite.frameH) && canMove(sprite)) {
                                                stepEntity(sprite);
                                            }
                                        } else {
                                            player.setState((byte) 1);
                                        }
                                    } else {
                                        player.setState((byte) 1);
                                    }
                                    break;
                                }
                                // 54, 52, 56 and 50 are the 6, 4, 8 and 2 number keys, mirroring
                                // the direction keys. Directions are ignored during an attack. A
                                // second press of the same direction within 300 ms sets
                                // dashing, and each direction keeps its own time in
                                // lastPressTimes.
                                case 54:
                                case -4:  // 右
                                    if (!Sprite.attacking) {
                                        rightHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[3] < 300) dashing = true;
                                        lastPressTimes[3] = System.currentTimeMillis();
                                    }
                                    break;
                                case 52:
                                case -3:     // 左
                                    if (!Sprite.attacking) {
                                        leftHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[2] < 300) dashing = true;
                                        lastPressTimes[2] = System.currentTimeMillis();
                                    }
                                    break;
                                case 56:
                                case -2:      // 下
                                    if (!Sprite.attacking) {
                                        downHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[1] < 300) dashing = true;
                                        lastPressTimes[1] = System.currentTimeMillis();
                                    }
                                    break;
                                case 50:
                                case -1:     // 上
                                    if (!Sprite.attacking) {
                                        upHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[0] < 300) dashing = true;
                                        lastPressTimes[0] = System.currentTimeMillis();
                                    }
                                    break;

                                case 42: {// * 键：切换模式
                                    // * shows the weapon banner and steps Sprite.phase through 0,
                                    // 1, 2 and back to 0.
                                    popupVisible = true;
                                    if (Sprite.phase < 3) {
                                        Sprite.phase++;
                                    }
                                    if (Sprite.phase == 3) {
                                        Sprite.phase = 0;
                                    }
                                    break;
                                }
                                // Keys 1 and 7 cycle selectedSlot through 1 to 4 in opposite
                                // directions, wrapping at both ends, but not during an attack.
                                case 49: { // 1 切换技能
                                    if (!Sprite.attacking) {
                                        idleTicks = 0;
                                        selectedSlot--;
                                        if (selectedSlot < 1) selectedSlot = 4;
                                    }
                                    break;
                                }
                                case 55: { // 7 切换技能
                                    if (!Sprite.attacking) {
                                        idleTicks = 0;
                                        selectedSlot++;
                                        if (selectedSlot > 4) selectedSlot = 1;
                                    }
                                    break;
                                }
                            }
                            break;
                        case 8:
                            if (panelMenu == null) break;
                            // Any key except right soft restarts the drawPanel opening once the
                            // panel menu reports ready.
                            if (lastKey != -7) {
                                if (panelMenu.ready) {
                                    blinkFlag = false;
                                    for (int i = 0; i < attackBuffer.length; i = i + 1 | 0) {
                                        attackBuffer[i] = 0;
                                    }
                                }
                            }
                            panelMenu.handleKey(lastKey);
                            break;
                        case 11: {   // 游戏内菜单
                            switch (mapKeyCode(lastKey)) {
                                case -7:
                                    menuCursor = 0;
                                    state = (byte) 6;
                                    break;
                                case -5: { // 确定
                                    switch (menuCursor) {
                                        case 0: { // 返回游戏
                                            menuCursor = 0;
                                            state = (byte) 6;
                                            break;
                                        }
                                        case 1: { // 游戏帮助
                                            dialogLines2 = wrapText(helpTexts[0], canvasWidth - 20);
                                            dialogIndex = 0;
                                            menuMode = 2;
                                            state = 3;
                                            break;
                                        }
                                        case 2:
                                            // Saving goes through state 29: paint draws the
                                            // message, calls saveRole and returns to play.
                                            showResultMessage(4);
                                            break;
                                        case 3: {
                                            setState((byte) (97));
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case -2: { // 下
                                    ++menuCursor;
                                    if (menuCursor > pauseMenuItems.length - 1) {
                                        menuCursor = 0;
                                    }
                                    break;
                                }
                                case -1: { // 上
                                    --menuCursor;
                                    if (menuCursor < 0) {
                                        menuCursor = pauseMenuItems.length - 1;
                                    }
                                    break;
                                }
                            }
                            break;
                        }

                        case 15:
                            mainMenu.handleKey(lastKey);
                            switch (mapKeyCode(lastKey)) {
                                case -7:
                                    mainMenu.handleKey(-6);
                                    break;
                                case -5:
                                    // busy stays set while the chosen page opens.
                                    busy = true;
                                    switch (mainMenu.selection) {
                                        case 0:
                                            // Submenus are created one screen height above the top
                                            // (y = -canvasHeight). The chained assignment switches to the
                                            // submenu state at once and also stores it as the main
                                            // menu's next state.
                                            menuA = new Menu(dialogFrames, null, 0, -canvasHeight, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 16);
                                            break;
                                        case 1:                                            //装备与箱子
                                            slotCursor = 0;
                                            // The box row shows cells from 0, so its cursor and
                                            // window start there too.
                                            dropIndex = 0;
                                            boxTop = 0;
                                            copyBoxRow(0);
                                            menuB = new Menu(dialogFrames, null, 0, -canvasHeight, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 17);
                                            break;
                                        case 2:                                            //背包
                                            bagTop = 0;
                                            gridCursor = 0;
                                            // The bag page uses a nine-cell window, three rows of
                                            // three. The shop in state 34 replaces it with six
                                            // cells.
                                            bagRow = new byte[9];
                                            copyBagRow(0);
                                            bagPanel = new Menu(dialogFrames, null, 0, -canvasHeight, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 19);
                                            break;
                                        case 3:                                            //任务说明
                                            // Once autoMove is set, a fixed completion line
                                            // replaces the task text. Otherwise chapter must be a
                                            // valid index into battleMessages.
                                            dialogLines2 = wrapText(autoMove ? "任务完成！" : battleMessages[chapter], canvasWidth - 20);
                                            helpMenu = new Menu(dialogFrames, null, 0, -canvasHeight, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 21);
                                            break;
                                    }
                                    break;
                            }
                            break;
                        case 16:
                            // Either soft key closes page 16 and brings back the state 15 menu
                            // through initSprite.
                            if (lastKey == -7 || lastKey == -6) {
                                initSprite();
                                menuA.handleKey(-6);
                                menuA.nextState = 15;
                            }
                            break;

                        case 17:
                            // From here on lastKey holds the mapped code, so the number keys act
                            // as directions.
                            lastKey = mapKeyCode(lastKey);
                            if (lastKey == -7) {
                                initSprite();
                                menuB.handleKey(-6);
                                menuB.nextState = 15;
                                mainMenu.selection = (byte) 1;
                            } else if (lastKey == -1) { //上
                                // Up from the box returns to slot 3; up within the slots moves
                                // back one and stops at 0.
                                if (slotCursor < 4) {
                                    --slotCursor;
                                    if (slotCursor < 0) {
                                        slotCursor = 0;
                                    }
                                } else {
                                    slotCursor = 3;
                                }
                            } else if (lastKey == -2) {  //下
                                // Down and right move from slot 3 onto the box row (slotCursor 4).
                                if (slotCursor < 4) {
                                    slotCursor++;
                                }
                            } else if (lastKey == -3) { //左
                                if (slotCursor < 4) {
                                    --slotCursor;
                                    if (slotCursor < 0) {
                                        slotCursor = 0;
                                    }
                                } else {
                                    // Left in the box moves dropIndex down to 0. When it leaves
                                    // the visible cells, the window start boxTop steps back and
                                    // boxRow is refilled.
                                    --dropIndex;
                                    if (dropIndex < 0) {
                                        dropIndex = 0;
                                    }
                                    if (dropIndex < boxTop) {
                                        --boxTop;
                                        if (boxTop < 0) {
                                            boxTop = 0;
                                        }
                                        copyBoxRow(boxTop);
                                    }
                                }
                            } else if (lastKey == -4) { //右
                                if (slotCursor < 4) {
                                    if (slotCursor < 4) {
                                        ++slotCursor;
                                    }
                                } else {
                                    // Three box cells are visible from boxTop, so the window
                                    // advances once dropIndex is more than two past it. boxTop
                                    // stops at 33, so the window ends at cell 35. dropIndex 3 with
                                    // boxTop 0 moves the window to cells 1 to 3.
                                    ++dropIndex;
                                    if (dropIndex > 35) {
                                        dropIndex = 35;
                                    }
                                    if (dropIndex - boxTop > 2) {
                                        ++boxTop;
                                        if (boxTop > 33) {
                                            boxTop = 33;
                                        }
                                        copyBoxRow(boxTop);
                                    }
                                }
                            } else if (lastKey == -5) {
                                boolean selectable = false;
                                if (slotCursor < 4) {
                                    if (equipped[slotCursor] >= 1) {
                                        selectable = true;
                                    }
                                } else {
                                    // dropIndex - boxTop is the position inside the visible row.
                                    // A cell below 1 opens no dialog.
                                    if (boxRow[dropIndex - boxTop] >= 1) {
                                        selectable = true;
                                    }
                                }
                                if (selectable) {
                                    buildItemDialog(0);
                                    state = 18;
                                }
                            }
                            break;
                        case 18:
                            // The dialog takes raw codes: right soft closes it, left and right
                            // move between the two choices, and left soft confirms through
                            // updateState.
                            if (lastKey == -7) {
                                state = 17;
                            } else if (lastKey == -3) { //左
                                choiceIndex = 0;
                            } else if (lastKey == -4) { //右
                                choiceIndex = 1;
                            } else if (lastKey == -6) {
                                updateState();
                            }
                            break;

                        case 19:                           //背包
                            lastKey = mapKeyCode(lastKey);
                            if (lastKey == -7) {
                                initSprite();
                                bagPanel.handleKey(-6);
                                bagPanel.nextState = 15;
                                mainMenu.selection = (byte) 2;
                                break;
                            }
                            // The bag is a grid three cells wide: gridCursor / 3 is the row, and
                            // bagTop is the first of three visible rows. Up from the top row is
                            // undone, so 1 - 3 = -2 goes back to 1.
                            if (lastKey == -1) { //上
                                gridCursor -= 3;
                                if (gridCursor < 0) {
                                    gridCursor += 3;
                                }
                                if (gridCursor / 3 < bagTop) {
                                    --bagTop;
                                    if (bagTop < 0) {
                                        bagTop = 0;
                                    }
                                    copyBagRow(bagTop * 3);
                                }
                                break;
                            }
                            if (lastKey == -2) { //下
                                // Down past the last item is undone. The window scrolls when the
                                // cursor is more than two rows below bagTop. Moving gridCursor
                                // from 8 to 11 brings row 3 into view with bagTop 1 and refills
                                // bagRow from index 3.
                                gridCursor += 3;
                                if (gridCursor > bagItems.length - 1) {
                                    gridCursor -= 3;
                                }

                                if (gridCursor / 3 - bagTop > 2) {
                                    ++bagTop;
                                    if (bagTop > (bagItems.length - 1) / 3) {
                                        bagTop = (bagItems.length - 1) / 3;
                                    }
                                    copyBagRow(bagTop * 3);
                                }
                                break;
                            }
                            if (lastKey == -3) { //左
                                // gridCursor / 3 * 3 is the first cell of the cursor's row, so
                                // left and right stay inside that row. From 5 the row starts at 3:
                                // left gives 4, and right stays at 5.
                                if (gridCursor > gridCursor / 3 * 3) {
                                    --gridCursor;
                                }
                                break;
                            }
                            if (lastKey == -4) { //右
                                if (gridCursor < gridCursor / 3 * 3 + 2) {
                                    ++gridCursor;
                                }
                                break;
                            }
                            if (lastKey == -5) {
                                // gridCursor - bagTop * 3 indexes the nine-cell bagRow. Only a
                                // cell of 1 or more opens the item dialog.
                                if (bagRow[gridCursor - bagTop * 3] >= 1) {
                                    buildItemDialog(1);
                                    state = 20;
                                }
                            }
                            break;
                        case 20:
                            if (lastKey == -7) {
                                state = 19;
                            } else if (lastKey == -3) { //左
                                choiceIndex = 0;
                            } else if (lastKey == -4) { //右
                                choiceIndex = 1;
                            } else if (lastKey == -6) {
                                updateState();
                            }
                            break;

                        case 21:             //任务说明
                            if (lastKey == -7 || lastKey == -6) {
                                initSprite();
                                helpMenu.handleKey(-6);
                                helpMenu.nextState = 15;
                                mainMenu.selection = (byte) 3;
                            }
                            break;

                        // Two-panel shop. Each panel is a grid two cells wide with three rows in
                        // view. cursor is an absolute index, row is the first visible row, and
                        // cursor - (row << 1) is the cell in the six-cell window.
                        case 22:        //左右两栏物品界面
                        case 23: {
                            lastKey = mapKeyCode(lastKey);
                            int cursor;
                            int row;
                            if (activePanel == 0) {  //左栏
                                cursor = bagIndex;
                                row = cursorY;
                            } else {                  //右栏
                                cursor = cursorAltX;
                                row = cursorAltY;
                            }
                            // start keeps the cursor from before the move. start / 2 << 1 is the
                            // first cell of its row, which the side-to-side tests compare against.
                            final int start = cursor;

                            switch (lastKey) {

                                case -7:   // 返回
                                    boardMenu.handleKey(-6);
                                    break;

                                case -5:   // 确认
                                    // The left panel reads the bag in state 22 and the box in
                                    // state 23. Kinds 2 and 4 open sale dialogs; kinds 3 and 5
                                    // open purchase dialogs.
                                    if (activePanel == 0) {
                                        if (shopState == 22) {
                                            if (bagRow[cursor - (row << 1)] >= 1) {
                                                buildItemDialog(2);
                                            }
                                            break;
                                        }
                                        if (shopState == 23 && boxRow[cursor - (row << 1)] >= 1) {
                                            buildItemDialog(4);
                                        }
                                        break;
                                    }
                                    if (activePanel == 1 && shopRow[cursor - (row << 1)] >= 1) {
                                        if (shopState == 22) {
                                            buildItemDialog(3);
                                        } else if (shopState == 23) {
                                            buildItemDialog(5);
                                        }
                                    }
                                    break;

                                case -4:   // 右
                                    // Right moves within the row. Leaving the left panel parks
                                    // bagIndex on its right cell and puts the shop cursor on the
                                    // left cell of the same screen row. From bagIndex 5 with both
                                    // rows at 0, cursorAltX becomes 0 + (2 - 0 << 1) = 4.
                                    if (cursor < (start / 2 << 1) + 2) {
                                        cursor++;
                                    }
                                    if (activePanel == 0) {
                                        // 越过左栏右边界时切到右栏
                                        if (cursor >= (start / 2 << 1) + 2) {
                                            bagIndex = (start / 2 << 1) + 1;
                                            cursorY = row;
                                            cursorAltX = (cursorAltY << 1) + (bagIndex / 2 - cursorY << 1);
                                            activePanel = 1;
                                            break;
                                        }
                                        bagIndex = cursor;
                                        cursorY = row;
                                        break;
                                    }
                                    if (cursor >= (start / 2 << 1) + 2) {
                                        cursor = (start / 2 << 1) + 1;
                                    }
                                    cursorAltX = cursor;
                                    cursorAltY = row;
                                    break;

                                case -3:   // 左
                                    // Left mirrors this. Leaving the shop panel from cursorAltX 4
                                    // with both rows at 0 gives bagIndex 0 + (4 / 2 - 0 << 1) + 1
                                    // = 5.
                                    if (cursor >= start / 2 << 1) {
                                        cursor--;
                                    }
                                    if (activePanel == 1) {
                                        // 越过右栏左边界时切回左栏
                                        if (cursor < start / 2 << 1) {
                                            cursorAltX = start / 2 << 1;
                                            cursorAltY = row;
                                            bagIndex = (cursorY << 1) + (cursorAltX / 2 - cursorAltY << 1) + 1;
                                            activePanel = 0;
                                            break;
                                        }
                                        cursorAltX = cursor;
                                        cursorAltY = row;
                                        break;
                                    }
                                    if (cursor < start / 2 << 1) {
                                        cursor = start / 2 << 1;
                                    }
                                    bagIndex = cursor;
                                    cursorY = row;
                                    break;

                                case -2:   // 下
                                    // Down adds one row of 2 and is undone past the last bag cell,
                                    // in the shop panel too. The view scrolls when the cursor is
                                    // more than two rows below row, capped at (36 - 1) / 2 - 2 =
                                    // 15. From cursor 4 at row 0, cursor 6 is in row 3, so row
                                    // becomes 1.
                                    cursor += 2;
                                    if (cursor > bagItems.length - 1) {
                                        cursor -= 2;
                                    }
                                    if (cursor / 2 - row > 2) {
                                        row++;
                                        if (row > (bagItems.length - 1) / 2 - 2) {
                                            row = (bagItems.length - 1) / 2 - 2;
                                        }
                                        // The focused panel's row buffer is refilled from index
                                        // row << 1. In state 23 the left panel reads the box and
                                        // the right panel uses loadEquipShopRow. Otherwise the left
                                        // panel reads the bag and the right panel uses loadItemShopRow.
                                        if (activePanel == 0) {
                                            if (state == 23) {
                                                copyBoxRow(row << 1);
                                            } else {
                                                copyBagRow(row << 1);
                                            }
                                        } else if (state == 23) {
                                            loadEquipShopRow(row << 1);
                                        } else {
                                            loadItemShopRow(row << 1);
                                        }
                                    }
                                    if (activePanel == 0) {
                                        bagIndex = cursor;
                                        cursorY = row;
                                        break;
                                    }
                                    cursorAltX = cursor;
                                    cursorAltY = row;
                                    break;

                                case -1:   // 上
                                    // Up is undone above cell 0, and the view scrolls back once
                                    // the cursor's row is above the first visible row.
                                    cursor -= 2;
                                    if (cursor < 0) {
                                        cursor += 2;
                                    }
                                    if (cursor / 2 < row) {
                                        if (--row < 0) {
                                            row = 0;
                                        }
                                        if (activePanel == 0) {
                                            if (state == 23) {
                                                copyBoxRow(row << 1);
                                            } else {
                                                copyBagRow(row << 1);
                                            }
                                        } else if (state == 23) {
                                            loadEquipShopRow(row << 1);
                                        } else {
                                            loadItemShopRow(row << 1);
                                        }
                                    }
                                    if (activePanel == 0) {
                                        bagIndex = cursor;
                                        cursorY = row;
                                        break;
                                    }
                                    cursorAltX = cursor;
                                    cursorAltY = row;
                                    break;
                            }
                            break;
                        }
                        case 24:
                        case 25: {
                            // Right soft returns to the panel that opened the dialog, which
                            // buildItemDialog saved.
                            if (lastKey == -7) {
                                state = returnState;
                            } else if (lastKey == -3) { //左
                                choiceIndex = 0;
                            } else if (lastKey == -4) { //右
                                choiceIndex = 1;
                            } else if (lastKey == -6) {
                                updateState();
                            }
                            break;
                        }
                        case 26:
                        case 27:
                        case 28:
                            // Messages 26 to 28 close only with left soft, and return to
                            // returnState.
                            if (lastKey == -6) {
                                state = returnState;
                            }
                            break;
                        case 32:
                            switch (lastKey) {
                                // Right soft skips the intro and goes straight into the first
                                // level.
                                case -7:
                                    startLevel(false);
                                    break;
                            }
                            break;
                        case 33:
                            if (dialogOpen) {
                                // The last line is reached when battleMode + pageOffset is the
                                // final index; select then closes the dialog instead of turning
                                // the page.
                                if (battleMode + pageOffset >= dialogLines.length - 1) {
                                    switch (lastKey) {
                                        case 53:
                                        case -5:
                                            if (!confirmPending) {
                                                state = (byte) (6);
                                            } else {
                                                showResultMessage(-1);
                                            }
                                            break;
                                    }
                                } else {
                                    switch (lastKey) {
                                        case 53:
                                        case -5: {
                                            // 翻到下一页
                                            dialogOpen = false;
                                            battleMode += 2;
                                            pageOffset = 0;
                                            selectedIndex = 0;
                                        }
                                    }
                                }

                            }
                            break;
                        case 34:                            //怪物对话
                            if (dialogOpen) {
                                if (battleMode + pageOffset >= dialogLines.length - 1) {
                                    switch (lastKey) {
                                        case 53:
                                        case -5:
                                            Sprite sprite;
                                            // Talking to kind 12 opens the item shop in state 22.
                                            // The left panel reads the bag through a six-cell
                                            // window, the right panel reads the item stock, and
                                            // armImage is set to armImageSource.
                                            if ((sprite = findEntityById(blockingId)).kind == 12) {   //开箱子
                                                int panel = 0;
                                                activePanel = 0;
                                                cursorY = bagIndex = cursorAltY = cursorAltX = 0;
                                                if (panel == 0) {
                                                    bagRow = new byte[6];
                                                    copyBagRow(0);
                                                    loadItemShopRow(0);
                                                    armImage = armImageSource;
                                                    state = 22;
                                                    shopState = 22;
                                                } else {
                                                    boxRow = new byte[6];
                                                    copyBoxRow(0);
                                                    loadEquipShopRow(0);
                                                    armImage = boardImageB;
                                                    state = 23;
                                                    shopState = 23;
                                                }
                                                // State 6 drops this menu once it reports done, and
                                                // resets shopState to 0 at the same time.
                                                boardMenu = new Menu(dialogFrames, null, 0, -canvasHeight, 0, 0, 0, 8, 20, (byte) (2));
                                                boardMenu.handleKey(-6);
                                            } else {
                                                state = (byte) (6);      //其余返回游戏界面
                                            }
                                    }
                                } else {
                                    switch (lastKey) {
                                        case 53:
                                        case -5: {
                                            // 翻到下一页
                                            dialogOpen = false;
                                            battleMode += 2;
                                            pageOffset = 0;
                                            selectedIndex = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        case 97: {
                            // Left soft confirms: the inventories are emptied, the level and the
                            // hero are dropped, and loading restarts, which leads back to the main
                            // menu. Right soft returns to the pause menu.
                            if (lastKey == -6) {
                                equipped = new byte[4];
                                boxItems = new byte[36];
                                bagItems = new byte[36];
                                clearLevel(true);
                                setState((byte) 31);
                            }
                            if (lastKey == -7) state = 11;
                        }
                        break;
                        case 98:
                            handleEndLinkKey(lastKey);
                            break;
                        case 99:
                            handleEndScreenKey(lastKey);
                            break;
                    }
                    // Cleared only after a tick that was not busy handled the key, so one press
                    // acts once.
                    keyQueued = false;
                }
            }


            //-----------------逻辑事件-----------------
            switch (state) {
                case 1:        //启动画面
                {
                    // The splash works on fixed ticks: tick 4 prepares the looping background
                    // music, ticks 5 and 30 load the logo, and after tick 50 the music prompt
                    // follows.
                    if (frameCount == 4) {
                        charIndex = 0;
                        try {
                            musicPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                            musicPlayer.realize();
                            musicPlayer.setLoopCount(-1);
                            musicPlayer.prefetch();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    if (frameCount == 5) {
                        cpImage = loadImage("/menu/cp.png");
                        break;
                    }
                    if (frameCount == 30) {
                        cpImage = loadImage("/menu/cp.png");
                        break;
                    }
                    if (frameCount > 50) {
                        setState((byte) 0);
                    }
                }
                break;
                case 2:
                    if (charIndex != 0) {
                        try {
                            musicPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 6:                                //游戏界面
                    // Attack effects follow the hero's action and animation tick. In phase 0,
                    // actions 1 and 2 spawn types 2 and 3 once tick passes 1, and action 3 spawns
                    // type 4 on tick 1. Phase 1 uses types 5, 6 and 7 the same way. Phase 2 spawns
                    // type 1.
                    if (Sprite.phase == 0) {
                        if (player.action == 1 && player.tick > 1) {
                            spawnLevelSprites(2);
                        }
                        if (player.action == 2 && player.tick > 1) {
                            spawnLevelSprites(3);
                        }
                        if (player.action == 3 && player.tick == 1) {
                            spawnLevelSprites(4);
                        }
                    }
                    if (Sprite.phase == 1) {
                        if (player.action == 1 && player.tick > 1) {
                            spawnLevelSprites(5);
                        }
                        if (player.action == 2 && player.tick > 1) {
                            spawnLevelSprites(6);
                        }
                        if (player.action == 3 && player.tick == 1) {
                            spawnLevelSprites(7);
                        }
                    }
                    if (Sprite.phase == 2) {
                        if ((player.action == 1 || player.action == 2) && player.tick > 1) {
                            spawnLevelSprites(1);
                        }
                        if (player.action == 3) {
                            if (player.tick == 1) {
                                spawnLevelSprites(1);
                            }
                            if (player.tick == 2) {
                                spawnLevelSprites(1);
                            }
                        }
                    }
                    updateWorld();
                    break;
                case 31:               //分帧加载资源
                {
                    // These are reset on every loading tick, so each return to the main menu
                    // starts with no task in progress.
                    questPrompt = 0;
                    offsetY = offsetX = 0;
                    autoMove = false;
                    stage = 0;
                    confirmPending = false;
                    enemyNames = wrapText(menuTexts[0], canvasWidth - 20);
                    itemNames = wrapText(menuTexts[1], canvasWidth - 20);
                    // Loading takes one resource per tick so the curtain drawn by paint keeps
                    // moving. frameCount picks the resource, and tick 20 hands over to the title.
                    if (frameCount < 3) {
                        cpImage = null;
                        backgroundImages = new Image[1];
                        int i = 0;
                        while (i < backgroundImages.length) {
                            backgroundImages[i] = loadImage("/menu/m" + i + ".png");
                            i = i + 1 | 0;
                        }
                        break;
                    }
                    if (frameCount == 3) {
                        cursorImages = new Image[1];
                        cursorImages[0] = loadImage("/menu/menu" + 0 + ".png");
                        break;
                    }
                    if (frameCount == 4) {
                        frameTiles = new Image[7];
                        if (frameTiles[0] == null) {
                            frameTiles[0] = loadImage("/ui/k" + 0 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 5) {
                        if (frameTiles[1] == null) {
                            frameTiles[1] = loadImage("/ui/k" + 1 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 6) {
                        if (frameTiles[2] == null) {
                            frameTiles[2] = loadImage("/ui/k" + 2 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 7) {
                        if (frameTiles[3] == null) {
                            frameTiles[3] = loadImage("/ui/k" + 3 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 8) {
                        if (frameTiles[4] == null) {
                            frameTiles[4] = loadImage("/ui/k" + 4 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 9) {
                        if (frameTiles[5] == null) {
                            frameTiles[5] = loadImage("/ui/k" + 5 + ".png");
                        }
                        break;
                    }
                    if (frameCount == 10) {
                        if (frameTiles[6] == null) {
                            frameTiles[6] = loadImage("/ui/k" + 6 + ".png");
                        }
                        break;
                    }
                    if (frameCount > 10 && frameCount <= 13) {
                        break;
                    }
                    if (frameCount == 14) {
                        blinkFlag = false;
                        int i = 0;
                        while (i < attackBuffer.length) {
                            attackBuffer[i] = 0;
                            i = i + 1 | 0;
                        }
                        try {
                            // Only the existence of a "ROLE" record is checked here;
                            // startLevel(true) reads its contents.
                            RecordStore rs = RecordStore.openRecordStore("ROLE", true);
                            if (rs.getNumRecords() > 0) {   //判断是否存在存档
                                hasSave = true;
                            } else {
                                hasSave = false;
                            }
                            rs.closeRecordStore();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    if (frameCount == 15) {
                        break;
                    }
                    if (frameCount == 16) {
                        backImage = loadImage("/sence/back.png");
                        break;
                    }
                    if (frameCount == 17 || frameCount == 18) {
                        break;
                    }

                    if (frameCount == 19) {
                        enemyImage = loadImage("/sence/now.png");
                        break;
                    }
                    if (frameCount >= 20) {
                        cloudImage = null;
                        groundTile = null;
                        loadingImage = null;
                        state = 2;                          //加载完成跳主菜单
                    }

                }
                break;
                case 33:
                case 34:
                    // 逐字显示对话，每页两行
                    if (selectedIndex <= dialogLines[battleMode + pageOffset].length() - 1) {
                        selectedIndex++;
                    } else {
                        pageOffset++;
                        if (pageOffset > 1 || battleMode + pageOffset > dialogLines.length - 1) {
                            pageOffset--;
                            dialogOpen = true;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    break;
            }


            //-----------------菜单事件-----------------
            switch (state) {       // 释放已关闭的菜单
                // Finished menus are dropped only in the state they return to: the main and board
                // menus in state 6, and the submenus in state 15. Dropping the board menu also
                // resets shopState to 0.
                case 6:
                    if (mainMenu != null) {
                        if (mainMenu.done) mainMenu = null;
                    }
                    if (boardMenu != null) {
                        if (boardMenu.done) {
                            boardMenu = null;
                            shopState = 0;
                        }
                    }
                    break;
                case 15:
                    if (menuB != null)
                        if (menuB.done) menuB = null;
                    if (bagPanel != null)
                        if (bagPanel.done) bagPanel = null;
                    if (helpMenu != null)
                        if (helpMenu.done) helpMenu = null;
                    break;
            }


            //--------------------界面事件----------------------
            repaint();//显示
            // 等待帧同步标志，再补足每帧最短时长
            while (frameSync == 0) Thread.yield();
            // This is cleared after the wait, so the next tick blocks again until frameSync is set
            // anew. The loop that follows holds the tick to at least tickMillis milliseconds from
            // frameStart. With 80 and 30 ms of work, it yields for the remaining 50 ms.
            frameSync = 0;
            while (System.currentTimeMillis() - frameStart < tickMillis) Thread.yield();
        }
    }

    /**
     * Writes the role record: progress counters; the hero's money (maxDelay), level (mode), level
     * progress (anchorX, spawnFlag), health and the two stats interval and delay; the quest state;
     * then each inventory as a length followed by its bytes. startLevel(true) reads the same
     * fields in the same order, so any change must be made in both places.
     */
    private void saveRole() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("ROLE", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(experience);
            dos.writeInt(energy);
            dos.writeBoolean(dirty);
            dos.writeInt(chapter);
            dos.writeInt(bestScore);
            dos.writeInt(player.maxDelay);
            dos.writeInt(player.mode);
            dos.writeInt((player.anchorX));
            dos.writeInt(player.spawnFlag);
            dos.writeInt(player.hp);
            dos.writeInt(player.maxHp);
            dos.writeInt(questPrompt);
            dos.writeInt(stage);
            dos.writeBoolean(autoMove);
            dos.writeBoolean(confirmPending);
            dos.writeInt((player.interval));
            dos.writeInt((player.delay));

            //equip//
            int num = equipped.length;
            dos.writeInt(num);
            for (int i = 0; i < num; i++) {
                dos.writeByte(equipped[i]);
            }

            //box//
            int len = boxItems.length;
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                dos.writeByte(boxItems[i]);
            }

            //bag//
            int len2 = bagItems.length;
            dos.writeInt(len2);
            for (int i = 0; i < len2; i++) {
                dos.writeByte(bagItems[i]);
            }

            // The first record of the store is the save. It is replaced when present and added
            // otherwise.
            byte[] data = baos.toByteArray(); //装入数据
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length); //更新
            } else {
                rs.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();

        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        } finally {
            closeStore(rs);
        }
    }

    /** Closes a record store; one that failed to open is null. */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the current chapter while showing progress. It sets state 9 and busy, draws after each
     * stage with repaintNow, restores the role record when first is true, reads the pak and map
     * for chapter, loads the HUD and panel images, places the hero on frameTimes, spawns the
     * task's actors, builds the exit tiles and returns to state 6. No key is taken while busy is
     * set.
     */
    private void startLevel(boolean first) {
        Sprite.rageActive = false;
        Sprite.attacking = false;
        state = 9;
        enemyMax = 0;
        animTimer = 0;
        busy = true;
        
        loadStage = 0;
        actionCounter = 0;
        // The loading images are reloaded only if missing, because state 31 may still hold them.
        if (cloudImage == null) {
            cloudImage = loadImage("/loadIcon.png");
        }
        if (groundTile == null) {
            groundTile = loadImage("/loadIcon2.png");
        }
        if (loadingImage == null) {
            loadingImage = loadImage("/load.png");
        }
        repaintNow();
        loadStage = 1;
        repaintNow();
        
        dialogLines2 = null;
        System.gc();
        
        
        loadStage = 2;
        repaintNow();
        // The hero is created once and reused across levels unless clearLevel(true) drops it. cost
        // 1 marks it as the hero in canMove.
        if (player == null) {
            player = new Sprite(0, 0);
            player.cost = 1;
        }
        offsetY = 0;
        offsetX = 0;
        
        loadStage = 3;
        repaintNow();
        // A new game empties the inventories only on the very first level; later levels keep them.
        if (first == false) {
            if (firstInit) {
                equipped = new byte[4];
                boxItems = new byte[36];
                bagItems = new byte[36];

            }
        } else {
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore("ROLE", true); //read

                if (rs.getNumRecords() > 0) {
                    ByteArrayInputStream bais;
                    DataInputStream dis;
                    bais = new ByteArrayInputStream(rs.getRecord(1));
                    dis = new DataInputStream(bais);

                    experience = dis.readInt();
                    energy = dis.readInt();
                    dirty = dis.readBoolean();
                    chapter = dis.readInt();
                    bestScore = dis.readInt();
                    frameTimes = new int[2];
                    // Each chapter has its own start tile, so loading a save puts the hero there,
                    // not where the save was made.
                    switch (chapter) {
                        case 0:
                            frameTimes[0] = 1;
                            frameTimes[1] = 27;
                            break;
                        case 1:
                            frameTimes[0] = 13;
                            frameTimes[1] = 5;
                            break;
                        case 2:
                            frameTimes[0] = 12;
                            frameTimes[1] = 3;
                            break;
                        case 3:
                            frameTimes[0] = 3;
                            frameTimes[1] = 31;
                            break;
                        case 4:
                            frameTimes[0] = 9;
                            frameTimes[1] = 3;
                            break;
                        case 5:
                            frameTimes[0] = 3;
                            frameTimes[1] = 35;
                            break;
                        case 6:
                            frameTimes[0] = 7;
                            frameTimes[1] = 34;
                            break;
                        case 7:
                            frameTimes[0] = 15;
                            frameTimes[1] = 3;
                            break;
                        case 8:
                            frameTimes[0] = 11;
                            frameTimes[1] = 5;
                            break;
                    }
                    player.maxDelay = dis.readInt();
                    player.mode = dis.readInt();
                    player.anchorX = (dis.readInt());
                    player.spawnFlag = dis.readInt();
                    player.hp = dis.readInt();
                    player.maxHp = dis.readInt();
                    questPrompt = dis.readInt();
                    stage = dis.readInt();
                    autoMove = dis.readBoolean();
                    confirmPending = dis.readBoolean();
                    player.interval = (dis.readInt());
                    player.delay = (dis.readInt());

                    //equip//
                    int num = dis.readInt();
                    for (int i = 0; i < num; i++) {
                        equipped[i] = (byte) (dis.readByte());
                    }

                    //box//
                    int len = dis.readInt();
                    for (int i = 0; i < len; i++) {
                        boxItems[i] = (byte) (dis.readByte());
                    }

                    //bag//
                    int len2 = dis.readInt();
                    for (int i = 0; i < len2; i++) {
                        bagItems[i] = (byte) (dis.readByte());
                    }
                    dis.close();
                    bais.close();
                }

            } catch (Exception e) {
                System.out.println("Can't load Role RMS");
            } finally {
                closeStore(rs);
            }
        }
        
        
        String skin = "";
       
        busy = true;
        frameCount = 0;
        
        // Chapters 1 and 2 share one pak, 3 and 4 another, and 6 to 8 a third. loadPak must run
        // before loadMap, which reads from it.
        switch (chapter) {
            case 0:
                loadPak("/map/0.pak");
                break;
            case 1:
                loadPak("/map/1.pak");
                break;
            case 2:
                loadPak("/map/1.pak");
                break;
            case 3:
                loadPak("/map/2.pak");
                break;
            case 4:
                loadPak("/map/2.pak");
                break;
            case 5:
                loadPak("/map/3.pak");
                break;
            case 6:
                loadPak("/map/4.pak");
                break;
            case 7:
                loadPak("/map/4.pak");
                break;
            case 8:
                loadPak("/map/4.pak");
                break;
        }

        loadStage = 4;
        repaintNow();
        
        
        switch(chapter){
            case 0:
                loadMap("/0.map", "/map/0.png");
                break;
            case 1:
                loadMap("/1.map","/map/1.png");
                break;
            case 2:
                loadMap("/boss1.map", "/map/1.png");
                break;
            case 3:
                loadMap("/2.map","/map/2.png");
                break;
            case 4:
                loadMap("/boss2.map", "/map/2.png");
                break;
            case 5:
                loadMap("/3.map","/map/3.png");
                break;
            case 6:
                loadMap("/4.map","/map/4.png");
                break;
            case 7:
                loadMap("/boss3.map", "/map/4.png");
                break;
            case 8:
                loadMap("/boss4.map", "/map/4.png");
                break;
        }
        loadStage = 5;
        repaintNow();
        
        monsterImages = new Image[1];
        for (int i = 0; i < monsterImages.length; i++) {
            monsterImages[i] = loadImage("/ui/m" + i + "1.png");
        }
        bar = new Image[2];
        bar[0] = loadImage("/ui/hp0.png");
        bar[1] = loadImage("/ui/hp1.png");
        bossImage = loadImage("/ui/wq.png");
        arrowFrames = new Image[2];
        arrowFrames[0] = loadImage("/ui/b0.png");
        arrowFrames[1] = loadImage("/ui/b1.png");
        titleImage = loadImage("/title.png");
        
        loadStage = 6;
        dialogFrames = loadPanelImages();
        buttonImage = loadImage("/ui/number.png");
        bannerImage = loadImage("/ui/number1.png");
        iconImage = loadImage("/ui/snum.png");
        cursorImage = loadImage("/ui/role.png");
        
        loadStage = 7;
        boardImageB = loadImage("/equipImg.png");
        shadowImage = loadImage("/ui/dao.png");
       armImageSource = loadImage("/arm.png");
        loadStage = 8;
        armImage = armImageSource;
        
        boxImages = new Image[1];
        boxIndexImages = new Image[1];
        boxImages[0] = loadImage("/ui/box1.png");
        boxImage = loadImage("/ui/box1.png");
        boxIndexImages[0] = loadImage("/ui/boxIndex1.png");

        loadStage = 9;
        // centerView scrolls from the map origin to the start tile, so offsetX and offsetY end
        // with the hero's tile in view.
        centerView(frameTimes[0], frameTimes[1]);
        player.setFacing(animState);
        
        loadStage = 10;
        repaintNow();
        // Spawn codes come from the map. On chapter 0's first task, back-layer codes 1 and 2
        // become enemies of those kinds; after it, codes 3 to 5 become kinds 11 to 13.
        // (random.nextInt() >>> 1) % 4 + 1 gives a facing of 1 to 4, because the shift clears the
        // sign bit.
        if (chapter==0) {
            if (stage==0) {
                this.questPrompt = 1;
                this.autoMove = false;
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (backLayer[i][j] == 1 || backLayer[i][j] == 2) {
                            addEntity(backLayer[i][j], (random.nextInt() >>> 1) % 4 + 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            } else {
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (backLayer[i][j] == 3 || backLayer[i][j] == 4 || backLayer[i][j] == 5) {
                            addEntity(backLayer[i][j] + 8, 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            }
        }
        // Chapter 1 turns front codes 25 and 26 into kinds 1 and 2 while stage is below 2, and
        // code 42 into kind 13 afterwards.
        if (chapter==1) {
            if (stage<2) {
                this.questPrompt = 1;
                this.autoMove = false;
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (frontLayer[i][j] == 25 || frontLayer[i][j] == 26) {
                            addEntity(frontLayer[i][j] - 24, (random.nextInt() >>> 1) % 4 + 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            } else {
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (frontLayer[i][j] == 42) {
                            addEntity(13, 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            }
        }
        loadStage = 11;
        // Chapters 2, 4, 7 and 8 each have a single boss, of kind 7, 8, 9 or 10, at tile (10, 10)
        // until their stage threshold is passed.
        if (chapter==2) {
            if (stage < 3) {
                this.questPrompt = 1;
                this.autoMove = false;
                addEntity(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        // Chapter 3 turns front codes 30 and 37 into kinds 3 and 4 while stage is below 4, and
        // code 35 into kind 13 afterwards.
        if (chapter==3) {
            if (stage < 4) {
                this.questPrompt = 1;
                this.autoMove = false;
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (frontLayer[i][j] == 30) {
                            addEntity(3, (random.nextInt() >>> 1) % 4 + 1, i, j);
                            enemyMax += 1;
                        }
                        if (frontLayer[i][j] == 37) {
                            addEntity(4, (random.nextInt() >>> 1) % 4 + 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            }else {
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (frontLayer[i][j] == 35) {
                            addEntity(13, 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            }
        }
        loadStage = 12;
        if (chapter==4) {
            if (stage < 5) {
                this.questPrompt = 1;
                this.autoMove = false;
                addEntity(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        // Chapters 5 and 6 spawn kinds 5 and 6 on every load without setting questPrompt or
        // autoMove.
        if (chapter==5) {
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < mapRows; j++) {
                    if (frontLayer[i][j] == 35) {
                        addEntity(5, (random.nextInt() >>> 1) % 4 + 1, i, j);
                        enemyMax += 1;
                    }
                    if (frontLayer[i][j] == 42) {
                        addEntity(6, (random.nextInt() >>> 1) % 4 + 1, i, j);
                        enemyMax += 1;
                    }
                }
            }
        }
        if (chapter==6) {
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < mapRows; j++) {
                    if (backLayer[i][j] == 1) {
                        addEntity(5, (random.nextInt() >>> 1) % 4 + 1, i, j);
                        enemyMax += 1;
                    }
                    if (backLayer[i][j] == 2) {
                        addEntity(6, (random.nextInt() >>> 1) % 4 + 1, i, j);
                        enemyMax += 1;
                    }
                }
            }
        }
        if (chapter==7) {
            if (stage < 6) {
                this.questPrompt = 1;
                this.autoMove = false;
                addEntity(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        if (chapter==8) {
            if (stage < 7) {
                this.questPrompt = 1;
                this.autoMove = false;
                addEntity(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        
        loadStage = 13;
        repaintNow();
        if (hasEvent && eventCount >= 1) {
            // A return through the portal adds one back, two columns left of the start tile.
            addEntity(17, 1, frameTimes[0]-2, frameTimes[1]);
        }

        loadStage = 14;
        repaintNow();
        
        // each table entry (x, y) becomes a tile index x + y * mapCols
        collisionBoxes = new int[4][];
        // Chapter 1's group 0 pair {36, 39} on a 40-column map becomes 36 + 39 * 40 = 1596.
        collisionBoxes[0] = new int[heroMoveTable[chapter].length];
        for (int i = 0; i < collisionBoxes[0].length; i++) {
            collisionBoxes[0][i] = heroMoveTable[chapter][i][0] + heroMoveTable[chapter][i][1] * mapCols;
        }
        
        loadStage = 15;
        repaintNow();
        collisionBoxes[1] = new int[heroAttackTable[chapter].length];
        for (int i = 0; i < collisionBoxes[1].length; i++) {
            collisionBoxes[1][i] = heroAttackTable[chapter][i][0] + heroAttackTable[chapter][i][1] * mapCols;
        }
        collisionBoxes[2] = new int[heroJumpTable[chapter].length];
        for (int i = 0; i < collisionBoxes[2].length; i++) {
            collisionBoxes[2][i] = heroJumpTable[chapter][i][0] + heroJumpTable[chapter][i][1] * mapCols;
        }
        
        collisionBoxes[3] = new int[heroHurtTable[chapter].length];
        for (int i = 0; i < collisionBoxes[3].length; i++) {
            collisionBoxes[3][i] = heroHurtTable[chapter][i][0] + heroHurtTable[chapter][i][1] * mapCols;
        }
        
        // Play resumes here; the remaining steps only free the loading images and the map reader.
        state = 6;
        busy = false;
        
        loadStage = 16;
        cloudImage = null;
        groundTile = null;
        loadingImage = null;
        mapLoader.unload();
        mapLoader = null;
        System.gc();

        // The row windows are allocated once: three box cells, nine bag cells and six shop cells.
        if (firstInit) {
            boxRow = new byte[3];
            bagRow = new byte[9];
            shopRow = new byte[6];
            firstInit = false;
        }
        loadStage = 17;

        loadStage = 18;

        
        loadStage = 19;

       
        this.loadStage = 20;
        repaintNow();
        busy = false;
    }

    
    /**
     * Drops the actor references up to actorCount without changing the count, and replaces the
     * image cache with empty arrays, so getCachedImage reloads every path.
     */
    private static void clearImageCache() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        cacheNames = null;
        bulletFrames = null;
        System.gc();
        cacheNames = new String[cacheSize];
        bulletFrames = new Image[cacheSize];
        cacheUsed = 0;
    }

    /**
     * Returns the image for a path, loading and appending it on first use. Paths are matched with
     * compareTo, and entries last until clearImageCache.
     */
    public static Image getCachedImage(String rc) {
        int idx = -1;
        for (int i = 0; i < cacheUsed; i++) {
            if (rc.compareTo(cacheNames[i]) == 0) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            cacheNames[cacheUsed] = rc;
            bulletFrames[cacheUsed] = loadImage(rc);
            cacheUsed++;
            return bulletFrames[cacheUsed - 1];
        } else {
            return bulletFrames[idx];
        }
    }

    
    
    /**
     * Frees the effects, the tile sheet and the image cache before opening the pak, so only one
     * map's resources stay loaded.
     */
    private void loadPak(String pak) {
        clearMapSlots();
        clearImageCache();
        System.gc();
        mapLoader = new Hero(pak);
    }

   
    /**
     * Decodes the map: four header bytes (columns, rows, tile width, tile height), then one back
     * byte and one front byte per cell, row by row. The bytes are signed, so each size is at most
     * 127, and a 40 by 40 map takes 4 + 3200 bytes. It also puts the hero in the next actor slot
     * and restarts the entity ids.
     */
    private boolean loadMap(String map, String tiles) {
        offsetY = 0;
        offsetX = 0;
        fullRedraw = true;
        
        clearImageCache();
        System.gc();
        
        entityIdSeq = 0;
        actors[actorCount++] = player;
        player.reset();
        byte[] byteMap = null;       
        readPos = 0;
        final String tileName = tiles;
        
        clearMapSlots();
        backBuffer = loadImage(tileName);
        System.gc();

        byteMap = mapLoader.readMap(map);
        
        mapCols = byteMap[readPos++];
        mapRows = byteMap[readPos++];        
        tileWidth = byteMap[readPos++];
        tileHeight = byteMap[readPos++];
        backLayer = new byte[mapCols][mapRows];
        frontLayer = new byte[mapCols][mapRows];        
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
                backLayer[c][r] = byteMap[readPos++];
                frontLayer[c][r] = byteMap[readPos++];
            }
        }
        
        if(canvasWidth / tileWidth==0){
          shakeX=canvasWidth / tileWidth;
        }else{
          shakeX=canvasWidth / tileWidth + 1;
        }
        if(canvasHeight / tileHeight==0){
          shakeY=(canvasHeight / tileHeight);
        }else{
          shakeY=(canvasHeight / tileHeight + 1);
        }
        
        if (mapBuffer == null) {
            // Sized in 16-pixel tiles, one more than the covering count: 17 by 22 tiles, or 272 by
            // 352 pixels, on the 240 by 320 screen. They are created only when null, and
            // clearLevel nulls them, so each level gets fresh buffers.
            mapBuffer = Image.createImage((shakeX + 1) << 4, (shakeY + 1) << 4);
        }
        if (drawBuffer == null) {
            drawBuffer = Image.createImage((shakeX + 1) << 4, (tileHeight));
        }
        mapGraphics = mapBuffer.getGraphics();
        drawGraphics = drawBuffer.getGraphics();        
        int mapWidth = backBuffer.getWidth();
        int mapHeight = backBuffer.getHeight();
        return true;
    }

    
    /**
     * Clears the effects below effectCount and drops the tile sheet; effectCount is left as it is.
     */
    private void clearMapSlots() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }               
        backBuffer = null;        
        System.gc();
    }

    /**
     * Folds the keypad digits into the direction codes (2 up, 8 down, 4 left, 6 right) and the
     * select codes -6, -5 and 53 into -5. Right soft stays -7. Any other code, including * and 1,
     * comes back as -1, the same value as up.
     */
    public static int mapKeyCode(int keyCode) {
        int mapped;
        switch (keyCode) {
            case -7:
                mapped = -7;
                break;
            case -6:
            case -5:
            case 53:
                mapped = -5;
                break;
            case -4:
            case 54:
                mapped = -4;
                break;
            case -3:
            case 52:
                mapped = -3;
                break;
            case -2:
            case 56:
                mapped = -2;
                break;
            case -1:
            case 50:
                mapped = -1;
                break;
            default:
                mapped = -1;
                break;
        }
        return mapped;
    }

    
    /**
     * Queues one key for run. A press during the pause only resumes play, and presses while busy
     * are dropped. -11 is mapped to right soft.
     */
    public final void keyPressed(int keyCode) {
        if(!running){
            running=true;
            return;
        }
        if (busy) {
            return;
        }
        keyQueued = true;
        keyPending=true;
        lastKey = keyCode;
        if (lastKey == -11) {
            lastKey = -7;
        }
    }

    /**
     * Fills dialogLines2 with the description of the selected item and switches to the state that
     * shows it. Kinds 1 to 3 read itemStats and itemTexts; kinds 0, 4 and 5 read equipStats and
     * equipTexts. Any other kind resets the counters and sizes the dialog but leaves the text and
     * state unchanged.
     */
    private void buildItemDialog(int kind) {
        frameCount = 0;
        choiceIndex = 0;
        dialogIndex = 0;
        // returnState remembers the page, so the dialog and any message it leads to go back to it.
        returnState = state;
        int index = 0;

        if (kind == 0) {
            if (slotCursor < 4) {
                index = equipped[slotCursor] - 1;
            } else {
                index = boxRow[dropIndex - boxTop] - 1;
            }
            state = 18;
        } else if (kind == 1) {
            // The slot is the cursor less three slots per row of bagTop. The two-wide grids
            // below subtract two per row instead.
            index = bagRow[gridCursor - bagTop * 3] - 1;
            state = 20;
        } else if (kind == 2) {
            index = bagRow[bagIndex - (cursorY << 1)] - 1;
            state = 24;
        } else if (kind == 3) {
            index = shopRow[cursorAltX - (cursorAltY << 1)] - 1;
            state = 25;
        } else if (kind == 4) {
            index = boxRow[bagIndex - (cursorY << 1)] - 1;
            state = 24;
        } else if (kind == 5) {
            index = shopRow[cursorAltX - (cursorAltY << 1)] - 1;
            state = 25;
        }

        // Kinds 2 and 4 are sales and show half the price: an item costing 30 shows 15.
        if (kind != 0 && kind != 4 && kind != 5) {
            if (kind >= 1 && kind <= 3) {
                int price = itemStats[index][5];
                if (kind == 2) {
                    price /= 2;
                }
                String effectText = "";
                // Effect 0 items list their heal amount and effect 1 items their column 4 value;
                // other effects add no line.
                if (itemStats[index][0] == 0) {
                    effectText = new StringBuffer().append(costLabels[0]).append("：").append("+").append(itemStats[index][1]).append("\n")
                            .toString();
                } else if (itemStats[index][0] == 1) {
                    effectText = new StringBuffer().append(costLabels[1]).append("：").append("+").append(itemStats[index][4]).append("\n")
                            .toString();
                }
                dialogLines2 = wrapText(new StringBuffer().append(infoTabText[0]).append("：").append(itemTexts[index][1]).append("\n").append(infoTabText[1])
                        .append("：").append(itemTexts[index][2]).append("\n").append(effectText).append("价格")
                        .append("：").append(price).append("金币").toString(), 100);
            }
        } else {
            int price = equipStats[index][5];
            if (kind == 4) {
                price /= 2;
            }
            dialogLines2 = wrapText(new StringBuffer().append(infoTabText[0]).append("：").append(equipTexts[index][2]).append("\n").append(infoTabText[1])
                    .append("：").append(equipTexts[index][3]).append("\n").append(bonusLabels[0]).append("：").append("+")
                    .append(equipStats[index][1]).append("\n").append(bonusLabels[1]).append("：").append("+").append(equipStats[index][2])
                    .append("\n").append(bonusLabels[2]).append("：").append("+").append(equipStats[index][3]).append("\n")
                    .append(bonusLabels[3]).append("：").append(equipStats[index][4]).append("\n").append(bonusLabels[4]).append("：")
                    .append("+").append(equipStats[index][6]).append("\n").append("价格").append("：").append(price)
                    .append("金币").toString(), 100);
        }
        dialogWidth = 124;
        dialogHeight = dialogX + fontHeight + 8;
    }

    /**
     * Sizes a one-line message box and switches to its state: -1 task complete (30), 0 defeat
     * (13), 1 not enough money (26), 2 level too low (27), 3 box full (28), 4 saving (29). Only -1
     * and 0 restart frameCount, because paint counts 20 ticks before those screens reset the game.
     */
    public static void showResultMessage(int kind) {
        if (kind == -1) {
            frameCount = 0;
            dialogWidth = font.stringWidth("任务完成！") + 4;
            dialogHeight = fontHeight + 8;
            state = 30;
            return;
        }
        if (kind == 0) {
            frameCount = 0;
            dialogWidth = font.stringWidth("战斗失败") + 4;
            dialogHeight = fontHeight + 8;
            state = 13;
            return;
        }
        if (kind == 1) {
            dialogWidth = font.stringWidth("金钱不够！") + 4;
            dialogHeight = fontHeight + 8;
            state = 26;
            return;
        }
        if (kind == 2) {
            dialogWidth = font.stringWidth("等级不够！") + 4;
            dialogHeight = fontHeight + 8;
            state = 27;
            return;
        }
        if (kind == 3) {
            dialogWidth = font.stringWidth("箱子已满！") + 4;
            dialogHeight = fontHeight + 8;
            state = 28;
            return;
        }
        if (kind == 4) {
            dialogWidth = font.stringWidth("正在保存资料...") + 4;
            dialogHeight = fontHeight + 8;
            state = 29;
        }
    }

    // Draws each character from a strip of digit glyphs; '-' is the glyph after '9'.
    public static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int spacing) {
        // The strip holds glyphs 0 to 9 and then '-', each spacing wide. For '3' at i = 0, the
        // clip covers x to x + spacing and the strip is drawn at x - 3 * spacing, so only glyph 3
        // shows.
        int height = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit;
            if (text.charAt(i) == '-') {
                digit = 10;
            } else {
                digit = text.charAt(i) - 48;
            }
            graphics.setClip(x + i * spacing, y, spacing, height);
            graphics.drawImage(digits, x + (i - digit) * spacing, y, 20);
        }
    }

    /**
     * Draws exactly as drawDigits does, step for step.
     */
    public static void drawDigitsAlt(Graphics graphics, String text, Image digits, int x, int y, int spacing) {
        int height = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit;
            if (text.charAt(i) == '-') {
                digit = 10;
            } else {
                digit = text.charAt(i) - 48;
            }
            graphics.setClip(x + i * spacing, y, spacing, height);
            graphics.drawImage(digits, x + (i - digit) * spacing, y, 20);
        }
    }

    /**
     * Loads /ui/p0.png to /ui/p2.png in order; a file that fails to load leaves a null entry.
     */
    private Image[] loadPanelImages() {
        Image[] images = new Image[3];
        for (int i = 0; i < 3; i++) {
            images[i] = loadImage(new StringBuffer().append("/ui/p").append(i).append(".png").toString());
        }
        return images;
    }

    /**
     * Builds a fresh state 15 menu from monsterImages, passing y values one image height below and
     * above the bottom edge, then enters state 15 with frameCount restarted. Every page of the
     * game menu returns through here.
     */
    private void initSprite() {
        mainMenu = new Menu(monsterImages, null, 0, canvasHeight + monsterImages[0].getHeight(), 0, canvasHeight - monsterImages[0].getHeight(), 0, -5, 20, (byte) 1);
        state = 15;
        frameCount = 0;
    }

    protected final void keyReleased(int keyCode) {
        // busy is cleared before dashing is reset. Swapping these two steps would stop busy from
        // ever being cleared here.
        if (dashing) {
            busy = false;
        }
        if (!Sprite.rageActive) {
            dashing = false;
        }
        keyQueued = false;
        if (!Sprite.rageActive) {
            rightHeld = false;
            leftHeld = false;
            downHeld = false;
            upHeld = false;
        }
    }

    /**
     * serviceRepaints makes paint run before this returns, so startLevel's progress shows while it
     * keeps working.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Keeps mapBuffer matching the tiles under the camera. After loadMap it redraws every visible
     * tile. After that it compares the camera's top-left tile with lastTileX and lastTileY, shifts
     * the buffer by one tile through drawBuffer, and draws only the uncovered column or row. Each
     * call handles at most one column shift or one row shift.
     */
    private void drawScrollingMap() {
        if (fullRedraw) {
            // Redraw every visible tile into the map buffer.
            Game self = this;
            mapGraphics.setColor(0);
            self.mapGraphics.fillRect(0, 0, self.mapBuffer.getWidth(), self.mapBuffer.getHeight());
            // With offsetX -40 and 16-pixel tiles, startCol is 40 / 16 = 2.
            int startCol = -self.offsetX / self.tileSize;
            int startRow = -self.offsetY / self.tileSize;
            int endCol = startCol + self.shakeX + 1;
            int endRow = startRow + self.shakeY + 1;
            int tilesPerRow = self.backBuffer.getWidth() / self.tileSize;
            for (int row = startRow; row < endRow; row++) {
                int py = (row - startRow) * self.tileSize;
                if (row >= 0 && row < self.mapRows) {
                    for (int col = startCol; col < endCol; col++) {
                        if (col >= 0 && col < self.mapCols) {
                            int tileId = Math.abs(self.backLayer[col][row]);
                            int px = (col - startCol) * self.tileSize;
                            self.mapGraphics.setClip(px, py, self.tileWidth, self.tileHeight);
                            if (tileId != 0) {
                                // Tile id n maps to the sheet cell ((n - 1) % tilesPerRow, (n - 1)
                                // / tilesPerRow). With 8 tiles per row, id 11 is cell (2, 1), so
                                // the sheet is drawn 32 pixels left and 16 pixels up of the clip.
                                self.mapGraphics.drawImage(self.backBuffer, px - (tileId - 1) % tilesPerRow * self.tileSize, py - (tileId - 1) / tilesPerRow * self.tileSize, 20);
                            }
                            int overId;
                            if ((overId = Math.abs(self.frontLayer[col][row])) != 0) {
                                self.mapGraphics.drawImage(self.backBuffer, px - (overId - 1) % tilesPerRow * self.tileSize, py - (overId - 1) / tilesPerRow * self.tileSize, 20);
                            }
                        }
                    }
                }
            }
            self.lastTileX = startCol;
            self.lastTileY = startRow;
            self.mapGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            fullRedraw = false;
            return;
        }
        // Otherwise shift the buffer by one tile and draw only the newly exposed column or row.
        int startCol = -offsetX / tileSize;
        int startRow = -offsetY / tileSize;
        int colSpan = shakeX + 1;
        int rowSpan = this.shakeY + 1;
        int lastRow = startRow + rowSpan - 1;
        int lastCol = startCol + colSpan - 1;
        int tilesPerRow = backBuffer.getWidth() / tileSize;
        mapGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        // The camera moved right: each band is copied one tile to the left, then the new last
        // column is drawn.
        if (lastTileX < startCol) {
            for (int band = this.shakeY; band >= 0; band--) {
                int offset = band * tileWidth;
                drawGraphics.fillRect(0, 0, drawBuffer.getWidth(), drawBuffer.getHeight());
                drawGraphics.drawImage(mapBuffer, -tileWidth, -offset, 20);
                mapGraphics.drawImage(drawBuffer, 0, offset, 20);
            }
            mapGraphics.setColor(0);
            if (lastCol >= 0 && lastCol < mapCols) {
                for (int row = startRow; row < startRow + rowSpan; row++) {
                    if (row >= 0 && row < mapRows) {
                        int tileId = Math.abs(backLayer[lastCol][row]);
                        int py = (row - startRow) * tileSize;
                        mapGraphics.setClip((lastCol - startCol) * tileSize, py, tileWidth, tileHeight);
                        if (tileId != 0) {
                            mapGraphics.drawImage(backBuffer, (lastCol - startCol) * tileSize - (tileId - 1) % tilesPerRow * tileSize, py - (tileId - 1) / tilesPerRow * tileSize, 20);
                        }
                        int overId;
                        if ((overId = Math.abs(frontLayer[lastCol][row])) != 0) {
                            mapGraphics.drawImage(backBuffer, (lastCol - startCol) * tileSize - (overId - 1) % tilesPerRow * tileSize, py - (overId - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileX = startCol;
            return;
        }
        // The camera moved left: bands move one tile right, then the new first column is drawn.
        if (lastTileX > startCol) {
            for (int band = this.shakeY; band >= 0; band--) {
                drawGraphics.fillRect(0, 0, drawBuffer.getWidth(), drawBuffer.getHeight());
                drawGraphics.drawImage(mapBuffer, 0, -(band * tileSize), 20);
                mapGraphics.drawImage(drawBuffer, tileWidth, band * tileSize, 20);
            }
            if (startCol >= 0 && startCol < mapCols) {
                for (int row = startRow; row < startRow + rowSpan; row++) {
                    if (row >= 0 && row < mapRows) {
                        int tileId = Math.abs(backLayer[startCol][row]);
                        int py = (row - startRow) * tileSize;
                        mapGraphics.setClip(0, py, tileWidth, tileHeight);
                        if (tileId != 0) {
                            mapGraphics.drawImage(backBuffer, -((tileId - 1) % tilesPerRow * tileSize), py - (tileId - 1) / tilesPerRow * tileSize, 20);
                        }
                        int overId;
                        if ((overId = Math.abs(frontLayer[startCol][row])) != 0) {
                            mapGraphics.drawImage(backBuffer, -((overId - 1) % tilesPerRow * tileSize), py - (overId - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileX = startCol;
            return;
        }
        // The camera moved down: bands are copied upward starting from the top, so each is read
        // before it is overwritten, then the new last row is drawn.
        if (lastTileY < startRow) {
            for (int band = 1; band <= this.shakeY; band++) {
                drawGraphics.fillRect(0, 0, drawBuffer.getWidth(), drawBuffer.getHeight());
                drawGraphics.drawImage(mapBuffer, 0, -band * tileHeight, 20);
                mapGraphics.drawImage(drawBuffer, 0, (band - 1) * tileHeight, 20);
            }
            if (lastRow >= 0 && lastRow < mapRows) {
                for (int col = startCol; col < startCol + colSpan; col++) {
                    if (col >= 0 && col < mapCols) {
                        int tileId = Math.abs(backLayer[col][lastRow]);
                        int py = (lastRow - startRow) * tileSize;
                        mapGraphics.setClip((col - startCol) * tileSize, py, tileWidth, tileHeight);
                        if (tileId != 0) {
                            mapGraphics.drawImage(backBuffer, (col - startCol) * tileSize - (tileId - 1) % tilesPerRow * tileSize, py - (tileId - 1) / tilesPerRow * tileSize, 20);
                        }
                        int overId;
                        if ((overId = Math.abs(frontLayer[col][lastRow])) != 0) {
                            mapGraphics.drawImage(backBuffer, (col - startCol) * tileSize - (overId - 1) % tilesPerRow * tileSize, py - (overId - 1) / tilesPerRow * tileSize, 20);
                        }
                    }
                }
            }
            lastTileY = startRow;
            return;
        }
        if (lastTileY > startRow) {
            // The camera moved up: bands are copied down starting from the bottom, for the same
            // reason, then the new first row is drawn.
            for (int band = this.shakeY; band >= 0; band--) {
                drawGraphics.fillRect(0, 0, drawBuffer.getWidth(), drawBuffer.getHeight());
                drawGraphics.drawImage(mapBuffer, 0, -(band * tileSize), 20);
                mapGraphics.drawImage(drawBuffer, 0, (band + 1) * tileSize, 20);
            }
            if (startRow >= 0 && startRow < mapRows) {
                for (int col = startCol; col < startCol + colSpan; col++) {
                    if (col >= 0 && col < mapCols) {
                        int tileId = Math.abs(backLayer[col][startRow]);
                        mapGraphics.setClip((col - startCol) * tileSize, 0, tileWidth, tileHeight);
                        if (tileId != 0) {
                            mapGraphics.drawImage(backBuffer, (col - startCol) * tileSize - (tileId - 1) % tilesPerRow * tileSize, -((tileId - 1) / tilesPerRow * tileSize), 20);
                        }
                        int overId;
                        if ((overId = Math.abs(frontLayer[col][startRow])) != 0) {
                            mapGraphics.drawImage(backBuffer, (col - startCol) * tileSize - (overId - 1) % tilesPerRow * tileSize, -((overId - 1) / tilesPerRow * tileSize), 20);
                        }
                    }
                }
            }
            lastTileY = startRow;
        }
    }

    /**
     * Draws the loading screen of state 9. The ground image rises by loadStage * canvasHeight / 15
     * pixels, 21 pixels per stage on a 320-pixel screen, with the cloud on its edge and the
     * loading image centred.
     */
    private void drawTitleScreen(Graphics graphics) {
        int[] stops = {0, 14, 32};
        int[] speeds = {14, 18, 20};
        groundTile.getWidth();
        groundTile.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        graphics.setClip(0, canvasHeight - loadStage * canvasHeight / 15, canvasWidth, canvasHeight);
        for (int row = 0; row < canvasHeight / groundTile.getHeight(); row++) {
            graphics.drawImage(groundTile, canvasWidth >> 1, row * groundTile.getHeight(), 17);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(cloudImage, canvasWidth >> 1, canvasHeight - loadStage * canvasHeight / 15 - cloudImage.getHeight(), 17);
        graphics.drawImage(loadingImage, canvasWidth >> 1, (canvasHeight >> 1) - (loadingImage.getHeight() >> 1), 17);
    }

    /**
     * Plays the intro by animTimer, one step per paint. The first story text scrolls up one pixel
     * per frame over backImage until 550. From 571 to 630 the second image slides up 60 pixels
     * while the second text scrolls. After 780 the first level loads from inside paint. With
     * animTimer 100, the first line is drawn at 320 - 100 - 22 = 198.
     */
    private void drawIntroScreen(Graphics graphics) {
        animTimer++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if (animTimer >= 0 && animTimer < 550) {
            graphics.drawImage(backImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, 5);
        } else if (animTimer >= 550) {
            graphics.setColor(16777215);
            graphics.drawString("一天......", canvasWidth >> 1, 50, 17);
            if (animTimer > 570 && animTimer <= 630) {
                graphics.drawImage(enemyImage, 0, 0 - (animTimer - 570), 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, canvasHeight - 70, canvasWidth, 70);
            }
            if (animTimer > 630) {
                graphics.drawImage(enemyImage, 0, -60, 0);
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, 5);
                graphics.setColor(0);
                graphics.fillRect(0, canvasHeight - 70, canvasWidth, 70);
            }
        }
        if (animTimer < 550) {
            graphics.setClip(0, canvasHeight - 120, canvasWidth, 115);
            for (int i = 0; i < enemyNames.length; i++) {
                graphics.setColor(16777215);
                graphics.drawString(enemyNames[i], canvasWidth >> 1, canvasHeight - animTimer + 22 * (i - 1), 17);
            }
        }
        if (animTimer > 570) {
            graphics.setClip(0, canvasHeight - 65, canvasWidth, 60);
            graphics.setColor(16777215);
            for (int i = 0; i < itemNames.length; i++) {
                graphics.drawString(itemNames[i], canvasWidth >> 1, canvasHeight - (animTimer - 570) + 22 * (i - 1), 17);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, canvasHeight - 25, canvasWidth, 25);
        graphics.setColor(-1);
        graphics.drawString("跳过", ((Displayable) this).getWidth() - 44, ((Displayable) this).getHeight() - 24,
                0);
        if (animTimer > 780) {
            startLevel(false);
        }
    }

/**
 * Draws the screen for the current state, which alone chooses the whole display; states 13, 29
 * and 30 also change game data and state from inside paint.
 */
protected final void paint(Graphics gfx)

{

	 gfx.setFont(font);

    switch(state)

    {

    // Music prompt: the left label answers left soft (music on) and the right label answers right
    // soft (music off).
    case 0: // '\0'

        gfx.setColor(0);

        gfx.fillRect(0, 0, canvasWidth, canvasHeight);

        drawOutlinedText(gfx, "是否开启音乐？", canvasWidth / 2, canvasHeight / 2, 16777215, 0, 17);

        gfx.setColor(16777215);

        gfx.drawString("是", 0, canvasHeight - fontHeight, 0);

        gfx.drawString("否", canvasWidth - charWidth, canvasHeight - fontHeight, 0);

        break;



    case 1: // '\001'

        if(cpImage != null)

        {

            gfx.setColor(16777215);

            gfx.fillRect(0, 0, canvasWidth, canvasHeight);

            gfx.drawImage(cpImage, canvasWidth / 2, canvasHeight / 2, 3);

        }

        break;



    case 2: // '\002'

    case 4: // '\004'

    {

        animTick++;

        gfx.setColor(16777215);

        gfx.fillRect(0, 0, canvasWidth, canvasHeight);

        gfx.drawImage(backgroundImages[0], 0, 0, 20);

        gfx.setClip(0, 0, canvasWidth, canvasHeight);

		if(state==2)

        if(frameCount >= 24 && (frameCount / 3) % 2 == 0)

            drawOutlinedText(gfx, "按任意键开始", canvasWidth / 2, canvasHeight - 30, 16776960, 5001569, 17);

		if(state==4)

			{

            // Only the entry under menuCursor is drawn, with a cursor image that shifts one pixel
            // on alternate ticks.
            String s = mainMenuItems[menuCursor];

            if(menuCursor == 2)

                s = (new StringBuffer()).append(s).append(onOffText[charIndex]).toString();

            if(menuCursor == 1 && !hasSave)

                s = emptyRecordText;

            int l2 = font.stringWidth(mainMenuItems[0]);

            int x = (canvasWidth - l2) / 2;

            x -= 21 + 5;

            int y = canvasHeight - 30;

            gfx.setClip(x + frameCount % 2 + 5, y + 5, 20, 12);

            gfx.drawImage(cursorImages[0], x + frameCount % 2 + 5, y + 5, 0);

            y -= 5;

            gfx.setClip(x + 26, y + 5, l2, 25);

            drawOutlinedText(gfx, s, x + 26, y + 7, 16776960, 5001569, 20);

        }

        if(animTick >= 44)

        	animTick = 0;

        break;

    }



    case 3: // '\003'

    {

        gfx.setColor(0);

        gfx.fillRect(0, 0, canvasWidth, canvasHeight);

        drawList(gfx, dialogLines2, 0, 0, canvasWidth, canvasHeight);

        break;

    }



    case 6: // '\006'

    case 8: // '\b'

    case 11: // '\013'

    case 13: // '\r'

    case 15: // '\017'

    case 16: // '\020'

    case 17: // '\021'

    case 18: // '\022'

    case 19: // '\023'

    case 20: // '\024'

    case 21: // '\025'

    case 22: // '\026'

    case 23: // '\027'

    case 24: // '\030'

    case 25: // '\031'

    case 26: // '\032'

    case 27: // '\033'

    case 28: // '\034'

    case 29: // '\035'

    case 30: // '\036'

    case 33: // '!'

    case 34: // '"'

        // The map and actors are not drawn under the item dialogs (18, 20, 24, 25) or messages 26
        // to 28; every other state listed here draws them.
        if(state != 18 && state != 20 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28

           || state == 17 && menuB.phase != 0 || state == 19 && bagPanel.phase != 0 || state == 21 && helpMenu.phase != 0) {

            drawScrollingMap();

            gfx.setClip(0, 0, canvasWidth, canvasHeight);

            // Only the part of the offset within one tile is applied, because mapBuffer already
            // starts at the camera's tile. offsetX -37 gives -37 - (-2 * 16) = -5.
            gfx.drawImage(mapBuffer, offsetX + -((offsetX / tileSize) * tileSize), offsetY + -((offsetY / tileSize) * tileSize), 20);

            int i = 0;

            // ai holds actor indexes and ai1 their bottom edges, filled for the i actors that are
            // on screen.
            int[] ai = new int[actorCount];

            int[] ai1 = new int[actorCount];

            for(int i1 = 0; i1 < ai1.length; i1++)

                if(isOnScreen(actors[i1])) {

                    ai1[i] = actors[i1].posY + actors[i1].frameH;

                    ai[i] = i1;

                    i++;

                }

                // sort the visible actors by their base line so lower ones are drawn on top

                for(int j1 = 0; j1 < i; j1++) {

                    for(int l1 = j1 + 1; l1 < i; l1++)

                        if(ai1[j1] > ai1[l1]) {

                            int i2 = ai1[j1];

                            ai1[j1] = ai1[l1];

                            ai1[l1] = i2;

                            int k2 = ai[j1];

                            ai[j1] = ai[l1];

                            ai[l1] = k2;

                        }

                }

                for(int k1 = 0; k1 < i; k1++)

                    actors[ai[k1]].draw(gfx, offsetX, offsetY);

        }

        gfx.setClip(0, 0, canvasWidth, canvasHeight);

        gfx.setColor(0xff0000);

        // Effects are drawn after the actors, in slot order.
        for(int j = 0; j < effectCount; j++)

            if(effects[j] != null)

                effects[j].draw(gfx, offsetX, offsetY);

            if(popupVisible)

            {

                // The banner stays for 11 paints, counted by popupTimer.
                popupTimer++;

                gfx.setClip(canvasWidth / 2 - titleImage.getWidth() / 2, canvasHeight / 2 - titleImage.getHeight() / 2, titleImage.getWidth(), titleImage.getHeight());

                gfx.drawImage(titleImage, canvasWidth / 2 - titleImage.getWidth() / 2, canvasHeight / 2 - titleImage.getHeight() / 2, 20);

                gfx.setColor(255, 0, 0);

                gfx.drawString("武器更换", canvasWidth / 2 - titleImage.getWidth() / 2 + 8, canvasHeight / 2 - titleImage.getHeight() / 2 + 4, 20);

                if(popupTimer > 10)

                {

                    popupTimer = 0;

                    popupVisible = false;

                }

            }

            if(state == 11)

            {

                drawMenu(gfx, (canvasWidth - dialogWidth) / 2, (canvasHeight - dialogHeight) / 2);

            } else

            if(state == 13 || state == 30)

            {

                // The defeat or completion screen shows for ticks 0 to 20. From tick 20, the
                // inventories are wiped and loading restarts from inside paint, which leads back
                // to the main menu.
                if(frameCount <= 20)

                {

                    gfx.setClip(0, 0, canvasWidth, canvasHeight);

                    gfx.setColor(255, 0, 0);

                    gfx.fillRect(0, 0, canvasWidth, canvasHeight);

                    drawFramedBox(gfx, boxImage, (canvasWidth - dialogWidth) / 2, (canvasHeight - dialogHeight) / 2, dialogWidth, dialogHeight);

                    gfx.setColor(0xffffff);

                    gfx.setClip((canvasWidth - dialogWidth) / 2, (canvasHeight - dialogHeight) / 2, dialogWidth, dialogHeight);

                    String s1;

                    if(state == 13) {

                        s1 = "战斗失败";

                    } else {

                        s1 = "任务完成！";

                    }

                    gfx.drawString(s1, (canvasWidth - dialogWidth) / 2 + 2, (canvasHeight - dialogHeight) / 2 + 2, 20);

                }

                if(frameCount >= 20)

                {

                    equipped = new byte[4];

                    boxItems = new byte[36];

                    bagItems = new byte[36];

                    clearLevel(true);

                    setState((byte)31);

                    break;

                }

            }

            if(state != 13 && state != 30)

            {

                gfx.setClip(11, 7, 67, 9);

                gfx.setColor(0);

                gfx.fillRect(11, 7, 67, 9);

                // The red bar is clipped to hp * 67 / maxHp pixels: 50 of 100 gives 33.
                gfx.setClip(11, 7, (player.hp * 67) / player.maxHp, 9);

                gfx.setColor(255, 0, 0);

                gfx.fillRect(11, 7, 67, 9);

                gfx.setClip(8, 19, 64, 3);

                gfx.setColor(0);

                gfx.fillRect(8, 19, 64, 3);

                // The progress bar shows anchorX above the last threshold spawnFlag, at 64 pixels
                // for 40 points, the gap between two levels in levelCost. 20 points fill 32
                // pixels.
                gfx.setClip(8, 19, (player.anchorX - player.spawnFlag << 6) / 40, 3);

                gfx.setColor(0xcac67c);

                gfx.fillRect(8, 19, 64, 3);

                gfx.setClip(0, 0, bar[0].getWidth(), bar[0].getHeight());

                gfx.drawImage(bar[0], 0, 0, 0);

                gfx.setClip(canvasWidth - bar[1].getWidth(), 0, bar[1].getWidth(), bar[1].getHeight());

                gfx.drawImage(bar[1], canvasWidth - bar[1].getWidth(), 0, 0);

                gfx.setClip(canvasWidth - bar[1].getWidth() + 6, 6, bossImage.getWidth(), bossImage.getHeight() / 3);

                // bossImage holds three frames stacked vertically; the clip shows one third and the
                // image is raised by Sprite.phase thirds, so with a height of 30 and phase 2 it is
                // drawn at 6 - 20 = -14.
                gfx.drawImage(bossImage, canvasWidth - bar[1].getWidth() + 6, 6 - (Sprite.phase * bossImage.getHeight()) / 3, 0);

            }

            switch(state)

            {

            default:

                break;

            case 8: // '\b'

                if(panelMenu == null)

                    break;

                // panelMenu is updated, drawn and asked to confirm on each paint of state 8.
                panelMenu.update();

                panelMenu.draw(gfx);

                panelMenu.confirm();

                break;



            case 15: // '\017'

            case 16: // '\020'

            case 17: // '\021'

            case 18: // '\022'

            case 19: // '\023'

            case 20: // '\024'

            case 21: // '\025'

            case 22: // '\026'

            case 23: // '\027'

            case 24: // '\030'

            case 25: // '\031'

            case 26: // '\032'

            case 27: // '\033'

            case 28: // '\034'

            case 29: // '\035'

            {

                // Every menu still alive is updated and drawn on each paint in this order, so the
                // pages sit over the game menu and the board menu is on top.
                if(mainMenu != null)

                {

                    mainMenu.update();

                    mainMenu.draw(gfx);

                }

                if(menuA != null)

                {

                    menuA.update();

                    menuA.draw(gfx);

                }

                if(menuB != null)

                {

                    menuB.update();

                    menuB.draw(gfx);

                }

                if(bagPanel != null)

                {

                    bagPanel.update();

                    bagPanel.draw(gfx);

                }

                if(helpMenu != null)

                {

                    helpMenu.update();

                    helpMenu.draw(gfx);

                }

                if(boardMenu != null)

                {

                    boardMenu.update();

                    boardMenu.draw(gfx);

                }

                if(state == 18 || state == 20 || state == 24 || state == 25)

                    drawList(gfx, dialogLines2, (canvasWidth - dialogWidth) / 2, (canvasHeight - dialogHeight) / 2, dialogWidth, dialogHeight);

                if(state == 26 || state == 27 || state == 28 || state == 29)

                {

                    int i2 = (canvasWidth - dialogWidth) / 2;

                    int k2 = (canvasHeight - dialogHeight) / 2;

                    drawFramedBox(gfx, boxImage, i2, k2, dialogWidth, dialogHeight);

                    gfx.setColor(0xffffff);

                    gfx.setClip(i2 + 4, k2 + 4, dialogWidth, dialogHeight);

                    if(state == 26)

                        gfx.drawString("金钱不够！", i2 + 4, k2 + 4, 20);

                    else

                    if(state == 27)

                        gfx.drawString("等级不够！", i2 + 4, k2 + 4, 20);

                    else

                    if(state == 28)

                        gfx.drawString("箱子已满！", i2 + 4, k2 + 4, 20);

                    else

                    if(state == 29)

                    {

                        gfx.setClip(0, 0, canvasWidth, canvasHeight);

                        gfx.drawString("正在保存资料...", i2 + 4, k2 + 4, 20);

                        // Saving runs inside paint right after the message is drawn, and then play
                        // resumes.
                        saveRole();

                        state = 6;

                    }

                }

                break;

            }

            }

            if(state == 33 || state == 34)

            {

                gfx.setClip(0, 0, canvasWidth, canvasHeight);

                gfx.setColor(4080216);

                gfx.fillRect(0, 0, canvasWidth, 50);

                // tiled frame around the dialog strip: edges and corners are mirrored copies of the same tiles

                int boxX = 0;

                int boxY = 0;

                int boxW = canvasWidth;

                int boxH = 50;

                if(boxW < 32)

                    boxW = 32;

                else

                if(boxW > canvasWidth)

                    boxW = canvasWidth;

                if(boxH > canvasHeight)

                    boxH = canvasHeight;

                // On a 240-pixel strip, 15 tiles are drawn along the top and the bottom, and a
                // 50-pixel height takes 3 side tiles.
                for(int t1 = 0; t1 < boxW / 16; t1++)

                {

                    gfx.drawImage(frameTiles[1], boxX + t1 * 16, boxY, 20);

                    if(boxH == 16)

                        drawRegionFlipV(gfx, frameTiles[1], boxX + t1 * 16, boxY + 8, 20);

                    else

                        drawRegionFlipV(gfx, frameTiles[1], boxX + t1 * 16, boxY + boxH - 16, 20);

                }

                for(int t2 = 0; t2 < boxH / 16; t2++)

                {

                    gfx.drawImage(frameTiles[2], boxX, boxY + (t2 << 4), 20);

                    drawRegionFlipH(gfx, frameTiles[2], boxX + boxW - 16, boxY + (t2 << 4), 20);

                }

                gfx.drawImage(frameTiles[0], boxX, boxY, 20);

                drawRegionFlipH(gfx, frameTiles[0], boxX + boxW - 16, boxY, 20);

                if(boxH == 16)

                {

                    drawRegionFlipV(gfx, frameTiles[0], boxX, boxY + 8, 20);

                    drawRegionRot180(gfx, frameTiles[0], boxX + boxW - 16, boxY + 8, 20);

                } else

                {

                    drawRegionFlipV(gfx, frameTiles[0], boxX, boxY + boxH - 16, 20);

                    drawRegionRot180(gfx, frameTiles[0], boxX + boxW - 16, boxY + boxH - 16, 20);

                }

                gfx.setColor(16777215);

                if(pageOffset == 0)

                {

                    // Each line is drawn twice, one pixel apart, to look bold; selectedIndex cuts
                    // off the line being revealed.
                    gfx.drawString(dialogLines[battleMode].substring(0, selectedIndex), 10, 4, 20);

                    gfx.drawString(dialogLines[battleMode].substring(0, selectedIndex), 11, 4, 20);

                } else

                {

                    gfx.drawString(dialogLines[battleMode], 10, 4, 20);

                    gfx.drawString(dialogLines[battleMode], 11, 4, 20);

                    gfx.drawString(dialogLines[battleMode + 1].substring(0, selectedIndex), 10, 24, 20);

                    gfx.drawString(dialogLines[battleMode + 1].substring(0, selectedIndex), 11, 24, 20);

                }

                if(dialogOpen)

                    gfx.drawImage(arrowFrames[(frameCount / 2) % 2], (0 + canvasWidth) - arrowFrames[0].getWidth() - 5, 30, 20);

            }

            break;



        case 9: // '\t'

            drawTitleScreen(gfx);

            break;



        case 31: // '\037'

        {

            int ai[] = {

                0, 14, 32

            };

            int ai1[] = {

                14, 18, 20

            };

            int j2 = groundTile.getWidth();

            int l2 = groundTile.getHeight();

            gfx.setColor(0);

            gfx.fillRect(0, 0, canvasWidth, canvasHeight);

            // The curtain rises canvasHeight * frameCount * 2 / 38 pixels. At tick 19 that is 320
            // * 38 / 38 = 320, the full screen, one tick before state 31 ends.
            gfx.setClip(0, canvasHeight - (((canvasHeight * frameCount) * 2) / 38), canvasWidth, canvasHeight);

            // Only whole groundTile rows are tiled, so a height that is not a multiple of the image
            // leaves a gap at the bottom.
            for(int j1 = 0; j1 < canvasHeight / groundTile.getHeight(); j1++)

                gfx.drawImage(groundTile, canvasWidth >> 1, j1 * groundTile.getHeight(), 17);



            gfx.setClip(0, 0, canvasWidth, canvasHeight);

            gfx.drawImage(cloudImage, canvasWidth >> 1, (canvasHeight - (((canvasHeight * frameCount) * 2) / 38)) - cloudImage.getHeight(), 17);

            gfx.drawImage(loadingImage, canvasWidth >> 1, (canvasHeight >> 1) - (loadingImage.getHeight() >> 1), 17);

            break;

        }



        case 32: // ' '

            drawIntroScreen(gfx);

            break;



		case 97:

            gfx.setColor(0);

            gfx.fillRect(0, 0, screenWidth, screenHeight);

            gfx.setColor(0xffffff);

            gfx.drawString("你确认要返", screenWidth >> 1, screenHeight >> 1, 33);

            gfx.drawString("回主菜单？", screenWidth >> 1, (screenHeight >> 1) + 25, 33);

            gfx.drawString("是", 0, screenHeight - 2, 4 | 32);

            gfx.drawString("否", screenWidth, screenHeight - 2, 8 | 32);

            break;



	case 98:

            gfx.setColor(0);

            gfx.fillRect(0, 0, screenWidth, screenHeight);

            gfx.drawImage(lastImage, 0, 0, 0);

            gfx.setColor(0xffffff);

            gfx.drawString("你确认要访问", screenWidth >> 1, screenHeight >> 1, 33);

            gfx.drawString("游戏频道？", screenWidth >> 1, (screenHeight >> 1) + 25, 33);

            gfx.drawString("是", 0, screenHeight - 2, 4 | 32);

            gfx.drawString("否", screenWidth, screenHeight - 2, 8 | 32);

            break;



        case 99: // 'c'

            gfx.setColor(0);

            gfx.fillRect(0, 0, screenWidth, screenHeight);

            gfx.drawImage(lastImage, 0, 0, 0);

            gfx.setColor(0xffffff);

            if(!exitPrompt)

            {

                gfx.drawString("退出游戏", screenWidth >> 1, screenHeight >> 1, 33);

                gfx.drawString("是", 0, screenHeight - 2, 4 | 32);

                gfx.drawString("否", screenWidth, screenHeight - 2, 8 | 32);

            } else

            {

                gfx.drawString("更多精彩游戏", screenWidth >> 1, screenHeight >> 1, 33);

                gfx.drawString("尽在游戏频道", screenWidth >> 1, (screenHeight >> 1) + 25, 33);

                gfx.drawString("确定", 0, screenHeight - 2, 4 | 32);

                gfx.drawString("退出", screenWidth, screenHeight - 2, 8 | 32);

            }

            break;



        default:

            break;

        }

    // Set on every paint, which releases the wait at the end of the run tick.
    frameSync = 1;

    if(!running)

    {

        gfx.setColor(0);

        // The overlay covers the whole 240 by 320 screen and everything drawn before it.
        gfx.setClip(0, 0, 240, 320);

        gfx.fillRect(0, 0, 340, 320);

        gfx.setColor(0xffffff);

        gfx.drawString("游戏暂停", screenWidth >> 1, (screenHeight >> 1) - 22, 17);

        gfx.drawString("按任意键返回", screenWidth >> 1, screenHeight >> 1, 17);

    }

}

    /**
     * Finds an actor by variant, the id addEntity assigns. Negative and unknown ids give null.
     */
    private static Sprite findEntityById(int id) {
        if(id < 0) {
            return null;
        } else {
            for(int i = 0; i < actorCount; ++i) {
                if(actors[i].variant == id) {
                    return actors[i];
                }
            }

            return null;
        }
    }

    // Tests one step in the sprite's facing against the map and the nearby on-screen actors.
    public final boolean canMove(Sprite sprite) {
        // Both flags describe only this call; callers read them right after a false result.
        this.blocked = false;
        this.autoMoveFlag = false;
        // hitX and hitY are the hit box corner after the step; nextX and nextY are the frame
        // corner checked against the map bounds.
        int hitX = sprite.posX + sprite.hitOffX;
        int hitY = sprite.posY + sprite.hitOffY;
        int nextX = sprite.posX;
        int nextY = sprite.posY;
        switch(sprite.facing) {
            case 1:
                hitY -= sprite.step;
                nextY -= sprite.step;
                break;
            case 2:
                hitY += sprite.step;
                nextY += sprite.step;
                break;
            case 3:
                hitX -= sprite.step;
                nextX -= sprite.step;
                break;
            case 4:
                hitX += sprite.step;
                nextX += sprite.step;
        }

        // The frame must stay inside the map. Off the edge, the step fails without setting
        // blocked, and for variant 0 blockingId becomes -1.
        if(nextX >= 0 && nextY >= 0 && nextX + sprite.frameW < this.mapCols * this.tileWidth && nextY + sprite.frameH < this.mapRows * this.tileHeight) {
            // Nine points of the hit box (corners, edge midpoints and centre) are tested against
            // the tiles. A box at hitX 33 with hitW 10 on 16-pixel tiles has its centre in column
            // (33 + 5) / 16 = 2.
            if(!this.isWalkable((hitX + sprite.hitW / 2) / this.tileWidth, hitY / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable((hitX + sprite.hitW / 2) / this.tileWidth, (hitY + sprite.hitH) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable(hitX / this.tileWidth, (hitY + sprite.hitH / 2) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable((hitX + sprite.hitW) / this.tileWidth, (hitY + sprite.hitH / 2) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable(hitX / this.tileWidth, hitY / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable((hitX + sprite.hitW) / this.tileWidth, hitY / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable((hitX + sprite.hitW) / this.tileWidth, (hitY + sprite.hitH) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable(hitX / this.tileWidth, (hitY + sprite.hitH) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else if(!this.isWalkable((hitX + sprite.hitW / 2) / this.tileWidth, (hitY + sprite.hitH / 2) / this.tileHeight)) {
                this.blocked = true;
                return false;
            } else {
                boolean free = true;

                // Actors that are on screen and within 4 tiles are tested at 17 points of the box;
                // the first hit ends the test.
                for(int i = 0; i < actorCount; ++i) {
                    if(this.isOnScreen(actors[i])) {
                        int tileDx = Math.abs(actors[i].posX - sprite.posX) / this.tileWidth;
                        int tileDy = Math.abs(actors[i].posY - sprite.posY) / this.tileHeight;
                        if(actors[i].variant != sprite.variant && tileDx < 4 && tileDy < 4) {
                            if(actors[i].hitTest(hitX + sprite.hitW / 4, hitY)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + 3 * sprite.hitW / 4, hitY)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW / 4, hitY + sprite.hitH)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + 3 * sprite.hitW / 4, hitY + sprite.hitH)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX, hitY)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW, hitY)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX, hitY + sprite.hitH)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW, hitY + sprite.hitH)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW / 2, hitY + sprite.hitH / 2)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX, hitY + sprite.hitH / 2)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW, hitY + sprite.hitH / 2)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW / 2, hitY)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW / 2, hitY + sprite.hitH)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW, hitY + sprite.hitH / 4)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX, hitY + sprite.hitH / 4)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX + sprite.hitW, hitY + 3 * sprite.hitH / 4)) {
                                free = false;
                            } else if(actors[i].hitTest(hitX, hitY + 3 * sprite.hitH / 4)) {
                                free = false;
                            }

                            if(!free) {
                                // A hero step stopped by a living actor records that actor. A
                                // non-hero stopped by actors[0] raises autoMoveFlag.
                                if(sprite.cost == 1 && actors[i].hp > 0) {
                                    this.blockingId = actors[i].variant;
                                } else if(sprite.cost != 1 && i == 0 && sprite.hp > 0) {
                                    this.autoMoveFlag = true;
                                    this.blockingId = sprite.variant;
                                }

                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        } else {
            if(sprite.variant == 0) {
                this.blockingId = -1;
            }

            return false;
        }
    }

    /**
     * Values other than 1 to 4 leave the facing as it was.
     */
    private static void turnEntity(Sprite sprite, byte direction) {
        switch(direction) {
            case 1:
                sprite.setFacing(1);
                return;
            case 2:
                sprite.setFacing(2);
                return;
            case 3:
                sprite.setFacing(3);
                return;
            case 4:
                sprite.setFacing(4);
            default:
        }
    }

    /**
     * frameIndex advances on every call, but the position moves only while the actor is visible.
     */
    private static void stepEntity(Sprite sprite) {
        if(sprite != null) {
            ++sprite.frameIndex;
            if(sprite.visible) {
                switch(sprite.facing) {
                    case 1:
                        sprite.posY -= sprite.step;
                        break;
                    case 2:
                        sprite.posY += sprite.step;
                        break;
                    case 3:
                        sprite.posX -= sprite.step;
                        break;
                    case 4:
                        sprite.posX += sprite.step;
                }

            }
        }
    }

    /**
     * Cells off the map count as blocked, and so does a cell with back value 0 or front value -3.
     */
    private boolean isWalkable(int col, int row) {
        return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && this.backLayer[col][row] > 0 && this.frontLayer[col][row] >= 0;
    }

    /**
     * The offsets are 0 or negative, so their absolute values give the view's left and top edges.
     * An actor counts as on screen when any part of its frame overlaps the view; dead actors never
     * do.
     */
    private boolean isOnScreen(Sprite sprite) {
        if(sprite != null && !sprite.dead) {
            return sprite.posX + sprite.frameW > Math.abs(this.offsetX) && sprite.posY + sprite.frameH > Math.abs(this.offsetY) && sprite.posX < Math.abs(this.offsetX) + canvasWidth && sprite.posY < Math.abs(this.offsetY) + canvasHeight;
        } else {
            return false;
        }
    }

    /**
     * Draws the pause menu: a frame 5 pixels larger on each side, then one entry per fontHeight,
     * with the entry under menuCursor outlined.
     */
    private void drawMenu(Graphics graphics, int x, int y) {
        drawFramedBox(graphics, boxImage, x - 5, y - 5, dialogWidth + 10, dialogHeight + 10);
        graphics.setClip(x, y, dialogWidth, dialogHeight);

        for(int i = 0; i < pauseMenuItems.length; ++i) {
            graphics.setColor(16777215);
            String line;
            if(i == 1) {
                line = pauseMenuItems[i];
            } else {
                line = pauseMenuItems[i];
            }

            if(i == this.menuCursor) {
                drawOutlinedText(graphics, line, x + 4, y + 5 + i * fontHeight, 13434624, 4866324, 20);
            } else {
                graphics.drawString(line, x + 4, y + 5 + i * fontHeight, 20);
            }
        }

    }

    /**
     * Draws the lines from dialogIndex on, one fontHeight apart, inside the box. The item dialogs
     * (states 18, 20, 24 and 25) are framed and end in the two choices that left and right pick.
     */
    private void drawList(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        boolean choices = state == 18 || state == 20 || state == 24 || state == 25;
        int textHeight = height;
        if (choices) {
            drawFramedBox(graphics, boxImage, x, y, width, height);
            // The bottom line is kept free for the two choices.
            textHeight -= fontHeight + 4;
        }
        graphics.setClip(x, y, width, textHeight);
        graphics.setColor(16777215);
        for (int i = dialogIndex; i < lines.length; ++i) {
            graphics.drawString(lines[i], x + 10, y + 4 + (i - dialogIndex) * fontHeight, 20);
        }
        if (choices) {
            // Each state names what its first choice does: 18 takes a worn item off or puts a
            // box item on, 20 uses, 24 sells and 25 buys.
            String[] pair = state == 25 ? orderText : state == 24 ? orderText1 : state == 20 ? orderText2 : orderText3;
            graphics.setClip(x, y, width, height);
            for (int i = 0; i < 2; ++i) {
                String choice = (i == 0 && state == 18 && slotCursor == 4) ? equipTypeText[4] : pair[i];
                int choiceX = x + 10 + i * width / 2;
                int choiceY = y + height - fontHeight - 4;
                if (i == choiceIndex) {
                    drawOutlinedText(graphics, choice, choiceX, choiceY, 13434624, 4866324, 20);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString(choice, choiceX, choiceY, 20);
                }
            }
        }
    }

    /**
     * Moves the hero up to steps times in one direction. Each step takes the tile under the centre
     * of the hit box, checks it against the four exit groups, and moves through scrollCamera only
     * when canMove allows.
     */
    private void moveAlongPath(int direction, int steps) {
        player.flipFacing(direction);
        this.blockingId = -1;

        for(int step = 0; step < steps; ++step) {
            // With 40 columns and 16-pixel tiles, a centre at (100, 50) is tile 50 / 16 * 40 + 100
            // / 16 = 3 * 40 + 6 = 126.
            int tile = (player.posY + player.hitOffY + player.hitH / 2) / this.tileHeight * this.mapCols + (player.posX + player.hitOffX + player.hitW / 2) / this.tileWidth;
            boolean onExit = false;
            int exitIndex = -1;

            int group;
            for(group = 0; group < this.collisionBoxes.length; ++group) {
                // When a tile appears in several groups, the last group wins.
                for(int k = 0; k < this.collisionBoxes[group].length; ++k) {
                    if(tile == this.collisionBoxes[group][k]) {
                        onExit = true;
                        exitIndex = group;
                        break;
                    }
                }
            }

            if(onExit && this.lastStepTile != tile) {
                if(this.autoMove) {
                    // Leaving through an exit: remember the entry point and switch to the linked chapter.
                    this.frameTimes = new int[2];
                    // Leaving chapter 1 through group 0 sets the start tile to hitboxTable[4] =
                    // {12, 2}, the facing to frameDurations[2] = 2 and the chapter to
                    // animationLinks[1][0] = 2, then reloads.
                    this.frameTimes[0] = this.hitboxTable[(this.chapter << 2) + exitIndex][0];
                    this.frameTimes[1] = this.hitboxTable[(this.chapter << 2) + exitIndex][1];
                    this.animState = this.frameDurations[(this.chapter << 1) + exitIndex];
                    group = this.chapter;
                    this.chapter = this.animationLinks[group][exitIndex];
                    this.clearLevel(false);
                    this.startLevel(false);
                    return;
                }

                // Before the task is done, an exit only sets questPrompt 3, and the hero keeps
                // moving.
                questPrompt = 3;
            }

            this.lastStepTile = tile;
            if(this.canMove(player)) {
                this.scrollCamera(direction);
            }
        }

    }

    // Scrolls the map while the player is past the screen centre, otherwise moves the player on screen.
    public final void scrollCamera(int direction) {
        int scroll = 0;
        int dir = direction;
        int centerX = player.frameW / 2 + player.dashX;
        int centerY = player.frameH / 2 + player.dashY;
        int halfWidth = canvasWidth / 2;
        int halfHeight = canvasHeight / 2;
        if(dir == 3) {
            scroll = centerX < halfWidth?0:1;
        } else if(dir == 4) {
            scroll = centerX > halfWidth?0:1;
        } else if(dir == 1) {
            scroll = centerY < halfHeight?0:1;
        } else if(dir == 2) {
            scroll = centerY > halfHeight?0:1;
        } else {
            scroll = 1;
        }

        if(scroll != 0) {
            int step = player.step;
            int scrollDir = direction;
            Game game = this;
            boolean scrolled;
            switch(scrollDir) {
                case 1:
                    // offsetY stops at canvasHeight - mapRows * tileHeight. With 40 rows of 16
                    // pixels that is -320, and since step appears on both sides, the test is
                    // offsetY > -320.
                    if(game.offsetY - step > canvasHeight - game.mapRows * game.tileHeight - step) {
                        game.offsetY -= step;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                    break;
                case 2:
                    // Scrolling back toward the origin stops at 0.
                    if(game.offsetY < 0) {
                        game.offsetY += step;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                    break;
                case 3:
                    if(game.offsetX - step > canvasWidth - game.mapCols * game.tileWidth - step) {
                        game.offsetX -= step;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                    break;
                case 4:
                    if(game.offsetX < 0) {
                        game.offsetX += step;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                    break;
                default:
                    scrolled = true;
            }

            // When the map scrolled, player.nudge(direction) runs. At a map edge, player.move
            // moves the hero within the screen bounds instead.
            if(scrolled) {
                player.nudge(direction);
            } else {
                player.move(direction, 0, 0, canvasWidth, canvasHeight);
            }
        } else {
            player.move(direction, 0, 0, canvasWidth, canvasHeight);
        }

    }

    /**
     * Puts the camera and the hero on a start tile by replaying scroll steps from the origin:
     * scrollCamera(3) until col * tileWidth plus half the spare tile width is covered, then
     * scrollCamera(1) for the rows. With 16-pixel tiles and a 16-pixel frame, column 7 takes 112
     * pixels, or 28 calls at a step of 4. The targets match addEntity's placement.
     */
    private void centerView(int col, int row) {
        byte origin = 0;
        this.offsetY = origin;
        this.offsetX = origin;
        player.reset();

        int distance;
        for(distance = 0; distance < col * this.tileWidth + (this.tileWidth - player.frameW) / 2; distance += player.step) {
            this.scrollCamera(3);
        }

        for(distance = 0; distance < row * this.tileHeight - player.frameH + this.tileHeight / 2; distance += player.step) {
            this.scrollCamera(1);
        }

    }

    /**
     * Empties the actors and effects and resets both counts, and drops all level images, buffers
     * and layers. With dropPlayer it also drops the hero, so the next startLevel creates it again.
     */
    private void clearLevel(boolean dropPlayer) {
        int i;
        if(dropPlayer) {
            player = null;
        }

        for(i = 0; i < actorCount; ++i) {
            actors[i] = null;
        }

        for(i = 0; i < effectCount; ++i) {
            effects[i] = null;
        }

        actorCount = 0;
        effectCount = 0;
        // The actor in front of the player is gone with the others.
        this.blockingId = -1;
        buttonImage = null;
        bannerImage = null;
        iconImage = null;
        dialogFrames = null;
        boardImageB = null;
        this.backBuffer = null;
        bar = null;
        arrowFrames = null;
        titleImage = null;
        this.mapBuffer = null;
        this.drawBuffer = null;
        cursorImage = null;
        monsterImages = null;
        shadowImage = null;
        clearImageCache();
        System.gc();
        this.frontLayer = null;
        this.backLayer = null;
        armImage = null;
        armImageSource = null;
        boxImages = null;
        boxIndexImages = null;
        boxImage = null;
        System.gc();
    }

    /**
     * Places a new actor centred on column col, with the bottom of its frame half a tile into row
     * row. Row 10 with 16-pixel tiles and a 32-pixel frame gives posY 160 - 32 + 8 = 136.
     */
    private Sprite addEntity(int kind, int facing, int col, int row) {
        // Ids start at 1 on each map: loadMap resets the counter.
        ++this.entityIdSeq;
        Sprite sprite = new Sprite(kind, this.entityIdSeq);
        sprite.setFacing(facing);
        sprite.posX = col * this.tileWidth + (this.tileWidth - sprite.frameW) / 2;
        sprite.posY = row * this.tileHeight - sprite.frameH + this.tileHeight / 2;
        actors[actorCount] = sprite;
        ++actorCount;
        return sprite;
    }

    // Fills a box and draws its border from the cells of a 3x3 frame image.
    private static void drawFramedBox(Graphics graphics, Image image, int x, int y, int width, int height) {
        // The image holds 3 by 3 cells: the edges repeat the middle cells of its border and the
        // corners take its corner cells. A 24-pixel image has 8-pixel cells, so a box 124 wide
        // gets (124 - 16) / 8 + 1 = 14 top and bottom cells.
        graphics.setClip(x, y, width, height);
        graphics.setColor(7093770);
        graphics.fillRect(x, y, width, height);
        int cellW = image.getWidth() / 3;
        int cellH = image.getHeight() / 3;

        int i;
        for(i = 0; i < (width - cellW * 2) / cellW + 1; ++i) {
            graphics.setClip(x + cellW + cellW * i, y, cellW, cellH);
            graphics.drawImage(image, x + cellW + cellW * i - cellW, y, 20);
            graphics.setClip(x + cellW + cellW * i, y + height - cellH, cellW, cellH);
            graphics.drawImage(image, x + cellW + cellW * i - cellW, y + height - cellH - cellH * 2, 20);
        }

        for(i = 0; i < (height - cellH * 2) / cellH + 1; ++i) {
            graphics.setClip(x, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(image, x, y + cellH + cellH * i - cellH, 20);
            graphics.setClip(x + width - cellW, y + cellH + cellH * i, cellW, cellH);
            graphics.drawImage(image, x + width - cellW - cellW * 2, y + cellH + cellH * i - cellH, 20);
        }

        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(image, x + width - cellW - (cellW << 1), y, 20);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(image, x, y + height - cellH - cellH * 2, 20);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        graphics.drawImage(image, x + width - cellW - cellW * 2, y + height - cellH - cellH * 2, 20);
    }

	/**
	 * Pays out for the given actor. The hero gains interval / 10 of level progress, then one roll
	 * in five gives money (0), a bag item (1) or an equipment piece in the box (2); rolls 3 and 4
	 * give nothing more. A level-up check follows, and the message timer restarts when needed. An
	 * actor with interval 50 gives 5 progress and, on roll 0, 5 money.
	 */
	public final void collectReward(Sprite sprite) {

		player.anchorX += sprite.interval / 10;
		int rand;
		if ((rand = Math.abs(random.nextInt()) % 5) == 0) {
			player.maxDelay += sprite.interval / 10;
			player.levelUpText = (new StringBuffer()).append("\u5F97\u5230\u91D1\u5E01 ")
					.append(sprite.interval / 10).toString();
		} else if (rand == 1) {
			int pick;

			// A pick of index 3 gives nothing. The other picks store row id + 1 in the bag, or
			// show the full message when it has no room.
			if ((pick = Math.abs(random.nextInt()) % rewardItemIds.length) != 3)
				if (addToBag((byte) (rewardItemIds[pick] + 1))) {
					player.levelUpText = (new StringBuffer()).append("\u5F97\u5230")
							.append(itemTexts[rewardItemIds[pick]][0]).toString();
				} else
					player.levelUpText = "\u7BB1\u5B50\u5DF2\u6EE1\uFF01";
		} else if (rand == 2) {
			int pickB = Math.abs(random.nextInt()) % rewardEquipIds.length;

			addToBox((byte) (rewardEquipIds[pickB] + 1));
			player.levelUpText = (new StringBuffer()).append("\u5F97\u5230")
					.append(equipTexts[rewardEquipIds[pickB]][1]).toString();
		}
		if (tryLevelUp(player.mode)) {

			fireFlag = true;
			player.levelUpText = "\u7B49\u7EA7\u63D0\u5347\uFF01";
		}
		if ((rand <= 2 || fireFlag) && player.titleTimer >= 20)
			player.titleTimer = 0;
	}

	/**
	 * Puts an effect in the first null slot below effectCount, or appends it and raises
	 * effectCount.
	 */
	public static void addSprite(Effect effect) {
		boolean placed = false;

		for (int i = 0; i < effectCount; i++) {
			if (effects[i] != null)
				continue;
			effects[i] = effect;
			placed = true;
			break;
		}

		if (!placed) {
			effects[effectCount++] = effect;
		}
	}

	/**
	 * Adds the hero's attack effect for types 1 to 7 at an offset from actors[0] that depends on
	 * facing. Types 8 to 10 add nothing, and values outside 1 to 10 return at once. Each offset
	 * table has rows for x offset, y offset and the two values Effect receives after the position,
	 * indexed by facing - 1, and the hero's interval is passed along as speed.
	 */
	private void spawnLevelSprites(int level) {
		if (level <= 0 || level > 10) {
			return;
		}
		int speed = player.interval;

		int[][] laserOffsets = { { 6, 6, -4, 8 }, { -2, 15, 10, 10 },
				{ 0, 0, -15, 15 }, { -15, 15, 0, 0 } };
		if (level == 1)
			addSprite(new Effect(0, player.coinIcon, 1, actors[0].posX
					+ laserOffsets[0][player.facing - 1], actors[0].posY
					+ laserOffsets[1][player.facing - 1],
					laserOffsets[2][player.facing - 1],
					laserOffsets[3][player.facing - 1], 4, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] knifeOffsets = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 2)
			addSprite(new Effect(1, player.sharpFrames[0], 1, actors[0].posX
					+ knifeOffsets[0][player.facing - 1], actors[0].posY
					+ knifeOffsets[1][player.facing - 1],
					knifeOffsets[2][player.facing - 1],
					knifeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] caltropOffsets = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 3)
			addSprite(new Effect(2, player.sharpFrames[1], 1, actors[0].posX
					+ caltropOffsets[0][player.facing - 1], actors[0].posY
					+ caltropOffsets[1][player.facing - 1],
					caltropOffsets[2][player.facing - 1],
					caltropOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] dartOffsets = { { 0, 0, -18, 0 }, { -10, 5, 10, 10 },
				{ 0, 0, -5, 5 }, { -5, 5, 0, 0 } };
		if (level == 4)
			addSprite(new Effect(3, player.sharpFrames[0], 1, actors[0].posX
					+ dartOffsets[0][player.facing - 1], actors[0].posY
					+ dartOffsets[1][player.facing - 1],
					dartOffsets[2][player.facing - 1],
					dartOffsets[3][player.facing - 1], 2,
					speed, (byte) 1, (byte) 1,
					player.facing));

		int[][] bladeOffsets = { { 4, 4, -13, 8 }, { -15, 18, 15, 15 },
				{ 0, 0, -1, 1 }, { -1, 1, 0, 0 } };
		if (level == 5)
			addSprite(new Effect(4, player.sharpFrames[2], 1, actors[0].posX
					+ bladeOffsets[0][player.facing - 1], actors[0].posY
					+ bladeOffsets[1][player.facing - 1],
					bladeOffsets[2][player.facing - 1],
					bladeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		if (level == 6)
			addSprite(new Effect(5, player.sharpFrames[2], 1, actors[0].posX
					+ bladeOffsets[0][player.facing - 1], actors[0].posY
					+ bladeOffsets[1][player.facing - 1],
					bladeOffsets[2][player.facing - 1],
					bladeOffsets[3][player.facing - 1], 1, speed,
					(byte) 1, (byte) 1, player.facing));

		int[][] shurikenOffsets = { { -2, -2, -17, 21 }, { -10, 31, 5, 5 },
				{ 0, 0, -5, 5 }, { -5, 5, 0, 0 } };
		if (level == 7)
			addSprite(new Effect(2, player.sharpFrames[1], 1, actors[0].posX
					+ shurikenOffsets[0][player.facing - 1], actors[0].posY
					+ shurikenOffsets[1][player.facing - 1],
					shurikenOffsets[2][player.facing - 1],
					shurikenOffsets[3][player.facing - 1], 2, speed,
					(byte) 1, (byte) 1, player.facing));
	}

	/**
	 * start + boxRow.length must not exceed boxItems.length; unlike loadItemShopRow, nothing is padded
	 * here.
	 */
	private static void copyBoxRow(int start) {
		for (int i = 0; i < boxRow.length; i++) {
			boxRow[i] = boxItems[start + i];
		}
	}

	/**
	 * start + bagRow.length must not exceed 36. State 19 passes bagTop * 3, and states 22 and 23
	 * pass row << 1.
	 */
	private static void copyBagRow(int start) {
		for (int i = 0; i < bagRow.length; i++) {
			bagRow[i] = bagItems[start + i];
		}
	}

	/**
	 * Cells past the stock become 0: from start 4 the window reads 5, 6, 7, 0, 0, 0.
	 */
	private static void loadItemShopRow(int start) {
		for (int i = 0; i < shopRow.length; i++) {
			int idx = i + start;
			if (idx < itemShopIds.length) {
				shopRow[i] = (byte) (itemShopIds[idx] + 1);
			} else {
				shopRow[i] = 0;
			}
		}
	}

	private static void loadEquipShopRow(int start) {

		// Levels above 5 read the second stock row.
		int table = (player.mode > 5) ? 1 : 0;

		for (int i = 0; i < shopRow.length; i++) {
			int idx = i + start;
			if (idx < equipShopIds[table].length) {
				shopRow[i] = (byte) (equipShopIds[table][idx] + 1);
			} else {
				shopRow[i] = 0;
			}
		}
	}

	/**
	 * Carries out the first choice of the open item dialog, or closes it on cancel, and returns to
	 * the page that opened it or moves on to a message state.
	 */
	private void updateState() {
		switch (state) {
		case 18:
			// equip or unequip the selected item
			if (choiceIndex == 0) {
				boolean success;

				if (slotCursor < 4) {

					int slot = slotCursor;

					// Taking an item off needs a free box cell. The first free cell gets the item,
					// and its bonuses come off.
					int emptySlot = 0;
					for (int i = 0; i < boxItems.length; i++) {
						if (boxItems[i] == 0) {
							boxItems[i] = equipped[slot];
							emptySlot = 1;
							break;
						}
					}

					if (emptySlot != 0) {
						applyItemStats(equipped[slot] - 1, -1);
						equipped[slot] = 0;
						copyBoxRow(boxTop);
						success = true;
					} else {
						success = false;
					}
				} else {

					int boxSlot = dropIndex - boxTop;
					// The box item goes into the slot named by its column 0 once the hero's level
					// reaches its column 6. An item already worn in that slot is swapped into the
					// box cell.
					int equipSlot = equipStats[boxRow[boxSlot] - 1][0];

					if (player.mode >= equipStats[boxRow[boxSlot] - 1][6]) {
						if (equipped[equipSlot] == 0) {
							equipped[equipSlot] = boxRow[boxSlot];
							boxItems[dropIndex] = 0;
							applyItemStats(equipped[equipSlot] - 1, 1);
						} else {

							byte oldItem = equipped[equipSlot];
							applyItemStats(equipped[equipSlot] - 1, -1);
							equipped[equipSlot] = boxRow[boxSlot];
							boxItems[dropIndex] = oldItem;
							applyItemStats(equipped[equipSlot] - 1, 1);
						}
						copyBoxRow(boxTop);
						success = true;
					} else {
						success = false;
					}
				}

				if (!success) {
					showResultMessage(2);
					return;
				}
			}
			state = 17;
			return;

		case 20:
			// use the selected bag item
			if (choiceIndex == 0) {
				int itemSlot = gridCursor - bagTop * 3;
				int itemEffect = itemStats[bagRow[itemSlot] - 1][0];

				// Effect 0 heals by column 1, capped at maxHp. Effect 3, outside chapter 0 only,
				// opens a portal one tile from the hero on the first side (above, below, left,
				// right) where the tile two away is walkable. The item is used up either way.
				if (itemEffect == 0) {
					int heal = itemStats[bagRow[itemSlot] - 1][1];
					player.hp += heal;
					if (player.hp > player.maxHp) {
						player.hp = player.maxHp;
					}
				} else if (itemEffect == 3) {

					int playerTileX = player.posX / tileWidth;
					int playerTileY = player.posY / tileHeight;

					if (chapter > 0) {

						if (isWalkable(playerTileX, playerTileY - 2)) {
							addEntity(17, 1, playerTileX, playerTileY - 1);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX, playerTileY + 2)) {
							addEntity(17, 1, playerTileX, playerTileY + 1);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX - 2, playerTileY)) {
							addEntity(17, 1, playerTileX - 1, playerTileY);
							eventCount = chapter + 1;
						} else if (isWalkable(playerTileX + 2, playerTileY)) {
							addEntity(17, 1, playerTileX + 1, playerTileY);
							eventCount = chapter + 1;
						}
					}
				}

				// gridCursor is the absolute bag index, so the used item is cleared there and the
				// window is refilled.
				bagItems[gridCursor] = 0;
				copyBagRow(bagTop * 3);
			}
			state = 19;
			return;

		case 24:
			// sell the selected item for half its price
			if (choiceIndex == 0) {

				// bagIndex is absolute too. The sale adds half the price to maxDelay, the hero's
				// money.
				if (shopState == 22) {
					player.maxDelay += itemStats[bagItems[bagIndex] - 1][5] / 2;
					bagItems[bagIndex] = 0;
					copyBagRow(cursorY << 1);
				} else if (shopState == 23) {
					player.maxDelay += equipStats[boxItems[bagIndex] - 1][5] / 2;
					boxItems[bagIndex] = 0;
					copyBoxRow(cursorY << 1);
				}
			}
			state = returnState;
			return;

		case 25:
			// buy the selected item if there is room and enough gold
			if (choiceIndex == 0) {
				boolean success = false;
				int message = 0;

				if (shopState == 22) {
					int emptySlot = 0;
					// The first empty cell takes the item if maxDelay covers the price. With no
					// empty cell, the box-full message appears.
					for (int i = 0; i < bagItems.length; i++) {
						if (bagItems[i] != 0)
							continue;

						if (player.maxDelay >= itemStats[shopRow[cursorAltX
								- (cursorAltY << 1)] - 1][5]) {

							bagItems[i] = shopRow[cursorAltX - (cursorAltY << 1)];
							player.maxDelay -= itemStats[shopRow[cursorAltX
									- (cursorAltY << 1)] - 1][5];
						} else {

							message = 1;
						}
						emptySlot = 1;
						break;
					}
					success = emptySlot != 0;
					if (success) {
						copyBagRow(cursorY << 1);
					} else {
						message = 2;
					}
				} else if (shopState == 23) {
					int emptySlot = 0;

					for (int i = 0; i < boxItems.length; i++) {
						if (boxItems[i] != 0)
							continue;

						if (player.maxDelay >= equipStats[shopRow[cursorAltX
								- (cursorAltY << 1)] - 1][5]) {

							boxItems[i] = shopRow[cursorAltX - (cursorAltY << 1)];
							player.maxDelay -= equipStats[shopRow[cursorAltX
									- (cursorAltY << 1)] - 1][5];
						} else {

							message = 1;
						}
						emptySlot = 1;
						break;
					}
					success = emptySlot != 0;
					if (success) {
						copyBoxRow(cursorY << 1);
					} else {
						message = 2;
					}
				}

				if (message == 1) {
					showResultMessage(1);
					return;
				}
				if (message == 2) {
					showResultMessage(3);
					return;
				}
			}
			state = returnState;
		}
	}

	/**
	 * sign +1 adds an equipment row's bonuses and -1 takes them off. Slot 1 items change interval
	 * by column 2; the others change maxHp by column 1 and delay by column 3. Row 9, {2, 0, 0, 35,
	 * ...}, adds 35 to delay.
	 */
	private static void applyItemStats(int index,
	                                   int sign) {

		switch (equipStats[index][0]) {

		case 1:
			player.interval += sign * equipStats[index][2];
			break;

		case 0:
		case 2:
		case 3:
			player.maxHp += sign * equipStats[index][1];
			player.delay += sign * equipStats[index][3];
			break;
		}
	}

	/**
	 * Stores the id in the first empty bag cell, and returns false when all 36 cells are full.
	 */
	private static boolean addToBag(byte itemId) {
		for (int i = 0; i < bagItems.length; i++) {
			if (bagItems[i] == 0) {
				bagItems[i] = itemId;
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the id in the first empty box cell, and does nothing when all 36 cells are full.
	 */
	private static void addToBox(byte itemId) {
		for (int i = 0; i < boxItems.length; i++) {
			if (boxItems[i] == 0) {
				boxItems[i] = itemId;
				return;
			}
		}
	}

	/**
	 * Progress needed to pass a level: 40 per level up to 100, so level 3 needs 120. Above 100 it
	 * returns the current anchorX, which the check in tryLevelUp always meets.
	 */
	private static int levelCost(int level) {
		return (level <= 100) ? level * 40
				: player.anchorX;
	}

	/**
	 * Raises the hero one level when anchorX reaches levelCost(mode). Equipment bonuses come off
	 * first, so the caps of 900 for maxHp and 300 for interval and delay apply to the base stats,
	 * and then they go back on. For levels up to 100, health is set to maxHp before the equipment
	 * returns. spawnFlag becomes the old threshold for the HUD bar. With mode 2 and anchorX 85,
	 * the cost of 80 is met, mode becomes 3 and spawnFlag becomes 80.
	 */
	private boolean tryLevelUp(int level) {

		player.anchorY = levelCost(player.mode);

		if (player.anchorX < player.anchorY) {
			return false;
		}

		player.mode++;

		// take off the equipment bonuses before raising the base stats
		byte[] savedEquipment = new byte[4];
		for (int i = 0; i < 4; i++) {
			savedEquipment[i] = equipped[i];
			if (equipped[i] > 0) {
				applyItemStats(equipped[i] - 1, -1);
			}
		}

		if (level <= 100) {
			player.maxHp += 50;
			player.interval += 10;
			player.delay += 5;
			if (player.maxHp > 900) {
				player.maxHp = 900;
			}
			if (player.interval > 300) {
				player.interval = 300;
			}
			if (player.delay > 300) {

				player.delay = 300;
			}
			if (player.hp < player.maxHp) {
				player.hp = player.maxHp;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (savedEquipment[i] > 0) {
				applyItemStats(savedEquipment[i] - 1, 1);
			}
		}

		player.spawnFlag = levelCost(player.mode - 1);
		return true;

	}

	/**
	 * Grows a framed panel around x 88, one step per call. attackBuffer[0] rises by 12 to 84 on
	 * the 7th call and is clamped to 78. From the 8th call, attackBuffer[2] rises by 12; it
	 * reaches 24 on the 9th call and is clamped to 20, which turns on blinkFlag and the corner
	 * images.
	 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h) {
		if (attackBuffer[0] != 78) {
			attackBuffer[0] += 12;
			attackBuffer[1] += 24;
		}

		if (attackBuffer[0] == 78) {
			attackBuffer[2] += 12;
		}

		if (attackBuffer[0] > 78) {
			attackBuffer[0] = 78;
		}

		if (attackBuffer[2] > 20) {
			attackBuffer[2] = 20;
		}

		if (attackBuffer[2] == 20) {
			blinkFlag = true;
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0] + 5, 30
				- attackBuffer[2] - 5, 22 + (attackBuffer[0] << 1) - 10,
				(attackBuffer[2] << 1) + 10);
		g.setColor(4080216);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// The top and bottom edges tile dialogFrames[1] eight times, 22 pixels apart, and the
		// sides tile dialogFrames[2] twelve times, 18 pixels apart, all clipped to the current
		// size.
		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 21
				- attackBuffer[2], 22 + (attackBuffer[0] << 1), 9);
		for (int i = 0; i < 8; i++) {
			g.drawImage(dialogFrames[1], 0 + i * 22, 21 - attackBuffer[2], 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 30
				+ attackBuffer[2], 22 + (attackBuffer[0] << 1), 9);
		for (int i = 0; i < 8; i++) {
			g.drawImage(dialogFrames[1], 0 + i * 22, 21 + attackBuffer[2], 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0], 30
				- attackBuffer[2], 11, attackBuffer[2] << 1);
		for (int i = 0; i < 12; i++) {
			g.drawImage(dialogFrames[2], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 0 + i * 18, 20);
		}

		g.setClip(88 - dialogFrames[1].getWidth() / 2 + 11 + attackBuffer[0],
				30 - attackBuffer[2], 11, attackBuffer[2] << 1);
		for (int i = 0; i < 12; i++) {
			g.drawImage(dialogFrames[2], 88 - dialogFrames[1].getWidth() / 2
					+ attackBuffer[0], 0 + i * 18, 20);
		}

		if (blinkFlag) {

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0],
					30 - attackBuffer[2] - 9, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 30 - attackBuffer[2] - 9, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0],
					30 + attackBuffer[2] - 15, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0], 30 + attackBuffer[2] - 15
					- dialogFrames[0].getWidth() / 2, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0]
					+ 22 + (attackBuffer[0] << 1) - 24,
					30 + attackBuffer[2] - 15, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0] + 22 + (attackBuffer[0] << 1) - 24
					- dialogFrames[0].getWidth() / 2, 30 + attackBuffer[2] - 15
					- dialogFrames[0].getWidth() / 2, 20);

			g.setClip(88 - dialogFrames[1].getWidth() / 2 - attackBuffer[0]
					+ 22 + (attackBuffer[0] << 1) - 24,
					30 - attackBuffer[2] - 9, 24, 24);
			g.drawImage(dialogFrames[0], 88 - dialogFrames[1].getWidth() / 2
					- attackBuffer[0] + 22 + (attackBuffer[0] << 1) - 24
					- dialogFrames[0].getWidth() / 2, 30 - attackBuffer[2] - 9,
					20);
		}
	}

	/**
	 * Returns null instead of throwing when a resource is missing or unreadable.
	 */
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Transform 2 is Sprite.TRANS_MIRROR, a left-right flip, drawn with anchor 20 (TOP | LEFT).
	 */
	private static void drawRegionFlipH(Graphics g, Image img, int x, int y,
										int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				2, x, y, 20);
	}

	/**
	 * Transform 1 is Sprite.TRANS_MIRROR_ROT180, a top-bottom flip, drawn with anchor 20 (TOP |
	 * LEFT).
	 */
	private static void drawRegionFlipV(Graphics g, Image img, int x, int y,
										int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				1, x, y, 20);
	}

	/**
	 * Transform 3 is Sprite.TRANS_ROT180, drawn with anchor 20 (TOP | LEFT).
	 */
	private static void drawRegionRot180(Graphics g, Image img, int x, int y,
										 int anchor) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				3, x, y, 20);
	}

	/**
	 * Draws three black copies offset 2 to 4 pixels down and right as a shadow, then four copies
	 * one pixel around in outlineColor, then the text in textColor on top.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,
										 int outlineColor, int textColor, int anchor) {
		g.setColor(0);
		g.drawString(text, x + 2, y + 2, anchor);
		g.drawString(text, x + 3, y + 3, anchor);
		g.drawString(text, x + 4, y + 4, anchor);
		g.setColor(outlineColor);

		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(textColor);

		g.drawString(text, x, y, anchor);
	}

	/**
	 * Splits text into lines that fit a pixel width. A newline is appended so the last line is
	 * flushed, and a line breaks at a newline or when the summed width reaches width. The
	 * character that overflows starts the next line, but its width is not counted: with 12-pixel
	 * characters and width 100, the first line takes 8 characters and later ones 9. Empty text
	 * gives one empty line.
	 */
	private static String[] wrapText(String text, int width) {
		int lineStart = 0;
		int totalWidth = 0;
		Vector lines = new Vector();
		text = (new StringBuffer()).append(text).append('\n').toString();

		for (int i = 0; i < text.length(); i++) {
			totalWidth += font.charWidth(text.charAt(i));
			if (totalWidth >= width || text.charAt(i) == '\n') {
				lines.addElement(new String(text.substring(lineStart, i)));

				lineStart = i;
				if (text.charAt(i) == '\n') {
					lineStart++;
				}
				totalWidth = 0;
			}
		}

		String[] output = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			output[i] = (String) lines.elementAt(i);
		}

		return output;
	}
}
