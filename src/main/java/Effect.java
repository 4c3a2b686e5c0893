import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hit, a dust cloud or a shot. Type -1 is the dust of a dash, types 0 to 5 are the player's hits
 * and type 10 is an enemy's shot. It stands at x, y in map pixels, moves by dx, dy and steps its
 * frame on each update, and is finished after life updates.
 */
final class Effect {
    boolean finished;

    private int type;
    private Image image;
    private int frames;
    private int x;
    private int y;
    private int dx;
    private int dy;
    private int life;
    private int power;
    /** Frames stepped per update. */
    private byte frameStep;
    /** 0 for an effect that hurts nobody. */
    private byte hurts;
    private int facing;
    private int age;
    /** The actors this effect has hurt already. */
    private Vector hit = new Vector();

    Effect(int type, Image image, int frames, int x, int y, int dx, int dy, int life, int power, byte frameStep,
           byte hurts) {
        this(type, image, frames, x, y, dx, dy, life, power, frameStep, hurts, 0);
    }

    Effect(int type, Image image, int frames, int x, int y, int dx, int dy, int life, int power, byte frameStep,
           byte hurts, int facing) {
        this.type = type;
        this.image = image;
        this.frames = frames;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
        this.power = power;
        this.frameStep = frameStep;
        this.hurts = hurts;
        this.facing = facing;
    }

    void update() {
        x += dx;
        y += dy;
        age++;
        if (age >= life) {
            finished = true;
        }
    }

    void draw(Graphics g, int offsetX, int offsetY) {
        int w = image.getWidth() / frames;
        // Frames wrap by stepping: age 5, frameStep 2 and 4 frames show frame 10 % 4 = 2.
        int frame = age * frameStep % frames;
        // The image is a strip of equal-width frames, so the clip to one frame's width hides all
        // but the frame shifted under x.
        g.setClip(x + offsetX, y + offsetY, w, image.getHeight());
        if (facing == 4) {
            // Transform 2 is the MIDP mirror: a left-facing hit reuses the right-facing art.
            g.drawRegion(image, frame * w, 0, w, image.getHeight(), 2, x + offsetX, y + offsetY, 20);
        } else {
            // Shifting the strip left by frame * w puts that frame's left edge at x, inside the
            // clip.
            g.drawImage(image, x + offsetX - frame * w, y + offsetY, 20);
        }
    }

    /** A player's hit on an actor its weapon is made for: the full power. */
    void hitVulnerable(Sprite actor) {
        if (playerHits(actor)) {
            hurt(actor, power, true);
        }
    }

    /** A player's hit on an actor its weapon is not made for: a quarter of the power. */
    void hitResistant(Sprite actor) {
        if (playerHits(actor)) {
            // Integer quarter: power 60 takes 15, and powers below 4 take nothing.
            hurt(actor, power / 4, false);
        }
    }

    /** An enemy's shot on the player: its power less the player's defence, at least 1. */
    void hitObstacle(Sprite actor) {
        if (type == 10 && meets(actor)) {
            hit.addElement(actor);
            // The player's delay counts as defence: power 50 against delay 40 takes 10, and
            // against delay 90 still takes 1.
            actor.hp -= Math.max(1, power - actor.delay);
            Game.playerHit = true;
            if (actor.hp <= 0) {
                Game.showResultMessage(0);
            }
        }
    }

    /**
     * Only the player's hits hurt, and only actors that carry a health bar (Sprite.draw leaves it
     * off the townsfolk).
     */
    private boolean playerHits(Sprite actor) {
        // Types 0 to 5 only, so dust (-1) and shots (10) never land here; kinds 11 to 20 are never
        // hurt.
        return type >= 0 && type <= 5 && (actor.kind < 11 || actor.kind > 20) && meets(actor);
    }

    /** A hit meets the actor's frame once; a finished effect still meets until its slot is freed. */
    private boolean meets(Sprite actor) {
        // A hurts of 0 never meets, and the hit list keeps one effect from hurting an actor twice.
        return hurts != 0 && !hit.contains(actor) && actor.overlaps(x, y, image.getWidth() / frames, image.getHeight());
    }

    private void hurt(Sprite actor, int damage, boolean vulnerable) {
        // Recorded before the damage so a later call on the same actor fails meets, and the reward
        // below runs once per effect.
        hit.addElement(actor);
        actor.hp -= damage;
        actor.damageNum = damage;
        actor.popupTimer = 0;
        // Sprite.draw shows the figures of a hit that works in the big digits.
        Game.effectiveHit = vulnerable;
        if (actor.hp <= 0) {
            actor.dead = true;
            iApp.screen.collectReward(actor);
        }
    }
}
