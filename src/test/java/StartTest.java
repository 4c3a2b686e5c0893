/*
 * JUnit runs these tests in name order against the one headless MIDlet that Play keeps in static
 * fields, so each test starts where the one before it stopped. Test a ends on the main menu with
 * the cursor at 0. Test b leaves the cursor at 3, test c checks it is still 3, and test d moves it
 * to 5 and quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The start, the main menu and its entries, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Filled by the listener that d registers, and read once the emulator has shown at least one
     * message.
     */
    static final Vector messages = new Vector();

    @Test
    public void a_splashMusicQuestionTitleAndMenuCursor() throws Exception {
        Play.start(-6);
        assertEquals("yes turns the title music on", 1, ((Byte) Play.get("charIndex")).intValue());
        Play.key(35);
        Play.waitForState(4);
        Play.key(-4);
        assertEquals(1, Play.get("menuCursor"));
        Play.key(52);
        Play.key(-3);
        // Two keys take the cursor from 1 to 5, so moving up from 0 wraps to the last entry.
        assertEquals("the cursor wraps", 5, Play.get("menuCursor"));
        Play.key(-4);
        assertEquals(0, Play.get("menuCursor"));
    }

    @Test
    public void b_helpAndAboutFillTheScreenAndEntryOneWaitsForASave() throws Exception {
        Play.key(-4);
        Play.key(-5);
        assertEquals("no save: entry 1 stays on the menu", 4, Game.state);
        Play.key(-4);
        Play.key(53);
        assertEquals(3, Game.state);
        // The help screen holds exactly the first help text wrapped to a width of 220.
        assertEquals(((String[]) Play.call("wrapText", ((String[]) Play.get("helpTexts"))[0], 220)).length,
                ((String[]) Play.get("dialogLines2")).length);
        Play.key(-7);
        assertEquals(4, Game.state);
        Play.key(-4);
        Play.key(-5);
        assertEquals(3, Game.state);
        Play.key(-5);
        assertEquals(4, Game.state);
    }

    @Test
    public void c_hidingTheCanvasPausesUntilAKey() throws Exception {
        Play.game.hideNotify();
        assertFalse((Boolean) Play.get("running"));
        Play.game.keyPressed(-4);
        Play.game.keyReleased(-4);
        assertTrue((Boolean) Play.get("running"));
        Play.ticks(2);
        // The cursor stays at 3 from b; had the resuming -4 reached the menu, it would be 4.
        assertEquals("the resuming key is not passed on", 3, Play.get("menuCursor"));
    }

    @Test
    public void d_moreGamesRequestsTheChannelAndQuits() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        Play.key(-4);
        Play.key(-4);
        Play.key(-5);
        assertEquals(98, Game.state);
        Play.key(-7);
        assertEquals(4, Game.state);
        Play.key(-5);
        // Pressed directly, because Play.key would wait for the game loop to take the key; the
        // wait below watches for the message and the MIDlet change instead.
        Play.game.keyPressed(-6);
        Play.waitFor(() -> messages.size() > 0 && MIDletBridge.getCurrentMIDlet() != (MIDlet) iApp.midlet);
        assertTrue(messages.elementAt(0).toString().endsWith((String) Play.get("serverUrl")));
    }
}
