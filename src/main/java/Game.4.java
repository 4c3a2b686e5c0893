import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs the game loop. Each tick handles at most one pending key, runs the logic
 * for the current state, releases finished menus, repaints, and then waits for frameSync and a
 * minimum tick length. state selects the branch in each of these steps.
 */
public final class Game extends Canvas implements Runnable {

    private String serverUrl = "http://portal.example/gamecms/go/jpgd";
    private int menuMode = 0;  // 说明对话框关闭后返回：2=游戏内菜单，其他=主菜单

    int screenHeight = 320;

    static boolean paused;
    private static boolean confirmPending;

    private static String[] battleMessages;
    // 对话框逐字显示：当前行已显示字数、当前页首行、页内行偏移
    private int selectedIndex;
    private int battleMode;
    private int pageOffset;
    // 当前页已全部显示
    private boolean dialogOpen = false;

    // 对话框行
    private String[] dialogLines = null;
    private boolean taskComplete = false;
    private int lastChoice = 0;
    private static int stageIndex;

    static boolean actionReady;

    private static String[] enemyNames;
    private static String[] itemNames;

    private static String[] menuTexts;
    private static String[] helpTexts;  // 帮助/说明文本

    private static String[] mainMenuItems;
    private static String[] pauseMenuItems;

    /**
     * 0 focuses the left panel and 1 the right one, in states 22 and 23.
     */
    private static byte activePanel;
    static boolean[] flags;
    // 同一方向键 300 毫秒内连按两次
    static boolean doubleTapped;
    private static byte activeScene;
    // 物品对话框关闭后返回的状态
    private static byte returnState;
    static byte state;

    static boolean upHeld;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * While set, key handling in run is postponed.
     */
    static boolean busy;
    static final Font f4;
    static final int N_Font_Height;

    /**
     * run uses this as the minimum tick length in milliseconds.
     */
    private static int bgmVolume;

    public static int W;    //自身宽、高
    public static int H;

    static Random random;

    private static Image backImage;
    private static Image enemyImage;
    private static Image cpImage;
    private static Image[] backgroundImages;
    private static Image[] cursorImages;
    private static Image armImage;

    private static Image armImageSource;

    private static Image boardImageB;
    private static Image cloudImage;
    private static Image groundTile;
    private static Image imageU;

    private static Image[] dialogFrames;

    private static byte charIndex;

    private static Image[] frameTiles;
    private static Sprite player;

    int offsetX;
    int offsetY;

    private int blockingId;
    /**
     * Tick counter that runs from 0 to 500 and then restarts at 0. The splash and loading states
     * step by it.
     */
    private static int frameCount;
    static int frame;
    boolean blinkFlag = false;

    private int[] attackBuffer = new int[4];
    boolean fireFlag = false;

    private int energy;
    private static boolean dirty;
    private int selectedSlot = 1; // 1..4

    private static int idleTicks;
    private boolean popupVisible = false;
    private long[] lastPressTimes = new long[4]; // [up, down, left, right]
    private int menuCursor = 0;   // 主菜单光标：0-开始游戏 1-继续游戏 2/3-说明文本
    private static String[] dialogLines2;
    private static int dialogWidth;
    private static int dialogHeight;

    public int chapter;

    private int[] frameTimes;

    // 有待处理的按键
    private boolean keyPending;

    private int lastKey;

    private Player musicPlayer;

    private Menu mainMenu;
    private Menu menuA;
    private Menu menuB;
    private Menu armorPanel;            // 背包面板
    private Menu boardMenu;
    private Menu helpMenu;       // 任务说明

    private static byte[] equipped;    // 装备栏（4格）
    private static byte[] boxRow;        // 箱子当前显示的格子
    private static byte[] boxItems;        // 箱子全部数据
    private static byte[] bagRow;         // 背包当前显示的格子
    private static byte[] bagItems;         // 背包全部数据
    private static byte[] bufferC;         // 右侧面板当前显示的格子
    /**
     * 0 to 3 selects an equipment slot, and 4 selects the box row.
     */
    private static int slotCursor;
    private static int dropIndex; // 箱子光标（0..35）
    /**
     * First box cell shown in boxRow, kept within 0 to 33 so three cells fit up to cell 35.
     */
    private static int atkValue;
    /**
     * First bag row shown in bagRow.
     */
    private static int defValue;
    private static int gridCursor;

