import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    int screenHeight = 320;
    static boolean paused;
    private int tileSize = 16;
    private static int animTimer;
    private static String[] enemyNames;
    private static String[] itemNames;
    private static String[] errorLines;
    private static String[] bonusLabels;
    private static String[] costLabels;
    private static String[][] dialogTable;
    private static String[][] boxNames;
    private static int[][] equipStats;
    private static int[][] effectStats;
    static boolean[] flags;
    static boolean soundOn;
    private static byte armorType;
    static byte state;
    static boolean bossDefeated;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean busy;
    static final Font font;
    static final int fontHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    private static Image backImage;
    private static Image enemyImage;
    private static Image[] monsterImages;
    private static Image cloudImage;
    private static Image groundTile;
    private static Image titleLogo;
    private byte[][] backLayer;
    private byte[][] frontLayer;
    private Image backBuffer;
    int offsetX;
    int offsetY;
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int shakeX;
    private int shakeY;
    private static int frameCount;
    private static String[] dialogLines2;
    private static int dialogX;
    private static int dialogWidth;
    private static int dialogHeight;
    private int loadStage;
    private boolean animLoop;
    private Image mapBuffer;
    private Image drawBuffer;
    private Graphics mapGraphics;
    private Graphics drawGraphics;
    private int lastTileX;
    private int lastTileY;
    private boolean fullRedraw;
    private Menu mainMenu;
    private static byte[] equipped;
    private static byte[] boxRow;
    private static byte[] bagRow;
    private static byte[] bufferC;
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
    private int dialogIndex = 0;

    /**
     * Fills dialogLines2 with the description of the selected item and switches to the state that
     * shows it. Kinds 1 to 3 read effectStats and boxNames; kinds 0, 4 and 5 read equipStats and
     * dialogTable. Any other kind resets the counters and sizes the dialog but leaves the text and
     * state unchanged.
     */
    private void buildItemDialog(int kind) {
        frameCount = 0;
        choiceIndex = 0;
        dialogIndex = 0;
        // Keeps the state that was active before the dialog opened.
        armorType = state;
        int index = 0;

        if (kind == 0) {
            if (hpMax < 4) {
                // Slots hold 1-based ids, so an empty slot (0) yields index -1 and the table
                // lookups below throw. Callers must pick an occupied slot.
                index = equipped[hpMax] - 1;
            } else {
                index = boxRow[dropIndex - atkValue] - 1;
            }
            state = 18;
        } else if (kind == 1) {
            // The slot is the cursor less three slots per row of defValue. The two-wide grids
            // below subtract two per row instead.
            index = bagRow[gridCursor - defValue * 3] - 1;
            state = 20;
        } else if (kind == 2) {
            index = bagRow[bagIndex - (cursorY << 1)] - 1;
            state = 24;
        } else if (kind == 3) {
            index = bufferC[cursorAltX - (cursorAltY << 1)] - 1;
            state = 25;
        } else if (kind == 4) {
            index = boxRow[bagIndex - (cursorY << 1)] - 1;
            state = 24;
        } else if (kind == 5) {
            index = bufferC[cursorAltX - (cursorAltY << 1)] - 1;
            state = 25;
        }

        if (kind != 0 && kind != 4 && kind != 5) {
            if (kind >= 1 && kind <= 3) {
                int price = effectStats[index][5];
                // Half price, rounded down by integer division: 25 becomes 12.
                if (kind == 2) {
                    price /= 2;
                }
                String effectText = "";
                // Only effect types 0 and 1 add a stat line. Any other type leaves effectText
                // empty.
                if (effectStats[index][0] == 0) {
                    effectText = new StringBuffer().append(costLabels[0]).append("：").append("+").append(effectStats[index][1]).append("\n")
                            .toString();
                } else if (effectStats[index][0] == 1) {
                    effectText = new StringBuffer().append(costLabels[1]).append("：").append("+").append(effectStats[index][4]).append("\n")
                            .toString();
                }
                dialogLines2 = wrapText(new StringBuffer().append(errorLines[0]).append("：").append(boxNames[index][1]).append("\n").append(errorLines[1])
                        .append("：").append(boxNames[index][2]).append("\n").append(effectText).append("价格")
                        .append("：").append(price).append("金币").toString(), 100);
            }
        } else {
            int price = equipStats[index][5];
            if (kind == 4) {
                price /= 2;
            }
            // Column 4 is printed without a plus sign, unlike the other stat lines.
            dialogLines2 = wrapText(new StringBuffer().append(errorLines[0]).append("：").append(dialogTable[index][2]).append("\n").append(errorLines[1])
                    .append("：").append(dialogTable[index][3]).append("\n").append(bonusLabels[0]).append("：").append("+")
                    .append(equipStats[index][1]).append("\n").append(bonusLabels[1]).append("：").append("+").append(equipStats[index][2])
                    .append("\n").append(bonusLabels[2]).append("：").append("+").append(equipStats[index][3]).append("\n")
                    .append(bonusLabels[3]).append("：").append(equipStats[index][4]).append("\n").append(bonusLabels[4]).append("：")
                    .append("+").append(equipStats[index][6]).append("\n").append("价格").append("：").append(price)
                    .append("金币").toString(), 100);
        }
        // The box is 24 pixels wider than the wrap width passed to wrapText.
        dialogWidth = 124;
        dialogHeight = dialogX + fontHeight + 8;
    }


    /**
     * Sizes a one-line message box to its text width plus 4 and to fontHeight + 8, then switches
     * to that message's state. Only kinds -1 and 0 restart frameCount. Unknown kinds change
     * nothing.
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
        int height = digits.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int digit;
            if (text.charAt(i) == '-') {
                digit = 10;
            } else {
                // Only '0' to '9' and '-' map to glyphs. Any other character gives an out-of-range
                // offset.
                digit = text.charAt(i) - 48;
            }
            graphics.setClip(x + i * spacing, y, spacing, height);
            // The clip exposes one cell, and the strip is shifted left by digit cells so that
            // glyph lands in it. For example, '7' at position 0 is drawn at x - 7 * spacing. The
            // clip is left on the last cell for the caller to reset.
            graphics.drawImage(digits, x + (i - digit) * spacing, y, 20);
        }
    }

    /**
     * Same clipping scheme as drawDigits.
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

    private Image[] loadPanelImages() {
        Image[] images = new Image[3];
        for (int i = 0; i < 3; i++) {
            images[i] = loadImage(new StringBuffer().append("/ui/p").append(i).append(".png").toString());
        }
        return images;
    }

    private void initSprite() {
        mainMenu = new Menu(monsterImages, null, 0, canvasHeight + monsterImages[0].getHeight(), 0, canvasHeight - monsterImages[0].getHeight(), 0, -5, 20, (byte) 1);
        state = 15;
        frameCount = 0;
    }

    protected final void keyReleased(int keyCode) {
        // busy is cleared before soundOn is reset. Swapping these two steps would stop busy from
        // ever being cleared here.
        if (soundOn) {
            busy = false;
        }
        if (!Sprite.rageActive) {
            soundOn = false;
        }
        animLoop = false;
        // While Sprite.rageActive is set, the held-direction flags survive a key release.
        if (!Sprite.rageActive) {
            rightHeld = false;
            leftHeld = false;
            downHeld = false;
            bossDefeated = false;
        }
    }


    private void repaintNow() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the screen is current when
        // this returns.
        serviceRepaints();
    }

    private void drawScrollingMap() {
        if (fullRedraw) {
            // Redraw every visible tile into the map buffer.
            Game self = this;
            mapGraphics.setColor(0);
            self.mapGraphics.fillRect(0, 0, self.mapBuffer.getWidth(), self.mapBuffer.getHeight());
            // Negating the offset gives the first visible tile. For example, offsetX -40 with
            // 16-pixel tiles gives column 2.
            int startCol = -self.offsetX / self.tileSize;
            int startRow = -self.offsetY / self.tileSize;
            // The view spans shakeX + 1 columns and shakeY + 1 rows. Cells outside the map stay
            // black.
            int endCol = startCol + self.shakeX + 1;
            int endRow = startRow + self.shakeY + 1;
            int tilesPerRow = self.backBuffer.getWidth() / self.tileSize;
            for (int row = startRow; row < endRow; row++) {
                int py = (row - startRow) * self.tileSize;
                if (row >= 0 && row < self.mapRows) {
                    for (int col = startCol; col < endCol; col++) {
                        if (col >= 0 && col < self.mapCols) {
                            // Math.abs makes a negative stored byte draw the same tile as its
                            // positive value.
                            int tileId = Math.abs(self.backLayer[col][row]);
                            int px = (col - startCol) * self.tileSize;
                            self.mapGraphics.setClip(px, py, self.tileWidth, self.tileHeight);
                            if (tileId != 0) {
                                // Tile ids are 1-based and 0 means empty. id - 1 is split into a
                                // sheet column and row. With tileSize 16 and a 128-pixel-wide
                                // sheet, tilesPerRow is 8, so id 10 becomes index 9, sheet cell
                                // (1, 1), and the sheet is drawn 16 pixels left of and above the
                                // clipped cell.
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
            // Records which tile sits at the buffer origin, so the next call can tell which way
            // the view scrolled.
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
        // Each incremental branch assumes the view moved exactly one tile since
        // lastTileX/lastTileY were recorded. A larger jump needs fullRedraw. Only one axis is
        // handled per call: a horizontal step returns early, so a diagonal move finishes its row
        // on the next call.
        if (lastTileX < startCol) {
            // The buffer is copied through drawBuffer one tile band at a time, so mapBuffer is
            // never drawn onto its own Graphics.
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
        if (lastTileY < startRow) {
            // Bands move up in ascending order, so each band is read before the band below
            // overwrites it. The bottom band is then refilled from lastRow.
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
            // Bands move down one tile, so they are copied in descending order. Each band is read
            // before the band above overwrites it.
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

    private void drawTitleScreen(Graphics graphics) {
        int[] stops = {0, 14, 32};
        int[] speeds = {14, 18, 20};
        groundTile.getWidth();
        groundTile.getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // The reveal grows by canvasHeight / 15 per loadStage and covers the screen at stage 15.
        // Multiplying before dividing keeps rounding from accumulating per stage. With height 320,
        // stage 3 shows the bottom 64 pixels.
        graphics.setClip(0, canvasHeight - loadStage * canvasHeight / 15, canvasWidth, canvasHeight);
        // Only whole ground tiles are drawn, so any remainder strip at the bottom stays black.
        for (int row = 0; row < canvasHeight / groundTile.getHeight(); row++) {
            graphics.drawImage(groundTile, canvasWidth >> 1, row * groundTile.getHeight(), 17);
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The cloud sits just above the revealed edge.
        graphics.drawImage(cloudImage, canvasWidth >> 1, canvasHeight - loadStage * canvasHeight / 15 - cloudImage.getHeight(), 17);
        graphics.drawImage(titleLogo, canvasWidth >> 1, (canvasHeight >> 1) - (titleLogo.getHeight() >> 1), 17);
    }

    private void drawIntroScreen(Graphics graphics) {
        // The timer advances once per paint, so the paint rate sets the intro speed.
        animTimer++;
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // Credits scroll one pixel per frame until 550. From 571 to 630 the second picture slides
        // up one pixel per frame to -60, where it stays. Past 780 the level starts.
        if (animTimer >= 0 && animTimer < 550) {
            graphics.drawImage(backImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, canvasWidth, 5);
        } else if (animTimer >= 550) {
            // 16777215 and -1 both give white, since setColor ignores the top byte.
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
                // Lines are 22 pixels apart, and i - 1 places the first line one step above the
                // scroll position.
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
        // The bottom 25 pixels are blanked so the skip label is drawn on black.
        graphics.fillRect(0, canvasHeight - 25, canvasWidth, 25);
        graphics.setColor(-1);
        graphics.drawString("跳过", ((Displayable) this).getWidth() - 44, ((Displayable) this).getHeight() - 24,
                0);
        if (animTimer > 780) {
            startLevel(false);
        }
    }
}
