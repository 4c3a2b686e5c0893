import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable {
    int viewWidth = 320;
    static boolean bossDefeated;
    private static boolean confirmPending;
    private int battleMode;
    private int scrollY;
    private boolean autoMove = false;
    private int stage = 0;
    private static int fState;
    private static boolean keyPending;
    static boolean actionReady;
    private static int animTimer;
    static boolean[] stateFlags;
    static boolean trophyUpdate;
    static byte state;
    static boolean downHeld;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean iPhoneBack;
    static boolean busy;
    static final int FONT_H = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
    private static Hero mapLoader;
    public static int canvasWidth;
    public static int canvasHeight;
    static Random random;
    static Image shadowImage;
    private static Image bossImage;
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
    private static Image loadIconImage;
    private static Image cloudImage;
    private static Image loadingImage;
    private static Image[] dialogFrames;
    private byte[][] backLayer;
    private byte[][] frontLayer;
    private Image backBuffer;
    private static Sprite player;
    private static int actorCount;
    private static int effectCount;
    private static Sprite[] actors;
    private static Effect[] effects;
    int offsetX, offsetY;
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int shakeX;
    private int shakeY;
    private static byte cacheUsed;
    private static byte cacheSize;
    private static String[] cacheNames;
    private static Image[] bulletFrames;
    private int readPos;
    private int entityIdSeq;
    private static int frameCount;
    private int energy;
    private static boolean dirty;
    private int experience;
    private static int actionCounter;
    private static int enemyMax;
    private static int bestScore;
    private static String[] dialogLines2;
    public int chapter;
    private int loadStage;
    private int[][] collisionBoxes;
    private int[] frameTimes;
    private byte animState;
    private boolean keyHit;
    private int lastKey;
    private Image mapBuffer;
    private Image drawBuffer;
    private Graphics mapGraphics;
    private Graphics drawGraphics;
    private boolean fullRedraw;
    private static byte[] equipped;
    private static byte[] boxRow;
    private static byte[] boxItems;
    private static byte[] bagRow;
    private static byte[] bagItems;
    private static byte[] extraSlots;
    private boolean firstInit = true;
    private boolean running = true;
    private int eventCount;
    private boolean hasEvent;
    static Image smallNumberImage;

    /**
     * Writes the whole role as one record; the field order here must stay identical to the read
     * order in startLevel, because the record holds no field names.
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
            dos.writeInt(fState);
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

            byte[] data = baos.toByteArray(); //装入数据
            // The record store only ever holds this one record, so record id 1 is rewritten once
            // it exists.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length); //更新
            } else {
                rs.addRecord(data, 0, data.length);
            }
            dos.close();
            baos.close();
            rs.closeRecordStore();

        } catch (Exception e) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Loads the chapter held in chapter. If first is true, the saved role is read first. Sets
     * state 9 and busy while working, so keyPressed drops keys until the load ends.
     */
    private void startLevel(boolean first) {
        Sprite.mainInit = false;
        Sprite.drawing = false;
        state = 9;
        enemyMax = 0;
        animTimer = 0;
        busy = true;
        
        loadStage = 0;
        actionCounter = 0;
        // The loading screen images are kept only while loading; they are set to null near the
        // end, so each later call loads them again.
        if (loadIconImage == null) {
            loadIconImage = loadImage("/loadIcon.png");
        }
        if (cloudImage == null) {
            cloudImage = loadImage("/loadIcon2.png");
        }
        if (loadingImage == null) {
            loadingImage = loadImage("/load.png");
        }
        // Each loadStage step is followed by a repaint so the loading screen can show progress
        // between the slow steps.
        repaintNow();
        loadStage = 1;
        repaintNow();
        
        dialogLines2 = null;
        System.gc();
        
        
        loadStage = 2;
        repaintNow();
        // The player sprite is created only once and then kept across levels.
        if (player == null) {
            player = new Sprite(0, 0);
            player.cost = 1;
        }
        offsetY = 0;
        offsetX = 0;
        
        loadStage = 3;
        repaintNow();
        // New game: the item arrays are allocated only before the first level has finished
        // loading. After that the existing contents are kept.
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

                // Reads in the same order saveRole writes. Any read error leaves the fields read
                // so far and skips the rest.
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
                    // Per chapter, these two values become the centerView arguments and the
                    // position of the type 17 entity. A chapter outside 0..8 leaves both at zero.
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
                    fState = dis.readInt();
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

                rs.closeRecordStore();

            } catch (Exception e) {
                System.out.println("Can't load Role RMS");
            }
        }
        
        
        String skin = "";
       
        busy = true;
        frameCount = 0;
        
        // Several chapters share one pak: 1 and 2 use 1.pak, 3 and 4 use 2.pak, and 6 to 8 use
        // 4.pak. The pak must be opened before loadMap reads from mapLoader.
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
        
        
        // The boss chapters reuse the tile image of the chapter before them.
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
        hpImages = new Image[2];
        hpImages[0] = loadImage("/ui/hp0.png");
        hpImages[1] = loadImage("/ui/hp1.png");
        bossImage = loadImage("/ui/wq.png");
        arrowFrames = new Image[2];
        arrowFrames[0] = loadImage("/ui/b0.png");
        arrowFrames[1] = loadImage("/ui/b1.png");
        titleImage = loadImage("/title.png");
        
        loadStage = 6;
        dialogFrames = loadPanelImages();
        buttonImage = loadImage("/ui/number.png");
        bannerImage = loadImage("/ui/number1.png");
        smallNumberImage = loadImage("/ui/snum.png");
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
        // Needs the map from loadMap and frameTimes from the saved role.
        centerView(frameTimes[0], frameTimes[1]);
        player.setFacing(animState);
        
        loadStage = 10;
        repaintNow();
        if (chapter==0) {
            if (stage==0) {
                this.fState = 1;
                this.autoMove = false;
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (backLayer[i][j] == 1 || backLayer[i][j] == 2) {
                            // The unsigned shift clears the sign bit, so the value before % 4 is
                            // never negative and the result is always 1..4.
                            addEntity(backLayer[i][j], (random.nextInt() >>> 1) % 4 + 1, i, j);
                            // enemyMax counts every entity spawned here, one per matching cell.
                            enemyMax += 1;
                        }
                    }
                }
            } else {
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (backLayer[i][j] == 3 || backLayer[i][j] == 4 || backLayer[i][j] == 5) {
                            // Cell codes 3, 4 and 5 become entity types 11, 12 and 13.
                            addEntity(backLayer[i][j] + 8, 1, i, j);
                            enemyMax += 1;
                        }
                    }
                }
            }
        }
        if (chapter==1) {
            if (stage<2) {
                this.fState = 1;
                this.autoMove = false;
                for (int i = 0; i < mapCols; i++) {
                    for (int j = 0; j < mapRows; j++) {
                        if (frontLayer[i][j] == 25 || frontLayer[i][j] == 26) {
                            // Cell codes 25 and 26 become entity types 1 and 2.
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
        if (chapter==2) {
            if (stage < 3) {
                this.fState = 1;
                this.autoMove = false;
                addEntity(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        if (chapter==3) {
            if (stage < 4) {
                this.fState = 1;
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
                this.fState = 1;
                this.autoMove = false;
                addEntity(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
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
                this.fState = 1;
                this.autoMove = false;
                addEntity(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        if (chapter==8) {
            if (stage < 7) {
                this.fState = 1;
                this.autoMove = false;
                addEntity(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
                enemyMax += 1;
            }
        }
        
        loadStage = 13;
        repaintNow();
        if (hasEvent && eventCount >= 1) {
            // Placed two columns left of the position given by frameTimes[0].
            addEntity(17, 1, frameTimes[0]-2, frameTimes[1]);
        }

        loadStage = 14;
        repaintNow();
        
        // each table entry (x, y) becomes a tile index x + y * mapCols
        collisionBoxes = new int[4][];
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
        
        state = 6;
        busy = false;
        
        loadStage = 16;
        loadIconImage = null;
        cloudImage = null;
        loadingImage = null;
        // mapLoader is released after the map is read, so a new loadPak is needed before any later
        // loadMap.
        mapLoader.unload();
        mapLoader = null;
        System.gc();

        // These arrays are made once, and firstInit is cleared here, so a later startLevel(false)
        // keeps the existing item arrays.
        if (firstInit) {
            boxRow = new byte[3];
            bagRow = new byte[9];
            extraSlots = new byte[6];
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
     * Empties the name/image cache and nulls the first actorCount actors. The new arrays hold at
     * most cacheSize entries.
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
     * Linear search by exact name. On a miss the image is loaded into the next free slot, with no
     * bounds check. More than cacheSize distinct names between clears throws. rc must not be null.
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
    
    private void loadPak(String pak) {
        clearMapSlots();
        clearImageCache();
        System.gc();
        // Replaces any previous loader; the old slots and cached images are dropped first to free
        // memory.
        mapLoader = new Hero(pak);
    }
   
    private boolean loadMap(String map, String tiles) {
        offsetY = 0;
        offsetX = 0;
        fullRedraw = true;
        
        clearImageCache();
        System.gc();
        
        entityIdSeq = 0;
        // The player takes the next actor slot on every map load.
        actors[actorCount++] = player;
        player.reset();
        byte[] byteMap = null;       
        readPos = 0;
        final String tileName = tiles;
        
        clearMapSlots();
        backBuffer = loadImage(tileName);
        System.gc();

        byteMap = mapLoader.readMap(map);
        
        // The header is four single bytes: columns, rows, tile width and tile height. Each is a
        // signed byte, so a value above 127 reads as negative.
        mapCols = byteMap[readPos++];
        mapRows = byteMap[readPos++];        
        tileWidth = byteMap[readPos++];
        tileHeight = byteMap[readPos++];
        backLayer = new byte[mapCols][mapRows];
        frontLayer = new byte[mapCols][mapRows];        
        // Cells are stored row by row, with a back byte then a front byte for each cell, but kept
        // here as [column][row].
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
                backLayer[c][r] = byteMap[readPos++];
                frontLayer[c][r] = byteMap[readPos++];
            }
        }
        
        // The number of tiles needed to cover the canvas, plus one for a partly shown tile. For
        // example, 240 / 16 = 15 gives 16. A zero tile size throws ArithmeticException.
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
        
        // Buffers are made only on the first load. Their size assumes 16-pixel tiles: (16 + 1) <<
        // 4 = 272 pixels. Later maps reuse that first size.
        if (mapBuffer == null) {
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
    
    private void clearMapSlots() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }               
        backBuffer = null;        
        System.gc();
    }

    /**
     * Digit keys 2, 4, 5, 6 and 8 (codes 50, 52, 53, 54, 56) give the same result as -1, -3, -5,
     * -4 and -2, and -6 joins -5. Any other code, including unlisted keys, becomes -1.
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
    
    public final void keyPressed(int keyCode) {
        // While paused, a key press only resumes the game and is not passed on.
        if(!running){
            running=true;
            return;
        }
        // Keys pressed during loading are dropped, not queued.
        if (busy) {
            return;
        }
        keyHit = true;
        keyPending=true;
        lastKey = keyCode;
        // -11 is handled as -7.
        if (lastKey == -11) {
            lastKey = -7;
        }
    }
}