    private static int choiceIndex;
    /**
     * Left panel cursor and its first visible row in states 22 and 23. cursorAltX and cursorAltY
     * hold the same for the right panel.
     */
    private static int bagIndex;
    private static int cursorY;
    private static int cursorAltX, cursorAltY;

    private int dialogIndex = 0;
    /**
     * run waits each tick until this is nonzero, then clears it.
     */
    private static int frameSync;

    private boolean hasSave = false;
    private boolean hasEvent;

    //---------------------------------线程
    public final void run() {
        while (true) {
            // This is taken before any work, so the closing wait measures the whole tick.
            long frameStart = System.currentTimeMillis();
            if (frameCount < 500) {
                frameCount++;
            } else {
                frameCount = 0;
            }
            frame++;
            //-----------------键盘事件-----------------
            if (keyPending) {
                // While busy is set, the whole key block is skipped and keyPending stays true. The
                // key is then handled on the first tick after busy clears.
                if (!busy) {
                    switch (state) {
                        case 0:           // 声音开关：左软键开启，右软键关闭
                            // -6 sets charIndex to 1, which makes state 2 start the music; -7
                            // leaves it at 0. Both go on to loading in state 31.
                            switch (lastKey) {
                                case -7:
                                    charIndex = (byte) 0;
                                    setState((byte) (31));
                                    break;
                                case -6:
                                    charIndex = (byte) 1;
                                    setState((byte) (31));
                                    break;
                            }
                            break;

                        // Any key leaves state 2 for the main menu with the cursor on the first
                        // item.
                        case 2:                    //主菜单
                            menuCursor = (byte) 0;
                            state = 4;
                            break;

                        case 3:
                            // Either -7 or center closes the text and frees its lines.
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
                                            frameTimes = new int[2];
                                            frameTimes[0] = 1;
                                            frameTimes[1] = 28;
                                            System.gc();
                                            setState((byte) (32));
                                            break;
                                        case 1:
                                            // Continue acts only when loading found a save record.
                                            if (hasSave) {
                                                cursorImages = null;
                                                backgroundImages = null;
                                                startLevel(true);
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            // Items 2 and 3 show helpTexts[0] and helpTexts[1],
                                            // wrapped 20 pixels narrower than the screen. menuMode
                                            // 0 sends the close back to the main menu.
                                            dialogLines2 = wrapText(helpTexts[menuCursor - 2], W - 20);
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
                                    // The cursor wraps around over mainMenuItems in both
                                    // directions.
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
                                    // The pause menu box is the widest item plus 8 pixels wide,
                                    // and one font line per item plus 10 high. Four items at a
                                    // 16-pixel font give a height of 74.
                                    dialogWidth = f4.stringWidth(pauseMenuItems[0]);
                                    for (int i = 0; i < pauseMenuItems.length; i++) {
                                        if (f4.stringWidth(pauseMenuItems[i]) > dialogWidth) {
                                            dialogWidth = f4.stringWidth(pauseMenuItems[i]);
                                        }
                                    }
                                    dialogWidth += 8;
                                    dialogHeight = N_Font_Height * pauseMenuItems.length + 10;
                                    menuCursor = 0;
                                    state = 11;
                                    break;
                                case -6:
                                    initSprite();
                                    break;
                                case 53:
                                case -5:     // 中
                                {
                                    // These record whether the player was in action 1 or 2 when
                                    // center was pressed.
                                    if (player.action == 1) {
                                        flags[0] = true;
                                    }
                                    if (player.action == 2) {
                                        flags[1] = true;
                                    }
                                    // blockingId above 0 names the entity in front of the player.
                                    // Without a live one, center only puts the player into state
                                    // 1. Kinds 11 to 16 open the talk dialog, and 17 restarts from
                                    // chapter 0 only when chapter is above 0. Kind 20 is pushed
                                    // one step the way the player faces, if it overlaps the player
                                    // and canMove allows it.
                                    if (blockingId > 0 && !findEntityById(blockingId).dead) {
                                        if (findEntityById(blockingId).kind >= 11 && findEntityById(blockingId).kind <= 16) {
                                            setState((byte) (34));
                                        } else if (findEntityById(blockingId).kind == 17) {
                                            if (chapter > 0) {
                                                // hasEvent is true only for the duration of
                                                // clearLevel and startLevel here.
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
                                            if (player.overlaps(sprite.x, sprite.y, sprite.frameW, sprite.frameH) && canMove(sprite)) {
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
                                // doubleTapped, and each direction keeps its own time in
                                // lastPressTimes.
                                case 54:
                                case -4:  // 右
                                    if (!Sprite.attacking) {
                                        rightHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[3] < 300) doubleTapped = true;
                                        lastPressTimes[3] = System.currentTimeMillis();
                                    }
                                    break;
                                case 52:
                                case -3:     // 左
                                    if (!Sprite.attacking) {
                                        leftHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[2] < 300) doubleTapped = true;
                                        lastPressTimes[2] = System.currentTimeMillis();
                                    }
                                    break;
                                case 56:
                                case -2:      // 下
                                    if (!Sprite.attacking) {
                                        downHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[1] < 300) doubleTapped = true;
                                        lastPressTimes[1] = System.currentTimeMillis();
                                    }
                                    break;
                                case 50:
                                case -1:     // 上
                                    if (!Sprite.attacking) {
                                        upHeld = true;
                                        if (System.currentTimeMillis() - lastPressTimes[0] < 300) doubleTapped = true;
                                        lastPressTimes[0] = System.currentTimeMillis();
                                    }
                                    break;

                                case 42: {// * 键：切换模式
                                    popupVisible = true;
                                    // This cycles Sprite.phase through 0, 1, 2, 0. Reaching 3
                                    // resets at once, so 3 is never kept.
                                    if (Sprite.phase < 3) {
                                        Sprite.phase++;
                                    }
                                    if (Sprite.phase == 3) {
                                        Sprite.phase = 0;
                                    }
                                    break;
                                }
                                case 49: { // 1 切换技能
                                    if (!Sprite.attacking) {
                                        // Key 1 steps selectedSlot back and key 7 steps it
                                        // forward, wrapping within 1 to 4. idleTicks restarts on
                                        // each change.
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
                            if (lastKey != -7) {
                                if (((Menu) (null)).ready) {
                                    blinkFlag = false;
                                    for (int i = 0; i < attackBuffer.length; i = i + 1 | 0) {
                                        attackBuffer[i] = 0;
                                    }
                                }
                            }
                            ((Menu) (null)).handleKey(lastKey);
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
                                            dialogLines2 = wrapText(helpTexts[0], W - 20);
                                            dialogIndex = 0;
                                            // menuMode 2 sends the help close back to this menu.
                                            menuMode = 2;
                                            state = 3;
                                            break;
                                        }
                                        case 2:
                                            showResultMessage(4);
                                            break;
                                        // Item 3 asks for confirmation in state 97 first.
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
                            // Every key goes to the main menu first; the mapped code then picks
                            // the action.
                            mainMenu.handleKey(lastKey);
                            switch (mapKeyCode(lastKey)) {
                                case -7:
                                    mainMenu.handleKey(-6);
                                    break;
                                case -5:
                                    // busy is set here, and the key block is skipped on every tick
                                    // until it is cleared.
                                    busy = true;
                                    switch (mainMenu.selection) {
                                        case 0:
                                            // Submenus are created one screen height above the top
                                            // (y = -H). The chained assignment switches to the
                                            // submenu state at once and also stores it as the main
                                            // menu's next state.
                                            menuA = new Menu(dialogFrames, null, 0, -H, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 16);
                                            break;
                                        case 1:                                            //装备与箱子
                                            slotCursor = 0;
                                            copyBoxRow(0);
                                            menuB = new Menu(dialogFrames, null, 0, -H, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 17);
                                            break;
                                        case 2:                                            //背包
                                            defValue = 0;
                                            gridCursor = 0;
                                            // The bag view holds nine cells, three rows of three,
                                            // which the state 19 math indexes.
                                            bagRow = new byte[9];
                                            copyBagRow(0);
                                            armorPanel = new Menu(dialogFrames, null, 0, -H, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 19);
                                            break;
                                        case 3:                                            //任务说明
                                            // Once taskComplete is set, a fixed completion line
                                            // replaces the task text. Otherwise chapter must be a
                                            // valid index into battleMessages.
                                            dialogLines2 = wrapText(taskComplete ? "任务完成！" : battleMessages[chapter], W - 20);
                                            helpMenu = new Menu(dialogFrames, null, 0, -H, 0, 0, 0, 8, 20, (byte) (2));
                                            mainMenu.handleKey(-6);
                                            mainMenu.nextState = (byte) (state = 21);
                                            break;
                                    }
                                    break;
                            }
                            break;
                        case 16:
                            if (lastKey == -7 || lastKey == -6) {
                                initSprite();
                                menuA.handleKey(-6);
                                menuA.nextState = 15;
                            }
                            break;

                        case 17:
                            // From here on, lastKey holds the mapped code, so every later test in
                            // this state compares mapped values.
                            lastKey = mapKeyCode(lastKey);
                            // Closing hands control back to state 15. Setting mainMenu.selection
                            // puts the main menu cursor back on the entry that was opened.
                            if (lastKey == -7) {
                                initSprite();
                                menuB.handleKey(-6);
                                menuB.nextState = 15;
                                mainMenu.selection = (byte) 1;
                            } else if (lastKey == -1) { //上
                                // slotCursor 0 to 3 are the equipment slots and 4 is the box row.
                                // Up from the box returns to slot 3, and Down from slot 3 enters
                                // the box.
                                if (slotCursor < 4) {
                                    --slotCursor;
                                    if (slotCursor < 0) {
                                        slotCursor = 0;
                                    }
                                } else {
                                    slotCursor = 3;
                                }
                            } else if (lastKey == -2) {  //下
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
                                    // the visible cells, the window start atkValue steps back and
                                    // boxRow is refilled.
                                    --dropIndex;
                                    if (dropIndex < 0) {
                                        dropIndex = 0;
                                    }
                                    if (dropIndex < atkValue) {
                                        --atkValue;
                                        if (atkValue < 0) {
                                            atkValue = 0;
                                        }
                                        copyBoxRow(atkValue);
                                    }
                                }
                            } else if (lastKey == -4) { //右
                                if (slotCursor < 4) {
                                    if (slotCursor < 4) {
                                        ++slotCursor;
                                    }
                                } else {
                                    // Three box cells are visible from atkValue, so the window
                                    // advances once dropIndex is more than two past it. atkValue
                                    // stops at 33, so the window ends at cell 35. dropIndex 3 with
                                    // atkValue 0 moves the window to cells 1 to 3.
                                    ++dropIndex;
                                    if (dropIndex > 35) {
                                        dropIndex = 35;
                                    }
                                    if (dropIndex - atkValue > 2) {
                                        ++atkValue;
                                        if (atkValue > 33) {
                                            atkValue = 33;
                                        }
                                        copyBoxRow(atkValue);
                                    }
                                }
                            } else if (lastKey == -5) {
                                boolean selectable = false;
                                if (slotCursor < 4) {
                                    if (equipped[slotCursor] >= 1) {
                                        selectable = true;
                                    }
                                } else {
                                    // dropIndex - atkValue is the position inside the visible row.
                                    // A cell below 1 opens no dialog.
                                    if (boxRow[dropIndex - atkValue] >= 1) {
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
                            // Left and Right choose option 0 or 1, -6 applies it through
                            // updateState, and -7 returns to the list.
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
                            // As with the box, closing returns to state 15 with the main menu
                            // cursor on the bag entry.
                            if (lastKey == -7) {
                                initSprite();
                                armorPanel.handleKey(-6);
                                armorPanel.nextState = 15;
                                mainMenu.selection = (byte) 2;
                                break;
                            }
                            // The bag is a grid three cells wide: gridCursor / 3 is the row, and
                            // defValue is the first of three visible rows. Up from the top row is
                            // undone, so 1 - 3 = -2 goes back to 1.
                            if (lastKey == -1) { //上
                                gridCursor -= 3;
                                if (gridCursor < 0) {
                                    gridCursor += 3;
                                }
                                if (gridCursor / 3 < defValue) {
                                    --defValue;
                                    if (defValue < 0) {
                                        defValue = 0;
                                    }
                                    copyBagRow(defValue * 3);
                                }
                                break;
                            }
                            if (lastKey == -2) { //下
                                // Down past the last item is undone. The window scrolls when the
                                // cursor is more than two rows below defValue. Moving gridCursor
                                // from 8 to 11 brings row 3 into view with defValue 1 and refills
                                // bagRow from index 3.
                                gridCursor += 3;
                                if (gridCursor > bagItems.length - 1) {
                                    gridCursor -= 3;
                                }

                                if (gridCursor / 3 - defValue > 2) {
                                    ++defValue;
                                    if (defValue > (bagItems.length - 1) / 3) {
                                        defValue = (bagItems.length - 1) / 3;
                                    }
                                    copyBagRow(defValue * 3);
                                }
                                break;
                            }
                            if (lastKey == -3) { //左
                                // gridCursor / 3 * 3 is the first index of the current row, so
                                // Left and Right stay within columns 0 to 2.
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
                                // gridCursor - defValue * 3 indexes the nine-cell bagRow. Only a
                                // cell of 1 or more opens the item dialog.
                                if (bagRow[gridCursor - defValue * 3] >= 1) {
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
                            // start keeps the cursor as it was before the key. start / 2 << 1 is
                            // the first index of its row, and that value plus 2 is the first index
                            // of the next row, because each panel is two columns wide. For cursor
                            // 5, the row spans 4 and 5.
                            final int start = cursor;

                            switch (lastKey) {

                                case -7:   // 返回
                                    boardMenu.handleKey(-6);
                                    break;

                                case -5:   // 确认
                                    if (activePanel == 0) {
                                        if (activeScene == 22) {
                                            // cursor - (row << 1) turns the panel index into a row
                                            // buffer index. Only a cell holding 1 or more opens an
                                            // item dialog: 2 or 3 in scene 22, and 4 or 5 in scene
                                            // 23.
                                            if (bagRow[cursor - (row << 1)] >= 1) {
                                                buildItemDialog(2);
                                            }
                                            break;
                                        }
                                        if (activeScene == 23 && boxRow[cursor - (row << 1)] >= 1) {
                                            buildItemDialog(4);
                                        }
                                        break;
                                    }
                                    if (activePanel == 1 && bufferC[cursor - (row << 1)] >= 1) {
                                        if (activeScene == 22) {
                                            buildItemDialog(3);
                                        } else if (activeScene == 23) {
                                            buildItemDialog(5);
                                        }
                                    }
                                    break;

                                case -4:   // 右
                                    // Right moves one step within the row. In the left panel,
                                    // reaching the next row start means the cursor was already in
                                    // column 1, so focus crosses to the right panel.
                                    if (cursor < (start / 2 << 1) + 2) {
                                        cursor++;
                                    }
                                    if (activePanel == 0) {
                                        // 越过左栏右边界时切到右栏
                                        if (cursor >= (start / 2 << 1) + 2) {
                                            bagIndex = (start / 2 << 1) + 1;
                                            cursorY = row;
                                            // The right cursor lands in column 0 of the same
                                            // on-screen row, counted from the right panel's own
                                            // first visible row. Left cursor 5 with cursorY 1 sits
                                            // on screen row 1; with cursorAltY 0 this gives 0 +
                                            // ((2 - 1) << 1) = 2.
                                            cursorAltX = (cursorAltY << 1) + (bagIndex / 2 - cursorY << 1);
                                            activePanel = 1;
                                            break;
                                        }
                                        bagIndex = cursor;
                                        cursorY = row;
                                        break;
                                    }
                                    // In the right panel, a move past column 1 is undone, so the
                                    // cursor stops at the right edge.
                                    if (cursor >= (start / 2 << 1) + 2) {
                                        cursor = (start / 2 << 1) + 1;
                                    }
                                    cursorAltX = cursor;
                                    cursorAltY = row;
                                    break;

                                case -3:   // 左
                                    // The unmoved cursor always passes this test, so Left always
                                    // steps back one. What happens past column 0 depends on the
                                    // panel.
                                    if (cursor >= start / 2 << 1) {
                                        cursor--;
                                    }
                                    if (activePanel == 1) {
                                        // 越过右栏左边界时切回左栏
                                        if (cursor < start / 2 << 1) {
                                            cursorAltX = start / 2 << 1;
                                            cursorAltY = row;
                                            // This mirrors the right move: the left cursor lands
                                            // in column 1 of the same on-screen row. cursorAltX 2,
                                            // cursorAltY 0 and cursorY 1 give 2 + ((1 - 0) << 1) +
                                            // 1 = 5.
                                            bagIndex = (cursorY << 1) + (cursorAltX / 2 - cursorAltY << 1) + 1;
                                            activePanel = 0;
                                            break;
                                        }
                                        cursorAltX = cursor;
                                        cursorAltY = row;
                                        break;
                                    }
                                    // In the left panel, leaving column 0 is undone, so the cursor
                                    // stops at the left edge.
                                    if (cursor < start / 2 << 1) {
                                        cursor = start / 2 << 1;
                                    }
                                    bagIndex = cursor;
                                    cursorY = row;
                                    break;

                                case -2:   // 下
                                    // Down moves one row of two cells, and a move past the last
                                    // item is undone. Three rows are visible, so the window row
                                    // advances once the cursor is more than two rows below it. The
                                    // limit (length - 1) / 2 - 2 keeps the last three rows on
                                    // screen: 15 for 36 items.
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
                                        // the right panel uses loadStageRow. Otherwise the left
                                        // panel reads the bag and the right panel uses loadMapRow.
                                        if (activePanel == 0) {
                                            if (state == 23) {
                                                copyBoxRow(row << 1);
                                            } else {
                                                copyBagRow(row << 1);
                                            }
                                        } else if (state == 23) {
                                            loadStageRow(row << 1);
                                        } else {
                                            loadMapRow(row << 1);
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
                                    // Up is undone at the top row. The window scrolls up when the
                                    // cursor moves above the first visible row, and never goes
                                    // below row 0.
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
                                            loadStageRow(row << 1);
                                        } else {
                                            loadMapRow(row << 1);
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
                            if (lastKey == -7) {
                                // returnState decides which screen this dialog closes back to.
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
                            // These message states close only on -6.
                            if (lastKey == -6) {
                                state = returnState;
                            }
                            break;
                        case 32:
                            switch (lastKey) {
                                case -7:
                                    startLevel(false);
                                    break;
                            }
                            break;
                        case 33:
                            if (dialogOpen) {
                                // Keys count only once dialogOpen says the page is fully shown.
                                // Confirm on the last page closes the dialog. On any other page,
                                // it starts the next page two lines on and restarts the typing.
                                if (battleMode + pageOffset >= dialogLines.length - 1) {
                                    switch (lastKey) {
                                        case 53:
                                        case -5:
                                            // With confirmPending set, the dialog ends in
                                            // showResultMessage(-1) instead of going back to the
                                            // game screen.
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
                                // The paging rule is the same as in state 33. On the last page,
                                // only an entity of kind 12 opens the two-panel item screen; any
                                // other kind returns to the game screen.
                                if (battleMode + pageOffset >= dialogLines.length - 1) {
                                    switch (lastKey) {
                                        case 53:
                                        case -5:
                                            Sprite sprite;
                                            if ((sprite = findEntityById(blockingId)).kind == 12) {   //开箱子
                                                int panel = 0;
                                                activePanel = 0;
                                                cursorY = bagIndex = cursorAltY = cursorAltX = 0;
                                                if (panel == 0) {
                                                    // Row buffers hold 6 cells, three visible rows of
                                                    // two columns, which is what the cursor math in
                                                    // states 22 and 23 expects.
                                                    bagRow = new byte[6];
                                                    copyBagRow(0);
                                                    loadMapRow(0);
                                                    armImage = armImageSource;
                                                    state = 22;
                                                    activeScene = 22;
                                                } else {
                                                    boxRow = new byte[6];
                                                    copyBoxRow(0);
                                                    loadStageRow(0);
                                                    armImage = boardImageB;
                                                    state = 23;
                                                    activeScene = 23;
                                                }
                                                // State 6 drops this menu once it reports done, and
                                                // resets activeScene to 0 at the same time.
                                                boardMenu = new Menu(dialogFrames, null, 0, -H, 0, 0, 0, 8, 20, (byte) (2));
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
                            // -6 replaces equipment (4 cells), box (36) and bag (36) with empty
                            // arrays, clears the level and reloads resources from state 31. -7
                            // returns to the pause menu.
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
                            handleSoftKeyNoState(lastKey);
                            break;
                        case 99:
                            handleSoftKey(lastKey);
                            break;
                    }
                    keyPending = false;
                }
            }


            //-----------------逻辑事件-----------------
            switch (state) {
                case 1:        //启动画面
                {
                    // Tick 4 creates the looping MIDI player and prefetches it. Any failure leaves
                    // musicPlayer unset, and the game continues without music. After tick 50,
                    // state 0 asks about sound.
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
                    // start is called on every tick of state 2 while sound is on. A missing player
                    // throws NullPointerException, which the catch absorbs.
                    if (charIndex != 0) {
                        try {
                            musicPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 6:                                //游戏界面
                    // Effects depend on phase, action and step. Phases 0 and 1 use their own
                    // effects for actions 1 and 2 from step 2 on, and for action 3 at step 1.
                    // Phase 2 fires effect 1 for all of these, and for action 3 at steps 1 and 2.
                    // The checks run every tick, so an effect is triggered on each tick its
                    // condition holds.
                    if (Sprite.phase == 0) {
                        if (player.action == 1 && player.actionStep > 1) {
                            triggerEffect(2);
                        }
                        if (player.action == 2 && player.actionStep > 1) {
                            triggerEffect(3);
                        }
                        if (player.action == 3 && player.actionStep == 1) {
                            triggerEffect(4);
                        }
                    }
                    if (Sprite.phase == 1) {
                        if (player.action == 1 && player.actionStep > 1) {
                            triggerEffect(5);
                        }
                        if (player.action == 2 && player.actionStep > 1) {
                            triggerEffect(6);
                        }
                        if (player.action == 3 && player.actionStep == 1) {
                            triggerEffect(7);
                        }
                    }
                    if (Sprite.phase == 2) {
                        if ((player.action == 1 || player.action == 2) && player.actionStep > 1) {
                            triggerEffect(1);
                        }
                        if (player.action == 3) {
                            if (player.actionStep == 1) {
                                triggerEffect(1);
                            }
                            if (player.actionStep == 2) {
                                triggerEffect(1);
                            }
                        }
                    }
                    updateGame();
                    break;
                case 31:               //分帧加载资源
                {
                    // These resets and the text wrapping run on every tick of state 31. The
                    // frameCount checks below then load at most one resource per tick, with frame
                    // tiles k0 to k6 on ticks 4 to 10.
                    stageIndex = 0;
                    offsetY = offsetX = 0;
                    taskComplete = false;
                    lastChoice = 0;
                    confirmPending = false;
                    enemyNames = wrapText(menuTexts[0], W - 20);
                    itemNames = wrapText(menuTexts[1], W - 20);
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
                            // Opening with create set to true makes the store if it is absent, so
                            // only a record count above 0 counts as a save. On an exception,
                            // hasSave keeps its earlier value.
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
                    // From tick 20, three images are released and state 2 follows.
                    if (frameCount >= 20) {
                        cloudImage = null;
                        groundTile = null;
                        imageU = null;
                        state = 2;                          //加载完成跳主菜单
                    }

                }
                break;
                // Each tick reveals one more character of line battleMode + pageOffset. When that
                // line is complete, pageOffset moves on to the page's second line. If the page
                // already shows two lines, or no further line exists, that step is undone and
                // dialogOpen marks the page as fully shown. With 5 lines, pages start at lines 0,
                // 2 and 4, and the last page holds line 4 alone.
                case 33:
                case 34:
                    // 逐字显示对话，每页两行
                    if (selectedIndex <= dialogLines[battleMode + pageOffset].length() - 1) {
                        selectedIndex++;
                    } else {
                        pageOffset++;
                        // pageOffset never stays above 1, so a page shows two lines. The second
                        // test keeps a one-line last page from indexing past the array.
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
                // resets activeScene to 0.
                case 6:
                    if (mainMenu != null) {
                        if (mainMenu.done) mainMenu = null;
                    }
                    if (boardMenu != null) {
                        if (boardMenu.done) {
                            boardMenu = null;
                            activeScene = 0;
                        }
                    }
                    break;
                case 15:
                    if (menuB != null)
                        if (menuB.done) menuB = null;
                    if (armorPanel != null)
                        if (armorPanel.done) armorPanel = null;
                    if (helpMenu != null)
                        if (helpMenu.done) helpMenu = null;
                    break;
            }


            //--------------------界面事件----------------------
            repaint();//显示
            // 等待帧同步标志，再补足每帧最短时长
            while (frameSync == 0) Thread.yield();
            // This is cleared after the wait, so the next tick blocks again until frameSync is set
            // anew. The loop that follows holds the tick to at least bgmVolume milliseconds from
            // frameStart. With 80 and 30 ms of work, it yields for the remaining 50 ms.
            frameSync = 0;
            while (System.currentTimeMillis() - frameStart < bgmVolume) Thread.yield();
        }
    }
}
