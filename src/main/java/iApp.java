import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the one Game canvas; every start shows it.
 */
public final class iApp extends MIDlet {
    static iApp midlet;
    static Game screen;

    protected void startApp() {
        // startApp runs again after a pause; only the first run creates the canvas, so a resume
        // keeps the game as it was.
        if (screen == null) {
            midlet = this;
            screen = new Game();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        screen.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopMusic();
    }

    /** Ends the MIDlet. */
    static void quit() {
        // notifyDestroyed does not call destroyApp, so it is called first to stop the music.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
