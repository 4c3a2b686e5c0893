import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Menu {
    int phase;
    boolean done;
    boolean ready;
    byte selection;
    byte nextState;

    Menu(Image[] images, Image extra, int x, int y, int targetX, int targetY, int stepX, int stepY, int delay, byte kind) {
    }

    void update() {
    }

    void draw(Graphics g) {
    }

    void handleKey(int key) {
    }

    void confirm() {
    }
}
