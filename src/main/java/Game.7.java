import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose whole display is chosen by the static state byte.
 */
public final class Game extends Canvas implements Runnable

{



private int menuMode = 0;

int screenWidth = 240;

int screenHeight = 320;



static boolean recording;



private int selectedIndex;

private int battleMode;

private int pageOffset;

private boolean dialogOpen = false;



private String[] dialogLines = null;



private int tileSize = 16;



static boolean actionReady;



private static String[] mainMenuItems;

private static String emptyRecordText;

private static String[] levelNames;



static boolean[] flags;



static boolean soundOn;



static byte state;



static boolean leftHeld;

static boolean busy;

static final Font font;

static final int fontHeight;

private static int charWidth;

public static int canvasWidth;

public static int canvasHeight;

private static Image bossbar6;

private static Image[] gkj;

private static Image splashImage;

private static Image[] bg;

private static Image[] cursorImages;

private static Image[] bar;

private static Image dialogFrame;

private static Image weaponPopup;

private static Image cloud;

private static Image bmg;

private static Image image;

private static byte charIndex;

private static Image[] borderTiles;

private static Sprite player;

private static int actorCount;

private static int effectCount;

private static Sprite[] actors;

private static Effect[] effects;

int offsetX;

int offsetY;

private static int frameCount;

boolean blinkFlag = false;

private boolean popupVisible = false;

private int animTick = 0;

private int popupTimer = 0;

private int menuCursor = 0;

private static String[] dialogLines2;

private static int dialogWidth;

private static int dialogHeight;

private Image mapBuffer;

private Menu mainMenu;

private Menu menuA;

private Menu menuB;

private Menu armorPanel;

private Menu boardMenu;

private Menu helpMenu;



private static byte[] EQUIP;

private static byte[] LANBOARD;

private static byte[] EBOARD;

private static int frameSync;

private boolean running = true;

private boolean hasSave = false;

private Image lastImage = null;

private boolean exitPrompt = false;



/**
 * Draws the screen for the current state; states 13, 29 and 30 also change game data and state
 * from inside paint.
 */
protected final void paint(Graphics gfx)

{

	 gfx.setFont(font);

    switch(state)

    {

    case 0: // '\0'

        gfx.setColor(0);

        gfx.fillRect(0, 0, canvasWidth, canvasHeight);

        drawOutlinedText(gfx, "是否开启音乐？", canvasWidth / 2, canvasHeight / 2, 16777215, 0, 17);

        gfx.setColor(16777215);

        gfx.drawString("是", 0, canvasHeight - fontHeight, 0);

        gfx.drawString("否", canvasWidth - charWidth, canvasHeight - fontHeight, 0);

        break;



    case 1: // '\001'

        if(splashImage != null)

        {

            gfx.setColor(16777215);

            gfx.fillRect(0, 0, canvasWidth, canvasHeight);

            gfx.drawImage(splashImage, canvasWidth / 2, canvasHeight / 2, 3);

        }

        break;



    case 2: // '\002'

    case 4: // '\004'

    {

        animTick++;

        gfx.setColor(16777215);

        gfx.fillRect(0, 0, canvasWidth, canvasHeight);

        gfx.drawImage(bg[0], 0, 0, 20);

        gfx.setClip(0, 0, canvasWidth, canvasHeight);

		if(state==2)

        if(frameCount >= 24 && (frameCount / 3) % 2 == 0)

            drawOutlinedText(gfx, "按任意键开始", canvasWidth / 2, canvasHeight - 30, 16776960, 5001569, 17);

		if(state==4)

			{

            String s = mainMenuItems[menuCursor];

            if(menuCursor == 2)

                s = (new StringBuffer()).append(s).append(levelNames[charIndex]).toString();

            if(menuCursor == 1 && !hasSave)

                s = emptyRecordText;

            // Layout uses the width of the first item for every label, so the text is centred for
            // that width and longer labels are cut by the clip.
            int l2 = font.stringWidth(mainMenuItems[0]);

            int x = (canvasWidth - l2) / 2;

            x -= 21 + 5;

            int y = canvasHeight - 30;

            // The cursor shifts by one pixel on alternate frames.
            gfx.setClip(x + frameCount % 2 + 5, y + 5, 20, 12);

            gfx.drawImage(cursorImages[0], x + frameCount % 2 + 5, y + 5, 0);

            y -= 5;

            gfx.setClip(x + 26, y + 5, l2, 25);

            drawOutlinedText(gfx, s, x + 26, y + 7, 16776960, 5001569, 20);

        }

        // animTick wraps at 44.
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

        // The map and actors are drawn for every state in this group except 18, 20 and 24 to 28,
        // whose lists and messages cover the scene.
        if(state != 18 && state != 20 && state != 24 && state != 25 && state != 26 && state != 27 && state != 28

           || state == 17 && menuB.phase != 0 || state == 19 && armorPanel.phase != 0 || state == 21 && helpMenu.phase != 0) {

            drawScrollingMap();

            gfx.setClip(0, 0, canvasWidth, canvasHeight);

            // The buffer only covers whole tiles, so it is shifted by the sub-tile remainder; with
            // offsetX 37 and tileSize 16 it is drawn at 37 - 32 = 5.
            gfx.drawImage(mapBuffer, offsetX + -((offsetX / tileSize) * tileSize), offsetY + -((offsetY / tileSize) * tileSize), 20);

            int i = 0;

            // ai collects the indices of on-screen actors and ai1 their base line (posY + frameH);
            // only the first i slots are filled.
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

                // Drawing in ascending base line lets actors lower on screen overdraw those above
                // them.
                for(int k1 = 0; k1 < i; k1++)

                    actors[ai[k1]].draw(gfx, offsetX, offsetY);

        }

        gfx.setClip(0, 0, canvasWidth, canvasHeight);

        gfx.setColor(0xff0000);

        for(int j = 0; j < effectCount; j++)

            if(effects[j] != null)

                effects[j].draw(gfx, offsetX, offsetY);

            if(popupVisible)

            {

                // The popup counts paint calls, not time; it is drawn on the 11th call and then
                // hidden.
                popupTimer++;

                gfx.setClip(canvasWidth / 2 - weaponPopup.getWidth() / 2, canvasHeight / 2 - weaponPopup.getHeight() / 2, weaponPopup.getWidth(), weaponPopup.getHeight());

                gfx.drawImage(weaponPopup, canvasWidth / 2 - weaponPopup.getWidth() / 2, canvasHeight / 2 - weaponPopup.getHeight() / 2, 20);

                gfx.setColor(255, 0, 0);

                gfx.drawString("武器更换", canvasWidth / 2 - weaponPopup.getWidth() / 2 + 8, canvasHeight / 2 - weaponPopup.getHeight() / 2 + 4, 20);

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

                if(frameCount <= 20)

                {

                    gfx.setClip(0, 0, canvasWidth, canvasHeight);

                    gfx.setColor(255, 0, 0);

                    gfx.fillRect(0, 0, canvasWidth, canvasHeight);

                    drawFramedBox(gfx, dialogFrame, (canvasWidth - dialogWidth) / 2, (canvasHeight - dialogHeight) / 2, dialogWidth, dialogHeight);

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

                // At frameCount 20 both the message and this reset run in the same frame; from
                // then on equipment and both 36-byte boards are replaced with zeroed arrays before
                // the level is cleared.
                if(frameCount >= 20)

                {

                    EQUIP = new byte[4];

                    LANBOARD = new byte[36];

                    EBOARD = new byte[36];

                    clearLevel(true);

                    setState((byte)31);

                    // This break leaves the outer state switch, so the HUD, menus and dialog strip
                    // are not drawn in the frame that moves to state 31.
                    break;

                }

            }

            if(state != 13 && state != 30)

            {

                gfx.setClip(11, 7, 67, 9);

                gfx.setColor(0);

                gfx.fillRect(11, 7, 67, 9);

                // maxHp must be non-zero; with hp 30 and maxHp 60 the red fill is clipped to 33 of
                // 67 pixels.
                gfx.setClip(11, 7, (player.hp * 67) / player.maxHp, 9);

                gfx.setColor(255, 0, 0);

                gfx.fillRect(11, 7, 67, 9);

                gfx.setClip(8, 19, 64, 3);

                gfx.setColor(0);

                gfx.fillRect(8, 19, 64, 3);

                // Shift binds looser than subtraction, so this is (anchorX - spawnFlag) * 64 / 40;
                // a difference of 25 gives 1600 / 40 = 40 of the 64 pixels, and 40 fills the bar.
                gfx.setClip(8, 19, (player.anchorX - player.spawnFlag << 6) / 40, 3);

                gfx.setColor(0xcac67c);

                gfx.fillRect(8, 19, 64, 3);

                gfx.setClip(0, 0, bar[0].getWidth(), bar[0].getHeight());

                gfx.drawImage(bar[0], 0, 0, 0);

                gfx.setClip(canvasWidth - bar[1].getWidth(), 0, bar[1].getWidth(), bar[1].getHeight());

                gfx.drawImage(bar[1], canvasWidth - bar[1].getWidth(), 0, 0);

                gfx.setClip(canvasWidth - bar[1].getWidth() + 6, 6, bossbar6.getWidth(), bossbar6.getHeight() / 3);

                // bossbar6 holds three frames stacked vertically; the clip shows one third and the
                // image is raised by Sprite.phase thirds, so with a height of 30 and phase 2 it is
                // drawn at 6 - 20 = -14.
                gfx.drawImage(bossbar6, canvasWidth - bar[1].getWidth() + 6, 6 - (Sprite.phase * bossbar6.getHeight()) / 3, 0);

            }

            switch(state)

            {

            default:

                break;

            case 8: // '\b'

                ((Menu) (null)).update();

                ((Menu) (null)).draw(gfx);

                ((Menu) (null)).confirm();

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

                // Every existing menu is updated and drawn on each paint, in this order, so later
                // menus overlap earlier ones.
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

                if(armorPanel != null)

                {

                    armorPanel.update();

                    armorPanel.draw(gfx);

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

                    drawFramedBox(gfx, dialogFrame, i2, k2, dialogWidth, dialogHeight);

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

                        // Saving runs inside paint, and state is set to 6 directly rather than
                        // through setState, so this message is only visible in this frame.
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

                // Tiles are 16 pixels, so a width of 240 takes 15 top and bottom tiles; a
                // 16-pixel-tall box puts the bottom row 8 pixels down.
                for(int t1 = 0; t1 < boxW / 16; t1++)

                {

                    gfx.drawImage(borderTiles[1], boxX + t1 * 16, boxY, 20);

                    if(boxH == 16)

                        drawImageFlipped(gfx, borderTiles[1], boxX + t1 * 16, boxY + 8, 20);

                    else

                        drawImageFlipped(gfx, borderTiles[1], boxX + t1 * 16, boxY + boxH - 16, 20);

                }

                // With a height of 50 the sides get three tiles, at 0, 16 and 32.
                for(int t2 = 0; t2 < boxH / 16; t2++)

                {

                    gfx.drawImage(borderTiles[2], boxX, boxY + (t2 << 4), 20);

                    drawImageMirrored(gfx, borderTiles[2], boxX + boxW - 16, boxY + (t2 << 4), 20);

                }

                // Corners are drawn after the edges so they cover the edge ends.
                gfx.drawImage(borderTiles[0], boxX, boxY, 20);

                drawImageMirrored(gfx, borderTiles[0], boxX + boxW - 16, boxY, 20);

                if(boxH == 16)

                {

                    drawImageFlipped(gfx, borderTiles[0], boxX, boxY + 8, 20);

                    drawImageRotated(gfx, borderTiles[0], boxX + boxW - 16, boxY + 8, 20);

                } else

                {

                    drawImageFlipped(gfx, borderTiles[0], boxX, boxY + boxH - 16, 20);

                    drawImageRotated(gfx, borderTiles[0], boxX + boxW - 16, boxY + boxH - 16, 20);

                }

                gfx.setColor(16777215);

                // Typewriter text: on the first page only the first selectedIndex characters of
                // line battleMode show; otherwise that line is complete and the next one is
                // partial. selectedIndex must not exceed the shown line's length. Each string is
                // drawn twice one pixel apart to thicken it.
                if(pageOffset == 0)

                {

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

                    gfx.drawImage(gkj[(frameCount / 2) % 2], (0 + canvasWidth) - gkj[0].getWidth() - 5, 30, 20);

            }

            break;



        case 9: // '\t'

            draw(gfx);

            break;



        case 31: // '\037'

        {

            int ai[] = {

                0, 14, 32

            };

            int ai1[] = {

                14, 18, 20

            };

            int j2 = bmg.getWidth();

            int l2 = bmg.getHeight();

            gfx.setColor(0);

            gfx.fillRect(0, 0, canvasWidth, canvasHeight);

            // The clip top rises by canvasHeight * frameCount * 2 / 38 and reaches the top at
            // frameCount 19; with a height of 320 and frameCount 10 it is 320 - 168 = 152.
            gfx.setClip(0, canvasHeight - (((canvasHeight * frameCount) * 2) / 38), canvasWidth, canvasHeight);

            // Only whole bmg rows are tiled, so a height that is not a multiple of the image
            // leaves a gap at the bottom.
            for(int j1 = 0; j1 < canvasHeight / bmg.getHeight(); j1++)

                gfx.drawImage(bmg, canvasWidth >> 1, j1 * bmg.getHeight(), 17);



            gfx.setClip(0, 0, canvasWidth, canvasHeight);

            // The cloud sits just above the rising edge of the revealed background, using the same
            // formula.
            gfx.drawImage(cloud, canvasWidth >> 1, (canvasHeight - (((canvasHeight * frameCount) * 2) / 38)) - cloud.getHeight(), 17);

            gfx.drawImage(image, canvasWidth >> 1, (canvasHeight >> 1) - (image.getHeight() >> 1), 17);

            break;

        }



        case 32: // ' '

            drawSummary(gfx);

            break;



		case 97:

            gfx.setColor(0);

            // These confirmation screens size themselves with screenWidth and screenHeight, not
            // the canvas size.
            gfx.fillRect(0, 0, screenWidth, screenHeight);

            gfx.setColor(0xffffff);

            gfx.drawString("你确认要返", screenWidth >> 1, screenHeight >> 1, 33);

            gfx.drawString("回主菜单？", screenWidth >> 1, (screenHeight >> 1) + 25, 33);

            // Anchors 4|32 and 8|32 put the soft-key labels at the bottom left and bottom right
            // corners.
            gfx.drawString("是", 0, screenHeight - 2, 4 | 32);

            gfx.drawString("否", screenWidth, screenHeight - 2, 8 | 32);

            break;



	case 98:

            gfx.setColor(0);

            gfx.fillRect(0, 0, screenWidth, screenHeight);

            // lastImage must be set before entering states 98 and 99, since it is drawn as the
            // background.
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

    // Set at the end of every paint, whatever the state.
    frameSync = 1;

    // The pause overlay is drawn last, over whatever the current state drew.
    if(!running)

    {

        gfx.setColor(0);

        gfx.setClip(0, 0, 240, 320);

        gfx.fillRect(0, 0, 340, 320);

        gfx.setColor(0xffffff);

        gfx.drawString("游戏暂停", screenWidth >> 1, (screenHeight >> 1) - 22, 17);

        gfx.drawString("按任意键返回", screenWidth >> 1, screenHeight >> 1, 17);

    }

}



}
