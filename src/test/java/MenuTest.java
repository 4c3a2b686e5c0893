/*
 * Plays the in-game bar, its four panels and the shop through key codes, and reads back Game
 * fields and the strings each Menu draws. The tests run in name order on one game that setup
 * places at tile 1,28 of chapter 0. Each test leaves the game in play state 6 or bar state 15, as
 * the next test expects. Menus are fetched by field name and are null once closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu bar, its panels and the shop, played through their keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu();
        Play.newGame();
        Play.load(0, 1, 1, 28);
    }

    static Menu menu(String name) throws Exception {
        return (Menu) Play.get(name);
    }

    /** Picks an entry of the bar and waits until its panel stands. */
    static Menu open(int entry, String panel) throws Exception {
        Play.waitFor(() -> menu("mainMenu").phase == 0);
        // Presses are capped at four because the selection wraps modulo 4, so any entry is at most
        // three presses away.
        for (int i = 0; i < 4 && menu("mainMenu").selection != entry; i++) {
            Play.key(-4);
        }
        Play.key(-5);
        // Menu.update clears busy only once the panel reaches rest, and keys count only after
        // that.
        Play.waitFor(() -> menu(panel) != null && menu(panel).phase == 0 && !Game.busy);
        return menu(panel);
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) Play.get(name);
    }

    static java.util.Vector dialogTexts() throws Exception {
        // Captures the strings drawList paints for dialogLines2 in a 124 by 120 box, which is the
        // text of the open question.
        return Play.texts(g -> Play.call("drawList", g, Play.get("dialogLines2"), 0, 0, 124, 120));
    }

    @Test
    public void a_theBarOpensPicksAndCloses() throws Exception {
        Play.key(-6);
        assertEquals(15, Game.state);
        Play.waitFor(() -> menu("mainMenu").phase == 0);
        Play.key(-4);
        Play.key(54);
        // From 0, -4 and 54 each add 1, which gives 2.
        assertEquals(2, menu("mainMenu").selection);
        Play.key(-3);
        Play.key(52);
        Play.key(-3);
        // Stepping back adds 3 modulo 4: 2 goes to 1, then 0, then 3.
        assertEquals("the selection wraps", 3, menu("mainMenu").selection);
        Play.key(-7);
        Play.waitFor(() -> menu("mainMenu") == null);
        assertEquals(6, Game.state);
    }

    @Test
    public void b_statusShowsTheFigures() throws Exception {
        Game.player.maxDelay = 123;
        Play.key(-6);
        Menu status = open(0, "menuA");
        assertEquals(16, Game.state);
        java.util.Vector texts = Play.texts(status::draw);
        // Status draws each figure as a label, a full-width colon and the value; maxDelay is its
        // first figure and hp/maxHp its fourth.
        assertTrue(texts.contains("\u91d1\u94b1\uff1a123"));
        assertTrue(texts.contains("\u751f\u547d\uff1a" + Game.player.hp + "/" + Game.player.maxHp));
        Play.key(-6);
        assertEquals("back to the bar", 15, Game.state);
    }

    @Test
    public void c_equipmentAndBox() throws Exception {
        byte[] box = bytes("boxItems");
        box[0] = 1;
        box[1] = 8;
        int defence = Game.player.delay;
        Menu panel = open(1, "menuB");
        assertEquals(17, Game.state);
        for (int i = 0; i < 4; i++) {
            Play.key(-2);
        }
        // Four downs pass the four equipment slots and reach cursor 4, the box row.
        assertEquals(4, Play.get("slotCursor"));
        // Box id 1 is drawn as equipTexts[0][1], since ids are row + 1.
        assertTrue(Play.texts(panel::draw).contains(Game.equipTexts[0][1]));
        Play.key(-5);
        assertEquals(18, Game.state);
        assertTrue("the choice puts it on", dialogTexts().contains(Game.equipTypeText[4]));
        Play.key(-6);
        assertEquals(17, Game.state);
        assertEquals(1, bytes("equipped")[0]);
        // Wearing id 1 adds 20 to delay, the figure hitObstacle subtracts from shots.
        assertEquals(defence + 20, Game.player.delay);
        Play.key(-4);
        Play.key(-5);
        Play.key(-6);
        assertEquals("above the player's level", 27, Game.state);
        Play.key(-6);
        assertEquals(17, Game.state);
        assertEquals(0, bytes("equipped")[1]);
        for (int i = 0; i < 4; i++) {
            Play.key(-1);
        }
        Play.key(-5);
        assertTrue("the choice takes it off", dialogTexts().contains(((String[]) Play.get("orderText3"))[0]));
        Play.key(-6);
        assertEquals(0, bytes("equipped")[0]);
        assertEquals(1, box[0]);
        assertEquals(defence, Game.player.delay);
        for (int i = 0; i < 4; i++) {
            Play.key(-2);
        }
        Play.key(-4);
        Play.key(-4);
        // Two rights scroll the three-cell row to boxTop 1, so boxRow[2] shows box[1 + 2] =
        // box[3].
        assertEquals("the box scrolls", 1, Play.get("boxTop"));
        assertEquals(box[3], bytes("boxRow")[2]);
        Play.key(-7);
        Play.waitForState(15);
        open(1, "menuB");
        for (int i = 0; i < 4; i++) {
            Play.key(-2);
        }
        Play.key(-5);
        // box[0] holds id 1 again after the take-off, so fire there asks question 18.
        assertEquals("a reopened box starts at its first cell", 18, Game.state);
        Play.key(-7);
        Play.key(-7);
        Play.waitForState(15);
    }

    @Test
    public void d_theBagUsesAPotionAfterScrolling() throws Exception {
        byte[] bag = bytes("bagItems");
        bag[9] = 1;
        bag[10] = 2;
        Game.player.hp = Game.player.maxHp - 10;
        open(2, "bagPanel");
        assertEquals(19, Game.state);
        for (int i = 0; i < 3; i++) {
            Play.key(-2);
        }
        // Three downs move gridCursor from 0 to 9; the panel highlights 9 - bagTop * 3 = 6.
        assertEquals(1, Play.get("bagTop"));
        Play.key(-5);
        assertEquals(20, Game.state);
        assertTrue(dialogTexts().contains(((String[]) Play.get("orderText2"))[0]));
        Play.key(-6);
        assertEquals(19, Game.state);
        assertEquals("the heal stops at maxHp", Game.player.maxHp, Game.player.hp);
        assertEquals(0, bag[9]);
        // With bagTop 1, bagRow[i] shows bag[i + 3], so bag[10] appears at bagRow[7].
        assertEquals("the visible cells follow the scrolled rows", 2, bytes("bagRow")[7]);
        Play.key(-7);
        Play.waitForState(15);
    }

    @Test
    public void e_theMissionShowsTheChaptersGoal() throws Exception {
        Menu panel = open(3, "helpMenu");
        assertEquals(21, Game.state);
        // The panel must show the first line of the goal wrapped at 220 pixels.
        String[] goal = (String[]) Play.call("wrapText", ((String[]) Play.get("battleMessages"))[0], 220);
        assertTrue(Play.texts(panel::draw).contains(goal[0]));
        Play.key(-7);
        Play.waitFor(() -> menu("mainMenu").phase == 0);
        Play.key(-7);
        Play.waitForState(6);
    }

    @Test
    public void f_theShopBuysAndSells() throws Exception {
        byte[] bag = bytes("bagItems");
        // A bag filled with id 2 has no empty cell, so buying fails with state 28.
        java.util.Arrays.fill(bag, (byte) 2);
        Game.player.maxDelay = 100;
        Play.talkTo(12);
        Play.readDialog();
        assertEquals(22, Game.state);
        Play.waitFor(() -> menu("boardMenu").phase == 0);
        Play.key(-4);
        Play.key(-4);
        // Two rights cross from the bag's two columns to the shop's.
        assertEquals("the shop's panel", (byte) 1, Play.get("activePanel"));
        Play.key(-5);
        assertEquals(25, Game.state);
        assertTrue(dialogTexts().contains(((String[]) Play.get("orderText"))[0]));
        Play.key(-6);
        assertEquals("a full bag", 28, Game.state);
        Play.key(-6);
        Play.key(-3);
        assertEquals((byte) 0, Play.get("activePanel"));
        Play.key(-5);
        assertEquals(24, Game.state);
        Play.key(-6);
        // Selling the id 2 item raises 100 to 110 and empties bag[1].
        assertEquals("half the price", 110, Game.player.maxDelay);
        assertEquals(0, bag[1]);
        Play.key(-4);
        Game.player.maxDelay = 5;
        Play.key(-5);
        Play.key(-6);
        assertEquals("not enough gold", 26, Game.state);
        Play.key(-6);
        Game.player.maxDelay = 25;
        Play.key(-5);
        Play.key(-6);
        assertEquals(22, Game.state);
        assertEquals(1, bag[1]);
        // Buying costs 25 - 15 = 10 and fills the freed bag[1] with id 1.
        assertEquals(15, Game.player.maxDelay);
        for (int i = 0; i < 3; i++) {
            Play.key(-2);
        }
        Play.key(-4);
        // The shop highlights cursorAltX - cursorAltY * 2; three downs and a right put cursorAltX
        // at 7.
        assertEquals(7, Play.get("cursorAltX"));
        Play.key(-5);
        assertEquals("the cell after the shop's last item is empty", 22, Game.state);
        Play.key(-7);
        Play.waitForState(6);
    }

    @Test
    public void g_aContinuedGameHasNobodyInFrontOfThePlayer() throws Exception {
        // The player still stands against the shopkeeper: save, go to the title, continue.
        Play.key(-7);
        // Two downs and fire resume play; then up, fire and -6 answer the save question and lead
        // to the title.
        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        Play.waitForState(6);
        Play.key(-7);
        Play.key(-1);
        Play.key(-5);
        Play.key(-6);
        Play.waitForState(2);
        Play.key(53);
        Play.waitForState(4);
        Play.key(-4);
        Play.key(-5);
        Play.waitFor(() -> Game.state == 6 || Game.state == 33);
        if (Game.state == 33) {
            Play.readDialog();
        }
        // Before the save, the player stood against the shopkeeper; after continuing, key 53 must
        // leave play state 6.
        Play.key(53);
        assertEquals("no talk with the shopkeeper across the map", 6, Game.state);
    }
}
