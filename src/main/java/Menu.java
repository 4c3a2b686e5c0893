import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu that slides from where it starts to where it rests, and back when it closes. Kind 1 is
 * the in-game menu bar of four entries; kind 2 is a panel that fills the screen and shows the
 * contents of the state it serves.
 */
final class Menu {
    /** 1 while sliding in, 0 at rest, 2 while sliding back. */
    int phase = 1;
    boolean done;
    boolean ready;
    byte selection;
    /** The state the game goes to once this menu is back at its start. */
    byte nextState = 6;

    private Image[] images;
    private int x;
    private int y;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int anchor;
    private byte kind;
    /** The state whose contents a panel shows, taken on its first update. */
    private byte serves;
    /** The state the game was in when this menu began to close. */
    private byte closingFrom;

    Menu(Image[] images, Image background, int x, int y, int targetX, int targetY, int stepX, int stepY, int anchor,
         byte kind) {
        this.images = images;
        this.x = startX = x;
        this.y = startY = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.anchor = anchor;
        this.kind = kind;
    }

    void update() {
        // Taken once, since serves stays fixed once it is non-zero; state 15 is the bar's own
        // state, so a panel waits until its state has been set.
        if (serves == 0 && Game.state != 15) {
            serves = Game.state;
        }
        if (phase == 1) {
            x = approach(x, targetX, stepX);
            y = approach(y, targetY, stepY);
            if (x == targetX && y == targetY) {
                phase = 0;
                // Picking an entry of the bar sets busy; keys count again once its menu stands.
                Game.busy = false;
            }
        } else if (phase == 2 && !done) {
            // Negated steps lead back only because the start lies on the far side of the target
            // from the direction of the steps.
            x = approach(x, startX, -stepX);
            y = approach(y, startY, -stepY);
            if (x == startX && y == startY) {
                done = true;
                // A panel slides out while the bar is already back; a player who has moved on
                // from the state it closed in keeps the state he is in.
                if (Game.state == closingFrom) {
                    Game.state = nextState;
                }
            }
        }
    }

    private static int approach(int value, int goal, int step) {
        value += step;
        // Clamps at the goal from either side: value 90, goal 100, step 15 gives 100, not 105.
        return (step > 0 ? value > goal : value < goal) ? goal : value;
    }

    /** -6 closes a menu at rest; on the bar, left and right move the selection. */
    void handleKey(int key) {
        if (phase != 0) {
            return;
        }
        if (key == -6) {
            phase = 2;
            closingFrom = Game.state;
        } else if (kind == 1 && Game.mapKeyCode(key) == -3) {
            // Adding 3 modulo 4 moves one entry left with wrap: 0 goes to 3.
            selection = (byte) ((selection + 3) % 4);
        } else if (kind == 1 && Game.mapKeyCode(key) == -4) {
            selection = (byte) ((selection + 1) % 4);
        }
    }

    void confirm() {
        // A confirm counts only while the menu rests and has not closed.
        ready = phase == 0 && !done;
    }

    void draw(Graphics g) {
        if (done) {
            return;
        }
        int width = Game.canvasWidth;
        int height = Game.canvasHeight;
        g.setClip(0, 0, width, height);
        if (kind == 1) {
            g.drawImage(images[0], x, y, anchor);
            // The bar image holds four entries of equal width, the same four the selection wraps
            // over.
            int entryWidth = images[0].getWidth() / 4;
            g.setColor(16776960);
            g.drawRect(x + selection * entryWidth, y, entryWidth - 1, images[0].getHeight() - 1);
            return;
        }
        g.setColor(4080216);
        g.fillRect(x, y, width, height);
        // The frame: edges of the horizontal and vertical tiles, then the corners over their ends.
        for (int i = 0; i < width; i += images[1].getWidth()) {
            g.drawImage(images[1], x + i, y, 20);
            g.drawImage(images[1], x + i, y + height - images[1].getHeight(), 20);
        }
        for (int i = 0; i < height; i += images[2].getHeight()) {
            g.drawImage(images[2], x, y + i, 20);
            g.drawImage(images[2], x + width - images[2].getWidth(), y + i, 20);
        }
        // The corner's width serves for both axes, so the corner image is taken as square.
        int corner = images[0].getWidth();
        g.drawImage(images[0], x, y, 20);
        g.drawImage(images[0], x + width - corner, y, 20);
        g.drawImage(images[0], x, y + height - corner, 20);
        g.drawImage(images[0], x + width - corner, y + height - corner, 20);
        drawContents(g, x + corner, y + corner, width - 2 * corner);
    }

