/*
 * Plays a new game through chapter 0 and into chapter 1, checking tiles, scrolling, talk and
 * exits, then saves, goes to the title and continues. The tests run in name order on one shared
 * game: d leaves the player in chapter 1, e saves there with marked figures, and f checks that
 * continuing restores them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, walking, talking, exits, the pause menu, saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu();
    }

    static int tileX() {
        Sprite p = Game.player;
        // The tile under the centre of the hit box, with 16-pixel tiles; tileY does the same
        // vertically.
        return (p.posX + p.hitOffX + p.hitW / 2) / 16;
    }

    static int tileY() {
        Sprite p = Game.player;
        return (p.posY + p.hitOffY + p.hitH / 2) / 16;
    }

    @Test
    public void a_newGameLoadsChapterZeroWithItsEnemiesAndMission() throws Exception {
        Play.key(-5);
        Play.waitForState(32);
        Play.key(-7);
        Play.waitForState(33);
        assertEquals(0, Play.get("chapter"));
        assertEquals(1, tileX());
        assertEquals(28, tileY());
        assertNotNull(Play.actor(1));
        assertNotNull(Play.actor(2));
        assertEquals(6, Play.get("enemyMax"));
        String[][] quests = (String[][]) Play.get("questTexts");
        // The dialog must hold as many lines as the quest text gives when wrapped at 190 pixels.
        assertEquals(((String[]) Play.call("wrapText", quests[0][0], 190)).length,
                ((String[]) Play.get("dialogLines")).length);
        Play.readDialog();
        assertEquals(6, Game.state);
    }

    @Test
    public void b_walkingScrollsPastTheMiddleAndStopsAtTheEdge() throws Exception {
        Play.load(0, 1, 1, 28);
        int x = Game.player.posX;
        Play.hold(-4, 45);
        assertTrue(Game.player.posX > x + 100);
        assertTrue("the map scrolls", (Integer) Play.get("offsetX") < 0);
        int screenX = Game.player.posX + (Integer) Play.get("offsetX");
        assertTrue("the player stays near the middle", screenX > 90 && screenX < 130);
        Play.hold(52, 80);
        // Eighty ticks of walking left run past the start, so the scroll returns to 0 and the
        // map's edge holds posX in 0 to 3.
        assertEquals(0, Play.get("offsetX"));
        assertTrue("the map's edge stops the player", Game.player.posX >= 0 && Game.player.posX < 4);
        int y = Game.player.posY;
        Play.hold(50, 3);
        // Three ticks on key 50 move 12 pixels up, which is 4 a tick.
        assertEquals(y - 12, Game.player.posY);
    }

    @Test
    public void c_talkingToTheShopkeeperOpensTheShop() throws Exception {
        Sprite keeper = Play.talkTo(12);
        assertTrue("the townsperson stops the player", Game.player.posX + Game.player.hitW < keeper.posX + 16);
        assertEquals(keeper.variant, Play.get("blockingId"));
        assertEquals(34, Game.state);
        String[] hints = (String[]) Play.get("hintTexts");
        assertEquals(((String[]) Play.call("wrapText", hints[1], 190))[0], ((String[]) Play.get("dialogLines"))[0]);
        Play.readDialog();
        assertEquals(22, Game.state);
        Play.waitFor(() -> ((Menu) Play.get("boardMenu")).phase == 0);
        Play.key(-7);
        Play.waitForState(6);
    }

    @Test
    public void d_exitsWaitForTheClearThenLeadToTheLinkedChapter() throws Exception {
        Play.quietly(() -> Play.placePlayer(27, 22, 4));
        Play.hold(-4, 20);
        Play.waitForState(33);
        String[][] quests = (String[][]) Play.get("questTexts");
        assertEquals(quests[0][2], ((String[]) Play.get("dialogLines"))[0]);
        Play.readDialog();
        // With autoMove set, the same exit leads to chapter 1 and lands the player at tile 13,2.
        Play.quietly(() -> Play.set("autoMove", true));
        Play.hold(52, 6);
        Play.hold(-4, 12);
        Play.waitFor(() -> Game.state == 33 && (Integer) Play.get("chapter") == 1);
        assertEquals(13, tileX());
        assertEquals(2, tileY());
        Play.readDialog();
    }

    @Test
    public void e_pauseMenuHelpSaveAndBackToTheTitle() throws Exception {
        // Marked figures that f must find again after the save and continue.
        Game.player.maxDelay = 777;
        ((byte[]) Play.get("equipped"))[0] = 2;
        ((byte[]) Play.get("boxItems"))[3] = 5;
        ((byte[]) Play.get("bagItems"))[4] = 1;
        Play.key(-7);
        assertEquals(11, Game.state);
        Play.key(-2);
        Play.key(-5);
        assertEquals(3, Game.state);
        Play.key(-7);
        assertEquals("help goes back to the pause menu", 11, Game.state);
        // One more down from help, then fire, resumes play in state 6.
        Play.key(-2);
        Play.key(-5);
        Play.waitForState(6);
        Play.key(-7);
        // Up and fire open question 97; -7 declines it, back to 11, and then fire and -6 accept
        // it, which leads to the title.
        Play.key(-1);
        Play.key(-5);
        assertEquals(97, Game.state);
        Play.key(-7);
        assertEquals(11, Game.state);
        Play.key(-5);
        Play.key(-6);
        Play.waitForState(2);
        // Going to the title clears equipped slot 0, while hasSave shows that a save exists.
        assertEquals(0, ((byte[]) Play.get("equipped"))[0]);
        assertTrue((Boolean) Play.get("hasSave"));
    }

    @Test
    public void f_continueLoadsTheSavedChapterAndFigures() throws Exception {
        Play.key(53);
        Play.waitForState(4);
        Play.key(-4);
        Play.key(-5);
        // Continuing may show a dialog first (state 33) or go straight to play.
        Play.waitFor(() -> Game.state == 6 || Game.state == 33);
        assertEquals(1, Play.get("chapter"));
        assertEquals(13, tileX());
        assertEquals(5, tileY());
        assertEquals(777, Game.player.maxDelay);
        assertEquals(2, ((byte[]) Play.get("equipped"))[0]);
        assertEquals(5, ((byte[]) Play.get("boxItems"))[3]);
        assertEquals(1, ((byte[]) Play.get("bagItems"))[4]);
    }
}
