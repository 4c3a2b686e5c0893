/*
 * Four right presses reach the exit entry. Key -7 declines the first question and -6 accepts it,
 * which raises a second question. Key -7 on that second question ends the MIDlet, which the test
 * sees when it stops being current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main-menu entry 4: the exit question, and the channel question after it. */
public class ExitTest {
    @Test
    public void exitAsksTwiceThenQuits() throws Exception {
        Play.toMainMenu();
        for (int i = 0; i < 4; i++) {
            Play.key(-4);
        }
        Play.key(-5);
        assertEquals(99, Game.state);
        Play.key(-7);
        assertEquals(4, Game.state);
        Play.key(-5);
        Play.key(-6);
        assertEquals(99, Game.state);
        assertTrue((Boolean) Play.get("exitPrompt"));
        Play.game.keyPressed(-7);
        Play.waitFor(() -> MIDletBridge.getCurrentMIDlet() != (MIDlet) iApp.midlet);
    }
}
