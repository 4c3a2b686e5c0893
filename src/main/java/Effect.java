import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Effect {
    boolean finished;

    Effect(int type, Image image, int frames, int x, int y, int dx, int dy, int life, int power, byte a, byte b) {
    }

    Effect(int type, Image image, int frames, int x, int y, int dx, int dy, int life, int power, byte a, byte b, int facing) {
    }

    void update() {
    }

    void draw(Graphics g, int offsetX, int offsetY) {
    }

    void hitVulnerable(Sprite actor) {
    }

    void hitResistant(Sprite actor) {
    }

    void hitObstacle(Sprite actor) {
    }
}
