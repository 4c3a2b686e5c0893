import org.junit.Test;
public class ProbeTest {
    @Test public void probe() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "iApp"});
        for (int i = 0; i < 50 && iApp.screen == null; i++) Thread.sleep(100);
        System.out.println("screen " + iApp.screen + " state " + Game.state);
        for (int i = 0; i < 20; i++) { Thread.sleep(300); System.out.println("state " + Game.state + " frame " + Game.frame); }
    }
}
