/*
 * Drives combat by keys and by direct calls on Effect, with the tests run in name order on one
 * game that setup starts, so each test begins where the last one stopped. faceEnemy sets up a duel
 * and attackUntil repeats attacks. The effect test checks damage arithmetic without timing, while
 * the others wait on state, effect types and the player's action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Attacks, the enemies, damage, rewards, clearing a chapter, victory and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu();
        Play.newGame();
    }

    /** Puts the player one tile left of an enemy, facing it, the enemy's hp set. */
    static Sprite faceEnemy(int kind, int hp) throws Exception {
        Sprite enemy = Play.actor(kind);
        Play.quietly(() -> {
            // The column is the enemy's horizontal centre over 16-pixel tiles, less one; the row
            // comes from 8 pixels above its feet. For x 200 and a frame 32 wide, that is 216 / 16
            // - 1 = 12.
            Play.placePlayer((enemy.posX + enemy.frameW / 2) / 16 - 1, (enemy.posY + enemy.frameH - 8) / 16, 4);
            enemy.hp = hp;
        });
        return enemy;
    }

    static void attackUntil(Play.Condition condition) throws Exception {
        Play.waitFor(() -> {
            // A press is made only while the player is idle and the goal still fails, so no press
            // lands mid-combo and none follows the goal.
            if (!condition.holds() && Game.player.action == 0) {
                Play.key(53);
            }
            return condition.holds();
        });
    }

    @Test
    public void a_attackChainsTheComboAndEachWeaponMakesItsOwnHits() throws Exception {
        Play.load(0, 1, 1, 28);
        Sprite p = Game.player;
        // Each press waits until the queued key is taken, so three presses step the combo through
        // actions 1, 2 and 3 before the release lets it settle at 0.
        Play.game.keyPressed(53);
        Play.waitFor(() -> p.action == 1 && !(Boolean) Play.get("keyQueued"));
        Play.game.keyPressed(53);
        Play.waitFor(() -> p.action == 2 && !(Boolean) Play.get("keyQueued"));
        Play.game.keyPressed(53);
        Play.waitFor(() -> p.action == 3);
        Play.game.keyReleased(53);
        Play.waitFor(() -> p.action == 0);
        // In each row, the first figure is the Sprite.phase expected and the second is the effect
        // type its attack must spawn; key 42 must then show the weapon popup, and the next row
        // expects the next phase.
        int[][] hits = {{0, 1, 2}, {1, 4, 5}, {2, 0, 0}};
        for (int[] weapon : hits) {
            Play.waitFor(() -> Play.effectTypes().isEmpty());
            assertEquals(weapon[0], Sprite.phase);
            Play.key(53);
            Play.waitFor(() -> Play.effectTypes().contains(weapon[1]));
            Play.waitFor(() -> p.action == 0);
            Play.waitFor(() -> !(Boolean) Play.get("popupVisible"));
            Play.key(42);
            assertTrue("the weapon popup", (Boolean) Play.get("popupVisible"));
        }
        assertEquals(0, Sprite.phase);
    }

    @Test
    public void b_aDoubleTapDashesWithDust() throws Exception {
        Play.placePlayer(1, 28, 4);
        Play.key(-4);
        Play.game.keyPressed(-4);
        Play.waitFor(() -> (Boolean) Play.get("dashing"));
        int x = Game.player.posX;
        Play.ticks(5);
        assertTrue(Play.effectTypes().contains(-1));
        Play.game.keyReleased(-4);
        // Five ticks of 8 pixels would be 40; the bound of 32 leaves one tick of slack.
        assertTrue("two steps a tick", Game.player.posX - x >= 5 * 8 - 8);
    }

    @Test
    public void c_effectRules() throws Exception {
        Sprite enemy = new Sprite(2, 900);
        Effect hit = new Effect(1, Game.player.sharpFrames[0], 1, enemy.posX, enemy.posY, 0, 0, 1, 60, (byte) 1, (byte) 1, 4);
        hit.hitVulnerable(enemy);
        // The full power of 60 on an enemy at 100 leaves 40.
        assertEquals(40, enemy.hp);
        assertEquals(60, enemy.damageNum);
        assertTrue("big digits", Game.effectiveHit);
        hit.hitVulnerable(enemy);
        assertEquals("one hit per actor", 40, enemy.hp);
        Sprite other = new Sprite(1, 901);
        new Effect(1, Game.player.sharpFrames[0], 1, 0, 0, 0, 0, 1, 60, (byte) 1, (byte) 1).hitResistant(other);
        // hitResistant deals 60 / 4 = 15, so 100 becomes 85, and it clears effectiveHit.
        assertEquals(85, other.hp);
        assertFalse(Game.effectiveHit);

        Effect shot = new Effect(10, Game.player.sharpFrames[0], 1, 0, 0, 0, 0, 1, 50, (byte) 1, (byte) 1, 3);
        shot.hitVulnerable(other);
        // Type 10 fails playerHits, which admits only types 0 to 5.
        assertEquals("a shot spares its own side", 85, other.hp);
        Sprite hero = new Sprite(0, 902);
        shot.hitObstacle(hero);
        // hitObstacle deducts max(1, power - delay); a defence of 40 gives 50 - 40 = 10.
        assertEquals(100 - (50 - 40), hero.hp);
        assertTrue(Game.playerHit);
        Sprite armoured = new Sprite(0, 903);
        armoured.delay = 90;
        new Effect(10, Game.player.sharpFrames[0], 1, 0, 0, 0, 0, 1, 50, (byte) 1, (byte) 1).hitObstacle(armoured);
        // Defence 90 makes 50 - 90 negative, so the floor of 1 applies.
        assertEquals("at least 1", 99, armoured.hp);
        new Effect(2, Game.player.sharpFrames[0], 1, 0, 0, 0, 0, 1, 500, (byte) 1, (byte) 1).hitObstacle(armoured);
        assertEquals("a player's hit spares the player", 99, armoured.hp);
        new Effect(-1, Game.player.icon, 3, 0, 0, 0, 0, 2, 500, (byte) 1, (byte) 0).hitVulnerable(other);
        // hurts 0 fails meets before any overlap is tested.
        assertEquals("dust hurts nobody", 85, other.hp);

        int experience = Game.player.anchorX;
        new Effect(1, Game.player.sharpFrames[0], 1, 0, 0, 0, 0, 1, 500, (byte) 1, (byte) 1).hitVulnerable(other);
        assertTrue(other.dead);
        // Power 500 takes hp to zero or below, so hurt marks the actor dead and passes it to
        // collectReward.
        assertEquals("the reward", experience + other.interval / 10, Game.player.anchorX);
    }

    @Test
    public void d_enemiesTurnToThePlayerAndShoot() throws Exception {
        Play.load(0, 0, 1, 28);
        Sprite enemy = faceEnemy(1, 100);
        int hp = Game.player.hp;
        Play.waitFor(() -> Play.effectTypes().contains(10));
        Play.waitFor(() -> Game.player.hp < hp);
    }

    @Test
    public void e_hitsHurtAndKillForARewardAndALevel() throws Exception {
        Game.player.hp = Game.player.maxHp;
        // Experience 39 is set so that one kill brings the level the asserts expect: 2, with 150
        // max hp.
        Game.player.anchorX = 39;
        int power = Game.player.interval;
        Sprite enemy = faceEnemy(2, 100);
        attackUntil(() -> enemy.dead);
        // hitResistant would record power / 4, so a full-power damageNum shows the hitVulnerable
        // path.
        assertEquals(power, enemy.damageNum);
        assertEquals(2, Game.player.mode);
        assertEquals(150, Game.player.maxHp);
        assertEquals("\u7B49\u7EA7\u63D0\u5347\uFF01", Game.player.levelUpText);
    }

    @Test
    public void f_theLastDeathClearsTheChapter() throws Exception {
        Sprite last = Play.actor(2);
        Play.quietly(() -> {
            Sprite[] actors = (Sprite[]) Play.get("actors");
            // Index 0 is skipped, and every other actor but last is marked dead, so the kill is
            // the chapter's last death.
            for (int i = 1; i < (Integer) Play.get("actorCount"); i++) {
                actors[i].dead = actors[i] != last;
            }
        });
        faceEnemy(2, 1);
        attackUntil(() -> Game.state == 33 && (Integer) Play.get("questPrompt") == 0);
        assertEquals(1, Play.get("stage"));
        assertTrue((Boolean) Play.get("autoMove"));
        assertEquals(((String[][]) Play.get("questTexts"))[0][1], ((String[]) Play.get("dialogLines"))[0]);
        Play.readDialog();
    }

    @Test
    public void g_clearingChapterEightEndsInVictory() throws Exception {
        Play.load(8, 6, 11, 5);
        // With this defence, each enemy shot is floored at 1 hp by hitObstacle.
        Game.player.delay = 10000;
        faceEnemy(10, 1);
        attackUntil(() -> Game.state == 33);
        Play.readDialog();
        assertEquals(30, Game.state);
        Play.waitForState(2);
    }

    @Test
    public void h_defeatGoesBackToTheTitle() throws Exception {
        Play.key(53);
        Play.waitForState(4);
        Play.newGame();
        ((byte[]) Play.get("bagItems"))[0] = 1;
        faceEnemy(1, 100);
        Game.player.hp = 1;
        // At 1 hp, any shot does at least 1, and hitObstacle then calls Game.showResultMessage(0).
        Play.waitForState(13);
        Play.waitForState(2);
        assertEquals(0, ((byte[]) Play.get("bagItems"))[0]);
    }
}