    private void drawContents(Graphics g, int left, int top, int width) {
        int line = Game.fontHeight + 4;
        g.setColor(16777215);
        if (serves == 16) {
            Sprite p = Game.player;
            String[] values = {"" + p.maxDelay, "" + p.mode, "" + p.anchorX, p.hp + "/" + p.maxHp, "" + p.interval,
                    "" + p.delay};
            for (int i = 0; i < values.length; i++) {
                g.drawString(Game.nameText[i] + "：" + values[i], left, top + i * line, 20);
            }
        } else if (serves == 17) {
            for (int i = 0; i < 4; i++) {
                g.setColor(16777215);
                g.drawString(Game.equipTypeText[i], left, top + i * line, 20);
                cell(g, Game.equipped[i], true, left + width / 3, top + i * line, width * 2 / 3,
                        Game.slotCursor == i);
            }
            for (int i = 0; i < Game.boxRow.length; i++) {
                // The box row is the fifth slot; its cursor cell is dropIndex less the cells
                // scrolled past.
                cell(g, Game.boxRow[i], true, left + i * width / 3, top + 5 * line, width / 3,
                        Game.slotCursor == 4 && Game.dropIndex - Game.boxTop == i);
            }
        } else if (serves == 19) {
            for (int i = 0; i < Game.bagRow.length; i++) {
                // Three columns: cell i sits at column i % 3, row i / 3. gridCursor counts over
                // the whole bag, so bagTop 1 and gridCursor 4 mark cell 1.
                cell(g, Game.bagRow[i], false, left + i % 3 * width / 3, top + i / 3 * line, width / 3,
                        Game.gridCursor - Game.bagTop * 3 == i);
            }
        } else if (serves == 21 && Game.dialogLines2 != null) {
            // A closing panel is drawn until it is back; the help text may have let its lines go.
            for (int i = 0; i < Game.dialogLines2.length; i++) {
                g.drawString(Game.dialogLines2[i], left, top + i * line, 20);
            }
        } else if (serves == 22 || serves == 23) {
            g.drawString(Game.shopText[serves - 22], left, top, 20);
            // The player's cells on the left, the shop's on the right, two columns by three rows.
            byte[] own = serves == 22 ? Game.bagRow : Game.boxRow;
            int cellWidth = width / 4;
            for (int i = 0; i < 6; i++) {
                int cellY = top + (i / 2 + 1) * line;
                cell(g, own[i], serves == 23, left + i % 2 * cellWidth, cellY, cellWidth,
                        Game.activePanel == 0 && Game.bagIndex - (Game.cursorY << 1) == i);
                cell(g, Game.shopRow[i], serves == 23, left + (i % 2 + 2) * cellWidth, cellY, cellWidth,
                        Game.activePanel == 1 && Game.cursorAltX - (Game.cursorAltY << 1) == i);
            }
        }
    }

    /** One cell: the name of the item or equipment it holds (ids are row + 1, 0 is empty). */
    private static void cell(Graphics g, byte id, boolean equipment, int left, int top, int width, boolean cursor) {
        // The clip keeps a long name inside its cell; the line at the end gives the whole canvas
        // back for what is drawn next.
        g.setClip(left, top, width, Game.fontHeight + 4);
        g.setColor(cursor ? 16776960 : 16777215);
        g.drawRect(left, top, width - 1, Game.fontHeight + 3);
        if (id > 0) {
            // Equipment names sit in column 1 of their texts, item names in column 0.
            g.drawString(equipment ? Game.equipTexts[id - 1][1] : Game.itemTexts[id - 1][0], left + 2, top + 2, 20);
        }
        g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
    }
}
