import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private String serverUrl = "http://downloads.example/gamecms/go/jpgd";
    private int menuMode = 0;
    int screenHeight = 320;
    static boolean paused;
    private boolean autoMove = false;
    private static int fState;
    static boolean actionReady;
    private static String[] helpLines;
    static boolean[] flags;
    static byte state;
    static final int fontHeight;
    public static int canvasWidth;
    public static int canvasHeight;
    static Image shadowImage;
    private static Image[] arrowFrames;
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
    private static Image[] dialogFrames;
    private byte[][] backLayer;
    private byte[][] frontLayer;
    private Image backBuffer;
    private static Sprite player;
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
    private int blockingId;
    private boolean blocked;
    private boolean autoMoveFlag;
    // Tile index the player stood on during the last step.
    private int damageShown;
    private int entityIdSeq;
    private int menuCursor = 0;
    private static int dialogWidth;
    private static int dialogHeight;
    public int chapter;
    private int[][] animationLinks = {{1, -1, -1, -1}, {2, 2, 0, 0}, {1, 1, 3, 3}, {2, 4, 4, -1}, {3, 3, 5, -1}, {4, 4, 6, -1},
            {5, 5, 7, 7}, {8, 6, -1, -1}, {-1, -1, -1, -1}};
    private int[][] collisionBoxes;
    private byte[] frameDurations = {2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3};
    private int[] frameTimes;
    private byte animState;
    private Image mapBuffer;
    private Image drawBuffer;
    static Image iconImage;

    private static Sprite findEntityById(int id) {
        // Negative ids, such as the -1 that blockingId is reset to, find nothing. Otherwise the
        // first actor with that variant is returned.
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
        // Both flags describe only the latest call.
        this.blocked = false;
        this.autoMoveFlag = false;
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

        // The frame must stay strictly inside the map in pixels; leaving it fails without setting
        // blocked.
        if(nextX >= 0 && nextY >= 0 && nextX + sprite.frameW < this.mapCols * this.tileWidth && nextY + sprite.frameH < this.mapRows * this.tileHeight) {
            // Nine probes cover the four corners, the four edge midpoints and the centre of the
            // shifted hitbox; any unwalkable tile blocks.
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

                for(int i = 0; i < actorCount; ++i) {
                    if(this.isOnScreen(actors[i])) {
                        // Distance uses current positions in whole tiles. With 16-pixel tiles, a
                        // gap of 63 pixels gives 3 and is checked; 64 gives 4 and is skipped.
                        int tileDx = Math.abs(actors[i].posX - sprite.posX) / this.tileWidth;
                        int tileDy = Math.abs(actors[i].posY - sprite.posY) / this.tileHeight;
                        // Actors sharing the mover's variant never block it.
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

                            // The first overlapping actor ends the test; later actors are not
                            // examined.
                            if(!free) {
                                // A cost-1 mover records the live actor it hit. Any other live
                                // mover that hits the first actor records its own id and sets
                                // autoMoveFlag.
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
            // Off-map moves clear blockingId only for variant 0.
            if(sprite.variant == 0) {
                this.blockingId = -1;
            }

            return false;
        }
    }

    private static void turnEntity(Sprite sprite, byte direction) {
        // Values outside 1–4 leave the facing unchanged.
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

    private static void stepEntity(Sprite sprite) {
        if(sprite != null) {
            // The frame counter advances even when the sprite is hidden; only a visible sprite
            // moves.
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

    private boolean isWalkable(int col, int row) {
        // Out-of-range cells count as blocked. A cell needs a positive back value and a
        // non-negative front value. Both layers are indexed [col][row], and bytes are signed, so
        // data values above 127 read as negative.
        return col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && this.backLayer[col][row] > 0 && this.frontLayer[col][row] >= 0;
    }

    private boolean isOnScreen(Sprite sprite) {
        if(sprite != null && !sprite.dead) {
            // Offsets are zero or negative while scrolled, so their absolute values give the
            // view's top-left corner in map pixels. A partly visible sprite counts as on screen.
            return sprite.posX + sprite.frameW > Math.abs(this.offsetX) && sprite.posY + sprite.frameH > Math.abs(this.offsetY) && sprite.posX < Math.abs(this.offsetX) + canvasWidth && sprite.posY < Math.abs(this.offsetY) + canvasHeight;
        } else {
            return false;
        }
    }

    private void drawMenu(Graphics graphics, int x, int y) {
        // The frame sits 5 pixels outside the dialog on each side.
        drawFramedBox(graphics, boxImage, x - 5, y - 5, dialogWidth + 10, dialogHeight + 10);
        // Text is cut to the dialog area, and this clip stays set after return.
        graphics.setClip(x, y, dialogWidth, dialogHeight);

        for(int i = 0; i < helpLines.length; ++i) {
            graphics.setColor(16777215);
            String line;
            if(i == 1) {
                line = helpLines[i];
            } else {
                line = helpLines[i];
            }

            if(i == this.menuCursor) {
                // Anchor 20 is TOP | LEFT. The line under menuCursor is drawn outlined instead of
                // plain.
                drawOutlinedText(graphics, line, x + 4, y + 5 + i * fontHeight, 13434624, 4866324, 20);
            } else {
                graphics.drawString(line, x + 4, y + 5 + i * fontHeight, 20);
            }
        }

    }

    private void moveAlongPath(int direction, int steps) {
        player.flipFacing(direction);
        this.blockingId = -1;

        for(int step = 0; step < steps; ++step) {
            // Tile index is row * mapCols + col of the hitbox centre.
            int tile = (player.posY + player.hitOffY + player.hitH / 2) / this.tileHeight * this.mapCols + (player.posX + player.hitOffX + player.hitW / 2) / this.tileWidth;
            boolean onExit = false;
            int exitIndex = -1;

            int group;
            for(group = 0; group < this.collisionBoxes.length; ++group) {
                for(int k = 0; k < this.collisionBoxes[group].length; ++k) {
                    if(tile == this.collisionBoxes[group][k]) {
                        onExit = true;
                        exitIndex = group;
                        // This breaks only the inner loop, so when a tile is listed in several
                        // groups the last group wins.
                        break;
                    }
                }
            }

            // Only stepping onto an exit tile counts; staying on the tile from the previous step
            // does not fire again.
            if(onExit && this.damageShown != tile) {
                if(this.autoMove) {
                    // Leaving through an exit: remember the entry point and switch to the linked chapter.
                    this.frameTimes = new int[2];
                    // Reads row chapter*4+exitIndex of hitboxTable and entry chapter*2+exitIndex
                    // of frameDurations. For example, chapter 2 through exit 1 reads hitbox row 9
                    // and duration index 5, then moves to chapter animationLinks[2][1] = 1.
                    this.frameTimes[0] = this.hitboxTable[(this.chapter << 2) + exitIndex][0];
                    this.frameTimes[1] = this.hitboxTable[(this.chapter << 2) + exitIndex][1];
                    this.animState = this.frameDurations[(this.chapter << 1) + exitIndex];
                    group = this.chapter;
                    this.chapter = this.animationLinks[group][exitIndex];
                    // Passing false keeps the player across the switch; the return below drops the
                    // remaining steps.
                    this.clearLevel(false);
                    this.startLevel(false);
                    return;
                }

                fState = 3;
            }

            // This is recorded before the move test, so a blocked step still counts as having
            // stood on this tile.
            this.damageShown = tile;
            // The view or the player moves only when the step is free.
            if(this.canMove(player)) {
                this.scrollCamera(direction);
            }
        }

    }

    // Scrolls the map while the player is past the screen centre, otherwise moves the player on screen.
    public final void scrollCamera(int direction) {
        int scroll = 0;
        int dir = direction;
        int centerX = player.frameW / 2 + player.screenX;
        int centerY = player.frameH / 2 + player.screenY;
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
                    // This is the same as offsetY > canvasHeight - map height. A 320-pixel canvas
                    // over 40 rows of 16 gives a floor of -320; a step that does not divide the
                    // range can pass it by part of a step.
                    if(game.offsetY - step > canvasHeight - game.mapRows * game.tileHeight - step) {
                        game.offsetY -= step;
                        scrolled = true;
                    } else {
                        scrolled = false;
                    }
                    break;
                case 2:
                    // This scrolls back toward 0; an offset not on a multiple of step can end
                    // above 0.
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
                // Directions outside 1–4 nudge the player without changing the offsets.
                default:
                    scrolled = true;
            }

            // When the map cannot scroll further, the player moves on screen instead.
            if(scrolled) {
                player.nudge(direction);
            } else {
                player.move(direction, 0, 0, canvasWidth, canvasHeight);
            }
        } else {
            player.move(direction, 0, 0, canvasWidth, canvasHeight);
        }

    }

    private void centerView(int col, int row) {
        byte origin = 0;
        this.offsetY = origin;
        this.offsetX = origin;
        // Offsets start from 0 so the scroll calls below measure from the map origin.
        player.reset();

        int distance;
        // This scrolls one player step at a time up to the spawn x used by addEntity. Col 5,
        // 16-pixel tiles, a 12-pixel frame and step 4 give a target of 82, reached by 21 calls
        // covering 84 pixels. player.step must be positive or these loops never end.
        for(distance = 0; distance < col * this.tileWidth + (this.tileWidth - player.frameW) / 2; distance += player.step) {
            this.scrollCamera(3);
        }

        for(distance = 0; distance < row * this.tileHeight - player.frameH + this.tileHeight / 2; distance += player.step) {
            this.scrollCamera(1);
        }

    }

    private void clearLevel(boolean dropPlayer) {
        int i;
        // Passing false keeps the player across a chapter change.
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
        buttonImage = null;
        bannerImage = null;
        iconImage = null;
        dialogFrames = null;
        boardImageB = null;
        this.backBuffer = null;
        hpImages = null;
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

    private Sprite addEntity(int kind, int facing, int col, int row) {
        // Ids start at 1 and keep rising across clearLevel, which does not reset the counter.
        ++this.entityIdSeq;
        Sprite sprite = new Sprite(kind, this.entityIdSeq);
        sprite.setFacing(facing);
        // This centres the frame across the tile and puts its bottom at the tile's vertical
        // middle. With 16-pixel tiles, a 12x20 frame at col 3 row 4 gets posX 50 and posY 52, so
        // its bottom is at 72.
        sprite.posX = col * this.tileWidth + (this.tileWidth - sprite.frameW) / 2;
        sprite.posY = row * this.tileHeight - sprite.frameH + this.tileHeight / 2;
        // There is no bound check, so actors must have room for one more entry.
        actors[actorCount] = sprite;
        ++actorCount;
        return sprite;
    }

    // Fills a box and draws its border from the cells of a 3x3 frame image.
    private static void drawFramedBox(Graphics graphics, Image image, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(7093770);
        graphics.fillRect(x, y, width, height);
        int cellW = image.getWidth() / 3;
        int cellH = image.getHeight() / 3;

        int i;
        // Each clip shows one cell, and the image is shifted so the middle cell of the top or
        // bottom row lands in it. Width 100 and cellW 8 give 11 pieces from x+8 to x+96; the last
        // one overlaps the corner.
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

        // Corners are drawn last so they cover edge pieces that run into them.
        graphics.setClip(x, y, cellW, cellH);
        graphics.drawImage(image, x, y, 20);
        graphics.setClip(x + width - cellW, y, cellW, cellH);
        graphics.drawImage(image, x + width - cellW - (cellW << 1), y, 20);
        graphics.setClip(x, y + height - cellH, cellW, cellH);
        graphics.drawImage(image, x, y + height - cellH - cellH * 2, 20);
        graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
        // The clip is left on the bottom-right cell, so callers must set their own afterwards.
        graphics.drawImage(image, x + width - cellW - cellW * 2, y + height - cellH - cellH * 2, 20);
    }
}
