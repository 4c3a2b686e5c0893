import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet headless in the test JVM and plays it through the canvas's own keys. Each
 * test class runs in a JVM of its own, so it starts from the splash.
 */
final class Play {
    static Game game;

    interface Condition {
        boolean holds() throws Exception;
    }

    interface Setup {
        void run() throws Exception;
    }

    interface Drawing {
        void draw(Graphics g) throws Exception;
    }

    /** The strings a drawing writes. */
    static Vector texts(Drawing drawing) throws Exception {
        Vector texts = new Vector();
        // Only drawString is recorded; the overrides below drop every other call the drawing makes
        // on this Graphics.
        drawing.draw(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.addElement(text);
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }
        });
        return texts;
    }

    /** Walks into the first townsperson of a kind from two tiles to its left, and talks. */
    static Sprite talkTo(int kind) throws Exception {
        Sprite person = actor(kind);
        int col = person.posX / 16;
        // The row is taken at the sprite's feet: posY + frameH is its bottom edge, and 8 less
        // lands inside the lowest tile. For example, posY 40 and frameH 32 give (72 - 8) / 16 =
        // row 4.
        int row = (person.posY + person.frameH - 8) / 16;
        // Placing happens inside quietly, so nothing moves meanwhile. The 12 held ticks then carry
        // the player across the two tiles into the person.
        quietly(() -> placePlayer(col - 2, row, 4));
        hold(-4, 12);
        key(53);
        return person;
    }

    /** Starts the MIDlet and answers the music question with the given soft key. */
    static void start(int musicKey) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "iApp"});
        // game stays null until the MIDlet has built its canvas and reached state 0, so no key may
        // be sent before this.
        waitFor(() -> iApp.screen != null && Game.state == 0);
        game = iApp.screen;
        key(musicKey);
        waitForState(2);
    }

    /** Starts the MIDlet and goes on to the main menu, without music. */
    static void toMainMenu() throws Exception {
        start(-7);
        key(53);
        waitForState(4);
    }

    /** From the main menu: a new game, the intro skipped, and chapter 0's mission dialog read. */
    static void newGame() throws Exception {
        key(-5);
        waitForState(32);
        key(-7);
        waitForState(33);
        readDialog();
    }

    /** Pages through the dialog of state 33 or 34 until it closes. */
    static void readDialog() throws Exception {
        final int open = Game.state;
        // The 40 pages cap the loop, so a dialog that never closes ends it rather than spinning.
        for (int page = 0; page < 40 && Game.state == open; page++) {
            waitFor(() -> Game.state != open || (Boolean) get("dialogOpen"));
            // The state can change while waiting; a press then would go to whatever came next.
            if (Game.state == open) {
                key(53);
            }
        }
    }

    /** Presses a key, waits until the game loop has taken it, and releases it. */
    static void key(int code) throws Exception {
        game.keyPressed(code);
        // The release waits until the loop has taken the press and one more frame has run, so the
        // key is seen as down for at least a frame.
        waitFor(() -> !(Boolean) get("keyQueued"));
        ticks(1);
        game.keyReleased(code);
    }

    /** Holds a key for the given number of ticks. */
    static void hold(int code, int count) throws Exception {
        game.keyPressed(code);
        ticks(count);
        game.keyReleased(code);
        // One more tick after the release lets the next step start from a frame with no key held.
        ticks(1);
    }

    static void ticks(int count) throws Exception {
        // Counts frames of the game loop, not time, so a slow run still gets the full number of
        // frames.
        final int end = Game.frame + count;
        waitFor(() -> Game.frame >= end);
    }

    static void waitForState(final int state) throws Exception {
        waitFor(() -> Game.state == state);
    }

    static void waitFor(Condition condition) throws Exception {
        // Every wait gives up after 30 seconds, with enough game state in the message to see where
        // it stuck.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + Game.state + " busy=" + Game.busy + " action=" + (Game.player == null ? -1 : Game.player.action) + " dashing=" + Game.dashing + " rage=" + Sprite.rageActive + " phase=" + Sprite.phase);
            }
            Thread.sleep(5);
        }
    }

    /**
     * Runs a setup while the game shows the help text of its pause menu, where nothing moves, then
     * goes back to the game unless the setup left the help text.
     */
    static void quietly(Setup setup) throws Exception {
        // These three keys reach the pause menu's help text, state 3.
        key(-7);
        key(-2);
        key(-5);
        setup.run();
        // The game is left only if the setup kept the help text; two backs lead from the help text
        // through the pause menu.
        if (Game.state == 3) {
            key(-7);
            key(-7);
        }
    }

    /** Loads a chapter at a stage, with the player on a tile, as an exit does. */
    static void load(int chapter, int stage, int col, int row) throws Exception {
        quietly(() -> {
            set("chapter", chapter);
            set("stage", stage);
            set("frameTimes", new int[] {col, row});
            call("clearLevel", false);
            call("startLevel", false);
            // No mission dialog: the test that needs it plays a new game.
            set("questPrompt", 0);
        });
        ticks(2);
        // A mission dialog the load still opened is skipped by setting the state straight to 6.
        if (Game.state == 33) {
            Game.state = 6;
        }
    }

    /** Puts the player on a tile of the map, the view scrolled as the game does it. */
    static void placePlayer(int col, int row, int facing) throws Exception {
        call("centerView", col, row);
        Game.player.setFacing(facing);
    }

    /** The first live actor of a kind. */
    static Sprite actor(int kind) throws Exception {
        Sprite[] actors = (Sprite[]) get("actors");
        // Only the first actorCount slots are looked at. With no match, null is returned, and
        // talkTo then fails on person.posX.
        for (int i = 0; i < (Integer) get("actorCount"); i++) {
            if (actors[i].kind == kind && !actors[i].dead) {
                return actors[i];
            }
        }
        return null;
    }

    /** The types of the effects alive now. */
    static Vector effectTypes() throws Exception {
        Vector types = new Vector();
        Field type = Effect.class.getDeclaredField("type");
        type.setAccessible(true);
        // Empty slots in effects are null and are skipped.
        for (Effect effect : (Effect[]) get("effects")) {
            if (effect != null) {
                types.addElement(type.get(effect));
            }
        }
        return types;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static Object call(String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, and the first match is called.
        for (Method method : Game.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared on Game itself are found, not inherited ones.
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
